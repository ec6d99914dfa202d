/*
 * Supplies RecordAudioViewModel instances to Dagger. get takes a RecordAudioManager from the
 * provider on each call and hands it to newInstance, so each call builds a new view model.
 */
package com.quavaren.hubbard.record;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RecordAudioViewModel_Factory implements Factory<RecordAudioViewModel> {
  private final Provider<RecordAudioManager> recordAudioManagerProvider;

  public RecordAudioViewModel_Factory(Provider<RecordAudioManager> recordAudioManagerProvider) {
    this.recordAudioManagerProvider = recordAudioManagerProvider;
  }

  @Override
  public RecordAudioViewModel get() {
    // Fetches the manager at call time rather than when the factory is built.
    return newInstance(recordAudioManagerProvider.get());
  }

  public static RecordAudioViewModel_Factory create(
      Provider<RecordAudioManager> recordAudioManagerProvider) {
    return new RecordAudioViewModel_Factory(recordAudioManagerProvider);
  }

  public static RecordAudioViewModel newInstance(RecordAudioManager recordAudioManager) {
    return new RecordAudioViewModel(recordAudioManager);
  }
}
