/*
 * Supplies banner pages like Ban2Adapter, but the corners can be rounded, and that choice is made
 * when each holder is created. When type is 1, each page gets corners of radius dp; otherwise the
 * corners are square. Bound strings go to ImageLoader.showImage with BaseApp.instance.
 */
package com.obnoria.module.adapter

import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.SizeUtils
import com.makeramen.roundedimageview.RoundedImageView
import com.youth.banner.adapter.BannerAdapter
import com.obnoria.module.BaseApp
import com.obnoria.module.utils.ImageLoader

class BanAdapter(datas: ArrayList<String>) : BannerAdapter<String, BanAdapter.BannerViewHolder>(datas) {
    private var type = 0 //1圆角  其他方角
    private var radius = 0
    private var dataList = datas


    /**
     * Only this constructor sets type and radius; the primary constructor leaves both at 0, which
     * gives square corners.
     */
    constructor(t: Int, r: Int, datas: ArrayList<String>) : this(datas) {
        type = t
        radius = r
    }


    override fun onCreateHolder(parent: ViewGroup?, viewType: Int): BannerViewHolder {
        val view = RoundedImageView(parent?.context)
        view.setOval(false)
        view.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        if (type == 1) {
            // radius is in dp and dp2px turns it into pixels; for example, radius 8 on a
            // 2.0-density screen becomes 16 px.
            view.setCornerRadius(SizeUtils.dp2px(radius.toFloat()).toFloat())
        } else {
            view.setCornerRadius(0.00f)
        }
        return BannerViewHolder(view)
    }

    override fun onBindView(holder: BannerViewHolder?, data: String?, position: Int, size: Int) {
        ImageLoader.showImage(BaseApp.instance, data, holder?.imgView)

    }


    inner class BannerViewHolder(val imgView: ImageView) : RecyclerView.ViewHolder(imgView)

}
