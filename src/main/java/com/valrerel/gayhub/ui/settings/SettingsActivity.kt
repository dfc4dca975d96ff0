/*
 * Runs the settings screen: buttons open the blacklist, feedback and about screens, show and clear
 * the image cache size, log out, and request account deletion. Each asynchronous chain is bound
 * through AutoDispose to ON_DESTROY. The cache size is read at creation and again after each
 * clear. Logout and deletion each need a dialog confirmation before their REST call, which is
 * mapped by ApiResponseMapper and shown with a loading indicator.
 */
package com.valrerel.gayhub.ui.settings

import android.os.Bundle
import android.widget.Toast
import androidx.lifecycle.Lifecycle

import com.valrerel.gayhub.R
import com.valrerel.gayhub.ui.common.BackableActivity
import com.valrerel.gayhub.ui.profile.UserListActivity
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider

import com.valrerel.gayhub.Routes
import com.valrerel.gayhub.data.Repository
import app.util.GlideCacheUtils
import com.valrerel.gayhub.tool.ApiResponseMapper
import com.valrerel.gayhub.tool.Globals
import com.valrerel.gayhub.tool.withLoading
import com.valrerel.gayhub.tool.extension.subscribeBy

import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.activity_settings.*
import cn.jpush.im.android.api.JMessageClient
import me.drakeet.floo.Floo
import org.jetbrains.anko.alert
import org.jetbrains.anko.appcompat.v7.Appcompat
import org.jetbrains.anko.startActivity

class SettingsActivity : BackableActivity() {

    /**
     * Puts each value emitted by GlideCacheUtils.cacheSize into cacheSizeText; the subscription
     * ends when the activity is destroyed.
     */
    private fun refreshCacheSize() {
        GlideCacheUtils.cacheSize
            .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
            .subscribeBy {
                cacheSizeText.text = it
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        blacklistButton.setOnClickListener {
            // Reuses UserListActivity, with the type extra set to BLACKLIST.
            startActivity<UserListActivity>("type" to UserListActivity.Type.BLACKLIST)
        }
        feedbackButton.setOnClickListener {
            startActivity<FeedbackActivity>()
        }
        aboutButton.setOnClickListener {
            startActivity<AboutActivity>()
        }

        refreshCacheSize()
        clearCacheButton.setOnClickListener {
            // Once the disk cache clear emits, a toast is shown and the size is read again, so the
            // label follows the cleared cache.
            GlideCacheUtils.cleanDiskCache()
                .`as`(AutoDispose.autoDisposable<Any>(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
                .subscribeBy {
                    Toast.makeText(this, "清理成功", Toast.LENGTH_SHORT).show()
                    refreshCacheSize()
                }
        }

        logoutButton.setOnClickListener {
            alert(Appcompat, "您确定要退出登录吗？") {
                negativeButton(android.R.string.cancel, LogoutCancelListener)
                positiveButton(android.R.string.ok) {
                    // Local sign-out happens only in the subscribeBy callback, after
                    // ApiResponseMapper has mapped the logout response.
                    Repository.restApi.login_out()
                        .map(ApiResponseMapper())
                        .withLoading(this@SettingsActivity)
                        .observeOn(AndroidSchedulers.mainThread())
                        .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this@SettingsActivity, Lifecycle.Event.ON_DESTROY)))
                        .subscribeBy {
                            // Goes to the home route with "community", then clears the stored auth
                            // and logs out of the JMessage client.
                            Floo.navigation(this@SettingsActivity, Routes.home("community")).start()
                            Globals.auth.value = null
                            JMessageClient.logout()
                        }
                }
            }.show()
        }
        destroyAccountButton.setOnClickListener {
            // Without a current user there is no uid for the request, so the click does nothing.
            val user = Globals.user.value ?: return@setOnClickListener

            alert(Appcompat, "确定要注销您的账号么？") {
                negativeButton(android.R.string.cancel, DestroyAccountCancelListener)
                // The uid comes from the user captured at click time, even if Globals.user changes
                // while the dialog is open.
                positiveButton(android.R.string.ok) {
                    // The deletion request is sent through the feedback endpoint
                    Repository.restApi.feed_back("账号注销申请：UID ${user.uid}", null)
                        .map(ApiResponseMapper())
                        .observeOn(AndroidSchedulers.mainThread())
                        .withLoading(this@SettingsActivity)
                        .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this@SettingsActivity, Lifecycle.Event.ON_DESTROY)))
                        .subscribeBy {
                            // Only reports that the request went through; local login state is
                            // left as it is.
                            Toast.makeText(this@SettingsActivity, "已收到您的账号注销申请，我们将在48小时内为你注销账号", Toast.LENGTH_SHORT).show()
                        }
                }
            }.show()
        }
    }
}
