/*
 * Shows a paged list of rental houses under a five-tab filter bar (location, renting method, rent,
 * filter, sort), each tab opening its own popup. Every popup callback writes or removes its own
 * keys in the shared param map and then reloads page one through getHouseList, so choices from
 * different popups add up into one query. initView builds the two lists, and initData must then
 * create the popups, attach their callbacks and start the option requests, because the tab clicks
 * and the loaders use those popups. The city picker sets cityId and clears the region keys. City
 * lists come from the app cache and from EventBus, and they feed both the location popup and the
 * picker.
 */
package com.obnoria.house.activity.zcwy

import android.content.Intent
import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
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
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import com.obnoria.house.MyApp
import com.obnoria.house.R
import com.obnoria.house.bean.ConditionBean
import com.obnoria.house.bean.HouseBean
import com.obnoria.house.bean.TypeBean
import com.obnoria.house.http.IHttpManager
import com.obnoria.house.popup.PopupFilter
import com.obnoria.house.popup.PopupLocation
import com.obnoria.house.popup.PopupRent
import com.obnoria.house.popup.PopupRentingType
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
import kotlinx.android.synthetic.main.activity_renting.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.math.BigDecimal

class RentingActivity : BaseActivity(), IClickListener {

    /**
     * Null until initData runs; the tab click handler and the loaders use safe calls, so any event
     * before that is silently ignored.
     */
    var popupLocation: PopupLocation? = null//地区
    var popupRentingType: PopupRentingType? = null//方式
    var popupRent: PopupRent? = null//租金
    var popupFilter: PopupFilter? = null//筛选
    /**
     * Uses the same class as popupRent but is a separate instance, so rent and sort keep their own
     * options and callbacks.
     */
    var popupSort: PopupRent? = null//排序
    /**
     * Stays null until a city is picked in onClickView; while it is empty the location tab only
     * shows a toast.
     */
    var cityName: String? = null

    var typeAdapter: BaseNotEmptyRecyclerAdapter<String>? = null
    private var rentingAdapter: BaseRecyclerAdapter<HouseBean>? = null
    /**
     * The order of these labels must match the positions 0–4 handled in the tab click handler: 0
     * location, 1 method, 2 rent, 3 filter, 4 sort.
     */
    var typeList = arrayListOf("位置", "方式", "租金", "筛选", "排序")
    /**
     * -1 means no tab is highlighted; a tap stores that tab's position so the bind code draws it
     * dark with the selected arrow icon.
     */
    var selectIndex: Int = -1
    /**
     * rentingAdapter binds this same list, so the loaders change it in place and then call
     * notifyDataSetChanged instead of passing a new list.
     */
    var rentingList = ArrayList<HouseBean>()

    /**
     * The source list for the city picker; loadCitys replaces it whenever a new city list arrives.
     */
    private val locationList = ArrayList<AreaBean>()
    /**
     * The query sent with every house-list request; each popup only adds or removes its own keys,
     * so earlier choices stay until they are cleared.
     */
    private val param = HashMap<String, String>()

    override fun layoutID(): Int {
        return R.layout.activity_renting
    }

    override fun initView() {
        MyBarUtils.setTitle(this, true, titleView)

        // The guard avoids registering twice, which EventBus rejects; onDestroy unregisters.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        // Five columns, so all five filter tabs fit in one row.
        rvType.layoutManager = GridLayoutManager(this,5)
        rvRenting.layoutManager = LinearLayoutManager(this)
        typeAdapter = BaseNotEmptyRecyclerAdapter(typeList, R.layout.view_renting_type_list, object : BaseNotEmptyRecyclerAdapter.OnBindViewListener<String> {
            override fun onItemViewBinding(itemHolder: BaseNotEmptyRecyclerAdapter<String>.ViewHolder, position: Int) {
                val tvTypeName = itemHolder.itemView.findViewById<TextView>(R.id.tvTypeName)
                val linContent = itemHolder.itemView.findViewById<LinearLayout>(R.id.linContent)
                tvTypeName.text = typeList[position]
                // Each bind checks against selectIndex, so a rebind after notifyDataSetChanged
                // returns the previously selected tab to the grey style.
                if (selectIndex == position){
                    //选中状态
                    tvTypeName.setTextColor(Color.parseColor("#333333"))
                    tvTypeName.setCompoundDrawablesRelativeWithIntrinsicBounds(null,null,ContextCompat.getDrawable(this@RentingActivity,R.drawable.icon_arrow1),null)
                }else{
                    //未选中
                    tvTypeName.setTextColor(Color.parseColor("#999999"))
                    tvTypeName.setCompoundDrawablesRelativeWithIntrinsicBounds(null,null,ContextCompat.getDrawable(this@RentingActivity,R.drawable.icon_arrow2),null)
                }
                linContent.setOnClickListener(object : View.OnClickListener{
                    override fun onClick(view: View?) {
                        // The tab is marked selected even when the popup below does not open, for
                        // example when no city has been chosen yet.
                        selectIndex = position
                        typeAdapter?.notifyDataSetChanged()
                        when (position){
                            0 ->{
                                // Regions depend on the chosen city, so the location popup opens
                                // only after the picker has set cityName.
                                if (TextUtils.isEmpty(cityName)){
                                    ToastUtils.showShort("请选择城市")
                                    return
                                }
                                // The isShowing check stops a second tap from showing a popup that
                                // is already open; every popup is anchored below the vSplit view.
                                if (popupLocation !=null && popupLocation?.isShowing == false){
                                    popupLocation?.showPopupWindow(findViewById<View>(R.id.vSplit))
                                }
                            }
                            1 ->{
                                if (popupRentingType !=null && popupRentingType?.isShowing == false){
                                    popupRentingType?.showPopupWindow(findViewById<View>(R.id.vSplit))
                                }
                            }
                            2 ->{
                                if (popupRent !=null && popupRent?.isShowing == false){
                                    popupRent?.showPopupWindow(findViewById<View>(R.id.vSplit))
                                }
                            }
                            3 ->{
                                if (popupFilter !=null && popupFilter?.isShowing == false){
                                    popupFilter?.showPopupWindow(findViewById<View>(R.id.vSplit))
                                }
                            }
                            4 ->{
                                if (popupSort !=null && popupSort?.isShowing == false){
                                    // The sort instance gets updateInfo(1) before each showing,
                                    // while the rent instance is filled by getHouseRentList with
                                    // updateInfo(0, list).
                                    popupSort?.updateInfo(1)
                                    popupSort?.showPopupWindow(findViewById<View>(R.id.vSplit))
                                }
                            }
                        }
                    }
                })
            }
        })
        rvType.adapter = typeAdapter
        rentingAdapter = BaseRecyclerAdapter(rentingList, R.layout.view_zcwy_renting_list, object : BaseRecyclerAdapter.OnBindViewListener<HouseBean> {
            override fun onItemViewBinding(itemHolder: RecyclerView.ViewHolder, position: Int) {
                val linTag = itemHolder.itemView.findViewById<LinearLayout>(R.id.linTag)
                val rlContent = itemHolder.itemView.findViewById<RelativeLayout>(R.id.rlContent)
                val ivImg = itemHolder.itemView.findViewById<RoundedImageView>(R.id.ivImg)
                val tvPrice = itemHolder.itemView.findViewById<TextView>(R.id.tvPrice)
                val tvName = itemHolder.itemView.findViewById<TextView>(R.id.tvTitleName)
                val tvIntro = itemHolder.itemView.findViewById<TextView>(R.id.tvIntro)
                val houseBean = rentingList[position]
                // Only the first entry returned by splitImgs is loaded, with bg_img_def as the
                // placeholder.
                ImageLoader.showImage(this@RentingActivity, AppUtils.splitImgs(houseBean.img)[0], R.drawable.bg_img_def, ivImg)
                tvName.text = houseBean.name
                // Missing position or village becomes an empty string so the intro line never
                // shows "null" for them; for example position A, village B, type 2室, area 80 gives
                // "A B 2室 80m²".
                val housePosition = houseBean.position ?: ""
                val village = houseBean.village ?: ""
                tvIntro.text = String.format("%s %s %s %sm²", housePosition, village, houseBean.houseType, houseBean.area)
                if (!TextUtils.isEmpty(houseBean.moreTags)) {
                    // The method tag is inserted at index 0 of this list, so the first chip is
                    // always the shared/whole rent label and the other tags follow it.
                    val tagList = AppUtils.splitImgs(houseBean.moreTags)
                    //标签
                    linTag.visibility = View.VISIBLE
                    // Recycled holders still hold the chips from their last house, so they are
                    // removed before new ones are added.
                    linTag.removeAllViews()
                    // way == 1 picks the shared-rent label; null or any other value falls to the
                    // whole-rent label.
                    if (houseBean.way != null && houseBean.way == 1) {
                        //合租
                        tagList.add(0, "合租")
                    } else {
                        //整租
                        tagList.add(0, "整租")
                    }
                    for (k in 0 until tagList.size) {
                        val textView = TextView(this@RentingActivity)
                        textView.textSize = 10f
                        textView.text = tagList[k]
                        textView.maxLines = 1
                        textView.ellipsize = TextUtils.TruncateAt.END
                        // Only the first chip (the method tag) gets the orange or green style;
                        // later tags are grey, e.g. way 1 with two tags gives one orange chip and
                        // two grey ones.
                        if (k == 0) {
                            if (houseBean.way != null && houseBean.way == 1) {
                                //合租
                                textView.setTextColor(ContextCompat.getColor(this@RentingActivity, R.color.orange))
                                textView.setBackgroundResource(R.drawable.bg_arc_yellow_2)
                            } else {
                                //整租
                                textView.setTextColor(ContextCompat.getColor(this@RentingActivity, R.color.green))
                                textView.setBackgroundResource(R.drawable.bg_arc_green_2)
                            }
                        } else {
                            textView.setTextColor(Color.parseColor("#666666"))
                            textView.setBackgroundResource(R.drawable.bg_arc_cc_2)
                        }
                        val rightLayout = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        // The 5dp right margin spaces the chips apart, and the padding keeps the
                        // text off the rounded background edges.
                        rightLayout.setMargins(0, 0, SizeUtils.dp2px(5f), 0)
                        textView.setPadding(SizeUtils.dp2px(5f), 0, SizeUtils.dp2px(5f), 0)
                        textView.layoutParams = rightLayout
                        linTag.addView(textView)
                    }
                } else {
                    // With no extra tags, the row still shows one chip for the renting method,
                    // styled like the first chip above.
                    linTag.visibility = View.VISIBLE
                    linTag.removeAllViews()
                    val textView = TextView(this@RentingActivity)
                    textView.textSize = 10f
                    textView.maxLines = 1
                    textView.ellipsize = TextUtils.TruncateAt.END
                    if (houseBean.way != null && houseBean.way == 1) {
                        //合租
                        textView.text = "合租"
                        textView.setTextColor(ContextCompat.getColor(this@RentingActivity, R.color.orange))
                        textView.setBackgroundResource(R.drawable.bg_arc_yellow_2)
                    } else {
                        //整租
                        textView.text = "整租"
                        textView.setTextColor(ContextCompat.getColor(this@RentingActivity, R.color.green))
                        textView.setBackgroundResource(R.drawable.bg_arc_green_2)
                    }
                    val rightLayout = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    rightLayout.setMargins(0, 0, SizeUtils.dp2px(5f), 0)
                    textView.setPadding(SizeUtils.dp2px(5f), 0, SizeUtils.dp2px(5f), 0)
                    textView.layoutParams = rightLayout
                    linTag.addView(textView)
                }
                val priceAverage = houseBean.priceAverage
                // ROUND_UP rounds away from zero at two decimals, e.g. 2500.001 becomes 2500.01
                // and 1800 becomes 1800.00.
                val format = priceAverage?.setScale(2, BigDecimal.ROUND_UP)
                tvPrice.text = String.format("%s元/月",format)
                // The span end is the length of the formatted number alone, e.g. "2500.00" gives
                // 7, so the red color covers the digits and black_666 the unit suffix.
                AppUtils.setTextColor(tvPrice, 0, String.format("%s",format).length, ContextCompat.getColor(this@RentingActivity, R.color.red), ContextCompat.getColor(this@RentingActivity, R.color.black_666))

                rlContent.setOnClickListener(object : IClickListener {
                    override fun onClickView(view: View?) {
                        // Sends the house id as the "houseId" extra, read from rentingList at the
                        // moment of the tap.
                        startActivity(Intent(this@RentingActivity, RentingDetailActivity::class.java).putExtra("houseId", rentingList[position].id))
                    }
                })
            }
        })
        rvRenting.adapter = rentingAdapter
    }

    override fun initData() {
        // Heights are fractions of the screen height, e.g. on a 1920px screen the location, method
        // and filter popups are 960px and the rent and sort popups 576px.
        popupLocation = PopupLocation(this, 0, (ScreenUtils.getScreenHeight() * 0.5).toInt())
        popupRentingType = PopupRentingType(this, 0, (ScreenUtils.getScreenHeight() * 0.5).toInt())
        popupRent = PopupRent(this,0,(ScreenUtils.getScreenHeight() * 0.3).toInt())
        popupFilter = PopupFilter(this,0,(ScreenUtils.getScreenHeight() * 0.5).toInt())
        popupSort = PopupRent(this,0,(ScreenUtils.getScreenHeight() * 0.3).toInt())

        popupLocation?.setOnCallback(object : OnCallback<HashMap<String, HashMap<String, AreaBean>>>{
            override fun callback(t: HashMap<String, HashMap<String, AreaBean>>?) {
                // Keys are first-level regions and values are maps of chosen second-level entries;
                // an empty or null map clears all four region keys further down.
                if (t !=null && !t.isEmpty()){
                    var oneRegion : String = ""
                    var twoRegion : String = ""
                    for (entry in t.entries) {
                        oneRegion = entry.key
                        // A "不限" first-level key adds no ids and resets oneRegion, so after the
                        // loop oneRegion holds the last key visited, or empty if that key was
                        // "不限".
                        if (oneRegion == "不限"){
                            oneRegion = ""
                            continue
                        }
                        val entryValue = entry.value
                        for (entry1 in entryValue.entries) {
                            val value = entry1.value
                            // Second-level ids from every first-level entry are joined with
                            // commas; "不限" entries are left out.
                            if (value.id != "不限") {
                                twoRegion += value.id + ","
                            }
                        }
                    }
                    // With no second-level ids, only the first-level key is sent, and both
                    // second-level keys are removed so a narrower earlier choice does not linger.
                    if (TextUtils.isEmpty(twoRegion)){
                        if (TextUtils.isEmpty(oneRegion)){
                            param.remove("regionOptIdMetroOnline")
                            param.remove("regionOptIdArea")
                        }else{
                            // type 1 on the popup selects the metro keys (line and stations); any
                            // other value selects the area keys (area and streets). The other pair
                            // is always removed so only one mode is sent.
                            if (popupLocation != null && popupLocation?.type == 1){
                                param["regionOptIdMetroOnline"] = oneRegion
                                param.remove("regionOptIdArea")
                            }else{
                                param["regionOptIdArea"] = oneRegion
                                param.remove("regionOptIdMetroOnline")
                            }
                        }
                        param.remove("regionOptIdMetroDepots")
                        param.remove("regionOptIdAreaStreets")
                    }else{
                        // Drops the trailing comma, e.g. "12,15," becomes "12,15".
                        twoRegion = twoRegion.substring(0, twoRegion.length - 1)
                        if (popupLocation != null && popupLocation?.type == 1){
                            param["regionOptIdMetroOnline"] = oneRegion
                            param["regionOptIdMetroDepots"] = twoRegion
                            param.remove("regionOptIdArea")
                            param.remove("regionOptIdAreaStreets")
                        }else{
                            param["regionOptIdArea"] = oneRegion
                            param["regionOptIdAreaStreets"] = twoRegion
                            param.remove("regionOptIdMetroOnline")
                            param.remove("regionOptIdMetroDepots")
                        }
                    }
                }else{
                    param.remove("regionOptIdMetroOnline")
                    param.remove("regionOptIdMetroDepots")
                    param.remove("regionOptIdArea")
                    param.remove("regionOptIdAreaStreets")
                }
                LogUtils.e("===区域id==" + param["regionOptIdArea"] + ",====" + param["regionOptIdAreaStreets"])
                getHouseList(false)
            }
        })
        popupRentingType?.setOnCallback(object : OnCallback<HashMap<String, TypeBean>>{
            override fun callback(t: HashMap<String, TypeBean>?) {
                // Chosen method ids are joined the same way, e.g. ids 3 and 5 give houseTypeIds
                // "3,5"; if only "不限" was chosen, the key is removed.
                if (t !=null && !t.isEmpty()){
                    var ids : String = ""
                    for (entry in t.entries) {
                        val value = entry.value
                        if (value.id != "不限") {
                            ids += value.id + ","
                        }
                    }
                    if (!TextUtils.isEmpty(ids)) {
                        LogUtils.e("====选择的id===" + ids.substring(0, ids.length - 1))
                        param["houseTypeIds"] = ids.substring(0, ids.length - 1)
                    }else{
                        param.remove("houseTypeIds")
                    }
                }else{
                    param.remove("houseTypeIds")
                }
                getHouseList(false)
            }
        })
        popupRent?.setOnCallback(object : OnCallback<ConditionBean>{
            override fun callback(t: ConditionBean?) {
                if (t !=null){
                    // The price is split on "-", e.g. "1000-2000" sets minPrice 1000, maxPrice
                    // 2000 and typePrice "1"; a value with no dash leaves the price keys
                    // unchanged.
                    val price = t.price
                    if (price !=null){
                        //价格
                        val split = price.split("-")
                        if (split.size >=2){
                            param["minPrice"] = split[0]
                            param["maxPrice"] = split[1]
                            param["typePrice"] = "1"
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
        popupFilter?.setOnCallback(object :OnCallback<Map<String, TypeBean>>{
            override fun callback(t: Map<String, TypeBean>?) {
                // Same joining as the method popup, written to houseScreenIds.
                if (t !=null && !t.isEmpty()){
                    var ids : String = ""
                    for (entry in t) {
                        val value = entry.value
                        if (value.id != "不限") {
                            ids += value.id + ","
                        }
                    }
                    if (!TextUtils.isEmpty(ids)) {
                        LogUtils.e("====选择的id===" + ids.substring(0, ids.length - 1))
                        param["houseScreenIds"] = ids.substring(0, ids.length - 1)
                    }else{
                        param.remove("houseScreenIds")
                    }
                }else{
                    param.remove("houseScreenIds")
                }
                getHouseList(false)
            }
        })
        popupSort?.setOnCallback(object :OnCallback<ConditionBean>{
            override fun callback(t: ConditionBean?) {
                if (t !=null){
                    // Sort id "0" removes orderBy, so the server uses its default order; any other
                    // id is sent as is.
                    if (t.id == "0") {
                        param.remove("orderBy")
                    }else{
                        param["orderBy"] = t.id ?: "0"
                    }
                }else{
                    param.remove("orderBy")
                }
                getHouseList(false)
            }
        })

        // Load-more stays off until the first response shows that more rows exist; getHouseList
        // turns it on.
        refresh.setEnableLoadMore(false)
        refresh.setOnRefreshListener(object : OnRefreshListener{
            override fun onRefresh(it: RefreshLayout) {
                getHouseList(false)
            }
        })
        refresh.setOnLoadMoreListener(object : OnLoadMoreListener{
            override fun onLoadMore(it: RefreshLayout) {
                getHouseList(true)
            }
        })
        // Fills the popup and picker from the app-level city cache at once; a newer list can
        // arrive later through onMessageEvent.
        loadCitys(MyApp.cityList)
        // The three option loaders below run independently of the list request; until they answer,
        // their popups have no options.
        getHouseList(false)
        getHouseTypeList()
        getHouseRentList()
        getHouseScreen()

        titleView.btnBack.setOnClickListener(this)
        titleView.btnRightText.setOnClickListener(this)
    }

    override fun onClickView(v: View?) {
        when(v?.id){
            R.id.btnRightText ->{
                //开通城市选择
                PickerUtils.getInstance(this).showCityPickerView2(locationList, object : OnCallback<AreaBean> {
                    override fun callback(areaBean: AreaBean?) {
                        if (areaBean !=null){
                            cityName = areaBean.twoName
                            titleView.tvRightText.text = cityName
                            // Restricts the location popup to the chosen city's own region tree.
                            loadCitys(areaBean.oneId, areaBean.twoId)
                            // Region ids belong to the previous city, so all four region keys are
                            // dropped before the reload.
                            param["cityId"] = areaBean.twoId ?: ""
                            param.remove("regionOptIdMetroOnline")
                            param.remove("regionOptIdMetroDepots")
                            param.remove("regionOptIdArea")
                            param.remove("regionOptIdAreaStreets")
                            getHouseList(false)
                        }
                    }
                })
            }
            R.id.btnBack ->{
                finish()
            }
        }
    }

    private fun getHouseList(isLoad: Boolean) {
        // The page counter is held on PageBean, not on this activity; load-more advances it and a
        // refresh resets it to 1.
        if (isLoad) {
            PageBean.DEF_NUM++
        } else {
            PageBean.DEF_NUM = 1
        }
        // type, pageNum and pageSize are written into param again on each call, so they always
        // reflect the current page.
        param.put("type", "2")
        param.put("pageNum", "" + PageBean.DEF_NUM)
        param.put("pageSize", "20")
        HttpRequest.send(IHttpManager.request().getHouseList(param), object : MyObservableSubscriber<ResultBean<BaseBean<HouseBean>>>() {
            override fun onSuccess(resultBean: ResultBean<BaseBean<HouseBean>>) {
                // Called on both success and failure so the pull-to-refresh or load-more animation
                // always stops.
                finishRefresh(refresh)
                if (resultBean.isSuccess) {
                    // A refresh replaces the list; a load-more appends the next page to it.
                    if (!isLoad) {
                        rentingList.clear()
                    }
                    resultBean.data?.apply {
                        this.list?.apply {
                            rentingList.addAll(this)
                        }
                        // Load-more stays on while the rows held differ from the server's total or
                        // the total is missing, e.g. total 45 with 20 rows stays on, and with 45
                        // rows it turns off.
                        if (this.total == null || this.total != rentingList.size) {
                            refresh?.setEnableLoadMore(true)
                        } else {
                            refresh?.setEnableLoadMore(false)
                        }
                    }
                    rentingAdapter?.notifyDataSetChanged()
                } else {
                    if (isLoad) {
                        // Undoes the increment made for this failed page, so the next load-more
                        // asks for the same page again.
                        PageBean.DEF_NUM--
                    }
                    ToastUtils.showShort(resultBean.msg)
                }
            }

            override fun onFailed(errorMsg: String?) {
                finishRefresh(refresh)
                if (isLoad) {
                    PageBean.DEF_NUM--
                }
                ToastUtils.showShort(errorMsg)
            }
        })
    }

    private fun getHouseTypeList() {
        // Fills the method popup with its options; on failure only a toast is shown and the popup
        // stays empty.
        HttpRequest.send(IHttpManager.request().getHouseTypeList("1"), object :  MyObservableSubscriber<ResultBean<List<ConditionBean>>>(){
            override fun onSuccess(resultBean: ResultBean<List<ConditionBean>>) {
                if (resultBean.isSuccess) {
                    resultBean.data?.apply {
                        popupRentingType?.updateInfo(this)
                    }
                } else {
                    ToastUtils.showShort(resultBean.msg)
                }
            }

            override fun onFailed(errorMsg: String?) {
                ToastUtils.showShort(errorMsg)
            }
        })
    }

    private fun getHouseRentList() {
        HttpRequest.send(IHttpManager.request().getHouseRentList("1",null), object : MyObservableSubscriber<ResultBean<List<ConditionBean>>>() {
            override fun onSuccess(resultBean: ResultBean<List<ConditionBean>>) {
                if (resultBean.isSuccess) {
                    resultBean.data?.apply {
                        // Fills the rent popup; the sort popup is configured separately through
                        // updateInfo(1) when its tab is tapped.
                        popupRent?.updateInfo(0, this)
                    }
                } else {
                    ToastUtils.showShort(resultBean.msg)
                }
            }

            override fun onFailed(errorMsg: String?) {
                ToastUtils.showShort(errorMsg)
            }
        })
    }

    private fun getHouseScreen() {
        // Fills the filter popup; errors are only shown as a toast.
        HttpRequest.send(IHttpManager.request().getHouseScreen("1"), object : MyObservableSubscriber<ResultBean<List<ConditionBean>>>() {
            override fun onSuccess(resultBean: ResultBean<List<ConditionBean>>) {
                if (resultBean.isSuccess) {
                    resultBean.data?.apply {
                        popupFilter?.updateInfo(this)
                    }
                } else {
                    ToastUtils.showShort(resultBean.msg)
                }
            }

            override fun onFailed(errorMsg: String?) {
                ToastUtils.showShort(errorMsg)
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Runs on the main thread, so an updated city list posted from elsewhere can refresh the popup
     * and picker directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(areaBeans: List<AreaBean>?) {
        loadCitys(areaBeans)
    }

    private fun loadCitys(areaBeans: List<AreaBean>?){
        // A null list is ignored, so the popup and picker keep the last list they had.
        if (areaBeans !=null){
            popupLocation?.updateInfo(areaBeans)
            locationList.clear()
            locationList.addAll(areaBeans)
        }
    }

    /**
     * Finds the province by provinceCode. If cityCode is among its children, the popup gets that
     * city, whose regions it shows.
     */
    private fun loadCitys(provinceCode: String?, cityCode: String?) {
        val cityList = MyApp.cityList
        if (cityList != null) {
            for (bean in cityList) {
                if (bean.id == provinceCode) {
                    bean.sonRegionOptList?.apply {
                        for (bean1 in this) {
                            if (bean1.id == cityCode) {
                                // The popup gets a one-element list holding just that city; if no
                                // province or city matches, the popup keeps its previous content.
                                popupLocation?.updateInfo(listOf(bean1))
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * On success with a non-empty city name the regions go to the location popup; with no city
     * name they replace the picker list instead.
     */
    private inner class HouseRegionSubscriber(private val city: String?) : MyObservableSubscriber<ResultBean<List<AreaBean>>>() {
        override fun onSuccess(resultBean: ResultBean<List<AreaBean>>) {
            if (resultBean.isSuccess) {
                if (!TextUtils.isEmpty(city)) {
                    resultBean.data?.apply {
                        popupLocation?.updateInfo(this)
                    }
                } else {
                    locationList.clear()
                    resultBean.data?.apply {
                        locationList.addAll(this)
                    }
                }
            } else {
                ToastUtils.showShort(resultBean.msg)
            }
        }

        override fun onFailed(errorMsg: String?) {
            ToastUtils.showShort(errorMsg)
        }
    }

    /**
     * Opens the detail screen without a houseId extra, unlike the row click handler in the list
     * adapter.
     */
    private inner class DetailStartListener : IClickListener {
        override fun onClickView(view: View?) {
            startActivity(Intent(this@RentingActivity, RentingDetailActivity::class.java))
        }
    }
}
