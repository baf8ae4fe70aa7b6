package cn.evvonia.cherrycall.ui.home;

public final class HomeViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  /**
   * Must stay identical to the Binds key string for HomeViewModel.
   */
  static HomeViewModel keepFieldType = null;

  public static String lazyClassKeyName = "cn.evvonia.cherrycall.ui.home.HomeViewModel";
}
