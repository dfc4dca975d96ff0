/*
 * Dialog that shows a list of tags to pick from. newInstance puts the title, the tags and a
 * single/multi-choice flag into the fragment arguments, and keeps the result callback in the
 * constructor. onViewCreated reads the arguments and binds the tags to a MultiTypeAdapter through
 * TagViewBinder. On OK it passes the tags whose checked flag is set to the callback and dismisses.
 * onActivityCreated gives the window a transparent background and full width.
 */
package com.valrerel.gayhub.ui.common

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.drakeet.multitype.MultiTypeAdapter
import com.valrerel.gayhub.R
import com.valrerel.gayhub.data.entity.Tag
import com.valrerel.gayhub.viewbinder.TagViewBinder
import kotlinx.android.synthetic.main.dialog_tag_selector.view.*

// The default gives the no-argument constructor the system uses to recreate the dialog.
class TagSelectorDialog(private val onOk: ((List<Tag>) -> Unit)? = null) : DialogFragment() {
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_tag_selector, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Recreated by the system (rotation, process restore), the dialog has lost the screen's
        // callback, so it closes and the user opens it again.
        val onOk = onOk ?: return dismiss()
        val title = requireArguments().getString(KEY_TITLE)
        requireView().titleText.text = title
        val single = requireArguments().getBoolean(
                KEY_SINGLE
        )
        requireView().subtitleText.text = if (single) "（单选）" else "（多选）"
        // Only newInstance fills this argument, so a dialog created any other way fails here.
        val tags = requireArguments().getParcelableArrayList<Tag>(
                KEY_TAGS
        ) ?: throw IllegalStateException("tags is null")
        val adapter = MultiTypeAdapter(tags)
        adapter.register(Tag::class.java, TagViewBinder(true, single))
        requireView().tagsRecyclerView.adapter = adapter
        requireView().okButton.setOnClickListener {
            // Filters the same list objects the adapter displays, so the result reflects each
            // item's checked state at the moment OK is tapped.
            val checkedTags = tags.filter {
                it.checked
            }
            onOk(checkedTags)
            dismiss()
        }
    }

    companion object {
        private const val KEY_TITLE = "title"
        private const val KEY_TAGS = "tags"
        private const val KEY_SINGLE = "single"
        /**
         * single defaults to multi-choice; the tags list is placed in the Bundle as a parcelable
         * list.
         */
        fun newInstance(
                title: String,
                tags: ArrayList<Tag>,
                single: Boolean = false,
                onOk: (List<Tag>) -> Unit
        ): TagSelectorDialog {
            val tagSelectorDialog = TagSelectorDialog(onOk)
            tagSelectorDialog.arguments =
                    bundleOf(
                            KEY_TITLE to title,
                            KEY_TAGS to tags,
                            KEY_SINGLE to single
                    )
            return tagSelectorDialog
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        dialog?.window?.let {
            // ColorDrawable(0) is fully transparent, so only the layout's own background shows.
            it.setBackgroundDrawable(ColorDrawable(0))
            val lp = it.attributes
            // The edited params must be assigned back to the window for the width to take effect.
            lp.width = WindowManager.LayoutParams.MATCH_PARENT
            it.attributes = lp
        }
    }
}
