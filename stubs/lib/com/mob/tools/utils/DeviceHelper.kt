// Stand-in for Mob's device helper (com.mob.tools.utils.DeviceHelper), which is not served: the
// MD5 of the app's signing certificate, as the one-click sign-in backend wants it.
package com.mob.tools.utils

import android.content.Context
import android.content.pm.PackageManager
import java.security.MessageDigest

class DeviceHelper private constructor(private val context: Context) {
    /** Lower-case hex MD5 of the first signing certificate; null when the package has none. */
    val signMD5: String?
        get() {
            @Suppress("DEPRECATION")
            val signatures = try {
                context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures
            } catch (e: PackageManager.NameNotFoundException) {
                null
            }
            val first = signatures?.firstOrNull() ?: return null
            return MessageDigest.getInstance("MD5").digest(first.toByteArray()).joinToString("") { "%02x".format(it) }
        }

    companion object {
        fun getInstance(context: Context): DeviceHelper = DeviceHelper(context.applicationContext ?: context)
    }
}
