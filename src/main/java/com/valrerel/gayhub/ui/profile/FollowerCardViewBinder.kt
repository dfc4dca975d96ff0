/*
 * Implements read for follower cards: sends user_follow_read for the id, runs the response through
 * ApiResponseMapper and drops the mapped value, so callers see only completion or error.
 */
package com.valrerel.gayhub.ui.profile

import com.valrerel.gayhub.data.Repository
import com.valrerel.gayhub.tool.ApiResponseMapper
import io.reactivex.Completable

class FollowerCardViewBinder : FriendCardViewBinder() {
    override fun read(id: String): Completable {
        return Repository.restApi
                .user_follow_read(id)
                .map(ApiResponseMapper())
                .ignoreElement()
    }
}
