/*
 * Overrides read so that reading a row calls lookInfo_read with its id, keeping only completion or
 * error.
 */
package app.profile.friend

import com.valrerel.gayhub.data.Repository
import com.valrerel.gayhub.tool.ApiResponseMapper
import io.reactivex.Completable

class VisitorIgnoreBinder: FriendViewBinder() {

    override fun read(id: String): Completable {
        return Repository.restApi.lookInfo_read(id).map(ApiResponseMapper())
                .ignoreElement()
    }
}
