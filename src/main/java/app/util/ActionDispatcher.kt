package app.util

import android.content.Context
import android.preference.PreferenceManager
import app.route.Routes
import app.ui.common.AgreementDialog

object ActionDispatcher {
	
	/**
	 * Returns whether the action may go ahead; on false a page or dialog has already been opened.
	 */
	fun canPerform(context: Context, action: BaseAction): Boolean {
		t.a.b.a("Actions").a("request: action=$action")
		val accepted = when (action) {
			is AgreementAction -> {
				val agreed = PreferenceManager.getDefaultSharedPreferences(context)
					.getBoolean("agree_agreement", false)
				if (!agreed) {
					n.a.a.f_2.a(context, Routes.instance.pageUrl("agreement")).start()
				}
				agreed
			}
			is FeatureAction, is EmptyPlaceholder, is IdleAction, is LoginAction -> checkAccess(context)
			is SwipeUserCardAction -> {
				val agreed = PreferenceManager.getDefaultSharedPreferences(context)
					.getBoolean("agree_agreement", false)
				if (!agreed) {
					n.a.a.f_2.a(context, Routes.instance.pageUrl("agreement")).start()
					false
				} else if (action.swipedCount >= 10) {
					checkAccess(context)
				} else {
					true
				}
			}
			is ScrollMomentAction -> {
				// Positions 0–10 pass with no check at all.
				if (action.position >= 11) checkAccess(context) else true
			}
		}
		return accepted
	}
	
	/**
	 * Checks in order: agreement, login, loaded user, membership, profile info, tags; the first
	 * failure picks the page shown.
	 */
	private fun checkAccess(context: Context): Boolean {
		var accepted = false
		val agreed = PreferenceManager.getDefaultSharedPreferences(context)
			.getBoolean("agree_agreement", false)
		if (!agreed) {
			val dialog = AgreementDialog()
			// Throws ClassCastException when context is not a FragmentActivity.
			dialog.show((context as androidx.fragment.app.FragmentActivity).supportFragmentManager, null)
			return false
		}

		if (Globals.SessionStore.auth.value == null) {
			exp@ run {
				n.a.a.f_2.a(context, "floo://app.example/login").start()
				t.a.b.e("Actions.request reject, 未登录")
			}
		} else {
			val user = Globals.SessionStore.user.value
			val vip = Globals.SessionStore.vip.value
			if (user == null) {
				exp@ run {
					t.a.b.e("Actions.request reject, Globals.user.value == null")
				}
			} else if (Globals.SessionStore.memberDisabled.value == false && !user.memberDisabled && (vip == null || !vip.isVip)) {
				exp@ run {
					n.a.a.f_2.a(context, "floo://app.example/member").start()
					t.a.b.e("Actions.request reject, user.isVip.not() == true")
				}
			} else if (!user.isInfoCompleted) {
				exp@ run {
					n.a.a.f_2.a(context, "floo://app.example/initial_user_info").start()
				}
			} else if (!user.isTagCompleted) {
				exp@ run {
					n.a.a.f_2.a(context, "floo://app.example/initial_user_tag").start()
				}
			} else {
				accepted = true
			}
		}
		return accepted
	}
}
