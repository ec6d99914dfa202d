package com.quavaren.hubbard.di;

/**
 * Classes implement this only so they can be recognised by type; there is nothing to override.
 */
public interface Injectable {
    //Marker interface with no methods.
}
