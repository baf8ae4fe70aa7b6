/*
 * Hilt-injectable view model that adds no state or behaviour to BaseViewModel.
 */
package cn.evvonia.cherrycall.ui.components

import dagger.hilt.android.lifecycle.HiltViewModel
import cn.evvonia.cherrycall.base.BaseViewModel
import javax.inject.Inject

@HiltViewModel
class CommonViewModel @Inject constructor() : BaseViewModel()
