/*
 * Returns the activity's ViewModel store on each call, scoping ViewModels to that activity.
 */
package cn.evvonia.cherrycall.ui.settings

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

internal class SipAccountInfoViewModelStore(private val activity: ComponentActivity) :
    () -> ViewModelStore {
    override fun invoke() = activity.viewModelStore
}
