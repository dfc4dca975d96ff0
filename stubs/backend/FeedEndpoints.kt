// Stand-in for the app's REST backend, feed group: the moments lists of the moment tab
// (tourist_dmc_list, discover_list, follow_user_dmc), newest first, answered from the moment
// group's store (Store.moments, momentJson) and the profile group's follows. See Backend.kt for how
// groups are added.
package stubs.backend

fun registerFeed(backend: Backend) {
    val store = backend.store

    /** Moments newest first, of authors of the given sex (null for any) passing the filter. */
    fun moments(sex: Int?, author: (StoredUser) -> Boolean): List<StoredMoment> =
        store.moments.filter { moment ->
            val user = store.users[moment.uid] ?: return@filter false
            (sex == null || user.sex == sex) && author(user)
        }.sortedByDescending { it.did }

    // For guests and non-members: every moment.
    backend.handle("tourist_dmc_list") { call ->
        val viewer = call.user
        homeListPage(call, moments(call.intParam("sex")?.takeIf { it > 0 }) { true }) { momentJson(backend, it, viewer) }
    }

    // For members: every moment, or with abode those whose author lives in that city.
    backend.handle("discover_list") { call ->
        val viewer = call.user
        val abode = call.param("abode")
        val list = moments(call.intParam("sex")?.takeIf { it > 0 }) { abode == null || sameAbode(it.abode, abode) }
        homeListPage(call, list, abode?.let { 2 }) { momentJson(backend, it, viewer) }
    }

    // The moments of the users the signed-in user follows.
    backend.handle("follow_user_dmc") { call ->
        val me = call.requireUser()
        val list = moments(call.intParam("sex")?.takeIf { it > 0 }) { store.isFollowing(me.uid, it.uid) }
        homeListPage(call, list) { momentJson(backend, it, me) }
    }
}
