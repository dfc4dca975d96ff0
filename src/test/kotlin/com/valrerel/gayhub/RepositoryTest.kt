/*
 * Registers backend handlers for follow, follow_dmc and push_message, then checks which pushes a
 * follow or a like call sends by recording each push's uids and url parameters in pushes.
 */
package com.valrerel.gayhub

import com.valrerel.gayhub.data.Repository
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Collections

/** Repository's wrapped calls: the pushes that follow a follow or a like. */
@RunWith(RobolectricTestRunner::class)
class RepositoryTest {
    private val pushes = Collections.synchronizedList(mutableListOf<Pair<String?, String?>>())

    @Before
    fun setUp() {
        resetAppState()
        val backend = TestBackend.backend
        backend.handle("follow") { it.requireUser(); null }
        backend.handle("follow_dmc") { it.requireUser(); null }
        backend.handle("push_message") { pushes.add(it.param("uids") to it.param("url")); null }
    }

    @Test
    fun followSendsItsPushOnlyTheFirstTime() {
        signIn()
        val other = TestBackend.backend.store.newUser(TestBackend.nextPhone()).uid
        Repository.restApi.follow(other, true).blockingGet()
        waitUntil { pushes.isNotEmpty() }
        Repository.restApi.follow(other, false).blockingGet()
        Repository.restApi.follow(other, true).blockingGet()
        // A fixed wait gives any push from the unfollow or the second follow time to arrive, so
        // the single recorded pair shows only the first follow sent one.
        Thread.sleep(300)
        assertEquals(listOf(other to "gayhub://home?uid=$other"), pushes.toList())
    }

    @Test
    fun likePushLinksTheMoment() {
        signIn()
        Repository.restApi.follow_dmc("77", "1").blockingGet()
        waitUntil { pushes.isNotEmpty() }
        assertEquals("1" to "gayhub://moment?id=77", pushes.single())
    }
}
