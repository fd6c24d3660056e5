/*
 * Dropdown popup for choosing a price filter, either by tapping a preset chip or by typing a low
 * and a high price. updateInfo fills the shared oneList that the tag adapter reads, and selectOne
 * holds the index of the tapped chip. Each change to either one is followed by notifyDataChanged,
 * so every chip is redrawn with the correct colors. The confirm button turns the typed fields or
 * the chosen chip into one ConditionBean, or null when nothing is set, and passes it to
 * onCallback.
 */
package com.obnoria.house.popup

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.ToastUtils
import com.obnoria.house.R
import com.obnoria.house.bean.ConditionBean
import com.obnoria.module.callback.OnCallback
import com.obnoria.module.utils.AppUtils
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagAdapter
import com.zhy.view.flowlayout.TagFlowLayout

import razerdp.basepopup.BasePopupWindow

class PopupPriceRange : BasePopupWindow {

    /**
     * The adapter is built over this same list object, so updateInfo changes it in place rather
     * than assigning a new list.
     */
    private var oneList = ArrayList<ConditionBean>()
    private var oneAdapter: TagAdapter<ConditionBean>? = null
    /**
     * Index into oneList of the highlighted chip, or -1 when none is chosen; getView compares each
     * position with it to pick the colors.
     */
    private var selectOne =  -1
    private var onCallback: OnCallback<ConditionBean>? = null
    fun setOnCallback(onCallback: OnCallback<ConditionBean>?) { this.onCallback = onCallback }
    constructor(context: Activity) : super(context) {
        setBackPressEnable(true)
        setAlignBackground(true)
        init()
    }

    constructor(context: Context, w: Int, h: Int) : super(context) {
        setMaxHeight(h)
        setBackPressEnable(true)
        setAlignBackground(true)
        init()
    }

    fun updateInfo(datas: List<ConditionBean>) {
        oneList.clear()
        oneList.addAll(datas)
        oneAdapter?.notifyDataChanged()
    }

    private fun init() {
        val tagLayout1 = findViewById<TagFlowLayout>(R.id.tagLayout1)
        val editLowPrice = findViewById<EditText>(R.id.editLowPrice)
        val editHeiPrice = findViewById<EditText>(R.id.editHeiPrice)
        val tvReset = findViewById<TextView>(R.id.tvReset)
        val tvEnsure = findViewById<TextView>(R.id.tvEnsure)

        AppUtils.setFilterMaxNum2(editLowPrice, 8, 2)
        AppUtils.setFilterMaxNum2(editHeiPrice, 8, 2)

        oneAdapter = object : TagAdapter<ConditionBean>(oneList) {
            override fun getView(parent: FlowLayout?, position: Int, t: ConditionBean?): View {
                val inflate = LayoutInflater.from(context)
                    .inflate(R.layout.view_search_tag_list, parent as ViewGroup?, false)
                val tvTagName = inflate.findViewById<TextView>(R.id.tvTagName)

                tvTagName.textSize = 12f
                // The label is price followed by unit, with a null part shown as empty text; for
                // price "100" and unit null the chip reads "100".
                tvTagName.text = String.format("%s%s", oneList[position].price?:"",oneList[position].unit?:"")
                tvTagName.setPadding(0, 0, 0, 0)
                // Every chip gets the same fixed 90 by 34 dp box with its text centered, whatever
                // the label length.
                val params = LinearLayout.LayoutParams(SizeUtils.dp2px(90f), SizeUtils.dp2px(34f))
                params.gravity = Gravity.CENTER
                tvTagName.layoutParams = params
                tvTagName.gravity = Gravity.CENTER

                if (selectOne == position) {
                    tvTagName.setBackgroundResource(R.drawable.bg_arc_green_4)
                    tvTagName.setTextColor(ContextCompat.getColor(context, R.color.white))
                } else {
                    tvTagName.setBackgroundResource(R.drawable.bg_arc_f5_4)
                    tvTagName.setTextColor(ContextCompat.getColor(context, R.color.black_999))
                }
                return inflate
            }
        }

        tagLayout1.adapter = oneAdapter

        tagLayout1.setOnTagClickListener(object : TagFlowLayout.OnTagClickListener {
            override fun onTagClick(view: View?, position: Int, parent: FlowLayout?): Boolean {
                selectOne = position
                oneAdapter?.notifyDataChanged()
                // Returning true marks the tap as handled by this listener.
                return true
            }
        })

        // Reset clears both fields and the chip choice but leaves the popup open and sends nothing
        // to the callback.
        tvReset.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                editLowPrice.setText("")
                editHeiPrice.setText("")
                selectOne = -1
                oneAdapter?.notifyDataChanged()
            }
        })

        tvEnsure.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val minPrice = editLowPrice.text.toString().trim()
                val maxPrice = editHeiPrice.text.toString().trim()

                // Typed bounds take priority over a chip. When both fields hold text, a new bean
                // is sent with only its price set to "min-max"; for example, 100 and 200 give
                // "100-200".
                if (!TextUtils.isEmpty(minPrice) && !TextUtils.isEmpty(maxPrice)) {
                    val bean = ConditionBean()
                    val s = String.format("%s-%s", minPrice, maxPrice)
                    bean.price = s
                    onCallback?.callback(bean)
                    dismiss()
                } else if (selectOne >= 0) {
                    onCallback?.callback(oneList[selectOne])
                    dismiss()
                } else if (TextUtils.isEmpty(minPrice) && !TextUtils.isEmpty(maxPrice)) {
                    ToastUtils.showShort("请输入最低价格")
                } else if (!TextUtils.isEmpty(minPrice) && TextUtils.isEmpty(maxPrice)) {
                    ToastUtils.showShort("请输入最高价格")
                } else {
                    onCallback?.callback(null)
                    dismiss()
                }
            }
        })

    }

    override fun onCreateShowAnimation(): Animation {
        // Slides down from one height of its own above to its resting place over 450 ms; the
        // dismiss animation runs it back upward.
        val animation = TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, -1f,
            Animation.RELATIVE_TO_SELF, 0f
        )
        animation.duration = 450
        return animation
    }

    override fun onCreateDismissAnimation(): Animation {
        val animation = TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, -1f
        )
        animation.duration = 450
        return animation
    }

    override fun onCreateContentView(): View {
        return createPopupById(R.layout.popup_price_range)
    }
}
