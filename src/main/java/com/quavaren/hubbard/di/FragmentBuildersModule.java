/*
 * Declares that RecordAudioFragment gets its own injector subcomponent, installed inside the
 * MainActivity subcomponent.
 */
package com.quavaren.hubbard.di;

import com.quavaren.hubbard.record.RecordAudioFragment;

import dagger.android.ContributesAndroidInjector;

@dagger.Module
public abstract class FragmentBuildersModule {

    @ContributesAndroidInjector
    abstract RecordAudioFragment contributeRecordAudioFragment();
}
