/*
 * Dagger module whose single binding exposes a supplied ViewModelProvider.Factory as that same
 * type.
 */
package cn.evvonia.cherrycall.base

import androidx.lifecycle.ViewModelProvider
import dagger.Binds
import dagger.Module

@Module
abstract class BaseModule {
    @Binds
    abstract fun bindViewModelFactory(factory: ViewModelProvider.Factory): ViewModelProvider.Factory
}
