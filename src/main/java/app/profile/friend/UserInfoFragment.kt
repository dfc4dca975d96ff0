/*
 * Shows a user's profile, and lets the signed-in user edit it in place when the uid argument
 * matches their own uid. For another user the profile is fetched once by uid and rendered. For the
 * signed-in user the screen follows the shared Globals.user value, and every successful save
 * writes the saved copy back there, so the screen redraws itself. Each editor (avatar, nickname,
 * birthday, city, height and weight, role, body type, hobby tags) builds a changed copy of the
 * cached user and passes it to updateUser, which sends every profile field in one edit_info
 * request. All network streams are disposed on the fragment's ON_DESTROY event through
 * AutoDispose.
 */
package app.profile.friend

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import cn.jpush.im.android.api.JMessageClient
import cn.jpush.im.android.api.model.UserInfo
import com.bumptech.glide.Glide
import com.valrerel.gayhub.R
import com.valrerel.gayhub.data.entity.Tag
import com.valrerel.gayhub.data.entity.User
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.runtime.Permission
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import com.zhihu.matisse.internal.entity.CaptureStrategy
import com.zhihu.matisse.internal.utils.PathUtils
import de.hdodenhof.circleimageview.CircleImageView
import com.valrerel.gayhub.data.Repository
import app.ui.common.CityPicker
import app.ui.common.DatePicker
import app.ui.common.HeightWeightPicker
import com.valrerel.gayhub.ui.common.BottomSheetListDialog
import app.ui.common.TagSelectorDialog
import com.valrerel.gayhub.tool.ApiResponseMapper
import com.valrerel.gayhub.tool.Globals
import com.valrerel.gayhub.tool.Glide4Engine
import app.util.NameLengthFilter
import com.valrerel.gayhub.tool.UploadUtils
import app.util.withLoading
import com.valrerel.gayhub.tool.diff.IdDiffCallback
import com.valrerel.gayhub.tool.diff.MultiTypeDiffAdapter
import com.valrerel.gayhub.tool.extension.hideKeyboard
import com.valrerel.gayhub.tool.extension.subscribeBy
import com.valrerel.gayhub.viewbinder.TagViewBinder
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.toObservable
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

class UserInfoFragment : Fragment() {

    /**
     * Set in onCreate from the "uid" argument; isSelf compares it with the signed-in uid to choose
     * between editable and read-only mode.
     */
    private lateinit var uid: String
    /**
     * Cached profile that every editor copies from. It stays null until the first load or
     * emission, and until then each edit handler does nothing because it is wrapped in user?.let.
     */
    private var user: User? = null
    /**
     * Same pattern for parsing and display, so a stored birthday such as "1995.03.07" round-trips
     * through the date picker unchanged.
     */
    private val dateFormatter = SimpleDateFormat("yyyy.MM.dd", Locale.getDefault())
    /**
     * Role choices in display order; the dialog's selected index is looked up in this array by the
     * stored job value.
     */
    private val roles = arrayOf("0", "0.5", "1", "其他")
    /**
     * Both adapters are created in onViewCreated, so nothing may touch them before the view
     * exists.
     */
    private lateinit var characteristicTagsAdapter: MultiTypeDiffAdapter
    private lateinit var bodyTypeTagsAdapter: MultiTypeDiffAdapter

    companion object {

        /**
         * Request code passed to the image picker and checked again in onActivityResult.
         */
        const val REQUEST_PICK_AVATAR = 1

        /**
         * The only supported way to create this fragment, because onCreate requires the "uid"
         * argument.
         */
        fun newInstance(uid: String) = UserInfoFragment().apply {
            arguments = bundleOf(
                "uid" to uid
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // checkNotNull throws IllegalStateException when the fragment was created without the
        // "uid" argument.
        uid = checkNotNull(arguments?.getString("uid"))
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_user_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        bodyTypeTagsAdapter = MultiTypeDiffAdapter().apply {
            register(
                Tag::class.java,
                TagViewBinder(),
                IdDiffCallback { tag: Tag -> tag.name }
            )
        }
        // Tags are diffed by name, so two tags with equal names count as the same item when the
        // list changes.
        requireView().findViewById<RecyclerView>(R.id.bodyTypeTagsRecyclerView).adapter = bodyTypeTagsAdapter

        characteristicTagsAdapter = MultiTypeDiffAdapter().apply {
            register(
                Tag::class.java,
                TagViewBinder(),
                IdDiffCallback { tag: Tag -> tag.name }
            )
        }
        requireView().findViewById<RecyclerView>(R.id.characteristicTagsRecyclerView).adapter = characteristicTagsAdapter

        // Edit listeners are attached only in self mode. Another user's profile gets no click
        // handlers, just a single load.
        if (isSelf()) {
            // Registered with the fragment as owner. updateUser sets Globals.user.value after each
            // save, so this observer refreshes both the cache and the screen.
            Globals.user.observe(this, {
                if (it != null) {
                    this.user = it
                    showUser(it)
                }
            })

            requireView().findViewById<EditText>(R.id.nicknameInput).isEnabled = true
            // Only the editable nickname field gets the length filter.
            requireView().findViewById<EditText>(R.id.nicknameInput).filters = arrayOf(NameLengthFilter())
            requireView().findViewById<LinearLayout>(R.id.avatarItem).setOnClickListener {
                // The picker is opened only after both storage and camera permissions are granted,
                // because capture is enabled. A denial shows a toast listing the missing
                // permissions.
                AndPermission.with(this)
                    .runtime()
                    .permission(Permission.Group.STORAGE + "android.permission.CAMERA")
                    .onGranted {
                        // Single JPEG or PNG image, with in-picker camera capture stored through
                        // the FileProvider authority. The result comes back to onActivityResult
                        // under REQUEST_PICK_AVATAR.
                        Matisse.from(this)
                            .choose(setOf(MimeType.JPEG, MimeType.PNG))
                            .showSingleMediaType(true)
                            .capture(true)
                            .captureStrategy(CaptureStrategy(true, "com.valrerel.gayhub.FileProvider"))
                            .maxSelectable(1)
                            .imageEngine(Glide4Engine)
                            .forResult(REQUEST_PICK_AVATAR)
                    }
                    .onDenied {
                        val permissions = Permission.transformText(requireContext(), it)
                        Toast.makeText(
                            requireActivity(),
                            "没有获取到 ${permissions.joinToString()} 权限",
                            Toast.LENGTH_SHORT
                        ).apply { show() }
                    }
                    .start()
            }
            // save the nickname once the keyboard is hidden
            KeyboardVisibilityEvent.setEventListener(requireActivity(), viewLifecycleOwner) { isOpen ->
                if (!isOpen) {
                    // Runs on every keyboard close on this screen, so any dismissal resends the
                    // current nickname together with the rest of the cached user.
                    requireView().findViewById<EditText>(R.id.nicknameInput).clearFocus()
                    user?.let {
                        val nickname = requireView().findViewById<EditText>(R.id.nicknameInput).text.toString()
                        // Saves to the app backend first. The block below also pushes the same
                        // nickname into the JMessage IM profile with a null callback, so the
                        // outcome of that update is not checked here.
                        updateUser(it.copy(nickname = nickname))
                        JMessageClient.getMyInfo()?.let { user ->
                            user.nickname = nickname
                            JMessageClient.updateMyInfo(
                                UserInfo.Field.nickname,
                                user, null
                            )
                        }
                    }
                }
            }
            requireView().findViewById<TextView>(R.id.birthdayText).setOnClickListener {
                requireActivity().hideKeyboard()
                DatePicker(
                    requireContext(),
                    try {
                        // A null birthday makes !! throw and an unparseable one makes parse throw.
                        // Both are caught, so the picker opens with a null initial date.
                        dateFormatter.parse(user?.birthday!!)
                    } catch (e: Exception) {
                        null
                    }
                ) {
                    // The text is updated right away. The saved copy then also passes refreshUser
                    // = true, so Globals.refreshUser() runs after the save succeeds.
                    requireView().findViewById<TextView>(R.id.birthdayText).text = dateFormatter.format(it)
                    user?.let { user ->
                        updateUser(
                            user.copy(
                                birthday = dateFormatter.format(it)
                            ),
                            true
                        )
                    }
                }.show()
            }
            requireView().findViewById<TextView>(R.id.cityText).setOnClickListener {
                // The current city text is passed as the picker's initial value, and the chosen
                // value is saved as abode.
                CityPicker(requireContext(), requireView().findViewById<TextView>(R.id.cityText).text.toString()) {
                    user?.let { user ->
                        updateUser(user.copy(abode = it))
                    }
                }
            }
            requireView().findViewById<TextView>(R.id.heightWeightText).setOnClickListener {
                // The picker returns suffixed strings, for example "175cm" and "68kg", which are
                // stripped back to "175" and "68". showUser adds the suffixes again for display.
                user?.let { user ->
                    HeightWeightPicker(requireContext(), user.height, user.weight) { height, weight ->
                        updateUser(
                            user.copy(
                                height = height.removeSuffix("cm"),
                                weight = weight.removeSuffix("kg")
                            )
                        )
                    }
                }
            }

            requireView().findViewById<TextView>(R.id.roleText).setOnClickListener {
                // Stored job "O" is shown as role "0", so a user with job "O" opens the dialog
                // with index 0 selected. A job not in roles gives indexOf -1.
                BottomSheetListDialog(requireContext())
                    .addItems(*roles)
                    .select(
                        roles.indexOf(
                            // role "0" is stored as "O"
                            if (user?.job == "O") "0" else user?.job
                        )
                    )
                    .setOnItemClickListener { _, role ->
                        user?.let {
                            // The chosen string is saved as is; updateUser turns "0" back into "O"
                            // before sending.
                            updateUser(it.copy(job = role))
                        }
                    }.show()
            }

            requireView().findViewById<LinearLayout>(R.id.bodyTypeRow).setOnClickListener {
                // Loads every body type from the server and marks as selected those whose name
                // matches a tag currently shown in the body-type list.
                Repository.restApi.get_character()
                    .map(ApiResponseMapper())
                    .flatMapObservable { it.toObservable() }
                    .map { bodyType ->
                        Tag(
                            bodyType.character,
                            bodyTypeTagsAdapter.items.filterIsInstance<Tag>().any { selectedTag ->
                                selectedTag.name == bodyType.character
                            },
                            bodyType.id
                        )
                    }
                    .toList()
                    .withLoading(requireActivity())
                    .observeOn(AndroidSchedulers.mainThread())
                    .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
                    .subscribeBy {
                        // Single-choice selector. The chosen tags' ids are joined with commas into
                        // character_id, and refreshUser is true, so the user is reloaded after the
                        // save.
                        TagSelectorDialog.newInstance(
                            "选择体型",
                            ArrayList(it),
                            single = true
                        ) { tags ->
                            user?.let { user ->
                                updateUser(
                                    user.copy(
                                        character_id = tags.joinToString(",") {
                                            // A tag without an id adds an empty entry to the
                                            // joined string.
                                            it.id?.toString() ?: ""
                                        }
                                    ),
                                    true
                                )
                            }
                        }.show(childFragmentManager, null)
                    }

            }

            requireView().findViewById<LinearLayout>(R.id.characteristicRow).setOnClickListener {
                // Hobby tags come from the system config entry named "hobby_tags", whose value is
                // a comma-separated list.
                Repository.restApi.system_config()
                    .map(ApiResponseMapper())
                    .map {
                        // A missing configs list becomes empty, so the selector opens with no
                        // choices.
                        it.configs ?: emptyList()
                    }
                    .flatMapObservable {
                        it.toObservable()
                    }
                    .filter {
                        it.name == "hobby_tags" && !it.value.isNullOrEmpty()
                    }
                    .flatMap {
                        (it.value?.split(",") ?: emptyList()).toObservable()
                    }
                    .map {
                        // Example: config value "a,b" with tag "b" currently shown gives Tag("a",
                        // false) and Tag("b", true).
                        Tag(
                            it,
                            characteristicTagsAdapter.items.filterIsInstance<Tag>().any { selectedTag ->
                                selectedTag.name == it
                            }
                        )
                    }
                    .toList()
                    .withLoading(requireActivity())
                    .observeOn(AndroidSchedulers.mainThread())
                    .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
                    .subscribeBy {
                        // Multi-choice selector. The chosen tag names, not ids, are joined with
                        // commas into hobby_tags.
                        TagSelectorDialog.newInstance(
                            "选择特点",
                            ArrayList(it)
                        ) { tags ->
                            user?.let { user ->
                                updateUser(
                                    user.copy(
                                        hobby_tags = tags.joinToString(",") {
                                            it.name
                                        }
                                    )
                                )
                            }
                        }.show(childFragmentManager, null)
                    }
            }
        } else {
            // Read-only mode. The profile is fetched once and never observed for changes.
            loadUser()
        }
    }

    private fun isSelf(): Boolean {
        // Both values must match. A null auth or baseInfo gives null, which never equals the
        // non-null uid.
        return Globals.auth.value?.baseInfo?.uid == uid
    }

    private fun loadUser() {
        // Fetches another user's profile, caches it in user and renders it on the main thread.
        Repository.restApi.user_detail(uid)
            .map(ApiResponseMapper())
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
            .subscribeBy {
                user = it
                showUser(it)
            }
    }

    private fun showUser(user: User) {
        val avatarImage = requireView().findViewById<CircleImageView>(R.id.avatarImage)
        // Falls back to the default avatar drawable when header_url fails to load.
        Glide.with(avatarImage)
            .load(user.header_url)
            .also { it.error(R.drawable.ic_default_avatar) }
            .into(avatarImage)

        requireView().findViewById<EditText>(R.id.nicknameInput).setText(user.nickname)
        requireView().findViewById<TextView>(R.id.birthdayText).text = user.birthday
        requireView().findViewById<TextView>(R.id.constellationText).text = user.constellation
        requireView().findViewById<TextView>(R.id.cityText).text = user.abode
        requireView().findViewById<TextView>(R.id.heightWeightText).text = "${user.height}cm/${user.weight}kg"
        // Display mapping that matches the role dialog: stored "O" is shown as "0".
        requireView().findViewById<TextView>(R.id.roleText).text = if (user.job == "O") "0" else user.job
        // The body type is shown as a single selected tag built from the character name. A null or
        // empty name gives an empty list.
        val bodyTags = if (user.character.isNullOrEmpty()) emptyList() else listOf(
            Tag(user.character!!, true)
        )
        bodyTypeTagsAdapter.items = bodyTags
        // When the list is empty the placeholder is shown and the RecyclerView is removed with
        // GONE. Otherwise the placeholder is only hidden (INVISIBLE), so it still takes up space.
        requireView().findViewById<TextView>(R.id.bodyTypeUnSelectedText).visibility = if (bodyTags.isEmpty()) View.VISIBLE else View.INVISIBLE
        requireView().findViewById<RecyclerView>(R.id.bodyTypeTagsRecyclerView).visibility = if (bodyTags.isEmpty()) View.GONE else View.VISIBLE

        // Empty pieces are dropped, so "a,,b" gives tags a and b, and a null hobby_tags gives no
        // tags.
        val tags = user.hobby_tags?.split(",")?.filter {
            it.isNotEmpty()
        }?.map {
            Tag(it, true)
        } ?: emptyList()
        characteristicTagsAdapter.items = tags
        // show unselected box when no tags selected
        requireView().findViewById<TextView>(R.id.characteristicUnSelectedText).visibility = if (tags.isEmpty()) View.VISIBLE else View.INVISIBLE
        requireView().findViewById<RecyclerView>(R.id.characteristicTagsRecyclerView).visibility = if (tags.isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * Sends the full profile, not just the changed field. On success the sent copy becomes
     * Globals.user.value, and with refreshUser the profile is reloaded as well.
     */
    private fun updateUser(user: User, refreshUser: Boolean = false) {
        // Job "0" is sent as "O", the reverse of the display mapping in showUser and the role
        // dialog.
        Repository.restApi.edit_info(
            user.nickname,
            user.birthday,
            user.abode,
            user.header_url,
            user.weight,
            user.height,
            if (user.job == "0") "O" else user.job,
            user.character_id,
            user.hobby_tags,
            user.sex
        )
            .map(ApiResponseMapper())
            .withLoading(requireActivity())
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
            .subscribeBy {
                // In self mode this sets off the Globals.user observer, which replaces the cache
                // and redraws the screen.
                Globals.user.value = user
                if (refreshUser) Globals.refreshUser()
            }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Ignores other request codes and cancelled picks.
        if (requestCode == REQUEST_PICK_AVATAR && resultCode == Activity.RESULT_OK) {
            val files = Matisse.obtainResult(data)
            // Only the last picked item is used. Its URI is resolved to a file path before the
            // upload.
            files.lastOrNull()
                ?.let { path ->
                    File(PathUtils.getPath(requireContext(), path))
                }
                ?.let {
                    // Uploads the image file. The emitted value is saved as the new header_url
                    // through updateUser.
                    UploadUtils.upload(it)
                        .withLoading(requireActivity())
                        .observeOn(AndroidSchedulers.mainThread())
                        .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
                        .subscribeBy {
                            user?.let { user ->
                                updateUser(user.copy(header_url = it))
                            }
                        }
                }
        }
    }
}
