package com.valrerel.gayhub

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cn.smssdk.SMSSDK
import com.valrerel.gayhub.data.Repository
import com.valrerel.gayhub.data.entity.Authorization
import com.valrerel.gayhub.data.entity.RegisterMode
import com.valrerel.gayhub.tool.ApiResponseMapper
import com.valrerel.gayhub.tool.Globals
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.backend.Backend
import stubs.backend.StoredUser

/**
 * One backend stand-in per test JVM class loader: Repository reads gayhub.api once, so the
 * server is started and the setting made before the first request.
 */
object TestBackend {
    val backend: Backend by lazy {
        Backend().also { System.setProperty("gayhub.api", it.start()) }
    }
    private var phone = 13900000000L

    fun nextPhone(): String = (++phone).toString()
}

/** Runs the main looper until the condition holds (requests run on Rx io threads). */
fun waitUntil(timeoutMs: Long = 5000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "condition not met in ${timeoutMs}ms" }
        Thread.sleep(20)
    }
}

/**
 * Signed out, default modes, membership in use unless a test says otherwise; after Globals has
 * posted the values it reads from storage on first use (those posts would otherwise land after the
 * reset and undo it in a JVM's first test).
 */
fun resetAppState(agreed: Boolean = true) {
    TestBackend.backend
    Globals.auth
    shadowOf(Looper.getMainLooper()).idle()
    Globals.auth.value = null
    Globals.registerMode.value = RegisterMode.OLD
    Globals.memberDisabled.value = false
    Globals.browseHowManyTriggerPopups.value = null
    shadowOf(Looper.getMainLooper()).idle()
    android.preference.PreferenceManager.getDefaultSharedPreferences(GayHubApp.instance).edit()
        .putBoolean(SharedPreferencesKeys.agreeAgreement, agreed).commit()
}

/**
 * Signs in through the app's phone login against the backend (a new user), lets the test shape
 * the server's user first, and waits until Globals has loaded this user and this user's vip (the
 * last user's vip may still be shown).
 */
fun signIn(setup: StoredUser.() -> Unit = {}): Authorization {
    val phone = TestBackend.nextPhone()
    val store = TestBackend.backend.store
    SMSSDK.getVerificationCode("86", phone)
    val auth = Repository.restApi.login(phone, smsCode(phone)).map(ApiResponseMapper()).blockingGet()
    val vip = synchronized(store) { store.users.getValue(auth.baseInfo.uid).apply(setup).let { it.is_vip to it.vip_time } }
    Globals.auth.value = auth
    waitUntil { Globals.user.value?.uid == auth.baseInfo.uid && Globals.vip.value?.let { it.is_vip to it.vip_time } == vip }
    return auth
}

/** The code the SMSSDK stand-in "sent" to the phone, read from the log as from the phone's inbox. */
fun smsCode(phone: String): String {
    var code: String? = null
    waitUntil {
        code = ShadowLog.getLogsForTag("SMSSDK").lastOrNull { it.msg.contains(" $phone:") }?.msg?.takeLast(4)
        code != null
    }
    return code!!
}

/** A user with the initial profile and tags filled in. */
fun StoredUser.completeProfile() {
    nickname = "n$uid"; birthday = "1990.01.01"; abode = "北京"; header_url = "http://x/a.jpg"
    job = "1"; character_id = "1"; hobby_tags = "阳光"
}

/** A user the signed-in user can look at. */
fun newUser(nickname: String): StoredUser = synchronized(TestBackend.backend.store) {
    TestBackend.backend.store.newUser(TestBackend.nextPhone()).apply { this.nickname = nickname; age = 25 }
}

/** Lays the list's rows out (on a tall enough area) so that they can be read and tapped. */
fun RecyclerView.layOut(): RecyclerView {
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 4000)
    return this
}

/** The texts of a list's rows once it has laid them out. */
fun RecyclerView.rowTexts(id: Int): List<String> {
    layOut()
    return (0 until childCount).mapNotNull { getChildAt(it).findViewById<TextView>(id)?.text?.toString() }
}

fun RecyclerView.row(index: Int): View = layOut().findViewHolderForAdapterPosition(index)!!.itemView
