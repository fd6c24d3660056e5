/*
 * Shows image strings as square thumbnails, each about a third of the screen width; an empty
 * string marks an add slot, which is drawn with a placeholder. Taps go to one OnCallback through
 * the shared otherBean. Its x gives the action (1 for the add slot, 2 for an image when maxPics is
 * above 0, 3 for the close button) and its y gives the position. When maxPics is 0, tapping an
 * image opens PreviewPicActivity instead. mWid is read only while a holder is being built.
 */
package com.obnoria.module.adapter

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.SizeUtils
import com.makeramen.roundedimageview.RoundedImageView
import com.obnoria.module.R
import com.obnoria.module.activity.PreviewPicActivity
import com.obnoria.module.bean.OtherBean
import com.obnoria.module.callback.OnCallback
import com.obnoria.module.utils.AppUtils
import com.obnoria.module.utils.ImageLoader

class ImageListAdapter(c: Context, l: List<String>) : RecyclerView.Adapter<ImageListAdapter.ViewHolder>() {

    private var context: Context = c
    private var list: List<String> = l

    /**
     * When no listener is set, taps on the add slot, on an image and on the close button all do
     * nothing.
     */
    private var onItemClickListener: OnCallback<OtherBean>? = null

    fun setOnItemClickListener(onItemClickListener: OnCallback<OtherBean>?) { this.onItemClickListener = onItemClickListener }
    /**
     * One instance is reused for every click, so a listener that keeps the reference sees its x
     * and y overwritten by later taps.
     */
    var otherBean = OtherBean()

    constructor(c: Context, l: List<String>, max: Int) : this(c, l) {
        maxPics = max
        isDelShow = true
    }

    constructor(c: Context, l: List<String>, max: Int, isShow: Boolean) : this(c, l) {
        maxPics = max
        isDelShow = isShow
    }

    constructor(c: Context, l: List<String>, isShow: Boolean) : this(c, l) {
        isDelShow = isShow
    }

    constructor(c: Context, l: List<String>, isShow: Boolean, wid: Int) : this(c, l) {
        isDelShow = isShow
        mWid = wid
    }

    constructor(c: Context, l: List<String>, max: Int, isShow: Boolean, wid: Int) : this(c, l) {
        maxPics = max
        isDelShow = isShow
        mWid = wid
    }


    /**
     * When this is above 0, tapping a loaded image reports x=2 instead of opening the preview.
     */
    var maxPics = 0

    var isDelShow = false
    /**
     * Pixels taken off the screen width before it is split into three columns in ViewHolder; 0
     * uses the full width.
     */
    private var mWid = 0


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        //加载布局并且实例化 ViewHolder
        val view = LayoutInflater.from(context).inflate(R.layout.view_image_list, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        ImageLoader.showImage(context, list[position], holder.imgCover)
        // The placeholder replaces the load just above, and INVISIBLE hides the close button while
        // keeping its layout space.
        if (TextUtils.isEmpty(list[position])) {
            ImageLoader.showImage(context, R.drawable.icon_tjtp, holder.imgCover)
            holder.imgClose.visibility = View.INVISIBLE
            // position is captured at bind time, so y reports the index as it was at the last
            // bind.
            holder.linImg.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    otherBean.x = 1
                    otherBean.y = position
                    onItemClickListener?.callback(otherBean)
                }
            })
        } else {
            if (isDelShow) {
                holder.imgClose.visibility = View.VISIBLE
            } else {
                holder.imgClose.visibility = View.INVISIBLE
            }

            ImageLoader.showImage(context, list[position], holder.imgCover)
            holder.linImg.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    if (maxPics > 0) {
                        otherBean.x = 2
                        otherBean.y = position
                        onItemClickListener?.callback(otherBean)
                    } else {
                        // The preview gets the tapped position as index and, as path, whatever
                        // AppUtils.splitImg builds from the whole list.
                        context.startActivity(Intent(context, PreviewPicActivity::class.java)
                                .putExtra("index", position)
                                .putExtra("path", AppUtils.splitImg(list))
                        )
                    }
                }
            })
            holder.imgClose.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    otherBean.x = 3
                    otherBean.y = position
                    onItemClickListener?.callback(otherBean)
                }
            })
        }


    }

    inner class ViewHolder(val item: View) : RecyclerView.ViewHolder(item) {
        val flImg = item.findViewById<FrameLayout>(R.id.flImg)
        val linImg = item.findViewById<LinearLayout>(R.id.linImg)
        val imgCover = item.findViewById<RoundedImageView>(R.id.imgCover)
        val imgClose = item.findViewById<ImageView>(R.id.imgClose)
        val tvNum = item.findViewById<TextView>(R.id.tvNum)

        /**
         * Runs once per holder, so sizes follow mWid and the screen width at creation, not at
         * bind.
         */
        init {
            val dp5 = SizeUtils.dp2px(10f)
            val dp3 = SizeUtils.dp2px(5f)

            if (mWid > 0) {
                // Example: screen 1080 px, mWid 120, density 3 gives (1080 - 120) / 3 - 60 = 260
                // px square, plus 30 px margins on each side.
                val params = FrameLayout.LayoutParams((ScreenUtils.getScreenWidth() - mWid + 0) / 3 - SizeUtils.dp2px(20f), (ScreenUtils.getScreenWidth() - mWid + 0) / 3 - SizeUtils.dp2px(20f))
                params.setMargins(dp5, dp5, dp5, dp5)
                imgCover.layoutParams = params
            } else {
                // With density 3 on a 1080 px screen: 360 - 60 = 300 px, and 30 px margins on each
                // side fill exactly one third of the width.
                val params = FrameLayout.LayoutParams(ScreenUtils.getScreenWidth() / 3 - SizeUtils.dp2px(20f), ScreenUtils.getScreenWidth() / 3 - SizeUtils.dp2px(20f))
                params.setMargins(dp5, dp5, dp5, dp5)
                imgCover.layoutParams = params
            }

            val closeParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
            closeParams.gravity = Gravity.RIGHT
            imgClose.layoutParams = closeParams
            imgClose.setPadding(dp3, dp3, dp3, dp3)
        }
    }
}
