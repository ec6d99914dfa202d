/*
 * Generic reply envelope, a success flag plus a payload of type T, named through the TypeToken
 * each request passes to its base class.
 */
package com.quavaren.hubbard.volley;

public class ResponseWrapper<T> {
    public boolean success;
    public T data;
}
