/*
 * Draws a full-screen modal layer whose card, title and close button are all sized and placed from
 * fractions of the screen's dp size. An optional translucent white backdrop, blurred where
 * supported, is drawn first so it sits beneath everything else. A second full-screen box dims the
 * screen and absorbs taps. It centres a white rounded card holding the caller's content. The title
 * and close image are centred too, then shifted by offsets derived from the card's half-width and
 * half-height so they track the card edges.
 */
package cn.evvonia.cherrycall.ui.components

import android.os.Build
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.RenderEffect
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.evvonia.cherrycall.R

/**
 * 弹窗背景组件
 * @param widthFraction 弹窗宽度占屏幕宽度的百分比
 * @param heightFraction 弹窗高度占屏幕高度的百分比
 * @param text 顶部标题文字
 * @param onClose 关闭按钮回调
 * @param dimmed 是否变暗背景
 * @param textColor 文字颜色
 * @param showBlur 是否显示毛玻璃效果
 * @param textSize 文字大小
 * @param contentView 弹窗内容
 */
@Composable
fun DialogBackgroundView(
    widthFraction: Float,
    heightFraction: Float,
    text: String = "",
    onClose: (() -> Unit)?,
    dimmed: Boolean = true,
    textColor: Color = colorResource(id = R.color.black_4C5061),
    showBlur: Boolean = true,
    textSize: TextUnit = 15.sp,
    contentView: @Composable () -> Unit
) {
    // Screen width and height come from the configuration in dp, and every size and offset below
    // multiplies these values, so the layout scales with the screen.
    val configuration = LocalConfiguration.current
    val screenHeight = configuration.screenHeightDp
    val screenWidth = configuration.screenWidthDp

    // 创建模糊 RenderEffect，低于 API 31 或创建失败时为 null
    val renderEffect: RenderEffect? = remember {
        // The blur is only attempted on API 31 and above, and `remember` without keys builds it
        // once for this composition.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // Android 12 (API 31)
            // A failure while creating the effect is caught and turned into null, so the dialog
            // still shows without blur.
            try {
                // Blur radius 20 in both axes, mirroring edge pixels instead of fading to
                // transparent.
                BlurEffect(20f, 20f, TileMode.Mirror)
            } catch (e: Exception) {
                // 创建失败时不使用模糊效果
                null
            }
        } else {
            // Below API 31 the effect is null, leaving only the 70% white fill.
            null
        }
    }

    // Because this box is emitted before the dimmed box, it lies underneath it in drawing order.
    if (showBlur) {
        // 毛玻璃效果背景
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.White.copy(alpha = 0.7f))
                .graphicsLayer {
                    // Assigning null here is allowed and simply applies no render effect.
                    this.renderEffect = renderEffect
                }
        )
    }

    // 弹窗背景及内容
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(if (dimmed) Color(0x66000000) else Color(0x00000000))
            .clickable(enabled = false) {}
    ) {
        // 标题
        if (text.isNotEmpty()) {
            // Offset example with screenHeight 800 and heightFraction 0.5: the shift is -(800 ×
            // 0.29) = -232dp. The card's top is 200dp above centre, so the text centre sits 32dp
            // above the card.
            Text(
                text = text,
                modifier = Modifier
                    .align(Alignment.Center)
                    .offset(x = 0.dp, y = -(screenHeight * (heightFraction / 2 + 0.04f)).dp),
                color = textColor,
                fontSize = textSize
            )
        }

        // 弹窗内容
        Surface(
            modifier = Modifier
                .size(
                    width = (screenWidth * widthFraction).dp,
                    height = (screenHeight * heightFraction).dp
                )
                .align(Alignment.Center),
            shape = RoundedCornerShape(6.dp),
            color = Color(0xFFFFFFFF),
            shadowElevation = 5.dp
        ) {
            // The content is drawn inside the Surface, so it is bounded by the card's fixed size
            // and rounded shape.
            contentView()
        }

        // 关闭按钮
        if (onClose != null) {
            // Offset example with screenWidth 400, widthFraction 0.8 and the height values above:
            // x = 160 + 30 = 190dp and y = -200 + 10 = -190dp. The button centre therefore sits
            // 30dp right of the card edge and 10dp below its top.
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .offset(x = (screenWidth * (widthFraction / 2) + 30).dp, y = (-screenHeight * (heightFraction / 2) + 10).dp)
                    .clickable(onClick = onClose)
            ) {
                // The icon side is 4% of the screen height, for example 32dp on an 800dp-tall
                // screen.
                Image(
                    bitmap = ImageBitmap.imageResource(id = R.mipmap.ic_launcher),
                    contentDescription = "关闭",
                    modifier = Modifier.size((screenHeight * 0.04f).dp)
                )
            }
        }
    }
}
