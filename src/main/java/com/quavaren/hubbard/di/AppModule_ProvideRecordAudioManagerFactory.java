/*
 * Builds a RecordAudioManager on each get call: it pulls a Context from the injected provider and
 * passes it to AppModule.provideRecordAudioManager. A null result fails fast with a
 * NullPointerException. Keeping one shared instance is left to a wrapper such as DoubleCheck.
 */
package com.quavaren.hubbard.di;

import android.content.Context;

import com.quavaren.hubbard.record.RecordAudioManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_ProvideRecordAudioManagerFactory implements Factory<RecordAudioManager> {
  private final AppModule module;

  private final Provider<Context> contextProvider;

  public AppModule_ProvideRecordAudioManagerFactory(AppModule module,
      Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public RecordAudioManager get() {
    // The context is fetched at call time, not in the constructor, so creating the factory never
    // forces the context to be built.
    return provideRecordAudioManager(module, contextProvider.get());
  }

  public static AppModule_ProvideRecordAudioManagerFactory create(AppModule module,
      Provider<Context> contextProvider) {
    return new AppModule_ProvideRecordAudioManagerFactory(module, contextProvider);
  }

  public static RecordAudioManager provideRecordAudioManager(AppModule instance, Context context) {
    return Preconditions.checkNotNull(instance.provideRecordAudioManager(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
