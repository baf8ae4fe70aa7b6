/*
 * Declares the method through which a Dagger component injects members into a SipAccountActivity.
 */
package cn.evvonia.cherrycall.ui.settings;

public interface SipAccountActivity_GeneratedInjector {
  void injectSipAccountActivity(SipAccountActivity sipAccountActivity);
}
