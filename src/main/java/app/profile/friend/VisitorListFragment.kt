/*
 * Lists profile visitors page by page from look_info, turning each Visitor into a Friend so the
 * shared user list and its follow updates apply to them.
 */
package app.profile.friend

import com.valrerel.gayhub.data.Repository
import com.valrerel.gayhub.tool.ApiResponseMapper
import com.valrerel.gayhub.data.entity.ListData
import com.valrerel.gayhub.data.entity.Visitor
import com.valrerel.gayhub.ui.profile.Friend
import io.reactivex.Single
import io.reactivex.functions.Function

class VisitorListFragment : UserListFragment() {

    /**
     * Rows use the binder whose read calls lookInfo_read.
     */
    override val friendViewBinder: FriendViewBinder = VisitorIgnoreBinder()

    override fun onLoadData(page: Int, pageSize: Int): Single<out List<Friend>> {
        // look_info takes the page size before the page number.
        return Repository.restApi.look_info(pageSize, page).map(ApiResponseMapper())
                .map(VisitorListMapper)
    }

    object VisitorListMapper : Function<ListData<Visitor>, List<Friend>> {
        override fun apply(t: ListData<Visitor>): List<Friend> {
            // Keeps the server's order, with one Friend per Visitor; an empty list yields an empty
            // page.
            val friends = arrayListOf<Friend>()
            for (v in t.list) {
                friends.add(v.toFriend())
            }
            return friends
        }
    }
}
