// Stand-in for the app's REST backend, community group: the recommended and nearby users grid
// (home_list, with its filters and distance really applied), the new users strip (newcommer_list)
// and the saved position of a user (position). See Backend.kt for how groups are added.
package stubs.backend

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/** Latitude and longitude in degrees. */
class Position(val lat: Double, val lon: Double)

/** The last position each user saved, by uid. */
val Store.positions: MutableMap<String, Position>
    get() = bag("positions") { mutableMapOf<String, Position>() }

/** Nearby users are those within this distance of the viewer's saved position. */
const val NEARBY_KM = 50.0

/** Great-circle distance in km. */
fun distanceKm(a: Position, b: Position): Double {
    val r = 6371.0
    val dLat = Math.toRadians(b.lat - a.lat)
    val dLon = Math.toRadians(b.lon - a.lon)
    val h = sin(dLat / 2).pow(2) + cos(Math.toRadians(a.lat)) * cos(Math.toRadians(b.lat)) * sin(dLon / 2).pow(2)
    return 2 * r * asin(sqrt(h))
}

/** A birthday as yyyy-MM-dd whatever its separators ("1990.01.01", "1990-1-1"), or null. */
fun normalBirthday(birthday: String?): String? {
    val match = Regex("""(\d{4})\D*(\d{1,2})\D*(\d{1,2})""").find(birthday ?: return null) ?: return null
    val (y, m, d) = match.destructured
    return "%s-%02d-%02d".format(y, m.toInt(), d.toInt())
}

/** Whether a user's city (abode "province-city" or "city") is the asked one. */
fun sameAbode(userAbode: String?, abode: String): Boolean {
    userAbode ?: return false
    return userAbode == abode || userAbode.substringAfterLast("-") == abode.substringAfterLast("-")
}

fun registerCommunity(backend: Backend) {
    val store = backend.store

    // Newest users first, without the viewer.
    backend.handle("newcommer_list") { call ->
        val viewer = call.user
        val users = store.users.values.filter { it.uid != viewer?.uid }.reversed()
        homeListPage(call, users) { backend.userJson(it, viewer) }
    }

    // Recommended users (newest first), or with abode the nearby ones: within NEARBY_KM of the
    // viewer's saved position, nearest first, or when the viewer saved none, those of that city.
    // sex (0 for any), character_id, min/max_birthday (inclusive, yyyy-MM-dd), job ("0" also
    // matches the stored "O") and online (1: signed in now, 0: not) narrow the list.
    backend.handle("home_list") { call ->
        val viewer = call.user
        val sex = call.intParam("sex")?.takeIf { it > 0 }
        val characterId = call.param("character_id")
        val minBirthday = call.param("min_birthday")
        val maxBirthday = call.param("max_birthday")
        val job = call.param("job")
        val online = call.intParam("online")
        val onlineUids = store.tokens.values.toSet()
        var users = store.users.values.filter { user ->
            user.uid != viewer?.uid &&
                (sex == null || user.sex == sex) &&
                (characterId == null || user.character_id == characterId) &&
                (minBirthday == null || normalBirthday(user.birthday)?.let { it >= minBirthday } == true) &&
                (maxBirthday == null || normalBirthday(user.birthday)?.let { it <= maxBirthday } == true) &&
                (job == null || user.job == job || (job == "0" && user.job == "O")) &&
                (online == null || (user.uid in onlineUids) == (online == 1))
        }.reversed()
        val abode = call.param("abode")
        var abodeType: Int? = null
        if (abode != null) {
            val here = viewer?.let { store.positions[it.uid] }
            if (here != null) {
                abodeType = 1
                users = users.mapNotNull { user -> store.positions[user.uid]?.let { user to distanceKm(here, it) } }
                    .filter { it.second <= NEARBY_KM }
                    .sortedBy { it.second }
                    .map { it.first }
            } else {
                abodeType = 2
                users = users.filter { sameAbode(it.abode, abode) }
            }
        }
        homeListPage(call, users, abodeType) { backend.userJson(it, viewer) }
    }

    // lon and lat of the signed-in user.
    backend.handle("position") { call ->
        val me = call.requireUser()
        val lat = call.param("lat")?.toDoubleOrNull() ?: throw ApiError(0, "位置无效")
        val lon = call.param("lon")?.toDoubleOrNull() ?: throw ApiError(0, "位置无效")
        store.positions[me.uid] = Position(lat, lon)
        null
    }
}

/**
 * One page (limit, page) of items as HomeListData: serverPage is the next page, abodeType tells how
 * nearby users were chosen (1 by distance, 2 by city).
 */
fun <T> homeListPage(call: Call, items: List<T>, abodeType: Int? = null, row: (T) -> JsonObject): JsonObject {
    val limit = call.intParam("limit")?.takeIf { it > 0 } ?: 10
    val page = call.intParam("page")?.takeIf { it > 0 } ?: 1
    return JsonObject().apply {
        addProperty("page", page.toString())
        addProperty("list_num", items.size)
        add("list", JsonArray().apply { items.drop((page - 1) * limit).take(limit).forEach { add(row(it)) } })
        addProperty("serverPage", (page + 1).toString())
        abodeType?.let { addProperty("abodeType", it) }
    }
}
