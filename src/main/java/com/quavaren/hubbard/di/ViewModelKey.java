package com.quavaren.hubbard.di;

import androidx.lifecycle.ViewModel;

import dagger.MapKey;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@MapKey
@Documented
@Target({ElementType.METHOD})
//ElementType.METHOD to specify that you can use ViewModelKey only on method level, like this:
// @ViewModelKey(ExampleViewModel.class)
@Retention(RetentionPolicy.RUNTIME)

/**
 * This is a mapkey for viewmodel.
 */
@interface ViewModelKey {
    // Must name a ViewModel subclass; two bindings with the same class make the graph fail to
    // build.
    Class<? extends ViewModel> value();
}
