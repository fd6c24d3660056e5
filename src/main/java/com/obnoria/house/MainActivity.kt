/*
 * Hosts the app's main screen. A bottom radio group switches among four fragments, each kept by a
 * tag, inside one container, and a publish button opens a popup that needs login and audit
 * approval. On setup the screen registers for event-bus messages and for broadcasts carrying two
 * HTTP-named actions. initData then asks for fine location if it is missing and takes one
 * high-accuracy fix, fetches storage credentials, fetches the privacy text on first launch, loads
 * regions and checks for updates. Results leave through the event bus and fields on MyApp, while
 * the static instance and locationCallback let other code reach this screen and receive fixes.
 * show and hide share fragmentTransaction, so a transaction must be begun before hide runs.
 */
package com.obnoria.house

import android.Manifest
import android.content.Intent
import android.content.IntentFilter
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View

import androidx.fragment.app.FragmentTransaction

import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationClientOption.AMapLocationMode
import com.amap.api.location.AMapLocationListener
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.ToastUtils
import com.obnoria.house.activity.LoginActivity
import com.obnoria.house.activity.personal.MyAttestationActivity
import com.obnoria.house.bean.AddressBean
import com.obnoria.house.bean.SysBean
import com.obnoria.house.callback.LocationCallback
import com.obnoria.house.fragment.CarShopFragment
import com.obnoria.house.fragment.HomeFragment
import com.obnoria.house.fragment.PersonalFragment
import com.obnoria.house.fragment.PropertyFragment
import com.obnoria.house.http.IHttpManager
import com.obnoria.house.popup.PopupPublish
import com.obnoria.house.server.MyReceiver
import com.obnoria.module.BaseApp
import com.obnoria.module.activity.BaseActivity
import com.obnoria.module.bean.AreaBean
import com.obnoria.module.bean.MessageBean
import com.obnoria.module.bean.OssBean
import com.obnoria.module.bean.ResultBean
import com.obnoria.module.callback.IClickListener
import com.obnoria.module.callback.OnCallback
import com.obnoria.module.custom.CustomDialog
import com.obnoria.module.enumer.Constance
import com.obnoria.module.http.HttpRequest
import com.obnoria.module.http.MyObservableSubscriber
import com.obnoria.module.http.ShareUtils
import com.obnoria.module.update.UpdataAPP
import com.obnoria.module.utils.AppUtils
import com.obnoria.module.utils.ClickUtils
import com.obnoria.module.utils.OssUtils
import com.obnoria.module.utils.PermissUtils
import com.obnoria.module.utils.SharePreUtils

import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import permissions.dispatcher.PermissionUtils

/**
 * Implements IClickListener so that onClickView receives the publish button's clicks, which are
 * wired up in initData.
 */
class MainActivity : BaseActivity(), IClickListener {

    private var aMapLocationClient: AMapLocationClient? = null
    private var aMapLocationClientOption: AMapLocationClientOption? = null
    /**
     * Index, from 0 to 3, of the tab last passed to show. It is used to put the radio selection
     * back when the third tab is refused to a user with no token.
     */
    private var checkIndex = 0
    /**
     * Cached tab fragments. show refreshes each one from the fragment manager by its tag before
     * use, so a fragment the system restored is reused rather than added a second time.
     */
    private var propertyFragment: PropertyFragment? = null
    private var carFragment: CarShopFragment? = null
    private var personalFragment: PersonalFragment? = null
    private var homeFragment: HomeFragment? = null
    /**
     * Set by show before it calls hide, because hide queues its hide operations on this same
     * transaction.
     */
    private lateinit var fragmentTransaction: FragmentTransaction
    private var popupPublish: PopupPublish? = null
    /**
     * Assigned in registerAppReceiver during initView and unregistered in onDestroy, so initView
     * must run first.
     */
    private lateinit var myReceiver: MyReceiver

    override fun layoutID(): Int {
        return R.layout.activity_main
    }

    companion object {
        /**
         * Set in initView and cleared in onDestroy, so it is null whenever no main screen is
         * alive.
         */
        var instance: MainActivity? = null
        /**
         * Receives each successful fix from myAmapLocation, in addition to the bus event. Nothing
         * in this class assigns it.
         */
        var locationCallback: LocationCallback? = null
    }

    override fun onClick(v: View?) {
        super.onClick(v)
    }

    /**
     * The isRegistered guard stops a repeated call from registering with the bus twice. The popup
     * is sized to the full screen width and 85 percent of the screen height; for example, a screen
     * 1920 px tall gives 1632 px.
     */
    override fun initView() {
        instance = this
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        registerAppReceiver()
        popupPublish = PopupPublish(
            this,
            ScreenUtils.getScreenWidth(),
            (ScreenUtils.getScreenHeight() * 0.85).toInt()
        )
    }

    /**
     * Handles the single fix that initLocation requests. Error code 0 means success: the fix is
     * stored on MyApp, passed to locationCallback and posted as an AddressBean, with latitude and
     * longitude turned into strings. Any other outcome, a null location included, posts an
     * AddressBean with empty address fields and no coordinates, so subscribers still get a reply.
     */
    val myAmapLocation = AMapLocationListener {
        if (it != null && it.errorCode == 0) {//定位成功回调信息，设置相关消息
            MyApp.aMapLocation = it
            locationCallback?.locationListener(it)
            val addressBean = AddressBean()
            addressBean.address = it.aoiName//详细地址+poi
            addressBean.province = it.province//省
            addressBean.city = it.city//市
            addressBean.region = it.district//区
            addressBean.lat = String.format("%s", it.latitude)
            addressBean.lon = String.format("%s", it.longitude)
            EventBus.getDefault().post(addressBean)
            LogUtils.e("===当前定位地址===${it.district}")
        } else {
            val addressBean = AddressBean()
            addressBean.address = ""
            addressBean.province = ""
            addressBean.city = ""
            addressBean.region = ""
            EventBus.getDefault().post(addressBean)
            LogUtils.e("===当前定位失败===${it?.errorCode}")
        }
    }

    /**
     * Builds a new client on each call. isOnceLocation makes the client stop after one fix, which
     * is delivered to myAmapLocation.
     */
    fun initLocation() {
        aMapLocationClient = AMapLocationClient(this)
        aMapLocationClient?.setLocationListener(myAmapLocation)
        aMapLocationClientOption = AMapLocationClientOption()
        //设置定位模式为高精度模式
        aMapLocationClientOption?.locationMode = AMapLocationMode.Hight_Accuracy
        //获取一次定位，获取完就停止
        aMapLocationClientOption?.isOnceLocation = true
        aMapLocationClient?.setLocationOption(aMapLocationClientOption)
        aMapLocationClient?.startLocation()//开始定位
    }

    /**
     * The first tab is shown before anything else, so the container has content even if the later
     * network calls fail.
     */
    override fun initData() {
        show(0)

        // localPermiss comes from the base class. If any of those permissions is missing, fine
        // location is requested, and location starts only after it is granted. On denial the same
        // empty AddressBean as a failed fix is posted, so listeners waiting for an address are not
        // left without one.
        if (!PermissionUtils.hasSelfPermissions(this, *localPermiss)) {
            PermissUtils.requestPermission(object : com.blankj.utilcode.util.PermissionUtils.FullCallback {
                override fun onGranted(permissionsGranted: MutableList<String>) {
                    permissionsGranted?.forEach {
                        LogUtils.e("====成功的===${it}")
                    }

                    initLocation()
                }

                override fun onDenied(
                    permissionsDeniedForever: MutableList<String>,
                    permissionsDenied: MutableList<String>
                ) {
                    val addressBean = AddressBean()
                    addressBean.address = ""
                    addressBean.province = ""
                    addressBean.city = ""
                    addressBean.region = ""
                    EventBus.getDefault().post(addressBean)
                    permissionsDenied?.forEach {
                        LogUtils.e("====失败的===${it}")
                    }
                }
            }, Manifest.permission.ACCESS_FINE_LOCATION)
        } else {
            initLocation()//手机定位
        }

        // Tabs 1, 2 and 4 switch freely; tab 3 needs a stored token.
        rbGroup.setOnCheckedChangeListener { group, checkedId ->
            when (checkedId) {
                R.id.rb1 -> {
                    show(0)
                }
                R.id.rb2 -> {
                    show(1)
                }
                R.id.rb3 -> {
                    if (!TextUtils.isEmpty(
                            ShareUtils.getContent(
                                BaseApp.instance,
                                Constance.TOKEN.v2, ""
                            )
                        )
                    ) {
                        show(2)
                    } else {
                        // With no token, a login prompt appears and the group is checked back to
                        // the button for checkIndex, so the selection matches the fragment still
                        // on screen. Returning here skips show. For example, with checkIndex 1,
                        // rb2 is checked again.
                        CustomDialog.showAlert(this, "您还未登录，是否登录?", 2, object : OnCallback<Int> {
                            override fun callback(t: Int?) {
                                if (t != null && t == 1)
                                    startActivity(Intent(this@MainActivity, LoginActivity::class.java))
                            }
                        })
                        when (checkIndex) {
                            0 -> rbGroup.check(R.id.rb1)
                            1 -> rbGroup.check(R.id.rb2)
                            2 -> rbGroup.check(R.id.rb3)
                            3 -> rbGroup.check(R.id.rb4)
                            else -> rbGroup.check(R.id.rb1)
                        }
                        return@setOnCheckedChangeListener
                    }

                }
                R.id.rb4 -> {
                    show(3)
                }
            }
        }
        getOssInfo()//获取阿里云信息
        // The agreement is fetched only while isfirst is true or not yet stored. getSysCode clears
        // the flag once text has arrived, so a failed fetch is tried again on the next launch.
        if (SharePreUtils.getBool(this, "isfirst", true)) {
            getSysCode("privacyAgreement")
        }
        getHouseRegion()
        saveOpenNum()
        imgPublish.setOnClickListener(this)

        // The update-check address can be replaced through the house.updateUrl system property.
        UpdataAPP.updataApp(this, System.getProperty("house.updateUrl", "https://app.example/communityProperty/commonApi/checkUpdate"))
    }

    /**
     * Only index 1 is handled: checking rb2 fires the group listener, which then calls show(1).
     * Any other index does nothing.
     */
    fun check(index: Int) {
        if (index == 1) rbGroup.check(R.id.rb2)
    }

    /**
     * Records the index, begins a transaction, hides every known tab fragment, then shows or
     * creates the fragment for the index. Tags tag1 to tag4 match indices 0 to 3, and an index
     * outside 0..3 leaves every fragment hidden.
     */
    fun show(index: Int) {
        checkIndex = index
        fragmentTransaction = supportFragmentManager.beginTransaction()
        hide()
        when (index) {
            0 -> {
                homeFragment = supportFragmentManager.findFragmentByTag("tag1") as HomeFragment?
                if (homeFragment == null) {
                    homeFragment = HomeFragment()
                    fragmentTransaction.add(R.id.linRootView, homeFragment!!, "tag1")
                } else fragmentTransaction.show(homeFragment!!)
            }
            1 -> {
                propertyFragment =
                    supportFragmentManager.findFragmentByTag("tag2") as PropertyFragment?
                if (propertyFragment == null) {
                    propertyFragment = PropertyFragment()
                    fragmentTransaction.add(R.id.linRootView, propertyFragment!!, "tag2")
                } else fragmentTransaction.show(propertyFragment!!)
            }
            2 -> {
                carFragment = supportFragmentManager.findFragmentByTag("tag3") as CarShopFragment?
                if (carFragment == null) {
                    carFragment = CarShopFragment()
                    fragmentTransaction.add(R.id.linRootView, carFragment!!, "tag3")
                } else fragmentTransaction.show(carFragment!!)
            }
            3 -> {
                personalFragment =
                    supportFragmentManager.findFragmentByTag("tag4") as PersonalFragment?
                if (personalFragment == null) {
                    personalFragment = PersonalFragment()
                    fragmentTransaction.add(R.id.linRootView, personalFragment!!, "tag4")
                } else fragmentTransaction.show(personalFragment!!)
            }
        }
        // Committed at once, so a second show() of the same check (RadioGroup.check can call the
        // listener twice) finds the fragment by its tag instead of adding it again. Allowing state
        // loss keeps a tab switch after onSaveInstanceState from throwing.
        fragmentTransaction.commitNowAllowingStateLoss()
    }

    /**
     * Falls back to a lookup by tag for each fragment whose field is still null, so fragments the
     * system restored after recreation are hidden as well.
     */
    fun hide() {
        (homeFragment ?: supportFragmentManager.findFragmentByTag("tag1"))
            ?.let { fragmentTransaction.hide(it) }
        (propertyFragment ?: supportFragmentManager.findFragmentByTag("tag2"))
            ?.let { fragmentTransaction.hide(it) }
        (carFragment ?: supportFragmentManager.findFragmentByTag("tag3"))
            ?.let { fragmentTransaction.hide(it) }
        (personalFragment ?: supportFragmentManager.findFragmentByTag("tag4"))
            ?.let { fragmentTransaction.hide(it) }
    }

    /**
     * Back is always consumed here. finish runs when ClickUtils.isMultiClick reports a press
     * within 2000 ms of the one before; otherwise a toast asks for one more press. Every other key
     * returns false.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (ClickUtils.isMultiClick(2 * 1000L)) {
                finish()
            } else
                ToastUtils.showShort("再按一次退出")
            return true
        }
        return false
    }

    /**
     * Publishing needs login and auditState 1. State 0 only shows an informational alert. Any
     * other value, null included, offers to open MyAttestationActivity. The popup is refreshed and
     * shown only when it exists and is not already showing.
     */
    override fun onClickView(v: View?) {
        when (v?.id) {
            R.id.imgPublish -> {
                if (AppUtils.isLogin()) {
                    if (MyApp.userBean?.auditState == 1) {
                        if (popupPublish != null && popupPublish?.isShowing == false) {
                            popupPublish?.updateData()
                            popupPublish?.showPopupWindow()
                        }
                    } else {
                        if (MyApp.userBean?.auditState == 0)
                            CustomDialog.showAlert(this, "认证信息审核中，等通过后再试", 1, object : OnCallback<Int> {
                                override fun callback(t: Int?) {
                                }
                            })
                        else
                            CustomDialog.showAlert(this, "请先完成认证信息", 2, object : OnCallback<Int> {
                                override fun callback(t: Int?) {
                                    if (t != null && t == 1)
                                        startActivity(Intent(this@MainActivity, MyAttestationActivity::class.java))
                                }
                            })
                    }
                } else {
                    // Login from this path starts for a result with request code 1.
                    // onActivityResult only passes that result on to the base class.
                    CustomDialog.showAlert(this, "您还未登录，是否登录?", 2, object : OnCallback<Int> {
                        override fun callback(t: Int?) {
                            if (t != null && t == 1)
                                startActivityForResult(Intent(this@MainActivity, LoginActivity::class.java), 1)
                        }
                    })
                }
            }
        }
    }

    /**
     * Clears instance, stops and releases the location client, and undoes both registrations made
     * in initView.
     */
    override fun onDestroy() {
        super.onDestroy()
        instance = null
        aMapLocationClient?.stopLocation()//停止定位
        aMapLocationClient?.onDestroy()
        unregisterReceiver(myReceiver)
        EventBus.getDefault().unregister(this)
    }

    /**
     * A message of type 22 triggers a fresh fetch of storage credentials; every other type is
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(action: MessageBean) {
        when (action.type) {
            22 -> {
                getOssInfo()
            }
        }
    }

    /**
     * Sets up the shared OSS client with the temporary key id, key secret and security token from
     * the response. The endpoint can be replaced through the house.ossEndpoint system property. A
     * failed request or a response without data does nothing here.
     */
    private fun getOssInfo() {
        HttpRequest.send(IHttpManager.request().getOssInfo(),
            object : MyObservableSubscriber<ResultBean<OssBean>>() {
                override fun onSuccess(t: ResultBean<OssBean>) {
                    if (t.isSuccess()) {
                        t.data?.let {
                            OssUtils.get().initAliOss(
                                it.accessKeyId,
                                it.accessKeySecret,
                                it.securityToken,
                                "example-bucket",
                                System.getProperty("house.ossEndpoint", "oss-cn-chengdu.aliyuncs.com")
                            )
                        }
                    }
                }

                override fun onFailed(msg: String?) {
                }
            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Broadcasts carrying either action are delivered to MyReceiver until onDestroy unregisters
     * it.
     */
    private fun registerAppReceiver() {
        myReceiver = MyReceiver()
        val filter = IntentFilter()
        filter.addAction("action_http_401")
        filter.addAction("action_http_441")
        registerReceiver(myReceiver, filter)
    }

    /**
     * typeName selects a list of system codes. The first entry's codeValue is shown as the
     * agreement text, or an empty string if it is null. An empty or missing list returns early and
     * leaves isfirst true.
     */
    private fun getSysCode(typeName: String) {
        HttpRequest.send(IHttpManager.request().getSysCode(null, typeName),
            object : MyObservableSubscriber<ResultBean<MutableList<SysBean>>>(this) {
                override fun onSuccess(t: ResultBean<MutableList<SysBean>>) {
                    if (t.isSuccess()) {
                        val list = t.data
                        if (list.isNullOrEmpty()) return
                        SharePreUtils.saveBool(this@MainActivity, "isfirst", false)
                        CustomDialog.showAgreementContent(this@MainActivity, list[0].codeValue ?: "")
                    }
                }

                override fun onFailed(msg: String?) {
                }
            })
    }

    /**
     * The region list is stored in MyApp.cityList and then posted on the bus. The send is started
     * from a coroutine on the IO dispatcher.
     */
    private fun getHouseRegion() {
        GlobalScope.launch(Dispatchers.IO) {
            HttpRequest.send(IHttpManager.request().getHouseRegion(null),
                object : MyObservableSubscriber<ResultBean<MutableList<AreaBean>>>() {
                    override fun onSuccess(t: ResultBean<MutableList<AreaBean>>) {
                        if (t.isSuccess()) {
                            t.data?.let {
                                MyApp.cityList = it
                                EventBus.getDefault().post(it)
                            }
                        }
                    }

                    override fun onFailed(msg: String?) {
                    }
                })
        }
    }

    /**
     * Reports an app launch to the server; the response body is not used.
     */
    private fun saveOpenNum() {
        HttpRequest.send(IHttpManager.request().saveOpenNum(),
            object : MyObservableSubscriber<ResultBean<String>>() {
                override fun onSuccess(t: ResultBean<String>) {
                    if (t.isSuccess()) {

                    }
                }

                override fun onFailed(msg: String?) {
                }
            })
    }
}
