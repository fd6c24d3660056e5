/*
 * Shows a paged list of sellers matching a search keyword. Each row shows a rating, a good-review
 * ratio, the straight-line distance from the device's last known location and a three-column grid
 * of that seller's goods. initView builds the outer adapter over sellerList and takes the keyword
 * from the hosting SearchDataActivity. initData wires pull-to-refresh and load-more and sends the
 * first request. getSellerList fills the shared param map, and its success callback either
 * replaces or extends sellerList and turns load-more off once the server total is reached.
 */
package com.obnoria.house.fragment.search

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.amap.api.maps.AMapUtils
import com.amap.api.maps.model.LatLng
import com.blankj.utilcode.util.ToastUtils
import com.makeramen.roundedimageview.RoundedImageView
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import com.obnoria.house.MyApp
import com.obnoria.house.R
import com.obnoria.house.activity.SearchDataActivity
import com.obnoria.house.activity.commodity.CommodityDetailActivity
import com.obnoria.house.activity.seller.SellerDetailActivity
import com.obnoria.house.bean.CommodityBean
import com.obnoria.house.bean.SellerBean
import com.obnoria.house.http.IHttpManager
import com.obnoria.house.utils.MapUtils
import com.obnoria.module.adapter.BaseNotEmptyRecyclerAdapter
import com.obnoria.module.adapter.BaseRecyclerAdapter
import com.obnoria.module.bean.BaseBean
import com.obnoria.module.bean.ResultBean
import com.obnoria.module.callback.IClickListener
import com.obnoria.module.fragment.BaseFragment
import com.obnoria.module.http.HttpRequest
import com.obnoria.module.http.MyObservableSubscriber
import com.obnoria.module.utils.AppUtils
import com.obnoria.module.utils.ImageLoader
import kotlinx.android.synthetic.main.fragment_seller.*
import java.math.BigDecimal
import java.math.RoundingMode

class SellerFragment : BaseFragment() {

    private var param1: Int = 0
    private var param2: String? = ""

    private val ARG_PARAM1 = "param1"
    private val ARG_PARAM2 = "param2"

    // 用于筛选商家信息的参数
    private var param: HashMap<String, String> = HashMap()

    private var sellerAdapter: BaseRecyclerAdapter<SellerBean>? = null
    var sellerList = ArrayList<SellerBean>()
    /**
     * Last page loaded successfully; getSellerList reads it to pick the next page and writes it
     * only after a successful response.
     */
    private var pageNum = 1

    companion object {
        @JvmStatic
        fun newInstance(param1: Int, param2: String) =
            SellerFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getInt(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun initView() {
        rvSeller.layoutManager = LinearLayoutManager(activity)
        // Replaces the keyword from arguments with the host's current text; the cast throws
        // ClassCastException if another activity hosts this fragment.
        param2 = (activity as SearchDataActivity).content

        sellerAdapter = BaseRecyclerAdapter(
            sellerList,
            R.layout.view_search_seller_list,
            object : BaseRecyclerAdapter.OnBindViewListener<SellerBean> {
                override fun onItemViewBinding(viewHolder: RecyclerView.ViewHolder, position: Int) {
                    val rlSeller: RelativeLayout =
                        viewHolder.itemView.findViewById(R.id.rlSeller)
                    val tvDistance: TextView = viewHolder.itemView.findViewById(R.id.tvInfo)
                    val tvName: TextView = viewHolder.itemView.findViewById(R.id.tvSellerName)
                    val ratingBar: RatingBar = viewHolder.itemView.findViewById(R.id.ratingBar)
                    val imgCover: RoundedImageView =
                        viewHolder.itemView.findViewById(R.id.imgCover)

                    // 商家商品列表
                    val rvCommodity: RecyclerView =
                        viewHolder.itemView.findViewById(R.id.rvCommodity)
                    // Keeps the inner grid from taking part in nested scrolling, so vertical drags
                    // scroll the outer seller list.
                    rvCommodity.isNestedScrollingEnabled = false
                    rvCommodity.layoutManager =
                        GridLayoutManager(activity, 3)

                    val item = sellerList[position]
                    ImageLoader.showImage(
                        activity!!,
                        item.logo,
                        R.drawable.bg_img_def,
                        imgCover
                    )

                    tvName.text = item.name
                    // The score is halved for the rating bar: a score of 9 shows 4.5 stars, and a
                    // null score shows 0.
                    ratingBar.rating = ((item.score ?: 0) / 2.0).toFloat()
                    // The ratio is rounded up to two places, so 97.121 shows as 97.13 and null as
                    // 0.00. The distance is the float in metres from calculateLineDistance, turned
                    // into a BigDecimal through its string form. A missing location or seller
                    // coordinate falls back to 0.0.
                    tvDistance.text = "好评率 ${(item.scoreRatio ?: BigDecimal(0)).setScale(
                        2,
                        RoundingMode.UP
                    )}%  <${MapUtils.distance(
                        AMapUtils.calculateLineDistance(
                            LatLng(MyApp.aMapLocation?.latitude ?: 0.0, MyApp.aMapLocation?.longitude ?: 0.0),
                            LatLng(item.lat ?: 0.0, item.lon ?: 0.0)
                        ).toString().toBigDecimal()
                    )}"

                    // A null or empty goods list becomes a fresh empty list, so the inner adapter
                    // always gets a non-null list.
                    val commodityList = if (sellerList[position].goodsList.isNullOrEmpty()) ArrayList() else sellerList[position].goodsList!!
                    rvCommodity.adapter = BaseNotEmptyRecyclerAdapter(
                        commodityList,
                        R.layout.view_search_seller_commodity_list,
                        object : BaseNotEmptyRecyclerAdapter.OnBindViewListener<CommodityBean> {
                            override fun onItemViewBinding(
                                viewHolder: BaseNotEmptyRecyclerAdapter<CommodityBean>.ViewHolder,
                                position: Int
                            ) {
                                val linCommodity: LinearLayout =
                                    viewHolder.itemView.findViewById(R.id.linCommodity)
                                val imgCommodityCover: RoundedImageView =
                                    viewHolder.itemView.findViewById(R.id.imgCommodityCover)
                                val tvCommodityPrice: TextView =
                                    viewHolder.itemView.findViewById(R.id.tvCommodityPrice)

                                // This item and position belong to the inner goods grid and shadow
                                // the seller item and position of the outer binding.
                                val item = commodityList[position]

                                ImageLoader.showImage(
                                    activity!!,
                                    AppUtils.splitImgs(item.imgs)[0],
                                    R.drawable.bg_img_def,
                                    imgCommodityCover
                                )

                                // The price is rounded up to two places after a ¥ sign, e.g.
                                // 12.301 becomes ¥12.31.
                                AppUtils.setTextFont(tvCommodityPrice, String.format("¥%s", item.price?.setScale(2, RoundingMode.UP)), 0, 1)
                                linCommodity.setOnClickListener(object : IClickListener {
                                    override fun onClickView(view: View) {
                                        // Opens the goods detail screen, passing the goods id
                                        // under the key "id".
                                        startActivity(
                                            Intent(
                                                activity,
                                                CommodityDetailActivity::class.java
                                            ).putExtra("id", commodityList[position].id)
                                        )
                                    }
                                })
                            }

                        }
                    )

                    // A tap anywhere on the seller block opens the seller detail screen with the
                    // seller id under "id".
                    rlSeller.setOnClickListener(object : IClickListener {
                        override fun onClickView(view: View) {
                            startActivity(
                                Intent(
                                    activity,
                                    SellerDetailActivity::class.java
                                ).putExtra("id", sellerList[position].id))
                        }
                    })
                }

            }
        )

        rvSeller.adapter = sellerAdapter
    }

    /**
     * Runs a new search with the given keyword. It requests page 1, so on success the old rows are
     * cleared rather than appended to.
     */
    fun reload(name: String) {
        param2 = name
        getSellerList(false)
    }

    override fun initData() {
        // Load-more stays off until a response shows the server holds more rows than are loaded.
        refresh.setEnableLoadMore(false)
        refresh.setOnRefreshListener(object: OnRefreshListener {
            override fun onRefresh(it: RefreshLayout) {
                getSellerList(false)
            }
        })
        refresh.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore(it: RefreshLayout) {
                getSellerList(true)
            }

        })
        getSellerList(false)
    }

    private fun getSellerList(isLoad: Boolean) {
        // This fragment keeps its own page counter. A refresh requests page 1 and each load-more
        // requests the page after the last one loaded; the counter moves only on success.
        val page = if (isLoad) pageNum + 1 else 1

        // With an empty keyword the "name" entry is dropped, so a keyword left in the shared map
        // from an earlier search does not filter this one.
        if (TextUtils.isEmpty(param2)) {
            param.remove("name")
        } else {
            param["name"] = param2 ?: ""
        }
        // areaId falls back to an empty string when unset; type is fixed at "1" and each page asks
        // for 20 rows.
        param["areaId"] = MyApp.areaId ?: ""
        param["type"] = "1"
        param["pageNum"] = page.toString()
        param["pageSize"] = "20"
        HttpRequest.send(
            IHttpManager.request().getSellerList(param),
            object: MyObservableSubscriber<ResultBean<BaseBean<SellerBean>>>() {
                override fun onSuccess(t: ResultBean<BaseBean<SellerBean>>) {
                    // The refresh or load-more indicator is stopped before the result is checked,
                    // so it ends whether or not the server reports success.
                    finishRefresh(refresh)
                    if (t.isSuccess()) {
                        // The list is cleared only for a refresh and only after success, so a
                        // failed refresh keeps the rows already shown.
                        if (!isLoad) sellerList.clear()
                        pageNum = page
                        t.data?.let { data ->
                            data.list?.let { sellerList.addAll(it) }
                            // Load-more stays on while rows remain. With total 45, pages 1 and 2
                            // give 40 rows and keep it on, and page 3 brings 45 and turns it off.
                            // When data is null the flag is left unchanged.
                            if (data.total == sellerList.size) {
                                refresh?.setEnableLoadMore(false)
                            } else {
                                refresh?.setEnableLoadMore(true)
                            }
                        }
                        // Rebinds every row, which also builds a new goods adapter for each
                        // visible seller.
                        sellerAdapter?.notifyDataSetChanged()
                    } else ToastUtils.showShort(t.msg)
                }

                // A failure leaves sellerList and pageNum unchanged, so the next load-more asks
                // for the same page again.
                override fun onFailed(t: String?) {
                    finishRefresh(refresh)
                    ToastUtils.showShort(t)
                }

            }
        )
    }

    /**
     * Layout inflated by BaseFragment; it provides the rvSeller and refresh views used through
     * synthetic access.
     */
    override fun layoutID(): Int {
        return R.layout.fragment_seller
    }
}
