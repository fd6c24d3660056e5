package com.obnoria.house.bean

/**
 * A house that pays property fees (getPropertyHouseList, picked in LifePayDetailActivity), or a line
 * of the payment record (propertyPayRecord).
 */
class PropertyBean {
    var id: String? = null

    //选择器显示的文字
    var pickerViewText: String? = null

    //缴费记录内容
    var content: String? = null

    /** The picker shows an item's text. */
    override fun toString(): String = pickerViewText ?: ""
}
