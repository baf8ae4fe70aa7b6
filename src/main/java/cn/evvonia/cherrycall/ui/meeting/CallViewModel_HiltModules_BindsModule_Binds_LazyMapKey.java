package cn.evvonia.cherrycall.ui.meeting;

public final class CallViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
   * Keeps a typed reference to CallViewModel alongside its string key.
   */
  static CallViewModel keepFieldType = null;

  /**
   * Must equal CallViewModel's fully qualified name, so a rename or package move needs this
   * changed.
   */
  public static String lazyClassKeyName = "cn.evvonia.cherrycall.ui.meeting.CallViewModel";
}
