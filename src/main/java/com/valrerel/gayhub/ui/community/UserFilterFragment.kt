/*
 * Hosts a bottom-sheet filter panel for the user list, with age range, body type, job and online
 * status. Edits are held as draft fields on the fragment and are copied into the activity-scoped
 * UserListViewModel only when the OK button is pressed. open() expands the sheet and writes the
 * drafts into their labels. close() hides the sheet and reloads the drafts from the ViewModel, so
 * any edit not confirmed with OK is dropped. open(), close() and isShow() need the view and the
 * behavior set up in onViewCreated. Signing out resets both the drafts and the ViewModel to their
 * defaults.
 */
package com.valrerel.gayhub.ui.community

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.lifecycle.distinctUntilChanged

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.button.MaterialButton
import com.valrerel.gayhub.GayHubApp
import com.valrerel.gayhub.R
import com.valrerel.gayhub.Routes
import com.valrerel.gayhub.data.Repository
import com.valrerel.gayhub.data.entity.Tag
import com.valrerel.gayhub.tool.ApiResponseMapper
import com.valrerel.gayhub.tool.Globals
import com.valrerel.gayhub.tool.extension.subscribeBy
import com.valrerel.gayhub.tool.withLoading
import com.valrerel.gayhub.ui.common.AgePicker
import com.valrerel.gayhub.ui.common.BottomSheetListDialog
import com.valrerel.gayhub.ui.common.TagSelectorDialog

import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.toFlowable

import kotlin.math.max
import kotlin.math.min

import me.drakeet.floo.Floo

class UserFilterFragment : Fragment() {

    companion object {
        /**
         * Shared default body type. Its id is null, so the id match on server tags never selects
         * it, and the dialog marks it selected by equality with this value.
         */
        val UNLIMITED_BODY_TYPE = Tag("不限", true, null)
        const val ONLINE = "在线"
        const val OFFLINE = "不在线"
    }

    /**
     * Activity-scoped, so other fragments of the same activity read the same committed filter
     * values.
     */
    private val userListViewModel by activityViewModels<UserListViewModel>()
    private lateinit var behavior: BottomSheetBehavior<View>
    /**
     * Draft age bounds; null means that side of the range has no bound.
     */
    var minAge: Int? = null
    var maxAge: Int? = null
    var bodyType: Tag? = UNLIMITED_BODY_TYPE

    val jobs = arrayOf("0", "0.5", "1", "其他", "不限")
    /**
     * The default is the last array entry, and the sign-out reset uses the same entry, so
     * reordering the array changes both.
     */
    var job: String? = jobs.last()

    val onlines = arrayOf(ONLINE, OFFLINE, "不限")
    /**
     * Defaults to the last entry, as with job.
     */
    var online: String? = onlines.last()

    /**
     * Returns false while the sheet is collapsed, dragging, settling or hidden.
     */
    fun isShow() = behavior.state == BottomSheetBehavior.STATE_EXPANDED

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_user_filter, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Assigns the lateinit behavior; open(), close() and isShow() fail if called before this
        // runs.
        behavior = BottomSheetBehavior.from(requireView().findViewById(R.id.bottomSheet))
        behavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                requireView().findViewById<View>(R.id.scrimView).apply {
                    visibility = when (newState) {
                        BottomSheetBehavior.STATE_HIDDEN -> View.GONE
                        else -> View.VISIBLE
                    }
                }
            }

            // slideOffset runs from -1 (hidden) to 0 (collapsed) and up to 1 (expanded). So -1
            // gives alpha 0, -0.5 gives 0.3, and anything from 0 up is clamped to 0.6.
            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                requireView().findViewById<View>(R.id.scrimView).apply {
                    alpha = 0.6f * min(1f, max(0f, slideOffset + 1f))
                }
            }
        })
        // Starts hidden, so the panel shows only once open() is called.
        behavior.state = BottomSheetBehavior.STATE_HIDDEN
        requireView().findViewById<View>(R.id.scrimView).setOnClickListener {
            close()
        }
        requireView().findViewById<AppCompatImageButton>(R.id.closeButton).setOnClickListener {
            close()
        }
        requireView().findViewById<AppCompatTextView>(R.id.birthdayText).setOnClickListener {
            // The picker callback stores both bounds in the drafts, then refreshAgeText() redraws
            // the label and the VIP-dependent controls.
            AgePicker(requireActivity(), minAge, maxAge) { min, max ->
                minAge = min
                maxAge = max
                refreshAgeText()
            }
        }
        requireView().findViewById<AppCompatTextView>(R.id.bodyTypeText).setOnClickListener {
            // Fetches body types on every tap. The response is unwrapped, flattened and collected
            // into one list, with a loading indicator, delivered on the main thread and disposed
            // when the view is destroyed.
            Repository.restApi.get_character()
                .map(ApiResponseMapper())
                .flatMapPublisher { it.toFlowable() }
                .toList()
                .withLoading(requireActivity())
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(viewLifecycleOwner, Lifecycle.Event.ON_DESTROY)))
                .subscribeBy { list ->
                    TagSelectorDialog.newInstance(
                        "选择体型",
                        list.map {
                            // A server tag is preselected only when the current draft has a
                            // non-null id equal to its id.
                            Tag(
                                it.character, bodyType?.id != null && it.id == bodyType!!.id, it.id
                            )
                        }.toCollection(ArrayList()).apply {
                            // Puts a copy of the default entry first, selected only when the draft
                            // equals UNLIMITED_BODY_TYPE.
                            add(
                                0, UNLIMITED_BODY_TYPE.copy(
                                    selected = bodyType == UNLIMITED_BODY_TYPE
                                )
                            )
                        },
                        true
                    ) { selected ->
                        bodyType = selected.firstOrNull()
                        // An empty selection leaves bodyType null, so the label is cleared rather
                        // than set to the default entry's name.
                        requireView().findViewById<AppCompatTextView>(R.id.bodyTypeText).apply {
                            text = bodyType?.name
                        }
                    }.show(childFragmentManager, null)
                }
        }
        requireView().findViewById<AppCompatTextView>(R.id.jobText).setOnClickListener {
            // indexOf returns -1 when job is not one of the entries, for example null after
            // close() copied an unset ViewModel value.
            BottomSheetListDialog(requireContext())
                .addItems(*jobs)
                .select(jobs.indexOf(job))
                .setOnItemClickListener { position, text ->
                    job = text
                    requireView().findViewById<AppCompatTextView>(R.id.jobText).apply {
                        this.text = text
                    }
                }
                .show()
        }
        // Same flow as the job picker, over the online-status entries.
        requireView().findViewById<AppCompatTextView>(R.id.onlineText).setOnClickListener {
            BottomSheetListDialog(requireContext())
                .addItems(*onlines)
                .select(onlines.indexOf(online))
                .setOnItemClickListener { position, text ->
                    online = text
                    requireView().findViewById<AppCompatTextView>(R.id.onlineText).apply {
                        this.text = text
                    }
                }
                .show()
        }
        // Commits all five drafts before close(). Because close() then reloads the drafts from the
        // ViewModel, calling it first would replace these edits with the old committed values.
        requireView().findViewById<MaterialButton>(R.id.okButton).setOnClickListener {
            userListViewModel.minAge.value = minAge
            userListViewModel.maxAge.value = maxAge
            userListViewModel.bodyType.value = bodyType
            userListViewModel.job.value = job
            userListViewModel.online.value = online
            close()
        }
        // distinctUntilChanged lets only changes through, plus the current value when one is
        // already set. A null auth clears the drafts and the committed filter, so a signed-out
        // user starts with no filters.
        Globals.auth.distinctUntilChanged()
            .observe(viewLifecycleOwner, Observer { auth ->
                if (auth == null) {
                    minAge = null
                    maxAge = null
                    bodyType = UNLIMITED_BODY_TYPE
                    job = jobs.last()
                    online = onlines.last()
                    userListViewModel.minAge.value = minAge
                    userListViewModel.maxAge.value = maxAge
                    userListViewModel.bodyType.value = bodyType
                    userListViewModel.job.value = job
                    userListViewModel.online.value = online
                }
            })
    }

    /**
     * Besides the age label, this switches the panel between the non-VIP controls and the real
     * filter rows and OK button. It runs from open() and after each age pick.
     */
    fun refreshAgeText() {
        // Non-VIP users get a button leading to the membership dialog instead of the filter options
        if (GayHubApp.instance.isNotVip()) {
            requireView().findViewById<LinearLayout>(R.id.ll_status2).visibility = View.GONE
            requireView().findViewById<MaterialButton>(R.id.okButton).visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.iv_status1).visibility = View.VISIBLE
            requireView().findViewById<MaterialButton>(R.id.okButtons).visibility = View.VISIBLE

            // close() runs first, so the drafts are restored from the ViewModel before navigating
            // to the membership route.
            requireView().findViewById<MaterialButton>(R.id.okButtons).setOnClickListener {
                close()
                context?.let {
                    Floo.navigation(it, Routes.memberDialog).start()
                }
            }
        } else {
            requireView().findViewById<ImageView>(R.id.iv_status1).visibility = View.GONE
            requireView().findViewById<MaterialButton>(R.id.okButtons).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.ll_status2).visibility = View.VISIBLE
            requireView().findViewById<MaterialButton>(R.id.okButton).visibility = View.VISIBLE
        }
        val min = minAge
        val max = maxAge
        // Examples: both null gives the plain no-limit label, min 18 with max null gives "18岁以上",
        // max 30 alone gives "30岁以下", and 18 with 30 gives "18~30岁".
        if (min == null && max == null) {
            requireView().findViewById<AppCompatTextView>(R.id.birthdayText).apply {
                text = "不限"
            }
        } else if (max == null) {
            requireView().findViewById<AppCompatTextView>(R.id.birthdayText).apply {
                text = "${min}岁以上"
            }
        } else if (min == null) {
            requireView().findViewById<AppCompatTextView>(R.id.birthdayText).apply {
                text = "${max}岁以下"
            }
        } else {
            requireView().findViewById<AppCompatTextView>(R.id.birthdayText).apply {
                text = "$min~${max}岁"
            }
        }
    }

    /**
     * Expands the sheet and fills every label from the current drafts, which close() last reloaded
     * from the ViewModel.
     */
    fun open() {
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
        refreshAgeText()
        requireView().findViewById<AppCompatTextView>(R.id.bodyTypeText).apply {
            text = bodyType?.name
        }
        requireView().findViewById<AppCompatTextView>(R.id.jobText).apply {
            text = job
        }
        requireView().findViewById<AppCompatTextView>(R.id.onlineText).apply {
            text = online
        }
    }

    /**
     * Hides the sheet and discards unconfirmed edits by reloading each draft from the committed
     * ViewModel values, which may be null if never set.
     */
    fun close() {
        behavior.state = BottomSheetBehavior.STATE_HIDDEN
        minAge = userListViewModel.minAge.value
        maxAge = userListViewModel.maxAge.value
        bodyType = userListViewModel.bodyType.value
        job = userListViewModel.job.value
        online = userListViewModel.online.value
    }
}
