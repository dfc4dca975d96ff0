/*
 * Unwraps a user ListData response into its list for the newcomer strip.
 */
package moment.list

import com.valrerel.gayhub.data.entity.ListData
import com.valrerel.gayhub.data.entity.User
import io.reactivex.functions.Function

object UserListMapper : Function<ListData<User>, List<User>> {
    override fun apply(listData: ListData<User>): List<User> {
        return listData.list
    }
}
