package com.obnoria.house.bean

import java.io.Serializable
import java.math.BigDecimal
import java.util.ArrayList

/**
 * Every field is nullable, so readers must null-check before use. Money fields are BigDecimal to
 * avoid binary rounding on amounts.
 */
open class OrderBean:Serializable {
    var id//订单ID
            : String? = null
    var userId//用户的ID or 用户id
            : String? = null
    var indentId//父订单ID
            : String? = null
    var shopUserId//店铺用户id or 店铺管理员的ID
            : String? = null
    var indentNum//单号
            : String? = null
    var createTime//购买时间『下单时间』
            : String? = null
    var sendTime//发货时间
            : String? = null
    var buyTime//支付时间
            : String? = null
    var receiveTime//收货时间
            : String? = null
    var completeTime//完成时间
            : String? = null
    var address//用户地址 or 收货地址
            : String? = null
    var linkMan//收货人 or 联系人
            : String? = null
    var linkPhone//联系手机
            : String? = null
    var price//进货价格
            : BigDecimal? = null

    var number//数量
            : Int? = null

    var subtotal//总价
            : BigDecimal? = null

    /**
     * State codes are Int here, but shopDelFlag, clientDelFlag and type are String codes, so
     * compare those with strings such as "0".
     */
    var state//0待付款 1出货 2发货 3待收货 4待评价 5已完成
            : Int? = null

    var isEnd//是否统计完成 0否 1是
            : Int? = null
    var moneyCommission//用户获得佣金
            : BigDecimal? = null
    var ratioCommission//佣金比率
            : BigDecimal? = null
    var distributionMoney//用户获得配货费
            : BigDecimal? = null
    var totalMoney//【合计】
            : BigDecimal? = null
    var payMoney//用户实际支付金额 or 用户支付金额
            : BigDecimal? = null

    var batch//区分单次订单
            : String? = null
    var payType//支付方式
            : String? = null
    var payTradeNo//交易号
            : String? = null
    var payState//支付状态 0未支付 1已支付
            : Int? = null
    var goodsId//商品ID
            : String? = null
    var logo//店铺logo
            : String? = null
    var leaveMsg//留言
            : String? = null
    var shopName//店铺名
            : String? = null
    /**
     * regionId and areaId are separate fields with the same description; neither is derived from
     * the other.
     */
    var regionId//地区id
            : String? = null
    var areaId//地区id
            : String? = null
    var shopDelFlag//店铺状态 0启用 1禁用 2删除
            : String? = null
    var clientDelFlag//用户状态 0 1删除
            : String? = null
    var goodsName//商品名称
            : String? = null
    var goodsImg//商品主图 or 商品图片
            : String? = null
    var norms//规格 or 规格
            : String? = null
    var productId//产品id【货号】
            : String? = null
    var type//订单标识 类型（订单类型 类型 1:正常采购 2低价 3满减 4积分兑换 5优惠券 6库存转让 7直推 8配货） （后台用）
            : String? = null

    var auditState//提现业务审核
            : Int? = null


    /**
     * Both lists hold OrderDataBean and are ArrayList, not an interface type.
     */
    var indentSonList: ArrayList<OrderDataBean>? = null

    //商品列表


    var goodsList: ArrayList<OrderDataBean>? = null
}
