package cn.evvonia.cherrycall.ui.settings

import cn.evvonia.cherrycall.base.BaseViewModel
import cn.evvonia.cherrycall.base.HiltActivity

/** The root screens injected by Hilt; SipAccountActivity is one. */
abstract class MainRootActivity<VM : BaseViewModel> : HiltActivity<VM>()
