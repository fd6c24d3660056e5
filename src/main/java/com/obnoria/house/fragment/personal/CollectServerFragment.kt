/*
 * Shows the user's collected service items as a paged list and lets them remove an item from the
 * collection. The list is reloaded from page one on every resume or pull-to-refresh, and load-more
 * asks for the next page. Results are written into serverList, which backs serverAdapter, and each
 * change ends with notifyDataSetChanged. The page number is kept on PageBean.DEF_NUM rather than
 * in this fragment. It goes up before a load-more request and back down if that request fails.
 */
package com.obnoria.house.fragment.personal

import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ToastUtils
import com.makeramen.roundedimageview.RoundedImageView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import com.obnoria.house.R
import com.obnoria.house.activity.commodity.CommodityDetailActivity
import com.obnoria.house.bean.CommodityBean
import com.obnoria.house.http.IHttpManager
import com.obnoria.module.adapter.BaseRecyclerAdapter
import com.obnoria.module.bean.BaseBean
import com.obnoria.module.bean.PageBean
import com.obnoria.module.bean.ResultBean
import com.obnoria.module.callback.IClickListener
import com.obnoria.module.callback.OnCallback
import com.obnoria.module.custom.CustomDialog
import com.obnoria.module.fragment.BaseFragment
import com.obnoria.module.http.HttpRequest
import com.obnoria.module.http.MyObservableSubscriber
import com.obnoria.module.utils.AppUtils
import com.obnoria.module.utils.ImageLoader
import java.math.RoundingMode

/**
 * Use the [CollectServerFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class CollectServerFragment : BaseFragment() {
    private var param1: Int = 0
    private val ARG_PARAM1 = "param1"

    /**
     * newInstance puts param1 into the arguments bundle under ARG_PARAM1, and onCreate reads it
     * back from there.
     */
    companion object {
        @JvmStatic
        fun newInstance(param1: Int) =
            CollectServerFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_PARAM1, param1)
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getInt(ARG_PARAM1)
        }
    }

    /**
     * serverList is the adapter's backing list and is changed in place, so the adapter shows new
     * contents only after notifyDataSetChanged.
     */
    var serverAdapter: BaseRecyclerAdapter<CommodityBean>? = null
    var serverList = ArrayList<CommodityBean>()
    override fun initView() {
        requireView().findViewById<RecyclerView>(R.id.rvServer)
            .layoutManager = LinearLayoutManager(activity)
        // Each row is bound from serverList at the given position, so the list must already hold
        // that index when the adapter binds it.
        serverAdapter = BaseRecyclerAdapter(serverList, R.layout.view_collect_commodity_list,object :
            BaseRecyclerAdapter.OnBindViewListener<CommodityBean> {
            override fun onItemViewBinding(viewHolder: RecyclerView.ViewHolder, position: Int) {
                val rlContent = viewHolder.itemView.findViewById<RelativeLayout>(R.id.rlContent)
                val ivImg = viewHolder.itemView.findViewById<RoundedImageView>(R.id.ivImg)
                val tvInvalid = viewHolder.itemView.findViewById<TextView>(R.id.tvInvalid)
                val tvOldPrice = viewHolder.itemView.findViewById<TextView>(R.id.tvOldPrice)
                val tvName = viewHolder.itemView.findViewById<TextView>(R.id.tvCommodityName)
                val tvPrice = viewHolder.itemView.findViewById<TextView>(R.id.tvPrice)
                val tvSales = viewHolder.itemView.findViewById<TextView>(R.id.tvSales)
                val tvDel = viewHolder.itemView.findViewById<TextView>(R.id.tvDel)

                // Adds the strike-through flag to the paint's existing flags, so tvOldPrice is
                // drawn crossed out.
                tvOldPrice.paint.flags = tvOldPrice.paint.flags or Paint.STRIKE_THRU_TEXT_FLAG
                val bean = serverList[position]
                // Shows only the first image that splitImgs returns for bean.imgs, with bg_img_def
                // as the default image.
                ImageLoader.showImage(activity!!, AppUtils.splitImgs(bean.imgs)[0],R.drawable.bg_img_def,ivImg)
                tvName.text = bean.name
                // Hidden by default on each bind and shown only in the branch below, so a recycled
                // row never keeps an old price label.
                tvOldPrice.visibility = View.GONE
                // Every price is set to two decimals with RoundingMode.UP, so 12.341 becomes
                // "¥12.35" and 12.30 stays "¥12.30".
                val priceStr = if (bean.saleType == 0) {
                    if (bean.priceOriginalMin != null){
                        tvOldPrice.visibility = View.VISIBLE
                        tvOldPrice.text = String.format("¥%s",bean.priceMin?.setScale(2,RoundingMode.UP))
                        String.format("¥%s",bean.priceOriginalMin?.setScale(2,RoundingMode.UP))
                    }else
                        String.format("¥%s",bean.priceMin?.setScale(2,RoundingMode.UP))
                }else
                    String.format("¥%s",bean.priceMin?.setScale(2,RoundingMode.UP))
                AppUtils.setTextFont(tvPrice,priceStr,0,1)
                // A null saleNum is shown as 0 sales.
                tvSales.text = String.format("销量 %d",if (bean.saleNum == null) 0 else bean.saleNum)
                // The invalid label is shown unless state is exactly 1, so a null state also
                // counts as invalid.
                if (bean.state == null || bean.state != 1)
                    tvInvalid.visibility = View.VISIBLE
                else
                    tvInvalid.visibility = View.GONE

                rlContent.setOnClickListener(object : IClickListener {
                    override fun onClickView(view: View) {
                        // Reads objId from serverList when the row is clicked and passes it to the
                        // detail screen as "id".
                        startActivity(Intent(activity,CommodityDetailActivity::class.java).putExtra("id",serverList[position].objId))
                    }
                })

                tvDel.setOnClickListener(object : IClickListener {
                    override fun onClickView(view: View) {
                        // Only a callback value of 1 goes on to the remove request; any other
                        // value does nothing.
                        CustomDialog.showAlert(activity!!,"确认要取消收藏吗？",2,object : OnCallback<Int>{
                            override fun callback(t: Int?) {
                                when(t){
                                    1->{
                                        collect(position)
                                    }
                                }
                            }
                        })
                    }
                })

            }
        })
        requireView().findViewById<RecyclerView>(R.id.rvServer).adapter = serverAdapter
    }

    override fun initData() {
        // Load-more stays off until the first response shows whether more items remain.
        requireView().findViewById<SmartRefreshLayout>(R.id.refresh).setEnableLoadMore(false)
        requireView().findViewById<SmartRefreshLayout>(R.id.refresh).setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                getCollectList(false)
            }
        })
        requireView().findViewById<SmartRefreshLayout>(R.id.refresh).setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore(refreshLayout: RefreshLayout) {
                getCollectList(true)
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Reloads from page one on every resume, so the list is fetched again when the user comes
        // back from the detail screen.
        getCollectList(false)
    }

    /**
     * isLoad true asks for the next page and appends it; false resets to page 1 and replaces the
     * list.
     */
    fun getCollectList(isLoad:Boolean){
        if (isLoad)
            PageBean.DEF_NUM++
        else
            PageBean.DEF_NUM = 1
        // Always asks for 20 items per page.
        HttpRequest.send(IHttpManager.request().collectServerList(PageBean.DEF_NUM.toString(),"20"),object :
            MyObservableSubscriber<ResultBean<BaseBean<CommodityBean>>>() {
            override fun onSuccess(t: ResultBean<BaseBean<CommodityBean>>) {
                // The refresh indicator is stopped before the result is checked, so it stops on a
                // failed result too.
                finishRefresh(requireView().findViewById<SmartRefreshLayout>(R.id.refresh))
                if (t.isSuccess) {
                    if (!isLoad)
                        // Cleared only on refresh, so load-more adds its page after the rows
                        // already loaded.
                        serverList.clear()
                    t.data?.let {bean->
                        bean.list?.let { serverList.addAll(it) }

                        // Load-more stays on while the total is unknown or differs from the loaded
                        // count. With total 45, pages of 20 give 20 and 40, so it stays on; the
                        // third page brings 45, so it turns off.
                        if (bean.total == null || bean.total != serverList.size)
                            requireView().findViewById<SmartRefreshLayout>(R.id.refresh)?.setEnableLoadMore(true)
                        else
                            requireView().findViewById<SmartRefreshLayout>(R.id.refresh)?.setEnableLoadMore(false)
                    }

                    serverAdapter?.notifyDataSetChanged()
                } else {
                    // Steps the page number back after a failed load-more, so the next attempt
                    // asks for the same page again.
                    if (isLoad)
                        PageBean.DEF_NUM--
                    ToastUtils.showShort(t.msg)
                }
            }

            override fun onFailed(t: String) {
                if (isLoad)
                    PageBean.DEF_NUM--
                finishRefresh(requireView().findViewById<SmartRefreshLayout>(R.id.refresh))
                ToastUtils.showShort(t)
            }
        })
    }

    fun collect(position: Int){
        // Sends the item's objId with "1" and removes the row at position only when the server
        // reports success.
        HttpRequest.send(IHttpManager.request().collect(serverList[position].objId,"1"),object : MyObservableSubscriber<ResultBean<String>>(activity) {
            override fun onSuccess(t: ResultBean<String>) {
                if (t.isSuccess) {
                    serverList.removeAt(position)
                    serverAdapter?.notifyDataSetChanged()
                }else
                    ToastUtils.showShort(t.msg)
            }

            override fun onFailed(t: String) {
                ToastUtils.showShort(t)
            }
        })
    }

    override fun layoutID(): Int {
        // Layout inflated by BaseFragment, which must contain rvServer and refresh for initView
        // and initData to find them.
        return R.layout.fragment_collect_server
    }
}
