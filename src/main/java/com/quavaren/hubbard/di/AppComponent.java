/*
 * Declares the root singleton graph built from the Android injection, app and main-activity
 * modules. The builder must get both an Application and an AppModule before build, and the result
 * then injects the application object.
 */
package com.quavaren.hubbard.di;

import android.app.Application;

import com.quavaren.hubbard.HubbardApplication;

import dagger.BindsInstance;
import dagger.Component;
import dagger.android.support.AndroidSupportInjectionModule;

import javax.inject.Singleton;

@Singleton
@Component(modules = {
        AndroidSupportInjectionModule.class,
        AppModule.class,
        MainActivityModule.class}
)

public interface AppComponent {
    @Component.Builder
    interface Builder {

        @BindsInstance
        Builder application(Application application);

        Builder appModule(AppModule appModule);
        AppComponent build();

    }

    void inject(HubbardApplication hubbardApplication);
}
