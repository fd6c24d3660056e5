/*
 * Shows a refreshable, paged list of houses requested with type "1" and opens the detail screen
 * for a tapped row. initView binds the RecyclerView adapter over oldHouseList. initData sets the
 * request parameters and refresh handlers, then loads page one. getHouseList fills oldHouseList
 * and tells the adapter to redraw. The page number is kept in PageBean.DEF_NUM, which is reached
 * through the class, so any other code using that field shares it with this fragment.
 */
package com.obnoria.house.fragment.home

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ToastUtils
import com.makeramen.roundedimageview.RoundedImageView
import com.obnoria.house.R
import com.obnoria.house.activity.zcwy.OldHouseDetailActivity
import com.obnoria.house.bean.HouseBean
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
import com.obnoria.module.utils.ImageLoader
import android.content.Intent
import java.math.RoundingMode
import kotlinx.android.synthetic.main.fragment_old_house.*

class OldHouseFragment : BaseFragment() {
    // Set in onCreate from the arguments bundle written by newInstance; Bundle.getInt gives 0 when
    // the key is absent.
    var param1 = 0
    private val ARG_PARAM1 = "param1"
    private var oldHouseAdapter: BaseRecyclerAdapter<HouseBean>? = null
    var oldHouseList: ArrayList<HouseBean> = ArrayList()
    override fun layoutID(): Int {
        return R.layout.fragment_old_house
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getInt(ARG_PARAM1)
        }
    }

    override fun initView() {
        rvOldHouse.isNestedScrollingEnabled = false
        rvOldHouse.layoutManager = LinearLayoutManager(activity)
        oldHouseAdapter = BaseRecyclerAdapter(
            oldHouseList,
            R.layout.view_zcwy_old_house_list,
            object : BaseRecyclerAdapter.OnBindViewListener<HouseBean> {
                override fun onItemViewBinding(viewHolder: RecyclerView.ViewHolder, position: Int) {
                    val itemView: View = viewHolder.itemView
                    val tvTag = itemView.findViewById<LinearLayout>(R.id.linTag)
                    val relContent = itemView.findViewById<RelativeLayout>(R.id.rlContent)
                    val tvPrice = itemView.findViewById<TextView>(R.id.tvPrice)
                    val imgBg = itemView.findViewById<RoundedImageView>(R.id.imgBg)
                    val tvHouseName = itemView.findViewById<TextView>(R.id.tvTitleName)
                    val tvIntro = itemView.findViewById<TextView>(R.id.tvIntro)
                    val item: HouseBean = oldHouseList[position]
                    // Only the first entry that splitImgs returns for item.img is shown, with
                    // bg_img_def as the placeholder.
                    ImageLoader.showImage(
                        activity!!,
                        AppUtils.splitImgs(item.img)[0],
                        R.drawable.bg_img_def,
                        imgBg
                    )
                    tvHouseName.text = item.name ?: ""
                    // Joins position, village, house type and area with spaces; a null position or
                    // village becomes an empty string.
                    tvIntro.text = String.format(
                        "%s %s %s %sm²",
                        item.position ?: "",
                        item.village ?: "",
                        item.houseType,
                        item.area
                    )
                    // Rounds the total up to two decimals, so 123.451 becomes 123.46. priceStr
                    // holds only the number, so its length marks where the 万 suffix starts for the
                    // colouring below.
                    val priceStr =
                        String.format("%s", item.priceTotal?.setScale(2, RoundingMode.UP))
                    val priceTotal = priceStr + "万"
                    tvPrice.text = priceTotal
                    // Number part in red, unit suffix in grey
                    AppUtils.setTextColor(
                        tvPrice,
                        0,
                        priceStr.length,
                        ContextCompat.getColor(activity!!, R.color.red),
                        ContextCompat.getColor(activity!!, R.color.black_666)
                    )
                    // The listener captures position at bind time and reads that row's id from
                    // oldHouseList when tapped, passing it as the houseId extra.
                    relContent.setOnClickListener(object : IClickListener {
                        override fun onClickView(v: View) {
                            startActivity(
                                Intent(
                                    activity,
                                    OldHouseDetailActivity::class.java
                                ).putExtra("houseId", oldHouseList[position].id)
                            )
                        }
                    })
                }
            })
        rvOldHouse.adapter = oldHouseAdapter
    }

    override fun initData() {
        // type stays in param for every later request, and getHouseList only overwrites pageNum
        // and pageSize.
        param["type"] = "1"
        // Load more starts off and is turned on only after a response shows that fewer items are
        // held than total.
        refresh?.setEnableLoadMore(false)
        refresh?.setOnRefreshListener { getHouseList(false) }
        refresh?.setOnLoadMoreListener { getHouseList(true) }
        getHouseList(false)
    }

    private val param = HashMap<String, String>()

    // A refresh (isLoad false) resets to page 1 and, on success, replaces the list. A load more
    // (isLoad true) advances the page before the request and appends the results.
    private fun getHouseList(isLoad: Boolean) {
        if (isLoad) {
            PageBean.DEF_NUM++
        } else {
            PageBean.DEF_NUM = 1
        }
        param["pageNum"] = PageBean.DEF_NUM.toString()
        param["pageSize"] = "20"
        HttpRequest.send(IHttpManager.request().getHouseList(param),
            object :
                MyObservableSubscriber<ResultBean<BaseBean<HouseBean>>>() {
                override fun onSuccess(t: ResultBean<BaseBean<HouseBean>>) {
                    // The refresh or load-more indicator is stopped first, on both the success and
                    // failure paths.
                    finishRefresh(refresh)
                    if (t.isSuccess) {
                        if (!isLoad) {
                            oldHouseList.clear()
                        }
                        t.data?.let {
                            it.list?.let { it1 -> oldHouseList.addAll(it1) }
                            // With total 45 and pageSize 20, the list holds 20, then 40, and load
                            // more stays on; at 45 it is switched off.
                            if (it.total == oldHouseList.size) {
                                refresh?.setEnableLoadMore(false)
                            } else {
                                refresh?.setEnableLoadMore(true)
                            }
                        }
                        oldHouseAdapter?.notifyDataSetChanged()
                    } else {
                        // A rejected load more steps the page number back, so the next attempt
                        // asks for the same page again. A failed refresh keeps the old items,
                        // because clearing happens only on success.
                        if (isLoad) PageBean.DEF_NUM--
                        ToastUtils.showShort(t.msg)
                    }
                }

                override fun onFailed(t: String) {
                    finishRefresh(refresh)
                    if (isLoad) PageBean.DEF_NUM--
                    ToastUtils.showShort(t)
                }
            })
    }

    // Builds the fragment with param1 stored under ARG_PARAM1, which onCreate reads back.
    companion object {
        @JvmStatic
        fun newInstance(param1: Int) =
            OldHouseFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_PARAM1, param1)
                }
            }
    }
}
