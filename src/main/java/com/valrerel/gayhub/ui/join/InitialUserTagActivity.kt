/*
 * Collects a role, body-type tags and characteristic tags for joining, then submits them together
 * with the user's existing profile fields. The role comes from a bottom-sheet list and is held in
 * selectedRole. Each tag group lives only in its own adapter's items, which serve as the on-screen
 * list and as the source for validation and submission. Tapping a tag row loads the choices from
 * the REST API, marks those already in the adapter, and opens a TagSelectorDialog whose callback
 * replaces the adapter items. The next button checks all three choices before calling edit_info,
 * and finishes once that succeeds.
 */
package com.valrerel.gayhub.ui.join

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.lifecycle.Lifecycle
import com.valrerel.gayhub.R
import com.valrerel.gayhub.viewbinder.TagViewBinder
import com.valrerel.gayhub.data.entity.Tag
import com.valrerel.gayhub.data.Repository
import com.valrerel.gayhub.ui.common.BackableActivity
import com.valrerel.gayhub.ui.common.BottomSheetListDialog
import com.valrerel.gayhub.ui.common.TagSelectorDialog
import com.valrerel.gayhub.tool.ApiResponseMapper
import com.valrerel.gayhub.tool.Globals
import com.valrerel.gayhub.tool.diff.IdDiffCallback
import com.valrerel.gayhub.tool.diff.MultiTypeDiffAdapter
import com.valrerel.gayhub.tool.extension.subscribeBy as safeSubscribe
import com.valrerel.gayhub.tool.withLoading
import com.uber.autodispose.android.lifecycle.autoDispose
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.rxkotlin.toFlowable
import kotlinx.android.synthetic.main.activity_initial_user_tag.*

class InitialUserTagActivity : BackableActivity() {

    // The chosen string itself, not its index, is stored and later sent to the server.
    private val roles = arrayOf("0", "0.5", "1", "其他")
    // Stays null until a role is picked, and while it is null the next button refuses to submit.
    private var selectedRole: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_initial_user_tag)

        roleText.setOnClickListener {
            // indexOf yields -1 while selectedRole is null; otherwise the current role's position
            // is passed to select.
            BottomSheetListDialog(this)
                .addItems(*roles)
                .select(roles.indexOf(selectedRole))
                .setOnItemClickListener { index, item ->
                    selectedRole = item
                    roleText.text = item
                }
                .show()
        }

        // The diff callback keys each Tag by its name, so two tags with equal names are treated as
        // the same item.
        val bodyTypeTagsAdapter = MultiTypeDiffAdapter().apply {
            register(Tag::class.java, TagViewBinder(), IdDiffCallback { tag: Tag -> tag.name })
        }
        bodyTypeTagsRecyclerView.adapter = bodyTypeTagsAdapter

        val characteristicTagsAdapter = MultiTypeDiffAdapter().apply {
            register(Tag::class.java, TagViewBinder(), IdDiffCallback { tag: Tag -> tag.name })
        }
        characteristicTagsRecyclerView.adapter = characteristicTagsAdapter

        bodyTypeRow.setOnClickListener {
            // Each tap refetches the choices, and the adapter items are read at that moment, so
            // reopening the dialog pre-marks earlier picks.
            Repository.restApi.get_character()
                .map(ApiResponseMapper())
                .flatMapPublisher { it.toFlowable() }
                .map {
                    // Body-type picks are matched by id; for example, a fetched entry with id 3 is
                    // marked selected if a shown Tag already has id 3.
                    val selected = bodyTypeTagsAdapter.items
                        .filterIsInstance<Tag>()
                        .any { tag -> tag.id == it.id }
                    Tag(it.character, selected, it.id)
                }
                .toList()
                .withLoading(this)
                .observeOn(AndroidSchedulers.mainThread())
                .autoDispose(this, Lifecycle.Event.ON_DESTROY)
                .safeSubscribe {
                    // The callback's list replaces the shown tags wholesale, so deselected tags
                    // disappear.
                    val tagSelectorDialog = TagSelectorDialog.newInstance(
                        "选择体型", ArrayList(it), true
                    ) { selectedItems ->
                        bodyTypeTagsAdapter.items = selectedItems
                        // With no picks, the placeholder shows and the list is removed from
                        // layout; otherwise the placeholder is hidden but keeps its space.
                        bodyTypeUnSelectedText.visibility = if (selectedItems.isEmpty()) View.VISIBLE else View.INVISIBLE
                        bodyTypeTagsRecyclerView.visibility = if (selectedItems.isEmpty()) View.GONE else View.VISIBLE
                    }
                    tagSelectorDialog.show(supportFragmentManager, null)
                }
        }

        characteristicRow.setOnClickListener {
            // Characteristic choices come from the system config; a null configs list yields an
            // empty dialog.
            Repository.restApi.system_config()
                .map(ApiResponseMapper())
                .map { it.configs ?: emptyList() }
                .flatMapPublisher { it.toFlowable() }
                .filter { it.name == "hobby_tags" && !it.value.isNullOrEmpty() }
                // the hobby tags are stored as one comma-separated value
                .flatMap { (it.value?.split(",") ?: emptyList()).toFlowable() }
                .map { name ->
                    val selected = characteristicTagsAdapter.items
                        .filterIsInstance<Tag>()
                        .any { tag -> tag.name == name }
                    // These tags carry no id, so they are matched to earlier picks and later
                    // submitted by name.
                    Tag(name, selected)
                }
                .toList()
                .withLoading(this)
                .observeOn(AndroidSchedulers.mainThread())
                .autoDispose(this, Lifecycle.Event.ON_DESTROY)
                .safeSubscribe {
                    val tagSelectorDialog = TagSelectorDialog.newInstance(
                        "选择特点", ArrayList(it)
                    ) { selectedItems ->
                        characteristicTagsAdapter.items = selectedItems
                        characteristicUnSelectedText.visibility = if (selectedItems.isEmpty()) View.VISIBLE else View.INVISIBLE
                        characteristicTagsRecyclerView.visibility = if (selectedItems.isEmpty()) View.GONE else View.VISIBLE
                    }
                    tagSelectorDialog.show(supportFragmentManager, "characteristicTagsDialog")
                }
        }

        // Checks run in the order role, body type, characteristics; the first missing one shows
        // its toast and nothing is sent.
        nextButton.setOnClickListener {
            if (selectedRole == null) {
                Toast.makeText(this, "请选择角色", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (bodyTypeTagsAdapter.items.isEmpty()) {
                Toast.makeText(this, "请选择体型", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (characteristicTagsAdapter.items.isEmpty()) {
                Toast.makeText(this, "请选择特点", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Without a loaded user, the tap does nothing.
            val user = Globals.user.value ?: return@setOnClickListener
            // Fields other than role and tags are resent from the cached user, so only the three
            // choices change. Role "0" is sent as the letter "O". Body types go as comma-joined
            // ids, where a null id becomes an empty entry, and characteristics go as comma-joined
            // names.
            Repository.restApi.edit_info(user.nickname, user.birthday, user.abode, user.header_url,
                    user.weight, user.height, if (selectedRole == "0") "O" else selectedRole,
                    bodyTypeTagsAdapter.items.filterIsInstance<Tag>().joinToString(",") { it.id?.toString() ?: "" },
                    characteristicTagsAdapter.items.filterIsInstance<Tag>().joinToString(",") { it.name },
                    user.sex)
                .map(ApiResponseMapper())
                .withLoading(this)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy {
                    // Runs only in the success callback: the cached user is refreshed before this
                    // screen finishes.
                    Globals.refreshUser()
                    finish()
                }
        }
    }
}
