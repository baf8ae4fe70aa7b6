/*
 * Builds HomeViewModel instances for Dagger by passing a DBRepository from a stored provider into
 * the constructor on every get(). Both create() overloads accept a provider, and the javax.inject
 * one is wrapped first.
 */
package cn.evvonia.cherrycall.ui.home;

import cn.evvonia.cherrycall.db.DBRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class HomeViewModel_Factory implements Factory<HomeViewModel> {
  private final Provider<DBRepository> dbRepositoryProvider;

  public HomeViewModel_Factory(Provider<DBRepository> dbRepositoryProvider) {
    this.dbRepositoryProvider = dbRepositoryProvider;
  }

  @Override
  public HomeViewModel get() {
    // Each call asks the provider for the repository, so the provider's scope decides whether view
    // models share one instance.
    return newInstance(dbRepositoryProvider.get());
  }

  public static HomeViewModel_Factory create(
      javax.inject.Provider<DBRepository> dbRepositoryProvider) {
    // Wraps the javax.inject provider so the field always holds Dagger's own Provider type.
    return new HomeViewModel_Factory(Providers.asDaggerProvider(dbRepositoryProvider));
  }

  public static HomeViewModel_Factory create(Provider<DBRepository> dbRepositoryProvider) {
    return new HomeViewModel_Factory(dbRepositoryProvider);
  }

  public static HomeViewModel newInstance(DBRepository dbRepository) {
    return new HomeViewModel(dbRepository);
  }
}
