package com.obnoria.module.utils

import android.app.Activity
import android.os.Handler
import android.os.Looper

import com.alipay.sdk.app.PayTask
import com.obnoria.module.BaseApp
import com.obnoria.module.bean.PayBean
import com.obnoria.module.callback.OnCallback
import com.tencent.mm.opensdk.modelpay.PayReq

import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Starts a payment with Alipay or WeChat from the order parameters the server signed.
 */
object PayUtils {

    /** Alipay's resultStatus for a paid order. */
    private const val ALIPAY_PAID = "9000"

    /** Alipay's resultStatus "order payment failed". */
    private const val ALIPAY_FAILED = "4000"

    /**
     * How long the callback waits for Alipay's answer before it reports ALIPAY_FAILED. payV2 blocks
     * while the cashier is open, and once it has opened the cashier page or app it waits without
     * limit for that screen to report back, which never happens when no such screen runs.
     */
    private const val ALIPAY_WAIT_SECONDS = 120L

    /**
     * Pays orderInfo (the signed order string) with Alipay and gives the callback, on the main
     * thread, Alipay's resultStatus: "9000" when the order is paid, another status otherwise
     * ("6001" cancelled, "4000" failed...). A payV2 that throws, or answers no status, gives
     * "4000". When no answer comes within ALIPAY_WAIT_SECONDS the callback gets "4000"; a later
     * "9000" is still handed on, so a payment made after that is not lost.
     */
    fun toAliPay(activity: Activity, orderInfo: String, callback: OnCallback<in String>) {
        val main = Handler(Looper.getMainLooper())

        // payV2 blocks until the cashier closes, so it runs on its own thread.
        val pay = FutureTask { aliPayStatus(activity, orderInfo) }
        Thread(pay, "alipay-pay").start()

        Thread({
            val status = try {
                pay.get(ALIPAY_WAIT_SECONDS, TimeUnit.SECONDS)
            } catch (e: TimeoutException) {
                null
            } catch (e: Exception) {
                // payV2 threw (ExecutionException) or the wait was interrupted.
                null
            }
            val answer = if (status.isNullOrEmpty()) ALIPAY_FAILED else status
            main.post { callback.callback(answer) }

            if (status == null) {
                // Timed out: a payment finished later is still reported, but only a paid one.
                val late = try {
                    pay.get()
                } catch (e: Exception) {
                    null
                }
                if (late == ALIPAY_PAID) {
                    main.post { callback.callback(ALIPAY_PAID) }
                }
            }
        }, "alipay-wait").start()
    }

    /**
     * Alipay's own call: blocks until the cashier closes and gives the answer's resultStatus.
     * Kept apart so that a test shadow of PayUtils can stand in for it: Robolectric cannot
     * instrument PayTask itself (its obfuscated bytecode fails ASM's frame computation), so a
     * shadow of PayTask never loads.
     */
    private fun aliPayStatus(activity: Activity, orderInfo: String): String? {
        return PayTask(activity).payV2(orderInfo, true)?.get("resultStatus")
    }

    /**
     * Hands a pay request built from the server's WeChat parameters to WeChat through BaseApp.api.
     * WeChat reports the outcome to the app's WXPayEntryActivity, not here. Returns whether the
     * request was handed on (false when the api is not set up or WeChat is missing).
     */
    fun wechatPay(payBean: PayBean): Boolean {
        val api = BaseApp.api ?: return false
        val req = PayReq()
        req.appId = payBean.appid
        req.partnerId = payBean.partnerid
        req.prepayId = payBean.prepayid
        req.packageValue = payBean.packageValue
        req.nonceStr = payBean.noncestr
        req.timeStamp = payBean.timestamp
        req.sign = payBean.sign
        return api.sendReq(req)
    }
}
