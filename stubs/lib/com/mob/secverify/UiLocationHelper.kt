// Stand-in for Mob SecVerify's auth page layout record (com.mob.secverify.UiLocationHelper), a
// service not reachable here. The stand-in draws no auth page, so no view has a location.
package com.mob.secverify

class UiLocationHelper private constructor() {
    /** View name to its x, y, width and height on the auth page. */
    val viewLocations: Map<String, List<Int>> = emptyMap()

    companion object {
        private val instance = UiLocationHelper()

        fun getInstance(): UiLocationHelper = instance
    }
}
