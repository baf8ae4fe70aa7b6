package cn.evvonia.cherrycall.ui.settings;

import cn.evvonia.cherrycall.base.HiltActivity;
import dagger.hilt.internal.UnsafeCasts;

/**
 * The base Hilt generates for the @AndroidEntryPoint SipAccountInfoActivity: injects it from the activity component.
 */
public abstract class Hilt_SipAccountInfoActivity extends HiltActivity<SipAccountViewModel> {
  @Override
  protected void hiltInject() {
    ((SipAccountInfoActivity_GeneratedInjector) generatedComponent()).injectSipAccountInfoActivity(UnsafeCasts.<SipAccountInfoActivity>unsafeCast(this));
  }
}
