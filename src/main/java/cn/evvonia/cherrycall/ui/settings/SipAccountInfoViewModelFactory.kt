/*
 * Returns the activity's default ViewModel factory each time it is invoked, for use as a factory
 * producer.
 */
package cn.evvonia.cherrycall.ui.settings

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

internal class SipAccountInfoViewModelFactory(private val activity: ComponentActivity) :
    () -> ViewModelProvider.Factory {
    override fun invoke() = activity.defaultViewModelProviderFactory
}
