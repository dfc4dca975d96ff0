package com.valrerel.gayhub.util

import android.app.Activity
import io.reactivex.Single
import com.valrerel.gayhub.tool.withLoading as toolWithLoading

/**
 * Forwards to com.valrerel.gayhub.tool.withLoading.
 */
fun <T> Single<T>.withLoading(activity: Activity): Single<T> = toolWithLoading(activity)
