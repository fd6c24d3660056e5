package com.obnoria.house.bean

import java.io.Serializable
import java.math.BigDecimal
import java.util.HashMap

/**
 * A seller (shop or service shop): in the search and collection lists, the seller detail, and as a
 * cart group or an order group (its goods in sonEntityList, the ticked ones in selectMap, the ones
 * going to checkout in selectList). Travels in Bundles under "seller" and, as a list, "datas".
 */
class SellerBean : Serializable {
    //店铺id
    var id: String? = null

    //收藏对象id（收藏列表）
    var objId: String = ""

    var name: String? = null

    //店铺名（购物车）
    var shopName: String? = null

    //类型 2 服务店铺，其他 商铺
    var type: Int? = null

    var logo: String? = null

    //图片，逗号分隔
    var imgs: String? = null

    //轮播图，逗号分隔
    var banner: String? = null

    //评分（0-10）
    var score: Int? = null

    //好评率（%）
    var scoreRatio: BigDecimal? = null

    //收藏 0否 1及以上是
    var isCollection: Int? = null

    var address: String? = null
    var lat: Double? = null
    var lon: Double? = null

    //距离（米）
    var distance: BigDecimal? = null

    //店铺商品
    var goodsList: ArrayList<CommodityBean>? = null

    //购物车：店铺下的商品
    var sonEntityList: ArrayList<CommodityBean>? = null

    //购物车：选中的商品，键为 productId（或位置）
    var selectMap: HashMap<String, CommodityBean> = HashMap()

    //下单：结算的商品
    var selectList: List<CommodityBean>? = null

    //下单：直接购买的商品id
    var commodityId: String? = null

    //销售方式 0促销（按原价计） 1会员价 2预售/秒杀
    var saleType: Int? = null

    //满减金额
    var moneyFull: BigDecimal? = null

    //配送费
    var moneyDistribution: BigDecimal? = null

    //下单：件数、合计
    var totalNum: Int? = null
    var totalPrice: BigDecimal? = null
}
