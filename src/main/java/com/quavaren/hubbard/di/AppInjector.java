/*
 * Wires dependency injection for the whole app in one call made with the application. init builds
 * the component around an AppModule for the application and injects the application itself. It
 * then registers lifecycle callbacks so that each activity is injected as it is created, if it
 * implements HasAndroidInjector. For a FragmentActivity, a recursive fragment callback is also
 * registered, so nested fragments are covered, and every fragment implementing Injectable is
 * injected when it is created.
 */
package com.quavaren.hubbard.di;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.quavaren.hubbard.HubbardApplication;

import dagger.android.AndroidInjection;
import dagger.android.HasAndroidInjector;
import dagger.android.support.AndroidSupportInjection;

/**
 * Builds the app component, injects the application, and injects each activity that has an
 * injector and each Injectable fragment as they are created.
 */
public class AppInjector {
    /**
     * Used only through static methods and never instantiated.
     */
    private AppInjector() {}

    public static void init(HubbardApplication application) {
        DaggerAppComponent.builder()
                .application(application)
                .appModule(new AppModule(application))
                .build()
                .inject(application);

        // Only activities created after this call are seen, so init must run before the first
        // activity is created.
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                handleActivity(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    private static void handleActivity(Activity activity) {
        if (activity instanceof HasAndroidInjector) {
            AndroidInjection.inject(activity);
        }
        // Fragment callbacks are registered per activity, once each time that activity is created.
        if (activity instanceof FragmentActivity) {
            ((FragmentActivity) activity).getSupportFragmentManager().registerFragmentLifecycleCallbacks(
                    new FragmentManager.FragmentLifecycleCallbacks() {
                        @Override
                        public void onFragmentCreated(@NonNull FragmentManager fm, @NonNull Fragment fragment, Bundle savedInstanceState) {
                            if (fragment instanceof Injectable) {
                                // onFragmentCreated runs after the fragment's own onCreate, so
                                // injected fields are not yet set during its onAttach or onCreate.
                                AndroidSupportInjection.inject(fragment);
                            }
                        }
                    }, true);
        }
    }
}
