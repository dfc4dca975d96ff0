/*
 * Reports that more pages may follow only when a batch holds ten or more Moment items.
 */
package moment.list

import com.valrerel.gayhub.data.entity.Moment

object FullPageChecker : (List<Any>) -> Boolean {
    override fun invoke(newItems: List<Any>): Boolean {
        return newItems.filterIsInstance<Moment>().count() >= 10
    }
}
