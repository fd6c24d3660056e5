package com.obnoria.house.bean

import java.io.Serializable

/**
 * A delivery address (auth/addressApi), a village (auth/areaApi/findAreaList, getHomeVillage) or the
 * device's location that MainActivity posts on EventBus. Travels in Bundles under "address" and
 * "data".
 */
class AddressBean : Serializable {
    //地址id or 小区id
    var id: String? = null

    //小区名
    var name: String? = null

    //事件类型（EventBus）：1 重新定位 2 选择了小区；定位结果不设
    var type: Int? = null

    //联系人
    var linkMan: String? = null

    //联系电话（服务器字段名如此）
    var linkPnone: String? = null

    //省
    var province: String? = null

    //市
    var city: String? = null

    //区
    var region: String? = null

    //详细地址
    var address: String? = null

    var provinceId: String? = null
    var cityId: String? = null
    var regionId: String? = null

    //小区id
    var areaId: String? = null

    //小区名（服务器字段名如此）
    var areaNme: String? = null

    //纬度、经度（文本）
    var lat: String? = null
    var lon: String? = null

    // The village pickers (SelectUtils.showSingle3) show an item's toString().
    override fun toString(): String = name ?: ""
}
