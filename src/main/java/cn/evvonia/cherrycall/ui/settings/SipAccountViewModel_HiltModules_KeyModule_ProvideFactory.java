package cn.evvonia.cherrycall.ui.settings;

import dagger.internal.Factory;

/**
 * Shared single instance whose get() always yields true for the SipAccountViewModel key entry.
 */
public final class SipAccountViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static SipAccountViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  /**
   * Delegates to KeyModule.provide(), so the value is defined in only one place.
   */
  public static boolean provide() {
    return SipAccountViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final SipAccountViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new SipAccountViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
