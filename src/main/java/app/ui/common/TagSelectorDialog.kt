/*
 * A dialog that shows a list of tags for picking and hands the checked ones to a callback.
 * newInstance stores the title, the tag list and the single-choice flag in the arguments.
 * onViewCreated reads them back to fill the title, to set the single or multiple choice subtitle
 * and to bind the tags through a MultiTypeAdapter. The OK button filters the same tag list by its
 * checked flag, passes the result to onOk and closes the dialog.
 */
package app.ui.common

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.valrerel.gayhub.viewbinder.TagViewBinder
import com.drakeet.multitype.MultiTypeAdapter
import com.google.android.material.button.MaterialButton
import com.valrerel.gayhub.R
import com.valrerel.gayhub.data.entity.Tag

/**
 * The onOk callback is held as a constructor field, not in the arguments bundle; only title, tags
 * and the single flag live there. Its default gives the no-argument constructor that the system
 * uses to restore the dialog, which then has no callback to call.
 */
class TagSelectorDialog(private val onOk: (List<Tag>) -> Unit = {}) : DialogFragment() {

    // Runs after the dialog and its window exist, so the window can be made transparent and
    // stretched to full width.
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        dialog?.window?.let {
            it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            val params = it.attributes
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            // Assigning the attributes back is what makes the window apply the changed width.
            it.attributes = params
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_tag_selector, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val title = requireArguments().getString(ARG_TITLE)
        val titleText: TextView = view.findViewById(R.id.titleText)
        titleText.text = title

        val single = requireArguments().getBoolean(ARG_SINGLE)
        val subtitleText: TextView = view.findViewById(R.id.subtitleText)
        subtitleText.text = if(single) "（单选）" else "（多选）"

        // A missing tags argument throws IllegalStateException instead of showing an empty list.
        val tags = requireArguments().getParcelableArrayList<Tag>(ARG_TAGS) ?: error("tags is null")
        val adapter = MultiTypeAdapter(tags)
        adapter.register(Tag::class.java, TagViewBinder(true, single))

        val tagsRecyclerView: RecyclerView = view.findViewById(R.id.tagsRecyclerView)
        tagsRecyclerView.adapter = adapter

        val okButton: MaterialButton = view.findViewById(R.id.okButton)
        okButton.setOnClickListener {
            // These are the same Tag objects the adapter displays, so any checked state set on
            // them while the dialog is open is what onOk receives; with nothing checked it gets an
            // empty list.
            onOk(tags.filter { it.checked })
            dismiss()
        }
    }

    companion object{

        private const val ARG_TITLE = "title"
        private const val ARG_TAGS = "tags"
        private const val ARG_SINGLE = "single"

        /**
         * single defaults to false, giving multiple choice. Tags must be an ArrayList of
         * parcelable Tag so bundleOf can store them and getParcelableArrayList can read them back.
         */
        fun newInstance(title: String, tags: ArrayList<Tag>, single: Boolean = false, onOk: (List<Tag>) -> Unit): TagSelectorDialog {
            return TagSelectorDialog(onOk).apply {
                arguments = bundleOf(
                    ARG_TITLE to title,
                    ARG_TAGS to tags,
                    ARG_SINGLE to single
                )
            }
        }
    }
}
