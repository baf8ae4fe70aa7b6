/*
 * Shows a white full-screen splash with an image near the bottom, then, after a two-second wait,
 * opens HomeActivity and closes itself. InitView draws the layout and runs the timed hand-off
 * inside a LaunchedEffect, so the wait belongs to the composition. DialogOrStateView adds nothing,
 * and the preview renders InitView under the app theme.
 */
package cn.evvonia.cherrycall.ui.home

import android.content.Intent
import androidx.activity.compose.LocalActivity
import androidx.activity.viewModels
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import cn.evvonia.cherrycall.R
import cn.evvonia.cherrycall.base.BaseActivity
import cn.evvonia.cherrycall.ui.components.CommonViewModel
import cn.evvonia.cherrycall.ui.theme.CherryCallTheme
import kotlinx.coroutines.delay

class SplashActivity : BaseActivity<CommonViewModel>() {

    /**
     * Obtained through the viewModels delegate, so the instance is created lazily and scoped to
     * this activity.
     */
    override val viewModel: CommonViewModel by viewModels<CommonViewModel>()

    @Composable
    override fun InitView() {
        // Read during composition because composition locals cannot be read inside the coroutine
        // below.
        val activity = LocalActivity.current
        // Bottom-centre alignment puts the image at the foot of the screen, raised by its 100dp
        // bottom padding.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(R.color.white_FFFFFF)),
            contentAlignment = Alignment.BottomCenter
        ) {
            // The fractions make the image half the screen width and a fifth of its height.
            Image(

                bitmap = ImageBitmap.imageResource(R.mipmap.icon_splash),
                contentDescription = "splash",
                modifier = Modifier
                    .padding(bottom = 100.dp)
                    .fillMaxWidth(0.5f)
                    .fillMaxHeight(0.2f)
            )
        }

        // Show the splash for two seconds, then open the home screen
        LaunchedEffect(0) {
            // The constant key means this runs once on entering composition, not on each
            // recomposition; delay suspends without blocking the main thread.
            delay(2000)
            startActivity(Intent(activity, HomeActivity::class.java))
            // Finishing removes the splash from the back stack, so Back from the home screen does
            // not return here.
            finish()
        }
    }


    @Composable
    override fun DialogOrStateView() {



    }

    @Preview(name = "SplashActivity")
    @Composable
    fun SplashActivityPreview() {
        CherryCallTheme {
            InitView()
        }
    }
}
