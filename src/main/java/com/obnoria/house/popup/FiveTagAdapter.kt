/*
 * Draws each tag of the five group for PopupHouseFilter as an 80 by 29 dp centered label, green
 * with white text when its position equals filter.selectFive. FiveTagClickListener writes that
 * index and calls notifyDataChanged on fiveAdapter, so getView runs again and the highlight moves.
 */
package com.obnoria.house.popup

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.blankj.utilcode.util.SizeUtils
import com.obnoria.house.R
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagAdapter

internal class FiveTagAdapter(private val filter: PopupHouseFilter, list: List<String>) :
    TagAdapter<String>(list) {
    override fun getView(parent: FlowLayout, position: Int, t: String): View {
        val view: View =
            LayoutInflater.from(filter.context).inflate(R.layout.view_personal_func_2_list, parent, false)


        val tvInvalid = view.findViewById<TextView>(R.id.tvInvalid)
        tvInvalid.textSize = 12f
        // The text is read from filter.fiveList at this position, so that list needs at least as
        // many entries as the list given to this adapter.
        tvInvalid.text = filter.fiveList[position]
        tvInvalid.setPadding(0, 0, 0, 0)

        val params = LinearLayout.LayoutParams(SizeUtils.dp2px(80f), SizeUtils.dp2px(29f))
        params.gravity = Gravity.CENTER
        tvInvalid.layoutParams = params
        tvInvalid.gravity = Gravity.CENTER


        // Single choice: only the matching index is green, and a negative value such as -1 leaves
        // every tag gray.
        if (filter.selectFive == position) {
            tvInvalid.setBackgroundResource(R.drawable.bg_arc_green_19)
            tvInvalid.setTextColor(ContextCompat.getColor(filter.context, R.color.white))
        } else {
            tvInvalid.setBackgroundResource(R.drawable.bg_arc_f5_12)
            tvInvalid.setTextColor(ContextCompat.getColor(filter.context, R.color.black_999))
        }
        return view
    }
}
