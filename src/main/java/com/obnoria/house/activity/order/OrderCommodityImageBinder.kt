/*
 * Binds each outer row by filling its nested rvCommodity list with two placeholder rows. Each
 * placeholder row loads an image from the activity's testUrls.
 */
package com.obnoria.house.activity.order

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.makeramen.roundedimageview.RoundedImageView
import com.obnoria.house.R
import com.obnoria.module.adapter.BaseNotEmptyRecyclerAdapter
import com.obnoria.module.adapter.BaseRecyclerAdapter
import com.obnoria.module.utils.ImageLoader

class OrderCommodityImageBinder(private val orderActivity: OrderCreateActivity) : BaseRecyclerAdapter.OnBindViewListener<String> {
    override fun onItemViewBinding(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val rvCommodity = viewHolder.itemView.findViewById<RecyclerView>(R.id.rvCommodity)

        rvCommodity.isNestedScrollingEnabled = false
        rvCommodity.layoutManager = LinearLayoutManager(orderActivity)
        val list = arrayListOf("", "")
        // The list of two empty strings only sets the row count, so every outer item always shows
        // exactly two image rows.
        rvCommodity.adapter = BaseNotEmptyRecyclerAdapter(list, R.layout.view_integral_commodity_list, object : BaseNotEmptyRecyclerAdapter.OnBindViewListener<String> {
            override fun onItemViewBinding(viewHolder: BaseNotEmptyRecyclerAdapter<String>.ViewHolder, viewPosition: Int) {
                val image = viewHolder.itemView.findViewById<RoundedImageView>(R.id.image)

                // The image index comes from the outer position, not viewPosition. Both rows of
                // one outer item therefore show the same URL; for example, outer position 4 gives
                // index 4 % 3 = 1.
                ImageLoader.showImage(orderActivity, orderActivity.testUrls[position % 3], image)
            }
        })
        rvCommodity.isFocusable = false
    }
}
