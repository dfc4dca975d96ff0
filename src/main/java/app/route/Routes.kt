/*
 * Holds route URI strings on the floo scheme and builds routes from them with Uri.Builder, adding
 * a fragment or query parameters and returning the encoded string.
 */
package app.route

import android.net.Uri

object Routes {
    const val ROOT = "floo://app.example"
    const val login = "floo://app.example/login"
    const val home = "floo://app.example/home"
    const val chat = "floo://app.example/chat"
    const val NEW_MOMENT = "floo://app.example/new_moment"
    const val moment = "floo://app.example/moment"
    const val profile = "floo://app.example/profile"
    const val member = "floo://app.example/member"
    const val initialUserInfo = "floo://app.example/initial_user_info"
    const val initialUserTag = "floo://app.example/initial_user_tag"
    const val pay = "floo://app.example/pay"

    fun home(fragment: String): String = Uri.parse(home).buildUpon()
        .fragment(fragment).build().toString()

    /**
     * Each parameter is added only when non-null, so passing both as null gives the bare profile
     * URI.
     */
    fun buildProfileUrl(uid: String?, imId: String? = null): String {
        return Uri.parse(profile).buildUpon().apply {
            uid?.let {
                appendQueryParameter("uid", uid)
            }
            imId?.let {
                appendQueryParameter("imId", imId)
            }
        }.build().toString()
    }

    /**
     * targetAppKey is added only when non-null.
     */
    fun buildChatUrl(targetId: String, targetAppKey: String?): String {
        return Uri.parse(chat).buildUpon()
            .appendQueryParameter("targetId", targetId)
            .apply {
                targetAppKey?.let {
                    appendQueryParameter("targetAppKey", it)
                }
            }
            .build().toString()
    }

    /**
     * The builder encodes the nested url, keeping its own ? and & inside one value.
     */
    fun buildPayUrl(url: String): String {
        return Uri.parse(pay).buildUpon()
            .appendQueryParameter("url", url)
            .build().toString()
    }

    /**
     * The flag is always written, as the text true or false.
     */
    fun buildMomentUrl(id: String, comment: Boolean = false): String {
        return Uri.parse(moment).buildUpon()
            .appendQueryParameter("id", id)
            .appendQueryParameter("comment", comment.toString())
            .build().toString()
    }
}
