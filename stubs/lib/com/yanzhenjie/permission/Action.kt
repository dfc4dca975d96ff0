// Stand-in for AndPermission's callback type (com.yanzhenjie.permission.Action), which is not served.
package com.yanzhenjie.permission

fun interface Action<T> {
    fun onAction(data: T)
}
