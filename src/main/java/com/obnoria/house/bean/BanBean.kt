package com.obnoria.house.bean

/**
 * A banner or notice on the home page (HomeBean.bannerListTop / bannerListAdvertis /
 * bannerListArea).
 */
class BanBean {
    //图片
    var img: String? = null

    //跳转内容：商品、商家的id，或公告、网页的内容
    var content: String? = null

    //跳转方式 1、2 商品详情 3 商家详情 4、6 网页
    var skipWay: Int? = null
}
