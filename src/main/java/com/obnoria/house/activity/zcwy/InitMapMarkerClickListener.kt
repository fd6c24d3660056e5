/*
 * Opens HouseLocationActivity, with no extras, from the held activity whenever a map marker is
 * tapped, and reports the tap as handled.
 */
package com.obnoria.house.activity.zcwy

import android.content.Intent

import com.amap.api.maps.AMap
import com.amap.api.maps.model.Marker

class InitMapMarkerClickListener(private val activity: NewHouseDetailActivity) : AMap.OnMarkerClickListener {
    override fun onMarkerClick(marker: Marker?): Boolean {
        activity.startActivity(Intent(activity, HouseLocationActivity::class.java))
        return true
    }

}
