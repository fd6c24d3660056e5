/*
 * Lets the user enter a contact name, phone, region, community and detail line, then submits them
 * to the server as a new or edited address. In edit mode (extra "type" equal to 1), initData fills
 * the fields and the shared param map from the passed AddressBean and loads that region's
 * communities. The param map is the request body: region ids come from the picker callback, the
 * community id from the list selection, and name, phone and detail are written at save time.
 * getOpenAreaList fills areaList for the picker and works out its starting indices. Picking a
 * region clears the community and reloads the community list.
 */
package com.obnoria.house.activity.address

import android.app.Activity
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import com.obnoria.house.R
import com.obnoria.house.bean.AddressBean
import com.obnoria.house.http.IHttpManager
import com.obnoria.module.activity.BaseActivity
import com.obnoria.module.bean.AreaBean
import com.obnoria.module.bean.BaseBean
import com.obnoria.module.bean.ResultBean
import com.obnoria.module.callback.IClickListener
import com.obnoria.module.callback.OnCallback
import com.obnoria.module.custom.TitleView
import com.obnoria.module.http.HttpRequest
import com.obnoria.module.http.MyObservableSubscriber
import com.obnoria.module.utils.MyBarUtils
import com.obnoria.module.utils.SelectUtils
import com.obnoria.module.utils.picker.PickerUtils
import kotlinx.android.synthetic.main.activity_address_add.*

/**
 * 添加/编辑地址
 */
class AddressAddActivity : BaseActivity(), IClickListener {

    //0=添加，1=编辑
    private var type = 0

    //编辑的时候用的到
    private var addressBean: AddressBean? = null

    // Request body for updateAddress; ids are added as selections are made, and the text fields
    // are added at save time.
    private val param = HashMap<String, String>()

    //全部开通的地区
    private var areaList = ArrayList<AreaBean>()

    //所选地区的小区
    private val villageList = ArrayList<AddressBean>()

    // Picker start positions for the three levels; they stay 0 unless getOpenAreaList finds ids
    // matching addressBean, so in add mode the picker opens at the first entry.
    private var provinceIndex = 0
    private var cityIndex = 0
    private var areaIndex = 0

    override fun layoutID(): Int {
        return R.layout.activity_address_add
    }

    override fun initView() {
        //标题状态栏
        MyBarUtils.setTitle(this, true)
    }

    override fun initData() {
        // Missing extras give 0, so the screen opens in add mode.
        type = intent.extras?.getInt("type") ?: 0
        if (type == 1) {
            addressBean = intent.extras?.getSerializable("address") as AddressBean?
            addressBean?.apply {
                editName.setText(linkMan)
                editPhone.setText(linkPnone)
                tvCity.text = String.format("%s %s %s", province, city, region)
                tvVillage.text = String.format("%s", areaNme)
                editDetail.setText(address)

                //初始化默认小区数据
                getOpenVillageList(regionId ?: "")

                //保存用的数据
                param["regionId"] = regionId ?: ""
                param["provinceId"] = provinceId ?: ""
                param["cityId"] = cityId ?: ""
                param["areaId"] = areaId ?: ""
                // "id" is set only here, so an add request carries no "id" key.
                param["id"] = id ?: ""
                param["linkMan"] = linkMan ?: ""
                param["linkPnone"] = linkPnone ?: ""
                param["address"] = address ?: ""
            }
        }

        //开通的地区
        getOpenAreaList()


        tvCity.setOnClickListener(this)
        tvVillage.setOnClickListener(this)
        tvSave.setOnClickListener(this)
        titleView.btnBack.setOnClickListener(this)
    }

    override fun onClickView(v: View?) {
        when (v?.id) {
            //保存地址
            R.id.tvSave -> {
                val name = editName.text.toString().trim()
                val phone = editPhone.text.toString().trim()
                val city = tvCity.text.toString().trim()
                val village = tvVillage.text.toString().trim()
                val detail = editDetail.text.toString().trim()

                // Fields are checked in order and the first empty one shows its toast and stops
                // the save; region and community are checked by their displayed text, not by the
                // ids in param.
                if (TextUtils.isEmpty(name)) {
                    ToastUtils.showShort("请输入联系人")
                    return
                }
                if (TextUtils.isEmpty(phone)) {
                    ToastUtils.showShort("请输入联系方式")
                    return
                }
                if (TextUtils.isEmpty(city)) {
                    ToastUtils.showShort("请选择地区")
                    return
                }
                if (TextUtils.isEmpty(village)) {
                    ToastUtils.showShort("请输入小区")
                    return
                }
                if (TextUtils.isEmpty(detail)) {
                    ToastUtils.showShort("请输入详细地址")
                    return
                }
                // Only these three values come from the form at save; the ids are already in param
                // from initData or the selectors.
                param["linkMan"] = name
                param["linkPnone"] = phone
                param["address"] = detail

                updateAddress()
            }

            R.id.tvCity -> {
                KeyboardUtils.hideSoftInput(this)

                LogUtils.e("====选择的位置----$provinceIndex,$cityIndex,$areaIndex")
                PickerUtils.getInstance(this).showCityPickerView(
                    areaList,
                    provinceIndex,
                    cityIndex,
                    areaIndex,
                    object : OnCallback<AreaBean> {
                        override fun callback(t: AreaBean) {
                            tvCity.text = t.address
                            tvVillage.text = ""

                            // threeId maps to regionId, oneId to provinceId and twoId to cityId;
                            // areaId is emptied because the old community no longer belongs to the
                            // new region, matching the cleared tvVillage.
                            param["regionId"] = t.threeId ?: ""
                            param["provinceId"] = t.oneId ?: ""
                            param["cityId"] = t.twoId ?: ""
                            param["areaId"] = ""

                            // Cleared before the request so the previous region's communities
                            // can't be chosen while the new list loads.
                            villageList.clear()
                            getOpenVillageList(t.threeId ?: "")
                        }
                    })
            }
            R.id.tvVillage -> {
                KeyboardUtils.hideSoftInput(this)

                val city = tvCity.text.toString()
                // Only the region text is checked; villageList may still be empty if the request
                // has not returned or has failed.
                if (TextUtils.isEmpty(city)) {
                    ToastUtils.showShort("请先选择地区")
                    return
                }
                SelectUtils.showSingle3(this, villageList, object : OnCallback<AddressBean> {
                    override fun callback(t: AddressBean?) {
                        // A null selection empties both the community id and its text.
                        param["areaId"] = t?.id ?: ""
                        tvVillage.text = t?.name ?: ""
                    }
                })
            }
            R.id.btnBack -> {
                finish()
            }
        }
    }

    /**
     * 添加，编辑地址
     */
    private fun updateAddress() {
        // The server message is shown either way; only on success does the screen set RESULT_OK
        // and close, otherwise the user's entries stay for another try.
        HttpRequest.send(IHttpManager.request().updateAddress(param), object : MyObservableSubscriber<ResultBean<String>>(this) {
            override fun onSuccess(t: ResultBean<String>) {
                ToastUtils.showShort(t.msg)
                if (t.isSuccess) {
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }

            override fun onFailed(t: String) {
                ToastUtils.showShort(t)
            }
        })
    }

    /**
     * 开通地区
     */
    private fun getOpenAreaList() {
        HttpRequest.send(IHttpManager.request().getOpenAreaList(), object : MyObservableSubscriber<ResultBean<List<AreaBean>>>() {
            override fun onSuccess(t: ResultBean<List<AreaBean>>) {
                // Each province is added in server order, so the indices found below match picker
                // positions.
                areaList.clear()
                t.data?.apply {
                    var index1 = 0
                    for (one in this) {
                        // index1 counts provinces, index2 restarts for each province and index3
                        // for each city; e.g. if the edited province is the third entry,
                        // provinceIndex becomes 2.
                        if (addressBean?.provinceId == one.id) {
                            provinceIndex = index1
                        }
                        var index2 = 0
                        one.sonRegionList?.apply {
                            for (two in this) {
                                if (addressBean?.cityId == two.id) {
                                    cityIndex = index2
                                }
                                var index3 = 0
                                two.sonRegionList?.apply {
                                    for (three in this) {
                                        if (addressBean?.regionId == three.id) {
                                            areaIndex = index3
                                        }
                                        index3++
                                    }
                                }
                                index2++
                            }
                        }
                        index1++
                        areaList.add(one)
                    }
                }
            }

            override fun onFailed(t: String) {
                ToastUtils.showShort(t)
            }
        })
    }

    /**
     * 小区
     */
    private fun getOpenVillageList(s: String) {
        HttpRequest.send(IHttpManager.request().getOpenVillageList(s), object : MyObservableSubscriber<ResultBean<BaseBean<AddressBean>>>() {
            override fun onSuccess(t: ResultBean<BaseBean<AddressBean>>) {
                // The list is replaced, not appended; if data or its list is null, villageList
                // ends up empty.
                villageList.clear()
                t.data?.list?.apply {
                    for (child in this) {
                        villageList.add(child)
                    }
                }
            }

            override fun onFailed(t: String) {
                ToastUtils.showShort(t)
            }
        })
    }
}
