/*
 * Integer command codes; UPDATE_CAR (101) is matched against MessageBean.type in CarShopFragment.
 */
package com.obnoria.house.conf

object ActionCmd {
    const val UPDATE_CAR_NUM = 100
    const val UPDATE_CAR = 101

    const val EVENT_ACTION_1 = 200
    const val EVENT_ACTION_2 = 201
    const val EVENT_ACTION_3 = 202
}
