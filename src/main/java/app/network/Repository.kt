/*
 * Builds one shared Retrofit client for the REST API and exposes it through a wrapper that mostly
 * forwards calls unchanged. Requests go through an OkHttp client with an auth interceptor, and
 * bodies are converted with Gson. Each call returns an RxJava Single or Completable that
 * subscribes on the io scheduler. For follow, moment follow/unfollow, comment and blacklist calls,
 * the wrapper checks the response and, when the server reports success, posts an event on RxBus so
 * other code can react without refetching. These side effects run inside the returned chain, so
 * nothing is posted unless that Single is subscribed.
 */
package app.network

import app.model.MomentFlag
import app.model.MomentIdHolder
import app.model.UserUidFlag
import app.model.UserUidState
import app.util.RxBus
import com.google.gson.GsonBuilder
import com.valrerel.gayhub.data.entity.ApiResponse
import com.valrerel.gayhub.data.entity.Authorization
import com.valrerel.gayhub.data.entity.BlacklistUser
import com.valrerel.gayhub.data.entity.BodyType
import com.valrerel.gayhub.data.entity.ConfigList
import com.valrerel.gayhub.data.entity.Follower
import com.valrerel.gayhub.data.entity.Image
import com.valrerel.gayhub.data.entity.ListData
import com.valrerel.gayhub.data.entity.Moment
import com.valrerel.gayhub.data.entity.MyVipInfo
import com.valrerel.gayhub.data.entity.NewInfo
import com.valrerel.gayhub.data.entity.UploadResult
import com.valrerel.gayhub.data.entity.User
import com.valrerel.gayhub.data.entity.Visitor
import com.valrerel.gayhub.data.entity.VisitorCount
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import timber.log.Timber

/**
 * As a Kotlin object, its fields are built once, in declaration order, on first access; retrofit
 * needs okHttpClient and gson to be initialized above it.
 */
object Repository {
    /**
     * Every request made through restApi passes through AuthInterceptor; no other interceptor is
     * added to this client.
     */
    private val okHttpClient = OkHttpClient.Builder()
            .addInterceptor(AuthInterceptor())
            .build()


    /**
     * Date fields in JSON use this pattern: four-digit year, month, day, then 24-hour hours,
     * minutes and seconds.
     */
    private val gson = GsonBuilder()
            .setDateFormat("yyyy-MM-dd HH:mm:ss")
            .create()

    /**
     * Endpoint paths in RestApi resolve relative to this base URL, whose trailing slash Retrofit
     * requires. The call adapter subscribes every Single and Completable on Schedulers.io(), so
     * callers need not add subscribeOn, and results arrive on an io thread.
     */
    private val retrofit: Retrofit = Retrofit.Builder()
            .client(okHttpClient)
            .baseUrl("https://api.server.example/v1/")
            .addConverterFactory(GsonConverterFactory.create(gson))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
            .build()

    /**
     * The only public entry point; wrapping the generated proxy lets the delegate attach side
     * effects to selected calls while keeping the RestApi type.
     */
    val restApi: RestApi = RestApiDelegate(retrofit.create(RestApi::class.java))

    /**
     * Sends each OkHttp log line to Timber at debug level under the tag "OkHttp".
     */
    class OkHttpLogger : HttpLoggingInterceptor.Logger {
        override fun log(message: String) {
            Timber.tag("OkHttp").d(message)
        }
    }

    // Forwards to the Retrofit API; some calls also publish state changes on the RxBus when they succeed.
    class RestApiDelegate(val restApi: RestApi) : RestApi {
        /**
         * Calls from here through get_user_im are pure pass-throughs that return the inner proxy's
         * Single or Completable with no extra operators.
         */
        override fun push_message(uids: String, msg: String, url: String?, type: String?): Completable = restApi.push_message(uids, msg, url, type)
        override fun system_config(): Single<ApiResponse<ConfigList>> = restApi.system_config()
        override fun my_black(limit: Int, page: Int): Single<ApiResponse<ListData<BlacklistUser>>> = restApi.my_black(limit, page)
        override fun discover_list(limit: Int, page: Int, sex: Int?): Single<ApiResponse<ListData<Moment>>> = restApi.discover_list(limit, page, sex)
        override fun my_dmc(uid: String?, limit: Int, page: Int): Single<ApiResponse<ListData<Moment>>> = restApi.my_dmc(uid, limit, page)
        override fun buy_vip(vip_id: String, pay_code: String): Single<ApiResponse<Any>> = restApi.buy_vip(vip_id, pay_code)
        override fun improved_userInfo(nickname: String, birthday: String, abode: String, header_url: String, invite_code: String?): Single<ApiResponse<Any>> = restApi.improved_userInfo(nickname, birthday, abode, header_url, invite_code)
        override fun rpt_info(remark: String, type: String, rpt_uid: String?, rpt_dmcid: String?, rpt_dateid: String?, imgs: String?): Single<ApiResponse<Any>> = restApi.rpt_info(remark, type, rpt_uid, rpt_dmcid, rpt_dateid, imgs)
        override fun edit_info(nickname: String?, birthday: String?, abode: String?, header_url: String?, weight: String?, height: String?, job: String?, character_id: String?, hobby_tags: String?, sex: Int?): Single<ApiResponse<Any>> = restApi.edit_info(nickname, birthday, abode, header_url, weight, height, job, character_id, hobby_tags, sex)
        /**
         * Unlike the other calls, the result is a bare UploadResult, not wrapped in ApiResponse.
         */
        override fun upload(url: String, token: String, pair: MultipartBody.Part): Single<UploadResult> = restApi.upload(url, token, pair)
        override fun date_count_info(): Single<ApiResponse<VisitorCount>> = restApi.date_count_info()
        override fun newcommer_list(limit: Int, page: Int): Single<ApiResponse<ListData<User>>> = restApi.newcommer_list(limit, page)
        override fun home_list(limit: Int, page: Int, sex: Int?): Single<ApiResponse<ListData<User>>> = restApi.home_list(limit, page, sex)
        override fun add_img(imgs: String): Single<ApiResponse<Any>> = restApi.add_img(imgs)
        override fun user_detail(uid: String?, im_id: String?): Single<ApiResponse<User>> = restApi.user_detail(uid, im_id)
        override fun my_vip_card(): Single<ApiResponse<MyVipInfo>> = restApi.my_vip_card()
        override fun my_follow(limit: Int, page: Int): Single<ApiResponse<ListData<Follower>>> = restApi.my_follow(limit, page)
        override fun user_follow_read(follow_id: String): Single<ApiResponse<Any>> = restApi.user_follow_read(follow_id)
        override fun login(phone: String, captcha: String): Single<ApiResponse<Authorization>> = restApi.login(phone, captcha)
        override fun login_out(): Single<ApiResponse<Any>> = restApi.login_out()
        override fun follow_me(limit: Int, page: Int): Single<ApiResponse<ListData<Follower>>> = restApi.follow_me(limit, page)
        override fun feed_back(content: String?, imgs: String?): Single<ApiResponse<Any>> = restApi.feed_back(content, imgs)
        override fun user_login_tag(): Completable = restApi.user_login_tag()
        override fun look_info(limit: Int, page: Int): Single<ApiResponse<ListData<Visitor>>> = restApi.look_info(limit, page)
        override fun my_img(uid: String?): Single<ApiResponse<ListData<Image>>> = restApi.my_img(uid)
        override fun add_dmc(content: String?, imgs: String?): Single<ApiResponse<Any>> = restApi.add_dmc(content, imgs)
        override fun get_character(): Single<ApiResponse<List<BodyType>>> = restApi.get_character()
        override fun system_msg(limit: Int, page: Int): Single<Any> = restApi.system_msg(limit, page)
        override fun dmc_detail(did: String): Single<ApiResponse<Moment>> = restApi.dmc_detail(did)
        override fun get_qiniu_token(): Single<ApiResponse<String>> = restApi.get_qiniu_token()
        override fun del_img(img_id: String): Single<ApiResponse<Any>> = restApi.del_img(img_id)
        override fun check_new_info(): Single<ApiResponse<NewInfo>> = restApi.check_new_info()
        override fun lookInfo_read(look_id: String): Single<ApiResponse<Any>> = restApi.lookInfo_read(look_id)
        override fun get_user_im(uid: String): Single<Any> = restApi.get_user_im(uid)

        /**
         * After a successful comment, posts MomentIdHolder(did) so listeners can refresh that
         * moment; the response is passed on unchanged.
         */
        override fun comment(did: String, content: String, comment_id: String?): Single<ApiResponse<Any>> =
                restApi.comment(did, content, comment_id).doOnSuccess(CommentCallback(did))

        /**
         * Success handling is inline here rather than in a Consumer class. For follow("7", true)
         * with a successful response it posts UserUidState("7", true) and sends a push; for
         * follow("7", false) it only posts UserUidState("7", false).
         */
        override fun follow(uid: String, isFollow: Boolean): Single<ApiResponse<Any>> =
                restApi.follow(uid, isFollow).doOnSuccess { response ->
                    if (response.isSuccessful()) {
                        RxBus.post(UserUidState(uid, isFollow))
                        // The push is a separate subscription, so its outcome neither changes nor
                        // delays the Single returned to the caller; its deep link and message type
                        // carry the followed uid.
                        if (isFollow) {
                            // Tell the followed user about the new follower
                            restApi.push_message(uid, "刚刚有人关注了你", "gayhub://home?uid=$uid", "3").subscribe()
                        }
                    }
                }

        /**
         * A successful unfollow posts MomentFlag(did, false); follow_dmc below posts true for the
         * same id, so listeners can keep one flag per moment.
         */
        override fun del_follow_dmc(did: String): Single<ApiResponse<Any>> =
                restApi.del_follow_dmc(did).doOnSuccess(UnfollowDmcCallback(did))

        override fun follow_dmc(did: String): Single<ApiResponse<Any>> =
                restApi.follow_dmc(did).doOnSuccess(FollowDmcCallback(did))

        /**
         * isBlack is captured so the event reports the state just requested; blacklisting "9"
         * successfully posts UserUidFlag("9", true).
         */
        override fun black(uid: String, isBlack: Boolean): Single<ApiResponse<Any>> =
                restApi.black(uid, isBlack).doOnSuccess(BlackCallback(uid, isBlack))

        /**
         * Consumers passed to doOnSuccess run before the response reaches the subscriber, and a
         * non-successful ApiResponse posts nothing. If accept throws, the caller receives that
         * error instead of the response.
         */
        private class UnfollowDmcCallback(val did: String) : Consumer<ApiResponse<Any>> {
            override fun accept(t: ApiResponse<Any>) {
                if (t.isSuccessful()) {
                    RxBus.post(MomentFlag(did, false))
                }
            }
        }

        /**
         * Mirror of UnfollowDmcCallback, posting true so listeners can mark the moment as
         * followed.
         */
        private class FollowDmcCallback(val did: String) : Consumer<ApiResponse<Any>> {
            override fun accept(t: ApiResponse<Any>) {
                if (t.isSuccessful()) {
                    RxBus.post(MomentFlag(did, true))
                }
            }
        }


        /**
         * Carries only the moment id, so listeners must reload the comments themselves.
         */
        private class CommentCallback(val did: String) : Consumer<ApiResponse<Any>> {
            override fun accept(t: ApiResponse<Any>) {
                if (t.isSuccessful()) {
                    RxBus.post(MomentIdHolder(did))
                }
            }
        }


        /**
         * Posts the requested blacklist state for uid, whether it was added or removed, only after
         * the server confirms it.
         */
        private class BlackCallback(val uid: String, val isBlack: Boolean) : Consumer<ApiResponse<Any>> {
            override fun accept(t: ApiResponse<Any>) {
                if (t.isSuccessful()) {
                    RxBus.post(UserUidFlag(uid, isBlack))
                }
            }
        }
    }
}
