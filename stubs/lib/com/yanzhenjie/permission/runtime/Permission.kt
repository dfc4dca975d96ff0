// Stand-in for AndPermission's permission names (com.yanzhenjie.permission.runtime.Permission),
// which are not served: the constants and groups the app uses and transformText.
package com.yanzhenjie.permission.runtime

import android.content.Context
import android.content.pm.PackageManager

object Permission {
    const val CAMERA = "android.permission.CAMERA"

    object Group {
        val STORAGE = arrayOf(
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"
        )
        val LOCATION = arrayOf(
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION"
        )
    }

    /**
     * The names a user reads for these permissions: the platform's label of each permission
     * group (or of the permission itself), each name once.
     */
    fun transformText(context: Context, permissions: List<String>): List<String> {
        val pm = context.packageManager
        return permissions.map { permission ->
            try {
                val info = pm.getPermissionInfo(permission, 0)
                val group = info.group
                val label = if (group != null) {
                    try {
                        pm.getPermissionGroupInfo(group, 0).loadLabel(pm)
                    } catch (e: PackageManager.NameNotFoundException) {
                        info.loadLabel(pm)
                    }
                } else {
                    info.loadLabel(pm)
                }
                label.toString()
            } catch (e: PackageManager.NameNotFoundException) {
                permission.substringAfterLast('.')
            }
        }.distinct()
    }
}
