// Stand-in for CardStackView (com.yuyakaido.android.cardstackview), which is not served: the
// directions a card may be swiped in.
package com.yuyakaido.android.cardstackview

enum class Direction {
    Left, Right;

    companion object {
        val HORIZONTAL = listOf(Left, Right)
    }
}
