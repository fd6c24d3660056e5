/*
 * Shows one order item's refund form and submits a refund request for it, with up to six pictures.
 * initData reads the "commodity" extra, fills the item views and the shared param map, then calls
 * refundDetail. updateData uses the returned auditState to pick a mode: for 0, 1 or 2 it shows a
 * read-only status view, otherwise the form stays editable with any earlier pictures preloaded.
 * Picked paths live in imgSelectList, and message 0 on handler copies them into imgList, the list
 * the adapter shows. Submitting checks the reason and description, then either calls applyRefund
 * at once or uploads the pictures through OssUtils first and puts the remote paths in
 * param["imgs"].
 */
package com.obnoria.house.activity.order

import android.content.Intent
import android.graphics.Color
import android.os.Handler
import android.text.TextUtils
import android.view.View

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager

import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener
import com.obnoria.house.R
import com.obnoria.house.bean.OrderDataBean
import com.obnoria.house.bean.SpecBean
import com.obnoria.house.http.IHttpManager
import com.obnoria.module.activity.BaseActivity
import com.obnoria.module.activity.showPermissionCAMERAWithPermissionCheck
import com.obnoria.module.activity.PreviewPicActivity
import com.obnoria.module.adapter.ImageListAdapter
import com.obnoria.module.bean.OtherBean
import com.obnoria.module.bean.ResultBean
import com.obnoria.module.callback.IClickListener
import com.obnoria.module.callback.OnCallback
import com.obnoria.module.callback.OssMultiCallbackListener
import com.obnoria.module.http.HttpRequest
import com.obnoria.module.http.MyObservableSubscriber
import com.obnoria.module.utils.AppUtils
import com.obnoria.module.utils.DateUtils
import com.obnoria.module.utils.FileUtils
import com.obnoria.module.utils.GsonUtils
import com.obnoria.module.utils.ImageLoader
import com.obnoria.module.utils.ImageSelector
import com.obnoria.module.utils.MyBarUtils
import com.obnoria.module.utils.OssUtils
import com.obnoria.module.utils.SelectUtils

import java.io.Serializable
import java.math.RoundingMode

import kotlinx.android.synthetic.main.activity_refund_order.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import permissions.dispatcher.PermissionUtils

/**
 * Gets click events through IClickListener.onClickView. The form, the picture picker and both
 * network calls all read and write the fields below.
 */
class RefundOrderActivity : BaseActivity(), IClickListener {
    private var imgAdapter: ImageListAdapter? = null
    private var orderDataBean: OrderDataBean? = null
    /**
     * The same list object is given to the adapter, so it is changed in place and then followed by
     * notifyDataSetChanged. An empty string in it marks the add slot.
     */
    private var imgList:ArrayList<String> = ArrayList()
    /**
     * Holds local compressed paths from the picker and also paths loaded by updateData; it is what
     * gets uploaded on submit.
     */
    var imgSelectList = ArrayList<String>()
    /**
     * Passed back to ImageSelector so the picker opens with the current picks already selected.
     */
    var imgSelectMedia = ArrayList<LocalMedia>()
    /**
     * Choices for the single-select reason dialog; the chosen text is sent as param["type"].
     */
    private val reasonList = arrayListOf(
            "收到商品破损",
            "商品错发、漏发",
            "商品需要维修",
            "收到商品与描述不符",
            "商品质量问题",
            "其他"
    )
    /**
     * Kept across submits; "imgs" is cleared when a later attempt has no pictures.
     */
    val param = HashMap<String, String>()

    override fun layoutID(): Int {
        return R.layout.activity_refund_order
    }

    override fun initView() {
        MyBarUtils.setTitleRL(this, true, titleView)
        // Nested scrolling is turned off on the grid, a common setup when the grid sits inside an
        // outer scrolling view.
        rvPics.isNestedScrollingEnabled = false
        rvPics.layoutManager = GridLayoutManager(this, 3)
        imgAdapter = ImageListAdapter(this, imgList, 6)
        rvPics.adapter = imgAdapter
        rvPics.isFocusable = false
        // The callback branches on t.x: 1 opens the picker or asks for camera permission, 2 opens
        // a preview, and 3 removes the picture at index t.y.
        imgAdapter?.setOnItemClickListener(object : OnCallback<OtherBean> {
            override fun callback(t: OtherBean?) {
                when (t?.x) {
                    1 -> {
                        //上传图片
                        if (PermissionUtils.hasSelfPermissions(this@RefundOrderActivity, *cameraPermiss)) {
                            // The selection starts from imgSelectMedia and uses 6 as its limit,
                            // the same cap the handler uses when it decides whether to add an
                            // empty slot.
                            ImageSelector.selectImg(this@RefundOrderActivity, imgSelectMedia, 6, object : OnResultCallbackListener<LocalMedia> {
                                override fun onResult(result: MutableList<LocalMedia>?) {
                                    // A null or empty result leaves both selection lists
                                    // unchanged.
                                    if (result != null && !result.isEmpty()) {
                                        // drop previously picked local files, they are replaced by the new selection
                                        val iterator = imgSelectList.iterator()
                                        while (iterator.hasNext()) {
                                            val next = iterator.next()
                                            // Only paths under FileUtils.root are dropped. Other
                                            // entries, such as paths loaded by updateData, stay in
                                            // place and the new picks are added after them.
                                            if (next.startsWith(FileUtils.root, false)) {
                                                iterator.remove()
                                            }
                                        }
                                        imgSelectMedia.clear()
                                        for (localMedia in result) {
                                            if (localMedia.isCompressed) {
                                                // Only compressed media are kept, in both lists.
                                                imgSelectMedia.add(localMedia)
                                                imgSelectList.add(localMedia.compressPath)
                                            }
                                            // This is sent once for each result item, including
                                            // uncompressed ones; every message rebuilds imgList
                                            // the same way.
                                            handler.sendEmptyMessage(0)
                                        }
                                    }
                                }

                                override fun onCancel() {}
                            })
                        } else {
                            // The permission-check extension runs the camera permission request
                            // from outside the picker flow, so the picker is not opened on this
                            // tap.
                            this@RefundOrderActivity.showPermissionCAMERAWithPermissionCheck()
                        }
                    }
                    2 -> {
                        // The preview gets t.y as "index" and every selected path joined by
                        // AppUtils.splitImg, so the index points into imgSelectList, not into
                        // imgList.
                        startActivity(Intent(this@RefundOrderActivity, PreviewPicActivity::class.java).putExtra("index", t.y as Serializable? ).putExtra("path", AppUtils.splitImg(imgSelectList)))
                    }
                    3 -> {
                        // Example: with [a, b, c] and t.y = 1, b is removed and any media whose
                        // compressPath equals b goes too. A loaded path has no matching media, so
                        // only the list shrinks. A null t.y removes index 0.
                        val removedPath = imgSelectList.removeAt(t.y?:0)
                        imgSelectMedia.removeAll { it.compressPath == removedPath }
                        handler.sendEmptyMessage(0)
                    }
                }
            }

        })
    }

    override fun initData() {
        orderDataBean = intent.extras?.getSerializable("commodity") as OrderDataBean?
        imgList.add("")
        imgAdapter?.notifyDataSetChanged()
        orderDataBean?.let {
            // Missing ids are sent as empty strings instead of being left out of the request.
            param["indentId"] = it.indentId?:""
            param["indentIdSon"] = it.id?:""
            // The detail request runs even when refundId is null, using an empty id.
            refundDetail(it.refundId?:"")
            ImageLoader.showImage(this, AppUtils.splitImgs(it.goodsImg)[0],
                    R.drawable.bg_img_def, imgCover)
            tvCommodityName.text = it.goodsName
            if (!TextUtils.isEmpty(it.norms)) {
                // norms is a JSON list of SpecBean. Each value is joined with a trailing space, so
                // values Red and XL display as "Red XL ".
                var str = ""
                val list = GsonUtils.GsonToList(
                        it.norms,
                        SpecBean::class.java
                )
                if (null != list) for (bean in list) {
                    str += (bean as SpecBean).value + " "
                }
                tvTag.text = str
            } else {
                tvTag.text = ""
            }
            // Prices are rounded up to two places, so 12.341 shows as "¥12.35".
            var str = String.format("¥%s", it.price?.setScale(2, RoundingMode.UP))
            AppUtils.setTextFont(tvCommodityPrice, str, 0, 1)
            str = String.format("x%d", it.number?:1)
            tvCommentNum.text = str

            // The same quantity text goes to both tvCommentNum and tvNum. updateData may later
            // overwrite tvNum with the refund's own num.
            str = String.format("x%d", it.number?:1)
            tvNum.text = str
            str = String.format("¥%s", it.subtotal?.setScale(2, RoundingMode.UP))
            AppUtils.setTextFont(tvPrice, str, 0, 1)

            // The current time shows until updateData replaces it with the refund's createTime.
            tvTime.text = DateUtils.toYMDHMD(System.currentTimeMillis())
        }
        titleView.btnBack.setOnClickListener(this)
        tvReason.setOnClickListener(this)
        tvSubmit.setOnClickListener(this)
    }

    override fun onClickView(v: View?) {
        when(v?.id) {
            R.id.btnBack -> finish()
            R.id.tvReason -> {
                // The chosen reason is written straight into tvReason, which is the text submit
                // reads back.
                SelectUtils.showSingle(this, reasonList, object: OnCallback<String> {
                    override fun callback(t: String?) {
                        t?.let {
                            tvReason.text = it
                        }
                    }

                })
            }
            R.id.tvSubmit -> {
                var remark = editReason.text.toString()
                remark = remark.trim()
                val reason = tvReason.text.toString().trim()
                // The reason is checked before the description, so only the first missing field is
                // reported.
                if (TextUtils.isEmpty(reason)){
                    ToastUtils.showShort("请选择退款原因")
                    return
                }
                if (TextUtils.isEmpty(remark)){
                    ToastUtils.showShort("请输入退款原因")
                    return
                }
                param["description"] = remark
                param["type"] = tvReason.text.toString()
                // With no pictures, the OSS upload is skipped and the request goes out at once.
                if (imgSelectList.isEmpty()) {
                    param.remove("imgs")
                    applyRefund()
                }else {
                    uploadFile()
                }
            }
        }
    }

    private fun uploadFile() {
        // A copy is taken so the completion check compares against the count at submit time, even
        // if the selection changes during the upload.
        val localPaths = ArrayList<String>()
        localPaths.addAll(imgSelectList)
        OssUtils.get().uploadMultiFile(localPaths, object : OssMultiCallbackListener<PutObjectRequest, PutObjectResult> {
            override fun onNum(num: Int?) {}
            override fun onResultData(remotePaths: List<String>?) {
                // This runs on every result callback, so param["imgs"] may briefly hold a partial
                // list before the size check passes.
                param["imgs"] = AppUtils.splitImg(remotePaths)
                // submit only once every selected picture has been uploaded
                if ((remotePaths?.size?:0) >= localPaths.size) {
                    // Switches to the main dispatcher before applyRefund, whose callbacks show
                    // toasts and finish the activity.
                    GlobalScope.launch(context = Dispatchers.Main) {
                        applyRefund()
                    }
                }
            }

            override fun onProgress(progress: Int?) {}
            override fun onSuccess(request: PutObjectRequest?, result: PutObjectResult?) {}
            // After a failure only a toast and a log entry appear; nothing here calls applyRefund.
            override fun onFailure(request: PutObjectRequest?, clientExcepion: ClientException?, serviceException: ServiceException?) {
                ToastUtils.showShort("上传失败")
                LogUtils.e("文件上传失败")
            }
        })
    }

    // rebuilds the shown pictures from the selection, with an empty "add" slot while under the limit
    private val handler: Handler = Handler(Handler.Callback { msg ->
        if (msg.what == 0) {
            // imgList is rebuilt from scratch so it always mirrors imgSelectList, plus at most one
            // add slot.
            imgList.clear()
            for (s in imgSelectList) {
                imgList.add(s)
            }
            // Example: 4 selected gives 5 entries with the last one empty; 6 selected gives 6
            // entries and no add slot.
            if (imgList.size < 6) imgList.add("")
            imgAdapter?.notifyDataSetChanged()
        }
        // Returning false from a Handler.Callback lets the Handler's own handleMessage run as
        // well.
        false
    })

    /**
     * Sends the whole shared param map. A server success returns RESULT_OK to the caller and
     * closes the screen; a server rejection only shows its msg and keeps the form open.
     */
    fun applyRefund() {
        HttpRequest.send(IHttpManager.request().applyRefund(param),
                object : MyObservableSubscriber<ResultBean<String>>(this) {
                    override fun onSuccess(t: ResultBean<String>) {
                        if (t.isSuccess) {
                            ToastUtils.showShort("提交成功")
                            setResult(RESULT_OK)
                            finish()
                        } else {
                            ToastUtils.showShort(t.msg)
                        }
                    }

                    override fun onFailed(e: String?) {
                        ToastUtils.showShort(e)
                    }

                })
    }

    /**
     * Loads the existing refund for this item; only a successful result reaches updateData.
     */
    private fun refundDetail(id: String) {
        HttpRequest.send(IHttpManager.request().refundDetail(id),
                object : MyObservableSubscriber<ResultBean<OrderDataBean>>(this) {
                    override fun onSuccess(t: ResultBean<OrderDataBean>) {
                        if (t.isSuccess) {
                            updateData(t.data)
                        } else {
                            ToastUtils.showShort(t.msg)
                        }
                    }

                    override fun onFailed(e: String?) {
                        ToastUtils.showShort(e)
                    }

                })
    }

    private fun updateData(it:OrderDataBean?) {
        it?.let {
            tvReason.text = it.type
            // Here a null num shows as x0, while initData falls back to x1.
            tvNum.text = String.format("x%d", it.num?:0)
            tvPrice.text = String.format("¥%s", it.money?.setScale(2, RoundingMode.UP))
            tvTime.text =  it.createTime
            editReason.setText(it.description)
            // Any non-null auditState locks the reason and description and hides submit, whatever
            // its value.
            if (null != it.auditState) {
                tvReason.isEnabled = false
                editReason.isEnabled = false
                tvSubmit.visibility = View.GONE
            }
            // States 0, 1 and 2 each show the status bar and turn the grid into a read-only list
            // of imgs. State 2 also uses a red bar and shows auditDescription.
            when (it.auditState) {
                0 -> {
                    linFail.visibility = View.VISIBLE
                    tvFail.visibility = View.GONE
                    linFail.setBackgroundColor(ContextCompat.getColor(this,R.color.mainColor))
                    tvOrderStatus.text = "退款中"

                    // imgList is filled directly here, bypassing imgSelectList and the handler, so
                    // no add slot is appended.
                    imgAdapter?.maxPics = 0
                    imgAdapter?.isDelShow = false
                    imgList.clear()
                    imgList.addAll(AppUtils.splitImgs(it.imgs))
                    imgAdapter?.notifyDataSetChanged()
                }
                1 -> {
                    linFail.visibility = View.VISIBLE
                    tvFail.visibility = View.GONE
                    linFail.setBackgroundColor(ContextCompat.getColor(this,R.color.mainColor))
                    tvOrderStatus.text = "退款成功"

                    imgAdapter?.maxPics = 0
                    imgAdapter?.isDelShow = false
                    imgList.clear()
                    imgList.addAll(AppUtils.splitImgs(it.imgs))
                    imgAdapter?.notifyDataSetChanged()
                }
                2 -> {
                    linFail.visibility = View.VISIBLE
                    tvFail.visibility = View.VISIBLE
                    linFail.setBackgroundColor(Color.parseColor("#FC7878"))
                    tvOrderStatus.text = "退款失败"
                    tvFail.text = it.auditDescription

                    imgAdapter?.maxPics = 0
                    imgAdapter?.isDelShow = false
                    imgList.clear()
                    imgList.addAll(AppUtils.splitImgs(it.imgs))
                    imgAdapter?.notifyDataSetChanged()
                }
                else -> {
                    // For a null or unlisted state, earlier pictures go into imgSelectList so they
                    // can be removed or submitted again. A later pick keeps them unless their
                    // paths start with FileUtils.root.
                    imgAdapter?.isDelShow = true
                    imgSelectList.clear()
                    imgSelectList.addAll(AppUtils.splitImgs(it.imgs))
                    handler.sendEmptyMessage(0)
                }
            }
        }
    }
}
