/*
 * Supplies pages to a banner carousel from a list of image strings. Each page is a full-size
 * RoundedImageView with square corners. Each string is passed to ImageLoader.showImage2 together
 * with BaseApp.instance, after center-crop scaling is set on the view.
 */
package com.obnoria.module.adapter

import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import com.makeramen.roundedimageview.RoundedImageView
import com.youth.banner.adapter.BannerAdapter
import com.obnoria.module.BaseApp
import com.obnoria.module.utils.ImageLoader

class Ban2Adapter(datas: ArrayList<String>) : BannerAdapter<String, Ban2Adapter.BannerViewHolder>(datas) {
    private var type = 0
    private var radius = 0
    private var dataList = datas


    constructor(t: Int, r: Int, datas: ArrayList<String>) : this(datas) {
        type = t
        radius = r
    }


    override fun onCreateHolder(parent: ViewGroup?, viewType: Int): BannerViewHolder {
        val view = RoundedImageView(parent?.context)
        view.setOval(false)
        view.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // A zero radius, together with setOval(false) above, keeps every page a plain rectangle.
        view.setCornerRadius(0.00f)
        return BannerViewHolder(view)
    }

    override fun onBindView(holder: BannerViewHolder?, data: String?, position: Int, size: Int) {
        // This is set on each bind, before the load call, so recycled holders also crop to fill
        // the page.
        holder?.imgView?.scaleType = ImageView.ScaleType.CENTER_CROP
        ImageLoader.showImage2(BaseApp.instance, data, holder?.imgView)

    }


    /**
     * The holder's item view is the image itself, so imgView covers the whole page.
     */
    inner class BannerViewHolder(val imgView: ImageView) : RecyclerView.ViewHolder(imgView)

}
