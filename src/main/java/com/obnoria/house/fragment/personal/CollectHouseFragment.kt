/*
 * Shows a paged list of houses from the collectHouseList request and lets the user open one or
 * remove it from that list after a confirmation dialog. onResume calls getHouseList(false), whose
 * callbacks fill newHouseList and notify newHouseAdapter; the row binder in initView reads the
 * same list by index. The page number is kept in PageBean.DEF_NUM rather than in the fragment.
 * initView must run before any response arrives so the adapter exists to notify, and initData
 * wires pull-to-refresh and load-more to getHouseList.
 */
package com.obnoria.house.fragment.personal

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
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
import com.obnoria.house.activity.zcwy.OldHouseDetailActivity
import com.obnoria.house.activity.zcwy.RentingDetailActivity
import com.obnoria.house.bean.HouseBean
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

class CollectHouseFragment : BaseFragment() {

    private var param1: Int = 0

    /**
     * Bundle key shared by newInstance, which writes it, and onCreate, which reads it back into
     * param1.
     */
    private val ARG_PARAM1 = "param1"

    /**
     * Backing list for the adapter; the binder indexes into it, and the request callbacks clear,
     * append or remove entries before calling notifyDataSetChanged.
     */
    internal var newHouseList = ArrayList<HouseBean>()

    internal var newHouseAdapter: BaseRecyclerAdapter<HouseBean>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getInt(ARG_PARAM1)
        }
    }

    override fun layoutID(): Int {
        return R.layout.fragment_collect_house
    }

    override fun initView() {

        // The layout manager is set before the adapter is attached.
        requireView().findViewById<RecyclerView>(R.id.rvHouse).layoutManager = LinearLayoutManager(activity)
        newHouseAdapter = BaseRecyclerAdapter(newHouseList, R.layout.view_collect_new_house_list, object : BaseRecyclerAdapter.OnBindViewListener<HouseBean> {
            override fun onItemViewBinding(viewHolder: RecyclerView.ViewHolder, index: Int) {
                val linTag: LinearLayout = viewHolder.itemView.findViewById(R.id.linTag)
                val rlContent: RelativeLayout = viewHolder.itemView.findViewById(R.id.rlContent)
                val imgTag: ImageView = viewHolder.itemView.findViewById(R.id.imgStatus)
                val tvPrice: TextView = viewHolder.itemView.findViewById(R.id.tvPrice)
                val imgCover: RoundedImageView = viewHolder.itemView.findViewById(R.id.imgCover)
                val tvName: TextView = viewHolder.itemView.findViewById(R.id.tvTitleName)
                val tvIntro: TextView = viewHolder.itemView.findViewById(R.id.tvIntro)
                val tvInvalid: TextView = viewHolder.itemView.findViewById(R.id.tvInvalid)
                val tvDel: TextView = viewHolder.itemView.findViewById(R.id.tvDel)

                val data = newHouseList[index]

                // A null state counts as 1, so the invalid label is shown only when state is 0 or
                // below.
                if ((data.state ?: 1) >= 1) {
                    tvInvalid.visibility = View.GONE
                } else {
                    tvInvalid.visibility = View.VISIBLE
                }

                // Only the first element from splitImgs is used as the cover.
                ImageLoader.showImage(activity!!, AppUtils.splitImgs(data.img)[0], R.drawable.bg_img_def, imgCover)
                tvName.text = data.name ?: ""
                // The badge is hidden first so a recycled row never keeps it; only the type 0
                // branch shows it again.
                imgTag.visibility = View.GONE
                val moreTagList = ArrayList<String>()
                // An empty or null moreTags string makes the tag row INVISIBLE, which keeps its
                // space in the layout; the type branches below may override this visibility.
                if (TextUtils.isEmpty(data.moreTags)) {
                    linTag.visibility = View.INVISIBLE
                } else {
                    linTag.visibility = View.VISIBLE
                    // Old tag views are removed before the new ones are added, so a recycled row
                    // does not pile up tags.
                    linTag.removeAllViews()
                    moreTagList.addAll(AppUtils.splitImgs(data.moreTags))
                    for (str in moreTagList) {
                        val textView = TextView(activity)
                        textView.textSize = 10f
                        textView.text = str
                        textView.maxLines = 1
                        textView.ellipsize = TextUtils.TruncateAt.END
                        textView.setTextColor(Color.parseColor("#666666"))
                        textView.setBackgroundColor(Color.parseColor("#F6F6F6"))

                        val layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
                        // Each tag gets a 5dp right margin and 5dp side padding, converted to
                        // pixels.
                        layoutParams.setMargins(0, 0, SizeUtils.dp2px(5f), 0)
                        textView.setPadding(SizeUtils.dp2px(5f), 0, SizeUtils.dp2px(5f), 0)
                        textView.layoutParams = layoutParams

                        linTag.addView(textView)
                    }
                }

                when {
                    // Type 2 shows a monthly price. Both prices are rounded up to two places, so
                    // 3.141 becomes 3.15. The setTextColor call gets the range from 0 to the
                    // number's length, so in "3.15元/月" the first 4 characters get the red color.
                    data.type == 2 -> {
                        linTag.visibility = View.VISIBLE

                        val priceAverage = data.priceAverage?.setScale(2, RoundingMode.UP)
                        tvPrice.text = String.format("%s元/月", priceAverage)
                        AppUtils.setTextColor(tvPrice, 0, String.format("%s", priceAverage).length, ContextCompat.getColor(activity!!, R.color.red), ContextCompat.getColor(activity!!, R.color.black_666))
                        tvIntro.text = String.format("%s %s %s %sm²", data.position ?: "", data.village
                                ?: "", data.houseType, data.area)
                    }
                    // Type 1 hides the tag row whatever moreTags holds and shows the total price
                    // with the same rounding and coloring.
                    data.type == 1 -> {
                        linTag.visibility = View.GONE
                        val priceTotal = data.priceTotal?.setScale(2, RoundingMode.UP)
                        tvPrice.text = String.format("%s万", priceTotal)
                        AppUtils.setTextColor(tvPrice, 0, String.format("%s", priceTotal).length, ContextCompat.getColor(activity!!, R.color.red), ContextCompat.getColor(activity!!, R.color.black_666))

                        tvIntro.text = String.format("%s %s %s %sm²", data.position ?: "", data.village
                                ?: "", data.houseType, data.area)
                    }
                    // Type 0 forces the tag row and badge visible and shows an area range built
                    // from min and max instead of houseType and area.
                    data.type == 0 -> {
                        linTag.visibility = View.VISIBLE
                        imgTag.visibility = View.VISIBLE

                        val priceAverage = data.priceAverage?.setScale(2, RoundingMode.UP)
                        tvPrice.text = String.format("%s元/m²", priceAverage)
                        AppUtils.setTextColor(tvPrice, 0, String.format("%s", priceAverage).length, ContextCompat.getColor(activity!!, R.color.red), ContextCompat.getColor(activity!!, R.color.black_666))

                        tvIntro.text = String.format("%s %s 建面%s-%sm²", data.position
                                ?: "", data.village ?: "", data.min, data.max)

                        // Codes "0", "1" and "2" each pick their own badge; any other value, null
                        // included, reuses the "0" image.
                        when (data.stateSale) {
                            "0" -> ImageLoader.showImage(activity!!, R.drawable.icon_ds, imgTag)
                            "1" -> ImageLoader.showImage(activity!!, R.drawable.icon_zs, imgTag)
                            "2" -> ImageLoader.showImage(activity!!, R.drawable.icon_sq, imgTag)
                            else -> ImageLoader.showImage(activity!!, R.drawable.icon_ds, imgTag)
                        }
                    }
                }

                tvDel.setOnClickListener(object : IClickListener {
                    override fun onClickView(clickedView: View) {
                        // Only callback value 1 calls collect; any other value closes the dialog
                        // without a request.
                        CustomDialog.showAlert(activity!!, "确认要取消收藏吗？", 2, OnCallback<Int> {
                            when (it) {
                                1 -> {
                                    collect(index)
                                }
                            }
                        })
                    }
                })

                rlContent.setOnClickListener(object : IClickListener {
                    override fun onClickView(clickedView: View) {
                        // The type picks the detail screen: 0 opens NewHouseDetailActivity, 1
                        // OldHouseDetailActivity and 2 RentingDetailActivity. Any other value
                        // falls back to NewHouseDetailActivity, and every screen gets objId under
                        // "houseId".
                        when (newHouseList[index].type) {
                            0 -> {
                                startActivity(Intent(activity, NewHouseDetailActivity::class.java)
                                        .putExtra("houseId", newHouseList[index].objId))
                            }
                            1 -> {
                                startActivity(Intent(activity, OldHouseDetailActivity::class.java)
                                        .putExtra("houseId", newHouseList[index].objId))
                            }
                            2 -> {
                                startActivity(Intent(activity, RentingDetailActivity::class.java)
                                        .putExtra("houseId", newHouseList[index].objId))
                            }
                            else -> {
                                startActivity(Intent(activity, NewHouseDetailActivity::class.java)
                                        .putExtra("houseId", newHouseList[index].objId))
                            }
                        }
                    }
                })
            }
        })
        requireView().findViewById<RecyclerView>(R.id.rvHouse).adapter = newHouseAdapter
    }

    override fun initData() {
        // Load-more stays off until a response shows more items than are loaded; onSuccess then
        // turns it on or off.
        requireView().findViewById<SmartRefreshLayout>(R.id.refresh).setEnableLoadMore(false)
        requireView().findViewById<SmartRefreshLayout>(R.id.refresh).setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                getHouseList(false)
            }
        })
        requireView().findViewById<SmartRefreshLayout>(R.id.refresh).setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore(refreshLayout: RefreshLayout) {
                getHouseList(true)
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Every return to this screen reloads from page 1, so the list reflects removals made
        // elsewhere.
        getHouseList(false)
    }

    /**
     * isLoad true asks for the next page and appends it; false resets to page 1 and replaces the
     * list. The page size is fixed at "20".
     */
    private fun getHouseList(isLoad: Boolean) {
        if (isLoad) {
            // The page number is raised before sending; the failure paths lower it again so the
            // next load-more asks for the same page.
            PageBean.DEF_NUM++
        } else {
            PageBean.DEF_NUM = 1
        }
        HttpRequest.send(IHttpManager.request()
                .collectHouseList(PageBean.DEF_NUM.toString(), "20"),
                object : MyObservableSubscriber<ResultBean<BaseBean<HouseBean>>>() {
                    override fun onSuccess(t: ResultBean<BaseBean<HouseBean>>) {
                        // finishRefresh runs before the success check, so the refresh layout is
                        // released for both success and error responses.
                        finishRefresh(requireView().findViewById(R.id.refresh))
                        if (t.isSuccess) {
                            if (!isLoad) {
                                // Only a refresh clears the list; a load-more keeps the earlier
                                // pages and appends to them.
                                newHouseList.clear()
                            }

                            t.data?.run {
                                this.list?.run {
                                    newHouseList.addAll(this)
                                }
                                // Load-more stays on until the loaded count equals total. With
                                // total 45, pages of 20 give sizes 20, 40 and then 45, and only
                                // the third response turns it off.
                                if (this.total == newHouseList.size) {
                                    requireView().findViewById<SmartRefreshLayout>(R.id.refresh)?.setEnableLoadMore(false)
                                } else {
                                    requireView().findViewById<SmartRefreshLayout>(R.id.refresh)?.setEnableLoadMore(true)
                                }
                            }
                            newHouseAdapter?.notifyDataSetChanged()
                        } else {
                            // A refresh has no counter to roll back, because it already set the
                            // page to 1.
                            if (isLoad) PageBean.DEF_NUM--
                            ToastUtils.showShort(t.msg)
                        }
                    }

                    override fun onFailed(t: String) {
                        finishRefresh(requireView().findViewById(R.id.refresh))
                        if (isLoad) PageBean.DEF_NUM--
                        ToastUtils.showShort(t)
                    }
                })
    }

    internal fun collect(position: Int) {
        // The id is read before the request, so the removal in onSuccess matches on objId and does
        // not depend on position.
        val objId = newHouseList[position].objId
        // The constant "3" is sent as the second argument of collect.
        HttpRequest.send(IHttpManager.request().collect(objId, "3"),
                object : MyObservableSubscriber<ResultBean<String>>(activity) {
                    override fun onSuccess(t: ResultBean<String>) {
                        if (t.isSuccess) {
                            // Every entry with this objId is removed, duplicates included, so the
                            // row disappears before the reload returns.
                            newHouseList.removeAll { it.objId == objId }
                            newHouseAdapter?.notifyDataSetChanged()
                            // The list then reloads from page 1, which resets the page counter and
                            // load-more state.
                            getHouseList(false)
                        } else {
                            ToastUtils.showShort(t.msg)
                        }
                    }

                    override fun onFailed(t: String) {
                        ToastUtils.showShort(t)
                    }
                })
    }

    companion object {
        /**
         * Creates the fragment with param1 stored in its arguments, where onCreate reads it back.
         */
        @JvmStatic
        fun newInstance(param1: Int) =
                CollectHouseFragment().apply {
                    arguments = Bundle().apply {
                        putInt(ARG_PARAM1, param1)
                    }
                }
    }
}
