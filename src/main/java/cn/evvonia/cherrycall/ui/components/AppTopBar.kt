/*
 * Draws a white top bar as a column: a spacer as tall as the status-bar inset, then a 56dp bar
 * holding a centered title, a circular back button at the start and an optional blue text entry at
 * the end. The end entry appears only when onRightClick is non-null, so passing rightText alone
 * shows nothing. A preview renders the bar inside the app theme with every slot filled.
 */
package cn.evvonia.cherrycall.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.evvonia.cherrycall.R
import cn.evvonia.cherrycall.ui.theme.CherryCallTheme

/**
 * onClickBack is required because the back button is always drawn, while rightText defaults to
 * empty and only matters together with onRightClick.
 */
@Composable
fun AppTopBar(
    title: String,
    onClickBack: () -> Unit,
    rightText: String = "",
    onRightClick: (() -> Unit)? = null
) {
    // The top inset is read as a Dp so the spacer pushes the bar below the status bar; when the
    // inset is zero the spacer takes no height.
    val statusHeight = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    Column {
        // 状态栏占位
        Spacer(
            modifier = androidx.compose.ui.Modifier
                .height(statusHeight)
                .fillMaxWidth()
                .background(color = colorResource(id = R.color.white_FFFFFF))
        )

        // Background comes before padding, so white fills the full width while the children sit
        // 15dp in from each edge; each child aligns itself, so the title centers on the whole bar,
        // not on the gap between the side items.
        Box(
            modifier = androidx.compose.ui.Modifier
                .fillMaxWidth()
                .height(56.dp)
                .background(color = colorResource(id = R.color.white_FFFFFF))
                .padding(horizontal = 15.dp)
        ) {
            // 标题居中
            Text(
                text = title,
                modifier = androidx.compose.ui.Modifier.align(androidx.compose.ui.Alignment.Center),
                color = colorResource(id = R.color.black_2F333B),
                fontSize = 18.sp
            )

            // 返回按钮
            Box(
                modifier = androidx.compose.ui.Modifier
                    .align(androidx.compose.ui.Alignment.CenterStart)
                    .size(48.dp)
                    .clip(androidx.compose.foundation.shape.CircleShape)
                    .clickable { onClickBack() },
                contentAlignment = androidx.compose.ui.Alignment.Center
            ) {
                // The 25dp icon sits inside a 48dp touch area, and clip precedes clickable so the
                // press ripple stays inside the circle.
                Image(
                    bitmap = ImageBitmap.imageResource(id = R.mipmap.icon_back),
                    contentDescription = "返回",
                    modifier = androidx.compose.ui.Modifier.size(25.dp)
                )
            }

            // 右侧入口
            if (onRightClick != null) {
                // The click area is only the text's own bounds, with no extra touch padding around
                // it.
                Text(
                    text = rightText,
                    modifier = androidx.compose.ui.Modifier
                        .align(androidx.compose.ui.Alignment.CenterEnd)
                        .clickable { onRightClick() },
                    color = colorResource(id = R.color.blue_4D81FF),
                    fontSize = 18.sp
                )
            }
        }
    }
}

/**
 * Supplying a no-op onRightClick is what makes the end text visible in the preview.
 */
@Preview(showBackground = true)
@Composable
fun PreviewAppBar() {
    CherryCallTheme {
        AppTopBar(title = "标题", onClickBack = {}, rightText = "右侧", onRightClick = {})
    }
}
