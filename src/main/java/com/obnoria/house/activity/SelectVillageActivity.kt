/*
 * Lets the user pick a city and then a village from lists fetched from the server, posts the
 * chosen village as an AddressBean on EventBus and closes the screen. initData asks for location
 * permission only when it is missing and posts a type 1 AddressBean for each granted permission.
 * Because this activity subscribes too, onMessageEvent receives that event and refreshes tvAddress
 * from MyApp.areaName. getOpenAreaList fills areaList for the city picker. Picking a city clears
 * the village text and calls getOpenVillageList with that city's threeId, which refills
 * villageList for the village picker. The EventBus registration made in initView lasts until
 * onDestroy.
 */
package com.obnoria.house.activity

import android.text.TextUtils
import android.view.View

import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import com.obnoria.house.MyApp
import com.obnoria.house.R
import com.obnoria.house.bean.AddressBean
import com.obnoria.house.http.IHttpManager
import com.obnoria.module.activity.BaseActivity
import com.obnoria.module.bean.AreaBean
import com.obnoria.module.bean.BaseBean
import com.obnoria.module.bean.ResultBean
import com.obnoria.module.callback.IClickListener
import com.obnoria.module.callback.OnCallback
import com.obnoria.module.http.HttpRequest
import com.obnoria.module.http.MyObservableSubscriber
import com.obnoria.module.utils.MyBarUtils
import com.obnoria.module.utils.PermissUtils
import com.obnoria.module.utils.SelectUtils
import com.obnoria.module.utils.picker.PickerUtils

import kotlinx.android.synthetic.main.activity_select_village.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import permissions.dispatcher.PermissionUtils

class SelectVillageActivity : BaseActivity(), IClickListener {


    /**
     * Filled only by getOpenAreaList. The city picker shows whatever this list holds when it
     * opens, so it is empty until the response arrives.
     */
    private var areaList:ArrayList<AreaBean> = ArrayList<AreaBean>()
    /**
     * Holds the villages of the most recently picked city. It is cleared when a city is picked and
     * again when the response lands, so villages from different cities never mix.
     */
    private val villageList: ArrayList<AddressBean> = java.util.ArrayList<AddressBean>()

    override fun initView() {
        MyBarUtils.setTitle(this, true, titleView)
        // Guarded because EventBus refuses to register the same subscriber twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onResume() {
        super.onResume()

       // Runs each time the screen returns to the foreground and shows an empty text while
       // MyApp.areaName is null.
       tvAddress.text = String.format("%s", MyApp.areaName ?: "")
    }

    override fun initData() {

        val permiss: Array<String> = localPermiss
        // When the permission is already held, no request is made and no type 1 event is posted
        // from here.
        if (!PermissionUtils.hasSelfPermissions(this, *permiss)) {

            PermissUtils.requestPermission(object : com.blankj.utilcode.util.PermissionUtils.FullCallback {
                override fun onGranted(permissionsGranted: List<String>) {

                    if (permissionsGranted != null) {
                        for (permission in permissionsGranted) {
                            LogUtils.e("====成功的===$permission")

                            // Each post reaches onMessageEvent in this activity and any other
                            // AddressBean subscribers. Only one permission is requested, so at
                            // most one event is posted.
                            val addressBean = AddressBean()
                            addressBean.type = 1
                            EventBus.getDefault().post(addressBean)
                        }
                    }

                }

                override fun onDenied(permissionsDeniedForever: List<String>,
                                      permissionsDenied: List<String>) {
                    if (permissionsDenied != null) {
                        for (permission in permissionsDenied) {
                            LogUtils.e("====失败的===$permission")
                        }
                    }
                }
            }, "android.permission.ACCESS_FINE_LOCATION")

        }

        // The area list is fetched whatever the outcome of the permission request.
        getOpenAreaList()

        titleView.btnBack.setOnClickListener(this)
        linCity.setOnClickListener(this)
        linVillage.setOnClickListener(this)


    }




    override fun layoutID(): Int {
        return R.layout.activity_select_village
    }


    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }


    override fun onClickView(view: View?) {


        when (view?.id) {
            R.id.btnBack -> {
                finish()

            }

            R.id.linCity -> {

                PickerUtils.getInstance(this)
                    .showCityPickerView(areaList, object : OnCallback<AreaBean> {
                        override fun callback(t: AreaBean) {
                            tvCity.text = t.address
                            // The old village belongs to the previous city, so it is cleared.
                            // villageList stays empty until the new response arrives.
                            tvVillage.text = ""
                            // A null threeId is sent as an empty area code.
                            getOpenVillageList(t.threeId?:"")

                        }
                    })

            }

            R.id.linVillage -> {

                // An empty city text means no city has been picked yet, so there is no village
                // list to offer. The toast asks the user to choose a city first.
                if (TextUtils.isEmpty(tvCity.text.toString())) {
                    ToastUtils.showShort("请先选择城市")
                    return
                }

                SelectUtils.showSingle3(this, villageList, object : OnCallback<AddressBean> {
                    override fun callback(addressBean: AddressBean?) {
                        // Type 2 marks a picked village, while type 1 is the location event posted
                        // from initData.
                        addressBean?.type = 2
                        EventBus.getDefault().post(addressBean)


                        tvVillage.text = addressBean?.name ?: ""

                        tvAddress.text = String.format("%s", addressBean?.name)

                        // The post runs on the main thread to a MAIN-mode subscriber, so
                        // onMessageEvent here runs before finish is reached.
                        finish()
                    }
                })

            }

        }

    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(addressBean: AddressBean) {
        // The fields of the posted bean are ignored. The text is refreshed from MyApp.areaName
        // only once MyApp.aMapLocation holds a location; otherwise it is left unchanged.
        if (MyApp.aMapLocation != null) {
            tvAddress.text = String.format("%s", MyApp.areaName ?: "")

        }


    }

    private fun getOpenAreaList() {
        val httpManager = IHttpManager.request()
        val observable = httpManager.getOpenAreaList()
        HttpRequest.send(observable,

            object : MyObservableSubscriber<ResultBean<List<AreaBean>>>(this) {
                override fun onSuccess(t: ResultBean<List<AreaBean>>) {
                    // Clearing first makes a repeated call replace the list rather than append to
                    // it. Null or empty data leaves the list empty.
                    areaList.clear()
                    val list = t.data
                    if (!list.isNullOrEmpty()) {
                        areaList.addAll(list)
                    }

                }

                override fun onFailed(t: String) {
                    ToastUtils.showShort(t)
                }

            }
        )
    }



    private fun getOpenVillageList(areaCode:String) {
        val httpManager = IHttpManager.request()
        // Cleared before the request so that the previous city's villages cannot be offered while
        // this request is in flight.
        villageList.clear()
        val observable = httpManager.getOpenVillageList(areaCode)
        HttpRequest.send(observable,

            object : MyObservableSubscriber<ResultBean<BaseBean<AddressBean>>>(this) {
                override fun onSuccess(t: ResultBean<BaseBean<AddressBean>>) {
                    // Cleared again so the list holds only this response. A null data object or a
                    // null list leaves it empty.
                    villageList.clear()
                    val bean = t.data
                    if (bean!=null){
                        val list = bean.list
                        if (list!=null){
                            for (vill in list) {
                                villageList.add(vill)
                            }
                        }

                    }


                }

                override fun onFailed(t: String) {
                    ToastUtils.showShort(t)
                }

            }
        )
    }

}
