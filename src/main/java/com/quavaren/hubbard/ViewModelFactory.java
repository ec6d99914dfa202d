/*
 * Creates view models for ViewModelProvider from a map of providers keyed by view model class. An
 * exact key is tried first. Failing that, the first key that is the requested class or a subtype
 * of it is used, so asking for a supertype returns an instance of some registered subclass. Each
 * call asks the provider, so whether the instance is new depends on that provider.
 */
package com.quavaren.hubbard;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * Makes view models from their Dagger providers, keyed by class. A subclass of a known class is
 * made by that class's provider.
 */
@Singleton
public class ViewModelFactory implements ViewModelProvider.Factory {
    private final Map<Class<? extends ViewModel>, Provider<ViewModel>> _creators;

    @Inject
    public ViewModelFactory(Map<Class<? extends ViewModel>, Provider<ViewModel>> creators) {
        _creators = creators;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        Provider<? extends ViewModel> creator = _creators.get(modelClass);
        if (creator == null) {
            for (Map.Entry<Class<? extends ViewModel>, Provider<ViewModel>> entry : _creators.entrySet()) {
                // True when the key is modelClass or a subtype of it. When several keys match, the
                // map's iteration order decides which one wins.
                if (modelClass.isAssignableFrom(entry.getKey())) {
                    creator = entry.getValue();
                    break;
                }
            }
        }
        if (creator == null) {
            throw new IllegalArgumentException("Unknown view model " + modelClass);
        }
        return (T) creator.get();
    }
}
