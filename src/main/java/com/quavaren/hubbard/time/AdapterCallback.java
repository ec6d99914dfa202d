/*
 * Declares one callback method whose outcome is reported as a boolean.
 */
package com.quavaren.hubbard.time;

@SuppressWarnings("unused")
public interface AdapterCallback {
    boolean onMethodCallback();
}
