/*
 * Fills one presale row with the commodity image, name, tag, price and sales count, and opens
 * CommodityDetailActivity when the row is tapped. The item is read from the activity's
 * commodityList by position rather than from the adapter. The commodity's id is passed to the
 * detail screen under the "id" extra.
 */
package com.obnoria.house.activity.commodity

import android.content.Intent
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.makeramen.roundedimageview.RoundedImageView
import com.obnoria.house.R
import com.obnoria.house.bean.CommodityBean
import com.obnoria.module.adapter.BaseRecyclerAdapter
import com.obnoria.module.callback.IClickListener
import com.obnoria.module.utils.AppUtils
import com.obnoria.module.utils.ImageLoader
import java.math.RoundingMode

class MorePresaleItemBinder(private val activity: MorePresaleActivity) : BaseRecyclerAdapter.OnBindViewListener<CommodityBean> {
    override fun onItemViewBinding(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val rlContent = viewHolder.itemView.findViewById<RelativeLayout>(R.id.rlContent)
        val ivImage = viewHolder.itemView.findViewById<RoundedImageView>(R.id.ivImage)
        val tvName = viewHolder.itemView.findViewById<TextView>(R.id.tvCommodityName)
        val tvStatus = viewHolder.itemView.findViewById<TextView>(R.id.tvTag)
        val tvPrice = viewHolder.itemView.findViewById<TextView>(R.id.tvPrice)
        val tvSales = viewHolder.itemView.findViewById<TextView>(R.id.tvSales)

        val morePresale = activity.commodityList[position]
        // Shows only the first entry that splitImgs returns, with bg_img_def as the placeholder.
        ImageLoader.showImage(activity, AppUtils.splitImgs(morePresale.imgs)[0],R.drawable.bg_img_def, ivImage)
        tvName.text = morePresale.name
        if (morePresale.isValid?:0>=1){
            // Visibility is set in both branches because recycled rows keep their old state.
            tvStatus.visibility = View.VISIBLE
        }else{
            tvStatus.visibility = View.GONE
        }

        // Rounds the price up to two decimals, so 12.341 becomes "¥12.35".
        val priceText = String.format("¥%s",morePresale.priceMin?.setScale(2,RoundingMode.UP))
        // The 0 and 1 arguments cover the leading "¥" character of priceText.
        AppUtils.setTextFont(tvPrice,priceText,0,1)

        // A missing sales count is shown as 0.
        val salesText = String.format("销量 %d",morePresale.salesNum?:0)
        tvSales.text = salesText


        rlContent.setOnClickListener(object:IClickListener{
            override fun onClickView(v: View?) {
                // Reads the list again when tapped, using the position captured at bind time.
                activity.startActivity(Intent(activity,CommodityDetailActivity::class.java).putExtra("id",activity.commodityList[position].id))
            }
        })
    }
}
