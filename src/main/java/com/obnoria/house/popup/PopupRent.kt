/*
 * Shows a pop-up list of ConditionBean rows and reports the tapped row through an OnCallback. The
 * rows are either price ranges passed in by the caller, with a no-limit row added first, or a
 * fixed set of sort labels chosen by type. Both updateInfo overloads refill the same oneList that
 * the adapter wraps, then refresh it. A tap stores the position in selectOne so that row is
 * highlighted, fires the callback and dismisses the pop-up. The pop-up slides in from above and
 * slides back up when closed.
 */
package com.obnoria.house.popup

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obnoria.house.R
import com.obnoria.house.bean.ConditionBean
import com.obnoria.module.BaseApp
import com.obnoria.module.adapter.BaseNotEmptyRecyclerAdapter
import com.obnoria.module.callback.OnCallback

import razerdp.basepopup.BasePopupWindow

class PopupRent : BasePopupWindow {
    /**
     * The callback receives null when row 0 is tapped, and the row's bean for any other row.
     */
    private var onCallback: OnCallback<ConditionBean>? = null//回调
    var oneAdapter: BaseNotEmptyRecyclerAdapter<ConditionBean>? = null
    /**
     * Set by updateInfo. Type 0 shows price followed by unit. Every other value shows price only.
     */
    var type = 0 // 0租金
    /**
     * The adapter keeps this exact list instance, so it is cleared and refilled in place.
     * Assigning a new list would leave the adapter showing the old one.
     */
    var oneList: ArrayList<ConditionBean> = ArrayList()
    /**
     * -1 means no row is highlighted. Neither updateInfo resets it, so a stored index stays
     * highlighted after the list changes.
     */
    var selectOne = -1

    private val sortList = arrayListOf("默认排序","最新发布","价格从高到低","价格从低到高","面积从小到大","面积从大到小")
    private val sort2List = arrayListOf("默认排序","最新发布","总价价格从高到低","总价价格从低到高","单价价格从高到低","单价价格从低到高","面积从小到大","面积从大到小")
    private val sort3List = arrayListOf("默认排序","单价价格从高到低","单价价格从低到高","开盘时间顺序","开盘时间倒序")
    /**
     * Matched to sort2List by index and must have the same size (8). For example, index 4 gets id
     * "7".
     */
    private val sort2Ids = arrayListOf("0","1","2","3","7","6","4","5")
    /**
     * Matched to sort3List by index (5 entries). For example, index 1 gets id "6".
     */
    private val sort3Ids = arrayListOf("0","6","7","8","9")

    fun getOnCallback(): OnCallback<ConditionBean>? {
        return onCallback
    }

    fun setOnCallback(onCallback: OnCallback<ConditionBean>?) {
        this.onCallback = onCallback
    }

    constructor(context: Activity) : super(context) {
        setBackPressEnable(true)
        setAlignBackground(true)
        init()
    }

    constructor(context: Context, w: Int, h: Int) : super(context) {
        // h caps the pop-up's height.
        setMaxHeight(h)
        setBackPressEnable(true)
        setAlignBackground(true)
        init()
    }

    /**
     * Only t == 0 rebuilds the list. Any other t just changes type, so the existing rows are
     * redrawn without their units.
     */
    fun updateInfo(t: Int, datas: List<ConditionBean>) {
        type = t
        if (t == 0) {
            // This leading row has an empty id and unit. Tapping it reports null instead of the
            // bean.
            val bean = ConditionBean()
            bean.id = ""
            bean.price = "不限"
            bean.unit = ""

            oneList.clear()
            oneList.add(bean)
            oneList.addAll(datas)
            oneAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * 排序筛选
     */
    fun updateInfo(t: Int) {
        // Type 1, and any type not matched below, uses sortList with ids "0" to "5", equal to each
        // row's index.
        type = t
        oneList.clear()
        when(t) {
            1 -> {
                for (index in sortList.indices){
                    val bean = ConditionBean()
                    bean.id = index.toString()
                    bean.price = sortList[index]
                    bean.unit = ""
                    oneList.add(bean)
                }
            }
            2 -> {
                for (index in sort2List.indices){
                    val bean = ConditionBean()
                    bean.id = sort2Ids[index]
                    bean.price = sort2List[index]
                    bean.unit = ""
                    oneList.add(bean)
                }
            }
            3 -> {
                for (index in sort3List.indices){
                    val bean = ConditionBean()
                    bean.id = sort3Ids[index]
                    bean.price = sort3List[index]
                    bean.unit = ""
                    oneList.add(bean)
                }
            }
            else -> {
                for (index in sortList.indices){
                    val bean = ConditionBean()
                    bean.id = index.toString()
                    bean.price = sortList[index]
                    bean.unit = ""
                    oneList.add(bean)
                }
            }
        }
        oneAdapter?.notifyDataSetChanged()
    }

    private fun init() {
        val recyclerView: RecyclerView = findViewById(R.id.rvList)
        // Falls back to the application instance when the pop-up has no context.
        recyclerView.layoutManager = LinearLayoutManager(context?:BaseApp.instance)
        oneAdapter = BaseNotEmptyRecyclerAdapter(oneList, R.layout.view_rent_list,
                object : BaseNotEmptyRecyclerAdapter.OnBindViewListener<ConditionBean> {
                    override fun onItemViewBinding(
                            viewHolder: BaseNotEmptyRecyclerAdapter<ConditionBean>.ViewHolder,
                            position: Int
                    ) {
                        val tvName: TextView = viewHolder.itemView.findViewById(R.id.tvName)
                        // type is read when each row is bound, so changing it only shows after a
                        // notify.
                        if (type == 0) {
                            tvName.text = String.format(
                                    "%s%s",
                                    oneList[position].price,
                                    oneList[position].unit
                            )
                        } else {
                            tvName.text = String.format(
                                    "%s",
                                    oneList[position].price
                            )
                        }
                        if (selectOne == position) {
                            tvName.setTextColor(ContextCompat.getColor(context?:BaseApp.instance,R.color.mainColor))
                        } else {
                            tvName.setTextColor(ContextCompat.getColor(context?:BaseApp.instance,R.color.black_333))
                        }
                        // position is captured when the row is bound. The full notify below
                        // rebinds every row with the new highlight.
                        tvName.setOnClickListener {
                            selectOne = position
                            oneAdapter?.notifyDataSetChanged()
                            // Row 0 reports null for every type. In the sort lists that includes
                            // the row whose id is "0".
                            if (position == 0){
                                onCallback?.callback(null)
                            }else{
                                onCallback?.callback(oneList[position])
                            }
                            // Dismissal happens after the callback has run.
                            dismiss()
                        }
                    }
                })
        recyclerView.adapter = oneAdapter
    }

    override fun onCreateShowAnimation(): Animation {
        // Moves the view from one full height above its position down to its place over 450 ms.
        val animationSet = TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF,
                0f,
                TranslateAnimation.RELATIVE_TO_SELF,
                0f,
                TranslateAnimation.RELATIVE_TO_SELF,
                -1f,
                TranslateAnimation.RELATIVE_TO_SELF,
                0f
        )
        animationSet.duration = 450
        return animationSet
    }

    override fun onCreateDismissAnimation(): Animation {
        // The reverse of the show animation: the view slides up one full height.
        val animationSet = TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF,
                0f,
                TranslateAnimation.RELATIVE_TO_SELF,
                0f,
                TranslateAnimation.RELATIVE_TO_SELF,
                0f,
                TranslateAnimation.RELATIVE_TO_SELF,
                -1f
        )
        animationSet.duration = 450
        return animationSet
    }

    override fun onCreateContentView(): View {
        // This layout must contain rvList, because init looks it up during construction.
        return createPopupById(R.layout.popup_rent)
    }

}
