/*
 * Shows a shopping cart grouped by seller, with a nested list of goods under each seller row, and
 * lets the user tick goods, change counts, delete entries and go to checkout. Ticks are held in
 * two places: each seller's selectMap, keyed by product id or by the goods' index as text, and the
 * fragment's map, keyed by seller position. Ticks, count changes and select-all end in refresh(),
 * which runs updateData() to rebuild the total price, the ticked count, the comma list of cart ids
 * and the seller list passed to order creation. An edit mode switched by updateEditStatus turns
 * the submit button from checkout into deletion of the ticked cart ids. getCommodityList clears
 * all ticks and loads pages of sellers, replacing the list on refresh and appending on load more.
 */
package com.obnoria.house.fragment.home

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import com.makeramen.roundedimageview.RoundedImageView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import com.obnoria.house.MyApp
import com.obnoria.house.R
import com.obnoria.house.activity.commodity.CommodityDetailActivity
import com.obnoria.house.activity.order.OrderCreateActivity
import com.obnoria.house.bean.CommodityBean
import com.obnoria.house.bean.SellerBean
import com.obnoria.house.bean.SpecBean
import com.obnoria.house.http.IHttpManager
import com.obnoria.module.adapter.BaseNotEmptyRecyclerAdapter
import com.obnoria.module.adapter.BaseRecyclerAdapter
import com.obnoria.module.bean.BaseBean
import com.obnoria.module.bean.PageBean
import com.obnoria.module.bean.ResultBean
import com.obnoria.module.callback.IClickListener
import com.obnoria.module.callback.OnCallback
import com.obnoria.module.custom.CustomDialog
import com.obnoria.module.custom.NumberView
import com.obnoria.module.custom.TitleView
import com.obnoria.module.fragment.BaseFragment
import com.obnoria.module.http.HttpRequest
import com.obnoria.module.http.MyObservableSubscriber
import com.obnoria.module.utils.AppUtils
import com.obnoria.module.utils.GsonUtils
import com.obnoria.module.utils.ImageLoader
import com.obnoria.module.utils.SharePreUtils

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Acts as IClickListener itself, so the bottom select-all row and the submit button registered in
 * initData both land in onClickView.
 */
class CarCommodityFragment : BaseFragment(), IClickListener {
    /**
     * True while the cart is in edit mode, where submit deletes the ticked cart ids instead of
     * opening checkout. updateEditStatus flips it, reload sets it back to false, and
     * updateEditStatus also saves it under the isShop preference.
     */
    private var isEdit = false

    private var param1 = 0
    /**
     * Taken from the parent fragment's view in initView and replaced by whatever updateEditStatus
     * is given. Its right text shows the edit or done label. The null-safe calls leave that label
     * alone when no title view is found.
     */
    private var titleView: TitleView? = null
    /**
     * Argument key shared by newInstance and onCreate.
     */
    private val ARG_PARAM1 = "param1"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing arguments leave param1 at 0.
        arguments?.let {
            param1 = it.getInt(ARG_PARAM1)
        }
    }

    /**
     * Outer adapter over commodityList, one row per seller. It is built in initView, so the
     * null-safe calls made before that do nothing.
     */
    private var commodityAdapter: BaseRecyclerAdapter<SellerBean>? = null

    /**
     * Builds the two-level list. Each seller row gets its own inner adapter over its goods,
     * created anew on every bind, and all click and count handlers are wired there. The handlers
     * capture the row's position and seller bean at bind time, so they depend on
     * notifyDataSetChanged after each list change to stay in step.
     */
    override fun initView() {
        titleView = parentFragment?.view?.findViewById(R.id.titleView)
        requireView().findViewById<RecyclerView>(R.id.rvCommodity).apply {
            layoutManager = LinearLayoutManager(activity)
            commodityAdapter = BaseRecyclerAdapter(
                commodityList,
                R.layout.view_car_commodity_list,
                object : BaseRecyclerAdapter.OnBindViewListener<SellerBean> {
                    override fun onItemViewBinding(viewHolder: RecyclerView.ViewHolder, position: Int) {
                        val linSeller = viewHolder.itemView.findViewById<LinearLayout>(R.id.linSeller)
                        val cbSeller = viewHolder.itemView.findViewById<CheckBox>(R.id.cbSeller)
                        val rvNext = viewHolder.itemView.findViewById<RecyclerView>(R.id.rvNext)
                        val tvSellerName = viewHolder.itemView.findViewById<TextView>(R.id.tvSellerName)
                        rvNext.layoutManager = LinearLayoutManager(activity)
                        tvSellerName.text = commodityList[position].shopName

                        val bean = commodityList[position]
                        val sonEntityList = commodityList[position].sonEntityList
                        // A seller with a null or empty goods list gets an empty list. Then
                        // selectMap.size 0 equals the list size 0, and the seller box binds
                        // ticked.
                        val list = if (sonEntityList == null || sonEntityList.isEmpty()) ArrayList<CommodityBean>() else sonEntityList
                        val selectMap = bean.selectMap
                        // The seller box is ticked when the number of ticked keys matches the
                        // goods count. For example, 3 goods with 3 keys tick it, and 3 goods with
                        // 2 keys leave it clear.
                        cbSeller.isChecked = selectMap.size == list.size

                        val nextAdapter = BaseNotEmptyRecyclerAdapter(list,
                            R.layout.view_car_commodity_next_list,
                            object : BaseNotEmptyRecyclerAdapter.OnBindViewListener<CommodityBean> {
                                override fun onItemViewBinding(
                                    viewHolder: BaseNotEmptyRecyclerAdapter<CommodityBean>.ViewHolder,
                                    itemPosition: Int
                                ) {
                                    val linData = viewHolder.itemView.findViewById<LinearLayout>(R.id.linData)
                                    val roundImg = viewHolder.itemView.findViewById<RoundedImageView>(R.id.roundImg)
                                    val cbSelect = viewHolder.itemView.findViewById<CheckBox>(R.id.cbSelect)
                                    val rlCheck = viewHolder.itemView.findViewById<RelativeLayout>(R.id.rlCheck)
                                    val numberView = viewHolder.itemView.findViewById<NumberView>(R.id.number)
                                    val tvName = viewHolder.itemView.findViewById<TextView>(R.id.tvName)
                                    val tvTag = viewHolder.itemView.findViewById<TextView>(R.id.tvTag)
                                    val tvPrice = viewHolder.itemView.findViewById<TextView>(R.id.tvPrice)
                                    val tvInvalid = viewHolder.itemView.findViewById<TextView>(R.id.tvInvalid)
                                    val tvDel = viewHolder.itemView.findViewById<TextView>(R.id.tvDel)
                                    // When the seller's goods list is not empty, list is that same
                                    // object, so writes to its items, such as num and buySpecName,
                                    // change the beans held in commodityList.
                                    val commodityBean = list[itemPosition]
                                    // With the seller ticked, each child shows ticked unless its
                                    // goods flag is 0, without looking at selectMap. Otherwise the
                                    // tick comes from whether the child's key is in selectMap.
                                    when {
                                        cbSeller.isChecked -> {
                                            cbSelect.isChecked = commodityBean.isGoodsValid() == null || commodityBean.isGoodsValid()!! != 0
                                        }
                                        else -> {
                                            // The key falls back to the child's index as text when
                                            // productId is null, so two goods with the same
                                            // productId share one key.
                                            cbSelect.isChecked = selectMap[commodityBean.productId ?: itemPosition.toString()] != null
                                        }
                                    }

                                    // A null isGoodsValid counts as on sale. Only 0 shows the
                                    // invalid label, hides the tick area and disables the counter.
                                    if (commodityBean.isGoodsValid() == null || commodityBean.isGoodsValid()!! != 0) {
                                        tvInvalid.visibility = View.GONE
                                        rlCheck.visibility = View.VISIBLE
                                        numberView.setEnable(true)
                                    } else {
                                        tvInvalid.visibility = View.VISIBLE
                                        rlCheck.visibility = View.GONE
                                        numberView.setEnable(false)
                                    }
                                    tvName.text = commodityBean.name
                                    // Shows the first entry that AppUtils.splitImgs returns for
                                    // imgs, with bg_img_def as the placeholder.
                                    ImageLoader.showImage(
                                        activity!!,
                                        AppUtils.splitImgs(commodityBean.imgs)[0],
                                        R.drawable.bg_img_def,
                                        roundImg
                                    )

                                    // The label is reset before it is rebuilt, so repeated binds
                                    // of the same bean do not keep appending. Spec values are
                                    // joined with commas and the last comma is cut, so the values
                                    // Red and XL give 'Red,XL,' and then 'Red,XL'.
                                    commodityBean.buySpecName = ""
                                    if (!TextUtils.isEmpty(commodityBean.norm)) {
                                        val list = GsonUtils.GsonToList(commodityBean.norm, SpecBean::class.java)
                                        // A parse that returns null leaves the label empty.
                                        if (list != null) {
                                            for (spec in list) {
                                                commodityBean.buySpecName += spec.value + ","
                                            }
                                        }
                                        if (!TextUtils.isEmpty(commodityBean.buySpecName)) {
                                            commodityBean.buySpecName =
                                                commodityBean.buySpecName!!.substring(0, commodityBean.buySpecName!!.length - 1)
                                        }
                                    }
                                    tvTag.text = commodityBean.buySpecName
                                    // Sale type 0 with isValid of 1 or more shows priceOriginal,
                                    // and every other case shows price. Both round up to two
                                    // places, so 12.341 shows ¥12.35. A null price shows ¥0.
                                    val money = when (commodityBean.saleType) {
                                        0 -> { // 是否活动：是
                                            when {
                                                // The elvis binds tighter than >=, so a null isValid
                                                // is read as 0 and takes the price branch.
                                                commodityBean.isValid() ?: 0 >= 1 -> { // 是否有效 0无效 1有效
                                                    String.format("¥%s", commodityBean.priceOriginal?.setScale(2, RoundingMode.UP) ?: 0)
                                                }
                                                else -> {
                                                    String.format("¥%s", commodityBean.price?.setScale(2, RoundingMode.UP) ?: 0)
                                                }
                                            }
                                        }
                                        else -> {
                                            String.format("¥%s", commodityBean.price?.setScale(2, RoundingMode.UP) ?: 0)
                                        }
                                    }
                                    AppUtils.setTextFont(
                                        tvPrice,
                                        money,
                                        0, 1
                                    )

                                    // The watcher from an earlier bind is kept in the counter's
                                    // tag. It is removed before the count is set, so a recycled
                                    // row does not write the new text into the goods it showed
                                    // before. The new watcher is added only after the count is
                                    // set.
                                    if (numberView.tag is TextWatcher) {
                                        numberView.editNum.removeTextChangedListener(numberView.tag as TextWatcher)
                                    }
                                    // A null num shows 1.
                                    numberView.edit(String.format("%d", commodityBean.num ?: 1))
                                    // A counter value of 0 or below asks to delete the cart entry,
                                    // and any other value is sent to the server. A null value is
                                    // read as 1 and takes the update path.
                                    numberView.setOnUpdateNumListener(object : OnCallback<Int> {
                                        override fun callback(t: Int?) {
                                            if ((t ?: 1) <= 0) {
                                                CustomDialog.showAlert(
                                                    activity!!,
                                                    "确认要删除这个商品吗?",
                                                    2,
                                                    object : OnCallback<Int> {
                                                        override fun callback(t: Int?) {
                                                            when (t) {
                                                                // Answer 1 deletes by carId, or by an empty string
                                                                // if it is null. Any other answer puts the counter
                                                                // back to 1.
                                                                1 -> {
                                                                    del(list[itemPosition].carId ?: "")
                                                                }
                                                                else -> {
                                                                    numberView.edit("1")
                                                                }
                                                            }
                                                        }
                                                    }
                                                )
                                            } else {
                                                // oldNum is read before the request, so a refused or
                                                // failed update can put the counter back to it. A
                                                // successful update refreshes the totals.
                                                val oldNum = list[itemPosition].num ?: 1
                                                updateCarNum(
                                                    list[itemPosition].carId ?: "",
                                                    String.format("%d", numberView.currentNum),
                                                    object : OnCallback<Int> {
                                                        override fun callback(t1: Int?) {
                                                            when (t1) {
                                                                1 -> {
                                                                    refresh()
                                                                }
                                                                else -> {
                                                                    // Shows the count held before this change.
                                                                    numberView.edit(String.format("%d", oldNum))
                                                                }
                                                            }
                                                        }
                                                    })
                                            }
                                        }
                                    })
                                    // Keeps the bean's num in step with the typed text. Totals are
                                    // recomputed only when the goods are ticked: the bean is
                                    // re-put under its key and the seller is marked in map. For
                                    // unticked goods, the number is only stored.
                                    val numWatcher = object : TextWatcher {
                                        override fun afterTextChanged(s: Editable?) {

                                        }

                                        override fun beforeTextChanged(
                                            s: CharSequence?,
                                            start: Int,
                                            count: Int,
                                            after: Int
                                        ) {

                                        }

                                        override fun onTextChanged(
                                            s: CharSequence?,
                                            start: Int,
                                            before: Int,
                                            count: Int
                                        ) {
                                            // Empty text, such as while the field is being
                                            // cleared, is ignored so that toInt is not called on
                                            // it.
                                            if (TextUtils.isEmpty(s)){
                                                return
                                            }
                                            list[itemPosition].num = s.toString().toInt()
                                            val mapN = selectMap
                                            if (mapN[commodityBean.productId ?: itemPosition.toString()] != null) {
                                                mapN[commodityBean.productId ?: itemPosition.toString()] =
                                                    commodityBean
                                                map[position] = bean
                                                refresh()
                                            }
                                        }
                                    }
                                    numberView.editNum.addTextChangedListener(numWatcher)
                                    numberView.tag = numWatcher
                                    // Tick area of a child. Goods flagged 0 only get a toast. Sale
                                    // type 0 with isValid below 1 shows a toast but still toggles.
                                    // Sale type 2 with isValid below 1 shows a toast and returns
                                    // without toggling.
                                    rlCheck.setOnClickListener(object : View.OnClickListener {
                                        override fun onClick(v: View) {
                                            when {
                                                list[itemPosition].isGoodsValid() == null || list[itemPosition].isGoodsValid()!! != 0 -> {
                                                    when (list[itemPosition].saleType) {
                                                        0 -> { // 是否活动：是
                                                            if (list[itemPosition].isValid() ?: 0 < 1) { // 是否有效 0无效 1有效
                                                                ToastUtils.showShort("促销结束以原价形式购买")
                                                            }
                                                        }
                                                        2 -> { // 是否预售：是
                                                            if (list[itemPosition].isValid() ?: 0 < 1) { // 是否有效 0无效 1有效
                                                                ToastUtils.showShort("预售结束请移除该商品")
                                                                return
                                                            }
                                                        }
                                                    }
                                                    // After the box flips, selectMap gains or loses this
                                                    // goods' key, and the seller box is recomputed from
                                                    // the key count.
                                                    cbSelect.isChecked = !cbSelect.isChecked
                                                    when {
                                                        cbSelect.isChecked -> {
                                                            selectMap[commodityBean.productId ?: itemPosition.toString()] =
                                                                list[itemPosition]
                                                        }
                                                        else -> {
                                                            selectMap.remove(
                                                                commodityBean.productId ?: itemPosition.toString()
                                                            )
                                                        }
                                                    }
                                                    cbSeller.isChecked = selectMap.size == list.size
                                                    // A seller stays in map while it has any key. For
                                                    // example, 2 goods with 1 key keep it in map with
                                                    // the seller box clear. Removing the last key drops
                                                    // it from map, so refresh's select-all comparison
                                                    // counts only sellers with ticks.
                                                    if (cbSeller.isChecked || selectMap.isNotEmpty()) {
                                                        map[position] = bean
                                                    } else {
                                                        map.remove(position)
                                                    }
                                                    LogUtils.e("====选中====${cbSelect.isChecked}")
                                                    // refresh() recomputes the totals, the submit label
                                                    // and the bottom select-all box from map.
                                                    refresh()
                                                }
                                                else -> {
                                                    ToastUtils.showShort("该商品已下架")
                                                }
                                            }
                                        }
                                    })

                                    // Opens the goods detail and passes its id under the key id.
                                    linData.setOnClickListener(object : IClickListener {
                                        override fun onClickView(v: View?) {
                                            startActivity(
                                                Intent(
                                                    activity,
                                                    CommodityDetailActivity::class.java
                                                ).putExtra("id", commodityBean.id)
                                            )
                                        }
                                    })
                                    // The per-row delete asks for confirmation and deletes only on
                                    // answer 1.
                                    tvDel.setOnClickListener(object : IClickListener {
                                        override fun onClickView(v: View?) {
                                            CustomDialog.showAlert(
                                                activity!!, "确认要删除这个商品吗？",
                                                2,
                                                object : OnCallback<Int> {
                                                    override fun callback(t: Int?) {
                                                        if (t == 1) del(list[itemPosition].carId ?: "")
                                                    }
                                                })
                                        }
                                    })
                                }

                            })
                        rvNext.adapter = nextAdapter
                        // The inner list is made non-focusable so focus stays with the outer list.
                        rvNext.isFocusable = false
                        linSeller.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View) {

                                // Ticking the seller adds only valid items, and no expired presale. A seller that has any
                                // invalid item therefore binds unticked again on the next bind.
                                cbSeller.isChecked = !cbSeller.isChecked
                                if (cbSeller.isChecked) {
                                    list.forEachIndexed { index, it ->
                                        if ((it.isGoodsValid() == null || it.isGoodsValid()!! != 0) && !(it.saleType == 2 && (it.isValid() ?: 0) < 1)) {
                                            selectMap[it.productId ?: index.toString()] = it
                                        }
                                    }
                                    map[position] = bean
                                    refresh()
                                } else {
                                    // Unticking clears every key of this seller, including keys
                                    // ticked one by one, and drops the seller from map.
                                    bean.selectMap.clear()
                                    map.remove(position)
                                    refresh()
                                }
                                // The inner adapter is rebound so the child boxes follow the new
                                // seller state.
                                nextAdapter.notifyDataSetChanged()
                            }
                        })
                    }
                })
            adapter = commodityAdapter
        }
    }

    /**
     * Sellers shown by the outer adapter, in server order. Positions in this list are the keys of
     * map. It is cleared on refresh and appended to on load more.
     */
    var commodityList = ArrayList<SellerBean>()
    /**
     * Wires pull-to-refresh to page 1 and load more to the next page, then loads page 1 at once.
     * Load more starts off, and each response turns it on while fewer sellers than the total have
     * arrived.
     */
    override fun initData() {
        requireView().findViewById<SmartRefreshLayout>(R.id.refresh).setEnableLoadMore(false)
        requireView().findViewById<SmartRefreshLayout>(R.id.refresh).setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(it: RefreshLayout) {
                getCommodityList(false)
            }
        })
        requireView().findViewById<SmartRefreshLayout>(R.id.refresh).setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore(it: RefreshLayout) {
                getCommodityList(true)
            }
        })
        getCommodityList(false)

        // These two clicks go to onClickView as select-all and submit.
        requireView().findViewById<RelativeLayout>(R.id.rlCheck).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvSubmit).setOnClickListener(this)
    }

    /**
     * Maps a seller's position in commodityList to its bean and holds every seller with at least
     * one ticked key. updateData walks it to build the totals. Its size compared with
     * commodityList.size sets the select-all box.
     */
    val map = HashMap<Int, SellerBean>()
    /**
     * True puts every goods of every seller into selectMap, with no validity check, and every
     * seller into map. False removes those keys and clears map. Both cases rebind the outer list
     * and refresh the totals.
     */
    fun updateCar(isCheck: Boolean) {
        if (isCheck) {
            commodityList.forEachIndexed { position, item ->
                item.sonEntityList?.forEachIndexed { index, it ->
                    item.selectMap[it.productId ?: index.toString()] = it
                }
                map[position] = item
            }
        } else {
            commodityList.forEach { item ->
                item.sonEntityList?.forEachIndexed { index, it ->
                    item.selectMap.remove(it.productId ?: index.toString())
                }
            }
            map.clear()
        }
        commodityAdapter?.notifyDataSetChanged()
        refresh()
    }

    /**
     * Recomputes the totals first. It then ticks the select-all box only when every seller is in
     * map, so 3 sellers with 2 in map leave it clear. An empty list leaves the box as it is.
     */
    fun refresh() {
        updateData()
        if (commodityList.isNotEmpty()) {
            val cbAll = requireView().findViewById<CheckBox>(R.id.cbAll)
            cbAll.isChecked = map.size == commodityList.size
        }
    }

    /**
     * Each load, first page or next, starts by dropping all ticks and resetting the screen to
     * checkout mode through reload(). The page number is the static PageBean.DEF_NUM: load more
     * adds 1, and any other load sets it to 1. Requests ask for 20 sellers per page and send an
     * empty area id when MyApp.areaId is null.
     */
    fun getCommodityList(isLoad: Boolean) {
        map.clear()
        commodityList.forEach { it.selectMap.clear() }
        commodityAdapter?.notifyDataSetChanged()
        reload()
        if (isLoad) {
            PageBean.DEF_NUM += 1
        } else {
            PageBean.DEF_NUM = 1
        }
        HttpRequest.send(
            IHttpManager.request().carList(
                MyApp.areaId ?: "", "0",
                PageBean.DEF_NUM.toString(), "20"
            ),
            object : MyObservableSubscriber<ResultBean<BaseBean<SellerBean>>>() {
                override fun onSuccess(t: ResultBean<BaseBean<SellerBean>>) {
                    finishRefresh(requireView().findViewById<SmartRefreshLayout>(R.id.refresh))
                    if (t.isSuccess) {
                        // A first-page load replaces the list, and load more appends to it.
                        if (!isLoad) {
                            commodityList.clear()
                        }
                        t.data?.run {
                            list?.run {
                                commodityList.addAll(list!!)
                            }
                            // Load more stays on while fewer sellers are held than the total. With
                            // a total of 45, it stays on at 20 and 40 and turns off at 45. A null
                            // total never equals the size, so load more stays on.
                            if (total?.toInt() == commodityList.size) {
                                requireView().findViewById<SmartRefreshLayout>(R.id.refresh)?.setEnableLoadMore(false)
                            } else {
                                requireView().findViewById<SmartRefreshLayout>(R.id.refresh)?.setEnableLoadMore(true)
                            }
                        }
                        commodityAdapter?.notifyDataSetChanged()
                    } else {
                        ToastUtils.showShort(t.msg)
                    }
                }

                // On failure the refresh indicator stops, and the list keeps what it held.
                override fun onFailed(t: String) {
                    finishRefresh(requireView().findViewById<SmartRefreshLayout>(R.id.refresh))
                    ToastUtils.showShort(t)
                }
            }
        )
    }


    /**
     * Deletes cart entries by id; onClickView passes several ids joined by commas. On success it
     * clears map, reloads page 1 and calls back with 1. A refused request or a failure only shows
     * a toast and never calls back.
     */
    fun carDel(id: String, onCallback: OnCallback<Int>) {
        HttpRequest.send(
            IHttpManager.request().carDel(id),
            object : MyObservableSubscriber<ResultBean<String>>(activity) {
                override fun onSuccess(t: ResultBean<String>) {
                    if (t.isSuccess) {
                        map.clear()
                        getCommodityList(false)
                        onCallback.callback(1)
                    } else {
                        ToastUtils.showShort(t.msg)
                    }
                }

                override fun onFailed(t: String) {
                    ToastUtils.showShort(t)
                }
            }
        )
    }

    /**
     * The callback gets 1 on success and 0 on failure.
     */
    fun updateCarNum(id: String, num: String, onCallback: OnCallback<Int>) {
        HttpRequest.send(
            IHttpManager.request().carUpdate(id, num),
            object : MyObservableSubscriber<ResultBean<String>>(activity) {
                override fun onSuccess(t: ResultBean<String>) {
                    if (t.isSuccess) {
                        onCallback.callback(1)
                    } else {
                        ToastUtils.showShort(t.msg)
                        onCallback.callback(0)
                    }
                }

                override fun onFailed(t: String) {
                    ToastUtils.showShort(t)
                    onCallback.callback(0)
                }
            }
        )
    }

    // 是否编辑状态
    fun updateEditStatus(tView: TitleView) {
        // Flips edit mode. Entering it hides the price block, with INVISIBLE keeping its space,
        // and labels submit for deletion. Leaving it shows the price block and the checkout label
        // again. The select-all box is cleared either way, and the new mode is saved under isShop.
        this.titleView = tView
        if (isEdit) {
            requireView().findViewById<CheckBox>(R.id.cbAll).isChecked = false
            requireView().findViewById<LinearLayout>(R.id.linPrice).visibility = View.VISIBLE
            this.titleView?.tvRightText?.text = "编辑"
            requireView().findViewById<TextView>(R.id.tvSubmit).text = "结算"
            isEdit = false
        } else {
            requireView().findViewById<CheckBox>(R.id.cbAll).isChecked = false
            requireView().findViewById<LinearLayout>(R.id.linPrice).visibility = View.INVISIBLE
            this.titleView?.tvRightText?.text = "完成"
            requireView().findViewById<TextView>(R.id.tvSubmit).text = "删除"
            isEdit = true
        }
        SharePreUtils.saveBool(activity!!, "isShop", isEdit)

        // selectCarId is cleared, then updateCar(false) drops every tick. Its refresh rebuilds
        // selectCarId from the now empty map, so no selection carries across modes.
        selectCarId = ""
        updateCar(false)
    }

    /**
     * Cart ids of the ticked goods, each followed by a comma, such as 'a,b,'. updateData rebuilds
     * it, and it is cut by one character before deletion.
     */
    private var selectCarId = ""

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @return A new instance of fragment CarCommodityFragment.
         */
        @JvmStatic
        fun newInstance(param1: Int) =
            CarCommodityFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_PARAM1, param1)
                }
            }
    }

    /**
     * rlCheck flips select-all and applies it to every seller. tvSubmit deletes in edit mode and
     * opens order creation otherwise.
     */
    override fun onClickView(v: View?) {
        when (v?.id) {
            R.id.rlCheck -> {
                requireView().findViewById<CheckBox>(R.id.cbAll).apply {
                    isChecked = !isChecked
                    updateCar(isChecked)
                }
            }
            R.id.tvSubmit -> {
                when {
                    isEdit -> {// 编辑
                        when {
                            // An empty selectCarId means nothing is ticked.
                            TextUtils.isEmpty(selectCarId) -> {
                                ToastUtils.showShort("至少选中一项")
                                return
                            }
                            else -> {
                                CustomDialog.showAlert(
                                    activity!!,
                                    "确定要删除选中内容吗？",
                                    2,
                                    object : OnCallback<Int> {
                                        override fun callback(t: Int?) {
                                            when (t) {
                                                1 -> {
                                                    // The final comma is cut, so 'a,b,' becomes 'a,b'.
                                                    del(selectCarId.substring(0, selectCarId.length - 1))
                                                }
                                                else -> {
                                                }
                                            }
                                        }
                                    })
                            }
                        }
                    }
                    else -> {// 结算
                        when {
                            // Checkout needs at least one seller in map. The intent carries type 0
                            // and selectDatas, the sellers that updateData filled, each holding
                            // its ticked on-sale goods in selectList.
                            map.isEmpty() -> {
                                ToastUtils.showShort("至少选中一项")
                                return
                            }
                            else -> {
                                val bundle = Bundle()
                                bundle.putInt("type", 0) // 购物车结算
                                bundle.putSerializable("datas", selectDatas)
                                startActivity(Intent(activity, OrderCreateActivity::class.java).putExtras(bundle))
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sellers passed to order creation. Each updateData call rebuilds this list from map.
     */
    private var selectDatas = ArrayList<SellerBean>()

    /**
     * Runs after carDel succeeds, which has already cleared map and reloaded the list. reload()
     * then resets the screen to checkout mode once more.
     */
    fun del(id: String) {
        carDel(id, object : OnCallback<Int> {
            override fun callback(t: Int?) {
                when (t) {
                    1 -> {
                        reload()
                    }
                    else -> {
                    }
                }
            }
        })
    }

    /**
     * Puts the screen back in checkout mode. It clears select-all, shows the price block at ¥0.00,
     * restores both labels, removes the isShop preference and sets isEdit to false. It does not
     * touch map or any selectMap.
     */
    private fun reload() {
        requireView().findViewById<CheckBox>(R.id.cbAll).isChecked = false
        requireView().findViewById<LinearLayout>(R.id.linPrice).visibility = View.VISIBLE
        this.titleView?.tvRightText?.text = "编辑"
        requireView().findViewById<TextView>(R.id.tvSubmit).text = "结算"

        SharePreUtils.clear(activity!!, "isShop")
        requireView().findViewById<TextView>(R.id.tvTotalPrice).text = String.format("¥%s", "0.00")
        isEdit = false
    }

    // 更新选中数据
    private fun updateData() {
        // Each call starts from zero and rebuilds selectDatas and selectCarId from map.
        var totalPrice = BigDecimal(0)
        selectDatas.clear()
        selectCarId = ""
        when {
            // With nothing ticked, edit mode only sets the delete label. Checkout mode shows ¥0.00
            // and a count of 0.
            map.isEmpty() -> {
                when {
                    isEdit -> {// 编辑
                        requireView().findViewById<TextView>(R.id.tvSubmit).text = "删除"
                    }
                    else -> {// 结算
                        requireView().findViewById<TextView>(R.id.tvTotalPrice).text =
                            String.format("¥%s", totalPrice.setScale(2, RoundingMode.UP))
                        requireView().findViewById<TextView>(R.id.tvSubmit).text = String.format("结算(%d)", 0)
                    }
                }
            }
            else -> {
                // totalNum counts ticked goods that are on sale, not their quantities.
                var totalNum = 0
                map.entries.forEach { item ->
                    val bean = item.value
                    val selectMap = bean.selectMap

                    val selectList = ArrayList<CommodityBean>()
                    selectMap?.forEach { item ->
                        val bean = item.value
                        // buyNum is copied from num for every ticked goods, including goods off
                        // sale.
                        bean.buyNum = bean.num

                        // Every ticked goods adds its cart id and a comma, even when off sale. A
                        // null carId adds a lone comma.
                        selectCarId += String.format("%s,", bean.carId ?: "")
                        // Only goods not flagged 0 go into selectList and the totals. The unit
                        // price follows the same rule as the row's price label and is multiplied
                        // by num, read as 1 when null. For example, price 9.90 with num 3 adds
                        // 29.70, and a sale type 0 goods with isValid 1, priceOriginal 12.00 and
                        // num 2 adds 24.00. That gives 53.70 over 2 goods.
                        if (bean.isGoodsValid() == null || bean.isGoodsValid()!! != 0) {
                            selectList.add(bean)
                            totalNum += 1
                            when (bean.saleType) {
                                0 -> {
                                    if (bean?.isValid() ?: 0 >= 1) { // 是否有效 0无效 1有效
                                        totalPrice = totalPrice.add(
                                            bean.priceOriginal?.multiply(BigDecimal(bean.num ?: 1))
                                                ?: BigDecimal(0)
                                        )
                                    } else {
                                        totalPrice = totalPrice.add(
                                            bean.price?.multiply(BigDecimal(bean.num ?: 1)) ?: BigDecimal(
                                                0
                                            )
                                        )
                                    }
                                }
                                else -> {
                                    totalPrice = totalPrice.add(
                                        bean.price?.multiply(BigDecimal(bean.num ?: 1)) ?: BigDecimal(
                                            0
                                        )
                                    )
                                }
                            }
                        }
                    }
                    // Each seller in map is added to selectDatas, even when all its ticked goods
                    // are off sale and selectList is empty.
                    bean.selectList = selectList
                    selectDatas.add(bean)

                    // The labels are rewritten after each seller with the running totals, so after
                    // the last seller they show the full sums. Rounding up to two places happens
                    // only here, not on each addition.
                    when {
                        isEdit -> {// 编辑
                            requireView().findViewById<TextView>(R.id.tvSubmit).text = "删除"
                        }
                        else -> {
                            requireView().findViewById<TextView>(R.id.tvTotalPrice).text =
                                String.format("¥%s", totalPrice.setScale(2, RoundingMode.UP))
                            requireView().findViewById<TextView>(R.id.tvSubmit).text =
                                String.format("结算(%d)", totalNum)
                        }
                    }
                }
            }
        }
    }

    override fun layoutID(): Int {
        return R.layout.fragment_car_commodity
    }
}
