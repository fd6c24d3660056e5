/*
 * Click listener that animates an image from the given add button to the activity's flCar view
 * using AnimManager. The image comes from the activity's testUrls at position modulo 3, so
 * positions 0, 3 and 6 share one image.
 */
package com.obnoria.house.activity.commodity

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.obnoria.house.R
import com.obnoria.house.utils.AnimManager

class CategoryAnimClickListener : View.OnClickListener {

    private var activity: CategoryActivity
    private var imgAdd: ImageView
    private var position = 0

    constructor(activity: CategoryActivity, imgAdd: ImageView, position: Int) {
        this.activity = activity
        this.imgAdd = imgAdd
        this.position = position
    }

    override fun onClick(v: View?) {
        AnimManager.Builder()
                .with(activity)
                .startView(imgAdd)
                .endView(activity.findViewById<FrameLayout>(R.id.flCar))
                .imageUrl(activity.testUrls[position % 3])
                .build()
                .startAnim()
    }

}
