// Stand-in for the Floo router library (me.drakeet.floo), which is not served here: written from
// the app's calls only.
package me.drakeet.floo

/**
 * Router settings: the request interceptors, run in the order they were added.
 */
class Configuration internal constructor() {
    internal val requestInterceptors = mutableListOf<Interceptor>()

    /** An interceptor of a class already added replaces the earlier one (set up once per app). */
    fun addRequestInterceptor(interceptor: Interceptor): Configuration {
        requestInterceptors.removeAll { it.javaClass == interceptor.javaClass }
        requestInterceptors.add(interceptor)
        return this
    }
}
