/*
 * Shows a bottom-anchored editor dialog that posts either a top-level comment on a moment or a
 * reply to an existing comment. Callers build it with newInstance, which packs the ids into
 * fragment arguments, and onCreate reads them back. Whether commentId is present decides the hint,
 * the success toast and the push text. A click on send calls the REST API, optionally notifies the
 * commented user, then dismisses.
 */
package com.valrerel.gayhub.ui.moment

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.Toast

import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Lifecycle

import com.google.android.material.button.MaterialButton
import com.valrerel.gayhub.R
import com.valrerel.gayhub.data.Repository
import com.valrerel.gayhub.tool.ApiResponseMapper
import com.valrerel.gayhub.tool.Globals
import com.valrerel.gayhub.tool.withLoading
import com.valrerel.gayhub.tool.extension.subscribeBy

import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider

import io.reactivex.android.schedulers.AndroidSchedulers

class CommentEditorDialog : DialogFragment() {

  private lateinit var momentId: String
  /**
   * Null means a top-level comment on the moment; non-null makes the request a reply to that
   * comment.
   */
  private var commentId: String? = null
  /**
   * Receiver of the push notice after a successful send; when null, no push is sent.
   */
  private var commentedUid: String? = null
  private var commentUsername: String? = null

  companion object {
    fun newInstance(
      momentId: String, commentId: String? = null,
      commentUsername: String? = null, commentedUid: String? = null
    ): CommentEditorDialog {
      return CommentEditorDialog().apply {
        // Omitted optional ids are stored as null entries, so getString returns null for them in
        // onCreate and the dialog stays in top-level comment mode.
        arguments = bundleOf(
          "momentId" to momentId,
          "commentId" to commentId,
          "commentUsername" to commentUsername,
          "commentedUid" to commentedUid
        )
      }
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Fails with IllegalStateException when the arguments lack momentId.
    this.momentId = checkNotNull(requireArguments().getString("momentId"))
    this.commentId = requireArguments().getString("commentId")
    this.commentUsername = requireArguments().getString("commentUsername")
    this.commentedUid = requireArguments().getString("commentedUid")
  }

  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.fragment_comment_editor, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    if (commentId != null) {
      requireView().findViewById<EditText>(R.id.commentInput).hint = "回复 ${commentUsername}"
    } else {
      requireView().findViewById<EditText>(R.id.commentInput).hint = "输入评论"
    }
    requireView().findViewById<EditText>(R.id.commentInput).requestFocus()

    requireView().findViewById<MaterialButton>(R.id.sendButton).setOnClickListener {

      // Only empty input is blocked; text made of spaces still goes through.
      if (requireView().findViewById<EditText>(R.id.commentInput).text.isNullOrEmpty()) {
        Toast.makeText(requireContext(), "请编辑内容", Toast.LENGTH_SHORT).show()
        return@setOnClickListener
      }

      // commentId travels with the request as the reply target; AutoDispose disposes at
      // ON_DESTROY, so the success block does not run on a destroyed fragment.
      Repository
        .restApi
        .comment(
          momentId,
          requireView().findViewById<EditText>(R.id.commentInput).text.toString(),
          commentId
        )
        .map(ApiResponseMapper())
        .withLoading(requireActivity())
        .observeOn(AndroidSchedulers.mainThread())
        .`as`(
          AutoDispose.autoDisposable(
            AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)
          )
        )
        .subscribeBy {
          Toast.makeText(
            requireContext(), when (commentId) {
              null -> "已评论"
              else -> "已回复"
            }, Toast.LENGTH_SHORT
          ).show()

          // No push goes out when the commented uid matches the signed-in uid from Globals.auth;
          // the push call is subscribed outside the lifecycle scope, so dismiss does not cancel
          // it.
          commentedUid?.let {
            val myUid = Globals.auth.value?.baseInfo?.uid
            if (it != myUid) Repository
              .restApi
              .push_message(
                it, when (commentId) {
                  null -> "有人评论了你的动态哦"
                  else -> "有人回复了你的评论哦"
                }, "gayhub://moment?id=$momentId", "3"
              ).subscribe()
          }

          // dismiss is called only from this success block.
          dismiss()
        }
    }
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    // The dialog's window exists by this point; dialog is null when the fragment is not shown as a
    // dialog, which skips the block.
    dialog?.window?.run {
      setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
      setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
      setBackgroundDrawable(ColorDrawable(Color.WHITE))
      setGravity(Gravity.BOTTOM)
    }
  }
}
