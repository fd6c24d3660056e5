package com.obnoria.house.server

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.blankj.utilcode.util.ToastUtils
import com.obnoria.house.MyApp
import com.obnoria.house.activity.LoginActivity
import com.obnoria.module.BaseApp
import com.obnoria.module.enumer.Constance
import com.obnoria.module.http.HttpConstants
import com.obnoria.module.http.ShareUtils
import com.obnoria.module.utils.AppUtils

/**
 * Told by MyObservableSubscriber that the login is no longer valid (401: expired, 441: taken over
 * by another device): the saved token and user are dropped and the login screen opens.
 */
class MyReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Answers to requests sent with the same lost token come one after another: the first
        // drops it and opens the login screen, the others find no token and leave that one.
        if (!AppUtils.isLogin()) return
        val reason = if (intent.action == "action_http_441") HttpConstants.FAIL_441 else HttpConstants.FAIL_401
        ShareUtils.saveContent(BaseApp.instance, Constance.TOKEN.v2, "")
        MyApp.userBean = null
        ToastUtils.showShort(reason.v2)
        context.startActivity(Intent(context, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
