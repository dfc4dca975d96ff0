package com.valrerel.gayhub

import androidx.lifecycle.MutableLiveData
import com.valrerel.gayhub.data.entity.Authorization
import com.valrerel.gayhub.tool.Globals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Globals: the signed-in state is stored, restored and refreshed from the server. */
@RunWith(RobolectricTestRunner::class)
class GlobalsTest {

    @Test
    fun signInLoadsUserAndVipFromTheServer() {
        resetAppState()
        signIn { nickname = "阿明" }
        assertEquals("阿明", Globals.user.value?.nickname)
        assertFalse(Globals.vip.value!!.isVip)
    }

    @Test
    fun authIsRestoredFromStorage() {
        resetAppState()
        val auth = signIn()
        // What Globals does at start for each stored key, as after a restart.
        val create = Globals::class.java.getDeclaredMethod("createMutableLiveData", String::class.java, Any::class.java)
        create.isAccessible = true
        @Suppress("UNCHECKED_CAST")
        val restored = create.invoke(Globals, "auth", null) as MutableLiveData<Authorization>
        waitUntil { restored.value != null }
        assertEquals(auth, restored.value)
    }
}
