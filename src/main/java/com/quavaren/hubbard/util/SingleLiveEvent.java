/*
 * Wraps MutableLiveData around one flag: setValue raises it, and each observer wrapper delivers a
 * value only if it can lower the flag first. A value stored before a new observer subscribes, as
 * after a rotation, reaches that observer with the flag already down and is dropped.
 */
package com.quavaren.hubbard.util;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * LiveData that hands each value to observers once, so a screen recreated later does not see an
 * old event again.
 */
public class SingleLiveEvent<T> extends MutableLiveData<T> {
    /**
     * True between a setValue and the first delivery of that value.
     */
    private final AtomicBoolean _pending = new AtomicBoolean(false);

    @Override
    public void observe(@NonNull LifecycleOwner owner, @NonNull final Observer<? super T> observer) {
        super.observe(owner, new Observer<T>() {
            @Override
            public void onChanged(T value) {
                // With several observers, only the first wrapper to run gets each value, because
                // it clears the flag for the rest.
                if (_pending.compareAndSet(true, false)) {
                    observer.onChanged(value);
                }
            }
        });
    }

    @Override
    public void setValue(T value) {
        _pending.set(true);
        super.setValue(value);
    }
}
