/*
 * Builds a RecordAudioManager from a Context. get() takes a Context from the held provider and
 * makes a new manager on every call, while the static newInstance takes a Context directly.
 */
package com.quavaren.hubbard.record;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RecordAudioManager_Factory implements Factory<RecordAudioManager> {
  private final Provider<Context> contextProvider;

  public RecordAudioManager_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public RecordAudioManager get() {
    return newInstance(contextProvider.get());
  }

  public static RecordAudioManager_Factory create(Provider<Context> contextProvider) {
    return new RecordAudioManager_Factory(contextProvider);
  }

  public static RecordAudioManager newInstance(Context context) {
    return new RecordAudioManager(context);
  }
}
