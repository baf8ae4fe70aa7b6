package cn.evvonia.cherrycall.ui.components

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.evvonia.cherrycall.R

/**
 * 隐私指引弹窗内容：标题、可滚动的正文与底部按钮
 */
@Composable
fun PrivacyGuideContent(
    scrollState: ScrollState,
    text: String,
    onLeftClick: (() -> Unit)?,
    onRightClick: () -> Unit
) {
    Column(
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = stringResource(R.string.title_privacy_guide),
            color = colorResource(id = R.color.black_333333),
            fontSize = 15.sp,
            lineHeight = 15.sp
        )
        Spacer(modifier = Modifier.height(16.dp))
        // Only the text scrolls; weight without fill lets the buttons stay in view when the
        // dialog reaches its maximum height.
        Column(modifier = Modifier.weight(1f, fill = false).verticalScroll(scrollState)) {
            Text(
                text = text,
                color = colorResource(id = R.color.black_4C5061),
                fontSize = 12.sp,
                lineHeight = 16.sp
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = stringResource(R.string.privacy_commitment),
                color = colorResource(id = R.color.black_4C5061),
                fontSize = 12.sp,
                lineHeight = 16.sp
            )
        }
        Spacer(modifier = Modifier.height(20.dp))
        Row(horizontalArrangement = Arrangement.Center) {
            // As in RemindDialog, the left button appears only when onLeftClick is given.
            if (onLeftClick != null) {
                BorderButton(
                    modifier = Modifier.size(100.dp, 30.dp),
                    text = stringResource(R.string.btn_cancel),
                    onLeftClick
                )
                Spacer(modifier = Modifier.width(15.dp))
            }
            ConfirmButton(
                modifier = Modifier.size(100.dp, 30.dp),
                text = stringResource(R.string.btn_agree),
                onRightClick
            )
        }
    }
}
