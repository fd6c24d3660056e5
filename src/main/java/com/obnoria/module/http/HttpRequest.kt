package com.obnoria.module.http

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.ObservableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Runs the upstream on the IO scheduler and delivers callbacks on the Android main thread.
 */
object HttpRequest {
    /**
     * 发起请求
     */
    // The subscriber may name the answer's lists as List or MutableList, or its type arguments as
    // nullable or not, as the service declares them or not: the same JSON reaches it either way.
    @Suppress("UNCHECKED_CAST")
    fun <T> send(observable: Observable<T>, subscriber: MyObservableSubscriber<*>) {
        observable.compose(object : ObservableTransformer<T, T> {
            override fun apply(upstream: Observable<T>): ObservableSource<T> {
                return upstream.subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
            }
        })
                .subscribe(subscriber as MyObservableSubscriber<T>)
    }
}
