/*
 * Implements the root component by wiring providers once and handing them to injection targets.
 * The application gets a dispatching injector that knows only MainActivity. Each MainActivity gets
 * its own subcomponent, whose injector knows both MainActivity and RecordAudioFragment. Each
 * fragment subcomponent receives the shared ViewModelFactory. Context, RecordAudioManager and
 * ViewModelFactory are cached through DoubleCheck, while view models are not.
 */
package com.quavaren.hubbard.di;

import android.app.Application;
import android.content.Context;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.quavaren.hubbard.HubbardApplication;
import com.quavaren.hubbard.HubbardApplication_MembersInjector;
import com.quavaren.hubbard.MainActivity;
import com.quavaren.hubbard.MainActivity_MembersInjector;
import com.quavaren.hubbard.ViewModelFactory;
import com.quavaren.hubbard.ViewModelFactory_Factory;
import com.quavaren.hubbard.record.RecordAudioFragment;
import com.quavaren.hubbard.record.RecordAudioFragment_MembersInjector;
import com.quavaren.hubbard.record.RecordAudioManager;
import com.quavaren.hubbard.record.RecordAudioViewModel;
import com.quavaren.hubbard.record.RecordAudioViewModel_Factory;

import dagger.android.AndroidInjector;
import dagger.android.DispatchingAndroidInjector;
import dagger.android.DispatchingAndroidInjector_Factory;
import dagger.internal.DoubleCheck;
import dagger.internal.MapBuilder;
import dagger.internal.MapProviderFactory;
import dagger.internal.Preconditions;

import java.util.Collections;
import java.util.Map;

import javax.inject.Provider;

public final class DaggerAppComponent implements AppComponent {
  private Provider<MainActivityModule_ContributeMainActivity.MainActivitySubcomponent.Factory> mainActivitySubcomponentFactoryProvider;

  private Provider<RecordAudioManager> provideRecordAudioManagerProvider;

  private Provider<Context> getContextProvider;

  private Provider<RecordAudioViewModel> recordAudioViewModelProvider;

  private Provider<Map<Class<? extends ViewModel>, Provider<ViewModel>>> mapOfClassOfAndProviderOfViewModelProvider;

  private Provider<ViewModelFactory> viewModelFactoryProvider;

  private DaggerAppComponent(AppModule appModuleParam, Application applicationParam) {

    initialize(appModuleParam, applicationParam);

  }

  public static AppComponent.Builder builder() {
    return new Builder();
  }

  /**
   * The top-level map has a single entry, so this injector holds a factory only for MainActivity
   * and finds none for fragments.
   */
  private Map<Class<?>, Provider<AndroidInjector.Factory<?>>> getMapOfClassOfAndProviderOfAndroidInjectorFactoryOf(
      ) {
    // The raw Provider cast bridges the specific factory type to the wildcard value type;
    // singletonMap returns an immutable map.
    return Collections.<Class<?>, Provider<AndroidInjector.Factory<?>>>singletonMap(MainActivity.class, (Provider) mainActivitySubcomponentFactoryProvider);
  }

  /**
   * A fresh DispatchingAndroidInjector is built on each call; the string-keyed map is empty.
   */
  private DispatchingAndroidInjector<Object> getDispatchingAndroidInjectorOfObject() {
    return DispatchingAndroidInjector_Factory.newInstance(getMapOfClassOfAndProviderOfAndroidInjectorFactoryOf(), Collections.<String, Provider<AndroidInjector.Factory<?>>>emptyMap());
  }

  /**
   * Order matters: context comes before the manager that needs it, the manager before the view
   * model, the view model before the map, and the map before ViewModelFactory.
   */
  @SuppressWarnings("unchecked")
  private void initialize(final AppModule appModuleParam, final Application applicationParam) {
    // This anonymous provider returns a new factory on every get, so the MainActivity subcomponent
    // factory is not shared.
    this.mainActivitySubcomponentFactoryProvider = new Provider<MainActivityModule_ContributeMainActivity.MainActivitySubcomponent.Factory>() {
      @Override
      public MainActivityModule_ContributeMainActivity.MainActivitySubcomponent.Factory get() {
        return new MainActivitySubcomponentFactory();
      }
    };
    // getContextProvider is assigned inside the argument list so it exists before the manager
    // factory captures it. Both are wrapped in DoubleCheck, so the first get builds the value and
    // later gets return that same instance.
    this.provideRecordAudioManagerProvider = DoubleCheck.provider(AppModule_ProvideRecordAudioManagerFactory.create(appModuleParam, getContextProvider = DoubleCheck.provider(AppModule_GetContextFactory.create(appModuleParam))));
    // Not wrapped in DoubleCheck, so the component does not cache view models.
    this.recordAudioViewModelProvider = RecordAudioViewModel_Factory.create(provideRecordAudioManagerProvider);
    // The map is sized for one entry. A new view model binding needs another put keyed by its
    // class, or it is absent from the map ViewModelFactory receives.
    this.mapOfClassOfAndProviderOfViewModelProvider = MapProviderFactory.<Class<? extends ViewModel>, ViewModel>builder(1).put(RecordAudioViewModel.class, (Provider) recordAudioViewModelProvider).build();
    // One ViewModelFactory per component, shared by every injected fragment.
    this.viewModelFactoryProvider = DoubleCheck.provider(ViewModelFactory_Factory.create(mapOfClassOfAndProviderOfViewModelProvider));
  }

  @Override
  public void inject(HubbardApplication hubbardApplication) {
    injectHubbardApplication(hubbardApplication);
  }

  /**
   * Sets the dispatching injector first, then hands the application this component itself.
   */
  private HubbardApplication injectHubbardApplication(HubbardApplication instance) {
    HubbardApplication_MembersInjector.injectDispatchingAndroidInjector(instance, getDispatchingAndroidInjectorOfObject());
    HubbardApplication_MembersInjector.injectAppComponent(instance, this);
    return instance;
  }

  /**
   * Rejects a null activity with a NullPointerException and builds a new subcomponent per activity
   * instance.
   */
  private final class MainActivitySubcomponentFactory implements MainActivityModule_ContributeMainActivity.MainActivitySubcomponent.Factory {
    @Override
    public MainActivityModule_ContributeMainActivity.MainActivitySubcomponent create(MainActivity mainActivity
        ) {
      Preconditions.checkNotNull(mainActivity);
      return new MainActivitySubcomponentImpl(mainActivity);
    }
  }

  /**
   * Per-activity graph. It reaches the parent's singleton providers through
   * DaggerAppComponent.this and adds the fragment factory provider.
   */
  private final class MainActivitySubcomponentImpl implements MainActivityModule_ContributeMainActivity.MainActivitySubcomponent {
    private Provider<FragmentBuildersModule_ContributeRecordAudioFragment.RecordAudioFragmentSubcomponent.Factory> recordAudioFragmentSubcomponentFactoryProvider;

    private MainActivitySubcomponentImpl(MainActivity mainActivity) {

      initialize(mainActivity);

    }

    private Map<Class<?>, Provider<AndroidInjector.Factory<?>>> getMapOfClassOfAndProviderOfAndroidInjectorFactoryOf(
        ) {
      // Two entries: the parent's MainActivity factory and this activity's fragment factory, so
      // fragments can be injected through the activity's injector.
      return MapBuilder.<Class<?>, Provider<AndroidInjector.Factory<?>>>newMapBuilder(2).put(MainActivity.class, (Provider) DaggerAppComponent.this.mainActivitySubcomponentFactoryProvider).put(RecordAudioFragment.class, (Provider) recordAudioFragmentSubcomponentFactoryProvider).build();
    }

    private DispatchingAndroidInjector<Object> getDispatchingAndroidInjectorOfObject() {
      return DispatchingAndroidInjector_Factory.newInstance(getMapOfClassOfAndProviderOfAndroidInjectorFactoryOf(), Collections.<String, Provider<AndroidInjector.Factory<?>>>emptyMap());
    }

    @SuppressWarnings("unchecked")
    private void initialize(final MainActivity mainActivity) {
      this.recordAudioFragmentSubcomponentFactoryProvider = new Provider<FragmentBuildersModule_ContributeRecordAudioFragment.RecordAudioFragmentSubcomponent.Factory>() {
        @Override
        public FragmentBuildersModule_ContributeRecordAudioFragment.RecordAudioFragmentSubcomponent.Factory get() {
          return new RecordAudioFragmentSubcomponentFactory();
        }
      };
    }

    @Override
    public void inject(MainActivity mainActivity) {
      injectMainActivity(mainActivity);
    }

    /**
     * Only the dispatching injector is injected, and a new one is built on each inject call.
     */
    private MainActivity injectMainActivity(MainActivity instance) {
      MainActivity_MembersInjector.injectDispatchingAndroidInjector(instance, getDispatchingAndroidInjectorOfObject());
      return instance;
    }

    private final class RecordAudioFragmentSubcomponentFactory implements FragmentBuildersModule_ContributeRecordAudioFragment.RecordAudioFragmentSubcomponent.Factory {
      @Override
      public FragmentBuildersModule_ContributeRecordAudioFragment.RecordAudioFragmentSubcomponent create(RecordAudioFragment recordAudioFragment
          ) {
        // Null fragments fail fast, and each call yields a new fragment subcomponent.
        Preconditions.checkNotNull(recordAudioFragment);
        return new RecordAudioFragmentSubcomponentImpl(recordAudioFragment);
      }
    }

    private final class RecordAudioFragmentSubcomponentImpl implements FragmentBuildersModule_ContributeRecordAudioFragment.RecordAudioFragmentSubcomponent {
      private RecordAudioFragmentSubcomponentImpl(RecordAudioFragment recordAudioFragment) {

      }

      @Override
      public void inject(RecordAudioFragment recordAudioFragment) {
        injectRecordAudioFragment(recordAudioFragment);
      }

      private RecordAudioFragment injectRecordAudioFragment(RecordAudioFragment instance) {
        // The DoubleCheck provider returns the same ViewModelFactory to every fragment, creating
        // it on first use.
        RecordAudioFragment_MembersInjector.injectMViewModelFactory(instance, viewModelFactoryProvider.get());
        return instance;
      }
    }
  }

  /**
   * Setters reject null immediately.
   */
  private static final class Builder implements AppComponent.Builder {
    private AppModule appModule;

    private Application application;

    @Override
    public Builder application(Application applicationParam) {
      this.application = Preconditions.checkNotNull(applicationParam);
      return this;
    }

    @Override
    public Builder appModule(AppModule appModuleParam) {
      this.appModule = Preconditions.checkNotNull(appModuleParam);
      return this;
    }

    @Override
    public AppComponent build() {
      // Throws IllegalStateException naming the missing type if either setter was never called.
      Preconditions.checkBuilderRequirement(application, Application.class);
      Preconditions.checkBuilderRequirement(appModule, AppModule.class);
      return new DaggerAppComponent(appModule, application);
    }
  }
}
