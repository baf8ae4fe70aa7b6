/*
 * Declares the method through which a Dagger component injects members into a HomeActivity.
 */
package cn.evvonia.cherrycall.ui.home;

public interface HomeActivity_GeneratedInjector {
  void injectHomeActivity(HomeActivity homeActivity);
}
