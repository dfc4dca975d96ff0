/*
 * Gates each request passed to intercept, in a fixed order where the first failing check decides.
 * It first sends anyone who has not accepted the agreement to the agreement tab. It then lets a
 * short list of guest routes through, and otherwise requires auth and a loaded user. The remaining
 * checks redirect to profile setup, tag selection or the member dialog, in an order that depends
 * on the register mode and on the app-wide isNeedCheckVip flag. State is read from the default
 * SharedPreferences and from the shared Globals holders, so those must be filled before navigation
 * for the checks to pass.
 */
package com.valrerel.gayhub

import android.net.Uri
import android.preference.PreferenceManager

import com.valrerel.gayhub.data.entity.RegisterMode
import com.valrerel.gayhub.tool.Globals

import me.drakeet.floo.Chain
import me.drakeet.floo.Interceptor

import timber.log.Timber

class RouteInterceptor : Interceptor {

    private val guestAllowUrls = listOf(
        Routes.home("community"),
        Routes.home("moment"),
        Routes.pay
    )
    /**
     * Only consulted in NEW mode when the VIP check is on and the user is not VIP: the own-profile
     * route stays reachable, while other routes go to the member dialog.
     */
    private val newModeNotVipGuestAllowUrls = listOf(
        Routes.myProfile
    )

    /**
     * Returning the chain unchanged lets the request continue, proceed is given a redirect Uri,
     * and abort drops the request.
     */
    override fun intercept(chain: Chain): Chain {
        val prefs = PreferenceManager.getDefaultSharedPreferences(GayHubApp.instance)
        // Runs before anything else, even guest routes; a missing key reads as false, so a fresh
        // install is sent to the agreement tab.
        if (!prefs.getBoolean(SharedPreferencesKeys.agreeAgreement, false)) {
            return chain.proceed(Uri.parse(Routes.home("agreement")))
        }
        val uri = chain.request()
        val requestUrl = buildString {
            if (uri.scheme != null && uri.authority != null) {
                append(uri.scheme)
                append("://")
                append(uri.authority)
            }
            if (uri.path != null) {
                append(uri.path)
            }
            if (uri.fragment != null) {
                append("#")
                append(uri.fragment)
            }
        }

        // Allow routes
        if (guestAllowUrls.contains(requestUrl)) {
            return chain
        }

        // Check login
        if (Globals.auth.value == null) {
            Timber.tag("Floo").d("未登录 Redirect, $requestUrl -> /login")
            return chain.proceed(Uri.parse(Routes.login))
        }

        // Check user
        if (Globals.user.value == null) {
            Timber.tag("Floo").d("user == null")
            return chain.abort()
        }
        val user = Globals.user.value ?: return chain

        // When set, the VIP check is part of the sequence. When clear, only profile and tag
        // completion are checked and the flag is then set, so only later requests get the VIP
        // check.
        if (GayHubApp.instance.isNeedCheckVip) {
            when (Globals.registerMode.value) {
                // In NEW mode the order is profile info, then tags, then membership.
                RegisterMode.NEW -> {
                    when {
                        !user.isInfoCompleted() -> {
                            Timber.tag("Floo")
                                .d("未填写资料 redirect, $requestUrl -> /initial_user_info")
                            return chain.proceed(Uri.parse(Routes.initialUserInfo))
                        }
                        !user.isTagCompleted() -> {
                            Timber.tag("Floo")
                                .d("未选择标签 redirect, $requestUrl -> /initial_user_tag")
                            return chain.proceed(Uri.parse(Routes.initialUserTag))
                        }
                        isNotVip() -> {
                            if (newModeNotVipGuestAllowUrls.contains(requestUrl)) {
                                return chain
                            }
                            Timber.tag("Floo")
                                .d("非会员 redirect, $requestUrl -> /login")
                            return chain.proceed(Uri.parse(Routes.memberDialog))
                        }
                        else -> {/** Ready for the app. **/
                        }
                    }
                }
                else -> {
                    when {
                        isNotVip() -> {
                            Timber.tag("Floo")
                                .d("非会员 redirect, $requestUrl -> /login")
                            return chain.proceed(Uri.parse(Routes.memberDialog))
                        }
                        !user.isInfoCompleted() -> {
                            Timber.tag("Floo")
                                .d("未填写资料 redirect, $requestUrl -> /initial_user_info")
                            return chain.proceed(Uri.parse(Routes.initialUserInfo))
                        }
                        !user.isTagCompleted() -> {
                            Timber.tag("Floo")
                                .d("未选择标签 redirect, $requestUrl -> /initial_user_tag")
                            return chain.proceed(Uri.parse(Routes.initialUserTag))
                        }
                        else -> {/** Ready for the app. **/
                        }
                    }
                }
            }
        } else {
            when (Globals.registerMode.value) {
                RegisterMode.NEW -> {
                    when {
                        !user.isInfoCompleted() -> {
                            Timber.tag("Floo")
                                .d("未填写资料 redirect, $requestUrl -> /initial_user_info")
                            return chain.proceed(Uri.parse(Routes.initialUserInfo))
                        }
                        !user.isTagCompleted() -> {
                            Timber.tag("Floo")
                                .d("未选择标签 redirect, $requestUrl -> /initial_user_tag")
                            return chain.proceed(Uri.parse(Routes.initialUserTag))
                        }
                        else -> {/** Ready for the app. **/
                        }
                    }
                }
                else -> {
                    when {
                        !user.isInfoCompleted() -> {
                            Timber.tag("Floo")
                                .d("未填写资料 redirect, $requestUrl -> /initial_user_info")
                            return chain.proceed(Uri.parse(Routes.initialUserInfo))
                        }
                        !user.isTagCompleted() -> {
                            Timber.tag("Floo")
                                .d("未选择标签 redirect, $requestUrl -> /initial_user_tag")
                            return chain.proceed(Uri.parse(Routes.initialUserTag))
                        }
                        else -> {/** Ready for the app. **/
                        }
                    }
                }
            }
            // Reached only if neither completion redirect returned, so a user still completing
            // setup keeps skipping the VIP check.
            GayHubApp.instance.isNeedCheckVip = true
        }

        // Every applicable check passed, so the original request continues unchanged.
        return chain
    }

    /**
     * For all modes:
     */
    private fun isNotVip(): Boolean {
        val user = Globals.user.value
        val vip = Globals.vip.value
        return user != null // The user is loaded
                && Globals.memberDisabled.value == false && !user.memberDisabled
                && (vip == null || !vip.isVip()) // The user is not VIP.
    }
}
