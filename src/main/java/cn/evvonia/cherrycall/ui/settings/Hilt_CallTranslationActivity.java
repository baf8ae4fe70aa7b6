package cn.evvonia.cherrycall.ui.settings;

import cn.evvonia.cherrycall.base.BaseViewModel;
import cn.evvonia.cherrycall.base.HiltActivity;
import dagger.hilt.internal.UnsafeCasts;

/**
 * The base Hilt generates for the @AndroidEntryPoint CallTranslationActivity: injects it from the activity component.
 */
public abstract class Hilt_CallTranslationActivity<VM extends BaseViewModel> extends HiltActivity<VM> {
  @Override
  protected void hiltInject() {
    ((CallTranslationActivity_GeneratedInjector) generatedComponent()).injectCallTranslationActivity(UnsafeCasts.<CallTranslationActivity>unsafeCast(this));
  }
}
