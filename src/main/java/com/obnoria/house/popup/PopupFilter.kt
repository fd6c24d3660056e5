/*
 * Shows a filter popup that slides down from above and lists condition groups, each as a row of
 * tags headed by an added "不限" tag. updateInfo fills conditionList, which the row adapter built in
 * init binds; each bound row gets its own TagAdapter and click listener. Taps write the chosen
 * TypeBeans into the shared map keyed by tag id, and put the group id into mapAll, which drives
 * tag highlighting. Reset clears both maps and rebinds; confirm hands map, or null when nothing is
 * chosen, to the callback and dismisses. The selectOne/selectTwo/selectThree fields and the nested
 * listener classes keep a separate index-based single-choice state.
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

class PopupFilter : BasePopupWindow {

    /**
     * Property initializers run after super() and before this body, so the lists, maps and
     * conditionAdapter's null initializer are all in place before init() runs and cannot overwrite
     * what it assigns.
     */
    constructor(context: Activity) : super(context) {

        setBackPressEnable(true)
        setAlignBackground(true)

        init()
    }

    /**
     * Same setup as the Activity constructor, but it also caps the popup height at h.
     */
    constructor(context: Context, w: Int, h: Int) : super(context) {

        setMaxHeight(h)
        setBackPressEnable(true)
        setAlignBackground(true)

        init()
    }

    /**
     * Receives the chosen tags on confirm; while it is null, confirm only dismisses.
     */
    private var onCallback: OnCallback<Map<String, TypeBean>>? = null

    fun setOnCallback(onCallback: OnCallback<Map<String, TypeBean>>?) { this.onCallback = onCallback }
    /**
     * init() hands this same instance to the row adapter, and updateInfo refills it in place.
     */
    var conditionList = ArrayList<ConditionBean>()
    /**
     * Group id to selections. Every value stored is the one shared map, so a group's presence here
     * only marks it as touched, while the selections themselves all live in map.
     */
    val mapAll = HashMap<String, HashMap<String, TypeBean>>()
    /**
     * Chosen tags from all groups together, keyed by tag id, with the "不限" entry under the key
     * "不限".
     */
    val map = HashMap<String, TypeBean>()

    /**
     * Replaces the groups shown while keeping map and mapAll, so earlier selections still
     * highlight; the notify rebinds every row and rebuilds its tags.
     */
    fun updateInfo(datas: List<ConditionBean>) {
        conditionList.clear()
        conditionList.addAll(datas)
        conditionAdapter?.notifyDataSetChanged()
    }


    private fun init() {

        val rvScreen = findViewById<RecyclerView>(R.id.rvScreen)
        rvScreen.isNestedScrollingEnabled = false
        rvScreen.layoutManager = LinearLayoutManager(context)

        val tvReset = findViewById<TextView>(R.id.tvReset)
        val tvSure = findViewById<TextView>(R.id.tvSure)

        // Each bind creates a fresh TagAdapter and click listener that capture this row's position
        // and its own tag list.
        conditionAdapter =
            BaseNotEmptyRecyclerAdapter(conditionList,
                R.layout.view_house_type_list,
                object : BaseNotEmptyRecyclerAdapter.OnBindViewListener<ConditionBean> {
                    override fun onItemViewBinding(
                        viewHolder: BaseNotEmptyRecyclerAdapter<ConditionBean>.ViewHolder,
                        position: Int
                    ) {
                        val tvName = viewHolder.itemView.findViewById<TextView>(R.id.tvName)
                        val fbTag = viewHolder.itemView.findViewById<TagFlowLayout>(R.id.fbTag)

                        tvName.text = conditionList[position].name


                        var oneAdapter: TagAdapter<TypeBean>? = null
                        // Copying keeps the insert below from changing the ConditionBean; a null
                        // list gives a row with only "不限". After the insert, tag index 0 is "不限"
                        // and index i shows son i-1.
                        val sonEntityList =
                            ArrayList<TypeBean>(conditionList[position].sonEntityList ?: emptyList())
                        val typeBean =
                            TypeBean().apply {
                                id = "不限"
                                name = "不限"
                            }

                        // 每组条件最前面插入"不限"选项
                        sonEntityList.add(0, typeBean)


                        oneAdapter = object : TagAdapter<TypeBean>(sonEntityList) {
                            override fun getView(
                                parent: FlowLayout,
                                tagIndex: Int,
                                t: TypeBean
                            ): View {
                                val view =
                                    LayoutInflater.from(context)
                                        .inflate(R.layout.view_search_tag_list, parent, false)

                                val tvTagName = view.findViewById<TextView>(R.id.tvTagName)

                                tvTagName.textSize = 12f
                                // Reads by index from sonEntityList, which holds the same element
                                // as t.
                                tvTagName.text = sonEntityList[tagIndex].name

                                tvTagName.setPadding(0, 0, 0, 0)

                                // Every tag gets a fixed 69×29 dp cell with centred text.
                                val lp =
                                    LinearLayout.LayoutParams(
                                        SizeUtils.dp2px(69f),
                                        SizeUtils.dp2px(29f)
                                    )

                                lp.gravity = Gravity.CENTER
                                tvTagName.layoutParams = lp

                                tvTagName.gravity = Gravity.CENTER

                                // A tag turns green only if its group is in mapAll and map holds
                                // its id. Example: after tapping tag id 5 in group A, mapAll has A
                                // and map has 5, so that tag is green; an untouched group B draws
                                // every tag grey even if map holds one of its ids.
                                val mapOne = mapAll[conditionList[position].id ?: ""]
                                if (mapOne != null) {
                                    if (mapOne[sonEntityList[tagIndex].id ?: ""]?.id == sonEntityList[tagIndex].id) {
                                        tvTagName.setBackgroundResource(R.drawable.bg_arc_green_4)
                                        tvTagName.setTextColor(ContextCompat.getColor(context, R.color.white))
                                    } else {
                                        tvTagName.setBackgroundResource(R.drawable.bg_arc_f5_4)
                                        tvTagName.setTextColor(ContextCompat.getColor(context, R.color.black_999))
                                    }
                                } else {
                                    tvTagName.setBackgroundResource(R.drawable.bg_arc_f5_4)
                                    tvTagName.setTextColor(ContextCompat.getColor(context, R.color.black_999))
                                }

                                return view
                            }
                        }

                        fbTag.adapter = oneAdapter


                        fbTag.setOnTagClickListener(object : TagFlowLayout.OnTagClickListener {
                            override fun onTagClick(
                                view: View?,
                                position1: Int,
                                parent: FlowLayout?
                            ): Boolean {


                                // Tapping "不限" drops this group's selections from map, adds "不限"
                                // in their place, and skips the toggle logic below.
                                if (sonEntityList[position1].id == "不限") {
                                    // Because map is shared, only this row's tag ids are removed
                                    // and other groups keep their choices; the loop also drops
                                    // "不限" itself, which the next line puts back.
                                    sonEntityList.forEach { map.remove(it.id ?: "") }
                                    map[sonEntityList[position1].id ?: ""] =
                                        sonEntityList[position1]

                                    mapAll.remove(conditionList[position].id ?: "")
                                    mapAll[conditionList[position].id ?: ""] = map

                                    // The !! holds because oneAdapter is assigned before the
                                    // listener can fire; the notify makes the layout call getView
                                    // again so colours follow map.
                                    oneAdapter!!.notifyDataChanged()

                                    return true
                                } else {
                                    // Any ordinary tap removes the "不限" entry, whichever group it
                                    // came from, so it never stays chosen next to a specific tag.
                                    map.remove("不限")
                                }

                                // Toggle: a tag already in map is removed, otherwise added.
                                // Example: tapping id 7 twice adds key 7 and then removes it.
                                if (map[sonEntityList[position1].id ?: ""]?.id == sonEntityList[position1].id) {
                                    map.remove(sonEntityList[position1].id ?: "")
                                } else {
                                    map[sonEntityList[position1].id ?: ""] = sonEntityList[position1]
                                }


                                // The group stays marked as touched even when this tap removed its
                                // last choice, so its tags are still checked against map.
                                mapAll[conditionList[position].id ?: ""] = map

                                oneAdapter!!.notifyDataChanged()

                                return true
                            }
                        })

                    }
                }
            )

        rvScreen.adapter = conditionAdapter


        tvReset.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                // With mapAll cleared every tag draws grey; the full notify rebinds each row with
                // new tag adapters.
                map.clear()
                mapAll.clear()

                conditionAdapter?.notifyDataSetChanged()
            }
        })

        tvSure.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // An empty map is reported as null; otherwise the map object itself is passed, not
                // a copy.
                if (map.isEmpty()) {
                    onCallback?.callback(null)
                } else {
                    onCallback?.callback(map)
                }

                // Dismisses after the callback in both branches.
                dismiss()
            }

        })

    }

    private var conditionAdapter: BaseNotEmptyRecyclerAdapter<ConditionBean>? = null

    /**
     * Y starts one own height above the final spot (-1) and moves to 0 over 450 ms, so the popup
     * drops into place.
     */
    override fun onCreateShowAnimation(): Animation {
        val translateAnimation = TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, -1f,
            Animation.RELATIVE_TO_SELF, 0f
        )
        translateAnimation.duration = 450
        return translateAnimation
    }


    /**
     * Reverse of the show animation: it moves up one own height over 450 ms.
     */
    override fun onCreateDismissAnimation(): Animation {
        val translateAnimation =
            TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, -1f
            )

        translateAnimation.duration = 450
        return translateAnimation
    }

    override fun onCreateContentView(): View {
        // The layout must contain rvScreen, tvReset and tvSure, since init() looks them up.
        return createPopupById(R.layout.popup_fliter)
    }


    // 一级标签
    private var selectOne = -1
    /**
     * Class-level adapter, separate from the row-local oneAdapter in init(); ResetListener
     * refreshes this one, not the row tags.
     */
    private var oneAdapter: TagAdapter<TypeBean>? = null


    // 二级标签
    private var selectTwo = -1
    private var twoAdapter: TagAdapter<String>? = null

    /**
     * Single choice for the second level: it stores the tapped index in selectTwo and redraws
     * twoAdapter when one is set.
     */
    class SelectTwoListener(private val filter: PopupFilter) : TagFlowLayout.OnTagClickListener {
        override fun onTagClick(view: View?, position: Int, parent: FlowLayout?): Boolean {

            filter.selectTwo = position
            filter.twoAdapter?.notifyDataChanged()

            return true
        }

    }


    // 三级标签
    private val threeList = mutableListOf<String>()
    private var selectThree = -1
    private var threeAdapter: TagAdapter<String>? = null

    /**
     * Draws the same fixed-size tags, green for the index equal to selectThree and grey otherwise.
     * Text comes from filter.threeList by position, so the list passed in must match threeList in
     * order and be no longer.
     */
    class ThreeTagAdapter(private val filter: PopupFilter, list: List<String>) :
        TagAdapter<String>(list) {
        override fun getView(parent: FlowLayout, position: Int, t: String): View {
            val view =
                LayoutInflater.from(filter.context)
                    .inflate(R.layout.view_personal_func_2_list, parent, false)

            val tvInvalid = view.findViewById<TextView>(R.id.tvInvalid)

            tvInvalid.textSize = 12f
            tvInvalid.text = filter.threeList[position]

            tvInvalid.setPadding(0, 0, 0, 0)

            val lp = LinearLayout.LayoutParams(
                SizeUtils.dp2px(69f),
                SizeUtils.dp2px(29f)
            )

            lp.gravity = Gravity.CENTER
            tvInvalid.layoutParams = lp

            tvInvalid.gravity = Gravity.CENTER

            if (filter.selectThree == position) {
                tvInvalid.setBackgroundResource(R.drawable.bg_arc_green_19)
                tvInvalid.setTextColor(ContextCompat.getColor(filter.context, R.color.white))
            } else {
                tvInvalid.setBackgroundResource(R.drawable.bg_arc_f5_12)
                tvInvalid.setTextColor(ContextCompat.getColor(filter.context, R.color.black_999))
            }

            return view
        }
    }

    /**
     * Stores the tapped index so ThreeTagAdapter highlights only that tag; tapping the same tag
     * again keeps it selected.
     */
    class SelectThreeListener(private val filter: PopupFilter) : TagFlowLayout.OnTagClickListener {
        override fun onTagClick(view: View?, position: Int, parent: FlowLayout?): Boolean {

            filter.selectThree = position
            filter.threeAdapter?.notifyDataChanged()

            return true
        }

    }


    /**
     * -1 matches no tag position, so after the refreshes all these tags draw unselected; map and
     * mapAll are left as they are.
     */
    class ResetListener(private val filter: PopupFilter) : View.OnClickListener {
        override fun onClick(v: View?) {

            filter.selectOne = -1
            filter.selectTwo = -1
            filter.selectThree = -1

            filter.oneAdapter?.notifyDataChanged()
            filter.twoAdapter?.notifyDataChanged()
            filter.threeAdapter?.notifyDataChanged()
        }
    }

    /**
     * Closes the popup without calling onCallback.
     */
    class DismissListener(private val filter: PopupFilter) : View.OnClickListener {
        override fun onClick(v: View?) {
            filter.dismiss()
        }

    }

}
