/*
 * Caches the last delivered result in _data. Starting delivers the cached result at once and loads
 * in the background only when there is none or the content has changed. Stopping cancels a running
 * load, and resetting drops the cache.
 */
package com.quavaren.hubbard.fb;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

/**
 * AsyncTaskLoader that keeps its result and hands it out again when restarted, loading only when
 * it has none or its content changed.
 */
public abstract class CompleteAsyncTaskLoader<D> extends AsyncTaskLoader<D> {
    private D _data;

    public CompleteAsyncTaskLoader(Context context) {
        super(context);
    }

    @Override
    public void deliverResult(D data) {
        // After a reset, a late result is dropped and not cached.
        if (isReset()) {
            return;
        }
        _data = data;
        // A result that arrives while the loader is stopped is cached and handed out on the next
        // start.
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (_data != null) {
            deliverResult(_data);
        }
        if (takeContentChanged() || _data == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        _data = null;
    }
}
