/*
 * Observer base for HTTP calls that can show a loading dialog for an activity, hands each item to
 * onSuccess and turns failures into messages for onFailed. The dialog is dismissed on error or
 * completion. Errors are classified by a case-insensitive search of the exception text for each
 * HttpConstants v1 in turn. The first match passes its v2 to onFailed, except the 401 and 441
 * matches, which send a broadcast instead, and anything unmatched gets FAIL.v2.
 */
package com.obnoria.module.http

import android.app.Activity
import android.app.Dialog
import android.content.Intent

import com.blankj.utilcode.util.LogUtils
import com.obnoria.module.BaseApp
import com.obnoria.module.custom.CustomDialog

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

abstract class MyObservableSubscriber<T> : SubscriberCallbacks<T>, Observer<T> {
    private var dialog: Dialog? = null


    constructor() {
        dialog = null
    }

    /**
     * A null activity shows no dialog, the same as the no-argument constructor.
     */
    constructor(activity: Activity?) {
        if (dialog == null && activity != null) {
            dialog = CustomDialog.showLoading2(activity)
        }
        if (dialog != null && activity != null && !dialog!!.isShowing) {
            dialog!!.show()
        }
    }

    override fun onError(e: Throwable) {
        // Order matters: text matching several entries is handled by the earliest, so FAIL_TIMEOUT
        // is tested before FAIL_TIMEOUT2.
        if (e.toString().contains(HttpConstants.FAIL_TIMEOUT.v1, true)) {
            onFailed(HttpConstants.FAIL_TIMEOUT.v2)
        } else if (e.toString().contains(HttpConstants.FAIL_JOSNPARSEEROOR.v1, true)) {
            onFailed(HttpConstants.FAIL_JOSNPARSEEROOR.v2)
        } else if (e.toString().contains(HttpConstants.FAIL_400.v1, true)) {
            onFailed(HttpConstants.FAIL_400.v2)
        } else if (e.toString().contains(HttpConstants.FAIL_404.v1, true)) {
            onFailed(HttpConstants.FAIL_404.v2)
        } else if (e.toString().contains(HttpConstants.FAIL_401.v1, true)) {
            //需要登录
            BaseApp.instance.sendBroadcast(Intent("action_http_401"))
        } else if (e.toString().contains(HttpConstants.FAIL_441.v1, true)) {
            // For 401 and 441 onFailed is not called; only the broadcast is sent.
            BaseApp.instance.sendBroadcast(Intent("action_http_441"))
        } else if (e.toString().contains(HttpConstants.FAIL_411.v1, true)) {
            onFailed(HttpConstants.FAIL_411.v2)
        } else if (e.toString().contains(HttpConstants.FAIL_413.v1, true)) {
            onFailed(HttpConstants.FAIL_413.v2)
        } else if (e.toString().contains(HttpConstants.FAIL_500.v1, true)) {
            onFailed(HttpConstants.FAIL_500.v2)
        } else if (e.toString().contains(HttpConstants.FAIL_502.v1, true)) {
            onFailed(HttpConstants.FAIL_502.v2)
        } else if (e.toString().contains(HttpConstants.FAIL_504.v1, true)) {
            onFailed(HttpConstants.FAIL_504.v2)
        } else if (e.toString().contains(HttpConstants.FAIL_TIMEOUT2.v1, true)) {
            onFailed(HttpConstants.FAIL_TIMEOUT2.v2)
        } else if (e.toString().contains(HttpConstants.FAIL_UNKNOWNHOST.v1, true)) {
            onFailed(HttpConstants.FAIL_UNKNOWNHOST.v2)
        } else {
            onFailed(HttpConstants.FAIL.v2)
            LogUtils.e("====获取异常===${e.toString()}")
        }
        LogUtils.e("====获取出错===${e.toString()}")
        // The log above runs for every error; the dialog is dismissed and dropped only if it is
        // showing.
        if (dialog?.isShowing == true) {
            dialog?.dismiss()
            dialog = null
        }
    }

    override fun onSubscribe(d: Disposable) {

    }

    /**
     * Each emitted item goes straight to onSuccess, so a stream that emits several items calls it
     * several times.
     */
    override fun onNext(t: T) {
        onSuccess(t)
    }

    override fun onComplete() {
        if (dialog?.isShowing == true) {
            dialog?.dismiss()
            dialog = null
        }
    }


}
