/*
 * Shares one BaseViewModel down the Compose tree through a static composition local, which
 * GetViewModel reads and casts to the requested subtype.
 */
package cn.evvonia.cherrycall.base

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf

val LocalViewModelProvider = staticCompositionLocalOf<BaseViewModel> {
   throw IllegalStateException("No ViewModel provided")
}

@Composable
inline fun <reified VM : BaseViewModel> GetViewModel() : VM {
   // Because VM is reified, the cast is checked and throws ClassCastException when the provided
   // view model is not a VM.
   return LocalViewModelProvider.current as VM
}
