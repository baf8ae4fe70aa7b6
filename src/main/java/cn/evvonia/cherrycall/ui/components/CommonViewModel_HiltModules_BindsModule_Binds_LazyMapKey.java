package cn.evvonia.cherrycall.ui.components;

public final class CommonViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
   * Keeps a typed reference to CommonViewModel alongside its string key.
   */
  static CommonViewModel keepFieldType = null;

  /**
   * Must equal CommonViewModel's fully qualified name, so a rename or package move needs this
   * changed.
   */
  public static String lazyClassKeyName = "cn.evvonia.cherrycall.ui.components.CommonViewModel";
}
