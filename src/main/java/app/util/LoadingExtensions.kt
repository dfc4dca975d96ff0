/*
 * Extension that adds a loading dialog to a Single by composing it with LoadingDialogTransformer
 * for the given activity.
 */
package app.util

import android.app.Activity
import com.valrerel.gayhub.tool.LoadingDialogTransformer
import io.reactivex.Single

/**
 * Show a loading dialog.
 */
fun <T> Single<T>.withLoading(activity: Activity): Single<T> {
  return compose(LoadingDialogTransformer(activity))
}
