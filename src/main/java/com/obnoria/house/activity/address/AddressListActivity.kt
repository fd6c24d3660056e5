/*
 * Shows the user's saved addresses in a pull-to-refresh list that loads twenty rows per page from
 * the server. The current page number lives in the shared PageBean.DEF_NUM counter. initData
 * triggers the first load. Refresh and load-more gestures call getAddressList again, as does any
 * RESULT_OK return under request code 2 from AddressAddActivity. Tapping a row either hands the
 * address back to the caller or opens it for editing, and the delete button removes the row only
 * after the server confirms.
 */
package com.obnoria.house.activity.address

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ToastUtils
import com.obnoria.house.R
import com.obnoria.house.bean.AddressBean
import com.obnoria.house.http.IHttpManager
import com.obnoria.module.activity.BaseActivity
import com.obnoria.module.adapter.BaseRecyclerAdapter
import com.obnoria.module.bean.BaseBean
import com.obnoria.module.bean.PageBean
import com.obnoria.module.bean.ResultBean
import com.obnoria.module.callback.IClickListener
import com.obnoria.module.http.HttpRequest
import com.obnoria.module.http.MyObservableSubscriber
import com.obnoria.module.utils.MyBarUtils
import kotlinx.android.synthetic.main.activity_address_list.*

class AddressListActivity : BaseActivity(), IClickListener {

    private var addressAdapter: BaseRecyclerAdapter<AddressBean>? = null

    // Read from the intent's "type" extra. A value of 1 puts the screen in pick mode; any other
    // value, including a missing extra (read as 0), puts it in manage mode.
    private var type = 0
    // The same list instance is given to the adapter, so the callbacks mutate it in place and then
    // notify the adapter to redraw.
    private var addressList = arrayListOf<AddressBean>()

    override fun layoutID(): Int {
        return R.layout.activity_address_list
    }

    override fun initView() {
        MyBarUtils.setTitle(this, true, titleView);

        type = this.intent?.extras?.getInt("type") ?: 0

        rvAddress.layoutManager = LinearLayoutManager(this)
        addressAdapter = BaseRecyclerAdapter(
            addressList, R.layout.view_address_list, object : BaseRecyclerAdapter.OnBindViewListener<AddressBean> {
                override fun onItemViewBinding(viewHolder: RecyclerView.ViewHolder, position: Int) {
                    val rlContent = viewHolder.itemView.findViewById<RelativeLayout>(R.id.rlContent)
                    val tvDel = viewHolder.itemView.findViewById<TextView>(R.id.tvDel)
                    val tvNickname = viewHolder.itemView.findViewById<TextView>(R.id.tvNickname)
                    val tvPhone = viewHolder.itemView.findViewById<TextView>(R.id.tvPhone)
                    val tvCity = viewHolder.itemView.findViewById<TextView>(R.id.tvCity)
                    val tvAddress = viewHolder.itemView.findViewById<TextView>(R.id.tvAddress)

                    // The position is captured when the row binds, and both click listeners below
                    // use this captured value. They depend on a full rebind after any removal to
                    // stay aligned with addressList.
                    val bean = addressList[position]
                    tvNickname.text = bean.linkMan
                    tvPhone.text = bean.linkPnone
                    // Joins the three parts with single spaces; for example, province "A", city
                    // "B" and region "C" display as "A B C".
                    tvCity.text = String.format("%s %s %s", bean.province, bean.city, bean.region)
                    tvAddress.text = String.format("%s %s", bean.areaNme, bean.address)

                    tvDel.setOnClickListener(object : IClickListener {
                        override fun onClickView(view: View?) {
                            del(position)
                        }
                    })

                    rlContent.setOnClickListener(object : IClickListener {
                        override fun onClickView(view: View?) {
                            val bundle = Bundle()
                            // The same bundle, carrying the bean and type 1, serves as the picked
                            // result in pick mode and as the edit-mode extras for
                            // AddressAddActivity otherwise.
                            bundle.putSerializable("address", addressList[position])
                            bundle.putInt("type", 1)
                            // type 1: opened to pick an address, hand it back to the caller
                            if (type == 1) {
                                setResult(Activity.RESULT_OK, Intent().putExtras(bundle))
                                finish()
                            } else {
                                startActivityForResult(
                                    Intent(this@AddressListActivity, AddressAddActivity::class.java).putExtras(bundle), 2
                                )
                            }
                        }
                    })
                }
            })
        rvAddress.adapter = addressAdapter
    }

    override fun initData() {
        // Load-more starts disabled and is enabled only after a response shows that more rows
        // remain.
        refresh.setEnableLoadMore(false)
        refresh.setOnRefreshListener {
            getAddressList(false)
        }
        refresh.setOnLoadMoreListener {
            getAddressList(true)
        }
        getAddressList(false)

        titleView.btnBack.setOnClickListener(this)
        titleView.btnRightText.setOnClickListener(this)
    }

    override fun onClickView(view: View?) {
        when (view?.id) {
            R.id.btnBack -> {
                finish()
            }
            R.id.btnRightText -> {
                startActivityForResult(Intent(this, AddressAddActivity::class.java).putExtra("type", 0), 2)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 2 is used for both adding and editing, so a successful return from either
        // reloads from page one.
        if (resultCode == Activity.RESULT_OK && requestCode == 2) {
            getAddressList(false)
        }
    }

    // When isLoad is true, the page counter advances before the request; when false, it resets to
    // 1. Both failure paths undo the increment, so the next load-more retries the same page.
    private fun getAddressList(isLoad: Boolean) {
        if (isLoad) {
            PageBean.DEF_NUM++
        } else {
            PageBean.DEF_NUM = 1
        }
        HttpRequest.send(IHttpManager.request().getAddressList(PageBean.DEF_NUM.toString(), "20"),
            object : MyObservableSubscriber<ResultBean<BaseBean<AddressBean>>>() {
                override fun onSuccess(t: ResultBean<BaseBean<AddressBean>>) {
                    finishRefresh(refresh)
                    if (t.isSuccess()) {
                        val data = t.data
                        if (data != null) {
                            val list = data.list
                            if (list != null) {
                                // A refresh replaces the list, while a load-more appends to it. A
                                // null list leaves the rows unchanged.
                                if (!isLoad) {
                                    this@AddressListActivity.addressList.clear()
                                }
                                this@AddressListActivity.addressList.addAll(list)
                            }
                            addressAdapter?.notifyDataSetChanged()
                            val total = data.total
                            val size = addressList.size
                            // Load-more stays on while the server total is null or differs from
                            // the loaded count. For example, a total of 45 with 40 loaded keeps it
                            // on, and 45 of 45 turns it off.
                            if (total == null || total != size) {
                                refresh.setEnableLoadMore(true)
                            } else {
                                refresh.setEnableLoadMore(false)
                            }
                        }
                    } else {
                        if (isLoad) {
                            PageBean.DEF_NUM--
                        }
                        ToastUtils.showShort(t.msg)
                    }
                }

                override fun onFailed(t: String) {
                    finishRefresh(refresh)
                    if (isLoad) {
                        PageBean.DEF_NUM--
                    }
                    ToastUtils.showShort(t)
                }
            })
    }

    // Sends the row's id, or an empty string if the id is null, and removes the row locally only
    // after a successful result. On failure the list is unchanged and the message is toasted. This
    // subscriber receives the activity, unlike the one used for list loading.
    private fun del(position: Int) {
        HttpRequest.send(IHttpManager.request().addressDel(addressList[position].id ?: ""),
            object : MyObservableSubscriber<ResultBean<String>>(this) {
                override fun onSuccess(t: ResultBean<String>) {
                    if (t.isSuccess()) {
                        addressList.removeAt(position)
                        // A full notify rebinds every row, so the captured positions in the click
                        // listeners shift to match the shortened list.
                        addressAdapter?.notifyDataSetChanged()
                    } else {
                        ToastUtils.showShort(t.msg)
                    }
                }

                override fun onFailed(t: String) {
                    ToastUtils.showShort(t)
                }
            })
    }
}
