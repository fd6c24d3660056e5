/*
 * Shows a full-screen pager of zoomable images with a "current/total" counter, started at a chosen
 * picture. initData reads the "^^"-joined path list and the selected path from the intent extras,
 * fills imgListStr and finds the starting index. It then sets type: 1 shows those string paths,
 * and 0 falls back to the bundled default drawable list. The inner adapter, the page listener and
 * the counter all branch on type and count the same list, so type must be set before the adapter
 * is attached.
 */
package com.obnoria.module.activity

import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.blankj.utilcode.util.LogUtils
import com.github.chrisbanes.photoview.PhotoView
import com.obnoria.module.R
import com.obnoria.module.utils.ImageLoader
import com.obnoria.module.utils.MyBarUtils
import kotlinx.android.synthetic.main.activity_pic_preview.*

class PicPreviewActivity: BaseActivity(), View.OnClickListener {
    private var position: Int = 0
    private var imgPath = ""
    // Zero-based page to open; it stays 0 when the selected path matches no entry.
    private var index = 0
    // 1 means pages come from imgListStr, 0 means they come from imgList.
    private var type = 0//多图使用
    private var imgList = ArrayList<Int>()
    private var imgListStr = ArrayList<String>()
    // One-element fallback list of drawable ids, copied into imgList only when no selected path
    // was given.
    private val imgs = arrayListOf(R.drawable.bg_img_def)

    override fun layoutID() = R.layout.activity_pic_preview

    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.btnBack-> finish()
        }
    }

    override fun initView() {
        MyBarUtils.setTitleFL(this@PicPreviewActivity, false, titleView)

    }

    override fun initData() {
        if (intent.extras != null) {
            // When extras exist, both "img" and "imgs" must be present, because a missing key
            // returns null and the !! throws.
            imgPath = intent.extras?.getString("img")!!
            val imgs = intent.extras?.getString("imgs")!!//【.jpg】^^【sdfs....】^^【1.png】
            // getInt yields 0 for a missing key; the pager start is taken from index, not from
            // this value.
            position = intent.extras?.getInt("position")!!
            if (!TextUtils.isEmpty(imgs)) {
                LogUtils.e("+图片==$imgs")
                val split = imgs.split("^^")
                // Drops the segment before the first separator, so "x^^a^^b" yields ["a", "b"],
                // and a string without "^^" yields an empty list.
                val nList = split.subList(1, split.size)
                for (i in nList.indices) {
                    if (!TextUtils.isEmpty(nList[i])) {
                        if (imgPath == nList[i])
                            // Counts positions in imgListStr, empty entries skipped; if imgPath occurs
                            // twice, the last match wins.
                            index = imgListStr.size
                        imgListStr.add(nList[i])
                    } else {
                        LogUtils.e("===图片为空")
                    }
                }
            }
        }
        // The mode depends only on imgPath. A non-empty path selects type 1 even if no entry
        // matched it, which leaves index at 0.
        if (!TextUtils.isEmpty(imgPath)) {
            type = 1
        } else {
            type = 0
            // The local imgs string from the block above is out of scope here, so this adds the
            // drawable field.
            imgList.addAll(imgs)
        }
        LogUtils.e("+==接受的图片==${imgListStr.size},$index")
        // getCount reads the list chosen by type, so type and the lists have to be filled before
        // this assignment.
        vPagerPics.adapter = myPagerApdapter()
        vPagerPics.currentItem = index
        if (type == 1) {
            tvNum.text = "${index + 1}/${imgListStr.size}"
        } else {
            tvNum.text = "${index + 1}/${imgList.size}"
        }
        vPagerPics.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                if (type == 1) {
                    tvNum.text = "${position + 1}/${imgListStr.size}"
                } else {
                    tvNum.text = "${position + 1}/${imgList.size}"
                }
            }

        })

        titleView.btnBack.setOnClickListener(this)
    }

    // Each page is a new PhotoView added to the container and returned as its key;
    // isViewFromObject compares against that same view, and destroyItem removes it.
    inner class myPagerApdapter : PagerAdapter() {
        override fun isViewFromObject(view: View, `object`: Any) =
            view == `object`

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val iv = PhotoView(container.context)
            if (type == 0) {
                ImageLoader.showImage(this@PicPreviewActivity, imgList[position], iv)
            } else {
                ImageLoader.showImage2(
                    this@PicPreviewActivity,
                    imgListStr[position],
                    R.drawable.bg_img_def,
                    iv
                )
            }
            container.addView(iv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            return iv
        }

        override fun getCount(): Int {
            return if (type == 0) {
                imgList.size
            } else {
                imgListStr.size
            }
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }
    }

}
