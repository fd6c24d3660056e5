package com.obnoria.house.bean

import java.io.Serializable

/**
 * A goods category (HomeBean.typeList, categoryList2), or a local entry of the property and life-pay
 * grids, which set name and imgLocal themselves. Travels in a Bundle under "cate".
 */
class CategoryBean : Serializable {
    var id: String? = null

    //上级分类id
    var upId: String? = null

    var areaId: String? = null

    var name: String? = null

    //图标
    var img: String? = null

    //本地图标（drawable 资源 id），不来自服务器
    var imgLocal: Int? = null

    //类型（数字文本）
    var type: String? = null

    //入口：4 闲置置换 7 购物车 8 生活缴费，其他为分类商品
    var sort: Int? = null
}
