/*
 * Binds ViewModelFactory as the ViewModelProvider.Factory and adds RecordAudioViewModel to the
 * class-keyed map that factory receives.
 */
package com.quavaren.hubbard.di;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.quavaren.hubbard.ViewModelFactory;
import com.quavaren.hubbard.record.RecordAudioViewModel;

import dagger.Binds;
import dagger.multibindings.IntoMap;

@dagger.Module
public abstract class ViewModelModule {



    //This provides the factory

    @Binds
    abstract ViewModelProvider.Factory bindViewModelFactory(ViewModelFactory factory);

    /**
     * Each new view model needs a method like this one with its own class as the key.
     */
    @ViewModelKey(RecordAudioViewModel.class)
    @Binds
    @IntoMap
    abstract ViewModel bindRecordAudioViewModel(RecordAudioViewModel recordViewModel);


}
