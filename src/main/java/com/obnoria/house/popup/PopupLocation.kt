/*
 * Shows a drop-down location filter with three linked columns: a fixed area/metro category column,
 * a second column of areas or metro entries, and a third multi-select column holding the children
 * of the chosen second-column entry. updateInfo splits the children of the first data item into
 * area and metro lists. Clicks in the first column swap which list the second column shows. Clicks
 * in the second column fill the third column and reset the selection. Ticks in the third column
 * edit map, which mapAll holds under the chosen second-column id, and Confirm hands mapAll to the
 * callback.
 */
package com.obnoria.house.popup

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obnoria.house.R
import com.obnoria.module.adapter.BaseNotEmptyRecyclerAdapter
import com.obnoria.module.bean.AreaBean
import com.obnoria.module.callback.OnCallback
import razerdp.basepopup.BasePopupWindow

class PopupLocation : BasePopupWindow {
    private var oneAdapter: BaseNotEmptyRecyclerAdapter<String>? = null
    /**
     * Index of the highlighted first-column row. It starts at 0 to match the area list that
     * updateInfo shows, and Reset sets it to -1 so that no row is highlighted.
     */
    private var selectOne: Int = 0
    private var oneList = arrayListOf("区域", "地铁")
    private var twoAdapter: BaseNotEmptyRecyclerAdapter<AreaBean>? = null
    private var twoList: ArrayList<AreaBean> = arrayListOf()
    /**
     * Index of the chosen second-column row, where -1 means none is chosen; it is reset whenever
     * the second column's contents change.
     */
    private var selectTwo = -1
    private var threeAdapter: BaseNotEmptyRecyclerAdapter<AreaBean>? = null
    private val areaList = arrayListOf<AreaBean>()
    private val metroList = arrayListOf<AreaBean>()
    private var threeList: ArrayList<AreaBean> = arrayListOf()
    /**
     * Holds at most one entry: the chosen second-column id (or "" when that id is null) mapped to
     * the same map instance, so ticks made later show up here without a new put.
     */
    private var mapAll = HashMap<String, HashMap<String, AreaBean>>()
    /**
     * Ticked third-column items keyed by their id ("" when null); "不限" is kept as an exclusive
     * entry by the third column's click handler.
     */
    private var map = HashMap<String, AreaBean>()
    private var onCallback: OnCallback<HashMap<String, HashMap<String, AreaBean>>>? = null
    fun setOnCallback(onCallback: OnCallback<HashMap<String, HashMap<String, AreaBean>>>?) { this.onCallback = onCallback }
    /**
     * Set by first-column clicks to the same value as selectOne.
     */
    var type: Int = 0//类型 0 区域, 1 地铁
    constructor(context: Activity) : super(context) {
        setBackPressEnable(true)
        setAlignBackground(true)
        init()
    }

    /**
     * h becomes the popup's maximum height; the remaining setup matches the Activity constructor.
     */
    constructor(context: Context, w: Int, h: Int) : super(context) {
        setMaxHeight(h)
        setBackPressEnable(true)
        setAlignBackground(true)
        init()
    }

    /**
     * An empty list changes nothing. Only datas[0].sonRegionOptList is read, and entries whose
     * type is exactly "1" go to the metro list while all others, including a null type, go to the
     * area list. For example, children typed "1", "2" and null give metro [不限, first] and area
     * [不限, second, third]. The selection state and the third column are left as they were.
     */
    fun updateInfo(datas: List<AreaBean>) {
        if (datas.isNotEmpty()) {
            twoList.clear()
            metroList.clear()
            areaList.clear()

            // One shared "不限" placeholder instance heads both lists, so it is always row 0 of the
            // second column.
            var bean = AreaBean()
            bean.name = "不限"
            bean.id = "不限"
            metroList.add(bean)
            areaList.add(bean)
            var list: List<AreaBean>? = datas[0].sonRegionOptList
            list?.let {
                for (bean in it) {
                    if (bean.type == "1") {
                        metroList.add(bean)
                    } else {
                        areaList.add(bean)
                    }

                }
            }
            // The second column always shows the area list after an update, whatever selectOne
            // currently is.
            twoList.addAll(areaList)
            twoAdapter?.notifyDataSetChanged()
        }

    }

    /**
     * Looks up the views of popup_location and wires the three columns; both constructors call it
     * once.
     */
    private fun init() {
        var rvOne = findViewById<RecyclerView>(R.id.rvOne)
        var rvTwo = findViewById<RecyclerView>(R.id.rvTwo)
        var rvThree = findViewById<RecyclerView>(R.id.rvThree)
        var tvReset = findViewById<TextView>(R.id.tvReset)
        var tvConfirm = findViewById<TextView>(R.id.tvConfirm)

        rvOne.layoutManager = LinearLayoutManager(context)
        rvTwo.layoutManager = LinearLayoutManager(context)
        rvThree.layoutManager = LinearLayoutManager(context)

        oneAdapter =
            BaseNotEmptyRecyclerAdapter<String>(
                oneList, R.layout.view_category_list,
                object : BaseNotEmptyRecyclerAdapter.OnBindViewListener<String> {
                    override fun onItemViewBinding(holder: BaseNotEmptyRecyclerAdapter<String>.ViewHolder, position: Int) {
                        val textView = holder.itemView.findViewById<TextView>(R.id.tvCateName)
                        textView.text = oneList[position]
                        if (selectOne == position) {
                            textView.setBackgroundColor(ContextCompat.getColor(context, R.color.bgColor))
                            textView.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
                        } else {
                            textView.setBackgroundColor(ContextCompat.getColor(context, R.color.white))
                            textView.typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
                        }
                        textView.setOnClickListener {
                            // Switching category clears the second selection and empties the third
                            // column, but map and mapAll keep any earlier ticks until a
                            // second-column row is clicked or Reset is pressed.
                            selectOne = position
                            oneAdapter?.notifyDataSetChanged()
                            twoList.clear()
                            if (selectOne == 1) {
                                type = 1
                                twoList.addAll(metroList)
                            } else {
                                type = 0
                                twoList.addAll(areaList)
                            }
                            selectTwo = -1
                            twoAdapter?.notifyDataSetChanged()
                            threeList.clear()
                            threeAdapter?.notifyDataSetChanged()
                        }
                    }
                }
            )
        rvOne.adapter = oneAdapter

        twoAdapter =
            BaseNotEmptyRecyclerAdapter<AreaBean>(
                twoList, R.layout.view_category_list,
                object : BaseNotEmptyRecyclerAdapter.OnBindViewListener<AreaBean> {
                    override fun onItemViewBinding(holder: BaseNotEmptyRecyclerAdapter<AreaBean>.ViewHolder, position: Int) {
                        val textView = holder.itemView.findViewById<TextView>(R.id.tvCateName)
                        textView.text = twoList[position].name
                        if (selectTwo == position) {
                            textView.setBackgroundColor(Color.parseColor("#EEEEEE"))
                            textView.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
                        } else {
                            textView.setBackgroundColor(Color.parseColor("#F8F8F8"))
                            textView.typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
                        }
                        textView.setOnClickListener {
                            // Clicking the already-chosen row keeps its ticks. Clicking a
                            // different row empties map, and mapAll is then rebuilt so that only
                            // this row's id refers to map.
                            if (selectTwo != position) map.clear()
                            selectTwo = position
                            twoAdapter?.notifyDataSetChanged()
                            mapAll.clear()
                            mapAll[twoList[position].id ?: ""] = map
                            threeList.clear()
                            // When the entry has no children list, the third column stays empty
                            // with no "不限" row; otherwise "不限" is prepended to the children.
                            twoList[position].sonRegionOptList?.let {
                                var bean = AreaBean()
                                bean.name = "不限"
                                bean.id = "不限"
                                threeList.add(bean)
                                threeList.addAll(it)
                            }
                            threeAdapter?.notifyDataSetChanged()
                        }
                    }
                }
            )
        rvTwo.adapter = twoAdapter

        threeAdapter =
            BaseNotEmptyRecyclerAdapter<AreaBean>(
                threeList, R.layout.view_type_location_list,
                object : BaseNotEmptyRecyclerAdapter.OnBindViewListener<AreaBean> {
                    override fun onItemViewBinding(holder: BaseNotEmptyRecyclerAdapter<AreaBean>.ViewHolder, position: Int) {
                        val linContent = holder.itemView.findViewById<LinearLayout>(R.id.linContent)
                        val tvName = holder.itemView.findViewById<TextView>(R.id.tvName)
                        val cbSelect = holder.itemView.findViewById<CheckBox>(R.id.cbSelect)
                        tvName.text = threeList[position].name
                        // The checkbox state is derived from map on every bind, so recycled rows
                        // never carry over a stale tick.
                        cbSelect.isChecked = map[threeList[position].id ?: ""] != null

                        linContent.setOnClickListener {
                            // "不限" excludes the others. Starting from {a, b}, ticking 不限 gives
                            // {不限}, and then ticking c gives {c}. Unticking removes only that
                            // row's id.
                            cbSelect.isChecked = !cbSelect.isChecked
                            if (cbSelect.isChecked) {
                                if (threeList[position].id == "不限") {
                                    map.clear()
                                } else {
                                    map.remove("不限")
                                }
                                map[threeList[position].id ?: ""] = threeList[position]
                            } else {
                                map.remove(threeList[position].id ?: "")
                            }
                            // selectTwo is -1 after a reset while the third list may still be shown
                            twoList.getOrNull(selectTwo)?.let {
                                mapAll[it.id ?: ""] = map
                            }
                            threeAdapter?.notifyDataSetChanged()
                        }
                    }
                }
            )
        rvThree.adapter = threeAdapter


        // Clears every tick and both highlights. The second and third columns keep their current
        // rows, so a first-column click is needed before choosing again.
        tvReset.setOnClickListener {
            map.clear()
            mapAll.clear()
            selectOne = -1
            selectTwo = -1
            oneAdapter?.notifyDataSetChanged()
            twoAdapter?.notifyDataSetChanged()
            threeAdapter?.notifyDataSetChanged()
        }
        // The callback receives the live mapAll instance rather than a copy, and the popup
        // dismisses right after.
        tvConfirm.setOnClickListener {
            onCallback?.callback(mapAll)
            dismiss()
        }
    }


    /**
     * Slides the popup down from one full height above its position to its place over 450 ms.
     */
    override fun onCreateShowAnimation(): Animation {
        val sta = TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0.0F,
            Animation.RELATIVE_TO_SELF, 0.0F,
            Animation.RELATIVE_TO_SELF, -1.0F,
            Animation.RELATIVE_TO_SELF, 0.0F
        )
        sta.duration = 450
        return sta
    }

    /**
     * Reverses the show animation, sliding the popup up by its own height over 450 ms.
     */
    override fun onCreateDismissAnimation(): Animation {
        val sta = TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0.0F,
            Animation.RELATIVE_TO_SELF, 0.0F,
            Animation.RELATIVE_TO_SELF, 0.0F,
            Animation.RELATIVE_TO_SELF, -1.0F
        )
        sta.duration = 450
        return sta
    }

    /**
     * The popup_location layout must contain every view id that init looks up.
     */
    override fun onCreateContentView(): View {
        return createPopupById(R.layout.popup_location)
    }
}
