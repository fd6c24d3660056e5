/*
 * Runs the cart screen: it lists cart rows page by page and lets the user select rows, edit
 * counts, delete rows or pass the selection to order creation. commodityList feeds the adapter,
 * and dataMap, keyed by row position, is the selection that the row listeners and this class both
 * change. refreshData derives selectDatas, selectCarId, the total and the submit label from that
 * map. Every list fetch first calls reload, which leaves edit mode and clears the selection.
 */
package com.obnoria.house.activity.integral

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import com.blankj.utilcode.util.ToastUtils
import com.obnoria.house.R
import com.obnoria.house.bean.CommodityBean
import com.obnoria.house.http.IHttpManager
import com.obnoria.module.activity.BaseActivity
import com.obnoria.module.adapter.BaseRecyclerAdapter
import com.obnoria.module.bean.BaseBean
import com.obnoria.module.bean.PageBean
import com.obnoria.module.bean.ResultBean
import com.obnoria.module.callback.IClickListener
import com.obnoria.module.callback.OnCallback
import com.obnoria.module.custom.CustomDialog
import com.obnoria.module.http.HttpRequest
import com.obnoria.module.http.MyObservableSubscriber
import com.obnoria.module.utils.AppUtils
import com.obnoria.module.utils.MyBarUtils

import java.math.BigDecimal
import java.math.RoundingMode

import kotlinx.android.synthetic.main.activity_integral_car.*

class IntegralCarActivity :BaseActivity(),IClickListener{

    internal var commodityAdapter:BaseRecyclerAdapter<CommodityBean>? = null
    private var isEdit = false
    internal var commodityList = ArrayList<CommodityBean>()
    private  var selectDatas = ArrayList<CommodityBean>()
    // Selected rows keyed by adapter position, holding the same bean instances as commodityList;
    // emptied on every fetch through reload.
    internal var dataMap = HashMap<Int,CommodityBean>()
    // Comma-joined carIds of the valid selected rows, each with a trailing comma, e.g. "a,b,";
    // built by refreshData and sent to delete as is.
    private var selectCarId = ""

    override fun layoutID()= R.layout.activity_integral_car

    override fun initView() {
         MyBarUtils.setTitleRL(this,true,titleView)
        rvList.layoutManager = LinearLayoutManager(this)
        commodityAdapter = BaseRecyclerAdapter(commodityList,R.layout.view_integral_car_commodity_list,CommodityItemBinder(this))
        rvList.adapter = commodityAdapter
        rvList.isFocusable = false
    }

    override fun initData() {

        // Load-more stays off until a fetched page shows the server total is not yet reached.
        refresh.setEnableLoadMore(false)
        refresh.setOnRefreshListener {
            getCommodityList(false)
        }
        refresh.setOnLoadMoreListener {
            getCommodityList(true)
        }
        getCommodityList(false)

        rlCheckAll.setOnClickListener(this)
        titleView.btnBack.setOnClickListener(this)
        titleView.btnRightText.setOnClickListener(this)
        tvSubmit.setOnClickListener(this)
    }

    // Selecting all puts every position in dataMap, including rows whose isGoodsValid is 0;
    // refreshData leaves those out of the totals.
    fun updateCar(isCheck:Boolean) {
        if ( isCheck) {
            (0 until commodityList.size).forEach {
                dataMap[it] = commodityList[it]
            }
        }else dataMap.clear()
        commodityAdapter?.notifyDataSetChanged()
        refreshData()

    }


    // Rebuilds the derived selection from dataMap, counting only available rows. For example,
    // price 10 with num 3 and price 2.5 with num null give money 32.50 but count 3, because a null
    // num adds 1 to the money and 0 to the count. The label shows the number of rows, and it falls
    // back to the plain label when count is 0.
    fun refreshData() {
        var money = BigDecimal(0)
        var count = 0
        val it = dataMap.entries.iterator()
        selectDatas.clear()
        selectCarId = ""
        while (it.hasNext()){
            val item = it.next()
            val bean = item.value
            if (bean.isGoodsValid() ==null || bean.isGoodsValid() !=0) {
                count += bean.num?:0
                selectCarId += String.format("%s,",bean.carId?:"")
                selectDatas.add(bean)
                money = money.add(
                    if (bean.price == null) BigDecimal(0)
                            else bean.price!!.multiply(BigDecimal(
                        bean.num?:1
                    ))
                )
            }
        }
        var total = String.format("%s积分",money.setScale(2, RoundingMode.UP))
        AppUtils.setTextFont(tvTotalPrice, total,total.length-2,total.length)
        if (count > 0){
            tvSubmit.text = if (isEdit) String.format("删除(%d)",selectDatas.size) else String.format("兑换(%d)",selectDatas.size)
        }else{

            tvSubmit.text =  if (isEdit) "删除" else "兑换"
        }
    }

    // updateCar(false) runs refreshData, which rewrites tvSubmit and the total from the now-empty
    // selection, replacing the values set just above.
    private fun reload(){
        (cbAll).isChecked = false
        linPrice.visibility = View.VISIBLE
        (titleView)?.tvRightText?.setText("编辑")
        tvSubmit.text = "结算"
        selectCarId= ""
        val total = String.format("%s积分","0")
        AppUtils.setTextFont(tvTotalPrice, total,total.length-2,total.length)
        isEdit = false
        updateCar(false)
    }
    override fun onClickView(v: View?) {
        when(v?.id){
            R.id.btnBack ->
                finish()
            // Switching mode also clears the selection, so nothing picked in one mode carries
            // over; refreshData then replaces the label set here.
            R.id.btnRightText ->{
                if (isEdit){
                    (cbAll).isChecked = false
                    linPrice.visibility = View.VISIBLE
                    (titleView).tvRightText.setText("编辑")
                    tvSubmit.text = "结算"
                    isEdit = false
                }else{
                    (cbAll).isChecked = false
                    linPrice.visibility = View.INVISIBLE
                    (titleView).tvRightText.setText("完成")
                    tvSubmit.text = "删除"
                    isEdit = true
                }
                updateCar(false)
            }
            // cbAll is flipped by hand and its new state drives updateCar; with an empty list only
            // a toast is shown.
            R.id.rlCheckAll ->{
                if (commodityList.isEmpty()){
                    ToastUtils.showShort("请先添加商品")
                    return;
                }
                (cbAll).isChecked = !(cbAll).isChecked
                updateCar((cbAll).isChecked )


            }
            R.id.tvSubmit ->{
                if (isEdit){
                    if (TextUtils.isEmpty(selectCarId)){
                        ToastUtils.showShort("至少选中一项")
                        return;
                    }
                    // Only a dialog result of 1 goes on to delete the ids in selectCarId.
                    CustomDialog.showAlert(this,"确定要删除选中内容吗？",2,
                        object :OnCallback<Int?>{
                            override fun callback(t: Int?) {
                                if (t !=null && t == 1){
                                    del(selectCarId)
                                }
                            }
                        })
                }else{
                    if (selectDatas.isEmpty()){
                        ToastUtils.showShort("至少选中一项")
                        return;
                    }
                    // The selected beans go to the order screen with type 1 under request code 2;
                    // a RESULT_OK return refetches page one in onActivityResult.
                    val bundle = Bundle()
                    bundle.putInt("type",1)
                    bundle.putSerializable("datas",selectDatas)
                    startActivityForResult(Intent(this,
                        IntegralOrderCreateActivity::class.java).putExtras(bundle),2)
                }
            }
        }
    }

    // isLoad false refetches page 1 and replaces the list, while true requests the next page and
    // appends to it. PageBean.DEF_NUM is a shared page counter: it is advanced before the request
    // and stepped back on failure, so a failed load-more retries the same page. reload runs first
    // even for load-more, so the selection is cleared.
    fun getCommodityList(isLoad :Boolean) {

        reload()
        if (isLoad){
            PageBean.DEF_NUM +=1
        }else{
            PageBean.DEF_NUM = 1
        }

        HttpRequest.send(IHttpManager.request().integralCarList(
            "2",
            PageBean.DEF_NUM.toString()+"","20"),
            object :MyObservableSubscriber<ResultBean<BaseBean<CommodityBean>>>(){

                override fun onSuccess(t: ResultBean<BaseBean<CommodityBean>>) {
                    finishRefresh(refresh)
                    if (t.isSuccess()){
                        if (!isLoad) commodityList.clear()
                        val data = t.data
                        if (data != null) {
                            val total = data.list
                            if (total != null) {
                                commodityList.addAll(total)
                            }
                            // With total 45 and page size 20, load-more is on after pages 1 and 2
                            // (20, then 40 rows) and off after page 3 (45).
                            if (data.total == null || data.total!! != commodityList.size) refresh?.setEnableLoadMore(true)
                            else refresh?.setEnableLoadMore(false)
                        }
                        commodityAdapter?.notifyDataSetChanged()
                    }else{
                        if (isLoad) PageBean.DEF_NUM -= 1
                        ToastUtils.showShort(t.msg)
                    }
                }
                override  fun onFailed(t: String?) {
                    if (isLoad) PageBean.DEF_NUM -= 1
                    finishRefresh(refresh)
                    ToastUtils.showShort(t)
                }

            })
    }

    // Changes no local state itself; CarUpdateSubscriber passes 1 or 0 to onCallback.
    fun updateCarNum(id:String,num:String,onCallback: OnCallback<Int>){
        HttpRequest.send(IHttpManager.request().carUpdate(id,num)  ,
            CarUpdateSubscriber(this,onCallback,this)
        )
    }

    // By the time this callback runs, carDel's subscriber has already cleared dataMap and started
    // a first-page fetch; reload then resets the mode and selection again.
    internal fun del(carId:String){
 
        carDel(carId,object : OnCallback<Int>{
            override fun callback(t: Int?) {
                if (t !=null && t == 1){
                    reload()
                } 
            }
        })
    }


    /**
     * 购物车删除
     */
    fun carDel(id:String,onCallback: OnCallback<Int>){
        HttpRequest.send(IHttpManager.request().carDel(id)  ,
            CarDeleteSubscriber(this,onCallback,this)
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // -1 is Activity.RESULT_OK.
        if (resultCode == -1) getCommodityList(false)
    }
}
