/*
 * Binds one CommodityBean from the fragment's commodityList into a recycled row view and makes the
 * row open the detail screen. Each bind looks up the views, loads the first image, chooses which
 * prices to show from saleType and sets the sales count. It reads the list through the fragment by
 * position, so the list must match what the adapter was last notified of.
 */
package com.obnoria.house.fragment.search

import android.graphics.Paint
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.makeramen.roundedimageview.RoundedImageView
import com.obnoria.house.R
import com.obnoria.house.activity.commodity.CommodityDetailActivity
import com.obnoria.house.bean.CommodityBean
import com.obnoria.module.adapter.BaseRecyclerAdapter
import com.obnoria.module.callback.IClickListener
import com.obnoria.module.utils.AppUtils
import com.obnoria.module.utils.ImageLoader
import android.content.Intent
import java.math.RoundingMode

class CommodityItemBinder(private val fragment: CommodityFragment):BaseRecyclerAdapter.OnBindViewListener<CommodityBean>{
    override fun onItemViewBinding(viewHolder: RecyclerView.ViewHolder, position: Int) {

        val rlContent=viewHolder.itemView.findViewById<RelativeLayout>(R.id.rlContent)
        val ivImg=viewHolder.itemView.findViewById<RoundedImageView>(R.id.ivImg)
        val tvName=viewHolder.itemView.findViewById<TextView>(R.id.tvName)
        val tvTag=viewHolder.itemView.findViewById<TextView>(R.id.tvTag)
        val tvPrice=viewHolder.itemView.findViewById<TextView>(R.id.tvPrice)
        val tvSales=viewHolder.itemView.findViewById<TextView>(R.id.tvSales)
        val tvOldPrice=viewHolder.itemView.findViewById<TextView>(R.id.tvOldPrice)

        // Only the first image from splitImgs is shown, with bg_img_def as the placeholder.
        ImageLoader.showImage(fragment.activity!!,AppUtils.splitImgs(fragment.commodityList[position].imgs)[0],R.drawable.bg_img_def, ivImg)
        tvName.text=fragment.commodityList[position].name
        // Tag and old price are reset on every bind because views are recycled; the saleType
        // branches turn them back on where needed.
        tvTag.visibility=View.INVISIBLE
        tvOldPrice.visibility=View.GONE
        val s: String
        // saleType 0 shows priceMin struck through next to priceOriginalMin, or price when that is
        // null; 1 and 2 prefer price over priceMin, and 2 also shows the tag; any other value uses
        // price alone.
        when(fragment.commodityList[position].saleType){
            0->{
                tvOldPrice.visibility=View.VISIBLE
                // Prices are rounded up to two places, so 12.341 shows as ¥12.35.
                val price=String.format("¥%s", fragment.commodityList[position].priceMin?.setScale(2, RoundingMode.UP))
                // The strike-through flag is OR-ed in, so the paint's other flags are kept.
                tvOldPrice.paint.flags=tvOldPrice.paint.flags or Paint.STRIKE_THRU_TEXT_FLAG
                AppUtils.setTextFont(tvOldPrice,price)

                if (fragment.commodityList[position].priceOriginalMin != null) {
                    s = String.format("¥%s", fragment.commodityList[position].priceOriginalMin?.setScale(2, RoundingMode.UP))
                } else {
                    s = String.format("¥%s", fragment.commodityList[position].price?.setScale(2, RoundingMode.UP))
                }
            }
            1->{
                if (fragment.commodityList[position].price != null) {
                    s =String.format("¥%s", fragment.commodityList[position].price?.setScale(2, RoundingMode.UP))
                } else {
                    s =String.format("¥%s", fragment.commodityList[position].priceMin?.setScale(2, RoundingMode.UP))
                }
            }
            2->{
                tvTag.visibility=View.VISIBLE

                if (fragment.commodityList[position].price != null) {
                    s = String.format("¥%s", fragment.commodityList[position].price?.setScale(2, RoundingMode.UP))
                } else {
                    s = String.format("¥%s", fragment.commodityList[position].priceMin?.setScale(2, RoundingMode.UP))
                }
            }
            else->{
                s=String.format("¥%s", fragment.commodityList[position].price?.setScale(2, RoundingMode.UP))
            }
        }
        AppUtils.setTextFont(tvPrice, s, 0, 1)
        // A null salesNum shows as 0.
        tvSales.text=   String.format("销量 %d", fragment.commodityList[position].salesNum?:0)


        rlContent.setOnClickListener(object :IClickListener{
            override fun onClickView(view: View?) {
                // The item id goes in the id extra; position is the one captured when this row was
                // bound.
                fragment.startActivity(Intent(fragment.activity,CommodityDetailActivity::class.java).putExtra("id",fragment.commodityList[position].id))
            }
        })

    }
}
