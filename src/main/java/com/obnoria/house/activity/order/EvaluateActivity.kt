/*
 * Collects an order evaluation made of one seller entry plus one entry per order item, then posts
 * them all together. initData builds commentList from the OrderBean passed under "order": index 0
 * is the seller, and index i+1 belongs to the item shown at adapter position i in commodityList.
 * initView's row binder and the rating and text listeners write grades and text into those
 * entries. Each row keeps its own picked image paths, and rows that have images are registered in
 * map by position. On submit, uploadFile sends each registered row's images to OSS, stores the
 * returned paths on the matching entry, and calls saveComment once every upload has reported back;
 * without images, saveComment runs directly.
 */
package com.obnoria.house.activity.order

import android.app.Activity
import android.content.Intent
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.ToastUtils
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener
import com.makeramen.roundedimageview.RoundedImageView
import com.obnoria.house.R
import com.obnoria.house.bean.EvaluateBean
import com.obnoria.house.bean.OrderBean
import com.obnoria.house.bean.OrderDataBean
import com.obnoria.house.bean.SpecBean
import com.obnoria.house.http.IHttpManager
import com.obnoria.module.activity.BaseActivity
import com.obnoria.module.activity.PreviewPicActivity
import com.obnoria.module.activity.showPermissionCAMERAWithPermissionCheck
import com.obnoria.module.adapter.BaseRecyclerAdapter
import com.obnoria.module.adapter.ImageListAdapter
import com.obnoria.module.bean.OtherBean
import com.obnoria.module.bean.ResultBean
import com.obnoria.module.callback.IClickListener
import com.obnoria.module.callback.OnCallback
import com.obnoria.module.callback.OssMultiCallbackListener
import com.obnoria.module.http.HttpRequest
import com.obnoria.module.http.MyObservableSubscriber
import com.obnoria.module.utils.AppUtils
import com.obnoria.module.utils.FileUtils
import com.obnoria.module.utils.GsonUtils
import com.obnoria.module.utils.ImageLoader
import com.obnoria.module.utils.ImageSelector
import com.obnoria.module.utils.MyBarUtils
import com.obnoria.module.utils.OssUtils
import kotlinx.android.synthetic.main.activity_evaluate.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import permissions.dispatcher.PermissionUtils

/**
 * 订单评价
 */
class EvaluateActivity : BaseActivity(), IClickListener {

    /**
     * Adapter for the item rows, built in initView over commodityList, so initData must fill that
     * list before notifying it.
     */
    private var commodityAdapter: BaseRecyclerAdapter<OrderDataBean>? = null //商品订单adapter
    private var commodityList: ArrayList<OrderDataBean> = ArrayList() //商品订单列表
    /**
     * Entry i+1 belongs to commodityList[i]; initData fills both lists in the same step so this
     * offset stays valid.
     */
    private var commentList: ArrayList<EvaluateBean> = ArrayList() //评论列表，第一项为商家评论
    /**
     * The value is the row's own selection list object, not a copy, so deletions made in the row
     * are seen here; an entry is dropped when its list becomes empty, and submit uploads only when
     * this map has entries.
     */
    private val map = HashMap<Int, ArrayList<String>>() //商品位置 -> 待上传的图片
    private var orderBean: OrderBean? = null

    override fun layoutID(): Int {
        return R.layout.activity_evaluate
    }

    override fun initView() {
        MyBarUtils.setTitle(this, true)
        rvList.isNestedScrollingEnabled = false
        rvList.layoutManager = LinearLayoutManager(this)
        // Each bind looks up the row's views, fills them from commodityList[position] and the text
        // from commentList[position + 1], and wires listeners that write back into that same
        // comment entry.
        commodityAdapter = BaseRecyclerAdapter(
            commodityList,
            R.layout.view_evaluate_commodity_list,
            object : BaseRecyclerAdapter.OnBindViewListener<OrderDataBean> {
                override fun onItemViewBinding(holder: RecyclerView.ViewHolder, position: Int) {
                    val imgCommodityCover =
                        holder.itemView!!.findViewById<RoundedImageView>(R.id.imgCommodityCover)
                    val rvPics = holder.itemView.findViewById<RecyclerView>(R.id.rvPics)
                    val tvCommodityName =
                        holder.itemView.findViewById<TextView>(R.id.tvCommodityName)
                    val tvTagName = holder.itemView.findViewById<TextView>(R.id.tvTagName)
                    val editContent = holder.itemView.findViewById<EditText>(R.id.editContent)
                    val ratingBar = holder.itemView.findViewById<RatingBar>(R.id.ratingBar)
                    // The watcher from an earlier bind of this recycled view is kept in the view
                    // tag; removing it before setText stops that call from writing this row's text
                    // into another position's entry and stops watchers from stacking up.
                    var tempTextWatcher = editContent.getTag()

                    if (tempTextWatcher != null && tempTextWatcher is TextWatcher) {
                        editContent.removeTextChangedListener(tempTextWatcher)
                    }
                    editContent!!.setText(commentList[position + 1].getContent())

                    var bean = commodityList[position]
                    if (bean != null) {
                        ImageLoader.showImage(
                            this@EvaluateActivity,
                            AppUtils.splitImgs(bean.goodsImg)[0],
                            R.drawable.bg_img_def,
                            imgCommodityCover!!
                        )
                        tvCommodityName.setText(bean.goodsName)

                        // norms holds a JSON list of SpecBean whose values are joined with a
                        // trailing space each, e.g. values "Red" and "L" give "Red L "; an empty
                        // norms clears the label so a recycled row shows no old text.
                        if (!TextUtils.isEmpty(bean.norms)) {
                            var lists: List<SpecBean>? =
                                GsonUtils.GsonToList(bean.norms, SpecBean::class.java)

                            var name: String = ""
                            if (lists != null) {
                                for (item: SpecBean in lists) {
                                    name += item.value + " "
                                }
                            }
                            tvTagName.setText(name)
                        } else {
                            tvTagName.setText("")
                        }

                    }

                    val inputWatcher = object : TextWatcher {
                        override fun onTextChanged(arg0: CharSequence, arg1: Int, arg2: Int, arg3: Int) {
                            // Every keystroke overwrites the whole content of the row's entry.
                            commentList[position + 1].setContent(arg0.toString())
                        }

                        override fun beforeTextChanged(arg0: CharSequence, arg1: Int, arg2: Int, arg3: Int) {

                        }

                        override fun afterTextChanged(arg0: Editable) {
                        }
                    }

                    editContent.addTextChangedListener(inputWatcher)
                    editContent.setTag(inputWatcher)

                    ratingBar.setOnRatingBarChangeListener { ratingBar, rating, fromUser ->
                        LogUtils.e("====评星变化==" + rating)
                        // Stars are stored doubled, so 3.5 stars becomes a grade of 7.0; entries
                        // start at 10 from initData.
                        commentList[position + 1].setGrade(rating * 2)
                    }

                    rvPics.layoutManager =
                        GridLayoutManager(this@EvaluateActivity, 3)
                    rvPics.isNestedScrollingEnabled = false

                    // These lists live only for this bind and are shared by the click callback and
                    // updateImg: imgSelectMedia feeds the picker, imgSelectList holds the chosen
                    // file paths and imgList is what the image adapter shows.
                    val imgSelectMedia: ArrayList<LocalMedia> = ArrayList()
                    val imgSelectList: ArrayList<String> = ArrayList()
                    val imgList: ArrayList<String> = ArrayList()

                    var imgAdapter: ImageListAdapter? = null
                    // The grid starts with a single empty-string entry, the same shape updateImg
                    // produces when nothing is selected.
                    imgList.add("")

                    imgAdapter = ImageListAdapter(
                        this@EvaluateActivity,
                        imgList!!,
                        6,
                        true,
                        SizeUtils.dp2px(30f)
                    )
                    rvPics.adapter = (imgAdapter)
                    rvPics!!.isFocusable = false
                    imgAdapter.setOnItemClickListener(object : OnCallback<OtherBean> {
                        override fun callback(t: OtherBean?) {
                            // x chooses the action and y carries the image index: 1 picks images,
                            // 2 previews, 3 deletes.
                            when (t?.x) {
                                1 -> {
                                    // Without the camera permissions in cameraPermiss the picker
                                    // isn't opened; the permission request runs instead, and the
                                    // user must tap again.
                                    if (PermissionUtils.hasSelfPermissions(
                                            this@EvaluateActivity,
                                            *cameraPermiss
                                        )
                                    ) {
                                        // The current media list is passed to the picker with a
                                        // limit of 6.
                                        ImageSelector.selectImg(
                                            this@EvaluateActivity,
                                            imgSelectMedia!!,
                                            6,
                                            object : OnResultCallbackListener<LocalMedia> {
                                                override fun onResult(result: MutableList<LocalMedia>?) {
                                                    if (result != null && result.isNotEmpty()) {
                                                        //清除以前选择过的
                                                        map.remove(position)
                                                        // Paths starting with FileUtils.root are dropped
                                                        // before the new picks are appended; any other paths
                                                        // stay in the list.
                                                        val iterator = imgSelectList.iterator()
                                                        while (iterator.hasNext()) {
                                                            val path = iterator.next()
                                                            if (path.startsWith(FileUtils.root, false)) {
                                                                iterator.remove()
                                                            }
                                                        }

                                                        // The media list is replaced wholesale by this
                                                        // result.
                                                        imgSelectMedia.clear()

                                                        for (item in result) {
                                                            // Only compressed picks are kept, and their
                                                            // compressPath is what later gets uploaded.
                                                            if (item.isCompressed){
                                                                imgSelectMedia.add(item)
                                                                imgSelectList.add(item.compressPath)
                                                            }

                                                            // updateImg runs once per result item and rebuilds
                                                            // the grid each time.
                                                            updateImg(
                                                                imgList,
                                                                imgSelectList,
                                                                imgAdapter
                                                            )
                                                        }

                                                        // The list object itself is stored, so later
                                                        // deletions in case 3 change what uploadFile sends.
                                                        if (imgSelectList.isNotEmpty()) map.put(position,imgSelectList)
                                                    }
                                                }

                                                override fun onCancel() {
                                                }

                                            }
                                        )
                                    } else {
                                        showPermissionCAMERAWithPermissionCheck()
                                    }
                                }
                                2 -> {
                                    // Preview opens at index y with the row's paths joined by
                                    // AppUtils.splitImg.
                                    startActivity(
                                        Intent(this@EvaluateActivity, PreviewPicActivity::class.java)
                                            .putExtra("index", t?.y)
                                            .putExtra(
                                                "path",
                                                AppUtils.splitImg(imgSelectList)
                                            )
                                    )
                                }
                                3 -> {
                                    // A null y falls back to index 0; both lists are trimmed at
                                    // the same index, which relies on them holding matching items
                                    // in the same order.
                                    imgSelectMedia.removeAt(t?.y ?: 0)
                                    imgSelectList.removeAt(t?.y ?: 0)
                                    // An emptied row leaves map, so submit skips uploading for it.
                                    if (imgSelectList.isEmpty()) map.remove(position)

                                    updateImg(imgList, imgSelectList, imgAdapter)
                                }
                            }
                        }

                    })

                }

            })

        rvList.adapter = commodityAdapter
    }

    override fun initData() {
        var bundle = intent.extras
        // The order arrives as a Serializable extra under "order"; if it's missing, no entries or
        // rows are built.
        orderBean = bundle?.getSerializable("order") as OrderBean?

        if (orderBean != null) {
            // The seller entry is added first so it sits at index 0; it is marked with objType 2,
            // and its grade starts at 10.
            var bean1 = EvaluateBean()
            bean1.objId = orderBean!!.shopUserId
            bean1.objType = 2

            bean1.indentId = orderBean!!.id
            bean1.grade = 10f

            commentList.add(bean1)

            commodityList.clear()
            if (orderBean?.indentSonList != null) {
                for (item: OrderDataBean in orderBean!!.indentSonList!!) {
                    // Only items with a null auditState get a row, and each gets its entry in the
                    // same step, keeping commentList[i + 1] paired with commodityList[i].
                    if (item.auditState == null) {
                        var bean: EvaluateBean = EvaluateBean()
                        bean.objId = item.goodsId
                        bean.indentSonId = item.id
                        bean.indentId = orderBean!!.id
                        bean.grade = 10f

                        // objType is 1 for every item of a "service" order and 0 otherwise.
                        if (orderBean!!.type == "service") {
                            bean.objType = 1
                        } else {
                            bean.objType = 0
                        }

                        commentList.add(bean)
                        commodityList.add(item)
                    }
                }
            }

            // Rows are refreshed only after both lists are complete.
            commodityAdapter?.notifyDataSetChanged()

            ImageLoader.showImage(this, orderBean!!.logo, R.drawable.bg_img_def, imgSellerLogo)
            tvSellerName.text = orderBean!!.shopName

        }


        // Seller stars are doubled into commentList[0], e.g. 4 stars gives 8.
        ratingSellerBar.setOnRatingBarChangeListener { ratingBar, rating, fromUser ->
            commentList[0].setGrade(rating * 2)
        }

        titleView.btnBack.setOnClickListener(this)
        tvSubmit.setOnClickListener(this)
    }

    /**
     * Rebuilds the displayed list from the selected paths and appends an empty-string entry while
     * fewer than 6 are selected: 2 paths give 3 entries ending in "", while 6 paths give exactly
     * those 6.
     */
    fun updateImg(imgList: ArrayList<String>, imgSelectList: ArrayList<String>, imgAdapter: ImageListAdapter?) {
        imgList.clear()

        for (item in imgSelectList) {
            imgList.add(item)
        }

        if (imgList.size < 6) {
            imgList.add("")
        }

        imgAdapter?.notifyDataSetChanged()
    }

    override fun onClickView(view: View?) {
        when (view?.id) {
            R.id.btnBack -> {
                finish()
            }
            R.id.tvSubmit -> {
                // With no row holding images the comments are saved directly; otherwise the upload
                // path ends by calling saveComment.
                if (map.isEmpty()){
                    saveComment()
                }else{
                    uploadFile()
                }
            }
        }
    }

    /**
     * Starts one OSS multi-file upload per map entry and counts completions in index; the loading
     * dialog shown here is dismissed on the last success or on any failure.
     */
    fun uploadFile() {
        showLoading()
        var index = 0

        map.forEach{ entry ->
            if (entry.value.isNotEmpty() && entry.value.isNotEmpty()) {
                var imgs: ArrayList<String> = ArrayList()
                // A copy of the row's paths is handed to the uploader, so later edits to the row
                // list don't alter the batch in flight.
                imgs.addAll(entry.value)

                OssUtils.get().uploadMultiFile(
                    imgs,
                    object : OssMultiCallbackListener<PutObjectRequest, PutObjectResult> {
                        override fun onResultData(pathList: MutableList<String>?) {
                            // entry.key is the adapter position, so the uploaded paths land on
                            // commentList[key + 1], e.g. position 0 writes entry 1.
                            commentList[entry.key + 1].setImgs(AppUtils.splitImg(pathList))
                            LogUtils.e("文件上传成功=${pathList?.toString()},,${index},,${map.size}")
                            LogUtils.e("保存评论了")

                            // The counter is changed on the main thread so completions are counted
                            // one at a time; with two rows, saving happens only when the second
                            // result raises index to 2.
                            GlobalScope.launch(Dispatchers.Main) {
                                index += 1
                                if (index >= map.size) {
                                    dismissDialog()
                                    saveComment()
                                }
                            }
                        }

                        override fun onFailure(
                            request: PutObjectRequest?,
                            clientExcepion: ClientException?,
                            serviceException: ServiceException?
                        ) {
                            // A failure only toasts and dismisses the dialog; saveComment isn't
                            // called, so nothing is posted and the user can submit again.
                            ToastUtils.showShort("上传失败")
                            LogUtils.e("文件上传失败")
                            GlobalScope.launch(Dispatchers.Main) {
                                dismissDialog()
                            }
                        }

                        override fun onProgress(index: Int?) {
                        }

                        override fun onNum(index: Int?) {
                        }

                        override fun onSuccess(
                            request: PutObjectRequest?,
                            result: PutObjectResult?
                        ) {
                        }

                    })
            }
        }
    }

    fun saveComment() {
        // Posts the whole commentList, seller entry included, in one request.
        HttpRequest.send(
            IHttpManager.request().saveComment(commentList),
            object : MyObservableSubscriber<ResultBean<String>>(this) {
                override fun onSuccess(t: ResultBean<String>) {
                    // On success the activity returns RESULT_OK and closes; any other result shows
                    // the server message and stays open.
                    if (t.isSuccess) {
                        ToastUtils.showShort(t.msg)
                        setResult(Activity.RESULT_OK)
                        finish()
                    } else {
                        ToastUtils.showShort(t.msg)
                    }
                }

                override fun onFailed(msg: String?) {
                    ToastUtils.showShort(msg)
                }

            })
    }

}
