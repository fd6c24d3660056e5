package com.obnoria.house.bean

import java.io.Serializable
import java.math.BigDecimal

/**
 * A line of an order (OrderBean.indentSonList / goodsList) and its refund. Travels in a Bundle under
 * "commodity".
 */
class OrderDataBean : Serializable {
    //子订单id
    var id: String? = null

    //订单id
    var indentId: String? = null

    //商品id
    var goodsId: String? = null

    //商品名称
    var goodsName: String? = null

    //商品图片，逗号分隔
    var goodsImg: String? = null

    //规格（json：SpecBean{key, value} 列表）
    var norms: String? = null

    //单价
    var price: BigDecimal? = null

    //数量
    var number: Int? = null
    var num: Int? = null

    //小计
    var subtotal: BigDecimal? = null

    //退款
    var refundId: String? = null

    //退款金额
    var money: BigDecimal? = null

    //退款原因
    var type: String? = null

    //退款说明
    var description: String? = null

    //退款图片，逗号分隔
    var imgs: String? = null

    //退款审核状态
    var auditState: Int? = null

    //审核失败原因
    var auditDescription: String? = null

    var createTime: String? = null
}
