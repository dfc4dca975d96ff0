/*
 * Gates each navigation request the Floo router passes through, either returning the chain
 * unchanged to let it continue or proceeding to a redirect route. Checks run in order: agreement
 * accepted, allowlisted home tabs, auth present, user loaded, pay route, then membership, profile
 * info and tags, so the first failing check picks the redirect.
 */
package app.route

import android.net.Uri
import android.preference.PreferenceManager
import com.valrerel.gayhub.GayHubApp
import com.valrerel.gayhub.Routes
import com.valrerel.gayhub.SharedPreferencesKeys
import com.valrerel.gayhub.tool.Globals
import me.drakeet.floo.Chain
import me.drakeet.floo.Interceptor
import timber.log.Timber

class LoginRedirectInterceptor : Interceptor {

    /**
     * These tabs skip the login and profile checks, but not the agreement check.
     */
    private val allowedPaths = listOf(
        Routes.home("community"),
        Routes.home("moment")
    )

    override fun intercept(chain: Chain): Chain {
        val prefs = PreferenceManager.getDefaultSharedPreferences(GayHubApp.instance)
        if (!prefs.getBoolean(SharedPreferencesKeys.agreeAgreement, false)) {
            return chain.proceed(Uri.parse(Routes.home("agreement")))
        }

        // 由 scheme、authority、path 和 fragment 拼出路径，不含查询参数
        val fullPath = chain.request().run {
            val builder = StringBuilder()
            if (scheme != null && authority != null) {
                builder.append(scheme)
                builder.append("://")
                builder.append(authority)
            }
            if (path != null) {
                builder.append(path)
            }
            if (fragment != null) {
                builder.append("#")
                builder.append(fragment)
            }
            builder.toString()
        }
        if (allowedPaths.contains(fullPath)) {
            return chain
        }

        val auth = Globals.auth.value
        if (auth == null) {
            Timber.tag("Floo").d("未登录 Redirect, $fullPath -> /login")
            return chain.proceed(Uri.parse(Routes.login))
        }

        // When logged in but no user is loaded, the result of chain.abort() is returned
        // instead of a redirect.
        val user = Globals.user.value ?: return chain.abort()

        // Pay passes before the membership check, so non-members can still open it.
        if (fullPath == Routes.pay) {
            return chain
        }

        val vip = Globals.vip.value
        val user2 = Globals.user.value
        if (user2 != null) {
            // A null global flag skips this redirect, and vip counts as member only when isVip is
            // exactly true.
            if (Globals.memberDisabled.value == false && !user.memberDisabled
                && vip?.isVip != true
            ) {
                Timber.tag("Floo").d("非会员 redirect, $fullPath -> /member")
                return chain.proceed(Uri.parse(Routes.member))
            }
            // Tags are checked only after info is complete, so users fill in info first.
            if (!user2.isInfoCompleted()) {
                Timber.tag("Floo").d("未填写资料 redirect, $fullPath -> /initial_user_info")
                return chain.proceed(Uri.parse(Routes.initialUserInfo))
            }
            if (!user2.isTagCompleted()) {
                Timber.tag("Floo").d("未选择标签 redirect, $fullPath -> /initial_user_tag")
                return chain.proceed(Uri.parse(Routes.initialUserTag))
            }
        }
        return chain
    }
}
