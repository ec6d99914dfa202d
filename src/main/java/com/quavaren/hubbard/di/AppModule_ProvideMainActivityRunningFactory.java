/*
 * Wraps AppModule.provideMainActivityRunning as a Factory. A null result from the module method is
 * rejected with a NullPointerException. get adds no caching, so each call returns whatever the
 * module method returns.
 */
package com.quavaren.hubbard.di;

import androidx.lifecycle.MutableLiveData;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AppModule_ProvideMainActivityRunningFactory implements Factory<MutableLiveData<Boolean>> {
  private final AppModule module;

  public AppModule_ProvideMainActivityRunningFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public MutableLiveData<Boolean> get() {
    return provideMainActivityRunning(module);
  }

  public static AppModule_ProvideMainActivityRunningFactory create(AppModule module) {
    return new AppModule_ProvideMainActivityRunningFactory(module);
  }

  /**
   * Static form, for callers that already hold the module and need no factory instance.
   */
  public static MutableLiveData<Boolean> provideMainActivityRunning(AppModule instance) {
    return Preconditions.checkNotNull(instance.provideMainActivityRunning(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
