package com.obnoria.house.bean

import java.math.BigDecimal

/**
 * A property-fee house type of a village (getPropertyHouseTypeList), picked in LifePayDetailActivity.
 */
class HouseTypeBean {
    //房屋类型id
    var houseTypeId: String? = null

    //每平米物业费
    var priceArea: BigDecimal? = null

    //选择器显示的文字
    var pickerViewText: String? = null

    /** The picker shows an item's text. */
    override fun toString(): String = pickerViewText ?: ""
}
