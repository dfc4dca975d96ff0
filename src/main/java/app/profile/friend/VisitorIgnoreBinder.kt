package app.profile.friend

import app.network.Repository
import app.util.ApiResponseMapper
import io.reactivex.Completable

class VisitorIgnoreBinder: FriendViewBinder() {

    /**
     * The response body is dropped; callers see only success or error.
     */
    override fun markAsRead(id: String): Completable {
        return Repository.restApi.lookIgnore(id).map(ApiResponseMapper())
                .ignoreElement()
    }
}
