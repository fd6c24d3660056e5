/*
 * Binds one cart row from the activity's commodityList and wires its controls back to the
 * activity's shared state. Each bind sets validity, image, spec text, price, checkbox state (from
 * dataMap) and count, then attaches new listeners tied to this position. Typed counts go through
 * NumTextWatcher into the beans, and step changes go to the server through NumberUpdateCallback.
 * Selection, detail and delete clicks each go to their own listener.
 */
package com.obnoria.house.activity.integral

import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.makeramen.roundedimageview.RoundedImageView
import com.obnoria.house.R
import com.obnoria.house.bean.CommodityBean
import com.obnoria.house.bean.SpecBean
import com.obnoria.module.adapter.BaseRecyclerAdapter
import com.obnoria.module.custom.NumberView
import com.obnoria.module.utils.AppUtils
import com.obnoria.module.utils.GsonUtils
import com.obnoria.module.utils.ImageLoader

import java.math.RoundingMode

class CommodityItemBinder(val activity:IntegralCarActivity) :BaseRecyclerAdapter.OnBindViewListener<CommodityBean>{

    override fun onItemViewBinding(holder: RecyclerView.ViewHolder, position: Int) {
        val linContent = holder.itemView.findViewById<LinearLayout>(R.id.linContent)
        val image = holder.itemView.findViewById<RoundedImageView>(R.id.ivImg)
        val cbSelect = holder.itemView.findViewById<CheckBox>(R.id.cbSelect)
        val rlCheck = holder.itemView.findViewById<RelativeLayout>(R.id.rlCheck)
        val numberView = holder.itemView.findViewById<NumberView>(R.id.numberView)
        val tvCommodityName = holder.itemView.findViewById<TextView>(R.id.tvCommodityName)
        val tvSpecName = holder.itemView.findViewById<TextView>(R.id.tvSpecName)
        val tvPrice = holder.itemView.findViewById<TextView>(R.id.tvPrice)
        val tvInvalid = holder.itemView.findViewById<TextView>(R.id.tvInvalid)
        val tvDel = holder.itemView.findViewById<TextView>(R.id.tvDel)
        var itemBean = activity.commodityList[position]
        // An isGoodsValid of null or any nonzero value counts as available; only 0 hides the
        // select area, shows the invalid label and disables count edits.
        if (itemBean.isGoodsValid() ==null || itemBean.isGoodsValid() !=0){
            tvInvalid.visibility = View.GONE
            rlCheck.visibility = View.VISIBLE
            numberView.setEnable(true)
        }else{
            tvInvalid.visibility = View.VISIBLE
            rlCheck.visibility = View.GONE
            numberView.setEnable(false)
        }

        ImageLoader.showImage(activity,AppUtils.splitImgs(itemBean.imgs)[0],R.drawable.bg_img_def, image)
        tvCommodityName.setText(itemBean.name)
        var specName = ""
        if (!TextUtils.isEmpty(itemBean.norm)) {
            // norm holds a JSON list of SpecBean. Its values are joined with commas and the
            // trailing comma is cut, so values Red and L give "Red,L".
            val datas = GsonUtils.GsonToList(
                itemBean.norm,
                SpecBean::class.java
            )
            datas?.forEach { specName += it.value +"," }

            if (!TextUtils.isEmpty(specName))specName = specName.substring(0,specName.length -1 );
        }
        itemBean.buySpecName = specName
        tvSpecName.text = specName


        // A null price prints 0; otherwise it is rounded up to two places, so 12.341 becomes
        // "12.35积分". The range passed next covers the last two characters, the unit suffix.
        val price = String.format(
            "%s积分", 
                if (itemBean.price == null) 0
                        else itemBean.price!!.setScale(2, RoundingMode.UP)
        )
        AppUtils.setTextFont(tvPrice, price,price.length-2,price.length)
        cbSelect.isChecked = activity.dataMap[position] != null
        // Row views are recycled, so the watcher kept in the tag may belong to an earlier
        // position. It is removed before the count is set, so it cannot write this text into that
        // other row's bean; the new watcher is added only after edit.
        if (numberView.tag is TextWatcher)
            numberView.editNum.removeTextChangedListener(numberView.tag as TextWatcher)
        var buyNum = activity.commodityList[position].num 
        numberView.edit(String.format("%d",buyNum?:1))
        numberView.setOnUpdateNumListener(
            NumberUpdateCallback(this,position,numberView)
        )
        val watcher = NumTextWatcher(
            this,
            position
        )
        numberView.editNum.addTextChangedListener(watcher)
        numberView.tag = watcher
        rlCheck.setOnClickListener(ItemSelectClickListener(this,position,cbSelect))
        linContent.setOnClickListener(ItemDetailClickListener(this,position))
        tvDel.setOnClickListener(ItemDeleteClickListener(this,position))
    }

 
}
