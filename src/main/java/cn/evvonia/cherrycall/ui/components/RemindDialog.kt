/*
 * Shows a modal reminder card. A white rounded surface stacks an optional image, an optional
 * title, the message and a row of one or two buttons. An optional close image is pinned to the
 * top-right corner of a fixed-width box. Callers choose the parts by passing or omitting
 * arguments. Taps outside and back presses do nothing, so the dialog closes only when a caller's
 * callback removes it from composition.
 */
package cn.evvonia.cherrycall.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import cn.evvonia.cherrycall.R
import cn.evvonia.cherrycall.ui.theme.CherryCallTheme

/**
 * onRightClick drives the always-present confirm button. onLeftClick and onCancel are nullable
 * because passing null removes their controls entirely.
 */
@Composable
fun RemindDialog(
    text: String,
    confirmButtonText: String = "确认",
    dismissButtonText: String = "取消",
    onRightClick: () -> Unit,
    onLeftClick: (() -> Unit)? = null,
    imageResource: Int? = null,
    width: Dp = 400.dp,
    onCancel: (() -> Unit)? = null,
    title: String = "",
    fillMaxWidth: Float = 0.8f,
) {
    // The empty onDismissRequest means the dialog cannot dismiss itself. The hosting code must
    // stop calling RemindDialog from one of the click callbacks.
    Dialog(
        onDismissRequest = {},
    ) {
        Box(
            modifier = Modifier
                .width(width), // 必须指定宽容器，因为最外层Box的宽很有可能被子元素Surface的宽撑开，而其本身剩余空间并未撑满，这样的情况下关闭Icon就不在右上角
        ) {
            // The card takes the fillMaxWidth fraction of the box and is centred in it. With the
            // defaults, 0.8 × 400dp gives 320dp, which leaves a 40dp margin on each side. That
            // margin lets the 30dp close icon sit at the top-right without covering the card.
            Surface(
                modifier = Modifier
                    .align(Alignment.Center)
                    .fillMaxWidth(fillMaxWidth),
                shape = RoundedCornerShape(10.dp),
                color = colorResource(R.color.white_FFFFFF),
                shadowElevation = 5.dp,
            ) {
                Column(
                    modifier = Modifier
                        .padding(horizontal = 20.dp, vertical = 24.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The resource id is decoded with ImageBitmap.imageResource, so it must point
                    // to a raster image.
                    if (imageResource != null) {
                        val image = ImageBitmap.imageResource(imageResource)
                        Image(
                            bitmap = image,
                            contentDescription = "image"
                        )
                    }
                    // An empty title, the default, hides the title text but keeps the 16dp spacer
                    // below.
                    if (title.isNotEmpty()) {
                        Text(
                            text = title,
                            color = colorResource(id = R.color.black_333333),
                            fontSize = 15.sp,
                            lineHeight = 15.sp
                        )
                    }
                    Spacer(modifier = Modifier.height(16.dp))
                    Text(
                        text = text,
                        color = colorResource(id = R.color.black_4C5061),
                        fontSize = 12.sp,
                        lineHeight = 16.sp
                    )
                    Spacer(modifier = Modifier.height(20.dp))
                    Row(
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Without onLeftClick, the cancel button and its 15dp gap are both
                        // skipped, so the confirm button is centred alone. With both buttons, the
                        // row is 215dp wide, which fits the 280dp inside a default card after its
                        // 20dp side padding.
                        if (onLeftClick != null) {
                            BorderButton(
                                modifier = Modifier.size(100.dp, 30.dp),
                                text = dismissButtonText,
                                onLeftClick
                            )
                            Spacer(modifier = Modifier.width(15.dp))
                        }
                        ConfirmButton(
                            modifier = Modifier.size(100.dp, 30.dp),
                            text = confirmButtonText,
                            onRightClick
                        )
                    }
                }
            }
            // The close box is declared after the Surface, so it is drawn above it and receives
            // taps at the top-right corner.
            if (onCancel != null) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .clickable(onClick = onCancel)
                ) {
                    // The close icon is forced to 30dp square, whatever the size of the mipmap.
                    Image(
                        bitmap = ImageBitmap.imageResource(id = R.mipmap.ic_launcher),
                        contentDescription = "关闭",
                        modifier = Modifier.size(30.dp)
                    )
                }
            }
        }
    }
}

@Preview(showBackground = true)
@Composable
fun PreviewRemindDialog() {
    CherryCallTheme {

    }
}
