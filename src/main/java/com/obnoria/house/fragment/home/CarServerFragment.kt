/*
 * Shows a shopping cart grouped by seller in a pull-to-refresh list, lets the user tick items or
 * whole sellers and change counts, then either checks out the ticked items or deletes them. Each
 * seller row hosts an inner list of its items. A tick is stored twice: in the seller's own
 * selectMap and in the fragment's map, keyed by seller row. refresh rebuilds the checkout list,
 * the comma-joined cart ids, the total price and the footer labels from those two. Count changes
 * and deletions go to the server through updateCarNum and carDel, and the edit flag switches the
 * footer button between checkout and delete.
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
import java.io.Serializable
import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.jvm.JvmStatic

/**
 * A simple [Fragment] subclass.
 * Use the [CarServerFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class CarServerFragment : BaseFragment(), IClickListener {
    /**
     * Read from the fragment arguments in onCreate; newInstance is what puts it there.
     */
    private var param1: Int = 0
    /**
     * Bundle key shared by newInstance, which writes the value, and onCreate, which reads it back.
     */
    private val ARG_PARAM1 = "param1"
    /**
     * False means checkout mode, where the footer shows the total and a 结算 button; true means
     * delete mode. updateEditStatus flips it and reload sets it back to false.
     */
    private var isEdit = false
    /**
     * Starts as the title bar found in the parent fragment's view and is replaced by whatever
     * updateEditStatus receives; only its right-hand text is changed here.
     */
    private var titleView: TitleView? = null
    /**
     * Sellers of every page loaded so far, in display order; it backs the outer adapter, and
     * positions in it are the keys of map.
     */
    var commodityList = ArrayList<SellerBean?>()
    private var commodityAdapter: BaseRecyclerAdapter<SellerBean?>? = null

    /**
     * Sellers taking part in the current selection, keyed by their row position in commodityList.
     * Row clicks add a seller once any of its items is ticked and remove it when none is;
     * select-all puts every seller in. refresh compares its size with commodityList to set the
     * select-all box.
     */
    val map = HashMap<Int, SellerBean?>()
    /**
     * Rebuilt by updateData on each refresh: one entry per seller in map, each carrying its
     * on-sale ticked items in selectList; checkout hands this list to the order screen.
     */
    private var selectDatas = ArrayList<SellerBean>()
    /**
     * Car ids of all ticked items, each followed by a comma, e.g. "c1,c2,"; rebuilt by updateData
     * and used, without its last comma, for bulk delete.
     */
    private var selectCarId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getInt(ARG_PARAM1)
        }
    }

    /**
     * Sets up the two-level list: each outer row is a seller whose own RecyclerView lists its
     * items, and ticks and count changes inside a row end in refresh so the footer follows the
     * selection.
     */
    override fun initView() {
        titleView = parentFragment?.view?.findViewById(R.id.titleView)
        val llConfirm = requireView().findViewById<RecyclerView>(R.id.rvServer)
        llConfirm.layoutManager = LinearLayoutManager(activity)

        commodityAdapter = BaseRecyclerAdapter(
            commodityList, R.layout.view_car_commodity_list, object : BaseRecyclerAdapter.OnBindViewListener<SellerBean?> {
                override fun onItemViewBinding(viewHolder: RecyclerView.ViewHolder, position: Int) {
                    val linSeller = viewHolder.itemView.findViewById<LinearLayout>(R.id.linSeller)
                    val cbSeller = viewHolder.itemView.findViewById<CheckBox>(R.id.cbSeller)
                    val rvNext = viewHolder.itemView.findViewById<RecyclerView>(R.id.rvNext)
                    val tvName = viewHolder.itemView.findViewById<TextView>(R.id.tvSellerName)
                    // A new layout manager and inner adapter are made on every bind of the seller
                    // row, so the inner rows reflect the seller now at this position.
                    rvNext.layoutManager = LinearLayoutManager(activity)

                    tvName.text = commodityList[position]?.shopName

                    val bean = commodityList[position]!!
                    val sonEntityList = commodityList[position]!!.sonEntityList
                    var adapter: BaseNotEmptyRecyclerAdapter<CommodityBean?>? = null
                    // A missing or empty item list becomes a fresh empty list, so the inner
                    // adapter and the size checks below never see null.
                    val list = if (sonEntityList == null || sonEntityList.isEmpty()) {
                        arrayListOf()
                    } else {
                        sonEntityList
                    }
                    // Each seller must carry a non-null selectMap. It holds that seller's ticked
                    // items, keyed by productId, or by the item's index as a string when productId
                    // is null.
                    val selectMap = bean.selectMap!!
                    // The seller box is ticked when the number of entries in selectMap equals the
                    // number of items, e.g. 3 items with 3 ticked; 2 of 3 leaves it clear.
                    cbSeller.isChecked = selectMap.size == list.size
                    adapter = BaseNotEmptyRecyclerAdapter(
                        list, R.layout.view_car_commodity_next_list,
                        object : BaseNotEmptyRecyclerAdapter.OnBindViewListener<CommodityBean?> {
                            override fun onItemViewBinding(viewHolder: BaseNotEmptyRecyclerAdapter<CommodityBean?>.ViewHolder,
                                                           itemPosition: Int) {
                                val linData = viewHolder.itemView.findViewById<LinearLayout>(R.id.linData)
                                val ivImg = viewHolder.itemView.findViewById<RoundedImageView>(R.id.ivImg)
                                val cbSelect = viewHolder.itemView.findViewById<CheckBox>(R.id.cbSelect)
                                val rlSelect = viewHolder.itemView.findViewById<RelativeLayout>(R.id.rlCheck)
                                val numberView = viewHolder.itemView.findViewById<NumberView>(R.id.number)
                                val tvName = viewHolder.itemView.findViewById<TextView>(R.id.tvCommodityName)
                                val tvSpecName = viewHolder.itemView.findViewById<TextView>(R.id.tvTag)
                                val tvPrice = viewHolder.itemView.findViewById<TextView>(R.id.tvPrice)
                                val tvInvalid = viewHolder.itemView.findViewById<TextView>(R.id.tvInvalid)
                                val tvDel = viewHolder.itemView.findViewById<TextView>(R.id.tvDel)

                                val commodityBean = list[itemPosition]
                                // A ticked seller shows all its rows ticked. Otherwise a row is
                                // ticked only if its key is in selectMap; for example, the third
                                // item with no productId uses the key "2".
                                if (cbSeller.isChecked) {
                                    cbSelect.isChecked = true
                                } else {
                                    val productId = commodityBean!!.productId
                                    cbSelect.isChecked = selectMap[productId ?: "$itemPosition"] != null
                                }

                                // An isGoodsValid() of 0 marks an item as off sale: its label
                                // shows, its tick area is hidden and its count can't be changed.
                                // null or any other value counts as on sale.
                                val goodsValid = commodityBean!!.isGoodsValid()
                                if (goodsValid == null || goodsValid != 0) {
                                    tvInvalid.visibility = View.GONE
                                    rlSelect.visibility = View.VISIBLE
                                    numberView.setEnable(true)
                                } else {
                                    tvInvalid.visibility = View.VISIBLE
                                    rlSelect.visibility = View.GONE
                                    numberView.setEnable(false)
                                }

                                val item = list[itemPosition]
                                tvName.text = item?.name
                                // Only the first picture that AppUtils.splitImgs yields from imgs
                                // is shown, with bg_img_def as the placeholder.
                                ImageLoader.showImage(activity!!, AppUtils.splitImgs(item!!.imgs)[0],
                                    R.drawable.bg_img_def, ivImg)

                                // norm holds a JSON list of SpecBean. Their values are joined with
                                // commas and the last comma is dropped, e.g. values Red and XL
                                // give "Red,XL," and then "Red,XL". An empty norm, or a null list
                                // from GsonToList, leaves the text empty.
                                var norm = ""
                                when {
                                    !TextUtils.isEmpty(item.norm) -> {
                                        val specs = GsonUtils.GsonToList(item.norm, SpecBean::class.java)
                                        if (specs != null) {
                                            for (spec in specs) {
                                                norm += "${spec.value},"
                                            }
                                        }
                                        if (!TextUtils.isEmpty(norm)) {
                                            norm = norm.substring(0, norm.length - 1)
                                        }
                                    }
                                }

                                // The joined text is also saved on the item as buySpecName.
                                // selectMap holds this same item object, so the text reaches the
                                // checkout list that updateData builds.
                                item.buySpecName = norm
                                tvSpecName.text = norm
                                // Rounds up to two places, e.g. 12.341 shows as ¥12.35; a null
                                // price prints as ¥0.
                                val price = String.format("¥%s", item.price?.setScale(2, RoundingMode.UP) ?: 0)
                                AppUtils.setTextFont(tvPrice, price, 0, 1)

                                // The tag holds the watcher added on this view's previous bind.
                                // Removing it before the count is set keeps that old watcher, tied
                                // to the item bound before, from firing on the new text. The new
                                // watcher is added only after the count is written, so setting the
                                // count here triggers no watcher.
                                if (numberView.tag is TextWatcher) {
                                    numberView.editNum.removeTextChangedListener((numberView.tag as TextWatcher))
                                }
                                // A missing count shows as 1.
                                val i = list[itemPosition]?.num ?: 1
                                numberView.edit(String.format("%d", i))
                                numberView.setOnUpdateNumListener(object : OnCallback<Int> {
                                    override fun callback(t: Int?) {
                                        // A null count is taken as 1. Zero or less asks whether to
                                        // delete the item: confirming deletes its cart entry, and
                                        // any other answer sets the count back to 1.
                                        if (t ?: 1 <= 0) {
                                            CustomDialog.showAlert(activity!!, "确认要删除这个商品吗?", 2,
                                                object : OnCallback<Int> {
                                                    override fun callback(result: Int?) {
                                                        if (result == null || result != 1) {
                                                            numberView.edit("1")
                                                            return
                                                        }

                                                        val carId = list[itemPosition]?.carId
                                                        del(carId ?: "")
                                                    }
                                                })
                                            return
                                        }
                                        // Any positive count is sent to the server from
                                        // numberView.currentNum. oldNum, the count stored on the
                                        // item when this runs, is written back into the field if
                                        // the server refuses; on success, refresh recomputes the
                                        // totals.
                                        val carId = list[itemPosition]?.carId
                                        val oldNum = list[itemPosition]?.num ?: 1
                                        updateCarNum(carId ?: "", String.format("%d", numberView.currentNum),
                                            object : OnCallback<Int> {
                                                override fun callback(result: Int?) {
                                                    if (result == null || result != 1) {
                                                        numberView.edit(String.format("%d", oldNum))
                                                        return
                                                    }
                                                    refresh()
                                                }
                                            })
                                    }
                                })

                                // Typing a count writes it straight onto the item. If the item is
                                // ticked, it is put back into selectMap and the seller into map,
                                // and refresh recounts the total with the new count. Empty text is
                                // ignored.
                                val textWatcher = object : TextWatcher {
                                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                                    }

                                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                                        if (TextUtils.isEmpty(s)) {
                                            return
                                        }
                                        list[itemPosition]?.num = s.toString().toInt()

                                        val productId = commodityBean!!.productId
                                        if (selectMap[productId ?: "$itemPosition"] != null) {
                                            selectMap[productId ?: "$itemPosition"] = commodityBean
                                            map[position] = bean
                                            refresh()
                                        }
                                    }

                                    override fun afterTextChanged(s: Editable?) {
                                    }
                                }
                                numberView.editNum.addTextChangedListener(textWatcher)
                                numberView.tag = textWatcher

                                // Ticking is allowed only for items on sale. An ended promotion
                                // (saleType 0) only warns that the original price applies, and the
                                // item is still ticked. An ended presale (saleType 2) warns and
                                // leaves the tick as it was.
                                rlSelect.setOnClickListener {
                                    val goodsValid = list[itemPosition]?.isGoodsValid()
                                    if (goodsValid == null || goodsValid != 0) {
                                        when (list[itemPosition]?.saleType) {
                                            0 -> {
                                                val isValid = list[itemPosition]?.isValid()
                                                val i = isValid ?: 0
                                                if (i < 1) {
                                                    ToastUtils.showShort("促销结束以原价形式购买")
                                                }
                                            }
                                            2 -> {
                                                val isValid = list[itemPosition]?.isValid()
                                                val i = isValid ?: 0
                                                if (i < 1) {
                                                    ToastUtils.showShort("预售结束请移除该商品")
                                                    return@setOnClickListener
                                                }
                                            }
                                        }
                                        // Toggles this item in selectMap, then re-derives the
                                        // seller box and keeps map in step: the seller stays in
                                        // map while at least one of its items is ticked and is
                                        // removed when none is.
                                        cbSelect.isChecked = !cbSelect.isChecked
                                        if (cbSelect.isChecked) {
                                            selectMap.put(commodityBean?.productId ?: "$itemPosition", list[itemPosition]!!)
                                        } else {
                                            selectMap.remove(commodityBean?.productId ?: "$itemPosition")
                                        }
                                        cbSeller.isChecked = selectMap.size == list.size
                                        when {
                                            cbSeller.isChecked || selectMap.isNotEmpty() -> {
                                                map.put(position, bean)
                                            }
                                            else -> {
                                                map.remove(position)
                                            }
                                        }
                                        LogUtils.e("====选中====${cbSelect.isChecked}")
                                        refresh()
                                    } else {
                                        ToastUtils.showShort("该商品已下架")
                                    }
                                }

                                // Opening the detail screen passes the item's id as the "id"
                                // extra.
                                linData.setOnClickListener(object : IClickListener {
                                    override fun onClickView(view: View?) {
                                        startActivity(Intent(activity, CommodityDetailActivity::class.java)
                                            .putExtra("id", commodityBean.id))
                                    }
                                })
                                // The delete link asks first and removes the cart entry only when
                                // the dialog answers 1.
                                tvDel.setOnClickListener(object : IClickListener {
                                    override fun onClickView(view: View?) {
                                        CustomDialog.showAlert(activity!!, "确认要删除这个商品吗？", 2,
                                            object : OnCallback<Int> {
                                                override fun callback(t: Int?) {
                                                    val carId = list[itemPosition]?.carId
                                                    if (t == 1) del(carId ?: "")
                                                }
                                            })
                                    }
                                })
                            }
                        })
                    rvNext.adapter = adapter
                    rvNext.isFocusable = false
                    linSeller.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            // Unticking the seller clears its whole selection. Ticking it selects
                            // every item in its list except expired presale items and records the
                            // seller in map.
                            cbSeller.isChecked = !cbSeller.isChecked
                            if (!cbSeller.isChecked) {
                                bean.selectMap?.clear()
                                map.remove(position)
                                refresh()
                            } else {
                                for ((index, commodity) in list.withIndex()) {
                                    // Skips presale items whose isValid() is below 1, e.g.
                                    // saleType 2 with isValid() returning 0.
                                    if (commodity?.saleType == 2 && (commodity?.isValid() ?: 0) < 1) continue
                                    selectMap.put(commodity?.productId ?: "$index", commodity ?: CommodityBean())
                                }
                                map.put(position, bean)
                                refresh()
                            }
                            // Rebinds the inner rows so their ticks follow the seller box, since
                            // each row's bind reads cbSeller.
                            adapter?.notifyDataSetChanged()
                        }
                    })
                }
            })

        // This is the same R.id.rvServer list set up above; here it receives the seller adapter.
        val rvServer = requireView().findViewById<RecyclerView>(R.id.rvServer)
        rvServer.adapter = commodityAdapter
    }

    /**
     * Load-more starts off and is turned on only after a page shows that more rows exist.
     * Pull-to-refresh reloads from page 1, load-more fetches the next page, and the first page is
     * requested right away. The select-all area and the footer button both go to onClickView.
     */
    override fun initData() {
        requireView().findViewById<SmartRefreshLayout>(R.id.refresh).setEnableLoadMore(false)
        requireView().findViewById<SmartRefreshLayout>(R.id.refresh).setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                getCommodityList(false)
            }
        })
        requireView().findViewById<SmartRefreshLayout>(R.id.refresh).setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore(refreshLayout: RefreshLayout) {
                getCommodityList(true)
            }
        })
        getCommodityList(false)
        requireView().findViewById<RelativeLayout>(R.id.rlCheck).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvSubmit).setOnClickListener(this)
    }

    /**
     * Applies select-all to every loaded seller. Ticking puts every item of every seller into its
     * selectMap, including ended presale items that a seller-row tick would skip, and puts each
     * seller into map under its index. Unticking removes those keys and empties map. Both cases
     * then rebind the list and recompute the footer.
     */
    fun updateCar(isCheck: Boolean) {
        if (isCheck) {
            var index = 0
            for (bean in commodityList) {
                bean?.sonEntityList?.forEachIndexed { index1, commodityBean ->
                    bean.selectMap?.put(commodityBean?.productId ?: "$index1", commodityBean ?: CommodityBean())
                }
                // index advances for null sellers too, so keys stay equal to row positions.
                map.put(index++, bean)
            }
        } else {
            commodityList.forEach {
                it?.sonEntityList?.forEachIndexed { index1, commodityBean ->
                    it.selectMap!!.remove(commodityBean?.productId ?: "$index1")
                }
            }
            map.clear()
        }
        commodityAdapter?.notifyDataSetChanged()
        refresh()
    }

    /**
     * Recomputes the footer from map, then ticks the select-all box only when every loaded seller
     * is in map: 3 of 3 ticks it, and 2 of 3 clears it. With no sellers loaded, the box is left as
     * it is.
     */
    fun refresh() {
        updateData()
        if (commodityList.isEmpty()) {
            return
        }
        requireView().findViewById<CheckBox>(R.id.cbAll).isChecked = map.size == commodityList.size
    }

    /**
     * A refresh drops the current selection and leaves edit mode. Load-more moves to the next
     * page and a refresh restarts at page 1, with 20 rows per page.
     */
    fun getCommodityList(isLoad: Boolean) {
        // The page counter lives in PageBean.DEF_NUM rather than in this fragment. A refresh first
        // clears the selection and the footer, then resets the counter to page 1.
        if (isLoad) {
            PageBean.DEF_NUM += 1
        } else {
            map.clear()
            reload()
            PageBean.DEF_NUM = 1
        }
        // Asks for the current page with 20 rows, passing MyApp.areaId, or an empty string when it
        // is null.
        HttpRequest.send(IHttpManager.request().carList(MyApp.areaId ?: "", "1",
            "${PageBean.DEF_NUM}", "20"), object : MyObservableSubscriber<ResultBean<BaseBean<SellerBean>>>() {
            override fun onSuccess(t: ResultBean<BaseBean<SellerBean>>) {
                finishRefresh(requireView().findViewById(R.id.refresh))
                if (t.isSuccess) {
                    // Only a refresh replaces the list; a page from load-more is appended.
                    if (!isLoad) {
                        commodityList.clear()
                    }
                    val data = t.data
                    if (data != null) {
                        data.list?.let { commodityList.addAll(it) }
                        // Load-more stays on until the loaded rows reach the server's total. With
                        // a total of 45, it stays on after two pages (40 rows) and turns off after
                        // the third (45).
                        if (data.total == commodityList.size) {
                            requireView().findViewById<SmartRefreshLayout>(R.id.refresh)?.setEnableLoadMore(false)
                        } else {
                            requireView().findViewById<SmartRefreshLayout>(R.id.refresh)?.setEnableLoadMore(true)
                        }
                    }
                    commodityAdapter?.notifyDataSetChanged()
                    return
                }
                // A refused request shows the server message and keeps the rows already loaded.
                ToastUtils.showShort(t.msg)
            }

            override fun onFailed(t: String) {
                finishRefresh(requireView().findViewById(R.id.refresh))
                // A failed load-more steps the page counter back, so the next try asks for the
                // same page.
                if (isLoad) {
                    PageBean.DEF_NUM -= 1
                }
                ToastUtils.showShort(t)
            }
        })
    }

    /**
     * Deletes one or more cart entries by id. On success it drops the selection, reloads page 1
     * (which also resets the footer and edit mode) and passes 1 to the callback. On a refusal or a
     * failure it only shows a toast, and the callback is not called.
     */
    fun carDel(id: String, onCallback: OnCallback<Int>) {
        HttpRequest.send(IHttpManager.request().carDel(id),
            object : MyObservableSubscriber<ResultBean<String>>(activity) {
                override fun onSuccess(t: ResultBean<String>) {
                    if (t.isSuccess) {
                        map.clear()
                        getCommodityList(false)
                        onCallback.callback(1)
                        return
                    }
                    ToastUtils.showShort(t.msg)
                }

                override fun onFailed(t: String) {
                    ToastUtils.showShort(t)
                }
            })
    }

    /**
     * The callback receives 1 when the server accepts the new count. Failures show a toast and
     * the callback receives 0.
     */
    fun updateCarNum(id: String, num: String, onCallback: OnCallback<Int>) {
        // Item rows use a result of 0 to put the old count back into the number field.
        HttpRequest.send(IHttpManager.request().carUpdate(id, num),
            object : MyObservableSubscriber<ResultBean<String>>(activity) {
                override fun onSuccess(t: ResultBean<String>) {
                    if (t.isSuccess) {
                        onCallback.callback(1)
                        return
                    }
                    ToastUtils.showShort(t.msg)
                    onCallback.callback(0)
                }

                override fun onFailed(t: String) {
                    ToastUtils.showShort(t)
                    onCallback.callback(0)
                }
            })
    }

    /**
     * Flips between checkout and delete mode. Leaving edit mode shows the price row and 结算;
     * entering it hides the price row and shows 删除, and the title text switches between 编辑 and 完成.
     * The new mode is saved under "isServer", then every tick is cleared. isEdit is flipped before
     * updateCar runs, so the recomputed footer uses the new mode.
     */
    fun updateEditStatus(tView: TitleView) {
        titleView = tView
        when (isEdit) {
            true -> {
                requireView().findViewById<CheckBox>(R.id.cbAll).isChecked = false
                requireView().findViewById<LinearLayout>(R.id.linPrice).visibility = View.VISIBLE
                titleView?.tvRightText?.text = "编辑"
                requireView().findViewById<TextView>(R.id.tvSubmit).text = "结算"
                isEdit = false
            }
            false -> {
                requireView().findViewById<CheckBox>(R.id.cbAll).isChecked = false
                requireView().findViewById<LinearLayout>(R.id.linPrice).visibility = View.INVISIBLE
                titleView?.tvRightText?.text = "完成"
                requireView().findViewById<TextView>(R.id.tvSubmit).text = "删除"
                isEdit = true
            }
        }
        SharePreUtils.saveBool(activity!!, "isServer", isEdit)
        selectCarId = ""
        updateCar(false)
    }

    /**
     * The select-all area flips cbAll and applies it to every seller. In edit mode the footer
     * button deletes the ticked entries after a confirm; otherwise it opens the order screen with
     * selectDatas and type 1. Both paths need at least one tick.
     */
    override fun onClickView(view: View?) {
        when (view?.id) {
            R.id.rlCheck -> {
                requireView().findViewById<CheckBox>(R.id.cbAll).isChecked =
                    !requireView().findViewById<CheckBox>(R.id.cbAll).isChecked
                updateCar(requireView().findViewById<CheckBox>(R.id.cbAll).isChecked)
            }
            R.id.tvSubmit -> {
                when (isEdit) {
                    true -> {
                        if (TextUtils.isEmpty(selectCarId)) {
                            ToastUtils.showShort("至少选中一项")
                            return
                        }
                        CustomDialog.showAlert(activity!!, "确定要删除选中内容吗？", 2,
                            object : OnCallback<Int> {
                                override fun callback(t: Int?) {
                                    // e.g. "c1,c2," goes to the server as "c1,c2".
                                    if (t != null && t == 1) {
                                        // drop the trailing separator
                                        del(selectCarId.substring(0, selectCarId.length - 1))
                                    }
                                }
                            })
                    }
                    false -> {
                        // Checkout checks map, not selectDatas, so a seller whose ticked items are
                        // all off sale still counts and is passed with an empty selectList.
                        if (map.isEmpty()) {
                            ToastUtils.showShort("至少选中一项")
                            return
                        }
                        val bundle = Bundle()
                        bundle.putInt("type", 1)
                        bundle.putSerializable("datas", selectDatas as Serializable)
                        startActivity(Intent(activity, OrderCreateActivity::class.java).putExtras(bundle))
                    }
                }
            }
        }
    }

    /**
     * Deletes through carDel and, when it reports 1, resets the footer and edit mode with reload.
     */
    fun del(carId: String) {
        carDel(carId, object : OnCallback<Int> {
            override fun callback(t: Int?) {
                if (t != null && t == 1) {
                    reload()
                }
            }
        })
    }

    /**
     * Puts the footer back into checkout mode with a zero total and clears the "isServer"
     * preference.
     */
    private fun reload() {
        requireView().findViewById<CheckBox>(R.id.cbAll).isChecked = false
        requireView().findViewById<LinearLayout>(R.id.linPrice).visibility = View.VISIBLE
        titleView?.tvRightText?.text = "编辑"
        requireView().findViewById<TextView>(R.id.tvSubmit).text = "结算"

        SharePreUtils.clear(activity!!, "isServer")

        requireView().findViewById<TextView>(R.id.tvTotalPrice).text = String.format("¥%s", "0.00")
        isEdit = false
    }

    /**
     * Walks every seller in map and its selectMap to rebuild selectDatas, selectCarId, the ticked
     * count and the total. It then writes the footer: in edit mode only the 删除 label, otherwise
     * the total and 结算(count).
     */
    private fun updateData() {
        var index = 0
        var total = BigDecimal(0)
        selectDatas.clear()
        selectCarId = ""
        if (map.isNotEmpty()) {
            for (entry in map.entries) {
                val sellerBean = entry.value!!
                val entries = sellerBean.selectMap?.entries
                val commodityList = arrayListOf<CommodityBean>()
                if (entries != null) {
                    for (commodity in entries) {
                        val commodityBean = commodity.value
                        // The typed count becomes the count to buy.
                        commodityBean.buyNum = commodityBean.num

                        // Car ids are collected before the on-sale check. Off-sale items therefore
                        // end up in selectCarId and can be bulk deleted, but they are left out of
                        // the checkout list, the count and the total.
                        selectCarId += "${String.format("%s,", commodityBean.carId ?: "")}"
                        val goodsValid = commodityBean.isGoodsValid()
                        if (goodsValid != null && goodsValid == 0) {
                            continue
                        }
                        commodityList.add(commodityBean)
                        index += 1
                        // For saleType 0 the unit price is priceOriginal when isValid() is at
                        // least 1, and price otherwise; other sale types use price. A missing
                        // count counts as 1 and a missing price as 0, so 9.90 with a count of 3
                        // adds 29.70.
                        when (commodityBean.saleType) {
                            0 -> {
                                val bean = when {
                                    commodityBean.isValid() ?: 0 >= 1 -> {
                                        commodityBean.priceOriginal
                                    }
                                    else -> {
                                        commodityBean.price
                                    }
                                }
                                val multiply = bean?.multiply(BigDecimal(commodityBean.num ?: 1)) ?: BigDecimal(0)
                                total = total.add(multiply)
                            }
                            else -> {
                                val multiply = commodityBean.price?.multiply(BigDecimal(commodityBean.num ?: 1)) ?: BigDecimal(0)
                                total = total.add(multiply)
                            }
                        }
                    }
                    // The seller carries its on-sale ticked items into checkout; a seller with
                    // none still gets an empty list.
                    sellerBean.selectList = commodityList
                    selectDatas.add(sellerBean)
                }
                // The footer is rewritten after each seller. The values left on screen come from
                // the last seller, and by then they include all earlier sellers.
                when (isEdit) {
                    true -> {
                        requireView().findViewById<TextView>(R.id.tvSubmit).text = String.format("删除")
                    }
                    false -> {
                        requireView().findViewById<TextView>(R.id.tvTotalPrice).text =
                            String.format("¥%s", total.setScale(2, RoundingMode.UP))
                        requireView().findViewById<TextView>(R.id.tvSubmit).text =
                            String.format("结算(%d)", index)

                    }
                }
            }
        } else {
            // With nothing ticked the total is zero, so checkout mode shows ¥0.00 and 结算(0).
            when (isEdit) {
                true -> {
                    requireView().findViewById<TextView>(R.id.tvSubmit).text = String.format("删除")
                }
                false -> {
                    requireView().findViewById<TextView>(R.id.tvTotalPrice).text =
                        String.format("¥%s", total.setScale(2, RoundingMode.UP))
                    requireView().findViewById<TextView>(R.id.tvSubmit).text =
                        String.format("结算(%d)", 0)
                }
            }
        }
    }

    override fun layoutID(): Int = R.layout.fragment_car_server

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @return A new instance of fragment CarServerFragment.
         */
        @JvmStatic
        fun newInstance(param1: Int) =
            CarServerFragment().apply {
                // The argument is written under ARG_PARAM1 and read back in onCreate when the
                // fragment is created.
                arguments = Bundle().apply {
                    putInt(ARG_PARAM1, param1)
                }
            }
    }
}
