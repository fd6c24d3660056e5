/*
 * Declares the app's REST endpoints for Retrofit, which IHttpManager turns into the implementation
 * its request methods return. Each relative path is resolved against the base URL that
 * IHttpManager configures. Arguments travel as URL query parameters, form-encoded fields or, in
 * saveComment, a JSON body. Gson parses every response into a ResultBean holding a single item, a
 * plain list or a paged BaseBean. RxJava2CallAdapterFactory.create() makes each call a cold
 * Observable: nothing is sent until it is subscribed, the request runs on the subscribing thread,
 * and a non-2xx status arrives as an HttpException error.
 */
package com.obnoria.house.http

import com.obnoria.house.bean.AddressBean
import com.obnoria.house.bean.ArticleBean
import com.obnoria.house.bean.CategoryBean
import com.obnoria.house.bean.CommodityBean
import com.obnoria.house.bean.ConditionBean
import com.obnoria.house.bean.EvaluateBean
import com.obnoria.house.bean.HomeBean
import com.obnoria.house.bean.HouseBean
import com.obnoria.house.bean.HouseTypeBean
import com.obnoria.house.bean.IntegralBean
import com.obnoria.house.bean.MsgBean
import com.obnoria.house.bean.OrderBean
import com.obnoria.house.bean.OrderDataBean
import com.obnoria.house.bean.PropertyBean
import com.obnoria.house.bean.SellerBean
import com.obnoria.house.bean.SysBean
import com.obnoria.house.bean.UserBean
import com.obnoria.module.bean.AreaBean
import com.obnoria.module.bean.BaseBean
import com.obnoria.module.bean.OssBean
import com.obnoria.module.bean.PayBean
import com.obnoria.module.bean.ResultBean
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.QueryMap

/**
 * http接口
 */
interface IHttpService {
    @FormUrlEncoded
    @POST("userApi/login")
    fun login(@Field("account") account: String,
              @Field("msgCode") msgCode: String): Observable<ResultBean<UserBean>>

    /**
     * Takes no arguments and returns a plain list with no BaseBean page wrapper, unlike the paged
     * calls.
     */
    @GET("commonApi/getRegionTreeList")
    fun getOpenAreaList(): Observable<ResultBean<List<AreaBean>>>

    @GET("auth/areaApi/findAreaList")
    fun getOpenVillageList(
            @Query("regionId") regionId: String?
    ): Observable<ResultBean<BaseBean<AddressBean>>>

    /**
     * Every map entry becomes one form field, so the caller decides which keys are sent; an empty
     * map posts an empty form.
     */
    @FormUrlEncoded
    @POST("homeApi/findHome")
    fun homeData(@FieldMap map: HashMap<String, String>): Observable<ResultBean<HomeBean>>

    /**
     * Coordinates are passed as strings, and a null lat or lon is simply left out of the query
     * string.
     */
    @GET("commonApi/getArea")
    fun getHomeVillage(@Query("lat") lat: String?,
                       @Query("lon") lon: String?
    ): Observable<ResultBean<AddressBean>>

    @GET("auth/propertyHouseApi/getPropertyHouseTypeList")
    fun getPropertyTypeList(
            @Query("areaId") areaId: String
    ): Observable<ResultBean<List<HouseTypeBean>>>

    @GET("auth/propertyHouseApi/getPropertyHouseList")
    fun getPropertyList(
            @QueryMap map: HashMap<String, String>
    ): Observable<ResultBean<BaseBean<PropertyBean>>>

    @FormUrlEncoded
    @POST("auth/indentPropertyApi/saveIndent")
    fun propertyPay(@FieldMap map: HashMap<String, String>): Observable<ResultBean<BaseBean<PayBean>>>

    /**
     * pageNum and pageSize are strings and reach the server unchanged, with no numeric check on
     * the client; the other paged calls follow the same pattern.
     */
    @GET("auth/indentPropertyApi/getIndentList")
    fun propertyPayRecord(@Query("pageNum") pageNum: String,
                          @Query("pageSize") pageSize: String
    ): Observable<ResultBean<BaseBean<PropertyBean>>>

    /**
     * Both account and secret are non-null, so both parameters are always present in the URL.
     */
    @GET("userApi/getMsgCode")
    fun getValidCode(
            @Query("account") account: String,
            @Query("secret") secret: String
    ): Observable<ResultBean<MsgBean>>

    /**
     * The phone value travels in the URL query string, and the result comes back as a plain String
     * inside ResultBean.
     */
    @GET("userApi/getCurSysTimestamp")
    fun getSysTimestamp(@Query("phone") phone: String): Observable<ResultBean<String>>

    @GET("auth/asseHouseApi/getAsseHouseList")
    fun getRentHouseList(@Query("type") type: String,
                         @Query("pageNum") pageNum: String,
                         @Query("pageSize") pageSize: String
    ): Observable<ResultBean<BaseBean<HouseBean>>>

    @GET("auth/HouseApi/getHouseList")
    fun getHouseList(@QueryMap map: HashMap<String, String>): Observable<ResultBean<BaseBean<HouseBean>>>

    @GET("commonApi/getScreenList")
    fun getHouseScreen(
            @Query("of") of: String
    ): Observable<ResultBean<List<ConditionBean>>>

    @GET("commonApi/getHouseTypeList")
    fun getHouseTypeList(
            @Query("of") of: String
    ): Observable<ResultBean<List<ConditionBean>>>

    /**
     * type is nullable and is omitted from the URL when null, while of is always sent.
     */
    @GET("commonApi/getRentList")
    fun getHouseRentList(
            @Query("of") of: String,
            @Query("type") type: String?
    ): Observable<ResultBean<List<ConditionBean>>>

    /**
     * A null city sends the request with no city parameter.
     */
    @GET("commonApi/getRegionOptTreeList")
    fun getHouseRegion(
            @Query("city") city: String?
    ): Observable<ResultBean<List<AreaBean>>>

    /**
     * Queries by upId against auth/type/findTypeList; categoryList below returns the same
     * CategoryBean list type but queries commonApi/getConstantList by type.
     */
    @GET("auth/type/findTypeList")
    fun categoryList2(
            @Query("upId") upId: String
    ): Observable<ResultBean<List<CategoryBean>>>

    @GET("auth/assetDealApi/getAssetDealDetail")
    fun myIdleDetail(
            @Query("id") id: String
    ): Observable<ResultBean<CommodityBean>>

    @GET("auth/assetDealApi/getAssetDealList")
    fun myIdleList(
            @Query("userId") userId: String?,
            @Query("pageNum") pageNum: String,
            @Query("pageSize") pageSize: String
    ): Observable<ResultBean<BaseBean<CommodityBean>>>

    /**
     * id and fkId are each nullable and omitted when null; getHouseDetail2 below reads from a
     * different path and requires its id.
     */
    @GET("auth/HouseApi/getHouseDetail")
    fun getHouseDetail(
            @Query("id") id: String?,
            @Query("fkId") fkId: String?
    ): Observable<ResultBean<HouseBean>>

    /**
     * Returns the list wrapped in a paged BaseBean, although no paging parameters are sent.
     */
    @GET("auth/houseMasterApi/findListByLimit")
    fun getManagerList(
            @Query("houseId") houseId: String
    ): Observable<ResultBean<BaseBean<UserBean>>>

    @GET("auth/asseHouseApi/getAsseHouseDetail")
    fun getHouseDetail2(
            @Query("id") id: String
    ): Observable<ResultBean<HouseBean>>

    @GET("auth/houseTimeApi/findListByLimit")
    fun getHouseTimeAxis(
            @Query("houseId") houseId: String,
            @Query("pageNum") pageNum: String,
            @Query("pageSize") pageSize: String
    ): Observable<ResultBean<BaseBean<HouseBean>>>

    @GET("commonsApi/getSTSInfo")
    fun getOssInfo(): Observable<ResultBean<OssBean>>

    /**
     * This overload and the next post to the same path: this one sends whatever keys the map
     * holds, the next always sends exactly id, title, address and type.
     */
    @FormUrlEncoded
    @POST("auth/asseHouseApi/changeAssetDeal")
    fun publishOldHouse(@FieldMap map: HashMap<String, String>): Observable<ResultBean<String>>

    @FormUrlEncoded
    @POST("auth/asseHouseApi/changeAssetDeal")
    fun publishOldHouse(@Field("id") id: String,
                        @Field("title") title: String,
                        @Field("address") address: String,
                        @Field("type") type: String): Observable<ResultBean<String>>

    /**
     * The path differs from publishOldHouse only in its assetDealApi segment.
     */
    @FormUrlEncoded
    @POST("auth/assetDealApi/changeAssetDeal")
    fun publishIdle(@FieldMap map: HashMap<String, String>): Observable<ResultBean<String>>

    /**
     * Reads from the banner endpoint, filtered by areaId and position, with paging.
     */
    @GET("auth/bannerApi/getBannerList")
    fun getAreaNews(@Query("areaId") areaId: String,
                    @Query("position") position: String,
                    @Query("pageNum") pageNum: String,
                    @Query("pageSize") pageSize: String
    ): Observable<ResultBean<BaseBean<MsgBean>>>

    /**
     * The objId and objType pair names the target object; publishComment and getCommentList take
     * the same pair.
     */
    @FormUrlEncoded
    @POST("auth/userCollectionApi/changeUserCollection")
    fun collect(@Field("objId") objId: String,
                @Field("objType") objType: String
    ): Observable<ResultBean<String>>

    @FormUrlEncoded
    @POST("auth/userLeaveApi/saveUserLeave")
    fun publishComment(@Field("objId") objId: String,
                       @Field("objType") objType: String,
                       @Field("content") content: String
    ): Observable<ResultBean<String>>

    /**
     * Takes the same four parameters as getEvaluateList below, but reads from userLeaveApi instead
     * of commentApi; both return EvaluateBean pages.
     */
    @GET("auth/userLeaveApi/findListByLimit")
    fun getCommentList(@Query("objId") objId: String,
                       @Query("objType") objType: String,
                       @Query("pageNum") pageNum: String,
                       @Query("pageSize") pageSize: String
    ): Observable<ResultBean<BaseBean<EvaluateBean>>>

    /**
     * This and the four calls after it send paging as form fields in a POST body, not in the query
     * string like the other paged calls.
     */
    @FormUrlEncoded
    @POST("auth/userCollectionApi/getUserCollectionServiceList")
    fun collectServerList(@Field("pageNum") pageNum: String,
                          @Field("pageSize") pageSize: String
    ): Observable<ResultBean<BaseBean<CommodityBean>>>

    @FormUrlEncoded
    @POST("auth/userCollectionApi/getUserCollectionGoodsList")
    fun collectCommodityList(@Field("pageNum") pageNum: String,
                             @Field("pageSize") pageSize: String
    ): Observable<ResultBean<BaseBean<CommodityBean>>>

    @FormUrlEncoded
    @POST("auth/userCollectionApi/getUserCollectionAssetDealList")
    fun collectDealList(@Field("pageNum") pageNum: String,
                        @Field("pageSize") pageSize: String
    ): Observable<ResultBean<BaseBean<CommodityBean>>>

    /**
     * Returns SellerBean pages, where the neighbouring collection lists return CommodityBean or
     * HouseBean.
     */
    @FormUrlEncoded
    @POST("auth/userCollectionApi/getUserCollectionShopList")
    fun collectSellerList(@Field("pageNum") pageNum: String,
                          @Field("pageSize") pageSize: String
    ): Observable<ResultBean<BaseBean<SellerBean>>>

    @FormUrlEncoded
    @POST("auth/userCollectionApi/getUserCollectionHouseList")
    fun collectHouseList(@Field("pageNum") pageNum: String,
                         @Field("pageSize") pageSize: String
    ): Observable<ResultBean<BaseBean<HouseBean>>>

    @GET("auth/goodsApi/getGoodsList")
    fun getCommodityList(@QueryMap map: HashMap<String, String>): Observable<ResultBean<BaseBean<CommodityBean>>>

    @GET("auth/commentApi/getCommentList")
    fun getEvaluateList(@Query("objId") objId: String,
                        @Query("objType") objType: String,
                        @Query("pageNum") pageNum: String,
                        @Query("pageSize") pageSize: String
    ): Observable<ResultBean<BaseBean<EvaluateBean>>>

    @POST("auth/commentApi/saveComment")
    fun saveComment(@Body evaluateBean: List<EvaluateBean>): Observable<ResultBean<String>>

    @GET("auth/indentApi/getIndentList")
    fun getOrderList(@QueryMap map: HashMap<String, String>): Observable<ResultBean<BaseBean<OrderBean>>>

    /**
     * Shares the order list's map-driven query style but targets the refund list path.
     */
    @GET("auth/indentApi/getIndentRefundList")
    fun getOrderRefundList(@QueryMap map: HashMap<String, String>): Observable<ResultBean<BaseBean<OrderBean>>>

    @GET("auth/indentApi/getIndentDetail")
    fun getOrderDetail(@Query("id") id: String): Observable<ResultBean<OrderBean>>

    @FormUrlEncoded
    @POST("auth/memberApi/saveMember")
    fun userAuth(@FieldMap map: HashMap<String, String>): Observable<ResultBean<String>>

    @GET("auth/memberApi/getMemberInfo")
    fun userAuthInfo(): Observable<ResultBean<UserBean>>

    /**
     * Posts all seven order fields as form data; createOrderJF1 below reaches the same path with
     * caller-chosen keys.
     */
    @FormUrlEncoded
    @POST("auth/indentApi/saveIndent")
    fun createOrder1(@Field("addressId") addressId: String,
                     @Field("shopId") shopId: String,
                     @Field("goodsId") goodsId: String,
                     @Field("productId") productId: String,
                     @Field("type") type: String,
                     @Field("num") num: String,
                     @Field("payType") payType: String
    ): Observable<ResultBean<BaseBean<PayBean>>>

    @FormUrlEncoded
    @POST("auth/indentApi/saveIndent")
    fun createOrderJF1(@FieldMap map: HashMap<String, String>): Observable<ResultBean<BaseBean<PayBean>>>

    /**
     * createOrderJF2 below posts to this same saveCarIndent path with a map instead of these four
     * fixed fields.
     */
    @FormUrlEncoded
    @POST("auth/indentApi/saveCarIndent")
    fun createOrder2(@Field("addressId") addressId: String,
                     @Field("buyType") buyType: String,
                     @Field("carIds") carIds: String,
                     @Field("payType") payType: String
    ): Observable<ResultBean<BaseBean<PayBean>>>

    @FormUrlEncoded
    @POST("auth/indentApi/saveCarIndent")
    fun createOrderJF2(@FieldMap map: HashMap<String, String>): Observable<ResultBean<BaseBean<PayBean>>>

    /**
     * The Kotlin parameter names differ from the wire names: the first value is sent as the id
     * field and the second as payType.
     */
    @FormUrlEncoded
    @POST("auth/indentApi/payIndent")
    fun orderPay(@Field("id") addressId: String,
                 @Field("payType") buyType: String
    ): Observable<ResultBean<BaseBean<PayBean>>>

    @FormUrlEncoded
    @POST("auth/indentApi/cancelIndent")
    fun orderCancel(@Field("id") id: String): Observable<ResultBean<String>>

    /**
     * Returns SellerBean pages, filtered by areaId and type.
     */
    @GET("auth/carApi/getCarList")
    fun carList(@Query("areaId") areaId: String,
                @Query("type") type: String,
                @Query("pageNum") pageNum: String,
                @Query("pageSize") pageSize: String
    ): Observable<ResultBean<BaseBean<SellerBean>>>

    @FormUrlEncoded
    @POST("auth/carApi/saveCar")
    fun addToCar(@FieldMap map: HashMap<String, String>): Observable<ResultBean<String>>

    /**
     * The count arrives as a String inside ResultBean, so callers parse it themselves.
     */
    @GET("auth/carApi/countUserCarNum")
    fun getCarNum(@Query("type") type: String): Observable<ResultBean<String>>

    @GET("auth/carApi/getCarIntegralList")
    fun integralCarList(@Query("type") type: String,
                        @Query("pageNum") pageNum: String,
                        @Query("pageSize") pageSize: String
    ): Observable<ResultBean<BaseBean<CommodityBean>>>

    /**
     * The DELETE carries its id in the query string and has no body.
     */
    @DELETE("auth/carApi/deleteCar")
    fun carDel(@Query("id") id: String): Observable<ResultBean<String>>

    /**
     * num is sent as a string form field alongside the id.
     */
    @FormUrlEncoded
    @POST("auth/carApi/updateCar")
    fun carUpdate(@Field("id") id: String, @Field("num") num: String): Observable<ResultBean<String>>

    /**
     * lat and lon are non-null strings here and always sent, unlike getCommodityDetail below.
     */
    @GET("auth/shopApi/getShopDetail")
    fun getSellerDetail(
            @Query("id") id: String,
            @Query("lat") lat: String,
            @Query("lon") lon: String
    ): Observable<ResultBean<SellerBean>>

    @GET("auth/shopApi/getShopList")
    fun getSellerList(@QueryMap map: HashMap<String, String>): Observable<ResultBean<BaseBean<SellerBean>>>

    /**
     * lon and lat are nullable Doubles: Retrofit sends each through toString and omits it when
     * null.
     */
    @GET("auth/goodsApi/findGoodsDetail")
    fun getCommodityDetail(
            @Query("id") id: String,
            @Query("lon") lon: Double?,
            @Query("lat") lat: Double?,
    ): Observable<ResultBean<CommodityBean>>

    @GET("commonApi/getConstantList")
    fun categoryList(@Query("type") type: String): Observable<ResultBean<List<CategoryBean>>>

    @GET("auth/addressApi/getAddressList")
    fun getAddressList(@Query("pageNum") pageNum: String,
                       @Query("pageSize") pageSize: String
    ): Observable<ResultBean<BaseBean<AddressBean>>>

    /**
     * Posts to saveAddress with whatever keys the map holds.
     */
    @FormUrlEncoded
    @POST("auth/addressApi/saveAddress")
    fun updateAddress(@FieldMap map: HashMap<String, String>): Observable<ResultBean<String>>

    @DELETE("auth/addressApi/deleteAddress")
    fun addressDel(@Query("id") id: String): Observable<ResultBean<String>>

    /**
     * type filters the messages, and paging works as in the other list calls.
     */
    @GET("auth/messageApi/findMessageList")
    fun msgList(
            @Query("type") type: String,
            @Query("pageNum") pageNum: String,
            @Query("pageSize") pageSize: String
    ): Observable<ResultBean<BaseBean<MsgBean>>>

    /**
     * Takes no arguments and returns a single MsgBean rather than a list.
     */
    @GET("auth/messageApi/findMessageListCount")
    fun msgNum(): Observable<ResultBean<MsgBean>>

    /**
     * Posts the map to applyIndentAudit.
     */
    @FormUrlEncoded
    @POST("auth/indentApi/applyIndentAudit")
    fun applyRefund(@FieldMap map: HashMap<String, String>): Observable<ResultBean<String>>

    /**
     * Uses a form POST with a single id field even though it returns detail data, as an
     * OrderDataBean.
     */
    @FormUrlEncoded
    @POST("auth/indentApi/getIndentAuditDetail")
    fun refundDetail(@Field("id") id: String): Observable<ResultBean<OrderDataBean>>

    @FormUrlEncoded
    @POST("auth/feedbackApi/saveFeedback")
    fun feedback(@FieldMap map: HashMap<String, String>): Observable<ResultBean<String>>

    @GET("auth/messageApi/findNoticeList")
    fun platformMsgList(
            @Query("pageNum") pageNum: String,
            @Query("pageSize") pageSize: String
    ): Observable<ResultBean<BaseBean<MsgBean>>>

    @GET("auth/articleApi/findArticleList")
    fun getPropertyNews(
            @Query("pageNum") pageNum: String,
            @Query("pageSize") pageSize: String
    ): Observable<ResultBean<BaseBean<ArticleBean>>>

    @GET("auth/articleApi/findArticleDetail")
    fun propertyNewsDetail(
            @Query("id") id: String
    ): Observable<ResultBean<ArticleBean>>

    /**
     * Returns a single feedback entry as a MsgBean.
     */
    @GET("auth/feedbackApi/getFeedback")
    fun getFeedbackDetail(
            @Query("id") id: String
    ): Observable<ResultBean<MsgBean>>

    @GET("auth/flowLogApi/getFlowLogList")
    fun integralBillList(
            @Query("type") type: String,
            @Query("pageNum") pageNum: String,
            @Query("pageSize") pageSize: String
    ): Observable<ResultBean<BaseBean<IntegralBean>>>

    @POST("auth/loginLogApi/openLog")
    fun saveOpenNum(): Observable<ResultBean<String>>

    /**
     * Takes no arguments and reads from userApi/auth/findUserInfo.
     */
    @GET("userApi/auth/findUserInfo")
    fun userInfo(): Observable<ResultBean<UserBean>>

    @FormUrlEncoded
    @POST("userApi/updateUserInfo")
    fun updateInfo(@FieldMap map: HashMap<String, String>): Observable<ResultBean<String>>

    /**
     * Posts one areaId form field to homeApi/changeUserArea.
     */
    @FormUrlEncoded
    @POST("homeApi/changeUserArea")
    fun bindVillage(@Field("areaId") areaId: String): Observable<ResultBean<String>>

    /**
     * Both houseId and houseMasterId are required form fields.
     */
    @FormUrlEncoded
    @POST("auth/consultingLogApi/saveConsultingLog")
    fun saveConsult(@Field("houseId") houseId: String,
                    @Field("houseMasterId") houseMasterId: String
    ): Observable<ResultBean<String>>

    /**
     * Deletes by id passed in the query string, with no request body, as idleDel below also does.
     */
    @DELETE("auth/asseHouseApi/deleteAsseHouse")
    fun houseDel(
            @Query("id") id: String
    ): Observable<ResultBean<String>>

    @DELETE("auth/assetDealApi/deleteAssetDeal")
    fun idleDel(
            @Query("id") id: String
    ): Observable<ResultBean<String>>

    /**
     * codeKey is nullable and dropped from the URL when null, while type is always sent.
     */
    @GET("commonApi/getCodeList")
    fun getSysCode(
            @Query("codeKey") codeKey: String?,
            @Query("type") type: String
    ): Observable<ResultBean<List<SysBean>>>

}
