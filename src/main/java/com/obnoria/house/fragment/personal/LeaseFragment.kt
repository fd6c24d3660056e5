/*
 * Shows the user's published listings in a paged list with pull-to-refresh and load-more, lets the
 * user delete a listing after a confirm dialog, and opens an edit or a detail screen when a row is
 * tapped. newInstance stores the listing type in the arguments and onCreate copies it into param1.
 * That value is sent with every list request, picks the price format in each row and picks which
 * screens a tap opens. newHouseList is shared state: the loader fills it, houseDel removes from
 * it, and the row binder reads it by position.
 */
package com.obnoria.house.fragment.personal

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.ToastUtils
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import com.obnoria.house.R
import com.obnoria.house.activity.publish.PublishOldHouseActivity
import com.obnoria.house.activity.publish.PublishRentingActivity
import com.obnoria.house.activity.zcwy.OldHouseDetailActivity
import com.obnoria.house.activity.zcwy.RentingDetailActivity
import com.obnoria.house.bean.HouseBean
import com.obnoria.house.http.IHttpManager
import com.obnoria.module.adapter.BaseRecyclerAdapter
import com.obnoria.module.bean.BaseBean
import com.obnoria.module.bean.ResultBean
import com.obnoria.module.callback.IClickListener
import com.obnoria.module.callback.OnCallback
import com.obnoria.module.custom.CustomDialog
import com.obnoria.module.fragment.BaseFragment
import com.obnoria.module.http.HttpRequest
import com.obnoria.module.http.MyObservableSubscriber
import com.obnoria.module.utils.AppUtils
import com.obnoria.module.utils.ImageLoader
import kotlinx.android.synthetic.main.fragment_lease.*
import kotlinx.android.synthetic.main.view_lease_house_list.view.*
import java.math.RoundingMode

/**
 * 我发布的房源：param1 为 0 时是出租房，否则是二手房
 */
class LeaseFragment : BaseFragment() {
    /**
     * Refresh clears this list, load-more appends to it, deletion removes an entry by index, and
     * each bind reads newHouseList[position] directly.
     */
    private var newHouseList: ArrayList<HouseBean> = ArrayList()
    private var newHouseAdapter: BaseRecyclerAdapter<HouseBean>? = null
    /**
     * Page counter, starting at 1; only getRentHouseList changes it.
     */
    private var pageNum: Int = 1

    /**
     * Listing type read from arguments. In row binding, 1 selects the per-square-metre price
     * format and any other value selects the monthly format.
     */
    private var param1: Int = 0
    /**
     * This key is an instance property; newInstance can reach it because its apply block has the
     * new fragment as receiver.
     */
    private val ARG_PARAM1 = "param1"

    override fun layoutID(): Int =R.layout.fragment_lease
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments, param1 keeps its default 0, so the fragment behaves as the rental
        // list.
        arguments?.let {
            param1 = it.getInt(ARG_PARAM1)

        }
    }

    override fun initView() {

        rvHouse.layoutManager=LinearLayoutManager(activity)
        // Rows are recycled, so the binder sets the badge, text, price, tag visibility and click
        // listeners on every bind rather than relying on what the view last showed.
        newHouseAdapter = BaseRecyclerAdapter(newHouseList,R.layout.view_lease_house_list,object : BaseRecyclerAdapter.OnBindViewListener<HouseBean>{
            override fun onItemViewBinding(viewHolder: RecyclerView.ViewHolder, position: Int) {
                val linTag=viewHolder.itemView.findViewById<LinearLayout>(R.id.linTag)
                val rlContent=viewHolder.itemView.rlContent
                val tvType=viewHolder.itemView.tvType
                val tvDel=viewHolder.itemView.tvDel
                val tvUnitPrice=viewHolder.itemView.tvUnitPrice
                val sivPic=viewHolder.itemView.sivPic
                val tvName=viewHolder.itemView.tvName
                val tvIntro=viewHolder.itemView.tvIntro
                val house = newHouseList[position]

                // A state of 0 shows a pending-review badge and 2 shows a review-failed badge;
                // null or any other state hides the badge completely (GONE).
                if (house.state!=null&&house.state==0){
                    tvType.visibility=View.VISIBLE
                    tvType.text="审核中"
                    tvType.setBackgroundResource(R.drawable.bg_status_1)
                }else if (house.state!=null&&house.state==2){
                    tvType.visibility=View.VISIBLE
                    tvType.text="审核失败"
                    tvType.setBackgroundResource(R.drawable.bg_status_2)
                } else{
                    tvType.visibility=View.GONE
                }
                tvName.text=house.title
                tvIntro.text=String.format("%s",house.address)
                // Without houseApiVO the row falls back to the listing's own first image, title
                // and address, with no price or tags. When it is present, its fields overwrite those.
                if (house.houseApiVO==null){
                    // The cover is the first entry after splitting the listing's img string.
                    ImageLoader.showImage(activity!!, AppUtils.splitImgs(house.img)[0],sivPic)
                    tvUnitPrice.text=""
                    linTag.visibility=View.INVISIBLE
                }
                house.houseApiVO?.let {
                    ImageLoader.showImage(activity!!,it.img ,R.drawable.bg_img_def,sivPic)
                    tvName.text=it.name
                    val priceAverage = it.priceAverage

                    // The average price is rounded up to two decimals, e.g. 1234.561 becomes
                    // 1234.57, and the same string feeds both price formats.
                    var unitPrice=priceAverage?.setScale(2, RoundingMode.UP).toString()
                    if (param1==1){
                        tvIntro.text=String.format("%s %s 建面%sm²",it.position,it.areaName, it.area)
                        tvUnitPrice.text=String.format("%s元/m²",unitPrice)
                    }else{
                        tvIntro.text=String.format("%s %s %s %sm²",it.position,it.areaName, it.houseType, it.area)
                        tvUnitPrice.text=String.format("%s元/月",unitPrice)
                    }
                    // The span 0..unitPrice.length covers the number at the start of the price
                    // text, which gets red while the rest gets grey; e.g. in "1234.57元/月" only
                    // "1234.57" is in the first colour.
                    AppUtils.setTextColor(tvUnitPrice,0,unitPrice.length, ContextCompat.getColor(activity!!,R.color.red), ContextCompat.getColor(activity!!,R.color.black_666))

                    val tags=ArrayList<String>()
                    // INVISIBLE rather than GONE keeps the tag row's layout space when there are
                    // no tags.
                    if(TextUtils.isEmpty(it.moreTags)){
                        linTag.visibility=View.INVISIBLE
                    }else{
                        linTag.visibility=View.VISIBLE
                        // A recycled row may still hold tag views from another listing, so they
                        // are removed before adding new ones.
                        linTag.removeAllViews()
                        // moreTags is split with the same helper used for image lists, and each
                        // piece becomes one tag.
                        tags.addAll(AppUtils.splitImgs(it.moreTags))
                        for (item in tags) {
                            val textView = TextView(activity)
                            textView.textSize=10f
                            textView.text=item
                            textView.maxLines=1
                            textView.ellipsize= TextUtils.TruncateAt.END
                            textView.setTextColor(Color.parseColor("#666666"))
                            textView.setBackgroundColor(Color.parseColor("#F6F6F6"))
                            val tagParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                            // Each tag gets a 5dp gap to its right and 5dp horizontal padding
                            // inside.
                            tagParams.setMargins(0, 0, SizeUtils.dp2px(5f), 0)
                            textView.setPadding(SizeUtils.dp2px(5f),0, SizeUtils.dp2px(5f),0)
                            textView.layoutParams = tagParams
                            linTag.addView(textView)
                        }
                    }
                }
                // The listener captures this bind's position, which houseDel then uses as the list
                // index.
                tvDel.setOnClickListener {
                    CustomDialog.showAlert(activity!!,"确定要删除吗?",2,object : OnCallback<Int> {
                        override fun callback(t: Int?) {
                            // Only a dialog result of 1 confirms the deletion.
                            if (t == 1) houseDel(position)
                        }
                    })
                }
                // Tap routing: a pending (0) or failed (2) listing opens the publish screen with
                // the listing's own id, so it can be edited. Any other state opens the detail
                // screen with houseApiVO's id. The rental screens are used when param1 is 0 and
                // the old-house screens otherwise.
                rlContent.setOnClickListener(object : IClickListener {
                    override fun onClickView(view: View) {
                        if (param1==0){
                            val house = newHouseList[position]
                            if ((house.state !=null&&house.state==0)||(house.state !=null&&house.state==2)){
                                val bundle = Bundle()
                                // The rental publish screen receives the id through
                                // putSerializable, while the old-house one receives it through
                                // putString.
                                bundle.putSerializable("houseId",newHouseList[position].id)
                                startActivity(Intent(activity,PublishRentingActivity::class.java).putExtras(bundle))

                            }else{
                                startActivity(Intent(activity,RentingDetailActivity::class.java).putExtra("houseId",newHouseList[position].houseApiVO?.id))

                            }
                        }else {
                            val house = newHouseList[position]
                            if ((house.state !=null&&house.state==0)||(house.state !=null&&house.state==2)){
                                val bundle = Bundle()
                                bundle.putString("houseId",newHouseList[position].id)
                                startActivity(Intent(activity,PublishOldHouseActivity::class.java).putExtras(bundle))

                            }else{
                                startActivity(Intent(activity,OldHouseDetailActivity::class.java).putExtra("houseId",newHouseList[position].houseApiVO?.id))

                            }
                        }
                    }
                })
            }
        })
        rvHouse.adapter=newHouseAdapter
    }

    @SuppressLint("CheckResult")
    override fun initData() {
        // Load-more stays off until a response shows more items remain.
        refresh.setEnableLoadMore(false)
        refresh.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(it: RefreshLayout) {
                getRentHouseList(false)
            }
        })
        refresh.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore(it: RefreshLayout) {
                getRentHouseList(true)

            }
        })
        // The first load uses the same refresh path as a pull-down.
        getRentHouseList(false)
    }

    // Refresh resets the page to 1 and load-more bumps it before the request, so each load-more
    // asks for the next page. The counter is kept in this fragment. Each page
    // holds 20 items.
    private fun getRentHouseList(isLoad: Boolean) {
        if (isLoad) {
            pageNum++
        } else {
            pageNum = 1
        }
        // Type, page number and page size are all sent as strings.
        HttpRequest.send(IHttpManager.request().getRentHouseList(param1.toString(), pageNum.toString(), "20"),object : MyObservableSubscriber<ResultBean<BaseBean<HouseBean>>>(){
            override fun onSuccess(t: ResultBean<BaseBean<HouseBean>>) {
                // The refresh or load-more indicator is finished on both the success and the
                // failure path.
                finishRefresh(refresh)
                if (t.isSuccess) {
                    // Only a refresh replaces the list; a load-more appends to it.
                    if (!isLoad) {
                        newHouseList.clear()
                    }
                    t.data?.let {
                        it.list?.let { it1 -> newHouseList.addAll(it1) }
                        // Load-more stays enabled while total is unknown or differs from the
                        // loaded count. E.g. with total 45, two pages leave 40 loaded, so it stays
                        // on; the third page brings 45 and turns it off.
                        if (it.total==null||it.total != newHouseList.size) {
                            refresh.setEnableLoadMore(true)
                        } else {
                            refresh.setEnableLoadMore(false)
                        }
                    }
                    newHouseAdapter?.notifyDataSetChanged()

                }else{
                    // A rejected load-more rolls the page counter back, so the next attempt asks
                    // for the same page again.
                    if (isLoad) pageNum--
                    ToastUtils.showShort(t.msg)
                }
            }

            override fun onFailed(t: String) {
                finishRefresh(refresh)
                // A failed request is handled the same way: a load-more restores the previous page
                // number and the message is shown as a toast.
                if (isLoad) pageNum--
                ToastUtils.showShort(t)
            }
        })
    }

    /**
     * The listing at this index is deleted on the server by its id, or an empty string when the id
     * is null. The same index is removed locally only when the server reports success.
     */
    private fun houseDel(position: Int) {
        HttpRequest.send(IHttpManager.request().houseDel(newHouseList[position].id?:""),object : MyObservableSubscriber<ResultBean<String>>(){
            override fun onSuccess(t: ResultBean<String>) {
                if (t.isSuccess) {
                    newHouseList.removeAt(position)
                    // A full rebind refreshes every row, so each row's delete listener captures
                    // its new position.
                    newHouseAdapter?.notifyDataSetChanged()

                }else{
                    ToastUtils.showShort(t.msg)
                }
            }

            override fun onFailed(t: String) {
                ToastUtils.showShort(t)
            }
        })
    }

    /**
     * Fragments are created through newInstance so the listing type survives recreation in the
     * arguments bundle.
     */
    companion object {
        @JvmStatic
        fun newInstance(param1: Int) =
            LeaseFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_PARAM1, param1)
                }
            }
    }
}
