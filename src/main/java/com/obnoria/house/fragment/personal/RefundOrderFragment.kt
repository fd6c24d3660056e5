/*
 * Shows the signed-in user's refund orders as a paged list that can be pulled to refresh. initView
 * builds the list adapter over the shared orderList and registers for EventBus events. initData
 * then wires the refresh and load-more gestures to getOrderList and fetches page one. getOrderList
 * moves the class-level PageBean.DEF_NUM page counter, sends the request, and then replaces or
 * extends orderList before notifying the adapter. A 202 event posted to EventBus triggers a full
 * reload, and tapping an item opens its order detail screen.
 */
package com.obnoria.house.fragment.personal

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.ToastUtils
import com.makeramen.roundedimageview.RoundedImageView
import com.obnoria.house.R
import com.obnoria.house.activity.order.OrderDetailActivity
import com.obnoria.house.bean.ActionBean
import com.obnoria.house.bean.OrderBean
import com.obnoria.house.bean.SpecBean
import com.obnoria.house.http.IHttpManager
import com.obnoria.module.adapter.BaseRecyclerAdapter
import com.obnoria.module.bean.BaseBean
import com.obnoria.module.bean.PageBean
import com.obnoria.module.bean.ResultBean
import com.obnoria.module.callback.IClickListener
import com.obnoria.module.fragment.BaseFragment
import com.obnoria.module.http.HttpRequest
import com.obnoria.module.http.MyObservableSubscriber
import com.obnoria.module.utils.AppUtils
import com.obnoria.module.utils.GsonUtils
import com.obnoria.module.utils.ImageLoader

import java.math.BigDecimal
import java.math.RoundingMode

import kotlinx.android.synthetic.main.fragment_refund_order.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 退款单
 */
class RefundOrderFragment : BaseFragment() {
    /**
     * Read through the fragment instance in both onCreate and newInstance, so both sides use the
     * same key.
     */
    private val ARG_PARAM1 = "param1"

    private var param1: String? = null
    private var orderAdapter: BaseRecyclerAdapter<OrderBean>? = null
    /**
     * The adapter binds rows straight from this list, so it must be changed before
     * notifyDataSetChanged is called.
     */
    var orderList = ArrayList<OrderBean>()
    /**
     * One map is reused across requests, and each call overwrites its three keys with the current
     * values.
     */
    private var param=HashMap<String,String>()

    override fun layoutID(): Int {
        return R.layout.fragment_refund_order
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
        }
    }

    override fun initView() {
        rvOrder.layoutManager = LinearLayoutManager(activity)
        // The registration check keeps initView from registering twice if it runs again, which
        // EventBus would otherwise reject.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        // The row binder reads orderList[position] each time, so rows reflect the list as it was
        // at bind time.
        orderAdapter = BaseRecyclerAdapter(
            orderList,
            R.layout.view_order_refund_list,
            object : BaseRecyclerAdapter.OnBindViewListener<OrderBean> {
                override fun onItemViewBinding(viewHolder: RecyclerView.ViewHolder, position: Int) {
                    viewHolder.itemView.let {
                        val linContent: LinearLayout = it.findViewById(R.id.linContent)
                        val tvStatus: TextView = it.findViewById(R.id.tvStatus)
                        val tvSellerName: TextView = it.findViewById(R.id.tvSellerName)
                        val tvDeliveryFee: TextView = it.findViewById(R.id.tvDeliveryFee)
                        val tvTotalCommodityNum: TextView =
                            it.findViewById(R.id.tvTotalCommodityNum)
                        val tvTotalPrice: TextView = it.findViewById(R.id.tvTotalPrice)
                        val imgCommodityCover: RoundedImageView =
                            it.findViewById(R.id.imgCommodityCover)
                        val linCommodity: LinearLayout = it.findViewById(R.id.linCommodity)
                        val tvCommodityName: TextView =
                            it.findViewById(R.id.tvCommodityName)
                        val tvSpecName: TextView =
                            it.findViewById(R.id.tvSpecName)
                        val tvCommodityPrice: TextView =
                            it.findViewById(R.id.tvCommodityPrice)
                        val tvCommodityNum: TextView =
                            it.findViewById(R.id.tvCommodityNum)
                        tvSellerName.text = orderList[position].shopName
                        tvDeliveryFee.visibility = View.INVISIBLE
                        // The fee is rounded up to two decimals, so 3.001 becomes 3.01.
                        val distributionMoney = orderList[position].distributionMoney?.setScale(2, RoundingMode.UP)
                        // A null or zero fee falls through to the fully-discounted label instead
                        // of a price.
                        if (distributionMoney != null&&distributionMoney > BigDecimal(0)) {
                            tvDeliveryFee.text = String.format("配送费：¥%s", distributionMoney)
                        } else {
                            tvDeliveryFee.text = String.format("配送费：%s", "已满减")
                        }
                        // The count is fixed at 1 because each row holds one goods entry, whatever
                        // the item's number field says.
                        tvTotalCommodityNum.text = String.format("共%s件商品", 1)
                        AppUtils.setTextFont(tvTotalPrice, String.format("¥%s", orderList[position].subtotal?.setScale(2, RoundingMode.UP)), 0, 1)
                        orderList[position].apply {
                            // Only the first image from the split goodsImg value is shown, with
                            // bg_img_def as the placeholder.
                            ImageLoader.showImage(
                                activity!!,
                                AppUtils.splitImgs(goodsImg)[0],
                                R.drawable.bg_img_def,
                                imgCommodityCover
                            )
                            tvCommodityName.text = goodsName

                            if (!TextUtils.isEmpty(norms)) {
                                // The norms JSON is parsed into SpecBean entries and their values
                                // are joined, each followed by a space, so values Red and L give
                                // "Red L ".
                                val norms = GsonUtils.GsonToList(norms, SpecBean::class.java)
                                tvSpecName.text = norms
                                    ?.let { it.fold("") { s, it -> "$s${it.value} " } } ?: ""

                            } else {
                                tvSpecName.text = ""
                            }

                            // The unit price is rounded up to two decimals, in the same way as the
                            // fee and the subtotal.
                            AppUtils.setTextFont(tvCommodityPrice, "¥" + price?.setScale(2, RoundingMode.UP), 0, 1)


                            tvCommodityNum.text = String.format("x%d", number)
                        }

                        // The goods block and the whole row both open the same detail screen, with
                        // orderType 1 and the parent order id and sub-order id.
                        linCommodity.setOnClickListener(object : IClickListener {
                            override fun onClickView(view: View?) {
                                startActivity(
                                    Intent(activity, OrderDetailActivity::class.java)
                                        .putExtra("orderId", orderList[position].indentId)
                                        .putExtra("orderType", 1)
                                        .putExtra("sonId", orderList[position].id)
                                )
                            }

                        })

                        // auditState maps 0 to refunding, 1 to refund succeeded and 2 to refund
                        // failed, and any other value clears the label.
                        when(orderList[position].auditState){
                            0->{
                                tvStatus.text="退款中"
                            }

                            1->{
                                tvStatus.text="退款成功"
                            }

                            2->{
                                tvStatus.text="退款失败"
                            }

                            else->{
                                tvStatus.text=""
                            }
                        }

                        linContent.setOnClickListener(object : IClickListener {
                            override fun onClickView(view: View?) {
                                startActivity(
                                    Intent(activity, OrderDetailActivity::class.java)
                                        .putExtra("orderId", orderList[position].indentId)
                                        .putExtra("orderType", 1)
                                        .putExtra("sonId", orderList[position].id)
                                )
                            }

                        })
                    }

                }
            })
        rvOrder.adapter = orderAdapter
    }

    override fun initData() {
        // Load-more stays off until a successful response shows that more items remain on the
        // server.
        refresh.setEnableLoadMore(false)
        refresh.setOnRefreshListener {
            getOrderList(false)
        }

        refresh.setOnLoadMoreListener {
            getOrderList(true)
        }
        getOrderList(false)
    }

    /**
     * Called from the EventBus handler, this starts again from page one and replaces the current
     * list.
     */
    fun reload(){
        getOrderList(false)
    }

    /**
     * isLoad set to true fetches the next page and appends it, while false resets to page one and
     * replaces the list.
     */
    fun getOrderList(isLoad: Boolean) {
        // PageBean.DEF_NUM is read through the class, not through this fragment, so it holds the
        // page number between calls.
        if (isLoad) {
            PageBean.DEF_NUM++
        } else {
            PageBean.DEF_NUM = 1
        }
        param["type"]="shop"
        param["pageNum"]= PageBean.DEF_NUM.toString()
        // With 20 items per page and a total of 45, page one leaves 20 of 45 loaded and load-more
        // on. Page two brings the count to 40, and page three brings it to 45, which turns
        // load-more off.
        param["pageSize"]="20"
        HttpRequest.send(IHttpManager.request().getOrderRefundList(param),object:MyObservableSubscriber<ResultBean<BaseBean<OrderBean>>>(){
            override fun onSuccess(t: ResultBean<BaseBean<OrderBean>>) {
                // The refresh or load-more spinner is stopped before the result is checked, so it
                // ends on both success and error.
                finishRefresh(refresh)
                if (t.isSuccess) {
                    // The list is cleared only on a refresh, so pull-to-refresh replaces the data
                    // while load-more appends to it.
                    if (!isLoad) {
                        orderList.clear()
                    }
                    t.data?.apply {
                        // A null list adds nothing but still reaches the total check. A null total
                        // counts as 0, which turns load-more off.
                        list?.let { orderList.addAll(list!!) }
                        // all items loaded: no more pages
                        if (orderList.size >= (total
                                ?: 0)
                        ) {
                            refresh?.setEnableLoadMore(false)
                        } else {
                            refresh?.setEnableLoadMore(true)
                        }
                    }

                    orderAdapter?.notifyDataSetChanged()
                } else {
                    // The page number is rolled back after a failed load-more, so the next attempt
                    // asks for the same page again.
                    if (isLoad) {
                        PageBean.DEF_NUM--
                    }
                    ToastUtils.showShort(t.msg)
                }
            }

            // A transport failure gets the same rollback and spinner stop as a server-side error,
            // and shows the failure text.
            override fun onFailed(t: String?) {
                finishRefresh(refresh)
                if (isLoad) {
                    PageBean.DEF_NUM--
                }
                ToastUtils.showShort(t)
            }

        })
    }

    /**
     * This unregisters what initView registered, so events stop reaching the fragment after it is
     * detached.
     */
    override fun onDetach() {
        super.onDetach()
        //解除订阅
        EventBus.getDefault().unregister(this)
    }

    /**
     * Events are delivered on the main thread because reload ends in adapter and view updates.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(action: ActionBean) {
        when (action.type) {
            // Only type 202 is handled here, and every other ActionBean type is ignored.
            202 -> {
                reload()
            }
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(param1: String): RefundOrderFragment {
            return RefundOrderFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                }
            }
        }
    }
}
