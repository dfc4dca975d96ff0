// Stand-in for the Floo router library (me.drakeet.floo), which is not served here: written from
// the app's calls only.
package me.drakeet.floo

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log

/**
 * One navigation to a URL: start() runs the interceptors, maps the result through the route
 * table and starts the Activity whose intent filter takes the URL (ACTION_VIEW, app package).
 */
class Navigation internal constructor(private val context: Context, private val url: String) {

    fun start() {
        var chain = Chain(Uri.parse(url))
        for (interceptor in Floo.configuration().requestInterceptors) {
            chain = interceptor.intercept(chain)
            if (chain.isAborted) {
                Log.d("Floo", "aborted: $url")
                return
            }
        }
        val request = chain.request()
        val target = Floo.targetOf(request) ?: run {
            Log.w("Floo", "no route for $request")
            return
        }
        val intent = Intent(Intent.ACTION_VIEW, target).setPackage(context.packageName)
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Log.w("Floo", "no activity for $target", e)
        }
    }
}
