/*
 * Shows a paged list of new-house listings in a RecyclerView wrapped by a SmartRefreshLayout.
 * initView builds the adapter over newHouseList, and its bind callback fills each row with an
 * image, title, intro, tags, a rounded price and a sale-state icon. initData puts the fixed "type"
 * into the shared param map, installs the refresh and load-more listeners and fetches page 1.
 * getHouseList moves pageNum, sends the request, and on success either replaces or extends
 * newHouseList, switches load-more on or off and notifies the adapter. newHouseList is only
 * cleared and appended to, never reassigned, so the adapter and the request callbacks keep working
 * on the same list.
 */
package com.obnoria.house.fragment.home

import android.graphics.Color
import android.os.Bundle
import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.ToastUtils
import com.makeramen.roundedimageview.RoundedImageView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import com.obnoria.house.R
import com.obnoria.house.activity.zcwy.NewHouseDetailActivity
import com.obnoria.house.bean.HouseBean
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

class NewHouseFragment : BaseFragment() {
    /**
     * Stays 0 when the fragment has no arguments, since Bundle.getInt returns 0 for a missing key.
     */
    private var param1 = 0
    /**
     * newInstance writes the int under this key through the new instance inside apply, and
     * onCreate reads it back from the same key.
     */
    private val ARG_PARAM1 = "param1"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getInt(ARG_PARAM1)
        }
    }

    var newHouseList = ArrayList<HouseBean>()
    override fun initView() {
        requireView().findViewById<RecyclerView>(R.id.rvNewHouse).isNestedScrollingEnabled = false
        requireView().findViewById<RecyclerView>(R.id.rvNewHouse).layoutManager =
            LinearLayoutManager(activity)
        newHouseAdapter =
            BaseRecyclerAdapter(newHouseList,
                R.layout.view_zcwy_new_house_list,
                object : BaseRecyclerAdapter.OnBindViewListener<HouseBean> {
                    override fun onItemViewBinding(viewHolder: RecyclerView.ViewHolder, index: Int) {
                        val linTag =
                            viewHolder.itemView.findViewById<LinearLayout>(R.id.linTag)
                        val rlContent =
                            viewHolder.itemView.findViewById<RelativeLayout>(R.id.rlContent)
                        val ivNewHouseIcon =
                            viewHolder.itemView.findViewById<ImageView>(R.id.ivNewHouseIcon)
                        val tvPrice =
                            viewHolder.itemView.findViewById<TextView>(R.id.tvPrice)
                        val ivNewHouse =
                            viewHolder.itemView.findViewById<RoundedImageView>(R.id.ivNewHouse)
                        val tvTitle =
                            viewHolder.itemView.findViewById<TextView>(R.id.tvTitle)
                        val tvIntro =
                            viewHolder.itemView.findViewById<TextView>(R.id.tvIntro)
                        // index is the adapter position, and it indexes the same newHouseList that
                        // the request callbacks fill.
                        val bean = newHouseList[index]
                        // Only the first entry that splitImgs returns from bean.img is loaded,
                        // with bg_img_def passed as the default drawable.
                        ImageLoader.showImage(activity!!,
                            AppUtils.splitImgs(bean.img)[0],
                            R.drawable.bg_img_def,
                            ivNewHouse)
                        tvTitle.text = bean.name ?: ""
                        // A null position or village becomes an empty string, so min 89 and max
                        // 120 give "<position> <village> 建面89-120m²".
                        tvIntro.text = String.format("%s %s 建面%s-%sm²",
                            bean.position ?: "", bean.village ?: "", bean.min, bean.max)

                        val tagList = ArrayList<String>()
                        // Rows are recycled. Clearing the old tag views before adding new ones
                        // stops tags from an earlier item piling up. INVISIBLE keeps the row's
                        // space when there are no tags.
                        if (TextUtils.isEmpty(bean.moreTags)) {
                            linTag.visibility = View.INVISIBLE
                        } else {
                            linTag.visibility = View.VISIBLE
                            linTag.removeAllViews()
                            // Tags come from moreTags, split by the same helper that splits the
                            // image string.
                            tagList.addAll(AppUtils.splitImgs(bean.moreTags))
                            for (s in tagList) {
                                val tvTag = TextView(activity)
                                tvTag.textSize = 10f
                                tvTag.text = s
                                tvTag.maxLines = 1
                                tvTag.ellipsize = TextUtils.TruncateAt.END
                                tvTag.setTextColor(Color.parseColor("#666666"))
                                tvTag.setBackgroundColor(Color.parseColor("#F6F6F6"))
                                val lp = LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT
                                )
                                // Each tag gets a 5dp right margin to separate it from the next,
                                // plus 5dp padding on the left and right.
                                lp.setMargins(0, 0, SizeUtils.dp2px(5f), 0)
                                tvTag.setPadding(SizeUtils.dp2px(5f), 0, SizeUtils.dp2px(5f), 0)
                                tvTag.layoutParams = lp
                                linTag.addView(tvTag)
                            }
                        }

                        // The average price is rounded up to two decimals, so 12345.671 becomes
                        // 12345.68. A null priceAverage stays null, and %s then prints "null".
                        val bigDecimal =
                            (bean.priceAverage)?.setScale(2, RoundingMode.UP)
                        val priceStr = String.format("%s元/m²", bigDecimal)
                        tvPrice.text = priceStr
                        val priceWithOutUnit = String.format("%s", bigDecimal)
                        //设置价格颜色
                        val endIndex = priceWithOutUnit.length
                        AppUtils.setTextColor(
                            tvPrice,
                            0,
                            endIndex,
                            ContextCompat.getColor(activity!!, R.color.red),
                            ContextCompat.getColor(activity!!, R.color.black_666)
                        )
                        // "0", "1" and "2" each pick an icon. Any other value, null included,
                        // falls back to icon_ds, the same icon as "0".
                        when (bean.stateSale) {
                            "0" -> {
                                ImageLoader.showImage(activity!!, R.drawable.icon_ds, ivNewHouseIcon)
                            }
                            "1" -> {
                                ImageLoader.showImage(activity!!, R.drawable.icon_zs, ivNewHouseIcon)
                            }
                            "2" -> {
                                ImageLoader.showImage(activity!!, R.drawable.icon_sq, ivNewHouseIcon)
                            }
                            else -> {
                                ImageLoader.showImage(activity!!, R.drawable.icon_ds, ivNewHouseIcon)
                            }
                        }

                        rlContent.setOnClickListener(object : IClickListener {
                            override fun onClickView(view: View?) {
                                // The list is read at click time with the index captured at bind
                                // time, so the id comes from whatever sits at that position when
                                // the row is tapped.
                                startActivity(Intent(activity,
                                    NewHouseDetailActivity::class.java).putExtra("houseId",
                                    newHouseList[index].id))
                            }

                        })
                    }

                })
        requireView().findViewById<RecyclerView>(R.id.rvNewHouse).adapter = newHouseAdapter
    }

    /**
     * This field is null until initView assigns it. The response handler uses a safe call, so a
     * reply that arrives before then just skips the notify.
     */
    private var newHouseAdapter: BaseRecyclerAdapter<HouseBean>? = null

    override fun initData() {
        // This value stays in the shared map and goes out with every page request.
        param["type"] = "0"
        // Load-more stays off until a response shows that more items exist than are loaded.
        requireView().findViewById<SmartRefreshLayout>(R.id.refresh)?.setEnableLoadMore(false)
        requireView().findViewById<SmartRefreshLayout>(R.id.refresh)
            ?.setOnRefreshListener(object : OnRefreshListener {
                override fun onRefresh(refreshLayout: RefreshLayout) {
                    getHouseList(false)
                }
            })

        requireView().findViewById<SmartRefreshLayout>(R.id.refresh)
            ?.setOnLoadMoreListener(object : OnLoadMoreListener {
                override fun onLoadMore(refreshLayout: RefreshLayout) {
                    getHouseList(true)
                }
            })
        // The first load goes through the refresh path, so it starts at page 1 on an empty list.
        getHouseList(false)
    }

    private var pageNum = 1

    private fun getHouseList(isLoad: Boolean) {
        if (isLoad) {
            // Load-more asks for the next page; a refresh starts again from page 1. The counter
            // lives in this fragment.
            pageNum++
        } else {
            pageNum = 1
        }
        // Both keys are overwritten in the same shared map on every call, with 20 items per page.
        param["pageNum"] = "$pageNum"
        param["pageSize"] = "20"
        HttpRequest.send(IHttpManager.request().getHouseList(param),
            object : MyObservableSubscriber<ResultBean<BaseBean<HouseBean>>>() {
                override fun onSuccess(t: ResultBean<BaseBean<HouseBean>>) {
                    // The spinner is stopped before anything else, whatever the outcome, and
                    // onFailed does the same.
                    finishRefresh(requireView().findViewById<SmartRefreshLayout>(R.id.refresh))
                    if (t.isSuccess) {
                        // A refresh replaces the list contents, while a load-more appends the new
                        // page to the existing items.
                        if (!isLoad) {
                            newHouseList.clear()
                        }
                        t.data?.let {
                            it.list?.let { it1 -> newHouseList.addAll(it1) }
                            // The total is compared with the accumulated count. With a total of
                            // 45, pages of 20, 20 and 5 reach 45 and turn load-more off. A null
                            // total keeps it on.
                            if (it.total != null && it.total == newHouseList.size) {
                                requireView().findViewById<SmartRefreshLayout>(R.id.refresh)
                                    ?.setEnableLoadMore(false)
                            } else {
                                requireView().findViewById<SmartRefreshLayout>(R.id.refresh)
                                    ?.setEnableLoadMore(true)
                            }
                        }
                        newHouseAdapter?.notifyDataSetChanged()
                    } else {
                        // Undoing the increment means the next load-more asks for the same page
                        // again. For example, a failed page 3 sets the counter back to 2, and the
                        // retry requests 3.
                        if (isLoad) pageNum--
                        ToastUtils.showShort(t.msg)
                    }
                }

                override fun onFailed(t: String?) {
                    finishRefresh(requireView().findViewById<SmartRefreshLayout>(R.id.refresh))
                    // A transport failure rolls the page back the same way as a failed result
                    // does.
                    if (isLoad) pageNum--
                    ToastUtils.showShort(t)
                }
            })
    }

    override fun layoutID(): Int {
        return R.layout.fragment_new_house
    }

    /**
     * This single map holds type, pageNum and pageSize and is reused for every request, so each
     * request carries the last values written.
     */
    private val param = HashMap<String, String>()


    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @return A new instance of fragment NewHouseFragment.
         */
        @JvmStatic
        fun newInstance(param1: Int) =
            NewHouseFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_PARAM1, param1)
                }
            }
    }
}
