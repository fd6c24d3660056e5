package com.obnoria.house.bean

import java.io.Serializable
import java.math.BigDecimal

/**
 * A goods or service item as the lists, the detail, the cart and the idle-goods screens get it; also
 * one of its products (productList: one per spec combination) and a cart line. Travels in Bundles
 * (lists under "datas"). Money is BigDecimal.
 */
class CommodityBean : Serializable {
    //商品id（购物车里为产品id）
    var id: String? = null

    //商品id
    var goodsId: String? = null

    //产品id【货号】
    var productId: String? = null

    //购物车id
    var carId: String? = null

    //收藏对象id
    var objId: String = ""

    //类型 "2"服务，其他商品
    var type: String? = null

    //分类名
    var typeName: String? = null

    var name: String? = null

    //描述
    var description: String? = null

    //详情（html）
    var detail: String? = null

    //主图，逗号分隔
    var imgs: String? = null

    //图片（产品图、闲置图），逗号分隔
    var img: String? = null

    //轮播图，逗号分隔
    var banner: String? = null

    //价格
    var price: BigDecimal? = null

    //原价
    var priceOriginal: BigDecimal? = null
    var priceMin: BigDecimal? = null
    var priceMax: BigDecimal? = null
    var priceOriginalMin: BigDecimal? = null
    var priceOriginalMax: BigDecimal? = null

    //销售方式 0促销（按原价计） 1会员价 2预售/秒杀
    var saleType: Int? = null

    //满减金额
    var moneyFull: BigDecimal? = null

    //配送费
    var moneyDistribution: BigDecimal? = null

    //销量
    var salesNum: Int? = null
    var saleNum: Int? = null

    //库存（商品）
    var repertoryNum: Int? = null

    //库存（产品）
    var repertory: Int? = null

    //规格（商品的规格组，json：SpecBean{key, values} 列表）
    var norm: String? = null

    //规格（产品的规格值，json：SpecBean{key, value} 列表）
    var norms: String? = null

    //产品列表
    var productList: List<CommodityBean>? = null

    //选中的规格文字（本地）
    var buySpecName: String? = null

    //购买数量（本地）
    var buyNum: Int? = null

    //小计（下单时算出）
    var totalPrice: BigDecimal? = null

    //购物车数量
    var num: Int? = null

    //状态（闲置：0审核中 2审核失败）
    var state: Int? = null

    //审核失败原因
    var auditDescription: String? = null

    //删除标识 1已失效
    var delFlag: Int? = null

    //评论数
    var commentNum: String? = null

    var createTime: String? = null

    //店铺
    var shopId: String? = null
    var shopName: String? = null
    var shopNum: String? = null
    var logo: String? = null
    var address: String? = null
    var lat: Double? = null
    var lon: Double? = null
    var distance: BigDecimal? = null
    var score: Int? = null
    var scoreRatio: BigDecimal? = null
    var linkPhone: String? = null

    //发布人（闲置）
    var nickname: String? = null
    var headImg: String? = null
    var areaName: String? = null

    //推荐的闲置
    var assetDealVOList: List<CommodityBean>? = null

    /**
     * Read both as a property and as the Java-style isCollection(): 0 not collected, 1 or more
     * collected.
     */
    @get:JvmName("getIsCollection")
    @set:JvmName("setIsCollection")
    var isCollection: Int? = null

    fun isCollection(): Int? = isCollection

    /**
     * Read as isGoodsValid(): null or anything but 0 is a valid cart line.
     */
    @get:JvmName("getIsGoodsValid")
    @set:JvmName("setIsGoodsValid")
    var isGoodsValid: Int? = null

    fun isGoodsValid(): Int? = isGoodsValid

    /**
     * Read both as a property and as isValid(): 0 invalid, 1 valid.
     */
    @get:JvmName("getIsValid")
    @set:JvmName("setIsValid")
    var isValid: Int? = null

    fun isValid(): Int? = isValid
}
