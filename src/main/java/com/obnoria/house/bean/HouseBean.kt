package com.obnoria.house.bean

import java.io.Serializable
import java.math.BigDecimal

/**
 * A house listing: new house, second-hand house or rental (lists, details, the user's own listings
 * and collections), and a step of a house's time axis (houseTime, content). Travels in a Bundle
 * under "house".
 */
class HouseBean : Serializable {
    var id: String? = null

    //收藏对象id（收藏列表）
    var objId: String = ""

    //类型 0新房 1二手房 2出租（收藏列表）
    var type: Int? = null

    //收藏列表里的房源
    var houseApiVO: HouseBean? = null

    var name: String? = null
    var title: String? = null

    //图片，逗号分隔
    var img: String? = null
    var bannerImg: String? = null

    //房产证图片，逗号分隔
    var certImg: String? = null

    //描述、用途
    var description: String? = null

    //详情（html）
    var detail: String? = null

    //标签，逗号分隔
    var moreTags: String? = null

    //位置（区域）
    var position: String? = null

    //小区
    var village: String? = null

    //区域名
    var areaName: String? = null
    var address: String? = null

    //纬度、经度（文本）
    var lat: String? = null
    var lon: String? = null

    //均价
    var priceAverage: BigDecimal? = null

    //总价（万）
    var priceTotal: BigDecimal? = null

    //面积
    var area: String? = null

    //建面区间
    var min: String? = null
    var max: String? = null

    //户型
    var houseType: String? = null

    //开盘时间
    var opening: String? = null

    //销售状态 "0" 待售 "1" 在售 "2" 售罄
    var stateSale: String? = null

    //出租方式 1合租 其他整租
    var way: Int? = null

    //挂牌
    var listing: String? = null

    //朝向
    var direction: String? = null

    //楼层
    var floorLayer: String? = null
    var floorType: String? = null

    //电梯
    var lift: String? = null

    //装修
    var trim: String? = null

    //年代
    var year: String? = null

    //产权
    var powerProperties: String? = null

    //审核状态 0审核中 1通过 2未通过
    var state: Int? = null
    var auditDescription: String? = null

    var collectionNum: String? = null
    var messageNum: String? = null

    //时间轴
    var houseTime: String? = null
    var content: String? = null

    /**
     * Read both as a property and as isCollection(): 0 not collected, 1 or more collected.
     */
    @get:JvmName("getIsCollection")
    @set:JvmName("setIsCollection")
    var isCollection: Int? = null

    fun isCollection(): Int? = isCollection
}
