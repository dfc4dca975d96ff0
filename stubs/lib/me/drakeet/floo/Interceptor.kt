// Stand-in for the Floo router library (me.drakeet.floo), which is not served here: written from
// the app's calls only.
package me.drakeet.floo

/**
 * A request interceptor: gets the chain holding the request URI and answers it unchanged,
 * redirected with chain.proceed(uri) or stopped with chain.abort().
 */
interface Interceptor {
    fun intercept(chain: Chain): Chain
}
