/*
 * Shows one new-house listing: a banner, title and sale status, a six-cell info grid, tags, an
 * HTML description, a map marker, comments, a collect toggle and a contact popup. initData reads
 * the house id and seeds the info rows. It then wires the comment list and app bar, and fires the
 * detail, comment and manager requests at once; each response fills its own views when it arrives.
 * getHouseDetail overwrites the seeded rows by index, rebuilds the banner and places the marker on
 * the map prepared by initMap. Contacting, commenting and collecting first check for a stored
 * login token, and the manager list is retried from onResume until a logged-in request has been
 * sent. The MapView follows the activity through the forwarded onCreate, onResume, onPause,
 * onDestroy and onSaveInstanceState calls.
 */
package com.obnoria.house.activity.zcwy

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager

import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.MyLocationStyle
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.ToastUtils
import com.google.android.material.appbar.AppBarLayout
import com.makeramen.roundedimageview.RoundedImageView
import com.youth.banner.indicator.RoundLinesIndicator
import com.obnoria.house.R
import com.obnoria.house.activity.LoginActivity
import com.obnoria.house.activity.commodity.EvaluateListActivity
import com.obnoria.house.bean.EvaluateBean
import com.obnoria.house.bean.HouseBean
import com.obnoria.house.bean.UserBean
import com.obnoria.house.http.IHttpManager
import com.obnoria.house.popup.PopupCustomer
import com.obnoria.module.BaseApp
import com.obnoria.module.activity.BaseActivity
import com.obnoria.module.activity.showPermissionCallWithPermissionCheck
import com.obnoria.module.activity.PreviewPicActivity
import com.obnoria.module.adapter.Ban2Adapter
import com.obnoria.module.adapter.BaseNotEmptyRecyclerAdapter
import com.obnoria.module.bean.BaseBean
import com.obnoria.module.bean.OtherBean
import com.obnoria.module.bean.ResultBean
import com.obnoria.module.callback.AppBarStateChangeListener
import com.obnoria.module.callback.IClickListener
import com.obnoria.module.callback.OnCallback
import com.obnoria.module.custom.CustomDialog
import com.obnoria.module.enumer.Constance.TOKEN
import com.obnoria.module.http.HttpRequest
import com.obnoria.module.http.MyObservableSubscriber
import com.obnoria.module.http.ShareUtils
import com.obnoria.module.popup.PopupShare
import com.obnoria.module.util.RegexUtils
import com.obnoria.module.utils.AppUtils
import com.obnoria.module.utils.ImageLoader
import com.obnoria.module.utils.MyBarUtils
import com.obnoria.module.utils.WebViewUtils
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagAdapter

import java.math.RoundingMode

import kotlinx.android.synthetic.main.activity_new_house_detail.*

import permissions.dispatcher.PermissionUtils

/**
 * Implements IClickListener so every view registered at the end of initData reports to
 * onClickView, which dispatches on the view id.
 */
class NewHouseDetailActivity : BaseActivity(), IClickListener {


    private var popupCustomer: PopupCustomer? = null
    private var popupShare: PopupShare? = null
    private var tagAdapter: MyTagAdapter? = null
    private var info2Adapter: BaseNotEmptyRecyclerAdapter<OtherBean>? = null
    /**
     * Parallel to info2Contents, one entry per grid cell; getHouseDetail writes info2List[0] to
     * info2List[5] in exactly this order (average price, total price, use, opening, layout, built
     * area), so adding or reordering titles means changing those writes too.
     */
    private var info2Titles = arrayListOf("均价:", "总价:", "用途:", "开盘:", "户型:", "建面:")
    /**
     * Six empty placeholders, so the grid shows titles with blank values until the detail response
     * arrives.
     */
    private var info2Contents = arrayListOf("", "", "", "", "", "")
    private var info2List = ArrayList<OtherBean>()
    private var evaluateAdapter: BaseNotEmptyRecyclerAdapter<EvaluateBean>? = null
    private var evaluateList = ArrayList<EvaluateBean>()
    private var tagList = ArrayList<String>()
    private var banList = ArrayList<String>()
    private var houseBean :HouseBean?=null
    /**
     * Read from the "houseId" extra and sent as the id in every request here; it is also forwarded
     * as "id" to EvaluateListActivity.
     */
    private var detailId=""
    /**
     * Turns true the moment a logged-in manager request is sent, not when it succeeds, so onResume
     * stops retrying even if that request failed.
     */
    private var managerRequested = false

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        //在activity执行onSaveInstanceState时执行mMapView.onSaveInstanceState (outState)，保存地图当前的状态
        mapView.onSaveInstanceState(outState)
    }

    /**
     * Both lists sit inside the scrolling page, so their own nested scrolling is off and the page
     * scrolls as a whole; the info grid has two columns, so the six rows show as three lines of
     * two cells.
     */
    override fun initView() {
        MyBarUtils.setTitleRL(this, false, titleView)
        rvInfoList.isNestedScrollingEnabled = false
        rvInfoList.layoutManager = GridLayoutManager(this, 2)
        rvEvaluate.layoutManager = LinearLayoutManager(this)
        rvEvaluate.isNestedScrollingEnabled = false
        initMap()
        // The adapter keeps the same info2List object, so later writes to its items plus
        // notifyDataSetChanged redraw the grid without replacing the adapter.
        info2Adapter = BaseNotEmptyRecyclerAdapter(
            info2List,
            R.layout.view_old_house_info_list,
            object : BaseNotEmptyRecyclerAdapter.OnBindViewListener<OtherBean> {
                override fun onItemViewBinding(viewHolder: BaseNotEmptyRecyclerAdapter<OtherBean>.ViewHolder, position: Int) {
                    val tvInfoTitle = viewHolder.itemView.findViewById<TextView>(R.id.tvInfoTitle)
                    val tvInfoContent = viewHolder.itemView.findViewById<TextView>(R.id.tvInfoContent)

                    tvInfoTitle.text = info2List[position].name
                    tvInfoContent.text = info2List[position].content
                }
            })
        rvInfoList.adapter = info2Adapter

        // MyTagAdapter reads tagList by position, so getHouseDetail refills this same list and
        // calls notifyDataChanged instead of building a new adapter.
        tagAdapter = MyTagAdapter(tagList)
        tagLayout.adapter = tagAdapter
    }


    private var aMap: AMap? = null

    /**
     * Forwards creation to mapView before taking its AMap, which stays the single map handle that
     * getHouseDetail later uses to add the marker and recenter the camera.
     */
    fun initMap() {
        mapView.onCreate(savedState)
        aMap = mapView.getMap()
        aMap?.moveCamera(CameraUpdateFactory.zoomTo(14f))
        //地图配置
        val mUiSettings = aMap?.uiSettings//获取UiSettings类对象
        val myLocationStyle = MyLocationStyle() //初始化定位蓝点样式类
        mUiSettings?.isZoomControlsEnabled = false //是否显示缩放按钮（默认显示）
        aMap?.isMyLocationEnabled = false //是否可触发定位并显示定位层
        aMap?.myLocationStyle = myLocationStyle //设置定位蓝点的Style
    }

    override fun initData() {
        popupCustomer = PopupCustomer(this)
        detailId = intent.extras?.getString("houseId") ?: ""
        popupShare = PopupShare(this)
        // Makes the app bar a square as wide as the screen, so the banner header keeps a 1:1 shape
        // on any device.
        appbar.layoutParams = CoordinatorLayout.LayoutParams(ScreenUtils.getScreenWidth(), ScreenUtils.getScreenWidth())

        // The six rows are added before the requests start at the end of this method, because
        // getHouseDetail writes info2List[0] to info2List[5] by index and needs them to exist.
        for (i in 0 until info2Titles.size) {
            val otherBean = OtherBean()
            otherBean.name = info2Titles[i]
            otherBean.content = info2Contents[i]
            info2List.add(otherBean)
        }
        info2Adapter?.notifyDataSetChanged()

        // Binds each comment from evaluateList by position, setting the time view visible on every
        // bind, so a recycled row always shows its date.
        evaluateAdapter = BaseNotEmptyRecyclerAdapter(
            evaluateList,
            R.layout.view_evaluate_list,
            object : BaseNotEmptyRecyclerAdapter.OnBindViewListener<EvaluateBean> {
                override fun onItemViewBinding(viewHolder: BaseNotEmptyRecyclerAdapter<EvaluateBean>.ViewHolder, position: Int) {
                    val imgUser = viewHolder.itemView.findViewById<RoundedImageView>(R.id.imgUser)
                    val tvName = viewHolder.itemView.findViewById<TextView>(R.id.tvNickname)
                    val tvTime = viewHolder.itemView.findViewById<TextView>(R.id.tvCreateTime)
                    val tvCommentContent = viewHolder.itemView.findViewById<TextView>(R.id.tvCommentContent)

                    tvTime.visibility = View.VISIBLE
                    tvTime.text = evaluateList[position].createTime
                    tvName.text = evaluateList[position].nickname
                    tvCommentContent.text = evaluateList[position].content

                    ImageLoader.showImage(this@NewHouseDetailActivity, evaluateList[position].headImg, R.drawable.icon_mrtx, imgUser)
                }
            })
        rvEvaluate.adapter = evaluateAdapter
        rvEvaluate.isFocusable = false
        // Title text is dark gray (#333333) only when the bar is fully collapsed; expanded and
        // every in-between state use white, so during a scroll the title stays white until
        // collapse completes.
        appbar.addOnOffsetChangedListener(object : AppBarStateChangeListener() {
            override fun onStateChanged(appBarLayout: AppBarLayout, state: State) {
                if (appbar != null) {
                    // The color change is posted to the app bar's message queue, so it runs after
                    // the current offset callback returns rather than inside it.
                    appbar.post(Runnable {
                        when (state) {
                            State.EXPANDED -> {
                                titleView.tvTitle.setTextColor(Color.parseColor("#FFFFFF"))

                            }
                            State.COLLAPSED -> {
                                titleView.tvTitle.setTextColor(Color.parseColor("#333333"))

                            }
                            else -> {
                                titleView.tvTitle.setTextColor(Color.parseColor("#FFFFFF"))

                            }
                        }
                    })
                }
            }
        })
        // The three requests run at once and may finish in any order; getHouseDetail and
        // getCommentList both write tvCommentNum, so the count shown is whichever response arrives
        // last, messageNum from one or total from the other.
        getHouseDetail()
        getCommentList()
        getManagerList()
        tvMoreEvaluate.setOnClickListener(this)
        imgTel.setOnClickListener(this)
        tvSend.setOnClickListener(this)
        rlCheck.setOnClickListener(this)
        titleView.btnBack.setOnClickListener(this)
        titleView.btnRightImg.setOnClickListener(this)
    }

    /**
     * Rebuilt on every successful detail load from the current banList; tapping a slide opens
     * PreviewPicActivity with the slide position as "index" and all banner images joined by
     * AppUtils.splitImg as "path". The lifecycle observer ties the banner to this activity's
     * lifecycle.
     */
    fun initBan() {
        banPics
            .addBannerLifecycleObserver(this) //添加生命周期观察者
            .setAdapter(Ban2Adapter(banList))
            .setIndicator(RoundLinesIndicator(this))
            .setOnBannerListener { data, position ->
                startActivity(
                    Intent(this@NewHouseDetailActivity, PreviewPicActivity::class.java)
                        .putExtra("index", position)
                        .putExtra("path", AppUtils.splitImg(banList))
                )
            }
        .start()
    }

    override fun onPause() {
        super.onPause()
        mapView.onPause()
    }

    /**
     * Retries only while no manager request has been sent; when still logged out the call returns
     * at once, so repeated resumes cost nothing.
     */
    override fun onResume() {
        super.onResume()
        mapView.onResume()
        if (!managerRequested) {
            getManagerList()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        mapView.onDestroy()
    }

    override fun layoutID(): Int {
       return R.layout.activity_new_house_detail
    }

    /**
     * The contact, send and collect branches share one gate: with no stored token they show the
     * login prompt and return; only a callback value of 1 opens LoginActivity, any other value or
     * null leaves the screen as is.
     */
    override fun onClickView(view: View?) {
        when (view?.id) {
            R.id.btnBack -> finish()
            R.id.btnRightImg -> {
                // Shows the share popup only if it is not already showing, so a second tap while
                // it is open does nothing.
                if (popupShare != null && !popupShare!!.isShowing) {
                    popupShare?.showPopupWindow()
                }
            }
            R.id.imgTel -> {
                if (TextUtils.isEmpty(ShareUtils.getContent(BaseApp.instance, TOKEN.v2, ""))) {
                    CustomDialog.showAlert(this, "您还未登录，是否登录?", 2, object : OnCallback<Int> {
                        override fun callback(t: Int?) {
                            if (t != null && t == 1) {
                                startActivity(Intent(this@NewHouseDetailActivity, LoginActivity::class.java))
                            }
                        }
                    })
                    return
                }
                // Without every permission in callPermiss, only the permission request runs and
                // the popup is not opened on this tap; with them, the contact popup opens unless
                // it is already showing.
                if (!PermissionUtils.hasSelfPermissions(this@NewHouseDetailActivity, *callPermiss)) {//权限不足
                    showPermissionCallWithPermissionCheck()
                } else {
                    if (popupCustomer != null && !popupCustomer!!.isShowing()) {
                        popupCustomer?.showPopupWindow()
                    }
                }
            }
            R.id.tvSend -> {
                if (TextUtils.isEmpty(ShareUtils.getContent(BaseApp.instance, TOKEN.v2, ""))) {
                    CustomDialog.showAlert(this, "您还未登录，是否登录?", 2, object : OnCallback<Int> {
                        override fun callback(t: Int?) {
                            if (t != null && t == 1) {
                                startActivity(Intent(this@NewHouseDetailActivity, LoginActivity::class.java))
                            }
                        }
                    })
                    return
                }
                // Leading and trailing spaces are dropped before sending, so input of only spaces
                // is refused with a toast and no request is made.
                val content = editContent.text.toString()
                val trim = content.trim()
                if (TextUtils.isEmpty(trim)) {
                    ToastUtils.showShort("请输入留言")
                    return
                }
                publishComment(trim)
            }
            R.id.tvMoreEvaluate -> {
                startActivity(Intent(this, EvaluateListActivity::class.java).putExtra("id",detailId))
            }
            R.id.rlCheck -> {
                if (TextUtils.isEmpty(ShareUtils.getContent(BaseApp.instance, TOKEN.v2, ""))) {
                    CustomDialog.showAlert(this, "您还未登录，是否登录?", 2, object : OnCallback<Int> {
                        override fun callback(t: Int?) {
                            if (t != null && t == 1) {
                                startActivity(Intent(this@NewHouseDetailActivity, LoginActivity::class.java))
                            }
                        }
                    })
                    return
                }
                collect()
            }
        }
    }

    /**
     * On a successful response with data, every header, info, tag, description, collection and map
     * view is filled from the one HouseBean. An unsuccessful code 801 shows an alert whose
     * callback value 1 finishes the screen; other unsuccessful codes and transport failures only
     * toast the message. A successful response with null data changes nothing.
     */
    private fun getHouseDetail() {
        HttpRequest.send(IHttpManager.request().getHouseDetail(detailId,null), object : MyObservableSubscriber<ResultBean<HouseBean>>(this) {
            override fun onSuccess(t: ResultBean<HouseBean>) {
                if (t.isSuccess()) {
                    t.data?.let {
                        houseBean=it
                        banList.clear()
                        // banList is cleared first so a reload replaces the slides rather than
                        // appending to them.
                        banList.addAll(AppUtils.splitImgs(it.bannerImg))
                        initBan()
                        titleView.tvTitle.text = it.name
                        tvHouseTitle.text=it.name
                        tvVillage.text = it.position+" "+it.village
                        // The share payload uses the name, the detail text with HTML stripped, a
                        // share link built from the house id, and the first image from img.
                        popupShare?.updateData(it.name?:"",RegexUtils.replaceHtml(it.detail?:""),String.format("https://share.example/communityProperty/share/#/house?id=%s",it.id),"http://static.example/images/"+AppUtils.splitImgs(it.img)[0])
                        // Only "0", "1" and "2" have their own badge; any other value, including
                        // null, shows the same badge as "0".
                        when (it.stateSale) {
                            "0" -> ImageLoader.showImage(this@NewHouseDetailActivity, R.drawable.table_ds, imgStatus)
                            "1" -> ImageLoader.showImage(this@NewHouseDetailActivity, R.drawable.table_zs, imgStatus)
                            "2" -> ImageLoader.showImage(this@NewHouseDetailActivity, R.drawable.table_sq, imgStatus)
                            else -> ImageLoader.showImage(this@NewHouseDetailActivity, R.drawable.table_ds, imgStatus)
                        }
                        // An empty or null moreTags leaves tagList untouched, so tags from an
                        // earlier load would stay.
                        if (!TextUtils.isEmpty(it.moreTags)) {
                            tagList.clear()
                            tagList.addAll(AppUtils.splitImgs(it.moreTags))
                            tagAdapter?.notifyDataChanged()
                        }

                        // RoundingMode.UP rounds away from zero, so an average of 12345.671 shows
                        // as 12345.68元/平; a null price puts 暂无 in front of the unit.
                        info2List[0].content = String.format("%s元/平", it.priceAverage?.setScale(2, RoundingMode.UP) ?: "暂无")
                        info2List[1].content = String.format("%s万/套", it.priceTotal?.setScale(2, RoundingMode.UP) ?: "暂无")
                        info2List[2].content = it.description ?: "暂无"
                        info2List[3].content = AppUtils.splitTime(it.opening) ?: "暂无"
                        info2List[4].content = it.houseType ?: "暂无"
                        // %s prints each bound as is, so min 80 and max 120 give 80-120m².
                        info2List[5].content = String.format("%s-%sm²", it.min, it.max)
                        info2Adapter?.notifyDataSetChanged()

                        WebViewUtils.webViewLoad(it.detail ?: "", webContent, "#666666")

                        // collect() later parses this text as an Int, so the count has to arrive
                        // as digits.
                        rbCollect.text = it.collectionNum
                        // A null collection flag counts as 0, so only a value of 1 or more checks
                        // the button.
                        rbCollect.isChecked = (it.isCollection() ?: 0) >= 1
                        tvCommentNum.text = String.format("(%s)", it.messageNum)

                        var options = MarkerOptions()
                        // The marker icon is a rendered view: the marker layout is inflated
                        // off-screen, given the village name and converted to a bitmap.
                        val view = View.inflate(this@NewHouseDetailActivity, R.layout.view_map_marker, null);
                        val tvVillageName = view.findViewById<TextView>(R.id.tvVillageName)
                        tvVillageName.text = it.village

                        // A missing lat or lon falls back to 0.0, which places the marker at that
                        // coordinate instead of skipping it.
                        val lat = it.lat?.toDouble() ?: 0.0
                        val lon = it.lon?.toDouble() ?: 0.0
                        options.position(LatLng(lat, lon))
                        options.draggable(false)
                        options.isFlat = true
                        val fromBitmap = BitmapDescriptorFactory.fromBitmap(AppUtils.convertViewToBitmap(view))
                        options.icon(fromBitmap) //Marker图标
                        aMap?.addMarker(options)
                        // The listener captures this HouseBean and passes it as the serializable
                        // "house" extra; returning true marks the tap as handled.
                        aMap?.setOnMarkerClickListener(object : AMap.OnMarkerClickListener {
                            override fun onMarkerClick(marker: Marker): Boolean {
                                val bundle = Bundle()
                                bundle.putSerializable("house", it)
                                startActivity(Intent(this@NewHouseDetailActivity,HouseLocationActivity::class.java).putExtras(bundle))
                                return true
                            }

                        })
                        fromBitmap?.recycle()
                        // changeLatLng only recenters, so the zoom of 14 set in initMap is kept.
                        aMap?.moveCamera(CameraUpdateFactory.changeLatLng(LatLng(lat, lon)))//直接到中心
                    }
                } else {
                    if (t.code == 801) {
                        CustomDialog.showAlert(this@NewHouseDetailActivity, "该房源不存在", 1, object : OnCallback<Int> {
                            override fun callback(t: Int?) {
                                if (t != null && t == 1) {
                                    finish()
                                }
                            }
                        })
                    } else {
                        ToastUtils.showShort(t.msg)
                    }

                }
            }

            override fun onFailed(t: String) {
                ToastUtils.showShort(t)
            }
        })
    }

    /**
     * On success the list is cleared even if data or its list is null, leaving zero comments and a
     * count of (0); on failure the previous list and count stay as they were.
     */
    private fun getCommentList() {
        HttpRequest.send(IHttpManager.request().getCommentList(detailId,"0","1","2"), object : MyObservableSubscriber<ResultBean<BaseBean<EvaluateBean>>>() {
            override fun onSuccess(t: ResultBean<BaseBean<EvaluateBean>>) {
                if (t.isSuccess()) {
                    evaluateList.clear()
                    t.data?.let {
                        if (it.list != null) {
                            evaluateList.addAll(it.list!!)
                        }
                    }
                    tvCommentNum.text = String.format("(%d)", t.data?.total ?: 0)
                    evaluateAdapter?.notifyDataSetChanged()
                }
            }

            override fun onFailed(t: String) {

            }
        })
    }

    /**
     * After a successful post the comment list is reloaded from the server and the input cleared;
     * on failure the text stays so it can be sent again.
     */
    private fun publishComment(content: String) {
        HttpRequest.send(IHttpManager.request().publishComment(detailId,"0",content), object : MyObservableSubscriber<ResultBean<String>>(this) {
            override fun onSuccess(t: ResultBean<String>) {
                if (t.isSuccess()) {
                    ToastUtils.showShort("操作成功")
                    getCommentList()
                    editContent.setText("")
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
     * The server result does not carry the new state; the checkbox is flipped locally and the
     * count adjusted to match, e.g. 12 unchecked becomes 13 checked, and 12 checked becomes 11
     * unchecked. The count never drops below 0.
     */
    private fun collect() {
        HttpRequest.send(IHttpManager.request().collect(detailId,"3"),object : MyObservableSubscriber<ResultBean<String>>(this) {
            override fun onSuccess(t: ResultBean<String>) {
                if (t.isSuccess()) {
                    rbCollect.isChecked=!rbCollect.isChecked
                    var num=rbCollect.text.toString().toInt()
                    if (rbCollect.isChecked){
                        num++
                    }else{
                        if (num>0){
                            num--
                        }
                    }
                    rbCollect.text=String.format("%d",num)
                } else {
                    ToastUtils.showShort(t.msg)
                }
            }

            override fun onFailed(t: String) {
                ToastUtils.showShort(t)
            }
        })
    }

    private fun getManagerList() {
        // When logged out, no managers are loaded; onResume loads them once the user has logged
        // in, because imgTel asks for login first.
        if (TextUtils.isEmpty(ShareUtils.getContent(BaseApp.instance, TOKEN.v2, ""))) {
            return
        }
        managerRequested = true
        // The returned list, possibly null, is handed to popupCustomer as is; failures are
        // ignored.
        HttpRequest.send(IHttpManager.request().getManagerList(detailId), object : MyObservableSubscriber<ResultBean<BaseBean<UserBean>>>() {
            override fun onSuccess(t: ResultBean<BaseBean<UserBean>>) {
                if (t.isSuccess()) {
                    popupCustomer?.updateInfo(t.data?.list)
                }
            }

            override fun onFailed(t: String) {

            }
        })
    }



    /**
     * Renders each tag from list by position rather than from the t argument, with a light gray
     * background, 10sp text and 5dp horizontal padding.
     */
    inner class MyTagAdapter(val list: List<String>) : TagAdapter<String>(list) {
        override fun getView(parent: FlowLayout?, position: Int, t: String?): View {
            val mView = LayoutInflater.from(this@NewHouseDetailActivity).inflate(R.layout.view_search_tag_list, parent, false)
            val tvTagName = mView.findViewById<TextView>(R.id.tvTagName)
            tvTagName.setBackgroundColor(Color.parseColor("#F5F5F5"))
            tvTagName.textSize = 10f
            tvTagName.text = list[position]
            tvTagName.setPadding(SizeUtils.dp2px(5.0f), 0, SizeUtils.dp2px( 5.0f), 0)
            return mView
        }
    }
}
