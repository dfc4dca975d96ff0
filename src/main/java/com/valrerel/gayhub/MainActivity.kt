package com.valrerel.gayhub

import android.content.Intent
import android.content.res.Resources
import android.graphics.Rect
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import com.valrerel.gayhub.data.Repository
import com.valrerel.gayhub.ui.common.AgreementDialog
import com.valrerel.gayhub.ui.community.CommunityFragment
import com.valrerel.gayhub.ui.community.NoVipUserFilterFragment
import com.valrerel.gayhub.ui.community.UserFilterFragment
import app.main.core.ui.message.MessageFragment
import com.valrerel.gayhub.ui.moment.MomentFragment
import com.valrerel.gayhub.tool.Actions
import com.valrerel.gayhub.tool.SwitchMomentAction
import com.valrerel.gayhub.tool.Globals
import com.valrerel.gayhub.tool.SwitchMessageAction
import com.valrerel.gayhub.tool.ApiResponseMapper
import com.valrerel.gayhub.tool.extension.subscribeOnSuccess
import cn.jpush.im.android.api.JMessageClient
import cn.jpush.im.android.api.event.MessageEvent
import cn.jpush.im.android.api.event.OfflineMessageEvent
import com.bumptech.glide.Glide
import com.google.android.material.badge.BadgeDrawable
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import de.hdodenhof.circleimageview.CircleImageView
import io.reactivex.android.schedulers.AndroidSchedulers
import me.drakeet.floo.Floo
import timber.log.Timber

class MainActivity : AppCompatActivity() {

    private lateinit var messageBadge: BadgeDrawable
    private lateinit var visitorBadge: BadgeDrawable

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        initBadge()
        Repository.restApi.system_config().map(ApiResponseMapper())
            .doOnSuccess { GayHubApp.instance.applyConfig(it) }.map(VivoConfigChecker).observeOn(AndroidSchedulers.mainThread())
            .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
            .subscribeOnSuccess { Globals.memberDisabled.value = it }
        Globals.refreshUser()

        Globals.user.observe(this, Observer {
            val header = findViewById<CircleImageView>(R.id.avatarImage)
            Glide.with(header).load(it?.header_url).error(R.drawable.ic_default_avatar)
                .into(header)
        })
        findViewById<CircleImageView>(R.id.avatarImage).setOnClickListener {
            Floo.navigation(this, Routes.myProfile)
                .start()
        }

        findViewById<FloatingActionButton>(R.id.newMomentFab).setOnClickListener {
            Floo.navigation(this, Routes.newMoment)
                .start()
        }

        findViewById<BottomNavigationView>(R.id.mainNavigation).itemIconTintList = null

        findViewById<BottomNavigationView>(R.id.mainNavigation).setOnNavigationItemSelectedListener {
            when (it.itemId) {
                R.id.navi_community -> {
                    findViewById<TextView>(R.id.titleText).text = "社区"
                    switchFragment<CommunityFragment>()
                }

                R.id.navi_moment -> {
                    if (Actions.request(this, SwitchMomentAction)) {
                        findViewById<TextView>(R.id.titleText).text = "动态广场"
                        switchFragment<MomentFragment>()
                    } else {
                        return@setOnNavigationItemSelectedListener false
                    }
                }

                R.id.navi_message -> {
                    if (Actions.request(this, SwitchMessageAction)) {
                        findViewById<TextView>(R.id.titleText).text = "消息中心"
                        switchFragment<MessageFragment>()
                    } else {
                        return@setOnNavigationItemSelectedListener false
                    }
                }
                else -> Unit
            }

            if (it.itemId == R.id.navi_moment) {
                findViewById<FloatingActionButton>(R.id.newMomentFab).animate()
                    .translationY(0f).setDuration(200)
                    .withStartAction { findViewById<FloatingActionButton>(R.id.newMomentFab).visibility = View.VISIBLE }
                    .start()
            } else {
                findViewById<FloatingActionButton>(R.id.newMomentFab).animate()
                    .translationY((47 * Resources.getSystem().displayMetrics.density).toInt().toFloat())
                    .setDuration(200)
                    .withEndAction { findViewById<FloatingActionButton>(R.id.newMomentFab).visibility = View.GONE }
                    .start()
            }
            true
        }

        if (savedInstanceState == null) {
            if (intent.data?.fragment != null) {
                handleRoute(intent)
                supportFragmentManager.executePendingTransactions()
            }
            // A link that picks no tab (the agreement, an unknown name, a tab the user may not
            // open yet) falls back to the community tab, so the container is never left blank.
            if (supportFragmentManager.findFragmentById(R.id.mainContainer) == null) {
                findViewById<BottomNavigationView>(R.id.mainNavigation).selectedItemId =
                    R.id.navi_community
            }
        }
        findViewById<BottomNavigationView>(R.id.mainNavigation).setOnNavigationItemReselectedListener {
        }


        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        if (prefs.getBoolean(SharedPreferencesKeys.firstShowAgreement, true)) {
            prefs.edit(commit = true) { putBoolean(SharedPreferencesKeys.firstShowAgreement, false) }
            AgreementDialog().show(supportFragmentManager, null)
        }
    }

    private fun initBadge() {
        messageBadge = findViewById<BottomNavigationView>(R.id.mainNavigation).getOrCreateBadge(R.id.navi_message)
        messageBadge.isVisible = false
        
        visitorBadge = BadgeDrawable.create(this)
        val avatarImage = findViewById<CircleImageView>(R.id.avatarImage)
        // The visitor badge is drawn on the avatar's overlay once the avatar has been laid out
        if (ViewCompat.isLaidOut(avatarImage) && !avatarImage.isLayoutRequested) {
            val badgeBounds = Rect()
            findViewById<CircleImageView>(R.id.avatarImage).getDrawingRect(badgeBounds)
            visitorBadge.bounds = badgeBounds
            visitorBadge.updateBadgeCoordinates(findViewById<CircleImageView>(R.id.avatarImage), null)
            findViewById<ImageView>(R.id.avatarImage).overlay.add(visitorBadge)
        } else {
            avatarImage.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    v.removeOnLayoutChangeListener(this)
                    val badgeBounds = Rect()
                    findViewById<CircleImageView>(R.id.avatarImage).getDrawingRect(badgeBounds)
                    visitorBadge.bounds = badgeBounds
                    visitorBadge.updateBadgeCoordinates(findViewById<CircleImageView>(R.id.avatarImage), null)
                    findViewById<ImageView>(R.id.avatarImage).overlay.add(visitorBadge)
                }

            })
        }
        visitorBadge.isVisible = false
    }

    override fun onStart() {
        super.onStart()
        JMessageClient.registerEventReceiver(this)

        refreshMessageBadge()
        findViewById<CircleImageView>(R.id.avatarImage).post { refreshVisitorBadge() }
    }

    override fun onStop() {
        super.onStop()
        JMessageClient.unRegisterEventReceiver(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleRoute(intent)
    }

    private fun handleRoute(intent: Intent) {
        when (intent.data?.fragment) {
            "community" -> findViewById<BottomNavigationView>(R.id.mainNavigation).selectedItemId =
                R.id.navi_community
            "moment" -> findViewById<BottomNavigationView>(R.id.mainNavigation).selectedItemId =
                R.id.navi_moment
            "message" -> findViewById<BottomNavigationView>(R.id.mainNavigation).selectedItemId =
                R.id.navi_message
            "agreement" -> AgreementDialog().show(supportFragmentManager, null)
        }
    }

    private inline fun <reified T : Fragment> findFragment(): T? =
        supportFragmentManager.fragments.find { it is T } as? T

    // Hides every other visible fragment and shows the fragment of type T, adding it first if needed
    private inline fun <reified T : Fragment> switchFragment() {
        val currFrag = findFragment<T>()
        if (currFrag == null) {
            supportFragmentManager.beginTransaction().apply {
                supportFragmentManager.fragments.filter { fragment ->
                    fragment.id == R.id.mainContainer && !fragment.isHidden
                }.forEach { fragment ->
                    setMaxLifecycle(fragment, Lifecycle.State.STARTED)
                    hide(fragment)
                }
                add(R.id.mainContainer, T::class.java.newInstance())
                commit()
            }
        } else {
            supportFragmentManager.beginTransaction().apply {
                supportFragmentManager.fragments.filter { fragment ->
                    fragment.id == R.id.mainContainer && !fragment.isHidden && fragment !is T
                }.forEach { fragment ->
                    setMaxLifecycle(fragment, Lifecycle.State.STARTED)
                    hide(fragment)
                }
        
                setMaxLifecycle(currFrag,
                    Lifecycle.State.RESUMED)
                show(currFrag)
            }.commit()
        }
    }

    /** Opens the filter sheet of the community tab, closing the non-member teaser sheet first. */
    fun showFilter() {
        findFragment<NoVipUserFilterFragment>()?.takeIf { it.isShow }?.close()
        findFragment<UserFilterFragment>()?.open()
    }

    override fun onBackPressed() {
        findFragment<UserFilterFragment>()?.takeIf { it.isShow() }?.let { it.close(); return }
        findFragment<NoVipUserFilterFragment>()?.takeIf { it.isShow }?.let { it.close(); return }
        super.onBackPressed()
    }

    private fun refreshMessageBadge() {
        messageBadge.isVisible =
            JMessageClient.getAllUnReadMsgCount() > 0
    }

    private fun refreshVisitorBadge() {
        if (Globals.auth.value != null) {
            Repository.restApi.date_count_info().map(ApiResponseMapper()).observeOn(AndroidSchedulers.mainThread())
                .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_STOP)))
                .subscribeOnSuccess {
                    visitorBadge.isVisible = it.hasNewVisitor
                }
        } else {
            visitorBadge.isVisible = false
        }
    }

    fun onEvent(event: MessageEvent) {
        Timber.d("MessageEvent: $event")
        runOnUiThread { refreshMessageBadge() }
    }

    fun onEvent(event: OfflineMessageEvent) {
        Timber.d("OfflineMessageEvent: $event")
        runOnUiThread { refreshMessageBadge() }
    }
}
