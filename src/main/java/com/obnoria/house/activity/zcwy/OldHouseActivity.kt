/*
 * Shows a paged list of second-hand houses with five filter popups (region, price, layout, filter,
 * sort), opened from a row of tabs. Each popup's callback writes or removes its own keys in the
 * shared param map and then reloads page one through getHouseList. getHouseList adds the paging
 * keys and sends the whole map as the query. The city picker in the title bar sets cityId, clears
 * the region keys and narrows the region popup to the chosen city. Price, layout and filter
 * options are fetched in initData and pushed into their popups, and region data comes from
 * MyApp.cityList or an EventBus event.
 */
package com.obnoria.house.activity.zcwy

import android.content.Intent
import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ScreenUtils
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
import com.obnoria.house.popup.PopupHouseFilter
import com.obnoria.house.popup.PopupHouseShape
import com.obnoria.house.popup.PopupLocation
import com.obnoria.house.popup.PopupPriceRange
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

import kotlinx.android.synthetic.main.activity_old_house.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 二手房活动类
 */
class OldHouseActivity : BaseActivity(), IClickListener {
    /**
     * Created in initData and opened by tab 0; its callback fills the four regionOpt* keys of
     * param.
     */
    var popupLocation: PopupLocation? = null
    var popupPriceRange: PopupPriceRange? = null
    var popupHouseShape: PopupHouseShape? = null
    var popupHouseFilter: PopupHouseFilter? = null
    /**
     * Built from PopupRent but opened here by the sort tab; updateInfo(2) is called on it each
     * time before it shows.
     */
    var popupSort: PopupRent? = null
    private var oldHouseAdapter: BaseRecyclerAdapter<HouseBean>? = null
    var typeAdapter: BaseNotEmptyRecyclerAdapter<String>? = null
    /**
     * The order must match the position cases in TypeBinder, which open the region, price, layout,
     * filter and sort popups for positions 0 to 4.
     */
    var typeList = arrayListOf("区域", "价格", "房型", "筛选", "排序")
    /**
     * Index of the last tapped tab, which is drawn in dark text with icon_arrow1; -1 matches no
     * position, so every tab starts grey.
     */
    var selectIndex = -1
    /**
     * Backing list of the house adapter; a refresh replaces its contents, and load-more appends to
     * them.
     */
    var oldHouseList = ArrayList<HouseBean>()
    /**
     * Region tree offered by the city picker; loadCitys(list) replaces its contents.
     */
    private var locationList = ArrayList<AreaBean>()
    /**
     * Set only from the city picker; the region tab refuses to open while it is empty.
     */
    var cityName: String? = null
    /**
     * Query for getHouseList, kept across requests. Each popup owns its own keys (regionOpt*,
     * minPrice/maxPrice/typePrice, houseTypeIds, houseScreenIds, orderBy), and a cleared selection
     * removes those keys instead of storing empty values, so the filter drops out of the query.
     */
    private val param = HashMap<String, String>()
    override fun onClick(view: View?) {
        super.onClick(view)
    }
    override fun initView() {
        // EventBus throws if the same subscriber registers twice, so registration is guarded;
        // onDestroy unregisters.
        MyBarUtils.setTitle(this@OldHouseActivity, true, titleView)
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        // Five columns so all five tabs sit on one row.
        rvType.layoutManager = GridLayoutManager(this, 5)
        rvHouse.layoutManager = LinearLayoutManager(this)
        typeAdapter = BaseNotEmptyRecyclerAdapter(
            typeList, R.layout.view_renting_type_list,
            TypeBinder()
        )
        rvType.adapter = typeAdapter
        oldHouseAdapter = BaseRecyclerAdapter(
            oldHouseList, R.layout.view_zcwy_old_house_list,
            HouseBinder()
        )
        rvHouse.adapter = oldHouseAdapter
    }

    override fun initData() {
        // Popup heights are fractions of the screen height; on a 2000 px screen this popup gets
        // 1000 px and the layout popup gets 600 px.
        popupLocation = PopupLocation(
            this@OldHouseActivity, 0,
            (ScreenUtils.getScreenHeight() * 0.5).toInt()
        )
        popupPriceRange = PopupPriceRange(
            this@OldHouseActivity, 0,
            (ScreenUtils.getScreenHeight() * 0.5).toInt()
        )
        popupHouseShape = PopupHouseShape(
            this@OldHouseActivity, 0,
            (ScreenUtils.getScreenHeight() * 0.3).toInt()
        )
        popupHouseFilter = PopupHouseFilter(
            this@OldHouseActivity, 0,
            (ScreenUtils.getScreenHeight() * 0.6).toInt()
        )
        popupSort = PopupRent(
            this@OldHouseActivity, 0,
            (ScreenUtils.getScreenHeight() * 0.5).toInt()
        )
        // The selection maps each top-level key to its chosen child beans. Example with type not
        // 1: {"A": {x: id "s1", y: id "s2"}} gives areaId "A" and streetId "s1,s2," (trimmed to
        // "s1,s2"), so regionOptIdArea=A and regionOptIdAreaStreets=s1,s2, and both Metro keys are
        // removed.
        popupLocation?.setOnCallback(object : OnCallback<HashMap<String, HashMap<String, AreaBean>>> {
            override fun callback(t: HashMap<String, HashMap<String, AreaBean>>?) {
                if (t != null) {
                    if (!t.isEmpty()) {
                        var areaId = ""
                        var streetId = ""
                        // areaId keeps the key of the last entry visited, while street ids from
                        // every entry accumulate, each followed by a comma.
                        for (entry in t) {
                            areaId = entry.key
                            // A "不限" key clears areaId and contributes no children.
                            if (areaId == "不限") {
                                areaId = ""
                            } else {
                                val map: HashMap<String, AreaBean> = entry.value
                                for (details in map) {
                                    val areaBean = details.value
                                    // Children whose id is "不限" are skipped, so picking only that
                                    // child leaves streetId empty.
                                    if (areaBean.id != "不限") {
                                        streetId += areaBean.id + ","
                                    }
                                }
                            }
                        }
                        // With no street ids only the top-level id is sent. popupLocation.type
                        // decides whether it goes to the Metro key or the Area key. The other
                        // top-level key and both child keys are removed, so the two modes are not
                        // sent together.
                        if (TextUtils.isEmpty(streetId)) {
                            if (TextUtils.isEmpty(areaId)) {
                                param.remove("regionOptIdMetroOnline")
                                param.remove("regionOptIdArea")
                            } else {
                                if (popupLocation?.type==1){
                                    param["regionOptIdMetroOnline"] = areaId
                                    param.remove("regionOptIdArea")
                                }else{
                                    param["regionOptIdArea"] = areaId
                                    param.remove("regionOptIdMetroOnline")
                                }
                            }
                            param.remove("regionOptIdMetroDepots")
                            param.remove("regionOptIdAreaStreets")
                        } else {
                            // Drops the trailing comma left by the loop.
                            streetId = streetId.substring(0, streetId.length - 1)
                            if (popupLocation?.type==1){
                                param["regionOptIdMetroOnline"] = areaId
                                param["regionOptIdMetroDepots"] = streetId
                                param.remove("regionOptIdArea")
                                param.remove("regionOptIdAreaStreets")
                            }else{
                                param["regionOptIdArea"] = areaId
                                param["regionOptIdAreaStreets"] = streetId
                                param.remove("regionOptIdMetroOnline")
                                param.remove("regionOptIdMetroDepots")
                            }
                        }
                    } else {
                        param.remove("regionOptIdMetroOnline")
                        param.remove("regionOptIdMetroDepots")
                        param.remove("regionOptIdArea")
                        param.remove("regionOptIdAreaStreets")
                    }
                }else{
                    param.remove("regionOptIdMetroOnline")
                    param.remove("regionOptIdMetroDepots")
                    param.remove("regionOptIdArea")
                    param.remove("regionOptIdAreaStreets")
                }
                LogUtils.e("===区域id==" + param["regionOptIdArea"] + ",====" + param["regionOptIdAreaStreets"])
                // Every region change, including a cleared or null selection, reloads from page
                // one.
                getHouseList(false)
            }
        })
        // A price such as "100-200" becomes minPrice=100 and maxPrice=200 with typePrice set; only
        // a value that splits into at least two parts writes these keys. A null bean removes all
        // three.
        popupPriceRange?.setOnCallback(object : OnCallback<ConditionBean> {
            override fun callback(t: ConditionBean?) {
                if (t != null) {
                    var price = t.price
                    if (price != null) {
                        val split = price.split("-")
                        if (split.size >= 2) {
                            param["minPrice"] = split[0]
                            param["maxPrice"] = split[1]
                            param["typePrice"] = "2"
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
        // Ids of the chosen layouts are joined with commas, skipping "不限"; ids 3 and 5 give
        // houseTypeIds="3,5". An empty, null or only-"不限" selection removes the key.
        popupHouseShape?.setOnCallback(object : OnCallback<Map<String, ConditionBean>> {
            override fun callback(t: Map<String, ConditionBean>?) {
                if (t != null) {
                    if (!t.isEmpty()) {
                        var id = ""
                        for (entry in t) {
                            val conditionBean: ConditionBean = entry.value
                            if (conditionBean.id != "不限") {
                                id += conditionBean.id + ","
                            }
                        }
                        if (!TextUtils.isEmpty(id)) {
                            LogUtils.e("====选择的id===" + id.substring(0, id.length - 1))
                            param["houseTypeIds"] = id.substring(0, id.length - 1)
                        } else {
                            param.remove("houseTypeIds")
                        }
                    } else {
                        param.remove("houseTypeIds")
                    }
                } else {
                    param.remove("houseTypeIds")
                }
                getHouseList(false)
            }
        })
        // Same joining as the layout callback, but the result goes to houseScreenIds.
        popupHouseFilter?.setOnCallback(object : OnCallback<Map<String, TypeBean>> {
            override fun callback(t: Map<String, TypeBean>?) {
                if (t != null) {
                    if (!t.isEmpty()) {
                        var id = ""
                        for (entry in t) {
                            val typeBean: TypeBean = entry.value
                            if (typeBean.id != "不限") {
                                id += typeBean.id + ","
                            }
                        }
                        if (!TextUtils.isEmpty(id)) {
                            LogUtils.e("====选择的id===" + id.substring(0, id.length - 1))
                            param["houseScreenIds"] = id.substring(0, id.length - 1)
                        } else {
                            param.remove("houseScreenIds")
                        }
                    } else {
                        param.remove("houseScreenIds")
                    }
                } else {
                    param.remove("houseScreenIds")
                }
                getHouseList(false)
            }
        })
        // Id "0" and a null bean both remove orderBy; a bean whose id is null stores "0".
        popupSort?.setOnCallback(object : OnCallback<ConditionBean> {
            override fun callback(t: ConditionBean?) {
                if (t != null) {
                    if (t.id == "0") {
                        param.remove("orderBy")
                    } else {
                        param["orderBy"] = t.id ?: "0"
                    }
                } else {
                    param.remove("orderBy")
                }
                getHouseList(false)
            }
        })
        // Load-more stays off until a response shows that more rows exist than are loaded.
        refresh.setEnableLoadMore(false)
        refresh.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                getHouseList(false)
            }
        })
        refresh.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore(refreshLayout: RefreshLayout) {
                getHouseList(true)
            }
        })
        // Requests page one with the current params; the three option requests below fill their
        // popups independently of it.
        getHouseList(false)
        // Seeds the region popup and the picker list from the app-wide city list; a null list is
        // ignored.
        loadCitys(MyApp.cityList)
        getHouseRentList()
        getHouseTypeList()
        getHouseScreen()
        titleView.btnBack.setOnClickListener(this)
        titleView.btnRightText.setOnClickListener(this)
    }

    /**
     * Back closes the screen; the right-hand title text opens the city picker over locationList.
     */
    override fun onClickView(view: View?) {
        when (view?.id) {
            R.id.btnBack -> {
                finish()
            }
            R.id.btnRightText -> {
                PickerUtils.getInstance(this)
                    .showCityPickerView2(locationList, object : OnCallback<AreaBean> {
                        override fun callback(t: AreaBean?) {
                            if (t != null) {
                                // Region ids belong to the previous city, so all four region keys
                                // are dropped. The popup is narrowed to the new city's regions
                                // before page one is fetched.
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
     * The page number lives in PageBean.DEF_NUM, which this method writes directly. A refresh
     * resets it to 1 and load-more increments it. A failed or unsuccessful load-more decrements it
     * again, so the next attempt asks for the same page. type, pageNum and pageSize are rewritten
     * on every call, on top of whatever filter keys param holds.
     */
    private fun getHouseList(isLoad:Boolean) {
        if (isLoad) {
            PageBean.DEF_NUM += 1;
        }else{
            PageBean.DEF_NUM = 1;
        }
        param["type"] = "1"
        param["pageNum"] = PageBean.DEF_NUM.toString() + ""
        param["pageSize"] = "20"
        HttpRequest.send(
            IHttpManager.request().getHouseList(param),
            object : MyObservableSubscriber<ResultBean<BaseBean<HouseBean>>>() {
                override fun onSuccess(t: ResultBean<BaseBean<HouseBean>>) {
                    // Finishing the refresh first stops the indicator whether or not the server
                    // reports success.
                    finishRefresh(refresh)
                    if (t.isSuccess) {
                        // Only a refresh clears the list; a load-more keeps earlier rows.
                        if (!isLoad) {
                            oldHouseList.clear()
                        }
                        var data = t.data
                        if (data != null) {
                            var list = data.list
                            if (list != null) {
                                oldHouseList.addAll(list)
                            }
                            // Load-more turns off when the server total equals the loaded count.
                            // Example: total 45 with pages of 20 gives 20, 40, then 45 rows, so
                            // load-more stays on twice and turns off after the third page. A
                            // missing total keeps it on.
                            val total = data.total
                            if (total != null && total == oldHouseList.size) {
                                refresh?.setEnableLoadMore(false)
                            } else {
                                refresh?.setEnableLoadMore(true)
                            }
                        }
                        oldHouseAdapter?.notifyDataSetChanged()
                    } else {
                        if (isLoad) {
                            PageBean.DEF_NUM -= 1
                        }
                        ToastUtils.showShort(t.msg)
                    }
                }
                override fun onFailed(t: String?) {
                    finishRefresh(refresh)
                    if (isLoad) {
                        PageBean.DEF_NUM -= 1
                    }
                    ToastUtils.showShort(t)
                }
            })
    }

    //租金价格
    private fun getHouseRentList() {
        // Fetches price options and hands a non-null list to the price popup; on error only a
        // toast is shown, and the popup keeps what it had.
        HttpRequest.send(
            IHttpManager.request().getHouseRentList("2", null),
            object : MyObservableSubscriber<ResultBean<List<ConditionBean>>>() {
                override fun onSuccess(t: ResultBean<List<ConditionBean>>) {
                    if (t.isSuccess) {
                        t.data?.apply {
                            popupPriceRange?.updateInfo(this)
                        }
                    } else {
                        ToastUtils.showShort(t.msg)
                    }
                }

                override fun onFailed(t: String?) {
                    ToastUtils.showShort(t)
                }
            })
    }

    //获取房屋户型
    private fun getHouseTypeList() {
        // Same pattern as the price request, feeding the layout popup.
        HttpRequest.send(
            IHttpManager.request().getHouseTypeList("2"),
            object : MyObservableSubscriber<ResultBean<List<ConditionBean>>>() {
                override fun onSuccess(t: ResultBean<List<ConditionBean>>) {
                    if (t.isSuccess) {
                        t.data?.apply {
                            popupHouseShape?.updateInfo(this)
                        }
                    } else {
                        ToastUtils.showShort(t.msg)
                    }
                }

                override fun onFailed(t: String?) {
                    ToastUtils.showShort(t)
                }
            })
    }

    //获取房屋筛选
    private fun getHouseScreen() {
        // Same pattern again, feeding the filter popup.
        HttpRequest.send(
            IHttpManager.request().getHouseScreen("2"),
            object : MyObservableSubscriber<ResultBean<List<ConditionBean>>>() {
                override fun onSuccess(t: ResultBean<List<ConditionBean>>) {
                    if (t.isSuccess) {
                        t.data?.apply {
                            popupHouseFilter?.updateInfo(this)
                        }
                    } else {
                        ToastUtils.showShort(t.msg)
                    }
                }

                override fun onFailed(t: String?) {
                    ToastUtils.showShort(t)
                }
            })
    }

    /**
     * Binds one house row from oldHouseList at the adapter position; this is the same list handed
     * to the adapter, so rows change once notifyDataSetChanged redraws them.
     */
    private inner class HouseBinder : BaseRecyclerAdapter.OnBindViewListener<HouseBean> {
        override fun onItemViewBinding(viewHolder: RecyclerView.ViewHolder, index: Int) {
            val linTag: LinearLayout = viewHolder.itemView.findViewById(R.id.linTag)
            val rlContent: RelativeLayout = viewHolder.itemView.findViewById(R.id.rlContent)
            val tvPriceUnit = viewHolder.itemView.findViewById<TextView>(R.id.tvPrice)
            val ivTag = viewHolder.itemView.findViewById<RoundedImageView>(R.id.ivTag)
            val tvTitle = viewHolder.itemView.findViewById<TextView>(R.id.tvTitleName)
            val tvIntro = viewHolder.itemView.findViewById<TextView>(R.id.tvIntro)
            val bean = oldHouseList[index]
            // Only the first entry of the split img value is shown, with bg_img_def passed as the
            // default drawable.
            ImageLoader.showImage(
                this@OldHouseActivity,
                AppUtils.splitImgs(bean.img)[0], R.drawable.bg_img_def, ivTag
            )
            tvTitle.text = bean.name ?: ""
            // Joins position, village, layout and area with spaces and ends with m²; a null
            // position or village becomes an empty string.
            tvIntro?.text = String.format(
                "%s %s %s %sm²",
                bean.position ?: "", bean.village ?: "",
                bean.houseType, bean.area
            )
            // The total price is rounded up to two decimals, so 123.451 becomes 123.46 and is
            // shown as "123.46万". The range passed to setTextColor ends at the length of the
            // number alone (6 here), so it excludes the 万 unit.
            val priceTotal = bean.priceTotal?.setScale(2, RoundingMode.UP)
            tvPriceUnit?.text = String.format("%s万", priceTotal)
            AppUtils.setTextColor(
                tvPriceUnit, 0,
                String.format("%s", priceTotal).length, ContextCompat.getColor(
                    this@OldHouseActivity,
                    R.color.red
                ), ContextCompat.getColor(this@OldHouseActivity, R.color.black_666)
            )
            // The detail screen gets the tapped row's house id as the houseId extra, read from
            // oldHouseList when the tap happens.
            rlContent?.setOnClickListener(object : IClickListener {
                override fun onClick(v: View?) {
                    super.onClick(v)
                }

                override fun onClickView(v: View?) {
                    startActivity(Intent(this@OldHouseActivity, OldHouseDetailActivity::class.java)
                        .putExtra("houseId",oldHouseList[index].id))
                }
            })
        }

        /**
         * Opens the detail screen without any houseId extra.
         */
        private inner class DetailClickListener : IClickListener {
            override fun onClick(v: View?) {
                super.onClick(v)
            }

            override fun onClickView(v: View?) {
                startActivity(Intent(this@OldHouseActivity, OldHouseDetailActivity::class.java))
            }
        }
    }

    /**
     * Draws each tab label and highlights the one at selectIndex. A tap records the selection,
     * redraws all tabs and opens the matching popup anchored at vSplit, unless that popup is
     * already showing.
     */
    private inner class TypeBinder : BaseNotEmptyRecyclerAdapter.OnBindViewListener<String> {
        override fun onItemViewBinding(viewHolder: BaseNotEmptyRecyclerAdapter<String>.ViewHolder, position: Int) {
            val tvTypeName: TextView = viewHolder.itemView.findViewById(R.id.tvTypeName)
            val linContent: LinearLayout = viewHolder.itemView.findViewById(R.id.linContent)
            tvTypeName?.text = typeList[position]
            if (selectIndex == position) {
                tvTypeName?.setTextColor(Color.parseColor("#333333"))
                tvTypeName?.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    null, null, ContextCompat.getDrawable(
                        this@OldHouseActivity,
                        R.drawable.icon_arrow1
                    ), null
                )
            } else {
                tvTypeName?.setTextColor(Color.parseColor("#999999"))
                tvTypeName?.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    null, null, ContextCompat.getDrawable(
                        this@OldHouseActivity,
                        R.drawable.icon_arrow2
                    ), null
                )
            }
            linContent?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // The selection is recorded and the tabs are redrawn before any check, so a
                    // refused region tap still highlights the region tab.
                    selectIndex = position
                    typeAdapter?.notifyDataSetChanged()
                    when (position) {
                        0 -> {
                            // Region choices depend on a picked city, so this tab needs cityName
                            // first.
                            if (TextUtils.isEmpty(cityName)) {
                                ToastUtils.showShort("请选择城市")
                                return
                            }
                            if (popupLocation != null && !popupLocation?.isShowing!!) {
                                popupLocation?.showPopupWindow(findViewById(R.id.vSplit))
                            }
                        }
                        1 -> {
                            if (popupPriceRange != null && !popupPriceRange?.isShowing!!) {
                                popupPriceRange?.showPopupWindow(findViewById(R.id.vSplit))
                            }
                        }
                        2 -> {
                            if (popupHouseShape != null && !popupHouseShape?.isShowing!!) {
                                popupHouseShape?.showPopupWindow(findViewById(R.id.vSplit))
                            }
                        }
                        3 -> {
                            if (popupHouseFilter != null && !popupHouseFilter?.isShowing!!) {
                                popupHouseFilter?.showPopupWindow(findViewById(R.id.vSplit))
                            }
                        }
                        4 -> {
                            if (popupSort != null && !popupSort?.isShowing!!) {
                                // The sort popup gets updateInfo(2) before every show.
                                popupSort?.updateInfo(2)
                                popupSort?.showPopupWindow(findViewById(R.id.vSplit))
                            }
                        }
                    }
                }
            })
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Matches the registration in initView, so EventBus drops its reference to the finished
        // activity.
        EventBus.getDefault().unregister(this)
    }

    /**
     * Receives region lists posted on EventBus; they arrive on the main thread because the handler
     * updates the popup and the picker list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(list: List<AreaBean>) {
        loadCitys(list)
    }

    /**
     * Pushes the whole list into the region popup and refills locationList with its entries; a
     * null list is ignored, so earlier data stays.
     */
    private fun loadCitys(datas: List<AreaBean>?) {
        if (datas != null) {
            popupLocation?.updateInfo(datas)
            locationList.clear()
            locationList.addAll(datas)
        }
    }

    /**
     * The popup is updated only when cityId is found among the children of provinceId. It is given
     * that city, whose regions it shows.
     */
    private fun loadCitys(provinceId: String?, cityId: String?) {
        // Ids are compared with Kotlin ==, so a null provinceId or cityId only matches beans whose
        // id is also null.
        MyApp.cityList?.apply {
            for (bean in this) {
                if (bean.id==provinceId) {
                    bean.sonRegionOptList?.let {
                        for (son in it) {
                            if (son.id==cityId) {
                                popupLocation?.updateInfo(listOf(son))
                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * With a non-empty city the response list goes to the region popup; otherwise it replaces
     * locationList for the picker. Both a failed request and an unsuccessful response only show a
     * toast.
     */
    private inner class RegionSubscriber(var city: String?) :
        MyObservableSubscriber<ResultBean<List<AreaBean>>>() {
        override fun onSuccess(t: ResultBean<List<AreaBean>>) {
            if (t.isSuccess) {
                if (!TextUtils.isEmpty(city)) {
                    t.data?.apply {
                        popupLocation?.updateInfo(this)
                    }
                } else {
                    locationList.clear()
                    t.data?.apply {
                        locationList.addAll(this)
                    }
                }
            } else {
                ToastUtils.showShort(t.msg)
            }
        }

        override fun onFailed(t: String?) {
            ToastUtils.showShort(t)
        }
    }

    /**
     * Supplies activity_old_house, whose views the synthetic import exposes as refresh, rvType,
     * rvHouse and titleView.
     */
    override fun layoutID(): Int {
        return R.layout.activity_old_house
    }
}
