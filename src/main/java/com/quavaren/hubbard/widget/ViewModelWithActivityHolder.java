/*
 * Base ViewModel that holds an ActivityHolder set after construction and exposes its router;
 * getRouter returns null until a non-null holder has been set.
 */
package com.quavaren.hubbard.widget;

import androidx.lifecycle.ViewModel;

public abstract class ViewModelWithActivityHolder<T extends BaseRouter> extends ViewModel {

    protected ActivityHolder<T> mActivityHolder;

    public ViewModelWithActivityHolder() {
    }

    public void setActivityHolder(ActivityHolder<T> activityHolder) {
        mActivityHolder = activityHolder;
    }

    protected T getRouter() {
        return mActivityHolder != null ? mActivityHolder.getRouter() : null;
    }
}
