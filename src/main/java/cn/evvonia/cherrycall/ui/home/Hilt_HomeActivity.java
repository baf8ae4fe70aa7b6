package cn.evvonia.cherrycall.ui.home;

import cn.evvonia.cherrycall.base.HiltActivity;
import dagger.hilt.internal.UnsafeCasts;

/**
 * The base Hilt generates for the @AndroidEntryPoint HomeActivity: injects it from the activity component.
 */
public abstract class Hilt_HomeActivity extends HiltActivity<HomeViewModel> {
  @Override
  protected void hiltInject() {
    ((HomeActivity_GeneratedInjector) generatedComponent()).injectHomeActivity(UnsafeCasts.<HomeActivity>unsafeCast(this));
  }
}
