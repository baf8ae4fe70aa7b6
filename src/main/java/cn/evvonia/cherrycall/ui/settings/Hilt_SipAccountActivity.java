package cn.evvonia.cherrycall.ui.settings;

import dagger.hilt.internal.UnsafeCasts;

/**
 * The base Hilt generates for the @AndroidEntryPoint SipAccountActivity: injects it from the activity component.
 */
public abstract class Hilt_SipAccountActivity extends MainRootActivity<SipAccountViewModel> {
  @Override
  protected void hiltInject() {
    ((SipAccountActivity_GeneratedInjector) generatedComponent()).injectSipAccountActivity(UnsafeCasts.<SipAccountActivity>unsafeCast(this));
  }
}
