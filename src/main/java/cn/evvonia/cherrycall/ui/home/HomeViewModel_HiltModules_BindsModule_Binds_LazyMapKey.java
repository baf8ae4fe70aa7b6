package cn.evvonia.cherrycall.ui.home;

public final class HomeViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
   * Keeps a typed reference to HomeViewModel alongside its string key.
   */
  static HomeViewModel keepFieldType = null;

  /**
   * Must equal HomeViewModel's fully qualified name, so a rename or package move needs this
   * changed.
   */
  public static String lazyClassKeyName = "cn.evvonia.cherrycall.ui.home.HomeViewModel";
}
