package com.obnoria.module.http;

/**
 * What a request's subscriber hands on: the answer, or the failure's message. Java, so that
 * subscribers may take either as nullable or not.
 */
public abstract class SubscriberCallbacks<T> {
    public abstract void onSuccess(T t);

    public abstract void onFailed(String msg);
}
