package cn.evvonia.cherrycall.ui.components;

/**
 * Holds the same key string as the Binds key holder, and both must agree.
 */
public final class CommonViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static CommonViewModel keepFieldType = null;

  public static String lazyClassKeyName = "cn.evvonia.cherrycall.ui.components.CommonViewModel";
}
