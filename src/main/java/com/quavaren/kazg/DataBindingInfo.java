/*
 * Declares an empty class whose only member is a public no-argument constructor.
 */
package com.quavaren.kazg;

public class DataBindingInfo {
    public DataBindingInfo() {
    }
}
