// Stand-in for AndPermission's runtime permission request (com.yanzhenjie.permission), which is
// not served. Checks with ContextCompat.checkSelfPermission; if all are granted onGranted runs at
// once, else a headless fragment calls requestPermissions and delivers the answer.
package com.yanzhenjie.permission.runtime

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import com.yanzhenjie.permission.Action

class PermissionRequest internal constructor(
    private val context: Context,
    private val fragmentManager: () -> FragmentManager?,
    private val permissions: List<String>
) {
    private var granted: Action<List<String>>? = null
    private var denied: Action<List<String>>? = null

    fun onGranted(granted: Action<List<String>>): PermissionRequest {
        this.granted = granted
        return this
    }

    fun onDenied(denied: Action<List<String>>): PermissionRequest {
        this.denied = denied
        return this
    }

    fun start() {
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) {
            granted?.onAction(permissions)
            return
        }
        val manager = fragmentManager()
        if (manager == null || manager.isDestroyed) {
            // Nothing can show the system prompt for this caller.
            denied?.onAction(missing)
            return
        }
        val fragment = PermissionFragment()
        fragment.permissions = missing.toTypedArray()
        fragment.onResult = { deniedNow ->
            if (deniedNow.isEmpty()) granted?.onAction(permissions) else denied?.onAction(deniedNow)
        }
        manager.beginTransaction().add(fragment, PermissionFragment.TAG).commitAllowingStateLoss()
    }
}
