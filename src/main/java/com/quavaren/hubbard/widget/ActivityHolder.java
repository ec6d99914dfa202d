/*
 * Holds an activity and its router for a lifecycle owner, and drops both references when that
 * owner is destroyed. The constructor hands itself to the optional view-model holder and registers
 * as a lifecycle observer.
 */
package com.quavaren.hubbard.widget;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

public class ActivityHolder<T extends BaseRouter> implements DefaultLifecycleObserver {
    private T router;
    private Activity activity;

    public ActivityHolder(@NonNull LifecycleOwner lifecycleOwner,
                          @Nullable ViewModelWithActivityHolder<T> holder,
                          @NonNull Activity activity,
                          @NonNull T router) {
        super();

        this.router = router;
        this.activity = activity;

        if (holder != null) {
            holder.setActivityHolder(this);
        }


        lifecycleOwner.getLifecycle().addObserver(this);
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        // After destruction both getters return null, so callers must check their results.
        activity = null;
        router = null;
    }

    public T getRouter() {
        return router;
    }

    public Activity getActivity() {
        return activity;
    }
}
