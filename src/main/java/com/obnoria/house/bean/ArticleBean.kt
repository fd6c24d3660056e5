package com.obnoria.house.bean

/**
 * A property news article (auth/propertyNewsApi list and detail).
 */
class ArticleBean {
    var id: String? = null

    //标题
    var title: String? = null

    //图片，逗号分隔
    var img: String? = null

    //详情（html）
    var detail: String? = null

    //浏览数
    var browseNum: String? = null

    //评论数
    var commentNum: String? = null

    var createTime: String? = null
}
