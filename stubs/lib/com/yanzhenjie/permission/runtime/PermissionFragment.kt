// Part of the AndPermission stand-in (com.yanzhenjie.permission, not served): a view-less fragment
// that asks the platform for the missing runtime permissions and hands back the denied ones.
package com.yanzhenjie.permission.runtime

import android.content.pm.PackageManager
import android.os.Bundle
import androidx.fragment.app.Fragment

internal class PermissionFragment : Fragment() {
    var permissions: Array<String> = emptyArray()
    var onResult: ((denied: List<String>) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (onResult == null) {
            // Re-created by the system after a process death: the caller is gone.
            parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
            return
        }
        @Suppress("DEPRECATION")
        requestPermissions(permissions, REQUEST_CODE)
    }

    @Suppress("OVERRIDE_DEPRECATION", "DEPRECATION")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode != REQUEST_CODE) return
        // An interrupted request comes back with empty arrays: nothing was granted.
        val denied = this.permissions.filter { p ->
            val index = permissions.indexOf(p)
            index < 0 || grantResults.getOrNull(index) != PackageManager.PERMISSION_GRANTED
        }
        val callback = onResult
        onResult = null
        if (isAdded) parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
        callback?.invoke(denied)
    }

    companion object {
        const val TAG = "AndPermissionFragment"
        private const val REQUEST_CODE = 0x5e1
    }
}
