// Stand-in for CardStackView (com.yuyakaido.android.cardstackview), which is not served: what
// CardStackLayoutManager reports.
package com.yuyakaido.android.cardstackview

import android.view.View

interface CardStackListener {
    fun onCardSwiped(direction: Direction)

    fun onCardAppeared(view: View, position: Int)
}
