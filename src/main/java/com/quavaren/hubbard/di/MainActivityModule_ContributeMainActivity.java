/*
 * Declares a subcomponent for injecting MainActivity and binds its factory into the map of
 * injector factories under MainActivity's class key. Injecting a MainActivity therefore builds
 * this subcomponent with FragmentBuildersModule.
 */
package com.quavaren.hubbard.di;

import com.quavaren.hubbard.MainActivity;

import dagger.Binds;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;
import dagger.multibindings.ClassKey;
import dagger.multibindings.IntoMap;

@dagger.Module(subcomponents = MainActivityModule_ContributeMainActivity.MainActivitySubcomponent.class)
public abstract class MainActivityModule_ContributeMainActivity {
  /**
   * Holds only declarations and is never instantiated.
   */
  private MainActivityModule_ContributeMainActivity() {}

  /**
   * Keyed by MainActivity.class, so the application's dispatching injector picks this factory for
   * the activity.
   */
  @Binds
  @IntoMap
  @ClassKey(MainActivity.class)
  abstract AndroidInjector.Factory<?> bindAndroidInjectorFactory(MainActivitySubcomponent.Factory builder);

  /**
   * Holds FragmentBuildersModule, so the fragments' injectors live under the activity.
   */
  @Subcomponent(modules = FragmentBuildersModule.class)
  public interface MainActivitySubcomponent extends AndroidInjector<MainActivity> {
    /**
     * The factory that the map binding above receives. It creates the subcomponent for one
     * MainActivity instance.
     */
    @Subcomponent.Factory
    interface Factory extends AndroidInjector.Factory<MainActivity> {}
  }
}
