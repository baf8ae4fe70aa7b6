/*
 * Lays out the call screen as a Box, with a remote TextureView filling it for video calls and the
 * local preview box stacked on top. Each TextureView is handed to its callback from the
 * AndroidView factory, so the callbacks fire once per created view, not on every recomposition.
 * The preview width and the camera-off overlay follow state holders owned by the view model, so
 * changes made elsewhere redraw this screen.
 */
package cn.evvonia.cherrycall.ui.meeting

import android.view.TextureView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import cn.evvonia.cherrycall.R

/**
 * 通话画面：视频通话时远端画面铺满，本地预览在右上角（点击在 widthOptions 间切换宽度）。
 * 本地预览的 TextureView 总会创建，音频通话也一样，因为 CallActivity 要等它就绪才接听或呼叫。
 */
@Composable
fun CallVideoView(
    viewModel: CallViewModel,
    onPreviewReady: (TextureView) -> Unit,
    onRemoteReady: (TextureView) -> Unit
) {
    // Keeps the view model's state holders themselves; reading .value or .intValue below is what
    // makes this composable redraw when they change.
    val isVideoOff = remember { viewModel.isVideoOff }
    val previewWidthIndex = remember { viewModel.previewWidthIndex }

    Box(modifier = Modifier
        .fillMaxSize()
        .background(colorResource(R.color.black_2F333B))) {

        if (viewModel.isVideoCall) {
            // 远端画面，按远端分辨率等比适配
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { context ->
                    TextureView(context).also {
                        // Runs inside factory, once per TextureView, before onRemoteReady sees the
                        // view.
                        viewModel.setupTextureViewWithDynamicSize(it)
                        onRemoteReady(it)
                    }
                }
            )
        }

        // 本地预览；音频通话时只占 1dp，不可见
        Box(
            modifier = if (viewModel.isVideoCall) {
                // fillMaxWidth takes the chosen fraction of the width left after padding, and
                // aspectRatio then sets the height to 16/9 of that; for example, a 0.3 fraction of
                // 340dp gives 102dp wide and about 181dp high.
                Modifier
                    .align(Alignment.TopEnd)
                    .statusBarsPadding()
                    .padding(10.dp)
                    .fillMaxWidth(viewModel.widthOptions[previewWidthIndex.intValue])
                    .aspectRatio(9f / 16f)
                    .clickable {
                        // Cycles through widthOptions and wraps with modulo; with three options
                        // the index goes 0, 1, 2, 0.
                        previewWidthIndex.intValue = (previewWidthIndex.intValue + 1) % viewModel.widthOptions.size
                    }
            } else {
                Modifier.size(1.dp)
            }
        ) {
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { context ->
                    TextureView(context).also {
                        onPreviewReady(it)
                    }
                }
            )
            // 关闭摄像头时对方看到的是静态图，本地预览处也盖上头像
            if (viewModel.isVideoCall && isVideoOff.value) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black),
                    contentAlignment = Alignment.Center
                ) {
                    Image(bitmap = ImageBitmap.imageResource(R.mipmap.icon_account),
                        contentDescription = null,
                        modifier = Modifier.size(40.dp)
                    )
                }
            }
        }
    }
}
