/*
 * Function object that returns the activity's ViewModelStore, read at each call rather than when
 * the object is built.
 */
package cn.evvonia.cherrycall.ui.contacts

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ViewModelStoreLambda(private val activity: ComponentActivity) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        return activity.viewModelStore
    }
}
