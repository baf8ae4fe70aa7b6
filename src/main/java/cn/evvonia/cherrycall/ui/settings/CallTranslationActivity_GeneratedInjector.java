/*
 * Declares the method through which a Dagger component injects members into a
 * CallTranslationActivity.
 */
package cn.evvonia.cherrycall.ui.settings;

public interface CallTranslationActivity_GeneratedInjector {
  void injectCallTranslationActivity(CallTranslationActivity callTranslationActivity);
}
