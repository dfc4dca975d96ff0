package app.util

import android.app.Activity
import com.valrerel.gayhub.tool.withLoading as toolWithLoading
import io.reactivex.Single

/**
 * Forwards to com.valrerel.gayhub.tool.withLoading.
 */
fun <T> Single<T>.bind(activity: Activity): Single<T> = toolWithLoading(activity)
