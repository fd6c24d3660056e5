/*
 * Collects an order through a chain of pickers: city, then village, then type, then a property
 * entry. Name, room number, quantity and an optional remark are then read from the form. Each
 * picker callback clears the downstream text views and lists, then starts the network fetch that
 * fills the next list. The next picker can therefore open on an empty or stale list until that
 * request returns. Submitting checks the fields, asks for confirmation and opens PopupPay; picking
 * a pay type there calls submit(), which fills param and sends propertyPay. The pay type stored in
 * param decides whether the response goes to Alipay or WeChat through PayUtils.
 */
package com.obnoria.house.activity.home

import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.ToastUtils
import com.obnoria.house.R
import com.obnoria.house.bean.AddressBean
import com.obnoria.house.bean.HouseTypeBean
import com.obnoria.house.bean.PropertyBean
import com.obnoria.house.http.IHttpManager
import com.obnoria.house.popup.PopupPay
import com.obnoria.module.activity.BaseActivity
import com.obnoria.module.bean.AreaBean
import com.obnoria.module.bean.BaseBean
import com.obnoria.module.bean.PayBean
import com.obnoria.module.bean.ResultBean
import com.obnoria.module.callback.IClickListener
import com.obnoria.module.callback.OnCallback
import com.obnoria.module.custom.CustomDialog
import com.obnoria.module.custom.NumberView
import com.obnoria.module.custom.TitleView
import com.obnoria.module.http.HttpRequest
import com.obnoria.module.http.MyObservableSubscriber
import com.obnoria.module.utils.MyBarUtils
import com.obnoria.module.utils.PayUtils
import com.obnoria.module.utils.SelectUtils
import com.obnoria.module.utils.picker.PickerUtils

import java.math.RoundingMode

/**
 * Acts as its own click listener: every clickable view is routed to onClickView, which switches on
 * the view id.
 */
class LifePayDetailActivity : BaseActivity(), IClickListener {
    /**
     * Created in initData, so it is null until then; onClickView checks it before showing the
     * popup.
     */
    private var popupPay: PopupPay? = null
    /**
     * Filled only by getOpenAreaList, which runs once in initData; the city picker reads it as it
     * stands at that moment.
     */
    private var areaList: ArrayList<AreaBean?> = ArrayList()
    private val villageList = ArrayList<AddressBean>()
    private val propertyList = ArrayList<PropertyBean>()
    private val typeList = ArrayList<HouseTypeBean>()
    /**
     * Request body for propertyPay, built up step by step: the village picker sets areaId, the
     * property picker sets propertyHouseId, the pay popup sets payType, and submit adds the
     * address and form fields. Keys are never cleared as a whole, so values from an earlier
     * attempt remain unless a later step overwrites or removes them.
     */
    val param = HashMap<String, String>()
    /**
     * Query for getPropertyList. The city picker stores the province, city and region ids, but the
     * village picker clears the map and sets only areaId. After a village is chosen, the map holds
     * areaId, houseTypeId and priceArea.
     */
    private val propertyMap = HashMap<String, String>()

    companion object {
        // Static handle to the live screen: set in initView and reset to null in onDestroy, so it
        // is null whenever no instance exists.
        var instance: LifePayDetailActivity? = null
    }

    override fun initView() {
        val titleView: TitleView = findViewById(R.id.titleView)
        MyBarUtils.setTitleRL(this, true, titleView)
        instance = this
    }

    /**
     * The pay popup gets a height of 40% of the screen height, for example 800 px on a 2000 px
     * screen.
     */
    override fun initData() {
        popupPay = PopupPay(
            this@LifePayDetailActivity, 0, (ScreenUtils.getScreenHeight() * 0.4).toInt()
        )
        // A null or empty pay type is ignored. Any other value is stored as payType before submit
        // runs, so propertyPay can branch on it.
        popupPay!!.setOnCallback(object : OnCallback<String?> {
            override fun callback(t: String?) {
                if (!TextUtils.isEmpty(t)) {
                    param["payType"] = t!!
                    submit()
                }
            }
        })
        // Area data is loaded up front, so the city picker can open without waiting for its own
        // request.
        getOpenAreaList()
        findViewById<TitleView>(R.id.titleView).btnBack
            .setOnClickListener(this@LifePayDetailActivity)
        findViewById<LinearLayout>(R.id.linCity).setOnClickListener(this@LifePayDetailActivity)
        findViewById<LinearLayout>(R.id.linVillage).setOnClickListener(this@LifePayDetailActivity)
        findViewById<LinearLayout>(R.id.linType).setOnClickListener(this@LifePayDetailActivity)
        findViewById<LinearLayout>(R.id.linHouseType).setOnClickListener(this@LifePayDetailActivity)
        findViewById<TextView>(R.id.tvSubmit).setOnClickListener(this@LifePayDetailActivity)
    }

    private fun getOpenAreaList() {
        HttpRequest.send(
            IHttpManager.request().getOpenAreaList(),
            object :MyObservableSubscriber<ResultBean<MutableList<AreaBean?>?>>(this@LifePayDetailActivity){
                override fun onSuccess(t: ResultBean<MutableList<AreaBean?>?>) {
                    // Clears first, so a response with null data leaves the list empty rather than
                    // holding old entries.
                    areaList.clear()
                    if (t.data != null) {
                        areaList.addAll(t.data!!)
                    }
                }

                override fun onFailed(t: String?) {
                    ToastUtils.showShort(t)
                }
            })
    }

    /**
     * Called from the city picker with the region id, or with an empty string when that id is
     * null; the result replaces villageList.
     */
    private fun getOpenVillageList(areaId: String?) {
        HttpRequest.send(
            IHttpManager.request().getOpenVillageList(areaId),
            object :MyObservableSubscriber<ResultBean<BaseBean<AddressBean>?>>(this@LifePayDetailActivity){
                override fun onSuccess(t: ResultBean<BaseBean<AddressBean>?>) {
                    villageList.clear()
                    // Either a null data object or a null list leaves villageList empty.
                    if (t.data != null&&t.data!!.list != null) {
                        for (addressBean in t.data!!.list!!) {
                            villageList.add(addressBean)
                        }
                    }
                }

                override fun onFailed(t: String?) {
                    ToastUtils.showShort(t)
                }
            })
    }

    /**
     * Takes the shared propertyMap built by the village and type pickers; the response replaces
     * propertyList, which the property picker shows.
     */
    private fun getPropertyList(propertyMap: HashMap<String, String>) {
        HttpRequest.send(
            IHttpManager.request().getPropertyList(propertyMap),
            object :MyObservableSubscriber<ResultBean<BaseBean<PropertyBean>?>>(this@LifePayDetailActivity){
                override fun onSuccess(t: ResultBean<BaseBean<PropertyBean>?>) {
                    propertyList.clear()
                    if (t.data != null&&t.data!!.list!=null) {
                        for (propertyBean in t.data!!.list!!) {
                            propertyList.add(propertyBean)
                        }
                    }
                }

                override fun onFailed(t: String?) {
                    ToastUtils.showShort(t)
                }
            })
    }

    /**
     * A null id is sent as an empty string; the returned types replace typeList, which the type
     * picker shows.
     */
    private fun getPropertyTypeList(areaId: String?) {
        HttpRequest.send(
            IHttpManager.request().getPropertyTypeList(areaId ?: ""),
            object :MyObservableSubscriber<ResultBean<MutableList<HouseTypeBean>?>>(this@LifePayDetailActivity){
                override fun onSuccess(t: ResultBean<MutableList<HouseTypeBean>?>) {
                    typeList.clear()
                    if (t.data != null) {
                        for (houseTypeBean in t.data!!) {
                            typeList.add(houseTypeBean)
                        }
                    }
                }

                override fun onFailed(t: String?) {
                    ToastUtils.showShort(t)
                }
            })
    }

    /**
     * Runs from the pay popup callback, not from the button. It reads the form again and writes it
     * into param, then sends the request. Only the quantity is checked again here; the other
     * checks run in the tvSubmit branch before the popup opens.
     */
    private fun submit() {
        val cityId = findViewById<TextView>(R.id.tvCity).text.toString().trim()
        val villageId: String = findViewById<TextView>(R.id.tvVillage).text.toString().trim()
        val houseTypeId: String = findViewById<TextView>(R.id.tvHouseType).text.toString().trim()
        val remark: String = findViewById<EditText>(R.id.editRemark).text.toString().trim()
        // The city text is split on hyphens; for example, "A-B-C" gives province A, city B and
        // region C.
        val areas = cityId.split("-")
        if (findViewById<NumberView>(R.id.numberView).currentNum < 1) {
            ToastUtils.showShort("数量不能小于1")
            return
        }
        val consignee: String =
            findViewById<EditText>(R.id.editName).text.toString().trim()
        val housemaster: String =
            findViewById<EditText>(R.id.editRoom).text.toString().trim()
        // With fewer than three parts, the address keys keep whatever values param held before.
        if (areas.size >= 3) {
            param["province"] = areas[0]
            param["city"] = areas[1]
            param["region"] = areas[2]
        }
        // The quantity is sent as a decimal string, for example 3 becomes "3".
        val num: String = String.format("%d", findViewById<NumberView>(R.id.numberView).currentNum)
        param["num"] = num
        param["name"] = consignee
        param["houseNum"] = housemaster
        // An empty remark removes the key, so a remark from an earlier attempt on this screen is
        // not sent again.
        if (!TextUtils.isEmpty(remark)) {
            param["remarks"] = remark
        } else {
            param.remove("remarks")
        }
        propertyPay()
    }

    /**
     * Posts the whole param map. Nothing happens unless the result reports success and carries pay
     * parameters.
     */
    private fun propertyPay() {
        HttpRequest.send(
            IHttpManager.request().propertyPay(param),
            object :MyObservableSubscriber<ResultBean<BaseBean<PayBean>?>>(this@LifePayDetailActivity){
                override fun onSuccess(t: ResultBean<BaseBean<PayBean>?>) {
                    if (t.isSuccess) {
                        // Any payType other than "alipay" takes the WeChat branch.
                        if (param["payType"] == "alipay") {
                            if (t.data != null && t.data!!.payParams != null) {
                                // A missing Alipay string is passed on as an empty string.
                                val payStr = t.data!!.payParams!!.payParamsAlipay ?: ""
                                PayUtils.toAliPay(this@LifePayDetailActivity, payStr, object :
                                    OnCallback<String?> {
                                    override fun callback(t: String?) {
                                        // Only a result text containing "9000" counts as success
                                        // here; then a toast is shown and the screen closes. Any
                                        // other result leaves the screen open with no message.
                                        if (t != null && t.contains("9000")) {
                                            ToastUtils.showShort("支付成功")
                                            finish()
                                        }
                                    }
                                })
                            }
                        } else {
                            if (t.data != null && t.data!!.payParams != null) {
                                // Unlike the Alipay branch, the whole payParams object is passed
                                // on.
                                PayUtils.wechatPay(t.data!!.payParams!!)
                            }
                        }
                    }
                }

                override fun onFailed(t: String?) {
                    ToastUtils.showShort(t)
                }
            })
    }

    /**
     * A null view is ignored. Each picker branch hides the soft keyboard first so the picker is
     * not covered.
     */
    override fun onClickView(view: View?) {
        if (null == view) {
            return
        }
        when (view.id) {
            R.id.btnBack -> finish()
            R.id.linCity -> {
                KeyboardUtils.hideSoftInput(this@LifePayDetailActivity)
                PickerUtils.getInstance(this@LifePayDetailActivity)
                    .showCityPickerView(areaList, object : OnCallback<AreaBean> {
                        override fun callback(t: AreaBean) {
                            // A new city blanks the village, type and property text views; later
                            // branches use these views to decide whether the previous step is
                            // done.
                            findViewById<TextView>(R.id.tvCity).text = t.address
                            findViewById<TextView>(R.id.tvVillage).text = ""
                            findViewById<TextView>(R.id.tvType).text = ""
                            findViewById<TextView>(R.id.tvHouseType).text = ""
                            // A null id from the picked area is stored as an empty string, so each
                            // key is always present after a city is chosen.
                            propertyMap["provinceId"] = if (t.oneId == null) "" else t.oneId!!
                            propertyMap["cityId"] = if (t.twoId == null) "" else t.twoId!!
                            propertyMap["regionId"] = if (t.threeId == null) "" else t.threeId!!
                            // Drops any areaId from an earlier village choice.
                            propertyMap.remove("areaId")
                            villageList.clear()
                            getOpenVillageList(if (t.threeId == null) "" else t.threeId)
                        }
                    })
            }

            R.id.linVillage -> {
                KeyboardUtils.hideSoftInput(this@LifePayDetailActivity)
                val shopCity: String =
                    findViewById<TextView>(R.id.tvCity).text.toString()
                // The picker only opens once a city has been chosen.
                if (TextUtils.isEmpty(shopCity)) {
                    ToastUtils.showShort("请先选择城市")
                    return
                }
                // villageList stays empty until getOpenVillageList for the new city returns.
                SelectUtils.showSingle3(
                    this@LifePayDetailActivity,
                    villageList,
                    object : OnCallback<AddressBean?> {
                        override fun callback(t: AddressBean?) {
                            if (null != t) {
                                // The chosen bean is tagged with type 2 before its name and id are
                                // used.
                                t.type = 2
                            }
                            findViewById<TextView>(R.id.tvVillage).text = t?.name
                            findViewById<TextView>(R.id.tvType).text = ""
                            findViewById<TextView>(R.id.tvHouseType).text = ""
                            // Clearing here also drops the province, city and region ids that the
                            // city picker stored, so getPropertyList is queried by area only.
                            propertyMap.clear()
                            propertyMap["areaId"] = t?.id ?: ""
                            // The earlier property choice is dropped, because it belonged to the
                            // previous village.
                            param.remove("propertyHouseId")
                            param["areaId"] = t?.id ?: ""
                            findViewById<TextView>(R.id.tvHouseType).text = ""
                            findViewById<TextView>(R.id.tvType).text = ""
                            typeList.clear()
                            // The type list is emptied before the fetch, so the type picker shows
                            // nothing until the new types arrive.
                            getPropertyTypeList(t?.id)
                        }
                    })
            }

            R.id.linType -> {
                KeyboardUtils.hideSoftInput(this@LifePayDetailActivity)
                val villageId = findViewById<TextView>(R.id.tvVillage).text.toString()
                // The village text view, not an id, decides whether a village has been chosen.
                if (TextUtils.isEmpty(villageId)) {
                    ToastUtils.showShort("请先选择小区")
                    return
                }
                SelectUtils.showSingle3(
                    this@LifePayDetailActivity,
                    typeList,
                    object : OnCallback<HouseTypeBean?> {
                        override fun callback(t: HouseTypeBean?) {
                            findViewById<TextView>(R.id.tvType).text = t?.pickerViewText
                            findViewById<TextView>(R.id.tvHouseType).text = ""
                            // A new type invalidates the chosen property, so its id is removed and
                            // its text view cleared.
                            param.remove("propertyHouseId")
                            propertyMap["houseTypeId"] = t?.houseTypeId ?: ""
                            // The area price is rounded up to two decimals, for example 12.341
                            // becomes "12.35"; a null priceArea is formatted as the text "null".
                            propertyMap["priceArea"] = String.format(
                                "%s",
                                t?.priceArea?.setScale(2, RoundingMode.UP)
                            )
                            // The old entries are cleared, so the property picker is empty until
                            // getPropertyList for this type returns.
                            propertyList.clear()
                            getPropertyList(propertyMap)
                        }
                    })
            }

            R.id.linHouseType -> {
                KeyboardUtils.hideSoftInput(this@LifePayDetailActivity)
                val typeName = findViewById<TextView>(R.id.tvType).text.toString()
                if (TextUtils.isEmpty(typeName)) {
                    ToastUtils.showShort("请先选择类型")
                    return
                }
                SelectUtils.showSingle3(
                    this@LifePayDetailActivity,
                    propertyList,
                    object : OnCallback<PropertyBean?> {
                        override fun callback(t: PropertyBean?) {
                            findViewById<TextView>(R.id.tvHouseType).text = t?.pickerViewText
                            // This id is the only property value that reaches param; a null choice
                            // stores an empty string.
                            param["propertyHouseId"] = t?.id ?: ""
                        }
                    })
            }

            // Checks run in screen order and stop at the first failure with a toast: city,
            // village, property, quantity, owner name, room number.
            R.id.tvSubmit -> {
                KeyboardUtils.hideSoftInput(this@LifePayDetailActivity)
                val cityId = findViewById<TextView>(R.id.tvCity).text.toString().trim()
                if (TextUtils.isEmpty(cityId)) {
                    ToastUtils.showShort("请选择城市")
                    return
                }
                val villageId = findViewById<TextView>(R.id.tvVillage).text.toString().trim()
                if (TextUtils.isEmpty(villageId)) {
                    ToastUtils.showShort("请选择小区")
                    return
                }
                val houseTypeId = findViewById<TextView>(R.id.tvHouseType).text.toString().trim()
                if (TextUtils.isEmpty(houseTypeId)) {
                    ToastUtils.showShort("请选择户型")
                    return
                }
                val remark = findViewById<EditText>(R.id.editRemark).text.toString().trim()
                val areas = cityId.split("-")
                if (findViewById<NumberView>(R.id.numberView).currentNum < 1) {
                    ToastUtils.showShort("数量不能小于1")
                    return
                }
                val consignee: String =
                    findViewById<EditText>(R.id.editName).text.toString().trim()
                if (TextUtils.isEmpty(consignee)) {
                    ToastUtils.showShort("请输入户主姓名")
                    return
                }
                val housemaster: String =
                    findViewById<EditText>(R.id.editRoom).text.toString().trim()
                if (TextUtils.isEmpty(housemaster)) {
                    ToastUtils.showShort("请输入房号")
                    return
                }
                // Asks for confirmation first. Only a callback value of 1 opens the pay popup, and
                // only if it is not already showing.
                CustomDialog.showAlert(
                    this@LifePayDetailActivity, "请确认户主、户型信息是否准确",
                    2, object : OnCallback<Int?> {
                        override fun callback(t: Int?) {
                            if (t == 1) {
                                if (null != popupPay && !popupPay!!.isShowing) {
                                    popupPay!!.showPopupWindow()
                                }
                            }
                        }
                    })
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the static handle so it does not keep a destroyed screen alive.
        instance = null
    }

    /**
     * BaseActivity inflates this layout, so every findViewById id in this class must exist in it.
     */
    override fun layoutID(): Int {
        return R.layout.activity_life_pay_detail
    }
}
