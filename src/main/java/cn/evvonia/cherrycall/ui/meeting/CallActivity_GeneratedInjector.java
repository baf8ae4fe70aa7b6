/*
 * Declares the method through which a Dagger component injects members into a CallActivity.
 */
package cn.evvonia.cherrycall.ui.meeting;

public interface CallActivity_GeneratedInjector {
  void injectCallActivity(CallActivity callActivity);
}
