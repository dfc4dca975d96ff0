/*
 * Tests of the moment detail screen against the test backend. They cover the author, text, images
 * and counts shown, liking and unliking, following and unfollowing the author, and the server's
 * message for an unknown moment. Moments are stored with postMoment, comments are added through
 * Repository.restApi, and the screen opens through openDetail. Checks poll with waitUntil because
 * the screen loads asynchronously.
 */
package com.valrerel.gayhub.moment

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.button.MaterialButton
import com.valrerel.gayhub.R
import com.valrerel.gayhub.completeProfile
import com.valrerel.gayhub.data.Repository
import com.valrerel.gayhub.resetAppState
import com.valrerel.gayhub.signIn
import com.valrerel.gayhub.tool.ApiResponseMapper
import com.valrerel.gayhub.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import com.valrerel.gayhub.widget.FollowButton

@RunWith(RobolectricTestRunner::class)
class MomentDetailTest {

    @Test
    fun detailShowsAPostedMomentWithItsComments() {
        resetAppState()
        signIn { completeProfile(); nickname = "阿明" }
        val did = postMoment("今天去爬山", listOf(PNG, PNG))
        // The comment is posted through the API with blockingGet before the screen opens, so the
        // first load already includes it.
        Repository.restApi.comment(did, "好风景", null).map(ApiResponseMapper()).blockingGet()

        val activity = openDetail(did).get()
        val comments = activity.view<RecyclerView>(R.id.commentRecyclerView)
        // Once one comment is listed, the header fields below are read without waiting.
        waitUntil { comments.adapter!!.itemCount == 1 }

        assertEquals("阿明", activity.view<TextView>(R.id.usernameText).text.toString())
        assertEquals("今天去爬山", activity.view<TextView>(R.id.contentText).text.toString())
        assertEquals("1", activity.view<MaterialButton>(R.id.commentButton).text.toString())
        assertEquals("0", activity.view<MaterialButton>(R.id.likeButton).text.toString())
        // Two images were stored, so the image pager must get two pages.
        waitUntil { activity.view<ViewPager2>(R.id.imagesPager).adapter!!.itemCount == 2 }
    }

    @Test
    fun likeFromTheDetailCountsAndUnlikeTakesItBack() {
        resetAppState()
        signIn { completeProfile() }
        val did = postMoment("点赞我")
        val activity = openDetail(did).get()
        val like = activity.view<MaterialButton>(R.id.likeButton)
        // Waits for the content to load before the like button is tapped.
        waitUntil { activity.view<TextView>(R.id.contentText).text.toString() == "点赞我" }

        // The first tap likes, with count "1" and the button selected; the second tap undoes both.
        like.performClick()
        waitUntil { like.text.toString() == "1" && like.isSelected }
        like.performClick()
        waitUntil { like.text.toString() == "0" && !like.isSelected }
    }

    @Test
    fun followFromTheDetailFollowsTheAuthor() {
        resetAppState()
        signIn { completeProfile() }
        val did = postMoment("关注我")
        // signInAnother makes someone other than the author the viewer, so the follow button
        // concerns the author.
        signInAnother { completeProfile() }
        val activity = openDetail(did).get()
        val follow = activity.view<FollowButton>(R.id.followButton)
        waitUntil { activity.moment != null }
        assertEquals("关注", follow.text.toString())

        follow.performClick()
        // The button label and the toast must both read "已关注"; the unfollow then gives "关注" and
        // "已取消关注".
        waitUntil { follow.text.toString() == "已关注" && ShadowToast.getTextOfLatestToast() == "已关注" }
        follow.performClick()
        waitUntil { follow.text.toString() == "关注" && ShadowToast.getTextOfLatestToast() == "已取消关注" }
    }

    @Test
    fun aMissingMomentShowsTheServersAnswer() {
        resetAppState()
        signIn { completeProfile() }
        // "999999" is an id this test never stored; the toast must carry the server's own message.
        openDetail("999999")
        waitUntil { org.robolectric.shadows.ShadowToast.getTextOfLatestToast() == "动态不存在" }
    }
}
