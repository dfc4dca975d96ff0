/*
 * Loads paged follower rows and turns each response entry into a Friend for the shared user list.
 * FollowingListFragment subclasses it and swaps in its own binder, request and mapper.
 */
package app.profile.friend

import com.valrerel.gayhub.data.Repository
import com.valrerel.gayhub.tool.ApiResponseMapper
import com.valrerel.gayhub.data.entity.Follower
import com.valrerel.gayhub.data.entity.ListData
import com.valrerel.gayhub.ui.profile.Friend
import io.reactivex.Single
import io.reactivex.functions.Function

open class FollowerListFragment : UserListFragment() {

    override val friendViewBinder: FriendViewBinder = FollowerViewBinder()

    override fun onLoadData(page: Int, pageSize: Int): Single<out List<Friend>> {
        // The API takes pageSize before page. The response passes through ApiResponseMapper, and
        // FollowerMapper reads that output as ListData<Follower>.
        return Repository.restApi.follow_me(pageSize, page)
            .map(ApiResponseMapper())
            .map(FollowerMapper)
    }

    object FollowerMapper : Function<ListData<Follower>, List<Friend>> {
        override fun apply(listData: ListData<Follower>): List<Friend> {
            return toFriends(listData)
        }

        fun toFriends(listData: ListData<Follower>): List<Friend> {
            return listData.list.map { follower ->
                follower.toFriend()
            }
        }
    }
}
