/*
 * Decides whether a user action may go ahead and, when it may not, sends the user to the screen
 * that would unblock it. canPerform picks a rule per action type, and several rules fall through
 * to checkAccess, which walks a fixed ladder of gates and stops at the first that fails:
 * agreement, login, user loaded, membership, profile info, tags.
 */
package app.util

import android.content.Context
import android.preference.PreferenceManager
import com.valrerel.gayhub.Routes
import com.valrerel.gayhub.tool.Globals
import com.valrerel.gayhub.ui.common.AgreementDialog
import me.drakeet.floo.Floo
import timber.log.Timber

object ActionDispatcher {
	
	fun canPerform(context: Context, action: BaseAction): Boolean {
		Timber.tag("Actions").d("request: action=$action")
		// The when is an expression over the sealed BaseAction, so every subclass needs a branch
		// or this will not compile.
		val accepted = when (action) {
			is AgreementAction -> {
				val agreed = PreferenceManager.getDefaultSharedPreferences(context)
					.getBoolean("agree_agreement", false)
				if (!agreed) {
					Floo.navigation(context, Routes.home("agreement")).start()
				}
				agreed
			}
			is FeatureAction, is EmptyPlaceholder, is IdleAction, is LoginAction -> checkAccess(context)
			is SwipeUserCardAction -> {
				val agreed = PreferenceManager.getDefaultSharedPreferences(context)
					.getBoolean("agree_agreement", false)
				if (!agreed) {
					Floo.navigation(context, Routes.home("agreement")).start()
					false
				} else if (action.swipedCount >= 10) {
					checkAccess(context)
				} else {
					true
				}
			}
			is ScrollMomentAction -> {
				// Positions 0 through 10 pass freely; from 11 on, checkAccess applies.
				if (action.lastVisibleItemPosition >= 11) checkAccess(context) else true
			}
		}
		return accepted
	}
	
	private fun checkAccess(context: Context): Boolean {
		var accepted = false
		val agreed = PreferenceManager.getDefaultSharedPreferences(context)
			.getBoolean("agree_agreement", false)
		if (!agreed) {
			val dialog = AgreementDialog(null)
			// The cast throws if context is not a FragmentActivity.
			dialog.show((context as androidx.fragment.app.FragmentActivity).supportFragmentManager, null)
			return false
		}

		if (Globals.auth.value == null) {
			exp@ run {
				Floo.navigation(context, "floo://gayhub.com/login").start()
				Timber.w("Actions.request reject, 未登录")
			}
		} else {
			val user = Globals.user.value
			val vip = Globals.vip.value
			if (user == null) {
				exp@ run {
					Timber.w("Actions.request reject, Globals.user.value == null")
				}
			} else if (Globals.memberDisabled.value == false && !user.memberDisabled && (vip == null || !vip.isVip)) {
				exp@ run {
					Floo.navigation(context, "floo://gayhub.com/member").start()
					Timber.w("Actions.request reject, user.isVip.not() == true")
				}
			} else if (!user.isInfoCompleted()) {
				exp@ run {
					Floo.navigation(context, "floo://gayhub.com/initial_user_info").start()
				}
			} else if (!user.isTagCompleted()) {
				exp@ run {
					Floo.navigation(context, "floo://gayhub.com/initial_user_tag").start()
				}
			} else {
				accepted = true
			}
		}
		return accepted
	}
}
