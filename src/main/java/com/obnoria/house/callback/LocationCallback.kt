/*
 * Contract for starting location and receiving AMap location results, which may be null.
 */
package com.obnoria.house.callback

import com.amap.api.location.AMapLocation

interface LocationCallback {
    fun startLocation()
    fun locationListener(location: AMapLocation?)
}
