/*
 * Fetches one feedback record by the id passed in the intent and shows it. The name, contact and
 * content go into text views, the reply goes into a WebView as rich text, and the images go into a
 * three-column grid where a tap can open a full preview. initData builds the grid adapter over
 * imgList before getDetail runs, so the response only has to append to that list and call
 * notifyDataSetChanged. The back button in the title bar closes the screen.
 */
package com.obnoria.house.activity.personal

import android.content.Intent
import android.text.TextUtils
import android.view.View

import androidx.recyclerview.widget.GridLayoutManager

import com.blankj.utilcode.util.ToastUtils
import com.obnoria.house.R
import com.obnoria.house.bean.MsgBean
import com.obnoria.house.http.IHttpManager
import com.obnoria.module.activity.BaseActivity
import com.obnoria.module.activity.PreviewPicActivity
import com.obnoria.module.adapter.ImageListAdapter
import com.obnoria.module.bean.OtherBean
import com.obnoria.module.bean.ResultBean
import com.obnoria.module.callback.IClickListener
import com.obnoria.module.callback.OnCallback
import com.obnoria.module.http.HttpRequest
import com.obnoria.module.http.MyObservableSubscriber
import com.obnoria.module.utils.AppUtils
import com.obnoria.module.utils.MyBarUtils
import com.obnoria.module.utils.WebViewUtils

import kotlinx.android.synthetic.main.activity_feedback_detail.*

class FeedbackDetailActivity:BaseActivity(), IClickListener {
    private var detailId = ""
    private var imgAdapter: ImageListAdapter? = null
    // Given to the adapter at construction, filled by getDetail, and joined again for the preview
    // intent, so all three read the same paths in the same order.
    private var imgList:ArrayList<String> = arrayListOf()

    override fun layoutID(): Int = R.layout.activity_feedback_detail

    override fun initView() {
        MyBarUtils.setTitleRL(this,true,titleView)
    }

    override fun initData() {
        // A missing extras bundle or a missing "id" key leaves this empty, and the request is
        // still sent with "".
        detailId = intent.extras?.getString("id") ?: ""
//获取底层的scroll 并设置
        rvPics.isNestedScrollingEnabled = false
        rvPics.layoutManager = GridLayoutManager(this,3)
        imgAdapter = ImageListAdapter(this,imgList,6,false)
        rvPics.adapter = imgAdapter
        rvPics.isFocusable = false

        imgAdapter?.setOnItemClickListener(object : OnCallback<OtherBean> {
            override fun callback(data: OtherBean?) {
                // A tap opens the preview only when x equals 2, passing y as "index" and every
                // loaded path joined into one "path" extra; any other x does nothing.
                if (data?.x != null && data.x == 2) {
                    startActivity(
                        Intent(
                            this@FeedbackDetailActivity,
                            PreviewPicActivity::class.java
                        )
                            .putExtra("index", data.y)
                            .putExtra("path", AppUtils.splitImg(imgList))
                    )
                }
            }

        })

        // Runs after the adapter is attached, so images added by the response have a ready list to
        // land in.
        getDetail()
        titleView.btnBack.setOnClickListener(this)
    }

    override fun onClickView(v: View?) {
        when (v?.id) {
            R.id.btnBack -> {
                finish()
            }
        }
    }



    private fun getDetail() {
        HttpRequest.send(
            IHttpManager.request().getFeedbackDetail(detailId),
            object : MyObservableSubscriber<ResultBean<MsgBean>>() {
                override fun onSuccess(t: ResultBean<MsgBean>) {
                    // When isSuccess is false the server's msg is shown. A success with null data
                    // leaves every field blank.
                    if (t.isSuccess) {
                        t.data?.let { data ->
                            editName.text = data.name
                            editContact.text = data.linkPhone
                            editContent.text = data.content
                            //展示富文本
                            val backContent = data.backContent ?: ""
                            WebViewUtils.webViewLoad(backContent,webView)

                            // Null or empty imgs skips the grid update, so the grid stays empty.
                            if (!TextUtils.isEmpty(data.imgs)) {
                                imgList.addAll(AppUtils.splitImgs(data.imgs))
                                imgAdapter?.notifyDataSetChanged()
                            }
                        }
                    } else {
                        ToastUtils.showShort(t.msg)
                    }
                }

                // Request or network failures arrive here as a message string and are only
                // toasted.
                override fun onFailed(t: String?) {
                    ToastUtils.showShort(t)
                }

            }

        )
    }



}
