/*
 * Shows a paged list of rental houses in a pull-to-refresh RecyclerView and opens
 * RentingDetailActivity with the tapped house's id. initView builds the adapter over rentingList,
 * and initData wires refresh and load-more to getHouseList and requests the first page. Each
 * response either replaces or extends rentingList, then turns load-more on or off by comparing the
 * server's total with the list size. The page number lives in PageBean.DEF_NUM rather than in the
 * fragment; it is advanced before a load-more request and stepped back when that request fails.
 * Each row builds its tag chips and a two-colour price when it is bound.
 */
package com.obnoria.house.fragment.home

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.ToastUtils
import com.makeramen.roundedimageview.RoundedImageView
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import com.obnoria.house.R
import com.obnoria.house.activity.zcwy.RentingDetailActivity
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
import java.math.RoundingMode
import kotlinx.android.synthetic.main.fragment_renting.*

class RentingFragment : BaseFragment() {
    private var param1: Int = 0
    // Stays null until initView runs, so getHouseList notifies it through a safe call.
    private var rentingAdapter:BaseRecyclerAdapter<HouseBean>? = null
    private val ARG_PARAM1 = "param1"
    // Only ever cleared and refilled in place, never reassigned, because this same instance is
    // handed to the adapter in initView.
    var rentingList = ArrayList<HouseBean>()
    // Reused for every request, so "type" set once in initData travels with each page while
    // pageNum and pageSize are overwritten per call.
    private val param = HashMap<String, String>()


    override fun initData() {
        param["type"] = "2"
        // Load-more stays off until a response shows that the server holds more rows than are
        // already listed.
        refresh?.setEnableLoadMore(false)

        refresh?.setOnRefreshListener(object : OnRefreshListener {
                override fun onRefresh(it: RefreshLayout) {
                    getHouseList(false)
                }
            })
        refresh?.setOnLoadMoreListener(object : OnLoadMoreListener {
                override fun onLoadMore(it: RefreshLayout) {
                    getHouseList(true)
                }
            })

        getHouseList(false)
    }

    private fun getHouseList(isLoad:Boolean) {
        // A load-more asks for the next page, and a refresh always restarts at page 1.
        if (isLoad){
            PageBean.DEF_NUM = PageBean.DEF_NUM+1
        }else{
            PageBean.DEF_NUM = 1
        }

        param["pageNum"] = "${PageBean.DEF_NUM}"
        param["pageSize"] = "20"

        HttpRequest.send(IHttpManager.request().getHouseList(param), object :MyObservableSubscriber<ResultBean<BaseBean<HouseBean>>>(){
            override fun onSuccess(t: ResultBean<BaseBean<HouseBean>>) {
                // Runs before the success check so the refresh or load-more indicator stops
                // whatever the outcome.
                finishRefresh(refresh)
                if (t.isSuccess()) {
                    // A refresh drops old rows only once new data has arrived, so a failed refresh
                    // leaves the previous list on screen.
                    if (!isLoad){
                        rentingList.clear()
                    }

                    t.data?.let {
                        it.list?.let {
                            rentingList.addAll(it)
                        }
                        // With total 45 and pages of 20, the sizes after each page are 20, 40 and
                        // 45, so load-more stays on twice and is switched off at 45. If data is
                        // null, the previous load-more state is kept.
                        if (it.total == rentingList.size){
                            refresh?.setEnableLoadMore(false)
                        }else{
                            refresh?.setEnableLoadMore(true)
                        }
                    }
                    rentingAdapter?.notifyDataSetChanged()

                } else {
                    // Undoes the increment from the start of this call so the next load-more asks
                    // for the same page again.
                    if (isLoad) PageBean.DEF_NUM = PageBean.DEF_NUM - 1
                    ToastUtils.showShort(t.msg)
                }
            }

            override fun onFailed(t: String) {
                finishRefresh(refresh)
                if (isLoad) PageBean.DEF_NUM = PageBean.DEF_NUM - 1
                ToastUtils.showShort(t)
            }

        })
    }

    override fun initView() {

        // Nested scrolling is switched off so the list scrolls together with its parent rather
        // than on its own.
        rvRenting.isNestedScrollingEnabled = false
        rvRenting.layoutManager = LinearLayoutManager(activity)
        rentingAdapter = BaseRecyclerAdapter(rentingList,R.layout.view_zcwy_renting_list,
            object : BaseRecyclerAdapter.OnBindViewListener<HouseBean> {
                override fun onItemViewBinding(holder: RecyclerView.ViewHolder, index: Int) {
                    val linTag = holder.itemView.findViewById<LinearLayout>(R.id.linTag)
                    val rlContent = holder.itemView.findViewById<RelativeLayout>(R.id.rlContent)
                    val rivImg = holder.itemView.findViewById<RoundedImageView>(R.id.rivImg)
                    val tvPrice = holder.itemView.findViewById<TextView>(R.id.tvPrice)
                    val tvTitle = holder.itemView.findViewById<TextView>(R.id.tvTitle)
                    val tvIntro = holder.itemView.findViewById<TextView>(R.id.tvIntro)

                    val houseBean = rentingList[index]
                    // Only the first entry split from the img field is shown, with bg_img_def as
                    // the placeholder.
                    ImageLoader.showImage(activity!!,AppUtils.splitImgs(houseBean.img)[0],R.drawable.bg_img_def,rivImg)

                    tvTitle.text = houseBean.name

                    tvIntro.text  = String.format("%s %s %s %sm²",houseBean.position?:"",houseBean.village?:"",houseBean.houseType,houseBean.area)

                    //设置标签
                    if (!TextUtils.isEmpty(houseBean.moreTags)){
                        val tagList = AppUtils.splitImgs(houseBean.moreTags)
                        linTag.visibility = View.VISIBLE
                        // Bound holders are recycled, so chips left by an earlier row must be
                        // removed before new ones are added.
                        linTag.removeAllViews()

                        when(houseBean.way){
                            0 ->{
                                // The way label is put in front of the split tags, so index 0 in
                                // the loop below is always that label.
                                tagList.add(0,"整租")
                            }
                            else ->{
                                tagList.add(0,"合租")
                            }
                        }

                        for ( i in 0 until tagList.size) {
                            val tvTag = TextView(activity)
                            tvTag.textSize = 10f
                            tvTag.text = tagList[i]
                            tvTag.maxLines = 1
                            tvTag.ellipsize = TextUtils.TruncateAt.END
                            // Only the leading way label gets the orange or green style; every
                            // other tag is grey.
                            if (i == 0){
                                when(houseBean.way){
                                    1 ->{
                                        tvTag.setTextColor(ContextCompat.getColor(activity!!,R.color.orange))
                                        tvTag.setBackgroundResource(R.drawable.bg_arc_yellow_2)
                                    }
                                    else ->{
                                        tvTag.setTextColor(ContextCompat.getColor(activity!!,R.color.green))
                                        tvTag.setBackgroundResource(R.drawable.bg_arc_green_2)
                                    }
                                }
                            }else{
                                tvTag.setTextColor(Color.parseColor("#666666"))
                                tvTag.setBackgroundResource(R.drawable.bg_arc_cc_2)
                            }



                            // Each chip wraps its text, with 5dp padding on both sides and a 5dp
                            // gap to its right.
                            val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT)
                            layoutParams.setMargins(0,0,SizeUtils.dp2px(5f),0)
                            tvTag.setPadding(SizeUtils.dp2px(5f),0,SizeUtils.dp2px(5f),0)
                            tvTag.layoutParams = layoutParams

                            linTag.addView(tvTag)
                        }
                    }else{
                        // With no extra tags, the row still shows a single chip holding just the
                        // way label.
                        linTag.visibility = View.VISIBLE
                        linTag.removeAllViews()
                        val tvTag = TextView(activity)
                        tvTag.textSize = 10f
                        tvTag.maxLines = 1
                        tvTag.ellipsize = TextUtils.TruncateAt.END
                        when(houseBean.way){
                            1 ->{
                                tvTag.text="合租"
                                tvTag.setTextColor(ContextCompat.getColor(activity!!,R.color.orange))
                                tvTag.setBackgroundResource(R.drawable.bg_arc_yellow_2)
                            }
                            else ->{
                                tvTag.text = "整租"
                                tvTag.setTextColor(ContextCompat.getColor(activity!!,R.color.green))
                                tvTag.setBackgroundResource(R.drawable.bg_arc_green_2)
                            }
                        }


                        val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT)
                        layoutParams.setMargins(0,0,SizeUtils.dp2px(5f),0)
                        tvTag.setPadding(SizeUtils.dp2px(5f),0,SizeUtils.dp2px(5f),0)
                        tvTag.layoutParams = layoutParams

                        linTag.addView(tvTag)
                    }

                    // Rounds up to two decimals, so an average of 1234.561 is shown as 1234.57.
                    val bigDecimal = houseBean.priceAverage?.setScale(2, RoundingMode.UP)
                    var strPrice = String.format("%s元/月",bigDecimal)
                    tvPrice.text = strPrice
                    // Re-formats the bare number only to measure it. For 1500.00 the length is 7,
                    // so AppUtils.setTextColor gets the span 0 to 7 and the red and black_666
                    // colours.
                    strPrice = String.format("%s",bigDecimal)
                    AppUtils.setTextColor(tvPrice, 0, strPrice.length, ContextCompat.getColor(activity!!,R.color.red),
                        ContextCompat.getColor(activity!!,R.color.black_666))


                    rlContent.setOnClickListener(object : IClickListener {

                        override fun onClickView(v: View) {
                            // rentingList[index] is read when the click happens, so the id comes
                            // from whatever row is at that position in the list at that moment.
                            startActivity(Intent(activity,RentingDetailActivity::class.java).putExtra("houseId",rentingList[index].id))
                        }

                    })
                }
            })

        rvRenting.adapter = rentingAdapter

    }

    override fun layoutID(): Int {
        return R.layout.fragment_renting
    }

    // The fragment gets a single int argument, stored under ARG_PARAM1 and read back into param1
    // in onCreate.
    companion object {

        @JvmStatic
        fun newInstance(param1: Int) =
            RentingFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_PARAM1, param1)
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the fragment was built without arguments, param1 keeps its default of 0.
        arguments?.let {
            param1 = it.getInt(ARG_PARAM1)
        }
    }
}
