/*
 * Observes LiveData for one delivery: the observer removes itself before the callback runs, and is
 * returned for earlier removal.
 */
package com.valrerel.gayhub.tool.extension

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

inline fun <T> LiveData<T>.doOnNextChanged(owner: LifecycleOwner, crossinline onChanged: (T) -> Unit): Observer<T> {
    val observer = object : Observer<T> {
        override fun onChanged(t: T) { removeObserver(this); onChanged.invoke(t) }
    }
    observe(owner, observer)
    return observer
}
