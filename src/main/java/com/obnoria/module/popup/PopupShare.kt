package com.obnoria.module.popup

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.animation.Animation
import com.obnoria.module.R
import com.obnoria.module.custom.ShareDialog
import razerdp.basepopup.BasePopupWindow

/**
 * The share panel of a detail screen: the screen hands it what to share (updateData), and a
 * platform button shares it there through ShareDialog.
 */
class PopupShare(activity: Activity) : BasePopupWindow(activity) {
    private var title: String? = null
    private var content: String? = null
    private var url: String = ""
    private var img: String? = null

    init {
        popupGravity = Gravity.BOTTOM
        // 1: WeChat friends, 2: WeChat moments, 3: QQ friends, 4: QQ zone, as ShareDialog numbers them.
        listOf(R.id.tvWechat, R.id.tvCircle, R.id.tvQQ, R.id.tvQzone).forEachIndexed { i, id ->
            findViewById<View>(id).setOnClickListener {
                ShareDialog.showShare(context, i + 1, title, content, img, url)
                dismiss()
            }
        }
        findViewById<View>(R.id.tvCancel).setOnClickListener { dismiss() }
    }

    fun updateData(title: String, content: String, url: String, img: String) {
        this.title = title
        this.content = content
        this.url = url
        this.img = img
    }

    override fun onCreateContentView(): View = createPopupById(R.layout.popup_share)

    override fun onCreateShowAnimation(): Animation = getTranslateVerticalAnimation(1f, 0f, 300)

    override fun onCreateDismissAnimation(): Animation = getTranslateVerticalAnimation(0f, 1f, 300)
}
