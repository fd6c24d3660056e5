/*
 * A drop-down popup that lists filter conditions, each with a row of tags, and lets the user pick
 * several tags per row. Every row shares one selection map keyed by tag id, which decides how each
 * tag is drawn. Tag clicks update that map and redraw the row. The reset button clears all
 * selections. The confirm button passes the map to the callback and closes the popup. updateInfo
 * fills the row list, which the adapter reads directly.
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
import com.obnoria.module.BaseApp
import com.obnoria.module.adapter.BaseNotEmptyRecyclerAdapter
import com.obnoria.module.callback.OnCallback
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagAdapter
import com.zhy.view.flowlayout.TagFlowLayout

import java.util.HashMap

import razerdp.basepopup.BasePopupWindow

class PopupRentingType : BasePopupWindow {

    private var conditionAdapter: BaseNotEmptyRecyclerAdapter<ConditionBean>? = null
    /**
     * The adapter holds this exact list instance, so updateInfo must change its contents in place
     * rather than replace it.
     */
    private var conditionList = arrayListOf<ConditionBean>()

    private var onCallback: OnCallback<HashMap<String, TypeBean>>? = null

    fun setOnCallback(onCallback: OnCallback<HashMap<String, TypeBean>>?) { this.onCallback = onCallback }
    /**
     * Holds the selected tags of all rows, keyed by tag id. Because it is shared, "不限" is a single
     * key for every row.
     */
    private val map = hashMapOf<String, TypeBean>()
    /**
     * Maps each condition id to the same shared map object, not to a copy per row.
     */
    private val mapAll = hashMapOf<String, HashMap<String, TypeBean>>()

    constructor(context: Activity) : super(context) {
        this.setBackPressEnable(true)
        this.setAlignBackground(true)

        init()
    }

    /**
     * w is not read; h caps the popup height.
     */
    constructor(context: Context, w: Int, h: Int) : super(context) {
        this.setMaxHeight(h)
        this.setBackPressEnable(true)
        this.setAlignBackground(true)

        init()
    }

    /**
     * 刷新筛选条件列表
     */
    fun updateInfo(datas: List<ConditionBean>) {
        // Clears and refills the list, then rebinds all rows, so tags are redrawn from the current
        // selection map.
        conditionList.clear()
        conditionList.addAll(datas)
        conditionAdapter?.notifyDataSetChanged()
    }

    private fun init() {
        val recyclerView: RecyclerView = findViewById(R.id.recyclerView)
        val tvReset: TextView = findViewById(R.id.tvReset)
        val tvSure: TextView = findViewById(R.id.tvSure)

        // Falls back to the application instance when the popup has no context.
        recyclerView.layoutManager = LinearLayoutManager(context ?: BaseApp.instance)
        conditionAdapter = BaseNotEmptyRecyclerAdapter(
            conditionList,
            R.layout.view_house_type_list,
            object : BaseNotEmptyRecyclerAdapter.OnBindViewListener<ConditionBean> {
                override fun onItemViewBinding(
                    viewHolder: BaseNotEmptyRecyclerAdapter<ConditionBean>.ViewHolder,
                    position: Int
                ) {
                    val tvName: TextView = viewHolder.itemView.findViewById(R.id.tvName)
                    val flowLayout: TagFlowLayout = viewHolder.itemView.findViewById(R.id.flowLayout)
                    tvName.text = conditionList[position].type

                    // 复制一份，避免每次绑定都向原列表重复插入“不限”
                    val sonEntityList = ArrayList(conditionList[position].sonEntityList ?: arrayListOf<TypeBean>())
                    val bean = TypeBean()
                    bean.id = "不限"
                    bean.name = "不限"
                    sonEntityList.add(0, bean)

                    // Declared first so the click listener below can refresh this same adapter.
                    var oneAdapter: TagAdapter<TypeBean>? = null
                    oneAdapter = object : TagAdapter<TypeBean>(sonEntityList) {

                        override fun getView(parent: FlowLayout, position: Int, t: TypeBean): View {
                            // Inflates into parent with attachToRoot false, so the TagFlowLayout
                            // attaches the view itself.
                            val tagView = LayoutInflater.from(context ?: BaseApp.instance).inflate(R.layout.view_search_tag_list, parent, false)
                            val textView: TextView = tagView.findViewById(R.id.tvTagName)
                            textView.textSize = 12F
                            textView.text = sonEntityList[position].name
                            textView.setPadding(0, 0, 0, 0)

                            val params: LinearLayout.LayoutParams = LinearLayout.LayoutParams(SizeUtils.dp2px(69F), SizeUtils.dp2px(29F))
                            params.gravity = Gravity.CENTER
                            textView.layoutParams = params
                            textView.gravity = Gravity.CENTER

                            // A tag is highlighted when the map holds an entry under its id with a
                            // matching id. For example, if map holds "3", the tag with id "3" is
                            // drawn green with white text and the others grey.
                            if (map[sonEntityList[position].id ?: ""]?.id == sonEntityList[position].id) {
                                textView.setBackgroundResource(R.drawable.bg_arc_green_4)
                                textView.setTextColor(ContextCompat.getColor(context ?: BaseApp.instance, R.color.white))
                            } else {
                                textView.setBackgroundResource(R.drawable.bg_arc_f5_4)
                                textView.setTextColor(ContextCompat.getColor(context ?: BaseApp.instance, R.color.black_999))
                            }
                            return tagView
                        }
                    }
                    flowLayout.adapter = oneAdapter
                    flowLayout.setOnTagClickListener(object : TagFlowLayout.OnTagClickListener {
                        override fun onTagClick(view: View?, position2: Int, parent: FlowLayout?): Boolean {
                            // Clicks on the "不限" placeholder clear every concrete tag of this row
                            // and leave "不限" as the only entry.
                            if (sonEntityList[position2].id == "不限") {
                                // Choosing "no limit" drops this row's selections only.
                                sonEntityList.forEach { map.remove(it.id ?: "") }
                                map[sonEntityList[position2].id ?: ""] = sonEntityList[position2]
                                mapAll.remove(conditionList[position].id ?: "")
                                mapAll[conditionList[position].id ?: ""] = map
                                oneAdapter?.notifyDataChanged()
                            } else {
                                // Picking any concrete tag, in any row, removes the shared "不限"
                                // entry.
                                map.remove("不限")
                                // Toggles the tag. A second click on a selected tag deselects it,
                                // so several tags per row can stay selected.
                                if (map[sonEntityList[position2].id ?: ""]?.id == sonEntityList[position2].id) {
                                    map.remove(sonEntityList[position2].id ?: "")
                                } else {
                                    map[sonEntityList[position2].id ?: ""] = sonEntityList[position2]
                                }
                                mapAll[conditionList[position].id ?: ""] = map
                                oneAdapter?.notifyDataChanged()
                            }
                            // Returning true marks the click as handled by this listener.
                            return true
                        }
                    })
                }
            })
        recyclerView.adapter = conditionAdapter

        tvReset.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // Clears both maps, then rebinds every row so all tags redraw unselected.
                map.clear()
                mapAll.clear()
                conditionAdapter?.notifyDataSetChanged()
            }
        })
        tvSure.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // Passes the live shared map, not a copy, so later changes in the popup are
                // visible to the receiver.
                onCallback?.callback(map)
                dismiss()
            }
        })
    }

    override fun onCreateShowAnimation(): Animation {
        // Slides in from one full height above its final place to its resting position, along the
        // Y axis only.
        val translateAnimation = TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0F, Animation.RELATIVE_TO_SELF, 0.0f
            , Animation.RELATIVE_TO_SELF, -1F, Animation.RELATIVE_TO_SELF, 0f
        )
        translateAnimation.duration = 450
        return translateAnimation
    }

    override fun onCreateDismissAnimation(): Animation {
        // Reverses the show animation, sliding up by one full height over the same 450 ms.
        val translateAnimation = TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0F, Animation.RELATIVE_TO_SELF, 0.0f
            , Animation.RELATIVE_TO_SELF, 0F, Animation.RELATIVE_TO_SELF, -1f
        )
        translateAnimation.duration = 450
        return translateAnimation
    }

    override fun onCreateContentView(): View {
        // The findViewById calls in init look up their ids in this layout.
        return createPopupById(R.layout.popup_renting_type)
    }
}
