/*
 * Function object that reads the activity's default ViewModel factory on each call, not once when
 * the object is built.
 */
package cn.evvonia.cherrycall.ui.contacts

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class DefaultFactoryLambda(private val activity: ComponentActivity) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory {
        return activity.defaultViewModelProviderFactory
    }
}
