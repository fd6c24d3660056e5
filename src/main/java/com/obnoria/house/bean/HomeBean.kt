/*
 * Carries the home screen data: message count, current city, three banner lists, enabled
 * categories and two commodity lists, all nullable and starting null.
 */
package com.obnoria.house.bean

import java.util.List

class HomeBean {

    //消息数量
    var messageNum: String? = null

    //当前城市
    var area: AddressBean? = null

    //轮播图（顶部）
    var bannerListTop: List<BanBean>? = null

    //轮播图（广告）
    var bannerListAdvertis: List<BanBean>? = null

    //轮播图（地区专享）
    var bannerListArea: List<BanBean>? = null

    //启用分类
    var typeList: List<CategoryBean>? = null

    //商品列表（实惠）
    var goodsListValue: List<CommodityBean>? = null

    //商品列表（限时购）
    var goodsListTime: List<CommodityBean>? = null
}
