/*
 * Unwraps a moment ListData response into its list for pages after the first.
 */
package moment.list

import com.valrerel.gayhub.data.entity.ListData
import com.valrerel.gayhub.data.entity.Moment
import io.reactivex.functions.Function

object MomentPageMapper : Function<ListData<Moment>, List<Moment>> {
    override fun apply(listData: ListData<Moment>): List<Moment> {
        return listData.list
    }
}
