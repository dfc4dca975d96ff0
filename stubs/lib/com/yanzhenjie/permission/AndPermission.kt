// Stand-in for AndPermission (com.yanzhenjie.permission.AndPermission), which is not served.
// Asks for platform runtime permissions: what is already granted is answered at once (on the
// caller's thread); the rest is requested through a headless fragment of the caller's activity.
package com.yanzhenjie.permission

import android.app.Activity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.yanzhenjie.permission.runtime.PermissionRequest

object AndPermission {
    fun with(activity: Activity): Option = Option(activity) {
        (activity as? FragmentActivity)?.supportFragmentManager
    }

    fun with(fragment: Fragment): Option = Option(fragment.requireContext()) {
        if (fragment.isAdded) fragment.childFragmentManager else null
    }
}

/** What AndPermission.with() hands back: the kinds of request (only runtime permissions here). */
class Option internal constructor(
    private val context: android.content.Context,
    private val fragmentManager: () -> FragmentManager?
) {
    fun runtime(): RuntimeOption = RuntimeOption(context, fragmentManager)
}

class RuntimeOption internal constructor(
    private val context: android.content.Context,
    private val fragmentManager: () -> FragmentManager?
) {
    fun permission(vararg permissions: String): PermissionRequest =
        PermissionRequest(context, fragmentManager, permissions.toList())

    fun permission(vararg groups: Array<String>): PermissionRequest =
        PermissionRequest(context, fragmentManager, groups.flatMap { it.toList() })
}
