/*
 * Test of MomentListFragment on another user's ProfileActivity. The fragment lists the moments
 * stored for that user, with the later-stored one first. A like and a comment sent through the API
 * show up in the row, and a MomentDeletedEvent on RxBus removes a row. The backend is
 * profileBackend with registerProfileMoments added.
 */
package com.valrerel.gayhub.profile

import com.valrerel.gayhub.newUser
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.valrerel.gayhub.R
import com.valrerel.gayhub.Routes
import com.valrerel.gayhub.completeProfile
import com.valrerel.gayhub.data.Repository
import com.valrerel.gayhub.data.entity.Moment
import com.valrerel.gayhub.event.MomentDeletedEvent
import com.valrerel.gayhub.resetAppState
import com.valrerel.gayhub.signIn
import com.valrerel.gayhub.tool.ApiResponseMapper
import com.valrerel.gayhub.tool.RxBus
import com.valrerel.gayhub.ui.profile.MomentListFragment
import com.valrerel.gayhub.ui.profile.ProfileActivity
import com.valrerel.gayhub.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.StoredMoment
import stubs.backend.moments
import stubs.backend.registerProfileMoments

/** The 动态 page (MomentListFragment): a user's moments, kept in step with likes, comments and deletes. */
@RunWith(RobolectricTestRunner::class)
class MomentListFragmentTest {
    /**
     * registerProfileMoments is applied to the backend before any test uses it.
     */
    private val backend = profileBackend().also { registerProfileMoments(it) }
    private val store = backend.store

    @Before
    fun setUp() = resetAppState()

    @Test
    fun othersMomentsListedAndUpdatedByLikeCommentAndDelete() {
        signIn { completeProfile() }
        val other = newUser("阿明")
        // Stores two moments for the other user with time 0 and ids from nextId; the destructuring
        // takes them in that order.
        val (first, second) = synchronized(store) {
            listOf("第一条", "第二条").map { text ->
                StoredMoment(store.nextId().toLong(), other.uid, text, emptyList(), 0).also { store.moments += it }
            }
        }
        val activity = launch(ProfileActivity::class.java, Routes.profile(other.uid)).get()
        // Selects page 0 of the profile pager, where the moments page is expected.
        activity.view<ViewPager>(R.id.profilePager).currentItem = 0
        lateinit var page: MomentListFragment
        // Finds the first MomentListFragment in the manager, keeps it in page, and waits until its
        // adapter lists both moments.
        waitUntil {
            (activity as AppCompatActivity).supportFragmentManager.fragments.filterIsInstance<MomentListFragment>()
                .firstOrNull()?.also { page = it }?.adapter?.items?.size == 2
        }
        // A lambda, so every call reads the adapter's current items and later waits see updates.
        val rows = { page.adapter.items.map { it as Moment } }
        // The moment stored second comes first.
        assertEquals(listOf("第二条", "第一条"), rows().map { it.content })

        Repository.restApi.follow_dmc(first.did.toString(), other.uid).map(ApiResponseMapper()).blockingGet()
        Repository.restApi.comment(first.did.toString(), "好", null).map(ApiResponseMapper()).blockingGet()
        // The first moment is row 1; its row must show is_dynamic_follow 1, dynamic_follow_num 1
        // and comment_num 1 without a reload.
        waitUntil { rows()[1].let { it.is_dynamic_follow == 1 && it.dynamic_follow_num == 1 && it.comment_num == 1 } }

        // Only the event is posted and the store keeps the moment, so removing the row comes from
        // the event alone.
        RxBus.post(MomentDeletedEvent(second.did.toString()))
        waitUntil { rows().map { it.content } == listOf("第一条") }
    }
}
