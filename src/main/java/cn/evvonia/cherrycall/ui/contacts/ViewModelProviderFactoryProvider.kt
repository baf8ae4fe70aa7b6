/*
 * Lazily yields the activity's default view-model factory, read from the activity on each call
 * rather than captured at construction.
 */
package cn.evvonia.cherrycall.ui.contacts

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

private class ViewModelProviderFactoryProvider(
    private val activity: ComponentActivity,
) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory {
        return activity.defaultViewModelProviderFactory
    }
}
