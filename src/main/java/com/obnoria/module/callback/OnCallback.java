package com.obnoria.module.callback;

/**
 * Hands one value back to the caller. Java, so that implementations may take the value as
 * nullable or not.
 */
public interface OnCallback<T> {
    void callback(T t);
}
