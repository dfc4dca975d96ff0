/*
 * Central RxJava error consumer that unwraps wrapped errors, shows a toast for API failures and
 * unknown hosts, and logs every error. An API response with code -1009 also clears auth, which
 * through the auth observer in Globals also clears user and vip.
 */
package com.valrerel.gayhub.tool

import android.widget.Toast
import com.valrerel.gayhub.GayHubApp
import com.valrerel.gayhub.exception.ApiResponseException
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.exceptions.OnErrorNotImplementedException
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.functions.Consumer
import java.net.UnknownHostException
import timber.log.Timber

object GlobalErrorHandler : Consumer<Throwable> {

    override fun accept(t: Throwable) {
        // Unwraps errors that reached a subscriber with no onError handler, and errors RxJava could
        // not deliver, so the real cause is matched.
        val throwable = (t as? OnErrorNotImplementedException)?.cause
            ?: (t as? UndeliverableException)?.cause ?: t
        when (throwable) {
            is ApiResponseException -> {
                // postValue is used because accept can run on any thread, while setValue must run
                // on the main thread.
                if (throwable.apiResponse.code == -1009) {
                    Globals.auth.postValue(null)
                }
                toast(throwable.apiResponse.desc)
            }
            is UnknownHostException -> {
                toast("网络异常")
            }
        }
        Timber.tag("GlobalErrorHandler").w(throwable)
    }

    /**
     * Toasts must be shown from the main thread, so the call is posted there whatever thread
     * reported the error.
     */
    private fun toast(message: String) {
        AndroidSchedulers.mainThread().scheduleDirect {
            Toast.makeText(GayHubApp.instance, message, Toast.LENGTH_SHORT).show()
        }
    }
}
