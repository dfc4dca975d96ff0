package app.core.base.util

import android.app.Activity
import com.valrerel.gayhub.tool.withLoading
import io.reactivex.Single

/**
 * Forwards to com.valrerel.gayhub.tool.withLoading.
 */
fun <T> Single<T>.bindContext(activity: Activity): Single<T> = withLoading(activity)
