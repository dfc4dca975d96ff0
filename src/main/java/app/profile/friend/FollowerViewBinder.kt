package app.profile.friend

import app.network.Repository
import app.util.ApiResponseMapper
import io.reactivex.Completable

class FollowerViewBinder : FriendViewBinder() {

    /**
     * Marks the user read. The mapped value is dropped, so only completion or error passes on.
     */
    override fun read(id: String): Completable {
        return Repository.restApi.markUserRead(id)
            .map(ApiResponseMapper())
            .ignoreElement()
    }

}
