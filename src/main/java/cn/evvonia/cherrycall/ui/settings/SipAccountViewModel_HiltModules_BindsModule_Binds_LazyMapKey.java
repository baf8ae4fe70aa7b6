package cn.evvonia.cherrycall.ui.settings;

public final class SipAccountViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
   * Keeps a typed reference to SipAccountViewModel alongside its string key.
   */
  static SipAccountViewModel keepFieldType = null;

  /**
   * Must equal SipAccountViewModel's fully qualified name, so a rename or package move needs this
   * changed.
   */
  public static String lazyClassKeyName = "cn.evvonia.cherrycall.ui.settings.SipAccountViewModel";
}
