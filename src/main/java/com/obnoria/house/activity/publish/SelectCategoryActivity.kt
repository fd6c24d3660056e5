/*
 * Shows a list of categories loaded from the server and hands the one the user taps back to the
 * calling activity. initView sets up the title bar and a RecyclerView whose adapter binds rows
 * from categoryList, and initData then requests the categories with the argument "2". The response
 * refills that same list and tells the adapter to redraw. Tapping a row returns RESULT_OK with the
 * row's name and id and closes the screen, while the back button closes it with no result set.
 */
package com.obnoria.house.activity.publish

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.ToastUtils
import com.obnoria.house.R
import com.obnoria.house.bean.CategoryBean
import com.obnoria.house.http.IHttpManager
import com.obnoria.module.activity.BaseActivity
import com.obnoria.module.adapter.BaseRecyclerAdapter
import com.obnoria.module.bean.ResultBean
import com.obnoria.module.callback.IClickListener
import com.obnoria.module.http.HttpRequest
import com.obnoria.module.http.MyObservableSubscriber
import com.obnoria.module.utils.MyBarUtils

import kotlinx.android.synthetic.main.activity_select_category.*

class SelectCategoryActivity : BaseActivity(), IClickListener {

    private var categoryAdapter: BaseRecyclerAdapter<CategoryBean>? = null
    // Rows and their click handlers index into this list by adapter position, and getCategory
    // replaces its contents when data arrives.
    var categoryList = ArrayList<CategoryBean>()

    override fun layoutID(): Int {
        return R.layout.activity_select_category
    }

    override fun initView() {
        MyBarUtils.setTitle(this, true, titleView)
        rvCategory.layoutManager = LinearLayoutManager(this)
        categoryAdapter = BaseRecyclerAdapter(
            categoryList,
            R.layout.view_publish_category_list,
            object :
                BaseRecyclerAdapter.OnBindViewListener<CategoryBean> {
                override fun onItemViewBinding(viewHolder: RecyclerView.ViewHolder, position: Int) {
                    val content = viewHolder.itemView.findViewById<LinearLayout>(R.id.linContent)
                    val tvCategoryName = viewHolder.itemView.findViewById<TextView>(R.id.tvCateName)


                    // The row position maps one-to-one onto categoryList, so the list and the
                    // adapter's item count have to stay in step.
                    tvCategoryName.text = categoryList[position].name

                    // Return the chosen category to the caller
                    content.setOnClickListener(object : IClickListener {
                        override fun onClickView(v: View?) {
                            val intent = Intent()
                            // The caller reads the tapped category's name under "name" and its id
                            // under "cId".
                            intent.putExtra("name", categoryList[position].name)
                            intent.putExtra("cId", categoryList[position].id)
                            setResult(Activity.RESULT_OK, intent)
                            finish()
                        }
                    })
                }
            })
        rvCategory.adapter = categoryAdapter
    }

    override fun initData() {
        getCategory()

        // The back button in the title view reports to this activity's onClickView.
        titleView.btnBack.setOnClickListener(this)
    }

    override fun onClickView(v: View?) {
        when (v?.id) {
            R.id.btnBack -> {
                finish()
            }
        }
    }


    private fun getCategory() {
        HttpRequest.send(
            IHttpManager.request().categoryList("2"),
            object : MyObservableSubscriber<ResultBean<List<CategoryBean>>>(this) {
                override fun onSuccess(t: ResultBean<List<CategoryBean>>) {
                    if (t.isSuccess) {
                        val data = t.data
                        // A successful reply with null data keeps the rows already shown, but the
                        // adapter is still told to refresh.
                        if (data != null) {
                            categoryList.clear()
                            categoryList.addAll(data)
                        }
                        categoryAdapter?.notifyDataSetChanged()
                    } else {
                        // An unsuccessful reply leaves the list unchanged and only shows the
                        // server's message.
                        ToastUtils.showShort(t.msg)
                    }
                }

                override fun onFailed(errorMsg: String?) {
                    ToastUtils.showShort(errorMsg)
                }
            })
    }

}
