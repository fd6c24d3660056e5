/*
 * Shows point-priced items in a grid, loaded page by page with pull-to-refresh and load-more, and
 * links each item to its detail screen. It also links to a points detail screen and a cart screen,
 * both gated on a stored login token. initView builds the adapter, initData wires the refresh
 * layout and loads page one, and onResume fetches the cart count and user info only when a token
 * is present. getCommodityList drives paging through the class-level PageBean.DEF_NUM counter: it
 * sets the counter to 1 on refresh, increments it on load-more, and rolls the increment back if
 * the request fails. Each successful response replaces or extends commodityList, turns load-more
 * on or off, and notifies the adapter.
 */
package com.obnoria.house.activity.integral

import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.ToastUtils
import com.makeramen.roundedimageview.RoundedImageView
import com.obnoria.house.MyApp
import com.obnoria.house.R
import com.obnoria.house.activity.LoginActivity
import com.obnoria.house.bean.CommodityBean
import com.obnoria.house.bean.UserBean
import com.obnoria.house.http.IHttpManager
import com.obnoria.module.BaseApp
import com.obnoria.module.activity.BaseActivity
import com.obnoria.module.adapter.BaseRecyclerAdapter
import com.obnoria.module.bean.BaseBean
import com.obnoria.module.bean.PageBean
import com.obnoria.module.bean.ResultBean
import com.obnoria.module.callback.IClickListener
import com.obnoria.module.callback.OnCallback
import com.obnoria.module.custom.CustomDialog
import com.obnoria.module.enumer.Constance
import com.obnoria.module.http.HttpRequest
import com.obnoria.module.http.MyObservableSubscriber
import com.obnoria.module.http.ShareUtils
import com.obnoria.module.utils.AppUtils
import com.obnoria.module.utils.ImageLoader
import com.obnoria.module.utils.MyBarUtils
import kotlinx.android.synthetic.main.activity_integral_store.*

import java.math.RoundingMode
import java.util.ArrayList
import java.util.HashMap

/**
 * 积分商城页面
 */

class IntegralStoreActivity : BaseActivity(), IClickListener {

    /**
     * The bind callback and the click handlers index this list directly, so it must stay in step
     * with what the adapter was last notified of.
     */
    private var commodityList = ArrayList<CommodityBean>()
    /**
     * One map is reused for every list request, and each call overwrites the same three keys.
     */
    private val param = HashMap<String,String>()

    private var commodityAdapter : BaseRecyclerAdapter<CommodityBean>? = null

    override fun layoutID(): Int {
        return R.layout.activity_integral_store
    }

    override fun initView() {
        MyBarUtils.setTitle(this,true,titleView)
        rvCommodity.layoutManager = GridLayoutManager(this,2)
        // Each grid cell is filled from the activity's own commodityList by position.
        commodityAdapter = BaseRecyclerAdapter(commodityList,
            R.layout.view_integral_commodity_list, object :BaseRecyclerAdapter.OnBindViewListener<CommodityBean>{
                override fun onItemViewBinding(viewHolder: RecyclerView.ViewHolder, position: Int) {
                    val linContent = viewHolder.itemView.findViewById<LinearLayout>(R.id.linContent)
                    val imgCommodityCover = viewHolder.itemView.findViewById<RoundedImageView>(R.id.imgCommodityCover)
                    val tvCommodityName = viewHolder.itemView.findViewById<TextView>(R.id.tvCommodityName)
                    val tvIntegral = viewHolder.itemView.findViewById<TextView>(R.id.tvIntegral)
                    val tvConvertedNum = viewHolder.itemView.findViewById<TextView>(R.id.tvConvertedNum)

                    val info = commodityList[position]

                    // Only the first entry of the split image list is used as the cover.
                    ImageLoader.showImage(this@IntegralStoreActivity,AppUtils.splitImgs(info.imgs)[0],R.drawable.bg_img_def,imgCommodityCover)

                    //商品名字
                    tvCommodityName.setText(info.name)
                    //商品积分
                    val str_amount = String.format("%s积分",info.priceMin?.setScale(2, RoundingMode.UP))
                    // Styles only the last two characters, the "积分" suffix: for "12.35积分" (length
                    // 7) the range is 5 to 7.
                    AppUtils.setTextFont(tvIntegral,str_amount,str_amount.length - 2,str_amount.length)
                    //已兑换**件
                    val str_sales = String.format("已兑换%s件",info.salesNum ?: 0)
                    tvConvertedNum.setText(str_sales)

                    linContent.setOnClickListener(object : IClickListener {
                        override fun onClickView(v: View?) {
                            // Passes the item id to the detail screen under the extra key "id".
                            startActivity(
                                Intent(this@IntegralStoreActivity,IntegralShopDetailActivity::class.java)
                                .putExtra("id",commodityList[position].id)
                            )
                        }
                    })
                }

            })
        rvCommodity.adapter = commodityAdapter

    }

    override fun initData() {
        // Load-more stays off until a response shows that more items remain than are loaded.
        refresh.setEnableLoadMore(false)
        refresh.setOnRefreshListener {
            getCommodityList(false)
        }
        // Load-more goes through a separate listener that calls getCommodityList(true).
        refresh.setOnLoadMoreListener(IntegralStoreActivityInitData3(this))

        getCommodityList(false)

        titleView.btnBack.setOnClickListener(this)
        titleView.btnRightText.setOnClickListener(this)
        imgCar.setOnClickListener(this)

    }

    /**
     * Runs on every resume, so the cart badge and points refresh after returning from login or the
     * cart; nothing is fetched without a token.
     */
    override fun onResume() {
        super.onResume()
        val token = ShareUtils.getContent(BaseApp.instance, Constance.TOKEN.v2,"")
        if (!TextUtils.isEmpty(token)){
            getCarNum()
            userInfo()
        }
    }

    override fun onClickView(v: View?) {
        when(v?.id){
            R.id.btnBack->{
                finish()
            }
            R.id.btnRightText->{
                // A user who is not logged in gets a confirm dialog, and only the callback value 1
                // opens login; the return keeps the detail screen from opening.
                if (TextUtils.isEmpty(ShareUtils.getContent(BaseApp.instance, Constance.TOKEN.v2,""))){
                    CustomDialog.showAlert(this,"您还未登录，是否登录?",2,object : OnCallback<Int>{
                        override fun callback(t: Int?) {
                            if (t != null && t == 1){
                                startActivity(Intent(this@IntegralStoreActivity,LoginActivity::class.java))
                            }
                        }

                    })
                    return
                }
                //明细
                startActivity(Intent(this,IntegralDetailActivity::class.java))
            }
            R.id.imgCar->{
                // Same login gate as above, this time guarding the cart screen.
                if (TextUtils.isEmpty(ShareUtils.getContent(BaseApp.instance, Constance.TOKEN.v2,""))){
                    CustomDialog.showAlert(this,"您还未登录，是否登录?",2,object : OnCallback<Int>{
                        override fun callback(t: Int?) {
                            if (t != null && t == 1){
                                startActivity(Intent(this@IntegralStoreActivity,LoginActivity::class.java))
                            }
                        }

                    })
                    return
                }
                //购物车
                startActivity(Intent(this,IntegralCarActivity::class.java))
            }
        }
    }

    /**
     * 获取商品列表
     */
    fun getCommodityList(isLoad: Boolean){
        // Example: a refresh sets the page to 1, and the next load-more raises it to 2 and sends
        // pageNum=2.
        if (isLoad){
            PageBean.DEF_NUM += 1
        }else{
            PageBean.DEF_NUM = 1
        }
        // Type 0 and a page size of 20 are fixed for every page.
        param.put("type","0")
        param.put("pageNum","${PageBean.DEF_NUM}")
        param.put("pageSize","20")
        HttpRequest.send(IHttpManager.request().getCommodityList(param),object : MyObservableSubscriber<ResultBean<BaseBean<CommodityBean>>>(){
            override fun onSuccess(t: ResultBean<BaseBean<CommodityBean>>) {
                // The refresh or load animation is ended first, on success and on failure alike.
                finishRefresh(refresh)
                if (t.isSuccess){
                    // Old items are dropped only once a refresh succeeds, so a failed refresh
                    // keeps the previous list on screen.
                    if (!isLoad){
                        commodityList.clear()
                    }
                    t.data?.apply {
                        list?.let {
                            commodityList.addAll(it)
                        }
                        // Example: with total 45, pages of 20, 20 and 5 bring the size to 45 and
                        // disable load-more; at 40 it stays enabled. Null data leaves the setting
                        // unchanged.
                        if (total == commodityList.size){
                            refresh?.setEnableLoadMore(false)
                        }else{
                            refresh?.setEnableLoadMore(true)
                        }
                    }
                    // An empty list switches the grid to one column, and any items restore two
                    // columns.
                    if (commodityList.isEmpty()){
                        (rvCommodity.layoutManager as? GridLayoutManager)?.spanCount = 1
                    }else{
                        (rvCommodity.layoutManager as? GridLayoutManager)?.spanCount = 2
                    }
                    commodityAdapter?.notifyDataSetChanged()
                }else{
                    // Undoing the increment makes the next load-more request the same page again.
                    if (isLoad) PageBean.DEF_NUM -= 1
                    ToastUtils.showShort(t.msg)
                }
            }

            override fun onFailed(t: String?) {
                finishRefresh(refresh)
                if (isLoad) PageBean.DEF_NUM -= 1
                ToastUtils.showShort(t)
            }
        })
    }

    /**
     * 获取购物车数量
     */
    private fun getCarNum(){
        HttpRequest.send(IHttpManager.request().getCarNum("2"),object : MyObservableSubscriber<ResultBean<String>>(){
            override fun onSuccess(t: ResultBean<String>) {
                if (t.isSuccess) {
                    // An empty data string leaves the badge as it was; the badge is shown only for
                    // a positive count.
                    if(!TextUtils.isEmpty(t.data)){
                        val carNum = t.data?.toInt() ?: 0
                        if (carNum>0) {
                            tvMsgNum.visibility = View.VISIBLE
                            tvMsgNum.text = String.format("%d",carNum)
                        }else{
                            tvMsgNum.visibility = View.GONE
                        }
                    }
                }else{
                    ToastUtils.showShort(t.msg)
                }
            }

            override fun onFailed(t: String?) {
                ToastUtils.showShort(t)
            }

        })
    }

    /**
     * Stores the returned user in MyApp.userBean and shows its points, rounded up to two decimals,
     * as the title's right-hand text; failures are ignored.
     */
    private fun userInfo(){
        HttpRequest.send(IHttpManager.request().userInfo(),object : MyObservableSubscriber<ResultBean<UserBean>>(){
            override fun onSuccess(t: ResultBean<UserBean>) {
                if (t.isSuccess){
                    t.data?.apply {
                        MyApp.userBean = this
                        val str_amount = String.format("%s积分",integral?.setScale(2, RoundingMode.UP))
                        titleView.tvRightText.text = str_amount
                    }
                }
            }

            override fun onFailed(t: String?) {
            }
        })
    }

}
