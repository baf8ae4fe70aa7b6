/*
 * Builds SipAccountViewModel instances for Dagger in two steps. First the no-argument constructor
 * runs, and then a DBRepository from the stored provider is assigned by field injection through
 * the members injector's static helper.
 */
package cn.evvonia.cherrycall.ui.settings;

import cn.evvonia.cherrycall.db.DBRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class SipAccountViewModel_Factory implements Factory<SipAccountViewModel> {
  private final Provider<DBRepository> dbRepositoryProvider;

  public SipAccountViewModel_Factory(Provider<DBRepository> dbRepositoryProvider) {
    this.dbRepositoryProvider = dbRepositoryProvider;
  }

  @Override
  public SipAccountViewModel get() {
    // The repository is assigned only after construction, so anything the constructor runs happens
    // before dbRepository is set.
    SipAccountViewModel instance = newInstance();
    SipAccountViewModel_MembersInjector.injectDbRepository(instance, dbRepositoryProvider.get());
    return instance;
  }

  public static SipAccountViewModel_Factory create(
      javax.inject.Provider<DBRepository> dbRepositoryProvider) {
    // Wraps a javax.inject provider into Dagger's Provider type before storing it.
    return new SipAccountViewModel_Factory(Providers.asDaggerProvider(dbRepositoryProvider));
  }

  public static SipAccountViewModel_Factory create(Provider<DBRepository> dbRepositoryProvider) {
    return new SipAccountViewModel_Factory(dbRepositoryProvider);
  }

  public static SipAccountViewModel newInstance() {
    return new SipAccountViewModel();
  }
}
