package com.obnoria.house.bean

/**
 * A line of the points bill (auth/integralApi list).
 */
class IntegralBean {
    //说明
    var remarks: String? = null
}
