/*
 * Popup menu with three entries, each of which opens a different publish screen and then closes
 * the popup, plus a close area. updateData replays the content_to_top animation on all three
 * entries. The close handler clears those animations before dismissing. Both constructors end in
 * init, which looks up the entry views inside the popup_publish layout.
 */
package com.obnoria.house.popup

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.View.OnClickListener
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.RelativeLayout
import android.widget.TextView

import com.obnoria.house.R
import com.obnoria.house.activity.publish.PublishIdleActivity
import com.obnoria.house.activity.publish.PublishOldHouseActivity
import com.obnoria.house.activity.publish.PublishRentingActivity
import com.obnoria.module.callback.IClickListener

import razerdp.basepopup.BasePopupWindow

class PopupPublish : BasePopupWindow {

    constructor(context: Activity) : super(context) {
        setBackPressEnable(true)
        init()
    }

    /**
     * Sets both width and height from the caller; the Activity constructor does not set either.
     */
    constructor(context: Context, w: Int, h: Int) : super(context) {
        setWidth(w)
        setHeight(h)
        setBackPressEnable(true)
        init()
    }

    /**
     * Looks each view up again and starts a fresh animation on it, so it can be called each time
     * the popup is shown.
     */
    fun updateData() {
        val tvXz = findViewById<TextView>(R.id.tvXz)
        val tvEsf = findViewById<TextView>(R.id.tvEsf)
        val tvCz = findViewById<TextView>(R.id.tvCz)

        tvXz.startAnimation(AnimationUtils.loadAnimation(context, R.anim.content_to_top))
        tvEsf.startAnimation(AnimationUtils.loadAnimation(context, R.anim.content_to_top))
        tvCz.startAnimation(AnimationUtils.loadAnimation(context, R.anim.content_to_top))
    }

    private fun init() {
        val rlClose = findViewById<RelativeLayout>(R.id.rlClose)
        val tvXz = findViewById<TextView>(R.id.tvXz)
        val tvEsf = findViewById<TextView>(R.id.tvEsf)
        val tvCz = findViewById<TextView>(R.id.tvCz)

        // IClickListener is passed where a View.OnClickListener is expected, so the tap reaches
        // its onClickView.
        tvXz.setOnClickListener(object : IClickListener {
            override fun onClickView(view: View?) {
                context.startActivity(Intent(context, PublishIdleActivity::class.java))
                dismiss()
            }
        })

        tvEsf.setOnClickListener(object : IClickListener{
            override fun onClickView(view: View?) {
                context.startActivity(Intent(context, PublishOldHouseActivity::class.java))
                dismiss()
            }
        })

        tvCz.setOnClickListener(object : IClickListener{
            override fun onClickView(view: View?) {
                context.startActivity(Intent(context, PublishRentingActivity::class.java))
                dismiss()
            }
        })

        // Only this close path clears the entry animations; the three entry handlers dismiss
        // without clearing them.
        rlClose.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                tvXz.clearAnimation()
                tvEsf.clearAnimation()
                tvCz.clearAnimation()
                dismiss()
            }
        })
    }

    override fun onCreateShowAnimation(): Animation {
        // Slides vertically from offset 1 to 0 over 500 ms; dismissal runs the reverse path.
        return getTranslateVerticalAnimation(1f, 0f, 500)

    }

    override fun onCreateDismissAnimation(): Animation {
        return getTranslateVerticalAnimation(0f, 1f, 500)

    }

    override fun onCreateContentView(): View {
        return createPopupById(R.layout.popup_publish)
    }
}
