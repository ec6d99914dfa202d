/*
 * Gives MainActivity its own injector subcomponent, which in turn installs the fragment injector
 * bindings.
 */
package com.quavaren.hubbard.di;

import com.quavaren.hubbard.MainActivity;

import dagger.android.ContributesAndroidInjector;

@dagger.Module
public abstract class MainActivityModule {

    @ContributesAndroidInjector(modules = FragmentBuildersModule.class)
    abstract MainActivity contributeMainActivity();

}
