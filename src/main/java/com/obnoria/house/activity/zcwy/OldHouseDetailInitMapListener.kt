/*
 * Opens HouseLocationActivity without extras when a map marker is tapped, and returns true so the
 * click is consumed.
 */
package com.obnoria.house.activity.zcwy

import android.content.Intent
import com.amap.api.maps.AMap
import com.amap.api.maps.model.Marker

class OldHouseDetailInitMapListener(var activity: OldHouseDetailActivity) : AMap.OnMarkerClickListener
{
	override fun onMarkerClick(p0: Marker?): Boolean
	{
		activity.startActivity(Intent(activity, HouseLocationActivity::class.java))
		return true
	}

}
