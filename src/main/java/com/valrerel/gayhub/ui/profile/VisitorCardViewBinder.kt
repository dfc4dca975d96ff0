/*
 * Visitor card binder whose read(id) calls lookInfo_read, passes the reply through
 * ApiResponseMapper and keeps only completion or error.
 */
package com.valrerel.gayhub.ui.profile

import com.valrerel.gayhub.data.Repository
import com.valrerel.gayhub.tool.ApiResponseMapper
import io.reactivex.Completable

class VisitorCardViewBinder : FriendCardViewBinder() {
    override fun read(id: String): Completable = Repository.restApi
        .lookInfo_read(id)
        .map(ApiResponseMapper())
        .ignoreElement()
}
