package cn.evvonia.cherrycall.ui.meeting;

public final class CallViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  /**
   * Must stay identical to the Binds key string for CallViewModel.
   */
  static CallViewModel keepFieldType = null;

  public static String lazyClassKeyName = "cn.evvonia.cherrycall.ui.meeting.CallViewModel";
}
