/*
 * Callback contract for one load: start, failure carrying a retry function, and completion.
 */
package app.util

// 加载回调
interface PagingCallback {
    fun onStart()

    fun onErrorRetry(e: Throwable, retry: () -> Unit)

    fun onComplete()
}
