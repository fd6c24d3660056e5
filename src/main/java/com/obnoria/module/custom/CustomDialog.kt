/*
 * Builds and sizes Android Dialogs for loading indicators, confirm/cancel prompts, notices and an
 * agreement page. Each method inflates its own layout, finds child views by id and casts them,
 * fills in text, sets whether Back can cancel, sizes the window from the screen size and wires
 * button listeners. Buttons that report through OnCallback send 1 for the confirming button and 2
 * for the cancelling one, always before calling dismiss(). The object has no fields, so every call
 * makes a new Dialog and views. Most methods call show() before returning, but showLoading,
 * showLoading2 and showLoginAlert return the dialog unshown.
 */
package com.obnoria.module.custom

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.blankj.utilcode.util.ScreenUtils
import com.obnoria.module.R
import com.obnoria.module.callback.OnCallback
import com.obnoria.module.utils.WebViewUtils

/**
 * Nothing is cached between calls, so callers must keep the returned Dialog if they need to
 * dismiss it later.
 */
object CustomDialog {
    /**
     * Returns the dialog unshown, and Back cannot cancel it, so the caller must call show() and
     * later dismiss(). The spin animation starts before the dialog appears. No dismiss hook stops
     * it.
     */
    fun showLoading(activity: Activity): Dialog? {
        val inflater = LayoutInflater.from(activity)
        val v = inflater.inflate(R.layout.dialog_loading, null) // 得到加载view
        // The cast throws ClassCastException if dialog_view is not a LinearLayout. The view is
        // passed to setContentView below with MATCH_PARENT params, because inflating with a null
        // parent drops the layout's own root params.
        val layout = v.findViewById<View>(R.id.dialog_view) as LinearLayout // 加载布局
        val loadingImage = v.findViewById<View>(R.id.img) as ImageView
        // 加载动画
        val loadingAnimation =
            AnimationUtils.loadAnimation(activity, R.anim.loading_anim)
        // 使用ImageView显示动画
        loadingImage.startAnimation(loadingAnimation)
        val loadingDialog = Dialog(activity, R.style.loading_dialog)
        loadingDialog.setCancelable(false) // 不可以用“返回键”取消
        loadingDialog.setContentView(
            layout,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
        return loadingDialog
    }


    /**
     * This variant shows a WaveView animation instead of an ImageView animation. It is returned
     * unshown and cannot be cancelled by Back.
     */
    fun showLoading2(activity: Activity): Dialog? {
        val inflater = LayoutInflater.from(activity)
        val v = inflater.inflate(R.layout.dialog_lottie, null) as View // 得到加载view
        val layout = v.findViewById<View>(R.id.linContent) as LinearLayout // 加载布局
        val waveView = v.findViewById<View>(R.id.waveView) as WaveView
        val tvAppName = v.findViewById<View>(R.id.tvAppName) as GradientColorTextView

        // Clears any View animation first, then starts WaveView's own animation. stopAnimation()
        // in the dismiss listener is its counterpart.
        waveView.clearAnimation()
        waveView.startAnimation()

        val loadingDialog = Dialog(activity, R.style.loading_dialog_trans)
        loadingDialog.setCancelable(false) // 不可以用“返回键”取消
        // The size comes only from screen width: 30% by 15%. For example, a 1080 px wide screen
        // gives 324 x 162 px.
        loadingDialog.setContentView(
            layout,
            LinearLayout.LayoutParams(
                (ScreenUtils.getScreenWidth() * 0.3).toInt(),
                (ScreenUtils.getScreenWidth() * 0.15).toInt()
            )
        )
        // Stops the wave when the dialog is dismissed, so the animation does not outlive the
        // hidden dialog.
        loadingDialog.setOnDismissListener {
            waveView.stopAnimation()
        }
        return loadingDialog
    }


    /**
     * Shows a confirm/cancel prompt and reports the button tapped: 1 for tv_sure, 2 for tv_cancel.
     * The dialog is cancelable, so Back dismisses it without any callback.
     */
    fun showBaseView(context: Context, content: String, callback: OnCallback<Int>): Dialog? {

        val width = ScreenUtils.getScreenWidth()

        val inflater = LayoutInflater.from(context)
        val v = inflater.inflate(R.layout.dialog_base_view, null) // 得到加载view
        val dialogView = v.findViewById<View>(R.id.dialog_view) // 加载布局
        val tvCancel = v.findViewById<View>(R.id.tv_cancel) as TextView
        val tvSure = v.findViewById<View>(R.id.tv_sure) as TextView
        val tvContent = v.findViewById<View>(R.id.tvContent) as TextView

        val mBaseView = Dialog(context, R.style.loading_dialog)
        // An empty content leaves whatever text the layout defines in tvContent.
        if (!TextUtils.isEmpty(content)) {
            tvContent.text = content
        }
        mBaseView.setCancelable(true)
        mBaseView.setContentView(
            dialogView
        )

        // The window attributes are edited and then assigned back, because the assignment is what
        // applies the new size. The size is 70% by 50% of screen width, for example 756 x 540 px
        // on a 1080 px wide screen.
        val window = mBaseView.window
        val params = window?.attributes
        params?.width = (width * 0.7).toInt()
        params?.height = (width * 0.5).toInt()
        mBaseView.window?.attributes = params

        // The callback runs while the dialog is still showing. dismiss() follows it.
        tvCancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                callback.callback(2)
                mBaseView.dismiss()
            }
        })
        tvSure.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                callback.callback(1)
                mBaseView.dismiss()
            }
        })

        mBaseView.show()

        return mBaseView
    }


    /**
     * Inflates any caller-given layout and attaches no listeners. Its buttons have no effect
     * unless the caller wires them through the returned Dialog. Back still cancels it.
     */
    fun showBaseView(context: Context, resId: Int): Dialog {

        val width = ScreenUtils.getScreenWidth()

        val inflater = LayoutInflater.from(context)
        val v = inflater.inflate(resId, null)

        // Customize the dialog
        val dialog = Dialog(context, R.style.loading_dialog)
        dialog.setCancelable(true)
        dialog.setContentView(v)

        val window = dialog.window
        val params = window?.attributes
        params?.width = (width * 0.7).toInt()
        params?.height = (width * 0.5).toInt()
        dialog.window?.attributes = params

        // Show and return the dialog
        dialog.show()
        return dialog
    }


    /**
     * This is the same confirm/cancel flow as showBaseView, but uses dialog_alert_content and is
     * wider and shorter: 80% by 40% of screen width, for example 864 x 432 px at 1080 px. The `in
     * Int` callback also accepts an OnCallback of a supertype such as Number.
     */
    fun showAlert(context: Context, msg: String, callback: OnCallback<in Int>): Dialog? {
        val width = ScreenUtils.getScreenWidth()
        val inflater = LayoutInflater.from(context)
        val v = inflater.inflate(R.layout.dialog_alert_content, null) // 得到加载view
        val dialogView = v.findViewById<View>(R.id.dialog_view) // 加载布局
        val tvCancel = v.findViewById<View>(R.id.tv_cancel) as TextView
        val tvSure = v.findViewById<View>(R.id.tv_sure) as TextView
        val tvMessage = v.findViewById<View>(R.id.tvContent) as TextView
        if (!TextUtils.isEmpty(msg)) {
            tvMessage.text = msg
        }
        val mBaseView = Dialog(context, R.style.loading_dialog)
        mBaseView.setCancelable(true)
        mBaseView.setContentView(
            dialogView
        )

        val window = mBaseView.window
        val params = window?.attributes
        params?.width = (width * 0.8).toInt()
        params?.height = (width * 0.4).toInt()
        mBaseView.window?.attributes = params

        tvCancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                callback.callback(2)
                mBaseView.dismiss()
            }
        })
        tvSure.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                callback.callback(1)
                mBaseView.dismiss()
            }
        })

        mBaseView.show()

        return mBaseView
    }


    /**
     * 提示对话框
     * @param isShowClose 是否隐藏取消按钮
     * @param isShowSure 是否隐藏确定按钮
     */
    fun showAlert(context: Context, msg: String, isShowClose: Boolean?, isShowSure: Boolean?):
            Dialog? {
        // Both buttons only dismiss and nothing is reported back. Because the dialog is
        // cancelable, Back also closes it.
        val width = ScreenUtils.getScreenWidth()
        val inflater = LayoutInflater.from(context)
        val v = inflater.inflate(R.layout.dialog_alert_content, null) // 得到加载view
        val dialogView = v.findViewById<View>(R.id.dialog_view) // 加载布局
        val tvCancel = v.findViewById<View>(R.id.tv_cancel) as TextView
        val tvSure = v.findViewById<View>(R.id.tv_sure) as TextView
        val tvMessage = v.findViewById<View>(R.id.tvContent) as TextView
        if (!TextUtils.isEmpty(msg)) {
            tvMessage.text = msg
        }
        // Passing true hides the button. Null or false leaves it visible. With both true, only
        // Back or outside touch can close the dialog.
        if (isShowSure == true) {
            tvSure.visibility = View.GONE
        }
        if (isShowClose == true) {
            tvCancel.visibility = View.GONE
        }

        val mBaseView = Dialog(context, R.style.loading_dialog)
        mBaseView.setCancelable(true)
        mBaseView.setContentView(
            dialogView
        )

        val window = mBaseView.window
        val params = window?.attributes
        params?.width = (width * 0.8).toInt()
        params?.height = (width * 0.4).toInt()
        mBaseView.window?.attributes = params

        tvCancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                mBaseView.dismiss()
            }
        })
        tvSure.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                mBaseView.dismiss()
            }
        })

        mBaseView.show()

        return mBaseView
    }

    /**
     * 提示对话框
     * @param isGoneSure 是否隐藏确定按钮
     * @param isGoneClose 是否隐藏取消按钮
     */
    fun showAlert(
        context: Context,
        msg: String,
        isGoneClose: Boolean?,
        isGoneSure: Boolean?,
        callback: OnCallback<in Int>
    ): Dialog? {
        // Hides buttons the same way as the overload without a callback, but Back cannot cancel
        // this one. If both flags are true, the returned reference is the only way to close it.
        val width = ScreenUtils.getScreenWidth()
        val inflater = LayoutInflater.from(context)
        val v = inflater.inflate(R.layout.dialog_alert_content, null) // 得到加载view
        val dialogView = v.findViewById<View>(R.id.dialog_view) // 加载布局
        val tvCancel = v.findViewById<View>(R.id.tv_cancel) as TextView
        val tvSure = v.findViewById<View>(R.id.tv_sure) as TextView
        val tvMessage = v.findViewById<View>(R.id.tvContent) as TextView
        if (!TextUtils.isEmpty(msg)) {
            tvMessage.text = msg
        }
        // Only an explicit true hides the button. Null is treated like false.
        if (isGoneSure == true) {
            tvSure.visibility = View.GONE
        }
        if (isGoneClose == true) {
            tvCancel.visibility = View.GONE
        }

        val mBaseView = Dialog(context, R.style.loading_dialog)
        mBaseView.setCancelable(false) // 不可以用“返回键”取消
        mBaseView.setContentView(
            dialogView
        )

        val window = mBaseView.window
        val params = window?.attributes
        params?.width = (width * 0.8).toInt()
        params?.height = (width * 0.4).toInt()
        mBaseView.window?.attributes = params

        tvCancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                callback.callback(2)
                mBaseView.dismiss()
            }
        })
        tvSure.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                callback.callback(1)
                mBaseView.dismiss()
            }
        })

        mBaseView.show()

        return mBaseView
    }


    /**
     * 提示对话框
     * @param isGoneClose 是否隐藏取消按钮
     * @param isGoneSure 是否隐藏确定按钮
     */
    fun showLoginAlert(
        context: Context,
        msg: String,
        isGoneClose: Boolean?,
        isGoneSure: Boolean?,
        callback: OnCallback<in Int>
    ): Dialog? {

        // The setup matches the callback overload of showAlert, except that this dialog is
        // cancelable and is not shown. The caller must call show() on the result.
        val width = ScreenUtils.getScreenWidth()

        val inflater = LayoutInflater.from(context)
        val v = inflater.inflate(R.layout.dialog_alert_content, null) // 得到加载view
        val dialogView = v.findViewById<View>(R.id.dialog_view) // 加载布局
        val tvCancel = v.findViewById<View>(R.id.tv_cancel) as TextView
        val tvSure = v.findViewById<View>(R.id.tv_sure) as TextView
        val tvMessage = v.findViewById<View>(R.id.tvContent) as TextView
        if (!TextUtils.isEmpty(msg)) {
            tvMessage.text = msg
        }
        if (isGoneSure == true) {
            tvSure.visibility = View.GONE
        }
        if (isGoneClose == true) {
            tvCancel.visibility = View.GONE
        }

        // Cancelable, so Back closes it with no callback. Only the buttons report 1 or 2.
        val mBaseView = Dialog(context, R.style.loading_dialog)
        mBaseView.setCancelable(true)
        mBaseView.setContentView(
            dialogView
        )
        val window = mBaseView.window
        val params = window?.attributes
        params?.width = (width * 0.8).toInt()
        params?.height = (width * 0.4).toInt()
        mBaseView.window?.attributes = params

        tvCancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                callback.callback(2)
                mBaseView.dismiss()
            }
        })
        tvSure.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                callback.callback(1)
                mBaseView.dismiss()
            }
        })

        return mBaseView
    }



    /**
     * Shows the agreement page in a WebView. It is sized from both screen dimensions: 80% of width
     * by 70% of height. For example, a 1080 x 2400 screen gives 864 x 1680 px.
     */
    fun showAgreementContent(context: Context, msg: String): Dialog? {
        val width = ScreenUtils.getScreenWidth()
        val height = ScreenUtils.getScreenHeight()

        val inflater = LayoutInflater.from(context)
        val v = inflater.inflate(R.layout.dialog_agreement_content, null) // 得到加载view
        val dialogView = v.findViewById<View>(R.id.dialog_view) // 加载布局
        val tvAlert = v.findViewById<View>(R.id.tvAlert) as TextView
        val tvCancel = v.findViewById<View>(R.id.tv_cancel) as TextView
        val tvSure = v.findViewById<View>(R.id.tv_sure) as TextView
        val tvMessage = v.findViewById<TextView>(R.id.tvContent)
        val webView = v.findViewById<View>(R.id.webView) as WebView

        tvAlert.text = "服务协议和隐私政策"
        // INVISIBLE rather than GONE keeps the cancel button's space in the layout, so tv_sure
        // stays in its usual position.
        tvCancel.visibility = View.INVISIBLE
        // msg is handed to WebViewUtils.webViewLoad together with the WebView. It is not set on
        // any TextView.
        WebViewUtils.webViewLoad(msg, webView)

        val mBaseView = Dialog(context, R.style.loading_dialog)
        // Back cannot cancel the dialog and the cancel button is hidden, so tv_sure is the only
        // way out. It dismisses without reporting anything.
        mBaseView.setCancelable(false) // 不可以用“返回键”取消
        mBaseView.setContentView(
            dialogView
        )

        val window = mBaseView.window
        val params = window?.attributes
        params?.width = (width * 0.8).toInt()
        params?.height = (height * 0.7).toInt()
        mBaseView.window?.attributes = params

        tvCancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                mBaseView.dismiss()
            }
        })
        tvSure.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                mBaseView.dismiss()
            }
        })

        mBaseView.show()

        return mBaseView
    }

    /**
     * Shows a notice with the bottom button row and without the single tvSure button. Every button
     * only dismisses. Back cannot cancel the dialog, so tvComplete or tvCancel must be tapped to
     * close it.
     */
    fun showAlert(context: Context,content:String,type:Int): Dialog {

        val width = ScreenUtils.getScreenWidth()
        val inflater = LayoutInflater.from(context)
        val v = inflater.inflate(R.layout.dialog_base_alert, null) // 得到加载view
        val dialogView = v.findViewById<View>(R.id.dialogView) as View // 加载布局
        val tvContent = v.findViewById<View>(R.id.tvContent) as TextView
        val tvSure = v.findViewById<View>(R.id.tvSure) as TextView
        val tvComplete = v.findViewById<View>(R.id.tvComplete) as TextView
        val tvCancel = v.findViewById<View>(R.id.tvCancel) as TextView
        val linBottom = v.findViewById<View>(R.id.linBottom) as LinearLayout

        tvSure.visibility = View.GONE
        linBottom.visibility = View.VISIBLE

        // Customize the dialog
        val dialog = Dialog(context, R.style.loading_dialog_trans)
        // Only type 0 relabels tvComplete. Any other type keeps the text from the layout.
        if(type==0)tvComplete.text = "充值"
        tvContent.text = content
        dialog.setCancelable(false)
        dialog.setContentView(dialogView)

        val window = dialog.window
        val params = window?.attributes
        // The size is 70% by 50% of screen width, for example 756 x 540 px at 1080 px.
        params?.width = (width * 0.7).toInt()
        params?.height = (width * 0.5).toInt()
        dialog.window?.attributes = params

        // tvSure was set to GONE above, so this listener cannot be reached from the UI.
        tvSure.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View) {
                    dialog.dismiss()
                }
            }
        )
        tvComplete.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View) {
                    dialog.dismiss()
                }
            }
        )
        tvCancel.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View) {
                        dialog.dismiss()
                    }
                }
        )

        // Show and return the dialog
        dialog.show()

        return dialog
    }

    /**
     * type picks the button layout. With 1, only the single tvSure shows. Any other value shows
     * the bottom row with tvComplete and tvCancel. Unlike the overload without a callback, type 0
     * does not relabel tvComplete.
     */
    fun showAlert(
        context: Context,
        content:String,
        type:Int,
        onCallback: OnCallback<in Int>?
    ): Dialog {

        val width = ScreenUtils.getScreenWidth()
        val inflater = LayoutInflater.from(context)
        val v = inflater.inflate(R.layout.dialog_base_alert, null) // 得到加载view
        val dialogView = v.findViewById<View>(R.id.dialogView) as View // 加载布局
        val tvContent = v.findViewById<View>(R.id.tvContent) as TextView
        val tvSure = v.findViewById<View>(R.id.tvSure) as TextView
        val tvComplete = v.findViewById<View>(R.id.tvComplete) as TextView
        val tvCancel = v.findViewById<View>(R.id.tvCancel) as TextView
        val linBottom = v.findViewById<View>(R.id.linBottom) as LinearLayout

        // Customize the dialog
        val dialog = Dialog(context, R.style.loading_dialog_trans)
        // For example, type 2 takes the else branch exactly as type 0 does.
        if(type==1){
            tvSure.visibility = View.VISIBLE
            linBottom.visibility = View.GONE
        }else {
            tvSure.visibility = View.GONE
            linBottom.visibility = View.VISIBLE
        }

        tvContent.text = content
        // Back cannot cancel the dialog, so one of the visible buttons must close it.
        dialog.setCancelable(false)
        dialog.setContentView(dialogView)

        val window = dialog.window
        val params = window?.attributes
        params?.width = (width * 0.7).toInt()
        params?.height = (width * 0.5).toInt()
        dialog.window?.attributes = params

        // tvSure and tvComplete both report 1, so the caller cannot tell them apart. A null
        // callback makes every button only dismiss.
        tvSure.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onCallback?.callback(1)
                dialog.dismiss()
            }
        })
        tvComplete.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onCallback?.callback(1)
                dialog.dismiss()
            }
        })
        // Reports 2 before dismissing. Back does nothing here because the dialog cannot be
        // cancelled.
        tvCancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onCallback?.callback(2)
                dialog.dismiss()
            }
        })

        // Show and return the dialog
        dialog.show()

        return dialog
    }


}
