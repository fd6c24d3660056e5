package com.obnoria.house.bean

/**
 * A review: read from the comment lists, and written by EvaluateActivity, which sends a list of them
 * to saveComment (the first for the seller, then one per goods line). EvaluateActivity uses the
 * Java-style getContent/setContent/setGrade/setImgs as well as the properties.
 */
class EvaluateBean {
    //评价对象id（商品、服务或店铺）
    var objId: String? = null

    //评价对象类型 0商品 1服务 2店铺
    var objType: Int? = null

    //订单id
    var indentId: String? = null

    //子订单id
    var indentSonId: String? = null

    //评分（0-10）
    @set:JvmName("grade")
    var grade: Float? = null

    //评价内容
    @get:JvmName("content")
    @set:JvmName("content")
    var content: String? = null

    //图片，逗号分隔
    @set:JvmName("imgs")
    var imgs: String? = null

    //评价人
    var nickname: String? = null
    var headImg: String? = null

    //规格
    var norms: String? = null

    var createTime: String? = null

    fun getContent(): String? = content

    fun setContent(content: String?) {
        this.content = content
    }

    fun setGrade(grade: Float?) {
        this.grade = grade
    }

    fun setImgs(imgs: String?) {
        this.imgs = imgs
    }
}
