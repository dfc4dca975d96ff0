/*
 * Adds withLoading, which applies LoadingDialogTransformer inside a Single chain.
 */
@file:JvmName("LoadingDialogTransformerKt")

package com.valrerel.gayhub.tool

import android.app.Activity
import io.reactivex.Single

fun <T> Single<T>.withLoading(activity: Activity): Single<T> =
    this.compose(LoadingDialogTransformer(activity))
