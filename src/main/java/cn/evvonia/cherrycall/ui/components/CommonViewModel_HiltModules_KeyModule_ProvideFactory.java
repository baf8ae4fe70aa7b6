package cn.evvonia.cherrycall.ui.components;

import dagger.internal.Factory;

/**
 * Shared single instance whose get() always yields true for the CommonViewModel key entry.
 */
public final class CommonViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static CommonViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  /**
   * Delegates to KeyModule.provide(), so the value is defined in only one place.
   */
  public static boolean provide() {
    return CommonViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final CommonViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new CommonViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
