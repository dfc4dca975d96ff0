/*
 * Declares the backend endpoints as Retrofit methods returning RxJava types, every one of them a
 * POST. Arguments travel as query parameters, except in the two form-encoded edit_info variants
 * and the multipart upload. Most calls wrap their payload in ApiResponse, and paged lists take
 * limit and page. A few return Completable or a bare Single with no wrapper, and their callers
 * must handle that shape themselves.
 */
package com.valrerel.gayhub.data

import com.valrerel.gayhub.data.entity.ApiResponse
import com.valrerel.gayhub.data.entity.Authorization
import com.valrerel.gayhub.data.entity.BlacklistUser
import com.valrerel.gayhub.data.entity.BodyType
import com.valrerel.gayhub.data.entity.ConfigList
import com.valrerel.gayhub.data.entity.Follower
import com.valrerel.gayhub.data.entity.HomeListData
import com.valrerel.gayhub.data.entity.Image
import com.valrerel.gayhub.data.entity.ListData
import com.valrerel.gayhub.data.entity.Moment
import com.valrerel.gayhub.data.entity.MomentMessage
import com.valrerel.gayhub.data.entity.MyVipInfo
import com.valrerel.gayhub.data.entity.NewInfo
import com.valrerel.gayhub.data.entity.UploadResult
import com.valrerel.gayhub.data.entity.User
import com.valrerel.gayhub.data.entity.Visitor
import com.valrerel.gayhub.data.entity.VisitorCount

import io.reactivex.Completable
import io.reactivex.Single

import okhttp3.MultipartBody

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query
import retrofit2.http.Url

interface RestApi {

    /**
     * Returns a token string inside the wrapper. Note that upload below takes its own token query
     * parameter.
     */
    @POST("get_qiniu_token")
    fun get_qiniu_token(): Single<ApiResponse<String>>

    /**
     * 系统配置
     */
    @POST("system_config")
    fun system_config(): Single<ApiResponse<ConfigList>>

    /**
     * 最新用户数据
     */
    @POST("date_count_info")
    fun date_count_info(): Single<ApiResponse<VisitorCount>>


    /**
     * 其他信息
     */
    @POST("check_new_info")
    fun check_new_info(): Single<ApiResponse<NewInfo>>

    /**
     *  举报（可带图片）
     */
    @POST("rpt_info")
    fun rpt_info(
        @Query("remark") remark: String?,
        @Query("type") type: String?,
        @Query("rpt_uid") rpt_uid: String?,
        @Query("rpt_dmcid") rpt_dmcid: String?,
        @Query("rpt_dateid") rpt_dateid: String?,
        @Query("imgs") imgs: String?
    ): Single<ApiResponse<Any>>

    /**
     * 黑名单列表
     */
    @POST("my_black")
    fun my_black(
        @Query("limit") limit: Int,
        @Query("page") page: Int,
    ): Single<ApiResponse<ListData<BlacklistUser>>>

    /**
     *  获取bodyType
     */
    @POST("get_character")
    fun get_character(): Single<ApiResponse<List<BodyType>>>

    /**
     * 发动态
     */
    @POST("add_dmc")
    fun add_dmc(
        @Query("content") content: String?,
        @Query("imgs") imgs: String?
    ): Single<ApiResponse<Any>>


    /**
     * 批量添加图片
     */
    @POST("add_img")
    fun add_img(
        @Query("imgs") imgs: String?,
    ): Single<ApiResponse<Any>>

    /**
     * 获取用户的动态
     */
    @POST("my_dmc")
    fun my_dmc(
        @Query("uid") uid: String?,
        @Query("limit") limit: Int,
        @Query("page") page: Int,
    ): Single<ApiResponse<ListData<Moment>>>

    /**
     * 获取用户的图片
     */
    @POST("my_img")
    fun my_img(
        @Query("uid") uid: String?,
    ): Single<ApiResponse<ListData<Image>>>

    /**
     * 拉黑/取消拉黑
     */
    @POST("black")
    fun black(
        @Query("uid") uid: String?,
        @Query("isBlack") isBlack: Boolean,
    ): Single<ApiResponse<Any>>


    /**
     * 访客列表
     */
    @POST("look_info")
    fun look_info(
        @Query("limit") limit: Int,
        @Query("page") page: Int,
    ): Single<ApiResponse<ListData<Visitor>>>

    /**
     * Marks one visitor entry as read by look_id, alongside the look_info visitor list above.
     */
    @POST("lookInfo_read")
    fun lookInfo_read(
        @Query("look_id") look_id: String?,
    ): Single<ApiResponse<Any>>

    /**
     * 获取用户动态的评论信息
     */
    @POST("reply_me")
    fun getMomentMessageList(
        @Query("limit") limit: Int,
        @Query("page") page: Int,
    ): Single<ApiResponse<ListData<MomentMessage>>>

    /**
     * 关注/取消关注
     */
    @POST("follow")
    fun follow(
        @Query("uid") uid: String?,
        @Query("isFollow") isFollow: Boolean,
    ): Single<ApiResponse<Any>>

    @POST("discover_list")
    fun discover_list(
        @Query("limit") limit: Int,
        @Query("page") page: Int,
        @Query("sex") sex: Int?,
        @Query("serverPage") serverPage: String? = null,
        @Query("abodeType") abodeType: Int? = null,
        @Query("abode") abode: String? = null,//城市名字
    ): Single<ApiResponse<HomeListData<Moment>>>

    /**
     * 商城购买vip
     */
    @POST("buy_vip")
    fun buy_vip(
        @Query("vip_id") vip_id: String?,
        @Query("pay_code") pay_code: String?,
    ): Single<ApiResponse<Any>>

    /**
     * 我的follow列表
     */
    @POST("my_follow")
    fun my_follow(
        @Query("limit") pageSize: Int,
        @Query("page") page: Int,
    ): Single<ApiResponse<ListData<Follower>>>

    /**
     * 用户id获取用户信息
     */
    @POST("user_detail")
    fun user_detail(
        @Query("uid") uid: String?,
        @Query("im_id") im_id: String? = null
    ): Single<ApiResponse<User>>

    /**
     * 谁关注我列表
     */
    @POST("follow_me")
    fun follow_me(
        @Query("limit") pageSize: Int,
        @Query("page") page: Int,
    ): Single<ApiResponse<ListData<Follower>>>

    /**
     * Marks a follow notification as read by follow_id, alongside the follow_me list.
     */
    @POST("user_follow_read")
    fun user_follow_read(
        @Query("follow_id") follow_id: String?,
    ): Single<ApiResponse<Any>>

    /**
     * Acts on the moment identified by did. owner defaults to null and is then omitted from the
     * query, and del_follow_dmc below takes only did.
     */
    @POST("follow_dmc")
    fun follow_dmc(
        @Query("did") did: String?,
        @Query("owner") owner: String? = null,
    ): Single<ApiResponse<Any>>

    @POST("del_follow_dmc")
    fun del_follow_dmc(
        @Query("did") did: String?,
    ): Single<ApiResponse<Any>>

    /**
     * 动态详情
     */
    @POST("dmc_detail")
    fun dmc_detail(
        @Query("did") did: String?,
    ): Single<ApiResponse<Moment>>

    /**
     * 登录
     */
    @POST("phone_login")
    fun login(
        @Query("phone") phone: String?,
        @Query("captcha") captcha: String?,
    ): Single<ApiResponse<Authorization>>

    /**
     * Declared as Completable, so no body is parsed and callers only learn whether the HTTP call
     * succeeded.
     */
    @POST("user_login_tag")
    fun user_login_tag(): Completable

    /**
     * Takes no arguments, so any session identity has to come from elsewhere, not from this
     * signature.
     */
    @POST("login_out")
    fun login_out(): Single<ApiResponse<Any>>

    /**
     * 一键登录接口
     */
    @POST("mob_tech_login")
    fun tech_login(
        @Query("mob_token") mob_token: String?,
        @Query("op_token") op_token: String?,
        @Query("operator") operator: String?,
        @Query("md5") md5: String?,
    ): Single<ApiResponse<Authorization>>

    /**
     * Deletes one of the user's images by img_id, as listed by my_img.
     */
    @POST("del_img")
    fun del_img(
        @Query("img_id") img_id: String?,
    ): Single<ApiResponse<Any>>


    /**
     * Deletes a moment by did, the same id used by dmc_detail and comment.
     */
    @POST("del_dmc")
    fun del_dmc(
        @Query("did") did: String?,
    ): Single<ApiResponse<Any>>

    /**
     * Unlike the other paged lists, this result is typed Single<Any> without the ApiResponse
     * wrapper, so callers get whatever the converter builds and must interpret it themselves.
     */
    @POST("system_msg")
    fun system_msg(
        @Query("limit") limit: Int,
        @Query("page") page: Int,
    ): Single<Any>

    /**
     * A paged list of users, wrapped in ListData rather than HomeListData.
     */
    @POST("newcommer_list")
    fun newcommer_list(
        @Query("limit") limit: Int,
        @Query("page") page: Int,
    ): Single<ApiResponse<ListData<User>>>


    /**
     * Form-encoded, so these values go in the request body rather than the query. Retrofit leaves
     * out null fields, so passing null keeps a field out of the body; sex defaults to null and is
     * sent only when given.
     */
    @FormUrlEncoded
    @POST("edit_info")
    fun edit_info(
        @Field("nickname") nickname: String?,
        @Field("birthday") birthday: String?,
        @Field("abode") abode: String?,
        @Field("header_url") header_url: String?,
        @Field("weight") weight: String?,
        @Field("height") height: String?,
        @Field("job") job: String?,
        @Field("character_id") character_id: String?,
        @Field("hobby_tags") hobby_tags: String?,
        @Field("sex") sex: Int? = null,
    ): Single<ApiResponse<Any>>

    /**
     * Hits the same edit_info path with only the drive field, so that one value can be changed
     * without sending the profile fields.
     */
    @FormUrlEncoded
    @POST("edit_info")
    fun edit_info_drive(
        @Field("drive") drive: String?,
    ): Single<ApiResponse<Any>>

    /**
     * The main paged user list, where every defaulted filter is sent only when non-null. For
     * example, home_list(20, 1, null) sends just limit=20 and page=1.
     */
    @POST("home_list")
    fun home_list(
        @Query("limit") limit: Int,
        @Query("page") page: Int,
        @Query("sex") sex: Int?,
        @Query("serverPage") serverPage: String? = null,
        @Query("abodeType") abodeType: Int? = null,
        @Query("abode") abode: String? = null,
        @Query("character_id") character_id: Long? = null,
        @Query("min_birthday") min_birthday: String? = null,
        @Query("max_birthday") max_birthday: String? = null,
        @Query("job") job: String? = null,
        @Query("online") online: Int? = null,
    ): Single<ApiResponse<HomeListData<User>>>

    /**
     * Takes no arguments and returns the current VIP card details.
     */
    @POST("my_vip_card")
    fun my_vip_card(): Single<ApiResponse<MyVipInfo>>


    /**
     * A moment list that takes only limit, page and sex, without the location or serverPage
     * filters of discover_list.
     */
    @POST("tourist_dmc_list")
    fun tourist_dmc_list(
        @Query("limit") limit: Int,
        @Query("page") page: Int,
        @Query("sex") sex: Int?
    ): Single<ApiResponse<HomeListData<Moment>>>

    /**
     * labelId is sent as dmc_label_id, a topic id per its inline comment, and is omitted when
     * null.
     */
    @POST("follow_user_dmc")
    fun getFollowMoments(
        @Query("limit") limit: Int,
        @Query("page") page: Int,
        @Query("sex") sex: Int?,
        @Query("dmc_label_id") labelId: String?, //话题id
    ): Single<ApiResponse<HomeListData<Moment>>>

    /**
     * Coordinates go as strings. As a Completable, the call reports only success or failure.
     */
    @POST("position")
    fun saveLocation(
        @Query("lon") lon: String?,
        @Query("lat") lat: String?,
    ): Completable


    /**
     * Marks a reply message as read by reply_id; these are the items that getMomentMessageList
     * pages through.
     */
    @POST("dynamic_read")
    fun readMomentMessage(
        @Query("reply_id") reply_id: String?,
    ): Single<ApiResponse<Any>>

    /**
     * A non-null comment_id makes this a reply to that comment. A null one is dropped from the
     * query, so the text comments on the moment itself.
     */
    @POST("comment")
    fun comment(
        @Query("did") did: String?,
        @Query("content") content: String?,
        @Query("comment_id") comment_id: String?, // 传了就是对评论的回复,不传就是对动态的评论
    ): Single<ApiResponse<Any>>

    @Multipart
    @POST
    fun upload(
        @Url url: String? = Repository.uploadUrl,
        @Query("token") token: String?,
        @Part key: MultipartBody.Part?,
        @Part image: MultipartBody.Part?,
    ): Single<UploadResult>

    /**
     * Sends feedback text plus an optional imgs value, in the same shape as add_dmc and rpt_info.
     */
    @POST("feed_back")
    fun feed_back(
        @Query("content") content: String?,
        @Query("imgs") imgs: String?
    ): Single<ApiResponse<Any>>

    /**
     * Requires a non-null uid and returns an unwrapped Single<Any>, which callers must cast or
     * inspect.
     */
    @POST("get_user_im")
    fun get_user_im(
        @Query("uid") uid: String
    ): Single<Any>

    /**
     * Sends a message to the listed uids with an optional url and type. As a Completable it yields
     * no payload.
     */
    @POST("push_message")
    fun push_message(
        @Query("uids") uids: String?,
        @Query("msg") msg: String?,
        @Query("url") url: String?,
        @Query("type") type: String?,
    ): Completable

    /**
     * Submits sex, with invite_code defaulting to null and then left out of the query.
     */
    @POST("improved_userInfo")
    fun improved_userInfo(
        @Query("sex") sex: Int?,
        @Query("invite_code") invite_code: String? = null
    ): Single<ApiResponse<Any>>
}
