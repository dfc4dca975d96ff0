/*
 * Resolves an IM id to a name and avatar, keeping up to 128 results in an LRU cache. A hit returns
 * at once; a miss fetches user details, fails with ApiException on an unsuccessful response, and
 * stores only successful results.
 */
package app.network

import android.util.LruCache
import app.ui.message.ImUser
import app.util.ApiResponseMapper
import com.valrerel.gayhub.data.entity.User
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function

object ImUserCache {
	
	private val cache = LruCache<String, ImUser>(128)
	
	fun fetchUser(imId: String): Single<ImUser> {
		val cached = cache[imId]
		if (cached != null) {
			return Single.just(cached)
		}
		return Repository.restApi.user_detail(null, imId)
			.map(ApiResponseMapper())
			.map(ImUserMapper(imId))
			.doOnSuccess(ImUserCacheWriter(imId))
			.observeOn(AndroidSchedulers.mainThread())
	}
	
	private class ImUserMapper(
		private val imId: String,
	) : Function<User, ImUser> {
		override fun apply(user: User): ImUser {
			return ImUser(
				imId = imId,
				name = user.nickname,
				avatar = user.header_url,
			)
		}
	}
	
	private class ImUserCacheWriter(
		private val imId: String,
	) : Consumer<ImUser> {
		override fun accept(user: ImUser) {
			cache.put(imId, user)
		}
	}
	
}
