/*
 * Shows a paged list of commodities, requested as type 2 through IHttpManager, with
 * pull-to-refresh and load-more driven by a SmartRefreshLayout. The arguments read in onCreate
 * decide in initView how the list runs. With param1 equal to 1 it is embedded with nested
 * scrolling off; otherwise SearchDataActivity supplies the search text and the area id is added.
 * The param map and pageNum persist between requests. serverList backs the adapter that initView
 * builds, and each response refills or extends it and then notifies that adapter.
 */
package com.obnoria.house.fragment.search

import android.os.Bundle
import android.text.TextUtils
import android.content.Intent
import android.view.View
import android.widget.ImageView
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
import com.obnoria.house.MyApp
import com.obnoria.house.R
import com.obnoria.house.activity.SearchDataActivity
import com.obnoria.house.activity.commodity.CommodityDetailActivity
import com.obnoria.house.bean.CommodityBean
import com.obnoria.house.http.IHttpManager
import com.obnoria.module.adapter.BaseRecyclerAdapter
import com.obnoria.module.bean.BaseBean
import com.obnoria.module.bean.ResultBean
import com.obnoria.module.callback.IClickListener
import com.obnoria.module.fragment.BaseFragment
import com.obnoria.module.http.HttpRequest
import com.obnoria.module.http.MyObservableSubscriber
import com.obnoria.module.utils.AppUtils
import com.obnoria.module.utils.ImageLoader
import java.math.RoundingMode

class ServerFragment : BaseFragment() {
    /**
     * Mode flag. The value 1 means embedded; any other value, including the default 0 when no
     * arguments were given, takes the search text from SearchDataActivity.
     */
    private var param1 = 0
    /**
     * Search text sent as the name filter; when it is null or empty, the name key is removed from
     * the request.
     */
    private var param2: String? = null
    /**
     * Stays null until initView runs, which is why the response handler checks it before
     * notifying.
     */
    private var serverAdapter: BaseRecyclerAdapter<CommodityBean>? = null
    override fun layoutID(): Int {
        return R.layout.fragment_server
    }

    private val ARG_PARAM1 = "param1"
    private val ARG_PARAM2 = "param2"
    /**
     * Shared across requests, so areaId, once set in initView, goes with every later request,
     * including reloads.
     */
    private val param = HashMap<String, String>()
    private var pageNum = 1
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            // Without arguments, param1 stays 0 and param2 stays null.
            param1 = requireArguments().getInt(ARG_PARAM1)
            param2 = requireArguments().getString(ARG_PARAM2)
        }
    }

    override fun initView() {
        requireView().findViewById<RecyclerView>(R.id.rvServer).layoutManager =
            LinearLayoutManager(requireActivity())
        if (param1 == 1) {
            requireView().findViewById<RecyclerView>(R.id.rvServer).isNestedScrollingEnabled = false
        } else {
            // This cast requires the host to be SearchDataActivity whenever param1 is not 1.
            param2 = (activity as SearchDataActivity).content
            // A null MyApp.areaId is sent as an empty string rather than being left out.
            param["areaId"] = MyApp.areaId ?: ""
        }
        serverAdapter = BaseRecyclerAdapter(
            serverList,
            R.layout.view_search_commodity_list,
            object : BaseRecyclerAdapter.OnBindViewListener<CommodityBean> {
                override fun onItemViewBinding(
                    viewHolder: RecyclerView.ViewHolder,
                    position: Int,
                ) {
                    val rlContent =
                        viewHolder.itemView.findViewById<RelativeLayout>(R.id.rlContent)
                    val tvName = viewHolder.itemView.findViewById<TextView>(R.id.tvName)
                    val tvPrice = viewHolder.itemView.findViewById<TextView>(R.id.tvPrice)
                    val tvSales = viewHolder.itemView.findViewById<TextView>(R.id.tvSales)
                    val imageView =
                        viewHolder.itemView.findViewById<RoundedImageView>(R.id.imageView)
                    // Rows read serverList by position, so the list must only change together with
                    // a notify on the adapter.
                    val bean = serverList[position]
                    tvName.text = bean.name
                    // Only the first entry that AppUtils.splitImgs returns for imgs is shown, with
                    // bg_img_def as the placeholder.
                    ImageLoader.showImage(
                        activity!!,
                        AppUtils.splitImgs(
                            bean.imgs
                        )[0],
                        R.drawable.bg_img_def,
                        imageView as ImageView,
                    )
                    // Uses price when it is set, otherwise priceMin, rounded up to two decimals;
                    // for example, 12.341 shows as ¥12.35.
                    val priceStr =
                        if (bean.price != null) String.format("¥%s", if (bean.price != null) bean.price!!.setScale(
                                2,
                                RoundingMode.UP
                            ) else null) else String.format("¥%s",
                            if (bean.priceMin != null) bean
                                .priceMin!!.setScale(2, RoundingMode.UP) else null)

                    AppUtils.setTextFont(tvPrice, priceStr, 0, 1)
                    // A missing salesNum shows as 0.
                    val salesStr = String.format("销量 %d", if (bean.salesNum != null) bean
                        .salesNum else 0)
                    tvSales.text = salesStr
                    // The click reads serverList at the bound position and opens
                    // CommodityDetailActivity, passing that item's id under the extra key id.
                    rlContent.setOnClickListener(object : IClickListener {
                        override fun onClickView(view: View) {
                            startActivity(
                                Intent(requireActivity(),
                                    CommodityDetailActivity::class.java)
                                    .putExtra("id", serverList[position].id)
                            )
                        }
                    })
                }
            },
        )
        requireView().findViewById<RecyclerView>(R.id.rvServer).adapter = serverAdapter
    }

    override fun initData() {
        // Load-more starts disabled and is enabled only after a response reports a total that
        // differs from the list size.
        requireView().findViewById<SmartRefreshLayout>(R.id.refresh).setEnableLoadMore(false)
        requireView().findViewById<SmartRefreshLayout>(R.id.refresh)
            .setOnRefreshListener(object : OnRefreshListener {
                override fun onRefresh(it: RefreshLayout) {
                    getServerList(false)
                }
            })

        requireView().findViewById<SmartRefreshLayout>(R.id.refresh)
            .setOnLoadMoreListener(object : OnLoadMoreListener {
                override fun onLoadMore(it: RefreshLayout) {
                    getServerList(true)
                }
            })
        // The first load always starts at page 1.
        getServerList(false)
    }

    //搜索刷新
    fun reload(name: String) {
        // A new search replaces the stored text and reloads from page 1, so earlier results are
        // cleared on success.
        param2 = name
        getServerList(false)
    }

    private fun getServerList(isLoad: Boolean) {
        if (isLoad) {
            // pageNum is this fragment's page counter. Load more moves it to the next page, and
            // any other call resets it to page 1.
            pageNum += 1
        } else {
            pageNum = 1
        }
        // TextUtils.isEmpty treats null and "" alike, so both drop the name filter.
        if (TextUtils.isEmpty(param2)) {
            param.remove("name")
        } else {
            param["name"] = param2 ?: ""
        }
        // Type and page size are rewritten on every call, and pageNum carries the page chosen
        // above.
        param["type"] = "2"
        param["pageNum"] = pageNum.toString()
        param["pageSize"] = "20"

        HttpRequest.send<ResultBean<BaseBean<CommodityBean>>>(
            IHttpManager.request().getCommodityList(param),
            object : MyObservableSubscriber<ResultBean<BaseBean<CommodityBean>>>() {
                public override fun onSuccess(t: ResultBean<BaseBean<CommodityBean>>) {
                    // The refresh or load animation is finished before the result is checked, on
                    // both success and error.
                    finishRefresh(requireView().findViewById(R.id.refresh))
                    if (t.isSuccess) {
                        // A refresh replaces the list, while a load-more appends to it.
                        if (!isLoad) {
                            serverList.clear()
                        }
                        if (t.data != null) {
                            if (t.data!!.list != null) {
                                serverList.addAll(t.data!!.list!!)
                            }
                            // Load-more is turned off once the list holds as many items as total
                            // reports. For example, with total 45 and pages of 20, the third page
                            // brings the list to 45 and disables it. When data is null, the
                            // load-more state is left as it was.
                            if (t.data?.total != null && t.data?.total == serverList.size) {
                                requireView().findViewById<SmartRefreshLayout?>(R.id.refresh)
                                    ?.setEnableLoadMore(false)
                            } else {
                                requireView().findViewById<SmartRefreshLayout?>(R.id.refresh)
                                    ?.setEnableLoadMore(true)
                            }
                        }
                        if (serverAdapter != null) {
                            serverAdapter!!.notifyDataSetChanged()
                        }
                    } else {
                        // A rejected load-more steps pageNum back, so the next attempt asks for
                        // the same page again.
                        if (isLoad) pageNum -= 1
                        ToastUtils.showShort(t.msg)
                    }
                }

                override fun onFailed(t: String?) {
                    finishRefresh(requireView().findViewById(R.id.refresh))
                    // On failure, a load-more also restores pageNum before the message t is shown.
                    if (isLoad) pageNum -= 1
                    ToastUtils.showShort(t)
                }
            }
        )
    }

    /**
     * Both refresh and load-more write here, and row binding and clicks read it by position.
     */
    var serverList = ArrayList<CommodityBean>()

    companion object {
        @JvmStatic
        fun newInstance(param1: Int): ServerFragment {
            val fragment = ServerFragment()
            val args = Bundle()
            args.putInt(fragment.ARG_PARAM1, param1)
            fragment.arguments = args
            return fragment
        }

        @JvmStatic
        fun newInstance(param1: Int, param2: String): ServerFragment {
            val fragment = ServerFragment()
            val args = Bundle()
            args.putInt(fragment.ARG_PARAM1, param1)
            args.putString(fragment.ARG_PARAM2, param2)
            fragment.arguments = args
            return fragment
        }
    }
}
