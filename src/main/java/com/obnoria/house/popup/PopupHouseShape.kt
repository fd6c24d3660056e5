/*
 * Shows a house-shape filter as a popup that slides down, with tags you can pick more than one of,
 * and returns the picked conditions when you confirm. updateInfo fills conditionList. It always
 * puts a "不限" entry first and then the given items. Clicking a tag changes the shared map of
 * selections, keyed by id, and then redraws the tags from that map. Reset empties the map. Confirm
 * passes the map to onCallback and closes the popup.
 */
package com.obnoria.house.popup

import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.blankj.utilcode.util.SizeUtils
import com.obnoria.house.R
import com.obnoria.house.bean.ConditionBean
import com.obnoria.module.callback.OnCallback
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagAdapter
import com.zhy.view.flowlayout.TagFlowLayout

import java.util.HashMap

import razerdp.basepopup.BasePopupWindow

class PopupHouseShape : BasePopupWindow{
    private var oneAdapter: TagAdapter<ConditionBean>? = null
    private var conditionList = ArrayList<ConditionBean>()
    /**
     * Holds the selected conditions by id, with a null id stored under "". The adapter, the tag
     * click listener, reset and confirm all read or change this same map.
     */
    private val map = HashMap<String, ConditionBean>()
    private var onCallback: OnCallback<Map<String, ConditionBean>>? = null
    fun setOnCallback(onCallback: OnCallback<Map<String, ConditionBean>>?) { this.onCallback = onCallback }
    constructor(context: Activity) : super(context) {
        setBackPressEnable(true)
        setAlignBackground(true)
        init()
    }

    constructor(context: Context,width: Int, height: Int) : super(context){
        // Only height is used here, as the popup's maximum height.
        setMaxHeight((height))
        setBackPressEnable(true)
        setAlignBackground(true)
        init()
    }

    fun updateInfo(datas: List<ConditionBean>) {
        conditionList.clear()
        // The "不限" entry sits at index 0 each time the list is refilled. The click listener treats
        // its id as special.
        conditionList.add(0,ConditionBean().also {
            it.id = "不限"
            it.type = "不限"
        })

        conditionList.addAll(datas)
        // The adapter was built on this same list object, so notifying it shows the new items
        // without making a new adapter.
        oneAdapter?.notifyDataChanged()

    }


    private fun init() {
        val tagLayout = findViewById<TagFlowLayout>(R.id.tagLayout)
        val tvReset = findViewById<TextView>(R.id.tvReset)
        val tvConfirm = findViewById<TextView>(R.id.tvConfirm)


        oneAdapter = object : TagAdapter<ConditionBean>(conditionList) {
            override fun getView(parent: FlowLayout, position: Int, obj: ConditionBean): View {
                val inflate = LayoutInflater.from(context).inflate(
                    R.layout.view_search_tag_list, parent, false)

                val textView = inflate.findViewById<TextView>(R.id.tvTagName)

                textView.textSize = 12f

                //设置内间距
                textView.text = conditionList[position].type
                textView.setPadding(0, 0, 0, 0)
                // Each tag has a fixed size of 69dp by 29dp, converted to pixels, with its text
                // centred.
                val layoutParams = LinearLayout.LayoutParams(SizeUtils.dp2px(69f),
                    SizeUtils.dp2px(29f))
                layoutParams.gravity=Gravity.CENTER
                textView.layoutParams = layoutParams
                textView.gravity=Gravity.CENTER

                //设置样式
                if (map.containsKey(conditionList[position].id ?: "")) {
                    textView.setBackgroundResource(R.drawable.bg_arc_green_4)
                    textView.setTextColor(ContextCompat.getColor(context, R.color.white))

                } else {
                    textView.setBackgroundResource(R.drawable.bg_arc_f5_4)
                    textView.setTextColor(ContextCompat.getColor(context, R.color.black_999))

                }
                return inflate
            }

        }

        tagLayout.adapter = oneAdapter
        // Picking "不限" clears every other choice and selects only itself. Picking any other tag
        // first drops "不限" and then turns that tag on or off. For example, with {不限} selected,
        // picking A gives {A}, and picking A again gives {}.
        tagLayout.setOnTagClickListener { view, position, parent ->
            if(conditionList[position].id == "不限" ){
                map.clear()
                map[conditionList[position].id ?: ""] = conditionList[position]
                oneAdapter?.notifyDataChanged()
                return@setOnTagClickListener true
            }
            map.remove("不限")
            if (map.containsKey(conditionList[position].id ?: "")) {

                map.remove(conditionList[position].id ?: "")

            } else {

                map[conditionList[position].id ?: ""] = conditionList[position]

            }
            oneAdapter?.notifyDataChanged()

            return@setOnTagClickListener true
        }




        // Clears every selection, "不限" included, so no tag is shown as selected.
        tvReset.setOnClickListener {
            map.clear()
            oneAdapter?.notifyDataChanged()
        }

        tvConfirm.setOnClickListener {
            // The listener gets the map object itself, and later clicks change it.
            onCallback?.callback(map)
            dismiss()
        }
    }


    override fun onCreateShowAnimation(): Animation {
        // Slides in from one full popup height above its place to its place, over 450 ms.
        return TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0f
        ).apply {
            duration = 450L
        }
    }


    override fun onCreateDismissAnimation(): Animation {
        // The reverse of the show animation: it slides up by its own height as it closes.
        return TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -1f
        ).apply {
            duration = 450L
        }
    }


    override fun onCreateContentView(): View {
        // init looks up tagLayout, tvReset and tvConfirm in this layout.
        return createPopupById(R.layout.popup_house_shape)

    }
}
