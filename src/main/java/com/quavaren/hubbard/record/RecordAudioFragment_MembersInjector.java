/*
 * Fills the mViewModelFactory field of a RecordAudioFragment. injectMembers takes one factory from
 * the held provider on each call and passes it to the static setter, which can also be called
 * directly with a factory already in hand.
 */
package com.quavaren.hubbard.record;

import androidx.lifecycle.ViewModelProvider;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class RecordAudioFragment_MembersInjector implements MembersInjector<RecordAudioFragment> {
  private final Provider<ViewModelProvider.Factory> mViewModelFactoryProvider;

  public RecordAudioFragment_MembersInjector(
      Provider<ViewModelProvider.Factory> mViewModelFactoryProvider) {
    this.mViewModelFactoryProvider = mViewModelFactoryProvider;
  }

  public static MembersInjector<RecordAudioFragment> create(
      Provider<ViewModelProvider.Factory> mViewModelFactoryProvider) {
    return new RecordAudioFragment_MembersInjector(mViewModelFactoryProvider);
  }

  @Override
  public void injectMembers(RecordAudioFragment instance) {
    // get() runs on every injection, so whether each fragment shares one factory depends on the
    // provider.
    injectMViewModelFactory(instance, mViewModelFactoryProvider.get());
  }

  public static void injectMViewModelFactory(
      RecordAudioFragment instance, ViewModelProvider.Factory mViewModelFactory) {
    instance.mViewModelFactory = mViewModelFactory;
  }
}
