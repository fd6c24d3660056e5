/*
 * Shows a popup that slides in from above, collects filter tags for each condition row and then
 * reports them. updateInfo fills conditionList, and each bound row gets a TagFlowLayout whose
 * first tag is "不限". A tag tap edits that row's map in mapAll and then rebuilds the flat map from
 * all rows. Reset empties both maps and redraws; Query passes map, or null when it is empty, to
 * onCallback and then dismisses.
 */
package com.obnoria.house.popup

import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.SizeUtils
import com.obnoria.house.R
import com.obnoria.house.bean.ConditionBean
import com.obnoria.house.bean.TypeBean
import com.obnoria.module.adapter.BaseNotEmptyRecyclerAdapter
import com.obnoria.module.callback.OnCallback
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagAdapter
import com.zhy.view.flowlayout.TagFlowLayout
import razerdp.basepopup.BasePopupWindow

/**
 * 筛选
 */
class PopupHouseFilter : BasePopupWindow {
    /**
     * Receives the combined selection map when the query button is pressed, or null when nothing is
     * selected.
     */
    private var onCallback: OnCallback<Map<String, TypeBean>>? = null
    /**
     * Query reads this field when it is pressed; with null set, Query only dismisses.
     */
    fun setOnCallback(onCallback: OnCallback<Map<String, TypeBean>>?) { this.onCallback = onCallback }
    /**
     * Handed to conditionAdapter as its backing list, so updateInfo edits this same instance in
     * place.
     */
    private var conditionList = arrayListOf<ConditionBean>()
    private var conditionAdapter: BaseNotEmptyRecyclerAdapter<ConditionBean>? = null

    /**
     * Maps a condition id to its selected tags. It decides which tags are drawn highlighted and
     * feeds the combined selection map.
     */
    private val mapAll: HashMap<String, HashMap<String, TypeBean>> = HashMap()
    /**
     * The combined selection of every condition row. This is what the query button reports.
     */
    private val map: HashMap<String, TypeBean> = HashMap()

    /**
     * Both constructors enable back-press dismissal and background alignment, then run init, which
     * wires rvScreen, tvReset and tvQuery.
     */
    constructor(context: Activity) : super(context) {
        setBackPressEnable(true)
        setAlignBackground(true)
        init()
    }

    /**
     * Same as the constructor above, with maxHeight set to h.
     */
    constructor(context: Context, w: Int, h: Int) : super(context) {
        maxHeight = h
        setBackPressEnable(true)
        setAlignBackground(true)
        init()
    }

    /**
     * Selections in mapAll and map are kept, so a row with the same condition id and tag id shows
     * its old picks after the rebind.
     */
    fun updateInfo(datas: List<ConditionBean>) {
        conditionList.clear()
        conditionList.addAll(datas)
        conditionAdapter?.notifyDataSetChanged()
    }

    override fun onCreateContentView(): View {
        return createPopupById(R.layout.popup_house_fliter)
    }

    /**
     * Slides in from one own height above (Y offset -1.0 to 0.0) over 450 ms; the dismiss
     * animation runs the reverse path.
     */
    override fun onCreateShowAnimation(): Animation {
        val animation = TranslateAnimation(
            Animation.RELATIVE_TO_SELF,
            0.0f,
            Animation.RELATIVE_TO_SELF,
            0.0f,
            Animation.RELATIVE_TO_SELF,
            -1.0f,
            Animation.RELATIVE_TO_SELF,
            0.0f
        )
        animation.duration = 450
        return animation
    }

    override fun onCreateDismissAnimation(): Animation {
        val animation = TranslateAnimation(
            Animation.RELATIVE_TO_SELF,
            0.0f,
            Animation.RELATIVE_TO_SELF,
            0.0f,
            Animation.RELATIVE_TO_SELF,
            0.0f,
            Animation.RELATIVE_TO_SELF,
            -1.0f
        )
        animation.duration = 450
        return animation
    }

    private fun init() {
        val rvScreen = findViewById<RecyclerView>(R.id.rvScreen)
        rvScreen.isNestedScrollingEnabled = false
        rvScreen.layoutManager = LinearLayoutManager(context)

        val tvReset = findViewById<TextView>(R.id.tvReset)
        val tvQuery = findViewById<TextView>(R.id.tvQuery)

        // Each bind builds a new tag list and TagAdapter for the row, so highlight state comes
        // only from mapAll.
        conditionAdapter = BaseNotEmptyRecyclerAdapter(conditionList,
            R.layout.view_house_type_list,
            object : BaseNotEmptyRecyclerAdapter.OnBindViewListener<ConditionBean> {
                override fun onItemViewBinding(
                    viewHolder: BaseNotEmptyRecyclerAdapter<ConditionBean>.ViewHolder,
                    position: Int
                ) {
                    val tvName = viewHolder.itemView.findViewById<TextView>(R.id.tvName)
                    val tfl = viewHolder.itemView.findViewById<TagFlowLayout>(R.id.tfl)

                    tvName.text = conditionList[position].name

                    // A copy, so each binding adds its "不限" tag once; a null child list still
                    // shows the "不限" tag.
                    val sonEntityList: ArrayList<TypeBean?> = ArrayList(conditionList[position].sonEntityList ?: arrayListOf())

                    // Sentinel tag with id and name "不限", inserted at index 0 so it is the row's
                    // first tag.
                    val typeBean = TypeBean()
                    typeBean.id = "不限"
                    typeBean.name = "不限"
                    sonEntityList.add(0, typeBean)

                    val oneAdapter = object : TagAdapter<TypeBean?>(sonEntityList) {
                        override fun getView(parent: FlowLayout?, tagIndex: Int, t: TypeBean?): View {
                            val view = LayoutInflater.from(context).inflate(R.layout.view_search_tag_list, parent, false)
                            val tvTagName = view.findViewById<TextView>(R.id.tvTagName)
                            tvTagName.textSize = 12f
                            tvTagName.text = sonEntityList[tagIndex]?.name ?: ""
                            tvTagName.setPadding(0, 0, 0, 0)

                            val params = LinearLayout.LayoutParams(SizeUtils.dp2px(69f), SizeUtils.dp2px(29f))
                            params.gravity = Gravity.CENTER
                            tvTagName.layoutParams = params
                            tvTagName.gravity = Gravity.CENTER

                            // A tag is green when this row's map has an entry under the tag's id
                            // carrying that same id. A row never tapped has no map, so all its
                            // tags, "不限" included, start gray; with map {"3"} only the tag with id
                            // "3" is green.
                            val typeMap = mapAll[conditionList[position].id ?: ""]
                            if (typeMap != null && typeMap[sonEntityList[tagIndex]?.id ?: ""]?.id == sonEntityList[tagIndex]?.id) {
                                tvTagName.setBackgroundResource(R.drawable.bg_arc_green_4)
                                tvTagName.setTextColor(ContextCompat.getColor(context, R.color.white))
                            } else {
                                tvTagName.setBackgroundResource(R.drawable.bg_arc_f5_4)
                                tvTagName.setTextColor(ContextCompat.getColor(context, R.color.black_999))
                            }
                            return view
                        }
                    }
                    tfl.adapter = oneAdapter

                    // Gets or creates this row's map, edits it for the tapped tag, then rebuilds
                    // map; returning true consumes the tap.
                    tfl.setOnTagClickListener { view, tagIndex, parent -> //选择不限时清除其他选项，其他标签点击切换选中
                        val rowMap = mapAll.getOrPut(conditionList[position].id ?: "") { HashMap() }
                        if (sonEntityList[tagIndex]?.id == "不限") {
                            // Choosing "不限" drops every other choice, so it is the only entry in
                            // this row's map.
                            rowMap.clear()
                            rowMap[sonEntityList[tagIndex]?.id ?: ""] = sonEntityList[tagIndex]!!
                            mapAll.remove(conditionList[position].id ?: "")
                            mapAll[conditionList[position].id ?: ""] = rowMap
                            oneAdapter.notifyDataChanged()
                        } else {
                            // Other tags drop "不限" and then toggle: {不限} → tap A → {A}; tap B →
                            // {A, B}; tap A → {B}.
                            rowMap.remove("不限")
                            if (rowMap[sonEntityList[tagIndex]?.id ?: ""]?.id == sonEntityList[tagIndex]?.id) {
                                rowMap.remove(sonEntityList[tagIndex]?.id ?: "")
                            } else {
                                rowMap[sonEntityList[tagIndex]?.id ?: ""] = sonEntityList[tagIndex]!!
                            }
                            mapAll[conditionList[position].id ?: ""] = rowMap
                            oneAdapter.notifyDataChanged()
                        }
                        // Keys are tag ids, so "不限" from several rows becomes one entry and equal
                        // ids in different rows overwrite each other; a row emptied by toggling
                        // adds nothing.
                        map.clear()
                        mapAll.values.forEach { map.putAll(it) }
                        return@setOnTagClickListener true
                    }
                }
            })
        rvScreen.adapter = conditionAdapter

        // Rebinding every row redraws all tags gray; the popup stays open and onCallback is not
        // called.
        tvReset.setOnClickListener {
            map.clear()
            mapAll.clear()
            conditionAdapter?.notifyDataSetChanged()
        }

        tvQuery.setOnClickListener {
            // A map holding only "不限" is not empty, so it is reported. The popup's own map
            // instance is passed, and later taps or Reset change it; dismiss runs in both cases.
            if (map.isEmpty()) {
                onCallback?.callback(null)
            } else {
                onCallback?.callback(map)
            }
            dismiss()
        }
    }
}
