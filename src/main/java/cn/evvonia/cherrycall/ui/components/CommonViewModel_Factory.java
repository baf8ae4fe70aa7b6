/*
 * Supplies CommonViewModel instances to Dagger from a stateless factory. Each get() builds a new
 * view model with no dependencies.
 */
package cn.evvonia.cherrycall.ui.components;

import dagger.internal.Factory;

public final class CommonViewModel_Factory implements Factory<CommonViewModel> {
  @Override
  public CommonViewModel get() {
    return newInstance();
  }

  public static CommonViewModel_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static CommonViewModel newInstance() {
    return new CommonViewModel();
  }

  /**
   * The holder class loads lazily, so the shared factory is created on the first create() call and
   * reused after that.
   */
  private static final class InstanceHolder {
    static final CommonViewModel_Factory INSTANCE = new CommonViewModel_Factory();
  }
}
