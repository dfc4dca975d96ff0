// Stand-in for the Floo router library (me.drakeet.floo), which is not served here: written from
// the app's calls only.
package me.drakeet.floo

import android.app.Activity
import android.app.Application
import android.content.Context
import android.net.Uri

/**
 * The router. Set up once in the Application: init(app) (keeps the activity stack),
 * configuration().addRequestInterceptor(..), apply(routes) where a key is a route index,
 * authority + path ("gayhub.com/profile"), and the value the Target URL it leads to.
 */
object Floo {
    private val configuration = Configuration()
    private val targets = mutableMapOf<String, Target>()

    @JvmStatic
    fun init(application: Application) {
        ActivityStack.clear()
        application.registerActivityLifecycleCallbacks(ActivityStack)
    }

    @JvmStatic
    fun configuration(): Configuration = configuration

    @JvmStatic
    fun apply(routes: Map<String, Target>) {
        targets.putAll(routes)
    }

    @JvmStatic
    fun navigation(context: Context, url: String): Navigation = Navigation(context, url)

    @JvmStatic
    fun stack(activity: Activity): StackNavigation = StackNavigation(activity)

    /**
     * The target URL with the request's query and fragment, or null for an unknown route.
     */
    internal fun targetOf(request: Uri): Uri? {
        val target = targets["${request.authority}${request.path.orEmpty()}"] ?: return null
        return Uri.parse(target.url).buildUpon()
            .encodedQuery(request.encodedQuery)
            .encodedFragment(request.encodedFragment)
            .build()
    }
}
