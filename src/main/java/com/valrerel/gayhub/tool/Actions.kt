/*
 * Decides whether a user action may go ahead, opening the agreement, login, membership or
 * profile-completion screen when a precondition fails. request maps each Action subtype to a chain
 * of checks that read shared state from Globals or the default shared preferences. The checks are
 * joined with &&, so they run in order and stop at the first failure, and only one screen is
 * opened per call. In NEW register mode, follow, like and message skip the membership check, and
 * the scroll actions run the full chain only at some positions.
 */
package com.valrerel.gayhub.tool

import android.content.Context
import android.preference.PreferenceManager
import com.valrerel.gayhub.Routes
import com.valrerel.gayhub.SharedPreferencesKeys
import com.valrerel.gayhub.data.entity.RegisterMode
import com.valrerel.gayhub.data.entity.User
import me.drakeet.floo.Floo
import timber.log.Timber

object Actions {

    /**
     * Returns true when the caller may perform the action; false means a check failed and has
     * usually already navigated away.
     */
    fun request(context: Context, action: Action): Boolean {
        Timber.tag("Actions").d("request: action=$action")
        when (action) {
            is SwitchMomentAction -> {
                return agreementIntercept(context)
            }

            is FollowAction -> {
                // NEW register mode leaves out vipIntercept, so follows need agreement, login and
                // a completed profile but no membership.
                return if (Globals.registerMode.value == RegisterMode.NEW) {
                    agreementIntercept(context)
                            && loginIntercept(context)
                            && infoCompletedIntercept(context)
                } else {
                    intercept(context)
                }
            }

            is LikeAction -> {
                return if (Globals.registerMode.value == RegisterMode.NEW) {
                    agreementIntercept(context)
                            && loginIntercept(context)
                            && infoCompletedIntercept(context)
                } else {
                    intercept(context)
                }
            }

            is SwitchNearbyAction -> {
                return intercept(context)
            }

            is SwitchMessageAction -> {
                return if (Globals.registerMode.value == RegisterMode.NEW) {
                    agreementIntercept(context)
                            && loginIntercept(context)
                            && infoCompletedIntercept(context)
                } else {
                    intercept(context)
                }
            }

            is ScrollUserCardAction -> {
                // Agreement is always checked first, and failing it returns false before position
                // is looked at. Since && binds tighter than ||, with n = 10 position 30 runs the
                // full chain, 35 passes straight through, and 45 runs the chain whatever n is; a
                // null n only triggers from 40 on.
                return if (agreementIntercept(context)) {
                    // Intercept every n-th item, and on every item from position 40 on
                    Globals.browseHowManyTriggerPopups.value.let { n ->
                        if (n != null && action.lastVisibleItemPosition % n == 0
                                || action.lastVisibleItemPosition >= 40) {
                            intercept(context)
                        } else {
                            true
                        }
                    }
                } else {
                    false
                }
            }

            is ScrollMomentAction -> {
                return if (agreementIntercept(context)) {
                    Globals.browseHowManyTriggerPopups.value.let { n ->
                        if (n != null && action.lastVisibleItemPosition % n == 0
                                || action.lastVisibleItemPosition >= 40) {
                            intercept(context)
                        } else {
                            true
                        }
                    }
                } else {
                    false
                }
            }

            // Matched by equality rather than by type, which works because SwitchMomentModeAction
            // is a single object.
            SwitchMomentModeAction -> {
                return intercept(context)
            }

            is ShareAction -> {
                return intercept(context)
            }

            is UploadImageAction -> {
                return intercept(context)
            }

            is DeleteImageAction -> {
                return intercept(context)
            }

            is FilterAction -> {
                return intercept(context)
            }
        }
    }

    /**
     * The flag defaults to false, so every gated action redirects to the agreement page until it
     * has been stored as true.
     */
    private fun agreementIntercept(context: Context): Boolean {
        val agreeAgreement = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(SharedPreferencesKeys.agreeAgreement, false)
        if (!agreeAgreement) {
            Floo.navigation(context, Routes.home("agreement")).start()
            return false
        }
        return true
    }

    private fun loginIntercept(context: Context): Boolean {
        if (Globals.auth.value == null) {
            Floo.navigation(context, Routes.login).start()
            Timber.w("Actions.request reject, 未登录")
            return false
        }
        return true
    }

    /**
     * Blocks only when the global memberDisabled is explicitly false, the user is not individually
     * exempt and there is no VIP info or it is not VIP; a null global flag lets everyone through.
     * A missing user returns false without opening any screen.
     */
    private fun vipIntercept(context: Context): Boolean {
        val user: User = Globals.user.value ?: run {
            Timber.w("Actions.request reject, Globals.user.value == null")
            return false
        }
        val vip = Globals.vip.value
        if (Globals.memberDisabled.value == false && !user.memberDisabled && (vip == null || !vip.isVip())) {
            Floo.navigation(context, "floo://gayhub.com/member_dialog").start()
            Timber.w("Actions.request reject, user.isVip.not() == true")
            return false
        }
        return true
    }

    /**
     * Basic info is checked before tags, so an incomplete user sees the info screen first. A
     * missing user fails without navigating.
     */
    private fun infoCompletedIntercept(context: Context): Boolean {
        val user: User = Globals.user.value ?: run {
            Timber.w("Actions.request reject, Globals.user.value == null")
            return false
        }
        if (!user.isInfoCompleted()) {
            Floo.navigation(context, Routes.initialUserInfo).start()
            return false
        } else if (!user.isTagCompleted()) {
            Floo.navigation(context, Routes.initialUserTag).start()
            return false
        }
        return true
    }

    /**
     * Full chain in order: agreement, login, membership, profile.
     */
    fun intercept(context: Context): Boolean {
        return agreementIntercept(context)
                && loginIntercept(context)
                && vipIntercept(context)
                && infoCompletedIntercept(context)
    }
}
