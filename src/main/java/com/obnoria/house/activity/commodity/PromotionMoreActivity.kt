/*
 * Shows a paged list of promotional commodities for the current area and opens the detail screen
 * for a tapped row. initView builds the adapter over promotionList, the single backing list.
 * initData wires pull-to-refresh and load-more to getCommodityList and fetches the first page.
 * getCommodityList moves the PageBean.DEF_NUM counter, sends the request, then replaces or appends
 * items and switches load-more by comparing the server total with the loaded count. Failed loads
 * roll the counter back so the same page is requested again.
 */
package com.obnoria.house.activity.commodity

import android.content.Intent
import android.graphics.Paint
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ToastUtils
import com.makeramen.roundedimageview.RoundedImageView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.obnoria.house.MyApp
import com.obnoria.house.R
import com.obnoria.house.bean.CommodityBean
import com.obnoria.house.http.IHttpManager
import com.obnoria.module.activity.BaseActivity
import com.obnoria.module.adapter.BaseRecyclerAdapter
import com.obnoria.module.bean.BaseBean
import com.obnoria.module.bean.PageBean
import com.obnoria.module.bean.ResultBean
import com.obnoria.module.callback.IClickListener
import com.obnoria.module.custom.TitleView
import com.obnoria.module.http.HttpRequest
import com.obnoria.module.http.MyObservableSubscriber
import com.obnoria.module.utils.AppUtils
import com.obnoria.module.utils.ImageLoader
import com.obnoria.module.utils.MyBarUtils
import java.math.RoundingMode
import java.util.HashMap

class PromotionMoreActivity : BaseActivity(), IClickListener {

    /**
     * Null until initView assigns it; the ?. call in onSuccess skips notification while it is
     * null.
     */
    private var promotionAdapter: BaseRecyclerAdapter<CommodityBean>? = null
    /**
     * Mutated in place and shared with the adapter, so changes appear only after
     * notifyDataSetChanged.
     */
    private var promotionList: ArrayList<CommodityBean> = ArrayList()

    override fun layoutID(): Int {
        return R.layout.activity_promotion_more
    }

    override fun initView() {
        MyBarUtils.setTitle(this, true, findViewById(R.id.titleView))
        val view = findViewById<RecyclerView>(R.id.rvPromotionList)
        view.layoutManager = LinearLayoutManager(this)

        promotionAdapter = BaseRecyclerAdapter(promotionList, R.layout.view_promotion_commodity_list,
                object :BaseRecyclerAdapter.OnBindViewListener<CommodityBean> {
                    override fun onItemViewBinding(holder: RecyclerView.ViewHolder, position: Int) {
                        val rlContent = holder.itemView.findViewById<RelativeLayout>(R.id.rlContent)
                        val ivImg = holder.itemView.findViewById<RoundedImageView>(R.id.ivImg)
                        val tvPreferentialPrice = holder.itemView.findViewById<TextView>(R.id.tvPreferentialPrice)
                        val tvOriginalPrice = holder.itemView.findViewById<TextView>(R.id.tvOriginalPrice)
                        val tvName = holder.itemView.findViewById<TextView>(R.id.tvName)
                        val tvCommodityNum = holder.itemView.findViewById<TextView>(R.id.tvCommodityNum)
                        // Rows read their data from promotionList by position, so the list must
                        // not change without notifying the adapter.
                        val bean = promotionList[position]
                        tvName.text = bean.name
                        ImageLoader.showImage(this@PromotionMoreActivity, AppUtils.splitImgs(bean.imgs)[0], R.drawable.bg_img_def, ivImg)
                        // Rounded up to two decimals, so 12.341 becomes 12.35; a null price prints
                        // as ¥null because %s formats null as text.
                        val valuePrize = String.format("¥%s", bean.priceOriginalMin?.setScale(2, RoundingMode.UP))
                        AppUtils.setTextFont(tvOriginalPrice, valuePrize, 0, 1)

                        val valueOrgPrize = String.format("¥%s", bean.priceMin?.setScale(2, RoundingMode.UP))
                        AppUtils.setTextFont(tvPreferentialPrice, valueOrgPrize, 0, 1)
                        // OR keeps the paint's existing flags and adds strike-through; nothing
                        // clears it, which is consistent because every row sets it.
                        tvPreferentialPrice.paint.flags = tvPreferentialPrice.paint.flags or Paint.STRIKE_THRU_TEXT_FLAG

                        // A null sales count shows as 0.
                        val value = String.format("销量 %d", bean.salesNum?:0)
                        tvCommodityNum.text = value

                        rlContent.setOnClickListener(object : IClickListener{
                            override fun onClickView(p0: View?) {
                                // position is captured at bind time, while the id is looked up
                                // when the tap happens.
                                startActivity(Intent(this@PromotionMoreActivity, CommodityDetailActivity::class.java)
                                        .putExtra("id", promotionList[position].id))
                            }
                        })
                    }

                })
        findViewById<RecyclerView>(R.id.rvPromotionList).adapter = promotionAdapter
    }

    override fun initData() {
        // Load-more starts off and is turned on only by onSuccess when the loaded count differs
        // from the server total.
        findViewById<SmartRefreshLayout>(R.id.refresh).setEnableLoadMore(false)
        findViewById<SmartRefreshLayout>(R.id.refresh).setOnRefreshListener {
            getCommodityList(false)
        }
        findViewById<SmartRefreshLayout>(R.id.refresh).setOnLoadMoreListener {
            getCommodityList(true)
        }
        getCommodityList(false)
        findViewById<TitleView>(R.id.titleView).btnBack.setOnClickListener(this)
    }

    /**
     * Reused across requests; every key is overwritten on each call, so no value from an earlier
     * page lingers.
     */
    private val param = HashMap<String, String>()
    private fun getCommodityList(isLoad: Boolean){
        if(isLoad){
            // DEF_NUM is reached through the class, so it is one counter for the whole process,
            // not one per screen; load-more advances it and refresh resets it to the first page.
            PageBean.DEF_NUM += 1
        }else{
            PageBean.DEF_NUM = 1
        }
        // A null area id is sent as an empty string.
        param["areaId"] = MyApp.areaId?:""
        param["type"] = "1"
        param["saleType"] = "0"
        param["pageNum"] = PageBean.DEF_NUM.toString()
        param["pageSize"] = "20"
        HttpRequest.send(IHttpManager.request().getCommodityList(param),
                object :MyObservableSubscriber<ResultBean<BaseBean<CommodityBean>>>(this){
                    override fun onSuccess(t: ResultBean<BaseBean<CommodityBean>>) {
                        // The refresh or load indicator stops whether or not the server reports
                        // success.
                        finishRefresh(findViewById<SmartRefreshLayout>(R.id.refresh))
                        if(t.isSuccess){
                            // Clearing only after a successful reply keeps the old items on screen
                            // when a refresh fails.
                            if(!isLoad){
                                promotionList.clear()
                            }
                            t.data?.run {
                                list?.run { promotionList.addAll(this) }
                                // With total 45 and pages of 20, loaded counts of 20 and 40 leave
                                // load-more on and 45 turns it off; a null list adds nothing, so
                                // the count stays as it was.
                                if(total != promotionList.size){
                                    findViewById<SmartRefreshLayout>(R.id.refresh)?.setEnableLoadMore(true)
                                }else{
                                    findViewById<SmartRefreshLayout>(R.id.refresh)?.setEnableLoadMore(false)
                                }
                            }
                            promotionAdapter?.notifyDataSetChanged()
                        }else{
                            if(isLoad){
                                // Undo the increment so the next load-more asks for the same page
                                // again.
                                PageBean.DEF_NUM -= 1
                            }
                            ToastUtils.showShort(t.msg)
                        }
                    }

                    override fun onFailed(e: String?) {
                        if(isLoad){
                            // Same rollback as a rejected reply, for transport or parsing
                            // failures.
                            PageBean.DEF_NUM -= 1
                        }
                        finishRefresh(findViewById<SmartRefreshLayout>(R.id.refresh))
                        ToastUtils.showShort(e)
                    }
                })
    }

    /**
     * Receives the back button click registered at the end of initData.
     */
    override fun onClickView(v: View?) {
        when (v?.id) {
            R.id.btnBack -> finish()
        }
    }

}
