// Stand-in for CardStackView (com.yuyakaido.android.cardstackview), which is not served: the side
// the cards under the top one peek out from.
package com.yuyakaido.android.cardstackview

enum class StackFrom {
    None, Top
}
