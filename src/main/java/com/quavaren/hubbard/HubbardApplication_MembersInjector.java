/*
 * Fills HubbardApplication's two injected fields from providers. injectMembers calls get() on each
 * provider every time it runs and writes the result straight into the field. The fields must
 * therefore be reachable from this package, so they cannot be private. The static inject methods
 * set a single field directly, with no provider involved.
 */
package com.quavaren.hubbard;

import com.quavaren.hubbard.di.AppComponent;

import dagger.MembersInjector;
import dagger.android.DispatchingAndroidInjector;

import javax.inject.Provider;

public final class HubbardApplication_MembersInjector implements MembersInjector<HubbardApplication> {
  private final Provider<DispatchingAndroidInjector<Object>> dispatchingAndroidInjectorProvider;

  private final Provider<AppComponent> appComponentProvider;

  public HubbardApplication_MembersInjector(
      Provider<DispatchingAndroidInjector<Object>> dispatchingAndroidInjectorProvider,
      Provider<AppComponent> appComponentProvider) {
    this.dispatchingAndroidInjectorProvider = dispatchingAndroidInjectorProvider;
    this.appComponentProvider = appComponentProvider;
  }

  /**
   * Static factory that does the same as calling the constructor with these providers.
   */
  public static MembersInjector<HubbardApplication> create(
      Provider<DispatchingAndroidInjector<Object>> dispatchingAndroidInjectorProvider,
      Provider<AppComponent> appComponentProvider) {
    return new HubbardApplication_MembersInjector(dispatchingAndroidInjectorProvider, appComponentProvider);
  }

  @Override
  public void injectMembers(HubbardApplication instance) {
    // The dispatching injector is set before the component. Each provider's get() is called
    // exactly once per injection.
    injectDispatchingAndroidInjector(instance, dispatchingAndroidInjectorProvider.get());
    injectAppComponent(instance, appComponentProvider.get());
  }

  public static void injectDispatchingAndroidInjector(HubbardApplication instance,
      DispatchingAndroidInjector<Object> dispatchingAndroidInjector) {
    // Plain field assignment with no null check, so a null value is stored as is.
    instance.dispatchingAndroidInjector = dispatchingAndroidInjector;
  }

  public static void injectAppComponent(HubbardApplication instance, AppComponent appComponent) {
    instance.appComponent = appComponent;
  }
}
