/*
 * Shows a paged list of new housing developments under a five-tab filter bar, where each tab opens
 * a popup whose callback rewrites its own keys in the shared param map and reloads page 1.
 * initData creates the popups, wires their callbacks, then starts the first list request and the
 * requests that fill the popups through updateInfo. Picking a city in the title bar sets cityId,
 * clears the region keys and reloads; the region popup takes its cities from MyApp.cityList or
 * from a list posted on EventBus. The page counter is the static PageBean.DEF_NUM, advanced for
 * load-more and rolled back when that load fails.
 */
package com.obnoria.house.activity.zcwy

import android.content.Intent
import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.ToastUtils
import com.makeramen.roundedimageview.RoundedImageView
import com.obnoria.house.MyApp
import com.obnoria.house.R
import com.obnoria.house.bean.ConditionBean
import com.obnoria.house.bean.HouseBean
import com.obnoria.house.bean.TypeBean
import com.obnoria.house.http.IHttpManager
import com.obnoria.house.popup.PopupHouseFilter
import com.obnoria.house.popup.PopupHouseShape
import com.obnoria.house.popup.PopupLocation
import com.obnoria.house.popup.PopupRange
import com.obnoria.house.popup.PopupRent
import com.obnoria.module.activity.BaseActivity
import com.obnoria.module.adapter.BaseNotEmptyRecyclerAdapter
import com.obnoria.module.adapter.BaseRecyclerAdapter
import com.obnoria.module.bean.AreaBean
import com.obnoria.module.bean.BaseBean
import com.obnoria.module.bean.PageBean
import com.obnoria.module.bean.ResultBean
import com.obnoria.module.callback.IClickListener
import com.obnoria.module.callback.OnCallback
import com.obnoria.module.http.HttpRequest
import com.obnoria.module.http.MyObservableSubscriber
import com.obnoria.module.utils.AppUtils
import com.obnoria.module.utils.ImageLoader
import com.obnoria.module.utils.MyBarUtils
import com.obnoria.module.utils.picker.PickerUtils
import java.math.RoundingMode
import java.util.ArrayList
import kotlinx.android.synthetic.main.activity_new_house.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 *@ClassName NewHouseActivity
 *@Description 新楼盘页面
 */
class NewHouseActivity : BaseActivity(), IClickListener {

    /**
     * Adapter for the filter tabs; its bind listener compares each position with selectIndex to
     * choose the tab's colour and arrow.
     */
    var typeAdapter: BaseNotEmptyRecyclerAdapter<String>? = null
    var popupLocation: PopupLocation? = null
    var popupRange: PopupRange? = null
    var popupSort: PopupRent? = null
    var popupHouseShape: PopupHouseShape? = null
    var popupHouseFilter: PopupHouseFilter? = null
    /**
     * Positions 0 to 4 match the when branches in the tab click handler, so reordering this list
     * changes which popup each tab opens.
     */
    var typeList = arrayListOf("区域", "价格", "房型", "筛选", "排序")
    /**
     * Index of the last tapped tab, -1 until a tab is tapped; only the tab click handler changes
     * it.
     */
    var selectIndex = -1
    private var newHouseAdapter: BaseRecyclerAdapter<HouseBean>? = null
    /**
     * Backing list for newHouseAdapter; getHouseList clears it on a fresh load and appends to it
     * on load-more.
     */
    private var newHouseList = ArrayList<HouseBean>()
    /**
     * Query for getHouseList; each popup callback and the city picker add or remove only their own
     * keys, so choices from different tabs build up across requests.
     */
    private val param = HashMap<String, String>()
    /**
     * Cities offered by the title bar picker, filled by loadCitys(List) or by getHouseRegion with
     * an empty id.
     */
    private var locationList = ArrayList<AreaBean>()
    /**
     * Set only by the title bar picker; while it is empty the area tab shows a toast instead of
     * its popup.
     */
    var cityName: String? = null
    override fun layoutID(): Int {
        return R.layout.activity_new_house
    }


    override fun initView() {
        MyBarUtils.setTitle(this, true, titleView)
        // The guard keeps a repeated initView from registering twice; onDestroy unregisters.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        // Five columns put all five tabs in one row.
        rvType.layoutManager = GridLayoutManager(this, 5)
        rvHouse.layoutManager = LinearLayoutManager(this)
        typeAdapter = BaseNotEmptyRecyclerAdapter(typeList, R.layout.view_renting_type_list, object : BaseNotEmptyRecyclerAdapter.OnBindViewListener<String> {
            override fun onItemViewBinding(viewHolder: BaseNotEmptyRecyclerAdapter<String>.ViewHolder, position: Int) {
                val tvTypeName = viewHolder.itemView.findViewById<TextView>(R.id.tvTypeName)
                val linContent = viewHolder.itemView.findViewById<LinearLayout>(R.id.linContent)
                tvTypeName.text = typeList[position]
                if (selectIndex == position) {
                    tvTypeName.setTextColor(Color.parseColor("#333333"))
                    tvTypeName.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, ContextCompat.getDrawable(this@NewHouseActivity, R.drawable.icon_arrow1), null)
                } else {
                    tvTypeName.setTextColor(Color.parseColor("#999999"))
                    tvTypeName.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, ContextCompat.getDrawable(this@NewHouseActivity, R.drawable.icon_arrow2), null)
                }
                linContent.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(p0: View?) {
                        // The tapped tab becomes selected and the whole strip is rebound to
                        // restyle it before its popup opens.
                        selectIndex = position
                        typeAdapter?.notifyDataSetChanged()
                        when (position) {
                            0 -> {
                                if(TextUtils.isEmpty(cityName)){
                                    ToastUtils.showShort("请选择城市")
                                    return
                                }
                                // Each branch opens its popup under vSplit only once initData has
                                // created it and while it is not already showing, so tapping the
                                // tab of an open popup does nothing.
                                if (popupLocation != null && !popupLocation!!.isShowing) {
                                    popupLocation?.showPopupWindow(vSplit)
                                }
                            }
                            1 -> {
                                if (popupRange != null && !popupRange!!.isShowing) {
                                    popupRange?.showPopupWindow(vSplit)
                                }
                            }
                            2 -> {
                                if (popupHouseShape != null && !popupHouseShape!!.isShowing) {
                                    popupHouseShape?.showPopupWindow(vSplit)
                                }
                            }
                            3 -> {
                                if (popupHouseFilter != null && !popupHouseFilter!!.isShowing) {
                                    popupHouseFilter?.showPopupWindow(vSplit)
                                }
                            }
                            4 -> {
                                if (popupSort != null && !popupSort!!.isShowing) {
                                    // updateInfo(3) runs before every show of the sort popup.
                                    popupSort?.updateInfo(3)
                                    popupSort?.showPopupWindow(vSplit)
                                }
                            }
                        }
                    }

                })
            }

        })
        rvType.adapter = typeAdapter
        newHouseAdapter = BaseRecyclerAdapter(newHouseList, R.layout.view_zcwy_new_house_list, object : BaseRecyclerAdapter.OnBindViewListener<HouseBean> {
            override fun onItemViewBinding(viewHolder: RecyclerView.ViewHolder, index: Int) {
                val linTag = viewHolder.itemView.findViewById<LinearLayout>(R.id.linTag)
                val rlContent = viewHolder.itemView.findViewById<RelativeLayout>(R.id.rlContent)
                val ivHouse = viewHolder.itemView.findViewById<ImageView>(R.id.ivHouse)
                val tvPrice = viewHolder.itemView.findViewById<TextView>(R.id.tvPrice)
                val ivHouseImg = viewHolder.itemView.findViewById<RoundedImageView>(R.id.ivHouseImg)
                val tvHouseTitle = viewHolder.itemView.findViewById<TextView>(R.id.tvTitleName)
                val tvIntro = viewHolder.itemView.findViewById<TextView>(R.id.tvIntro)
                val houseBean = newHouseList[index]
                //封面
                ImageLoader.showImage(this@NewHouseActivity, AppUtils.splitImgs(houseBean.img)[0], R.drawable.bg_img_def, ivHouseImg)
                //标题
                tvHouseTitle.text = houseBean.name ?: ""
                //详情
                tvIntro.text = String.format("%s %s 建面%s-%sm²", houseBean.position
                        ?: "", houseBean.village ?: "", houseBean.min, houseBean.max)

                //更多标签
                val tagList = ArrayList<String>()
                // An empty moreTags hides the tag row with INVISIBLE, which keeps its space in the
                // layout.
                if (TextUtils.isEmpty(houseBean.moreTags)) {
                    linTag.visibility = View.INVISIBLE
                } else {
                    linTag.visibility = View.VISIBLE
                    // Rows are recycled, so the previous house's tags are removed before this
                    // house's tags are added.
                    linTag.removeAllViews()
                    tagList.addAll(AppUtils.splitImgs(houseBean.moreTags))
                    for (i in tagList) {
                        val tv = TextView(this@NewHouseActivity)
                        tv.textSize = 10.0f
                        tv.text = i
                        tv.maxLines = 1
                        tv.ellipsize = TextUtils.TruncateAt.END
                        tv.setTextColor(Color.parseColor("#666666"))
                        tv.setBackgroundColor(Color.parseColor("#F6F6F6"))
                        val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                        layoutParams.setMargins(0, 0, SizeUtils.dp2px(5.0f), 0)
                        tv.setPadding(SizeUtils.dp2px(5.0f), 0, SizeUtils.dp2px(5.0f), 0)
                        tv.layoutParams = layoutParams
                        linTag.addView(tv)
                    }
                }
                //售价
                val average = houseBean.priceAverage?.setScale(2, RoundingMode.UP)
                tvPrice.text = String.format("%s元/m²", average)
                // The range runs from 0 to the length of the number alone, e.g. 8 for "12345.68",
                // leaving the "元/m²" suffix outside it.
                AppUtils.setTextColor(tvPrice, 0, String.format("%s", average).length, ContextCompat.getColor(this@NewHouseActivity, R.color.red), ContextCompat.getColor(this@NewHouseActivity, R.color.black_666))

                // stateSale "0", "1" and "2" pick icon_ds, icon_zs and icon_sq; any other value,
                // null included, falls back to icon_ds.
                when (houseBean.stateSale) {
                    "0" -> {
                        ImageLoader.showImage(this@NewHouseActivity, R.drawable.icon_ds, ivHouse)
                    }
                    "1" -> {
                        ImageLoader.showImage(this@NewHouseActivity, R.drawable.icon_zs, ivHouse)

                    }
                    "2" -> {
                        ImageLoader.showImage(this@NewHouseActivity, R.drawable.icon_sq, ivHouse)
                    }
                    else -> {
                        ImageLoader.showImage(this@NewHouseActivity, R.drawable.icon_ds, ivHouse)
                    }
                }


                rlContent.setOnClickListener(object : IClickListener {
                    override fun onClickView(view: View?) {
                        // The id is read from newHouseList when the click happens and passed under
                        // "houseId".
                        startActivity(Intent(this@NewHouseActivity, NewHouseDetailActivity::class.java).putExtra("houseId", newHouseList[index].id))
                    }

                })
            }
        })
        rvHouse.adapter = newHouseAdapter
    }

    override fun initData() {
        // Heights are fractions of the screen height: on a 2000 px screen the location and range
        // popups are 1000 px, the filter popup 1200 px, and the shape and sort popups 600 px.
        popupLocation = PopupLocation(this, 0, (ScreenUtils.getScreenHeight() * 0.5).toInt())
        popupRange = PopupRange(this, 0, (ScreenUtils.getScreenHeight() * 0.5).toInt())
        popupHouseShape = PopupHouseShape(this, 0, (ScreenUtils.getScreenHeight() * 0.3).toInt())
        popupHouseFilter = PopupHouseFilter(this, 0, (ScreenUtils.getScreenHeight() * 0.6).toInt())
        popupSort = PopupRent(this, 0, (ScreenUtils.getScreenHeight() * 0.3).toInt())

        // Writes either the MetroOnline/MetroDepots keys (when popupLocation.type is 1) or the
        // Area/AreaStreets keys, removing the other pair; an empty or null map removes all four.
        popupLocation?.setOnCallback(object : OnCallback<HashMap<String, HashMap<String, AreaBean>>> {
            override fun callback(t: HashMap<String, HashMap<String, AreaBean>>?) {
                if (t != null && !t.isEmpty()) {
                    var typeId = ""
                    var idText = ""
                    // typeId ends as the key of the last entry visited, or empty if that key is
                    // "不限"; the ids of every entry's children, except "不限", are joined with a
                    // trailing comma.
                    for (item in t) {
                        typeId = item.key
                        if (typeId == "不限") {
                            typeId = ""
                            continue
                        }
                        val map = item.value
                        for (data in map) {
                            when {
                                data.value.id != "不限" -> {
                                    idText = idText + data.value.id + ","
                                }
                            }
                        }
                    }

                    when {
                        // With no child ids only the top-level key is sent, and when that is empty
                        // too both top-level keys are removed.
                        TextUtils.isEmpty(idText) -> {
                            if (TextUtils.isEmpty(typeId)) {
                                param.remove("regionOptIdMetroOnline")
                                param.remove("regionOptIdArea")
                            } else {
                                if (popupLocation != null && popupLocation?.type == 1) {
                                    param["regionOptIdMetroOnline"] = typeId
                                    param.remove("regionOptIdArea")
                                } else {
                                    param["regionOptIdArea"] = typeId
                                    param.remove("regionOptIdMetroOnline")
                                }
                            }
                            param.remove("regionOptIdMetroDepots")
                            param.remove("regionOptIdAreaStreets")
                        }
                        else -> {
                            // Drops the trailing comma, e.g. "12,15," becomes "12,15".
                            idText = idText.substring(0, idText.length - 1)

                            if (popupLocation != null && popupLocation?.type == 1) {
                                param["regionOptIdMetroOnline"] = typeId
                                param["regionOptIdMetroDepots"] = idText
                                param.remove("regionOptIdArea")
                                param.remove("regionOptIdAreaStreets")
                            } else {
                                param["regionOptIdArea"] = typeId
                                param["regionOptIdAreaStreets"] = idText
                                param.remove("regionOptIdMetroOnline")
                                param.remove("regionOptIdMetroDepots")
                            }
                        }
                    }

                } else {
                    param.remove("regionOptIdMetroOnline")
                    param.remove("regionOptIdMetroDepots")
                    param.remove("regionOptIdArea")
                    param.remove("regionOptIdAreaStreets")
                }
                LogUtils.e("===区域id==${param["regionOptIdArea"]},====${param["regionOptIdAreaStreets"]}")
                // Any region change reloads from page 1.
                getHouseList(false)
            }

        })

        // A null condition removes all three price keys; a price with no dash-separated pair
        // leaves them as they were.
        popupRange?.setOnCallback(object : OnCallback<ConditionBean> {
            override fun callback(t: ConditionBean?) {
                if (t != null) {
                    val price = t.price
                    if (price != null) {
                        val data = price.split("-")
                        if (data.size >= 2) {
                            // priceType 1 values are multiplied by 10000 and sent with typePrice
                            // "1", e.g. "1-2" gives minPrice "10000.0" and maxPrice "20000.0"; any
                            // other priceType sends the parts unchanged with typePrice "2".
                            if (t.priceType == null || t.priceType != 1) {
                                param["minPrice"] = data[0]
                                param["maxPrice"] = data[1]
                                param["typePrice"] = "2"
                            } else {
                                param["minPrice"] = (data[0].toDouble() * 10000).toString()
                                param["maxPrice"] = (data[1].toDouble() * 10000).toString()
                                param["typePrice"] = "1"
                            }
                        }
                    }
                } else {
                    param.remove("minPrice")
                    param.remove("maxPrice")
                    param.remove("typePrice")
                }
                getHouseList(false)
            }
        })

        // Joins the ids of the selected house types, except "不限", into houseTypeIds, e.g. ids 2
        // and 3 give "2,3"; if only "不限" is selected the key is removed.
        popupHouseShape?.setOnCallback(object : OnCallback<Map<String, ConditionBean>> {
            override fun callback(t: Map<String, ConditionBean>?) {
                if (t != null && !t.isEmpty()) {
                    var houseType = ""
                    for (item in t) {
                        when {
                            item.value.id != "不限" -> {
                                houseType = houseType + item.value.id + ","
                            }
                        }
                    }
                    when {
                        !TextUtils.isEmpty(houseType) -> {
                            LogUtils.e("====选择的id===${(houseType.substring(0, houseType.length - 1))}")
                            param["houseTypeIds"] = houseType.substring(0, houseType.length - 1)
                        }
                        else -> param.remove("houseTypeIds")
                    }
                } else {
                    param.remove("houseTypeIds")
                }
                getHouseList(false)
            }
        })

        // Same join as the house-type callback, written to houseScreenIds from TypeBean ids.
        popupHouseFilter?.setOnCallback(object : OnCallback<Map<String, TypeBean>> {
            override fun callback(t: Map<String, TypeBean>?) {
                if (t != null && !t.isEmpty()) {

                    var houseType = ""
                    for (item in t) {
                        when {
                            item.value.id != "不限" -> {
                                houseType = houseType + item.value.id + ","
                            }
                        }
                    }
                    when {
                        !TextUtils.isEmpty(houseType) -> {
                            LogUtils.e("====选择的id===${(houseType.substring(0, houseType.length - 1))}")
                            param["houseScreenIds"] = houseType.substring(0, houseType.length - 1)
                        }
                        else -> param.remove("houseScreenIds")
                    }
                } else {
                    param.remove("houseScreenIds")
                }
                getHouseList(false)
            }
        })

        // A sort id of "0" or a null selection removes orderBy; a bean with a null id sends "0".
        popupSort?.setOnCallback(object : OnCallback<ConditionBean> {
            override fun callback(t: ConditionBean?) {
                if (t != null) {
                    when {
                        t.id == "0" -> {
                            param.remove("orderBy")
                        }
                        else -> param["orderBy"] = (t.id) ?: "0"

                    }
                } else {
                    param.remove("orderBy")
                }
                getHouseList(false)
            }
        })

        // Load-more starts off; getHouseList turns it on when a response shows rows still to load.
        refresh.setEnableLoadMore(false)
        refresh.setOnRefreshListener {
            getHouseList(false)
        }
        refresh.setOnLoadMoreListener {
            getHouseList(true)
        }
        // Seeds the area popup and picker list from MyApp.cityList when it is non-null; later
        // lists arrive through onMessageEvent.
        loadCitys(MyApp.cityList)
        getHouseList(false)
        // Asks for price options of types 0 and 1; each response fills the matching set in
        // popupRange.
        getHouseRentList(0)
        getHouseRentList(1)
        getHouseTypeList()
        getHouseScreen()
        titleView.btnBack.setOnClickListener(this)
        titleView.btnRightText.setOnClickListener(this)
    }

    override fun onClickView(view: View?) {
        when (view?.id) {
            R.id.btnBack -> {
                finish()
            }
            R.id.btnRightText -> {
                // A picked city sets cityName, narrows the area popup to that city, sets cityId
                // and removes the four region keys, so no region ids from the previous city are
                // sent.
                PickerUtils.getInstance(this).showCityPickerView2(locationList, object : OnCallback<AreaBean> {
                    override fun callback(t: AreaBean?) {
                        if (t != null) {
                            cityName = t.twoName
                            titleView.tvRightText.text = cityName
                            loadCitys(t.oneId, t.twoId)
                            param["cityId"] = t.twoId ?: ""
                            param.remove("regionOptIdMetroOnline")
                            param.remove("regionOptIdMetroDepots")
                            param.remove("regionOptIdArea")
                            param.remove("regionOptIdAreaStreets")
                            getHouseList(false)
                        }
                    }
                })
            }
        }
    }

    /**
     * 获取楼盘列表
     */
    private fun getHouseList(isLoad: Boolean) {
        // DEF_NUM is static on PageBean, so the page counter is shared beyond this screen;
        // load-more advances it and every other call resets it to 1.
        if (isLoad) {
            ++PageBean.DEF_NUM
        } else {
            PageBean.DEF_NUM = 1
        }
        // type, pageNum and pageSize are written on every request and overwrite any earlier values
        // in param.
        param["type"] = "0"
        param["pageNum"] = PageBean.DEF_NUM.toString()
        param["pageSize"] = "20"
        HttpRequest.send(IHttpManager.request().getHouseList(param), object : MyObservableSubscriber<ResultBean<BaseBean<HouseBean>>>() {
            override fun onSuccess(t: ResultBean<BaseBean<HouseBean>>) {
                // finishRefresh runs on both success and failure, so the refresh or load-more
                // indicator stops either way.
                finishRefresh(refresh)
                if (t.isSuccess) {
                    // A fresh load clears the list only after a successful response, so the old
                    // rows stay visible when it fails.
                    if (!isLoad) {
                        newHouseList.clear()
                    }
                    val data = t.data
                    if (data != null) {
                        if (data.list != null) {
                            newHouseList.addAll(data.list!!)
                        }
                        // Load-more stays on while the loaded count differs from total; with total
                        // 45 the pages give 20, 40 and 45 rows, and it switches off after the
                        // third; a null total keeps it on.
                        if (data.total == null || data.total != newHouseList.size) {
                            refresh?.setEnableLoadMore(true)
                        } else {
                            refresh?.setEnableLoadMore(false)

                        }
                    }
                    newHouseAdapter?.notifyDataSetChanged()
                } else {
                    if (isLoad) {
                        // Undoes the page advance made at the top, so the next load-more asks for
                        // the same page again.
                        --PageBean.DEF_NUM
                    }
                    ToastUtils.showShort(t.msg)
                }

            }

            override fun onFailed(t: String) {
                finishRefresh(refresh)
                if (isLoad) {
                    --PageBean.DEF_NUM
                }
                ToastUtils.showShort(t)
            }

        })
    }

    /**
     * 获取价格选项
     */
    private fun getHouseRentList(priceType: Int) {
        // priceType is captured by the callback, so each response updates the matching price set
        // in popupRange.
        HttpRequest.send(IHttpManager.request().getHouseRentList("3", priceType.toString()), object : MyObservableSubscriber<ResultBean<List<ConditionBean>>>() {
            override fun onSuccess(t: ResultBean<List<ConditionBean>>) {
                if (t.isSuccess) {
                    t.data?.let { popupRange?.updateInfo(priceType, it) }
                } else {
                    ToastUtils.showShort(t.msg)
                }
            }

            override fun onFailed(t: String) {
                ToastUtils.showShort(t)
            }
        })
    }

    /**
     * 获取房型
     */
    private fun getHouseTypeList() {
        HttpRequest.send(IHttpManager.request().getHouseTypeList("3"), object : MyObservableSubscriber<ResultBean<List<ConditionBean>>>() {
            override fun onSuccess(t: ResultBean<List<ConditionBean>>) {
                if (t.isSuccess) {
                    t.data?.let { popupHouseShape?.updateInfo(it) }
                } else {
                    ToastUtils.showShort(t.msg)
                }
            }

            override fun onFailed(t: String) {
                ToastUtils.showShort(t)
            }
        })
    }

    /**
     * 获取筛选
     */
    private fun getHouseScreen() {
        HttpRequest.send(IHttpManager.request().getHouseScreen("3"), object : MyObservableSubscriber<ResultBean<List<ConditionBean>>>() {
            override fun onSuccess(t: ResultBean<List<ConditionBean>>) {
                if (t.isSuccess) {
                    t.data?.let {
                        popupHouseFilter?.updateInfo(it)
                    }
                } else {
                    ToastUtils.showShort(t.msg)
                }
            }

            override fun onFailed(t: String) {
                ToastUtils.showShort(t)
            }
        })
    }


    /**
     * 获取区域、城市
     * @param city 城市id
     */
    private fun getHouseRegion(city: String) {
        // An empty city id loads the full list into locationList for the picker; any other id
        // fills the area popup.
        HttpRequest.send(IHttpManager.request().getHouseRegion(city), object : MyObservableSubscriber<ResultBean<List<AreaBean>>>() {
            override fun onSuccess(t: ResultBean<List<AreaBean>>) {
                if (t.isSuccess) {
                    if (!TextUtils.isEmpty(city)) {
                        t.data?.let {
                            popupLocation?.updateInfo(it)
                        }
                    } else {
                        //获取所有的城市
                        locationList.clear()
                        t.data?.let { locationList.addAll(it) }
                    }
                } else {
                    ToastUtils.showShort(t.msg)
                }
            }

            override fun onFailed(t: String) {
                ToastUtils.showShort(t)
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Receives any List<AreaBean> posted to the default EventBus, on the main thread, and passes
     * it to loadCitys.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(datas: List<AreaBean>?) {
        loadCitys(datas)
    }

    /**
     * A null list leaves the area popup and picker list unchanged.
     */
    private fun loadCitys(datas: List<AreaBean>?) {
        if (datas != null) {
            popupLocation?.updateInfo(datas)
            locationList.clear()
            locationList.addAll(datas)
        }
    }

    /**
     * Finds the province in MyApp.cityList, then its child with cityId, and gives the area popup a
     * one-item list holding that city; with no match the popup keeps its previous list.
     */
    private fun loadCitys(provinceId: String?, cityId: String?) {
        val citys = MyApp.cityList
        if (citys != null) {
            for (item in citys) {
                if (item.id == provinceId) {
                    if (item.sonRegionOptList != null) {
                        for (item2 in item.sonRegionOptList!!) {
                            if (item2.id == cityId) {
                                popupLocation?.updateInfo(listOf(item2))
                            }
                        }
                    }
                }
            }
        }
    }

}
