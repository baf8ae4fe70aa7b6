/*
 * Base for Compose activities bound to a view model of type VM: it wraps the base context with
 * LocaleHelper, locks portrait orientation, and composes the subclass views together with a shared
 * loading overlay and snackbar host inside CherryCallTheme. Subclasses provide viewModel, InitView
 * and DialogOrStateView. The base reads the view model's viewState and snackbarHostState and calls
 * dismissLoading and clearError on it. The two coroutine scopes are cancelled before
 * super.onDestroy.
 */
package cn.evvonia.cherrycall.base

import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import cn.evvonia.cherrycall.R
import cn.evvonia.cherrycall.ui.theme.CherryCallTheme
import cn.evvonia.cherrycall.utils.LocaleHelper
import cn.evvonia.cherrycall.utils.logD
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

abstract class BaseActivity<VM : BaseViewModel> : ComponentActivity() {

    /**
     * With SupervisorJob, one failed child coroutine does not cancel the others in the scope. Both
     * scopes end with the activity (onDestroy).
     */
    val ioScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    val uiScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * Read by the shared composables, so it must be ready by the time setContent first composes.
     */
    abstract val viewModel: VM

    var showNotificationView = true

    override fun attachBaseContext(newBase: Context) {
        // Resources of this activity resolve through whatever context LocaleHelper.applyLocale
        // returns.
        super.attachBaseContext(LocaleHelper.applyLocale(newBase))
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()

        // If setting the orientation throws, the stack trace is printed and creation carries on
        // without the lock.
        try {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } catch (e: Exception) {
            e.printStackTrace()
        }

        super.onCreate(savedInstanceState)

        // The four composables are called in this order within the theme on every composition of
        // the root.
        setContent {
            CherryCallTheme {
                InitView()
                DialogOrStateView()
                HandleGlobalState()
                CustomSnackBarHost()
            }
        }
    }



    override fun onDestroy() {
        ioScope.cancel()
        uiScope.cancel()
        super.onDestroy()
    }

    @Composable
    fun CustomSnackBarHost() {
        // remember keeps the same host state object across recompositions of this composable.
        val hostState = remember { viewModel.snackbarHostState }
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            SnackbarHost(hostState = hostState) { data ->
                Snackbar(
                    snackbarData = data,
                    containerColor = if (data.visuals.actionLabel == "ERROR") Color.Red else Color.Green,
                    contentColor = Color.White
                )
            }
        }
    }

    @Composable
    abstract fun DialogOrStateView()

    @Composable
    abstract fun InitView()

    @Composable
    fun HandleGlobalState() {
        // Delegating with by makes reads of isLoading and error recompose this composable when
        // viewState changes.
        val globalState by remember { viewModel.viewState }
        logD("HandleGlobalState: isLoading = ${globalState.isLoading}")

        if (globalState.isLoading) {
            // The disabled clickable and the 0x33 alpha (about 20% black) sit over the screen
            // behind the spinner.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clickable(enabled = false, onClick = {})
                    .background(Color(0x33000000)),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(
                    color = colorResource(id = R.color.blue_0075bf)
                )
            }

            // Safety timeout: clear the loading state if it is never dismissed.
            androidx.compose.runtime.LaunchedEffect(0) {
                // The constant key runs this once each time the loading branch enters composition,
                // and it is cancelled if loading ends first.
                kotlinx.coroutines.delay(15000L)
                viewModel.dismissLoading()
                viewModel.clearError()
            }
        }


        // clearError runs right after the toast so the next recomposition does not show the same
        // message again.
        globalState.error?.let { error ->
            Toast.makeText(this@BaseActivity, error, Toast.LENGTH_SHORT).show()
            viewModel.clearError()
        }
    }

}
