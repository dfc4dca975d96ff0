package app.community

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.yuyakaido.android.cardstackview.CardStackListener
import com.yuyakaido.android.cardstackview.Direction

/**
 * Asks for the next page of cards once three or fewer are left behind the swiped one, unless a
 * page is already loading. onLoadMore runs first on every swipe.
 */
abstract class LoadMoreCallback(
    private val adapter: RecyclerView.Adapter<*>,
    private val loadMore: () -> Unit
) : CardStackListener {
    private var loading = false
    private var topPosition = 0

    fun setLoading(loading: Boolean) {
        this.loading = loading
    }

    open fun onLoadMore(direction: Direction?) {}

    override fun onCardSwiped(direction: Direction) {
        onLoadMore(direction)
        if (!loading && adapter.itemCount - topPosition - 1 <= 3) loadMore()
    }

    override fun onCardAppeared(view: View, position: Int) {
        topPosition = position
    }
}
