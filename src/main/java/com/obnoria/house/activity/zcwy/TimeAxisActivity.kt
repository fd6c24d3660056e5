/*
 * Lists timeline entries for one house, chosen by the "id" extra, in a vertical RecyclerView.
 * initView reads the id and binds the adapter to axisList. initData fetches the entries, which
 * replace axisList and refresh the adapter; the back button finishes the screen.
 */
package com.obnoria.house.activity.zcwy

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ToastUtils
import com.obnoria.house.R
import com.obnoria.house.bean.HouseBean
import com.obnoria.house.http.IHttpManager
import com.obnoria.module.activity.BaseActivity
import com.obnoria.module.adapter.BaseRecyclerAdapter
import com.obnoria.module.bean.BaseBean
import com.obnoria.module.bean.ResultBean
import com.obnoria.module.callback.IClickListener
import com.obnoria.module.http.HttpRequest
import com.obnoria.module.http.MyObservableSubscriber
import com.obnoria.module.utils.AppUtils
import com.obnoria.module.utils.MyBarUtils
import kotlinx.android.synthetic.main.activity_time_axis.*

/**
 * @Description: 时间轴
 */
class TimeAxisActivity : BaseActivity(), IClickListener {
    private var axisList = ArrayList<HouseBean>()
    private var axisAdapter: BaseRecyclerAdapter<HouseBean>? = null
    // Read in initView and used by getHouseTimeAxis from initData. It is empty when the extra is
    // missing.
    private var detailId = ""

    override fun layoutID(): Int {
        return R.layout.activity_time_axis
    }

    override fun initView() {
        MyBarUtils.setTitle(this, true, titleView)
        detailId = intent.extras?.getString("id") ?: ""
        rvTimeAxis.layoutManager = LinearLayoutManager(this)
        axisAdapter = BaseRecyclerAdapter(axisList,
                R.layout.view_time_axis_list, object : BaseRecyclerAdapter.OnBindViewListener<HouseBean> {
            override fun onItemViewBinding(viewHolder: RecyclerView.ViewHolder, position: Int) {
                val tvDate: TextView = viewHolder.itemView.findViewById(R.id.tvDate)
                val tvYears: TextView = viewHolder.itemView.findViewById(R.id.tvTime)
                val tvContent: TextView = viewHolder.itemView.findViewById(R.id.tvContent)
                // The same houseTime is formatted twice: splitTime for the date view and
                // splitTime2 for the tvTime view.
                tvDate.text = AppUtils.splitTime(axisList[position].houseTime)
                tvYears.text = AppUtils.splitTime2(axisList[position].houseTime)
                tvContent.text = axisList[position].content
            }
        })
        rvTimeAxis.adapter = axisAdapter
    }

    override fun initData() {
        getHouseTimeAxis()
        titleView.btnBack.setOnClickListener(this)
    }

    override fun onClickView(view: View?) {
        when (view?.id) {
            R.id.btnBack -> {
                finish()
            }
        }
    }

    /**
     * 获取房源时间轴
     */
    private fun getHouseTimeAxis() {
        // Requests with detailId and the fixed arguments "1" and "999". This subscriber is given
        // the activity, unlike the comment requests in the detail screen.
        HttpRequest.send(IHttpManager.request().getHouseTimeAxis(detailId, "1", "999"),
                object : MyObservableSubscriber<ResultBean<BaseBean<HouseBean>>>(this) {
                    override fun onSuccess(result: ResultBean<BaseBean<HouseBean>>) {
                        if (result.isSuccess) {
                            // Cleared then refilled so a reload replaces the entries. A null data
                            // or list leaves the timeline empty.
                            axisList.clear()
                            result.data?.list?.let { axisList.addAll(it) }
                            axisAdapter?.notifyDataSetChanged()
                        } else {
                            // An unsuccessful result or a failed call shows its message and keeps
                            // whatever entries were already shown.
                            ToastUtils.showShort(result.msg)
                        }
                    }

                    override fun onFailed(message: String?) {
                        ToastUtils.showShort(message)
                    }
                })
    }

}
