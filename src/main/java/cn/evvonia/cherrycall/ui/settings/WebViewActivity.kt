/*
 * Reads the two extras each time InitView composes, then builds a WebView once inside the
 * AndroidView factory, so later recompositions do not reload the page. The top bar's back action
 * finishes the activity, and DialogOrStateView draws nothing.
 */
package cn.evvonia.cherrycall.ui.settings

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.viewinterop.AndroidView
import cn.evvonia.cherrycall.R
import cn.evvonia.cherrycall.base.BaseActivity
import cn.evvonia.cherrycall.ui.components.AppTopBar
import cn.evvonia.cherrycall.ui.components.CommonViewModel

/**
 * Shows the page of the "WebViewUrl" extra under a top bar titled by the "WebViewTitle" extra.
 */
class WebViewActivity : BaseActivity<CommonViewModel>() {
    /**
     * Scoped to this activity through viewModels().
     */
    override val viewModel: CommonViewModel by viewModels()

    @Composable
    override fun InitView() {
        // A missing extra falls back to an empty string instead of null.
        val url = intent.getStringExtra("WebViewUrl") ?: ""
        val title = intent.getStringExtra("WebViewTitle") ?: ""
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(R.color.white_FFFFFF))
        ) {
            AppTopBar(title, { finish() })
            // Links open inside this WebView rather than in an outside browser.
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { context ->
                    WebView(context).apply {
                        webViewClient = WebViewClient()
                        // JavaScript is turned on for every page loaded here.
                        settings.javaScriptEnabled = true
                        // Called only in factory, so a change of url after creation is not picked
                        // up.
                        loadUrl(url)
                    }
                }
            )
        }
    }

    @Composable
    override fun DialogOrStateView() {
    }
}
