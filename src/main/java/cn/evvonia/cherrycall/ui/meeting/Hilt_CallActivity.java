package cn.evvonia.cherrycall.ui.meeting;

import cn.evvonia.cherrycall.base.BaseViewModel;
import cn.evvonia.cherrycall.base.HiltActivity;
import dagger.hilt.internal.UnsafeCasts;

/**
 * The base Hilt generates for the @AndroidEntryPoint CallActivity: injects it from the activity component.
 */
public abstract class Hilt_CallActivity<VM extends BaseViewModel> extends HiltActivity<VM> {
  @Override
  protected void hiltInject() {
    ((CallActivity_GeneratedInjector) generatedComponent()).injectCallActivity(UnsafeCasts.<CallActivity>unsafeCast(this));
  }
}
