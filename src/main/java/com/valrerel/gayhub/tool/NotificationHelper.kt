/*
 * Checks whether the system lets the app post notifications, prompts the user to turn them on,
 * opens the matching system settings screen, and toggles push delivery through JPush and
 * JMessageClient. guideToEnableIfNeed builds on isNotificationEnabled and
 * openNotificationSettingsPage. It records a user's opt-out in the default SharedPreferences so
 * the prompt stops appearing. enable and disable act on the app-wide GayHubApp.instance rather
 * than on a passed context.
 */
package com.valrerel.gayhub.tool

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.preference.PreferenceManager
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationManagerCompat
import cn.jpush.android.api.JPushInterface
import cn.jpush.im.android.api.JMessageClient
import com.valrerel.gayhub.GayHubApp
import timber.log.Timber

object NotificationHelper {

    /**
     * Only the presence of this key is checked, so the stored boolean's value never matters once
     * it has been written.
     */
    private const val KEY_NEVER_REMIND = "NOTIFICATION_HELPER_NEVER_REMIND"

    /**
     * Returns without showing anything when notifications are already on or the user pressed the
     * negative button earlier. Otherwise it shows a non-cancelable dialog that the user must close
     * with one of its three buttons.
     */
    fun guideToEnableIfNeed(activity: Activity) {
        val context: Context = activity
        if (isNotificationEnabled(context)) {
            return
        }
        val sp = PreferenceManager.getDefaultSharedPreferences(context)
        if (sp.contains(KEY_NEVER_REMIND)) {
            return
        }
        AlertDialog.Builder(context)
                .setTitle("\u5f00\u542f\u901a\u77e5")
                .setMessage("\u8bf7\u5f00\u542f\u901a\u77e5\uff0c\u5426\u5219\u5c06\u65e0\u6cd5\u6b63\u5e38\u63a5\u6536\u6d88\u606f\u3002")
                .let {
                    it.setPositiveButton("\u53bb\u5f00\u542f") { _, _ ->
                        openNotificationSettingsPage(activity)
                    }
                }
                .let {
                    it.setNegativeButton("\u4e0d\u518d\u63d0\u9192") { _, _ ->
                        PreferenceManager.getDefaultSharedPreferences(activity)
                                .edit()
                                .putBoolean(KEY_NEVER_REMIND, true)
                                .apply()
                    }
                }
                .setNeutralButton("\u53d6\u6d88", null)
                .setCancelable(false)
                .create()
                .also { alertDialog ->
                    alertDialog.setOnShowListener {
                        // The colour is set inside OnShowListener because the dialog's button
                        // views are only available after it has been shown.
                        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                                .setTextColor(Color.RED)
                    }
                }.show()
    }

    fun isNotificationEnabled(context: Context) = NotificationManagerCompat.from(context).areNotificationsEnabled()

    fun openNotificationSettingsPage(context: Context) {
        // Any Throwable, such as no activity handling the intent, is logged and swallowed instead
        // of crashing the caller.
        try {
            when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> {
                    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).let {
                        it.putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                        it.putExtra(Settings.EXTRA_CHANNEL_ID, context.applicationInfo.uid)
                        context.startActivity(it)
                    }
                }
                else -> {
                    Intent().let {
                        // NEW_TASK lets this intent start from a non-Activity context such as the
                        // application.
                        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        it.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                        it.data = Uri.fromParts("package", context.packageName, null)
                        context.startActivity(it)
                    }
                }
            }
        } catch (t: Throwable) {
            Timber.w(t)
        }
    }

    /**
     * Resumes JPush and passes Int.MAX_VALUE to JMessageClient.setNotificationFlag. disable
     * mirrors this with stopPush and Int.MIN_VALUE.
     */
    fun enable() {
        JPushInterface.resumePush(GayHubApp.instance)
        JMessageClient.setNotificationFlag(Int.MAX_VALUE)
    }

    fun disable() {
        JPushInterface.stopPush(GayHubApp.instance)
        JMessageClient.setNotificationFlag(Int.MIN_VALUE)
    }
}
