/*
 * Supplies CallViewModel instances to Dagger from a stateless factory. Each get() builds a new
 * view model with no dependencies.
 */
package cn.evvonia.cherrycall.ui.meeting;

import dagger.internal.Factory;

public final class CallViewModel_Factory implements Factory<CallViewModel> {
  @Override
  public CallViewModel get() {
    return newInstance();
  }

  public static CallViewModel_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static CallViewModel newInstance() {
    return new CallViewModel();
  }

  /**
   * The holder class loads lazily, so one shared factory is created on the first create() call.
   */
  private static final class InstanceHolder {
    static final CallViewModel_Factory INSTANCE = new CallViewModel_Factory();
  }
}
