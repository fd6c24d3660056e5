/*
 * Shows one rental house in detail: a square collapsing header with an image banner, a four-cell
 * info grid, tags, an HTML description, a short comment list and a map marker at the house's
 * coordinates. initView sets up the title bar, the info grid and the map. initData reads the id
 * from the launch extras, builds placeholder info rows, wires the comment list and the header
 * colour changes, then starts the detail request. Comments and customer managers are fetched at
 * once for a houseId launch, or only after the detail returns for an fkId launch. The detail
 * response replaces detailId with the server id, which the later collect, comment and navigation
 * calls send.
 */
package com.obnoria.house.activity.zcwy

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager

import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.UiSettings
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.MyLocationStyle
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.ToastUtils
import com.google.android.material.appbar.AppBarLayout
import com.makeramen.roundedimageview.RoundedImageView
import com.youth.banner.indicator.RoundLinesIndicator
import com.youth.banner.listener.OnBannerListener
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
import com.obnoria.module.activity.PreviewPicActivity
import com.obnoria.module.activity.showPermissionCallWithPermissionCheck
import com.obnoria.module.adapter.Ban2Adapter
import com.obnoria.module.adapter.BaseNotEmptyRecyclerAdapter
import com.obnoria.module.bean.BaseBean
import com.obnoria.module.bean.OtherBean
import com.obnoria.module.bean.ResultBean
import com.obnoria.module.callback.AppBarStateChangeListener
import com.obnoria.module.callback.IClickListener
import com.obnoria.module.callback.OnCallback
import com.obnoria.module.custom.CustomDialog
import com.obnoria.module.enumer.Constance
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

import kotlinx.android.synthetic.main.activity_renting_detail.*

import permissions.dispatcher.PermissionUtils

import java.math.RoundingMode

/**
 * Activity that renders a rental house and handles its collect, comment, share, call and map
 * actions; it also forwards the activity lifecycle to the embedded mapView.
 */
class RentingDetailActivity : BaseActivity(), IClickListener {


    /**
     * Set in initMap from mapView.map, so every map call goes through ?. and does nothing while it
     * is null.
     */
    var aMap: AMap? = null
    /**
     * Four rows are built in initData from infoTitles and infoContents. The detail response then
     * overwrites them by index, so the order of the titles must match: 0 gets direction, 1 area, 2
     * floorLayer, 3 description.
     */
    val infoList = ArrayList<OtherBean>()
    private val infoTitles = arrayListOf("朝向", "面积", "楼层", "用途")
    /**
     * Placeholder texts parallel to infoTitles; entry i of both lists forms row i until the detail
     * arrives.
     */
    private val infoContents = arrayListOf("", "0m²", "0", "住宅")
    var infoAdapter: BaseNotEmptyRecyclerAdapter<OtherBean>? = null


    /**
     * Holds the last house returned by a successful detail response.
     */
    var houseBean: HouseBean? = null
    /**
     * The first entry is always the rent-way tag added by the detail response, and MyTagAdapter
     * styles position 0 by that value.
     */
    val tagList = ArrayList<String>()
    /**
     * Cleared and refilled on each successful comment response; evaluateAdapter is bound to this
     * same list instance.
     */
    private val evaluateList = ArrayList<EvaluateBean>()
    private var evaluateAdapter: BaseNotEmptyRecyclerAdapter<EvaluateBean>? = null
    /**
     * Empty until initData. It is then taken from the houseId extra, or from the fkId extra when
     * that is empty. After a successful detail it is replaced by the server's id, if one is
     * present.
     */
    private var detailId: String = ""
    /**
     * Assigned only when the houseId extra is empty. Its emptiness decides which id the detail
     * request sends, and whether comments and managers load before or after the detail.
     */
    private var fkId: String? = null
    /**
     * Created in initView, filled by getManagerList and shown from the phone icon.
     */
    private var popupCustomer: PopupCustomer? = null
    /**
     * Created in initData and given the share title, text, link and image in the detail response.
     */
    var popupShare: PopupShare? = null

    override fun layoutID(): Int = R.layout.activity_renting_detail

    override fun onClick(view: View?) {
        super.onClick(view)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Lets the map keep its own state across recreation, alongside the onCreate call in
        // initMap.
        mapView.onSaveInstanceState(outState)
    }

    /**
     * Prepares the title bar, customer popup, both recycler layouts, the map and the info adapter;
     * initData later fills and notifies infoAdapter.
     */
    override fun initView() {
        MyBarUtils.setTitleRL(this, false, titleView)

        popupCustomer = PopupCustomer(this)

        //详情
        rvInfo.isNestedScrollingEnabled = false
        // Four columns, so the four info rows sit on one line.
        rvInfo.layoutManager = GridLayoutManager(this, 4)
        rvEvaluate.layoutManager = LinearLayoutManager(this)
        rvEvaluate.isNestedScrollingEnabled = false
        // Runs before any marker or camera call; those come from the detail response.
        initMap()
        infoAdapter = BaseNotEmptyRecyclerAdapter(
            infoList, R.layout.view_renting_info_list,
            object : BaseNotEmptyRecyclerAdapter.OnBindViewListener<OtherBean> {
                // Binds row position to the name and content of the matching infoList entry.
                override fun onItemViewBinding(viewHolder: BaseNotEmptyRecyclerAdapter<OtherBean>.ViewHolder, position: Int) {
                    val tvInfoTitle = viewHolder.itemView.findViewById<TextView>(R.id.tvInfoTitle)
                    val tvInfoContent = viewHolder.itemView.findViewById<TextView>(R.id.tvInfoContent)
                    tvInfoTitle.text = infoList[position].name
                    tvInfoContent.text = infoList[position].content
                }
            })
        rvInfo.adapter = infoAdapter
    }

    /**
     * mapView.onCreate is given savedState before mapView.map is read. The map starts at a fixed
     * zoom, with zoom controls and the own-location dot off. Its centre moves to the house once
     * the detail has loaded.
     */
    fun initMap() {
        mapView.onCreate(savedState)
        aMap = mapView.map
        aMap?.moveCamera(CameraUpdateFactory.zoomTo(14f))
        //获取UI配置，通过类似开关一样，来打开或者关闭地图上的控件，例如比例尺或者默认的定位按钮
        val mUiSettings: UiSettings? = aMap?.uiSettings
        val myLocationStyle = MyLocationStyle()
        myLocationStyle.showMyLocation(false)
        // 隐藏地图上默认的地图缩放控件
        mUiSettings?.isZoomControlsEnabled = false
        // false表示隐藏定位蓝点并不进行定位
        aMap?.isMyLocationEnabled = false
        aMap?.setMyLocationStyle(myLocationStyle)
    }

    /**
     * Resolves the id, sizes the header, builds the info placeholders and the comment adapter, and
     * registers the collapse listener and click targets. It then requests the detail, and also
     * comments and managers when launched by houseId.
     */
    override fun initData() {
        // Example: extras {houseId:"A"} give detailId "A" and fkId null; extras {fkId:"B"} give
        // detailId "B" and fkId "B".
        detailId = intent.extras?.getString("houseId") ?: ""
        if (TextUtils.isEmpty(detailId)) {
            detailId = intent.extras?.getString("fkId") ?: ""
            fkId = detailId
        }
        LogUtils.e("====详情id===$detailId")
        popupShare = PopupShare(this)
        // The header is made square at screen width, e.g. 1080 px wide gives a 1080 × 1080 app
        // bar.
        appbar?.layoutParams = CoordinatorLayout.LayoutParams(ScreenUtils.getScreenWidth(), ScreenUtils.getScreenWidth())
        // Pairs title i with placeholder i, giving four OtherBean rows in infoList.
        repeat(infoTitles.size) { i ->
            val bean = OtherBean()
            bean.name = infoTitles[i]
            bean.content = infoContents[i]
            infoList.add(bean)
        }
        infoAdapter?.notifyDataSetChanged()

        evaluateAdapter = BaseNotEmptyRecyclerAdapter(
            evaluateList, R.layout.view_evaluate_list,
            object : BaseNotEmptyRecyclerAdapter.OnBindViewListener<EvaluateBean> {
                // Shows time, nickname, content and avatar for each comment, falling back to
                // R.drawable.icon_mrtx for the avatar.
                override fun onItemViewBinding(viewHolder: BaseNotEmptyRecyclerAdapter<EvaluateBean>.ViewHolder, position: Int) {
                    val imgIcon = viewHolder.itemView.findViewById<RoundedImageView>(R.id.imgIcon)
                    val tvNickName = viewHolder.itemView.findViewById<TextView>(R.id.tvNickname)
                    val tvCommentTime = viewHolder.itemView.findViewById<TextView>(R.id.tvCreateTime)
                    val tvCommentContent = viewHolder.itemView.findViewById<TextView>(R.id.tvCommentContent)
                    tvCommentTime.visibility = View.VISIBLE
                    tvCommentTime.text = evaluateList[position].createTime
                    tvNickName.text = evaluateList[position].nickname
                    tvCommentContent.text = evaluateList[position].content
                    ImageLoader.showImage(this@RentingDetailActivity, evaluateList[position].headImg, R.drawable.icon_mrtx, imgIcon)
                }
            })
        rvEvaluate.adapter = evaluateAdapter
        rvEvaluate.isFocusable = false
        // White title while expanded or between states, dark grey when fully collapsed. The colour
        // change is posted to the app bar's queue instead of running inside the offset callback.
        appbar.addOnOffsetChangedListener(object : AppBarStateChangeListener() {
            override fun onStateChanged(appBarLayout: AppBarLayout, state: State) {
                appbar?.post {
                    when (state) {
                        State.EXPANDED -> {
                            //展开状态
                            titleView.getTvTitle().setTextColor(Color.parseColor("#FFFFFF"))
                        }
                        State.COLLAPSED -> {
                            //折叠状态
                            titleView.getTvTitle().setTextColor(Color.parseColor("#333333"))
                        }
                        else -> titleView.getTvTitle().setTextColor(Color.parseColor("#FFFFFF"))
                        //中间状态
                    }
                }
            }
        })

        //房源详情
        getRentHouseDetail()
        // With no fkId, detailId is already the house id, so comments and managers can be fetched
        // now. On the fkId path the detail success handler starts them.
        if (TextUtils.isEmpty(fkId)) {
            //获取评论
            getCommentList()
            //获取小区客户经理
            getManagerList()
        }
        // Every registered view is handled by id in onClickView.
        rlCollect.setOnClickListener(this)
        tvMoreEvaluate.setOnClickListener(this)
        tvTimeAxis.setOnClickListener(this)
        tvAddress.setOnClickListener(this)
        imgTel.setOnClickListener(this)
        tvSend.setOnClickListener(this)
        titleView.getBtnBack().setOnClickListener(this)
        titleView.getBtnRightImg().setOnClickListener(this)
    }

    /**
     * Called after each detail response has refilled banList. It sets the adapter, indicator and a
     * 5000 ms loop on banPics, then starts it.
     */
    fun initBan() {
        banPics.addBannerLifecycleObserver(this)
            .setAdapter(Ban2Adapter(banList))
            .setIndicator(RoundLinesIndicator(this))
            .setLoopTime(5000)
            .setOnBannerListener(object : OnBannerListener<String?> {
                // Opens PreviewPicActivity at the tapped position, passing banList through
                // AppUtils.splitImg as the path extra.
                override fun OnBannerClick(data: String?, position: Int) {
                    startActivity(
                        Intent(this@RentingDetailActivity, PreviewPicActivity::class.java).putExtra(
                            "index",
                            position
                        ).putExtra(
                            "path",
                            AppUtils.splitImg(banList)
                        )
                    )
                }
            })
            .start()
    }

    /**
     * Replaced from the detail's bannerImg, split by AppUtils.splitImgs, before initBan is called.
     */
    var banList: ArrayList<String> = ArrayList()

    //生命周期管理
    override fun onPause() {
        super.onPause()
        mapView.onPause()
    }

    override fun onResume() {
        super.onResume()
        mapView.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        mapView.onDestroy()
    }

    /**
     * Collect, send and call each first check for a stored token. Without one, an alert offers
     * login, and only a callback value of 1 opens LoginActivity.
     */
    override fun onClickView(view: View?) {
        when (view?.id) {
            R.id.tvMoreEvaluate -> {
                startActivity(Intent(this, EvaluateListActivity::class.java).putExtra("id", detailId))
            }
            R.id.btnBack -> {
                finish()
            }
            // Shows the share popup only when it is not already showing.
            R.id.btnRightImg -> {
                popupShare?.apply {
                    if (isShowing == null) {
                        throw NullPointerException()
                    }
                    if (!isShowing!!) showPopupWindow()
                }
            }
            R.id.tvTimeAxis -> {
                startActivity(Intent(this, TimeAxisActivity::class.java).putExtra("id", detailId))
            }
            // Without a token the alert appears and the method returns before collect() runs.
            R.id.rlCollect -> {
                //收藏
                if (TextUtils.isEmpty(ShareUtils.getContent(BaseApp.instance, Constance.TOKEN.v2, ""))) {
                    CustomDialog.showAlert(
                        this,
                        "您还未登录，是否登录?",
                        2,
                        object : OnCallback<Int?> {
                            override fun callback(t: Int?) {
                                if (t != null && t == 1)
                                    startActivity(Intent(this@RentingDetailActivity, LoginActivity::class.java))
                            }
                        }
                    )
                    return
                }
                collect()
            }
            R.id.tvSend -> {
                if (TextUtils.isEmpty(ShareUtils.getContent(BaseApp.instance, Constance.TOKEN.v2, ""))) {
                    CustomDialog.showAlert(
                        this,
                        "您还未登录，是否登录?",
                        2,
                        object : OnCallback<Int?> {
                            override fun callback(t: Int?) {
                                if (t != null && t == 1)
                                    startActivity(Intent(this@RentingDetailActivity, LoginActivity::class.java))
                            }
                        }
                    )
                    return
                }
                // The text is trimmed first, so input of only spaces counts as empty and sends no
                // request.
                val content = editContent.text.toString().trim()
                if (TextUtils.isEmpty(content)) {
                    ToastUtils.showShort("请输入留言")
                    return
                }
                publishComment(content)
            }
            R.id.tvAddress -> {
            }
            // After the token check, the customer popup opens only if every permission in
            // callPermiss is already granted; otherwise the generated permission-check call is
            // made instead.
            R.id.imgTel -> {
                if (TextUtils.isEmpty(ShareUtils.getContent(BaseApp.instance, Constance.TOKEN.v2, ""))) {
                    CustomDialog.showAlert(
                        this,
                        "您还未登录，是否登录?",
                        2,
                        object : OnCallback<Int?> {
                            override fun callback(t: Int?) {
                                if (t != null && t == 1)
                                    startActivity(Intent(this@RentingDetailActivity, LoginActivity::class.java))
                            }
                        }
                    )
                    return
                }
                if (PermissionUtils.hasSelfPermissions(
                        this,
                        *callPermiss
                    )
                ) {
                    popupCustomer?.apply {
                        if (isShowing == null) {
                            throw NullPointerException()
                        }
                        if (!isShowing!!) showPopupWindow()
                    }
                } else
                    showPermissionCallWithPermissionCheck()
            }
        }
    }

    /**
     * Sends detailId as the first argument only when fkId is empty, otherwise null plus fkId. E.g.
     * houseId "A" sends ("A", null) and fkId "B" sends (null, "B"). The success path fills every
     * section of the screen from one HouseBean.
     */
    private fun getRentHouseDetail() {
        HttpRequest.send(IHttpManager.request()
            .getHouseDetail(if (TextUtils.isEmpty(fkId)) detailId else null, fkId), object : MyObservableSubscriber<ResultBean<HouseBean>>(this) {
            override fun onSuccess(resultBean: ResultBean<HouseBean>) {
                if (resultBean.isSuccess()) {
                    resultBean.data?.let {
                        houseBean = it
                        // From here on, detailId holds the server id, which is used by comments,
                        // managers, collect, the timeline and the comment list screen.
                        detailId = it.id ?: detailId
                        // The fkId path starts its comment and manager requests here, after the
                        // real id is known.
                        if (!TextUtils.isEmpty(fkId)) {
                            getCommentList()
                            getManagerList()
                        }
                        // Clears the old banner images before adding new ones, so a repeated
                        // response does not duplicate pictures.
                        banList.clear()
                        banList.addAll(AppUtils.splitImgs(it.bannerImg))
                        initBan()
                        // Share text is the detail with HTML removed, the link carries the house
                        // id, and the image is the first entry split from img.
                        popupShare?.apply {
                            val title = it.name ?: ""
                            val desc = RegexUtils.replaceHtml(it.detail ?: "")
                            val url = String.format("https://share.example/communityProperty/share/#/house?id=%s", it.id)
                            updateData(title, desc, url, "http://static.example/web/${AppUtils.splitImgs(it.img)[0]}")
                        }
                        titleView.getTvTitle().text = it.name
                        tvHouseTitle.text = it.name
                        tvLocation.text = String.format("%s %s", it.position, it.village)
                        // The price is rounded up to two decimals, e.g. 1234.561 becomes
                        // "¥1234.57".
                        val priceAverage = "¥${it.priceAverage?.setScale(2, RoundingMode.UP)}"
                        AppUtils.setTextFont(tvPrice, priceAverage, 0, 1)
                        tvArea.text = String.format("/月 %sm²", it.area)
                        // Writes into the placeholder rows by index; the order must stay aligned
                        // with infoTitles.
                        infoList[0].content = it.direction ?: ""
                        infoList[1].content = it.area ?: ""
                        infoList[2].content = it.floorLayer ?: ""
                        infoList[3].content = it.description ?: ""
                        infoAdapter?.notifyDataSetChanged()
                        // Both branches add the way tag first: way 1 gives 合租, and any other
                        // value, null included, gives 整租. moreTags entries from AppUtils.splitImgs
                        // are appended only when moreTags is non-empty. E.g. way 1 with two extra
                        // tags gives three tags, the way tag at index 0.
                        if (TextUtils.isEmpty(it.moreTags)) {
                            if (it.way?.compareTo(1) == 0) {
                                tagList.add("合租")
                            } else {
                                tagList.add("整租")
                            }
                            tagLayout.adapter = MyTagAdapter(tagList)
                        } else {
                            if (it.way?.compareTo(1) == 0) {
                                tagList.add("合租")
                            } else {
                                tagList.add("整租")
                            }
                            tagList.addAll(
                                AppUtils.splitImgs(it.moreTags)
                            )
                            tagLayout.adapter = MyTagAdapter(tagList)
                        }
                        rbCollect.text = it.collectionNum
                        // Parsed as (isCollection ?: 0) >= 1, so null or 0 shows not collected and
                        // 1 or more shows collected.
                        rbCollect.isChecked = it.isCollection ?: 0 >= 1

                        //使用webview显示html代码
                        WebViewUtils.webViewLoad(it.detail ?: "", webContent, "#666666")
                        // tvCommentNum is also written by getCommentList, in the same "(n)" form.
                        tvCommentNum.text = String.format("(%s)", it.messageNum)

                        //生成标记
                        var options: MarkerOptions = MarkerOptions()
                        // The marker icon is this inflated view with the village name, converted
                        // to a bitmap.
                        val view = View.inflate(this@RentingDetailActivity, R.layout.view_map_marker, null)
                        val tvVillageName = view.findViewById<TextView>(R.id.tvVillageName)
                        tvVillageName.text = it.village
                        // A missing lat or lon falls back to 0.0 for that axis; the camera move
                        // below uses the same fallback.
                        options.position(LatLng(it.lat?.toDouble() ?: 0.0, it.lon?.toDouble() ?: 0.0))
                        options.draggable(false) //禁止拖动标记
                        options.isFlat = true //标记平贴地图
                        val bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(
                            AppUtils.convertViewToBitmap(view))
                        options.icon(bitmapDescriptor)
                        aMap?.addMarker(options)
                        //标记监听
                        aMap?.setOnMarkerClickListener { _ ->
                            val bundle = Bundle()
                            bundle.putSerializable("house", it)
                            startActivity(
                                Intent(this@RentingDetailActivity, HouseLocationActivity::class.java)
                                    .putExtras(bundle)
                            )
                            true
                        }
                        bitmapDescriptor?.recycle()
                        aMap?.moveCamera(
                            CameraUpdateFactory.changeLatLng(
                                LatLng(
                                    it.lat?.toDouble() ?: 0.0,
                                    it.lon?.toDouble() ?: 0.0
                                )
                            )
                        )
                    }
                } else {
                    // Code 801 shows a one-choice alert that finishes the activity when it reports
                    // 1; any other failure just toasts the server message.
                    if (resultBean.code == 801) {
                        CustomDialog.showAlert(
                            this@RentingDetailActivity,
                            "该房源不存在",
                            1,
                            object : OnCallback<Int?> {
                                override fun callback(t: Int?) {
                                    if (t != null) {
                                        if (t == 1) {
                                            finish()
                                        }
                                    }
                                }
                            }
                        )

                    } else
                        ToastUtils.showShort(resultBean.msg)
                }
            }

            override fun onFailed(t: String?) {
                ToastUtils.showShort(t)
            }
        })
    }

    /**
     * Posts the text against the current detailId. On success it reloads the comment list and
     * clears the input, and on failure the input keeps its text.
     */
    private fun publishComment(content: String) {
        HttpRequest.send(
            IHttpManager.request().publishComment(detailId, "0", content),
            object : MyObservableSubscriber<ResultBean<String?>>(this@RentingDetailActivity) {
                override fun onSuccess(resultBean: ResultBean<String?>) {
                    if (resultBean.isSuccess()) {
                        ToastUtils.showShort("操作成功")
                        getCommentList()
                        editContent.setText("")
                    } else {
                        ToastUtils.showShort(resultBean.msg)
                    }
                }

                override fun onFailed(t: String?) {
                    ToastUtils.showShort(t)
                }
            })
    }

    /**
     * Replaces evaluateList with the returned page and shows the server total, not the page size,
     * in tvCommentNum. E.g. total 15 shows "(15)" whatever the page holds. Failures change nothing
     * on screen.
     */
    private fun getCommentList() {
        // On the fkId path detailId holds the fkId value until the detail has loaded.
        HttpRequest.send(IHttpManager.request().getCommentList(detailId, "0", "1", "2")
            , object : MyObservableSubscriber<ResultBean<BaseBean<EvaluateBean>>>() {
                override fun onSuccess(resultBean: ResultBean<BaseBean<EvaluateBean>>) {
                    if (resultBean.isSuccess()) {
                        evaluateList.clear()
                        resultBean.data?.list?.let { evaluateList.addAll(it) }
                        // A missing data object or total shows "(0)".
                        tvCommentNum.text = String.format("(%d)", resultBean.data?.total ?: 0)
                        evaluateAdapter?.notifyDataSetChanged()
                    }
                }

                override fun onFailed(t: String?) {
                }
            }
        )
    }

    /**
     * Returns without a request when no token is stored, so popupCustomer then never gets manager
     * data from here.
     */
    private fun getManagerList() {
        if (TextUtils.isEmpty(ShareUtils.getContent(BaseApp.instance, Constance.TOKEN.v2, ""))) {
            return
        }
        HttpRequest.send(IHttpManager.request().getManagerList(detailId)
            , object : MyObservableSubscriber<ResultBean<BaseBean<UserBean>>>() {
                override fun onSuccess(resultBean: ResultBean<BaseBean<UserBean>>) {
                    if (resultBean.isSuccess()) {
                        popupCustomer?.updateInfo(resultBean.data?.list)
                    }
                }

                override fun onFailed(t: String?) {
                }
            }
        )
    }

    /**
     * On success flips the checked state and adjusts the count shown in rbCollect's text. E.g.
     * "12" becomes "13" when checked, and when unchecked the count never drops below 0.
     */
    private fun collect() {
        HttpRequest.send(IHttpManager.request().collect(detailId, "3")
            , object : MyObservableSubscriber<ResultBean<String?>>(this@RentingDetailActivity) {
                override fun onSuccess(resultBean: ResultBean<String?>) {
                    if (resultBean.isSuccess()) {
                        rbCollect.isChecked = !rbCollect.isChecked
                        var collectNum = rbCollect.text.toString().toInt()
                        if (rbCollect.isChecked)
                            collectNum++
                        else {
                            if (collectNum > 0)
                                collectNum--
                        }
                        rbCollect.text = String.format("%d", collectNum)
                    } else {
                        ToastUtils.showShort(resultBean.msg)
                    }
                }

                override fun onFailed(t: String?) {
                    ToastUtils.showShort(t)
                }
            })
    }

    /**
     * Builds each tag view in FlowLayout. Position 0 is the rent-way tag: orange on yellow for 合租,
     * otherwise green. Every other tag is grey on R.drawable.bg_arc_cc_2.
     */
    inner class MyTagAdapter(val list: List<String>) : TagAdapter<String>(list) {
        override fun getView(parent: FlowLayout?, position: Int, t: String?): View {
            val view = LayoutInflater.from(this@RentingDetailActivity).inflate(
                R.layout.view_search_tag_list,
                parent,
                false
            )
            val tvTagName = view.findViewById<TextView>(R.id.tvTagName)
            tvTagName.textSize = 10f
            tvTagName.text = list[position]
            tvTagName.setPadding(10, 0, 10, 0)
            // -2 is WRAP_CONTENT for both width and height, so each tag is sized to its text.
            val layoutParams =
                LinearLayout.LayoutParams(-2, -2)
            layoutParams.gravity = Gravity.CENTER
            tvTagName.layoutParams = layoutParams
            tvTagName.gravity = Gravity.CENTER
            if (position != 0) {
                tvTagName.setTextColor(Color.parseColor("#666666"))
                tvTagName.setBackgroundResource(R.drawable.bg_arc_cc_2)
            } else {
                if (list[position] == "合租") {
                    tvTagName.setTextColor(ContextCompat.getColor(this@RentingDetailActivity, R.color.orange))
                    tvTagName.setBackgroundResource(R.drawable.bg_arc_yellow_2)
                } else {
                    tvTagName.setTextColor(ContextCompat.getColor(this@RentingDetailActivity, R.color.green))
                    tvTagName.setBackgroundResource(R.drawable.bg_arc_green_2)
                }
            }
            return view
        }

    }

}
