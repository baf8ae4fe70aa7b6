/*
 * Declares the method through which a Dagger component injects members into a
 * SipAccountInfoActivity.
 */
package cn.evvonia.cherrycall.ui.settings;

public interface SipAccountInfoActivity_GeneratedInjector {
  void injectSipAccountInfoActivity(SipAccountInfoActivity sipAccountInfoActivity);
}
