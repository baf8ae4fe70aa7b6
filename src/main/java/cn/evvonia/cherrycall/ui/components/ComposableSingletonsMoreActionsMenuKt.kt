package cn.evvonia.cherrycall.ui.components

import androidx.compose.runtime.Composable

object `ComposableSingletons$MoreActionsMenuKt` {
  /**
   * Held once in an object, so every call reuses one lambda instance.
   */
  internal val lambda_1: @Composable() () -> Unit = {
    PreviewMoreActions()
  }
}
