package cn.evvonia.cherrycall.ui.settings

import cn.evvonia.cherrycall.base.BaseActivity
import cn.evvonia.cherrycall.base.BaseViewModel

abstract class MainRootActivity<VM : BaseViewModel> : BaseActivity<VM>()
