package com.obnoria.house.http

/**
 * Every member is a const val, so Kotlin inlines the literal at each use site. After changing a
 * value, every module that reads it must be recompiled to pick it up.
 */
object IHttpUrl {
    /**
     * The trailing slash is what lets the relative paths below be appended directly. This value is
     * also built into API_APP_UPDATE, so editing it moves that address too. The SHARE_ templates
     * spell out the same host and prefix literally, so they will not follow a change here.
     */
    const val BASEURL = "https://api.community.example/communityProperty/"
    /**
     * This is a different host and scheme from BASEURL. It also ends in a slash, so a relative
     * path appended to it gets exactly one separator.
     */
    const val OSS_URL = "http://static.community.example/web/"
    // 小区列表
    const val API_HOME_VILLAGE = "commonApi/getArea"
    // 小区保存
    const val API_HOME_VILLAGE_BIND = "homeApi/changeUserArea"
    // 首页数据
    const val API_HOME_DATA = "homeApi/findHome"
    // 我的信息
    const val API_USER_INFO = "userApi/auth/findUserInfo"
    // 验证码
    const val API_VALID_CODE = "userApi/getMsgCode"
    // 登录
    const val API_LOGIN = "userApi/login"
    // 修改个人信息
    const val API_UPDATE_INFO = "userApi/updateUserInfo"
    // 系统时间戳
    const val API_TIMESTAMP = "userApi/getCurSysTimestamp"
    // 新闻列表
    const val API_NEWS_AREA = "auth/bannerApi/getBannerList"
    // 分类列表
    const val API_CATEGORY_LIST = "commonApi/getConstantList"
    //分类列表2
    const val API_CATEGORY_LIST_2 = "auth/type/findTypeList"
    // 常量列表
    const val API_SYS_CODE = "commonApi/getCodeList"
    //OSS 秘钥
    const val API_OSS_STS = "commonsApi/getSTSInfo"
    // 开通区域
    const val API_OPEN_AREA_LIST = "commonApi/getRegionTreeList"
    //保存打开记录
    const val API_SAVE_OPEN_NUM = "auth/loginLogApi/openLog"
    // 物业动态
    const val API_PROPERTY_NEWS = "auth/articleApi/findArticleList"
    // 物业缴费类型列表
    const val API_PROPERTY_TYPE_LIST = "auth/propertyHouseApi/getPropertyHouseTypeList"
    // 物业缴费房屋列表
    const val API_PROPERTY_TYPE = "auth/propertyHouseApi/getPropertyHouseList"
    // 物业动态与公告详情
    const val API_PROPERTY_NEWS_DETAIL = "auth/articleApi/findArticleDetail"
    //物业缴费提交
    const val API_PROPERTY_PAY = "auth/indentPropertyApi/saveIndent"
    //物业缴费记录
    const val API_PROPERTY_RECORD = "auth/indentPropertyApi/getIndentList"
    //房屋走势
    const val API_HOUSE_TIME_AXIS = "auth/houseTimeApi/findListByLimit"
    //管家列表
    const val API_MANAGER_LIST = "auth/houseMasterApi/findListByLimit"
    //房屋详情
    const val API_HOUSE_DETAIL = "auth/HouseApi/getHouseDetail"
    //资产房屋详情
    const val API_HOUSE_DETAIL_2 = "auth/asseHouseApi/getAsseHouseDetail"
    //房屋晒选条件
    const val API_HOUSE_SCREEN = "commonApi/getScreenList"
    // 房屋晒选类型
    const val API_HOUSE_TYPE_LIST = "commonApi/getHouseTypeList"
    // 租售区域选择
    const val API_HOUSE_REGION = "commonApi/getRegionOptTreeList"
    //租售出租返回参数
    const val API_HOUSE_RENT_LIST = "commonApi/getRentList"
    // 房屋列表
    const val API_HOUSE_LIST = "auth/HouseApi/getHouseList"
    //资产房屋列表
    const val API_PUBLISH_HOUSE_RENT = "auth/asseHouseApi/getAsseHouseList"
    //旧房挂牌
    const val API_PUBLISH_OLD_HOUSE = "auth/asseHouseApi/changeAssetDeal"
    // 商品列表
    const val API_COMMODITY_LIST = "auth/goodsApi/getGoodsList"
    // 二手发布
    const val API_PUBLISH_IDLE = "auth/assetDealApi/changeAssetDeal"
    // 发布二手列表
    const val API_PUBLISH_IDLE_LIST = "auth/assetDealApi/getAssetDealList"
    // 二手删除
    const val API_PUBLISH_IDLE_DEL = "auth/assetDealApi/deleteAssetDeal"
    //二手交易详情
     const val API_PUBLISH_IDLE_DETAIL = "auth/assetDealApi/getAssetDealDetail"
    // 地址列表
    const val API_ADDRESS__LIST = "auth/addressApi/getAddressList"
    // 添加地址
    const val API_UPDATE_ADDRESS = "auth/addressApi/saveAddress"
    //地址删除
    const val API_ADDRESS__DEL = "auth/addressApi/deleteAddress"
    // 车辆列表
    const val API_CAR_LIST = "auth/carApi/getCarList"
    // 添加车辆
    const val API_ADD_CAR = "auth/carApi/saveCar"
    //更新车辆
    const val API_CAR_UPDATE = "auth/carApi/updateCar"
    //删除车辆
    const val API_CAR_DEL = "auth/carApi/deleteCar"
    //车辆积分列表
    const val API_INTEGRAL_CAR_LIST = "auth/carApi/getCarIntegralList"
    //积分记录列表
    const val API_INTEGRAL_BILL = "auth/flowLogApi/getFlowLogList"
    // 用户车辆数量
    const val API_CAR_NUM = "auth/carApi/countUserCarNum"
    // 订单列表
    const val API_ORDER_LIST = "auth/indentApi/getIndentList"
    // 订单详情
    const val API_ORDER_DETAIL = "auth/indentApi/getIndentDetail"
    // 创建订单
    const val API_CREATE_ORDER_1 = "auth/indentApi/saveIndent"
    // 创建车辆订单
    const val API_CREATE_ORDER_2 = "auth/indentApi/saveCarIndent"
    //支付
    const val API_ORDER_PAY = "auth/indentApi/payIndent"
    //取消订单
    const val API_ORDER_CANCEL = "auth/indentApi/cancelIndent"
    //消息列表
    const val API_MESSAGE_LIST = "auth/messageApi/findMessageList"
    //平台公告
    const val API_PLATFORM_MESSAGE_LIST = "auth/messageApi/findNoticeList"
    //消息个数
    const val API_MESSAGE_NUM = "auth/messageApi/findMessageListCount"
    //意见反馈详情
    const val API_FEEDBACK_DETAIL = "auth/feedbackApi/getFeedback"
    //意见反馈提交
    const val API_FEEDBACK = "auth/feedbackApi/saveFeedback"
    //评论列表
    const val API_EVALUATE_LIST = "auth/commentApi/getCommentList"
    //APP更新
    const val API_APP_UPDATE = "${BASEURL}commonApi/checkUpdate"
    //会员认证
    const val API_USER_AUTH = "auth/memberApi/saveMember"
    /**
     * This path has the same auth/memberApi/ prefix as API_USER_AUTH above. Like it, and unlike
     * API_APP_UPDATE, it is relative and needs BASEURL in front.
     */
    const val API_USER_AUTH_INFO = "auth/memberApi/getMemberInfo"

    //小区列表
    const val API_VILLAGE__LIST = "auth/areaApi/findAreaList"
    //发布的房源删除
    const val API_HOUSE_DEL = "auth/asseHouseApi/deleteAsseHouse"
    //申请退款
    const val API_APPLY_REFUND = "auth/indentApi/applyIndentAudit"
    //退款详情
    const val API_REFUND_DETAIL = "auth/indentApi/getIndentAuditDetail"
    //退款订单列表
    const val API_ORDER_REFUND_LIST = "auth/indentApi/getIndentRefundList"
    //收藏/取消收藏
    const val API_COLLECT = "auth/userCollectionApi/changeUserCollection"
    //收藏 房屋列表
    const val API_COLLECT_HOUSE_LIST = "auth/userCollectionApi/getUserCollectionHouseList"
    //收藏商品列表
    const val API_COLLECT_COMMODITY_LIST = "auth/userCollectionApi/getUserCollectionGoodsList"
    //收藏商家列表
    const val API_COLLECT_SELLER_LIST = "auth/userCollectionApi/getUserCollectionShopList"
    //收藏服务列表
    const val API_COLLECT_SERVER_LIST = "auth/userCollectionApi/getUserCollectionServiceList"
    //收藏二手列表
    const val API_COLLECT_DEAL = "auth/userCollectionApi/getUserCollectionAssetDealList"
    //商品详情
    const val API_COMMODITY_DETAIL = "auth/goodsApi/findGoodsDetail"
    //商家详情
    const val API_SELLER_DETAIL = "auth/shopApi/getShopDetail"
    //咨询记录保存
    const val API_CONSULT_SAVE = "auth/consultingLogApi/saveConsultingLog"
    //留言保存
    const val API_ADD_COMMENT = "auth/userLeaveApi/saveUserLeave"
    //留言列表
    const val API_COMMENT_LIST = "auth/userLeaveApi/findListByLimit"
    //评价保存
    const val API_COMMENT_SAVE = "auth/commentApi/saveComment"
    //商家列表
    const val API_SELLER_LIST = "auth/shopApi/getShopList"
    //分享房屋
    const val SHARE_HOUSE="https://api.community.example/communityProperty/share/#/house?id=%s"
    //分享商品
    const val SHARE_COMMODITY="https://api.community.example/communityProperty/share/#/?id=%s"
    //分享物业动态与公告
    const val SHARE_NEWS="https://api.community.example/communityProperty/share/#/head?id=%s"
}
