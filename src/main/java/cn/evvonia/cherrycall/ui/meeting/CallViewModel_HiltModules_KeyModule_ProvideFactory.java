package cn.evvonia.cherrycall.ui.meeting;

import dagger.internal.Factory;

/**
 * Shared single instance whose get() always yields true for the CallViewModel key entry.
 */
public final class CallViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static CallViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  /**
   * Delegates to KeyModule.provide() so the value is defined once.
   */
  public static boolean provide() {
    return CallViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final CallViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new CallViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
