package com.quavaren.hubbard.widget;

/**
 * Marker interface for router components held by an {@link ActivityHolder}.
 */
public interface BaseRouter {
}
