// Stand-in for the Floo router library (me.drakeet.floo), which is not served here: written from
// the app's calls only.
package me.drakeet.floo

import android.net.Uri

/**
 * The request as it passes through the interceptors.
 */
class Chain internal constructor(private val request: Uri, val isAborted: Boolean = false) {

    fun request(): Uri = request

    /** Goes on with another request (a redirect); later interceptors see the new one. */
    fun proceed(uri: Uri): Chain = Chain(uri)

    /** Stops the navigation. */
    fun abort(): Chain = Chain(request, true)
}
