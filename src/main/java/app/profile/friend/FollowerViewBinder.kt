/*
 * Marks a follower entry read on the server and discards the mapped response, so callers see only
 * completion or error.
 */
package app.profile.friend

import com.valrerel.gayhub.data.Repository
import com.valrerel.gayhub.tool.ApiResponseMapper
import io.reactivex.Completable

class FollowerViewBinder : FriendViewBinder() {

    override fun read(id: String): Completable {
        return Repository.restApi.user_follow_read(id)
            .map(ApiResponseMapper())
            .ignoreElement()
    }

}
