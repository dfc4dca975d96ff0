/*
 * Tests of commenting on a moment's detail screen. They cover a first comment, a reply made by
 * tapping that comment's row, opening the editor straight from the route, and refusing an empty
 * comment. Each test resets state, signs in, stores a moment with postMoment and opens its detail.
 * The editor is a CommentEditorDialog fragment found through editor(), and send types into it and
 * clicks its send button.
 */
package com.valrerel.gayhub.moment

import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.valrerel.gayhub.R
import com.valrerel.gayhub.completeProfile
import com.valrerel.gayhub.resetAppState
import com.valrerel.gayhub.signIn
import com.valrerel.gayhub.ui.moment.CommentEditorDialog
import com.valrerel.gayhub.ui.moment.MomentDetailActivity
import com.valrerel.gayhub.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CommentTest {

    /**
     * Only a fragment that is added and has a view counts, so a dismissed editor still listed in
     * the manager reads as null; the reply step waits on that to know the first editor closed.
     */
    private fun MomentDetailActivity.editor(): CommentEditorDialog? =
        supportFragmentManager.fragments.filterIsInstance<CommentEditorDialog>().firstOrNull { it.isAdded && it.view != null }

    /**
     * The editor must be open, or the !! throws; this sets the text and clicks send without
     * waiting for the server's answer.
     */
    private fun MomentDetailActivity.send(text: String) {
        val view = editor()!!.requireView()
        view.view<EditText>(R.id.commentInput).setText(text)
        view.view<MaterialButton>(R.id.sendButton).performClick()
    }

    @Test
    fun aCommentAndAReplyAppear() {
        resetAppState()
        signIn { completeProfile(); nickname = "小B" }
        val did = postMoment("求评论")
        val activity = openDetail(did).get()
        val comments = activity.view<RecyclerView>(R.id.commentRecyclerView)
        // Waits until the activity holds the loaded moment before the comment button is used.
        waitUntil { activity.moment != null }

        activity.view<MaterialButton>(R.id.commentButton).performClick()
        waitUntil { activity.editor() != null }
        assertEquals("输入评论", activity.editor()!!.requireView().view<EditText>(R.id.commentInput).hint.toString())
        activity.send("第一条")
        // Both the toast "已评论" and one adapter item are required; the comment button then shows
        // the count "1".
        waitUntil { ShadowToast.getTextOfLatestToast() == "已评论" && comments.adapter!!.itemCount == 1 }
        assertEquals("1", activity.view<MaterialButton>(R.id.commentButton).text.toString())

        // A tap on the comment row replies to it.
        waitUntil { activity.editor() == null && comments.findViewHolderForAdapterPosition(0) != null }
        comments.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        waitUntil { activity.editor() != null }
        // A reply's hint names the author of the tapped comment.
        assertEquals("回复 小B", activity.editor()!!.requireView().view<EditText>(R.id.commentInput).hint.toString())
        activity.send("回一条")
        waitUntil { ShadowToast.getTextOfLatestToast() == "已回复" && comments.adapter!!.itemCount == 2 }
        // The 1080 by 2000 measure and layout pass gives row 1 a view holder; without it the
        // lookup below could return null.
        comments.measure(0, 0); comments.layout(0, 0, 1080, 2000)
        val reply = comments.findViewHolderForAdapterPosition(1)!!.itemView
        // The same user both commented and replied, so the name line reads 小B回复小B.
        assertEquals("小B回复小B", reply.view<TextView>(R.id.usernameText).text.toString())
        assertEquals("回一条", reply.view<TextView>(R.id.commentText).text.toString())
    }

    @Test
    fun theCommentButtonOfARowOpensTheEditorAtOnce() {
        resetAppState()
        signIn { completeProfile() }
        // comment = true makes the route ask for the editor on opening, so no button is clicked.
        val activity = openDetail(postMoment("直接评论"), comment = true).get()
        waitUntil { activity.editor() != null }
    }

    @Test
    fun anEmptyCommentIsNotSent() {
        resetAppState()
        signIn { completeProfile() }
        val activity = openDetail(postMoment("空评论")).get()
        waitUntil { activity.moment != null }
        activity.view<MaterialButton>(R.id.commentButton).performClick()
        waitUntil { activity.editor() != null }

        // Sending empty text must give the toast "请编辑内容", keep the editor open and leave the count
        // at "0".
        activity.send("")
        waitUntil { ShadowToast.getTextOfLatestToast() == "请编辑内容" }
        assertTrue(activity.editor() != null)
        assertEquals("0", activity.view<MaterialButton>(R.id.commentButton).text.toString())
    }
}
