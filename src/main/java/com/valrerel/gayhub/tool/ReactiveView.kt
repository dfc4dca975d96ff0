/*
 * Contract for a screen that switches between loading, content and error states, with retry.
 */
package com.valrerel.gayhub.tool

interface ReactiveView {
    fun showLoading()
    fun showContent()
    fun showError(throwable: Throwable, retry: () -> Unit)
}
