/*
 * Bottom sheet popup that lists two payment options and reports the tapped one as a string. Both
 * constructors set a semi-transparent black dim, bottom gravity and back-key dismissal, then call
 * init. init builds the list from the parallel name and icon lists and wires the close button.
 * Tapping a row sends "alipay" for row 0 or "wechat" for any other row through onCallback, then
 * dismisses. The callback is invoked null-safely, so a tap made before setOnCallback is called
 * closes the popup without reporting anything.
 */
package com.obnoria.house.popup

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.View.OnClickListener
import android.view.animation.Animation
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obnoria.house.R
import com.obnoria.module.adapter.BaseRecyclerAdapter
import com.obnoria.module.adapter.BaseRecyclerAdapter.OnBindViewListener
import com.obnoria.module.callback.OnCallback
import com.obnoria.module.utils.ImageLoader

import razerdp.basepopup.BasePopupWindow

class PopupPay : BasePopupWindow {

    private var payAdapter: BaseRecyclerAdapter<String>? = null
    private var selectIndex = -1
    /**
     * Row names. Index i here matches the icon at index i in payTypeList, and the click handler
     * maps row 0 to "alipay" and every other row to "wechat", so reordering rows means changing
     * all three together.
     */
    private val payList = arrayListOf("支付宝", "微信")
    private val payTypeList = arrayListOf(R.drawable.icon_zfb, R.drawable.icon_wechat)

    /**
     * The `in String` projection lets a callback typed for String or for any supertype of String
     * be registered.
     */
    private var onCallback: OnCallback<in String>? = null

    fun setOnCallback(onCallback: OnCallback<in String>?) { this.onCallback = onCallback }
    var data: String? = null

    constructor(context: Activity) : super(context) {
        setBackPressEnable(true)
        setBackgroundColor(Color.parseColor("#80000000"))
        setPopupGravity(Gravity.BOTTOM)
        init()
    }

    /**
     * Caps the popup height at h.
     */
    constructor(context: Context, w: Int, h: Int) : super(context) {
        setMaxHeight(h)
        setBackgroundColor(Color.parseColor("#80000000"))
        setPopupGravity(Gravity.BOTTOM)
        setBackPressEnable(true)
        init()
    }

    private fun init() {
        val rvPay = findViewById<RecyclerView>(R.id.rvPay)
        rvPay.layoutManager = LinearLayoutManager(context)
        payAdapter =
            BaseRecyclerAdapter(payList, R.layout.view_pay_list, object : OnBindViewListener<String> {
                override fun onItemViewBinding(viewHolder: RecyclerView.ViewHolder, position: Int) {
                    val linContent = viewHolder.itemView.findViewById<LinearLayout>(R.id.linContent)
                    val tvName = viewHolder.itemView.findViewById<TextView>(R.id.tvName)
                    val imgLogo = viewHolder.itemView.findViewById<ImageView>(R.id.imgLogo)
                    val cbSelect = viewHolder.itemView.findViewById<CheckBox>(R.id.cbSelect)

                    tvName!!.text = payList[position]

                    // The checkbox stays hidden because a tap selects and closes in one step, so
                    // no checked state is ever shown.
                    cbSelect.visibility = View.GONE

                    ImageLoader.showImage(context, payTypeList[position], imgLogo)

                    linContent.setOnClickListener(object : OnClickListener {
                        override fun onClick(v: View?) {
                            selectIndex = position
                            payAdapter?.notifyDataSetChanged()

                            if (position == 0) {
                                onCallback?.callback("alipay")
                            } else {
                                onCallback?.callback("wechat")
                            }
                            dismiss()
                        }
                    })
                }
            })

        rvPay.adapter = payAdapter

        rvPay.isFocusable = false

        val imgClose = findViewById<ImageView>(R.id.imgClose)
        imgClose.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                dismiss()
            }
        })
    }

    override fun onCreateShowAnimation(): Animation {
        // Slides vertically from offset 1 to 0 over 500 ms; the dismiss animation runs the same
        // path from 0 back to 1.
        return getTranslateVerticalAnimation(1f, 0f, 500)

    }

    override fun onCreateDismissAnimation(): Animation {
        return getTranslateVerticalAnimation(0f, 1f, 500)
    }

    /**
     * init runs after super(context) and finds rvPay and imgClose inside this layout, so those ids
     * must exist in popup_pay.
     */
    override fun onCreateContentView(): View {
        return createPopupById(R.layout.popup_pay)
    }

}
