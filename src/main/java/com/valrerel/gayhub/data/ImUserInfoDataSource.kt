/*
 * Resolves IM ids to nickname and avatar. It answers from a shared 128-entry LRU cache when it
 * can. Otherwise it queries the user detail endpoint by im_id, maps the reply, stores it in the
 * cache and delivers it on the main thread.
 */
package com.valrerel.gayhub.data

import android.util.LruCache

import com.valrerel.gayhub.tool.ApiResponseMapper
import com.valrerel.gayhub.ui.message.ImUser

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers

object ImUserInfoDataSource {
    val cache = LruCache<String, ImUser>(128)

    fun get(imId: String): Single<ImUser> {
        // A cache hit is wrapped in Single.just without observeOn, so it emits on the subscriber's
        // thread rather than necessarily the main thread.
        return cache.get(imId)?.let {
            Single.just(it)
        } ?: run {
            Repository.restApi.user_detail(null, imId)
                .map(ApiResponseMapper())
                .map { ImUser(imId, it.nickname, it.header_url) }
                .doOnSuccess { cache.put(imId, it) }
                .observeOn(AndroidSchedulers.mainThread())
        }
    }

    fun saveToCache(imId: String, imUser: ImUser) {
        cache.put(imId, imUser)
    }
}
