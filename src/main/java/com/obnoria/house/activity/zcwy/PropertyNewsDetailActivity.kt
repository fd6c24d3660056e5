/*
 * Shows one property news article and its comments for the "id" extra. initData creates the share
 * popup and the comment adapter, then loads the article. A successful article response fills the
 * header views, the web body and the share popup, and only then asks for comments. Comments live
 * in evaluateList, which the adapter reads by position and getCommentList replaces wholesale.
 * Posting a comment needs a stored token, and a successful post reloads the comment list.
 */
package com.obnoria.house.activity.zcwy

import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.blankj.utilcode.util.ToastUtils
import com.makeramen.roundedimageview.RoundedImageView
import com.obnoria.house.R
import com.obnoria.house.activity.LoginActivity
import com.obnoria.house.activity.commodity.EvaluateListActivity
import com.obnoria.house.bean.ArticleBean
import com.obnoria.house.bean.EvaluateBean
import com.obnoria.house.http.IHttpManager
import com.obnoria.module.BaseApp
import com.obnoria.module.activity.BaseActivity
import com.obnoria.module.adapter.BaseNotEmptyRecyclerAdapter
import com.obnoria.module.bean.BaseBean
import com.obnoria.module.bean.ResultBean
import com.obnoria.module.callback.IClickListener
import com.obnoria.module.callback.OnCallback
import com.obnoria.module.custom.CustomDialog
import com.obnoria.module.enumer.Constance
import com.obnoria.module.http.HttpRequest
import com.obnoria.module.http.MyObservableSubscriber
import com.obnoria.module.http.ShareUtils
import com.obnoria.module.popup.PopupShare
import com.obnoria.module.util.RegexUtils
import com.obnoria.module.utils.AppUtils
import com.obnoria.module.utils.ImageLoader
import com.obnoria.module.utils.MyBarUtils
import com.obnoria.module.utils.WebViewUtils
import kotlinx.android.synthetic.main.activity_property_news_detail.*

/**
 * @Description: 资产物业-动态详情
 */
class PropertyNewsDetailActivity : BaseActivity(), IClickListener {
    // Backing list shared with evaluateAdapter. It is cleared and refilled in place, so the
    // adapter keeps the same reference.
    private var evaluateList = ArrayList<EvaluateBean>()
    private var evaluateAdapter: BaseNotEmptyRecyclerAdapter<EvaluateBean>? = null
    private var articleBean: ArticleBean? = null
    private var popupShare: PopupShare? = null
    // Article id from the launching intent, or empty when absent. It is used for the detail
    // request, the comment list, comment posting and the more-comments screen.
    private var detailId = ""

    override fun layoutID(): Int {
        return R.layout.activity_property_news_detail
    }

    override fun initView() {
        MyBarUtils.setTitle(this, true)
        rvEvaluate.layoutManager = LinearLayoutManager(this@PropertyNewsDetailActivity)
        // Nested scrolling is turned off so the comment list does not handle scroll gestures on
        // its own.
        rvEvaluate.isNestedScrollingEnabled = false
    }

    override fun initData() {
        detailId = intent.extras?.getString("id") ?: ""
        // The popup must exist before getPropertyNews runs, because its success handler only
        // updates share data when popupShare is non-null.
        popupShare = PopupShare(this)
        evaluateAdapter = BaseNotEmptyRecyclerAdapter(evaluateList,
                R.layout.view_evaluate_list, object : BaseNotEmptyRecyclerAdapter.OnBindViewListener<EvaluateBean> {
            override fun onItemViewBinding(viewHolder: BaseNotEmptyRecyclerAdapter<EvaluateBean>.ViewHolder, position: Int) {
                // Each row reads its comment from evaluateList at the bound position. The time
                // view is forced visible on every bind.
                val roundIv: RoundedImageView = viewHolder.itemView.findViewById(R.id.ivHeader)
                val tvName: TextView = viewHolder.itemView.findViewById(R.id.tvNickname)
                val tvTime: TextView = viewHolder.itemView.findViewById(R.id.tvCreateTime)
                val tvContent: TextView = viewHolder.itemView.findViewById(R.id.tvCommentContent)
                tvTime.visibility = View.VISIBLE
                tvTime.text = evaluateList[position].createTime
                tvName.text = evaluateList[position].nickname
                tvContent.text = evaluateList[position].content
                ImageLoader.showImage(this@PropertyNewsDetailActivity, evaluateList[position].headImg,
                        R.drawable.icon_mrtx, roundIv)
            }
        })
        // The adapter is attached before the first request, so a later comment response has
        // something to notify.
        rvEvaluate.adapter = evaluateAdapter
        rvEvaluate.isFocusable = false
        getPropertyNews()
        titleView.btnRightImg.setOnClickListener(this)
        titleView.btnBack.setOnClickListener(this)
        tvSend.setOnClickListener(this)
        tvMoreEvaluate.setOnClickListener(this)
    }

    override fun onClickView(view: View?) {
        when (view?.id) {
            R.id.btnBack -> {
                finish()
            }
            R.id.tvMoreEvaluate -> {
                // The full comment list screen gets the same id plus a type of 1.
                startActivity(Intent(this, EvaluateListActivity::class.java)
                        .putExtra("id", detailId)
                        .putExtra("type", 1))
            }
            R.id.btnRightImg -> {
                // Opens the share popup only when it isn't already showing, so repeated taps don't
                // reopen it.
                if (popupShare != null && !popupShare!!.isShowing) popupShare!!.showPopupWindow()
            }
            R.id.tvSend -> {
                // An empty stored token is treated as not logged in. A confirm dialog is shown,
                // only a callback value of 1 opens the login screen, and nothing is posted in
                // either case.
                if (TextUtils.isEmpty(ShareUtils.getContent(BaseApp.instance, Constance.TOKEN.v2, ""))) {
                    CustomDialog.showAlert(this, "您还未登录，是否登录?",
                            2, object : OnCallback<Int> {
                        override fun callback(t: Int?) {
                            if (t != null && t == 1)
                                startActivity(Intent(this@PropertyNewsDetailActivity, LoginActivity::class.java))
                        }
                    })
                    return
                }
                val content = editContent.text.toString()
                // Trimmed so input made only of spaces, such as "   ", counts as empty and is
                // rejected.
                val result = content.trim()
                // 判断评论是否为空
                if (TextUtils.isEmpty(result)) {
                    ToastUtils.showShort("请输入留言")
                    return
                }
                publishComment(result)
            }
        }
    }

    /**
     * 动态资讯详情
     */
    private fun getPropertyNews() {
        // On success with data, this fills the share popup and header and loads detail into the
        // web view, then requests comments. Comments are still requested when data is null, but
        // not when the result is unsuccessful or the call fails.
        HttpRequest.send(IHttpManager.request().propertyNewsDetail(detailId),
                object : MyObservableSubscriber<ResultBean<ArticleBean>>() {
                    override fun onSuccess(result: ResultBean<ArticleBean>) {
                        if (result.isSuccess) {
                            if (result.data != null) {
                                val mArticleBean = result.data
                                this@PropertyNewsDetailActivity.articleBean = mArticleBean
                                if (popupShare != null) {
                                    // Share content is the title (or empty), detail with HTML
                                    // removed as the description, a link built from the article
                                    // id, and the first entry of the split img value appended to a
                                    // static base path.
                                    popupShare!!.updateData(mArticleBean!!.title ?: "",
                                            RegexUtils.replaceHtml(mArticleBean.detail
                                                    ?: ""),
                                            String.format("https://share.example/communityProperty/share/#/head?id=%s", mArticleBean.id),
                                            "http://static.example/Web/" + AppUtils.splitImgs(mArticleBean.img)[0])
                                }
                                tvTitleName.text = mArticleBean!!.title
                                tvPreNum.text = mArticleBean.browseNum ?: "0"
                                tvCreateTime.text = AppUtils.splitTime(mArticleBean.createTime)
                                // This raw count is later replaced by getCommentList with the list
                                // total in brackets; for example, a total of 12 shows "(12)".
                                tvCommentNum.text = mArticleBean.commentNum
                                val webUrl = mArticleBean.detail ?: ""
                                // detail is handed to WebViewUtils as the page source, and a
                                // missing detail passes an empty string.
                                WebViewUtils.webViewLoad(webUrl, webView)
                            }
                            getCommentList()
                        } else {
                            ToastUtils.showShort(result.msg)
                        }
                    }

                    override fun onFailed(message: String?) {
                        ToastUtils.showShort(message)
                    }
                })
    }

    /**
     * 评论列表
     */
    private fun getCommentList() {
        // The fixed arguments after the id are sent unchanged, and only the returned list and
        // total are used.
        HttpRequest.send(IHttpManager.request().getCommentList(detailId, "1", "1", "2"),
                object : MyObservableSubscriber<ResultBean<BaseBean<EvaluateBean>>>() {
                    override fun onSuccess(result: ResultBean<BaseBean<EvaluateBean>>) {
                        if (result.isSuccess) {
                            // Clearing before adding makes each response replace the previous
                            // comments rather than append to them.
                            evaluateList.clear()
                            result.data?.list?.let { evaluateList.addAll(it) }
                            tvCommentNum.text = String.format("(%d)", result.data?.total)
                            evaluateAdapter?.notifyDataSetChanged()
                        }
                    }

                    // Failures are silent here, leaving the current comments and count on screen.
                    override fun onFailed(message: String?) {

                    }
                })
    }

    /**
     * 发布评论
     */
    private fun publishComment(content: String) {
        // Posts the trimmed text for detailId. On success the comment list reloads and the input
        // is cleared; on an unsuccessful result the input keeps its text.
        HttpRequest.send(IHttpManager.request().publishComment(detailId, "1", content),
                object : MyObservableSubscriber<ResultBean<String>>(this) {
                    override fun onSuccess(t: ResultBean<String>) {
                        if (t.isSuccess) {
                            ToastUtils.showShort("操作成功")
                            getCommentList()
                            editContent.setText("")
                        } else {
                            ToastUtils.showShort(t.msg)
                        }
                    }

                    override fun onFailed(message: String?) {
                        ToastUtils.showShort(message)
                    }
                })
    }

}
