/*
 * A price filter popup lets the user pick a price condition, either by tapping a preset tag or by
 * typing a low and a high bound, and sends the result through an OnCallback. Callers fill two
 * preset lists through updateInfo, and a radio group chooses which one backs the single tag
 * adapter. dataList is the list the adapter was built with, so it is always cleared and refilled
 * in place rather than replaced. selectOne indexes into dataList, and it is reset to -1 when the
 * mode changes or the user presses reset.
 */
package com.obnoria.house.popup

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.ToastUtils
import com.obnoria.house.R
import com.obnoria.house.bean.ConditionBean
import com.obnoria.module.BaseApp
import com.obnoria.module.callback.OnCallback
import com.obnoria.module.utils.AppUtils
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagAdapter
import com.zhy.view.flowlayout.TagFlowLayout

import razerdp.basepopup.BasePopupWindow

class PopupRange : BasePopupWindow {

  /**
   * Backing list shared with oneAdapter; replacing the object instead of mutating it would leave
   * the adapter showing the old list.
   */
  private var dataList = arrayListOf<ConditionBean>()
  /**
   * Presets for mode 1, copied into dataList when rb1 is checked.
   */
  private var totalList = arrayListOf<ConditionBean>()
  /**
   * Presets for mode 2, copied into dataList when rb2 is checked.
   */
  private var unitList = arrayListOf<ConditionBean>()

  private var onCallback: OnCallback<ConditionBean>? = null
  /**
   * Index of the highlighted tag in dataList; -1 means no tag is chosen.
   */
  private var selectOne = -1

  private var oneAdapter: TagAdapter<ConditionBean>? = null

  //1:价格范围选中，2：价格单位选中
  private var type = 1

  constructor(context: Activity) : super(context) {
    setBackPressEnable(true)
    setAlignBackground(true)
    init()
  }

  fun getOnCallback(): OnCallback<ConditionBean>? {
    return onCallback
  }

  fun setOnCallback(onCallback: OnCallback<ConditionBean>?) {
    this.onCallback = onCallback
  }

  constructor(context: Context, w: Int, h: Int) : super(context) {
    // Caps the popup height at h.
    setMaxHeight(h)
    setBackPressEnable(true)
    setAlignBackground(true)
    init()
  }

  /**
   * When t is 1, the data is stored as range presets and shown at once only if range mode is
   * active. Any other t stores unit presets without a redraw; they appear the next time rb2 is
   * checked.
   */
  fun updateInfo(t: Int, datas: List<ConditionBean>) {
    if (t == 1) {
      totalList.clear()
      totalList.addAll(datas)
      if (type == 1) {
        dataList.clear()
        dataList.addAll(datas)
        oneAdapter?.notifyDataChanged()
      }
    } else {
      unitList.clear()
      unitList.addAll(datas)
    }
  }

  private fun init() {
    val tagLayout1 = findViewById<TagFlowLayout>(R.id.tagLayout1)
    val radioPrice = findViewById<RadioGroup>(R.id.radioPrice)
    val rb1 = findViewById<RadioButton>(R.id.rb1)
    val rb2 = findViewById<RadioButton>(R.id.rb2)
    val editLowPrice = findViewById<EditText>(R.id.editLowPrice)
    val editHeiPrice = findViewById<EditText>(R.id.editHeiPrice)
    val tvReset = findViewById<TextView>(R.id.tvReset)
    val tvConfirm = findViewById<TextView>(R.id.tvConfirm)

    AppUtils.setFilterMaxNum2(editLowPrice,8,2)
    AppUtils.setFilterMaxNum2(editHeiPrice,8,2)

    oneAdapter = object : TagAdapter<ConditionBean>(dataList) {
      override fun getView(parent: FlowLayout?, position: Int, t: ConditionBean?): View {
        val inflate = LayoutInflater.from(context ?: BaseApp.instance)
            .inflate(R.layout.view_search_tag_list, parent, false)
        val tvTagName = inflate.findViewById<TextView>(R.id.tvTagName)
        tvTagName.maxLines = 1
        tvTagName.ellipsize = TextUtils.TruncateAt.END
        tvTagName.textSize = 12f
        // Joins price and unit, with null parts treated as empty, so price "100" with a null unit
        // shows "100".
        tvTagName.text = String.format("%s%s", dataList[position].price ?: "", dataList[position].unit ?: "")
        tvTagName.setPadding(0, 0, 0, 0)
        val layoutParams = LinearLayout.LayoutParams(SizeUtils.dp2px(90f), SizeUtils.dp2px(34f))
        layoutParams.gravity = Gravity.CENTER
        tvTagName.layoutParams = layoutParams
        tvTagName.gravity = Gravity.CENTER

        // Only the tag at selectOne gets the highlighted background and white text.
        if (selectOne == position) {
          tvTagName.setBackgroundResource(R.drawable.bg_arc_green_4)
          tvTagName.setTextColor(
              ContextCompat.getColor(context ?: BaseApp.instance, R.color.white)
          )
        } else {
          tvTagName.setBackgroundResource(R.drawable.bg_arc_f5_4)
          tvTagName.setTextColor(
              ContextCompat.getColor(context ?: BaseApp.instance, R.color.black_999)
          )
        }

        return inflate
      }
    }

    tagLayout1.adapter = oneAdapter
    tagLayout1.setOnTagClickListener(object : TagFlowLayout.OnTagClickListener {
      override fun onTagClick(view: View?, position: Int, parent: FlowLayout?): Boolean {
        // Redrawing every tag after storing the index keeps a single tag highlighted. Tapping the
        // same tag again leaves it selected.
        selectOne = position
        oneAdapter?.notifyDataChanged()
        return true
      }
    })

    // Clearing the inputs and selection before swapping lists stops an index from the old list
    // from pointing into the new one.
    radioPrice.setOnCheckedChangeListener { group, checkedId ->
      when (checkedId) {
        R.id.rb1 -> {
          type = 1
          selectOne = -1
          editLowPrice.setText("")
          editHeiPrice.setText("")
          dataList.clear()
          dataList.addAll(totalList)
          oneAdapter?.notifyDataChanged()
        }
        R.id.rb2 -> {
          type = 2
          selectOne = -1
          editLowPrice.setText("")
          editHeiPrice.setText("")
          dataList.clear()
          dataList.addAll(unitList)
          oneAdapter?.notifyDataChanged()
        }
      }
    }

    // Reset keeps the current mode and list and only clears the user's choices.
    tvReset.setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View?) {
        editLowPrice.setText("")
        editHeiPrice.setText("")
        selectOne = -1
        oneAdapter?.notifyDataChanged()
      }
    })

    tvConfirm.setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View?) {
        val editLowPriceStr = editLowPrice.text.toString().trim()
        val editHeiPriceStr = editHeiPrice.text.toString().trim()
        // Typed bounds take priority over a selected tag. For example, low "10" and high "20" send
        // price "10-20" with the current type, even if a tag is highlighted.
        if (!TextUtils.isEmpty(editLowPriceStr) && !TextUtils.isEmpty(editHeiPriceStr)) {
          val conditionBean = ConditionBean()
          conditionBean.price = String.format("%s-%s", editLowPriceStr, editHeiPriceStr)
          conditionBean.priceType = type
          onCallback?.callback(conditionBean)
          dismiss()
        } else if (selectOne >= 0) {
          // The preset entry in dataList is changed and passed on directly, so its priceType stays
          // set inside the stored list.
          dataList[selectOne].priceType = type
          onCallback?.callback(dataList[selectOne])
          dismiss()
        } else if (TextUtils.isEmpty(editLowPriceStr) && !TextUtils.isEmpty(editHeiPriceStr)) {
          ToastUtils.showShort("请输入最低价格")
        } else if (!TextUtils.isEmpty(editLowPriceStr) && TextUtils.isEmpty(editHeiPriceStr)) {
          ToastUtils.showShort("请输入最高价格")
        } else {
          // With nothing typed or selected, null is sent, so the receiver must accept null as a
          // result.
          onCallback?.callback(null)
          dismiss()
        }
      }
    })
  }

  override fun onCreateShowAnimation(): Animation {
    // Slides in from one full height above the popup down to its resting place over 450 ms.
    val translateAnimation = TranslateAnimation(
        Animation.RELATIVE_TO_SELF, 0f,
        Animation.RELATIVE_TO_SELF, 0f,
        Animation.RELATIVE_TO_SELF, -1f,
        Animation.RELATIVE_TO_SELF, 0f
    )
    translateAnimation.duration = 450
    return translateAnimation
  }


  override fun onCreateDismissAnimation(): Animation {
    // Slides out in the reverse direction, upward by its own height, over the same 450 ms.
    val translateAnimation = TranslateAnimation(
        Animation.RELATIVE_TO_SELF, 0f,
        Animation.RELATIVE_TO_SELF, 0f,
        Animation.RELATIVE_TO_SELF, 0f,
        Animation.RELATIVE_TO_SELF, -1f
    )
    translateAnimation.duration = 450
    return translateAnimation
  }

  override fun onCreateContentView(): View {
    // This layout must contain every view id that init looks up.
    return createPopupById(R.layout.popup_range)
  }

}
