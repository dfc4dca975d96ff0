/*
 * Builds one shared HTTP stack and exposes the REST interface through a delegate that forwards
 * each call to the Retrofit implementation. A few calls are overridden to add side effects once
 * the server reply reports success: posting events on RxBus, sending push messages to other users,
 * or recording state in Paper storage or shared preferences. The request and these side effects
 * run only when a caller subscribes to the returned Single or Completable. Retrofit calls are
 * subscribed on the io scheduler.
 */
package com.valrerel.gayhub.data

import android.preference.PreferenceManager
import androidx.core.content.edit
import com.google.gson.GsonBuilder
import com.pacoworks.rxpaper2.RxPaperBook
import com.valrerel.gayhub.GayHubApp
import com.valrerel.gayhub.PaperKeys
import com.valrerel.gayhub.SharedPreferencesKeys
import com.valrerel.gayhub.data.entity.ApiResponse
import com.valrerel.gayhub.event.BlacklistEvent
import com.valrerel.gayhub.event.CommentEvent
import com.valrerel.gayhub.event.FollowEvent
import com.valrerel.gayhub.event.LikeEvent
import com.valrerel.gayhub.tool.Globals
import com.valrerel.gayhub.tool.RxBus
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import timber.log.Timber

object Repository {
    /**
     * The system property gayhub.api (a base URL such as http://127.0.0.1:8080/) points the API
     * and the upload at another server, e.g. the stand-in on this machine.
     */
    private val apiSetting: String? = System.getProperty("gayhub.api")
    val uploadUrl: String = apiSetting?.let { it + "upload" } ?: "https://up-z2.qiniup.com"
    /**
     * Every request made through restApi passes through AuthorizationInterceptor.
     */
    private val okHttpClient = OkHttpClient.Builder()
            .addInterceptor(AuthorizationInterceptor())
            .build()
    /**
     * Dates in JSON request and response bodies are read and written in this 24-hour pattern, with
     * no time zone.
     */
    private val gson = GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create()
    private val retrofit = Retrofit.Builder()
            .client(okHttpClient)
            .baseUrl(apiSetting ?: "https://api.example/v1/")
            .addConverterFactory(GsonConverterFactory.create(gson))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
            .build()

    /**
     * Callers should use this delegate rather than the raw Retrofit proxy, so that the side
     * effects below run.
     */
    val restApi: RestApi = RestApiDelegate(retrofit.create(RestApi::class.java))

    /**
     * Class delegation forwards every RestApi method not overridden here straight to the wrapped
     * instance.
     */
    class RestApiDelegate(val restApi: RestApi) : RestApi by restApi {

        override fun follow(uid: String?, isFollow: Boolean): Single<ApiResponse<Any>> {
            // doOnSuccess runs before the subscriber sees the response, and it acts only when the
            // reply reports success; a failed request passes its error through untouched.
            return restApi.follow(uid, isFollow).doOnSuccess {
                if (it.isSuccessful) {
                    // uid must be non-null once the reply succeeds; otherwise !! throws and the
                    // returned Single ends in that error.
                    RxBus.post(FollowEvent(uid!!, isFollow))

                    if (isFollow) {
                        // The stored list of followed ids decides whether this follow is new, so
                        // the push is sent only when uid is not yet in it.
                        val followList: Single<List<String>> = RxPaperBook.with()
                                .read(PaperKeys.followedUserIds, emptyList())

                        followList.subscribeBy(onSuccess = {
                            if (!it.contains(uid)) {
                                // 新关注成功
                                restApi.push_message(uid, "刚刚有人关注了你", "gayhub://home?uid=$uid", "3")
                                        .subscribe()

                                // Appending uid makes a repeated follow of the same user skip the
                                // push; unfollowing does not remove the id.
                                RxPaperBook.with().write(PaperKeys.followedUserIds, it + uid).subscribe()
                            }
                        })
                    }
                }
            }
        }

        override fun comment(did: String?, content: String?, comment_id: String?): Single<ApiResponse<Any>> {
            return restApi.comment(did, content, comment_id).doOnSuccess {
                if (it.isSuccessful) {
                    RxBus.post(CommentEvent(did!!))
                }
            }
        }

        override fun follow_dmc(did: String?, owner: String?): Single<ApiResponse<Any>> {
            return restApi.follow_dmc(did, owner).doOnSuccess {
                if (it.isSuccessful) {
                    // did must be non-null on success; otherwise !! throws and the returned Single
                    // ends in that error.
                    RxBus.post(LikeEvent(did!!, true))

                    owner?.let {
                        // No push is sent when the liker owns the moment; if no one is signed in,
                        // myUid is null and any non-null owner gets the push.
                        val myUid = Globals.auth.value?.baseInfo?.uid
                        if (it != myUid) {
                            // This goes through the delegate, which forwards push_message
                            // unchanged.
                            Repository.restApi.push_message(owner, "有人点赞了你的动态哦", "gayhub://moment?id=$did", "3")
                                    .subscribe()
                        }
                    }
                }
            }
        }

        override fun del_follow_dmc(did: String?): Single<ApiResponse<Any>> {
            return restApi.del_follow_dmc(did).doOnSuccess {
                if (it.isSuccessful) {
                    // The false flag pairs with the true posted by follow_dmc, so listeners can
                    // clear the like for did.
                    RxBus.post(LikeEvent(did!!, false))
                }
            }
        }

        override fun black(uid: String?, isBlack: Boolean): Single<ApiResponse<Any>> {
            return restApi.black(uid, isBlack).doOnSuccess {
                if (it.isSuccessful) {
                    RxBus.post(BlacklistEvent(uid!!, isBlack))
                }
            }
        }

        override fun saveLocation(lon: String?, lat: String?): Completable {
            // The flag is written only after the server completes the save; an error leaves the
            // stored value as it was.
            return restApi.saveLocation(lon, lat).doOnComplete {
                val preferences = PreferenceManager.getDefaultSharedPreferences(GayHubApp.instance)
                preferences.edit {
                    putBoolean(SharedPreferencesKeys.locationSaved, true)
                }
            }
        }
    }

    class OkHttpLogger : HttpLoggingInterceptor.Logger {
        override fun log(message: String) {
            Timber.tag("OkHttp").d(message)
        }
    }
}
