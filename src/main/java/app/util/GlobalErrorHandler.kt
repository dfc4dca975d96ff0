/*
 * Handles any Throwable passed to this Consumer. An UndeliverableException is first unwrapped, API
 * errors and unknown-host errors are shown as short toasts, and every error is logged.
 */
package app.util

import android.widget.Toast
import com.valrerel.gayhub.exception.ApiResponseException
import com.valrerel.gayhub.tool.Globals
import com.valrerel.gayhub.GayHubApp
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.functions.Consumer
import timber.log.Timber
import java.net.UnknownHostException

object GlobalErrorHandler : Consumer<Throwable> {

    override fun accept(t: Throwable) {
        // The wrapper hides the real error type, so it is unwrapped first to let the when branches
        // match the underlying exception.
        val throwable = if (t is UndeliverableException) {
            t.cause ?: t
        } else {
            t
        }

        when (throwable) {
            is ApiResponseException -> {
                // Posting null for auth logs the user out: Globals then deletes the stored auth,
                // and its observer clears user and vip.
                if (throwable.apiResponse.code == -1009) {
                    Globals.auth.postValue(null)
                }
                toast(throwable.apiResponse.desc)
            }
            is UnknownHostException -> {
                toast("网络异常")
            }
        }

        Timber.tag("GlobalErrorHandler").e(throwable)
    }

    private fun toast(message: String) {
        // accept may be called on any thread, but a Toast must be shown from the main thread.
        AndroidSchedulers.mainThread().scheduleDirect {
            Toast.makeText(GayHubApp.getInstance(), message, Toast.LENGTH_SHORT).show()
        }
    }
}
