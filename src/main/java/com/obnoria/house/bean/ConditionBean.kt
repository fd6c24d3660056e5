package com.obnoria.house.bean

import java.util.ArrayList

/**
 * A house filter option: a price or rent range (getHouseRentList), a house shape or renting way
 * (getHouseTypeList), a filter group with its tags (getHouseScreen), or a sort entry the popups make
 * themselves. "不限" in id means no limit.
 */
class ConditionBean {
    var id: String? = null

    //分组名
    var name: String? = null

    //类型名（房型、出租方式的标签文字）
    var type: String? = null

    //价格区间文字，如 "100-200"
    var price: String? = null

    //单位
    var unit: String? = null

    //价格类型 1 单价 2 总价（弹窗选择时写入）
    var priceType: Int? = null

    //分组下的标签
    var sonEntityList: ArrayList<TypeBean>? = null
}
