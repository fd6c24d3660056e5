package com.obnoria.house.bean

import java.io.Serializable

/**
 * A message (system, order, verify, village news, platform notice), a feedback with its reply, or
 * the unread counts (getMessageNum). Travels in a Bundle under "data".
 */
class MsgBean : Serializable {
    //关联对象id（订单、房源、商品、反馈等）
    var objId: String? = null

    var title: String? = null
    var content: String? = null

    //详情（html）
    var detail: String? = null
    var img: String? = null

    //图片，逗号分隔
    var imgs: String? = null
    var createTime: String? = null

    //消息子类型
    var typeSon: Int? = null

    //审核类消息的状态
    var typeState: Int? = null
    var typeRealState: Int? = null

    //反馈
    var name: String? = null
    var linkPhone: String? = null
    var backContent: String? = null

    //未读数量
    var systemNum: Int? = null
    var indentNum: Int? = null
    var auditNum: Int? = null
    var noticeNum: Int? = null
}
