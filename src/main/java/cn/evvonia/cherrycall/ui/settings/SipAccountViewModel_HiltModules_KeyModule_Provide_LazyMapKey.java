package cn.evvonia.cherrycall.ui.settings;

public final class SipAccountViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  /**
   * Must stay identical to the Binds key string for SipAccountViewModel.
   */
  static SipAccountViewModel keepFieldType = null;

  public static String lazyClassKeyName = "cn.evvonia.cherrycall.ui.settings.SipAccountViewModel";
}
