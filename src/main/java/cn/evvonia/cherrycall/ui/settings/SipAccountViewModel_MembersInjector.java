/*
 * Assigns a DBRepository to a SipAccountViewModel's dbRepository field. It works either through an
 * instance that holds a provider or through the static injectDbRepository helper, which the view
 * model factory calls directly.
 */
package cn.evvonia.cherrycall.ui.settings;

import cn.evvonia.cherrycall.db.DBRepository;

import dagger.MembersInjector;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class SipAccountViewModel_MembersInjector implements MembersInjector<SipAccountViewModel> {
  private final Provider<DBRepository> dbRepositoryProvider;

  public SipAccountViewModel_MembersInjector(Provider<DBRepository> dbRepositoryProvider) {
    this.dbRepositoryProvider = dbRepositoryProvider;
  }

  public static MembersInjector<SipAccountViewModel> create(
      Provider<DBRepository> dbRepositoryProvider) {
    return new SipAccountViewModel_MembersInjector(dbRepositoryProvider);
  }

  public static MembersInjector<SipAccountViewModel> create(
      javax.inject.Provider<DBRepository> dbRepositoryProvider) {
    return new SipAccountViewModel_MembersInjector(Providers.asDaggerProvider(dbRepositoryProvider));
  }

  /**
   * Fetches a repository from the provider on each call, so injecting the same view model twice
   * can assign a different instance if the provider is unscoped.
   */
  @Override
  public void injectMembers(SipAccountViewModel instance) {
    injectDbRepository(instance, dbRepositoryProvider.get());
  }

  /**
   * Writes the field directly, so dbRepository cannot be private and must stay reachable from this
   * package. The passed value is stored without any check.
   */
  public static void injectDbRepository(SipAccountViewModel instance,
      DBRepository dbRepository) {
    instance.dbRepository = dbRepository;
  }
}
