// Stand-in for the app's REST backend, profile group: one user's moments for the 动态 page of a
// profile (my_dmc), answered from the moment group's store (Store.moments, momentJson).
// See Backend.kt for how groups are added.
package stubs.backend

import com.google.gson.JsonArray
import com.google.gson.JsonObject

fun registerProfileMoments(backend: Backend) {
    val store = backend.store

    // The user's moments, newest first, `limit` per page.
    backend.handle("my_dmc") { call ->
        val viewer = call.user
        val uid = call.param("uid") ?: call.requireUser().uid
        val limit = call.intParam("limit")?.takeIf { it > 0 } ?: 10
        val page = call.intParam("page")?.takeIf { it > 0 } ?: 1
        val mine = store.moments.filter { it.uid == uid }.sortedByDescending { it.did }
        JsonObject().apply {
            addProperty("page", page.toString())
            addProperty("list_num", mine.size)
            add("list", JsonArray().apply {
                mine.drop((page - 1) * limit).take(limit).forEach { add(momentJson(backend, it, viewer)) }
            })
        }
    }
}
