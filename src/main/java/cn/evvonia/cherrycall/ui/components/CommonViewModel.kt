package cn.evvonia.cherrycall.ui.components

import cn.evvonia.cherrycall.base.BaseViewModel
import javax.inject.Inject

class CommonViewModel @Inject constructor() : BaseViewModel()
