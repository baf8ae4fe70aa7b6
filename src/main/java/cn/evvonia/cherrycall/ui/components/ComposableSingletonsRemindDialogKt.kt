package cn.evvonia.cherrycall.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import cn.evvonia.cherrycall.R

object `ComposableSingletons$RemindDialogKt` {
  /**
   * Dismiss and confirm return immediately, so neither changes any state; button and title text
   * are read from string resources during composition.
   */
  internal val lambda_1: @Composable() () -> Unit = {
    val gotItText = stringResource(R.string.btn_got_it)
    RemindDialog (message = "dsafdsaf", buttonText = gotItText, onDismiss = {
        return@RemindDialog
    }, onConfirm = {
        return@RemindDialog
    }, title = stringResource(R.string.title_privacy_guide))
  }
}
