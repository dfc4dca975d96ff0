/*
 * Shows one user's profile and, when the uid belongs to the signed-in user, makes it editable.
 * onCreate reads the uid. onViewCreated builds the two tag lists and then takes one of two paths.
 * For your own profile, it observes Globals.user and wires an editor to each row. For anyone else,
 * it fetches the profile once from the REST API. Each editor copies the cached `user` with one
 * field changed and passes it to updateUser, which posts every field; on success the copy is
 * published to Globals.user, whose observer redraws the view. While `user` is still null, edits
 * are dropped, and every request is disposed at ON_DESTROY.
 */
package com.valrerel.gayhub.ui.profile

import android.view.View
import androidx.lifecycle.Lifecycle
import cn.jpush.im.android.api.JMessageClient
import com.valrerel.gayhub.data.Repository
import com.valrerel.gayhub.data.entity.ConfigList
import com.valrerel.gayhub.data.entity.Tag
import com.valrerel.gayhub.tool.ApiResponseMapper
import com.valrerel.gayhub.tool.UploadUtils
import com.valrerel.gayhub.tool.extension.subscribeBy
import com.valrerel.gayhub.tool.withLoading
import com.valrerel.gayhub.ui.common.TagSelectorDialog
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function
import io.reactivex.rxkotlin.toFlowable
import java.io.File
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import cn.jpush.im.android.api.model.UserInfo
import com.bumptech.glide.Glide
import com.valrerel.gayhub.R
import com.valrerel.gayhub.data.entity.User
import com.valrerel.gayhub.tool.Globals
import com.valrerel.gayhub.tool.UriInputStreamProvider
import com.valrerel.gayhub.tool.UsernameInputFilter
import com.valrerel.gayhub.tool.diff.IdDiffCallback
import com.valrerel.gayhub.tool.diff.MultiTypeDiffAdapter
import com.valrerel.gayhub.viewbinder.TagViewBinder
import com.uber.autodispose.android.lifecycle.autoDispose
import com.zhihu.matisse.Matisse
import io.reactivex.schedulers.Schedulers
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.android.synthetic.main.fragment_user_info.view.*
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener
import top.zibin.luban.Luban
import android.widget.Toast
import com.valrerel.gayhub.tool.extension.hideKeyboard
import com.valrerel.gayhub.tool.Glide4Engine
import com.valrerel.gayhub.ui.common.BottomSheetListDialog
import com.valrerel.gayhub.ui.common.CityPicker
import com.valrerel.gayhub.ui.common.DatePicker
import com.valrerel.gayhub.ui.common.HeightWeightPicker
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.runtime.Permission
import com.zhihu.matisse.MimeType
import com.zhihu.matisse.internal.entity.CaptureStrategy

class UserInfoFragment : Fragment() {
    /**
     * The same pattern parses the stored birthday and formats the picked date, so a pick of 5
     * March 1990 is shown and saved as "1990.03.05".
     */
    private val dateFormatter = SimpleDateFormat("yyyy.MM.dd", Locale.getDefault())
    /**
     * Shown in this order in the role sheet; the picked string itself becomes `job`, and indexOf
     * on this array gives the preselected row.
     */
    private val roles = arrayOf("0", "0.5", "1", "其他")

    /**
     * Set in onCreate from the "uid" argument; checkNotNull throws IllegalStateException if the
     * fragment was created without it, so instances should come from newInstance.
     */
    private lateinit var uid: String
    /**
     * Last profile loaded or published; null until the first load arrives, and every editor and
     * result handler does nothing while it is null.
     */
    private var user: User? = null
    private lateinit var bodyTypeTagsAdapter: MultiTypeDiffAdapter
    private lateinit var characteristicTagsAdapter: MultiTypeDiffAdapter
    /**
     * Recomputed on each read; when no one is signed in the left side is null and never equals the
     * non-null uid, so the result is false.
     */
    private val isSelf: Boolean
        get() = Globals.auth.value?.baseInfo?.uid == uid

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        uid = checkNotNull(arguments?.getString("uid"))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_user_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        bodyTypeTagsAdapter = MultiTypeDiffAdapter().apply {
            // Both adapters identify tags by name through TagNameSelector, so two tags with the
            // same name are diffed as one item.
            register(Tag::class.java, TagViewBinder(), IdDiffCallback(
                bodyTypeIdSelector()
            ))
        }
        requireView().bodyTypeTagsRecyclerView.adapter = bodyTypeTagsAdapter

        characteristicTagsAdapter = MultiTypeDiffAdapter().apply {
            register(Tag::class.java, TagViewBinder(), IdDiffCallback(characteristicIdSelector()))
        }
        requireView().characteristicTagsRecyclerView.adapter = characteristicTagsAdapter

        // Decided once per view creation; a later change of the signed-in account does not switch
        // this view between modes.
        if (isSelf) {
            // LiveData hands over its current value on start, so your own profile fills in without
            // a request; null values are skipped and leave the last profile on screen.
            Globals.user.observe(this, Observer {
                if (it != null) {
                    user = it
                    showUser(it)
                }
            })

            requireView().nicknameInput.isEnabled = true
            requireView().nicknameInput.filters = arrayOf(UsernameInputFilter())
            requireView().avatarItem.setOnClickListener { avatarClickListener(this) }
            // 键入昵称后, 键盘隐藏, 调用修改用户信息接口
            KeyboardVisibilityEvent.setEventListener(requireActivity(), viewLifecycleOwner, object: KeyboardVisibilityEventListener {
                override fun onVisibilityChanged(isOpen: Boolean) {
                    // Runs every time the keyboard closes while `user` is known, even if the
                    // nickname text did not change.
                    if (!isOpen) {
                        requireView().nicknameInput.clearFocus()
                        user?.let {
                            val nickname = requireView().nicknameInput.text.toString()
                            updateUser(it.copy(nickname = nickname))

                            // 同时更新极光IM的昵称
                            val userInfo = JMessageClient.getMyInfo()
                            // getMyInfo gives null when there is no IM session; then only the
                            // server nickname is saved, and the null callback means the IM result
                            // is never checked.
                            if (userInfo != null) {
                                userInfo.nickname = nickname
                                JMessageClient.updateMyInfo(UserInfo.Field.nickname, userInfo, null)
                            }
                        }
                    }
                }
            })

            requireView().birthdayText.setOnClickListener { birthdayClickListener(this) }
            requireView().cityText.setOnClickListener { cityClickListener(this) }
            requireView().heightWeightText.setOnClickListener { heightWeightClickListener(this) }
            requireView().roleText.setOnClickListener { roleClickListener(this) }
            requireView().bodyTypeRow.setOnClickListener { bodyTypeRowClickListener(this) }
            requireView().characteristicRow.setOnClickListener { characteristicRowClickListener(this) }
        } else {
            // Other profiles are fetched once and get no click listeners, so their rows cannot be
            // edited.
            loadUser()
        }
    }

    private fun loadUser() {
        // ApiResponseMapper unwraps the response body, and the result is stored and drawn on the
        // main thread.
        Repository.restApi
            .user_detail(uid)
            .map(ApiResponseMapper())
            .observeOn(AndroidSchedulers.mainThread())
            .autoDispose(this, Lifecycle.Event.ON_DESTROY)
            .subscribeBy {
                user = it
                showUser(it)
            }
    }

    private fun showUser(user: User) {
        // If the URL is null or fails to load, the default avatar is shown instead.
        Glide.with(requireView().avatarImage)
            .load(user.header_url)
            .error(R.drawable.ic_default_avatar)
            .into(requireView().avatarImage)
        requireView().nicknameInput.setText(user.nickname)

        requireView().birthdayText.text = user.birthday
        // 显示星座
        requireView().constellationText.text = user.constellation
        requireView().cityText.text = user.abode
        // Height "175" and weight "60" give "175cm/60kg"; with only the height it is "175cm", and
        // with neither it is empty.
        requireView().heightWeightText.text = listOfNotNull(user.height?.let { "${it}cm" }, user.weight?.let { "${it}kg" }).joinToString("/")
        // The server's "O" is shown as "0"; every other value is shown unchanged.
        requireView().roleText.text = if (user.job == "O") "0" else user.job

        val characters = user.character
        // The body type is shown as a single tag built from the `character` name, not from
        // character_id, so the selector later matches by name.
        val bodyTypeTags = when {
            characters.isNullOrEmpty() -> {
                emptyList()
            }
            else -> {
                listOf(Tag(name = user.character!!, selected = true))
            }
        }
        bodyTypeTagsAdapter.items = bodyTypeTags
        // The placeholder is made INVISIBLE while the list is made GONE, so the placeholder keeps
        // its space and the empty list takes none.
        requireView().bodyTypeUnSelectedText.visibility = if (bodyTypeTags.isEmpty()) View.VISIBLE else View.INVISIBLE
        requireView().bodyTypeTagsRecyclerView.visibility = if (bodyTypeTags.isEmpty()) View.GONE else View.VISIBLE


        val characteristicTags = when {
            user.hobby_tags.isNullOrEmpty() -> {
                emptyList()
            }
            else -> {
                // hobby_tags is a comma-separated string; "a,,b" gives tags a and b because empty
                // pieces are dropped.
                user.hobby_tags?.split(",")?.filter { it.isNotEmpty() }?.map { Tag(name = it, selected = true) }.orEmpty()
            }
        }
        characteristicTagsAdapter.items = characteristicTags
        requireView().characteristicUnSelectedText.visibility =
            if (characteristicTags.isNullOrEmpty()) View.VISIBLE else View.INVISIBLE
        requireView().characteristicTagsRecyclerView.visibility =
            if (characteristicTags.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * Sends the whole profile, not just the changed field. updateUserHandler runs only if the call
     * succeeds, and callers pass refreshUser = true when the server works out values from the
     * change.
     */
    fun updateUser(user: User, refreshUser: Boolean = false) {
        Repository.restApi
            .edit_info(
                nickname = user.nickname,
                birthday = user.birthday,
                abode = user.abode,
                header_url = user.header_url,
                weight = user.weight,
                height = user.height,
                job = if (user.job == "0") "O" else user.job,
                character_id = user.character_id,
                hobby_tags = user.hobby_tags
            )
            .map(ApiResponseMapper())
            .withLoading(requireActivity())
            .observeOn(AndroidSchedulers.mainThread())
            .autoDispose(this, Lifecycle.Event.ON_DESTROY)
            .subscribeBy { updateUserHandler(user, refreshUser) }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelling the picker or any other request code is ignored; with maxSelectable 1, only
        // the first returned Uri matters.
        if (requestCode == REQUEST_IMAGE && resultCode == Activity.RESULT_OK) {
            val uri = Matisse.obtainResult(data).firstOrNull()
            uri?.let { fileUri ->
                Single
                    .fromCallable {
                        // Luban compresses the picked image with a blocking get(); subscribeOn(io)
                        // keeps this work off the main thread.
                        Luban.with(requireContext())
                            .load(UriInputStreamProvider(requireContext(), fileUri))
                            .get()
                            .first()
                    }
                    .subscribeOn(Schedulers.io())
                    .flatMap(uploadAvatarFunction())
                    .withLoading(requireActivity())
                    .observeOn(AndroidSchedulers.mainThread())
                    .autoDispose(this, Lifecycle.Event.ON_DESTROY)
                    .subscribeBy { url ->
                        user?.let {
                            // Only the new URL changes. Publishing through updateUser redraws the
                            // avatar by way of the Globals.user observer.
                            updateUser(it.copy(header_url = url))
                        }
                    }
            }

        }
    }

    companion object {
        /**
         * The same code is passed to forResult in avatarClickListener and checked in
         * onActivityResult.
         */
        private const val REQUEST_IMAGE = 1

        fun newInstance(uid: String): UserInfoFragment {
            val fragment = UserInfoFragment()
            // The key must match the one read in onCreate.
            fragment.arguments = bundleOf("uid" to uid)
            return fragment
        }
    }

    /**
     * Both selectors return the same object, so both lists compare tags by name.
     */
    private fun bodyTypeIdSelector(): (Tag) -> Any = TagNameSelector

    private fun characteristicIdSelector(): (Tag) -> Any = TagNameSelector

    private fun uploadAvatarFunction() = AvatarUploadMapper

    /**
     * A new listener is built and invoked at once with a null view, so every tap fetches the
     * options again.
     */
    private fun bodyTypeRowClickListener(fragment: UserInfoFragment) = BodyTypeClickListener(fragment).onClick(null)

    private fun characteristicRowClickListener(fragment: UserInfoFragment) = CharacteristicClickListener(fragment).onClick(null)

    // Storage and camera are asked for together; the picker returns to onActivityResult.
    private fun avatarClickListener(fragment: UserInfoFragment) {
        AndPermission.with(fragment)
            .runtime()
            .permission(Permission.Group.STORAGE + Permission.CAMERA)
            .onGranted {
                // JPEG and PNG only, one item, with camera capture through the given FileProvider
                // authority.
                Matisse.from(fragment)
                    .choose(setOf(MimeType.JPEG, MimeType.PNG))
                    .showSingleMediaType(true)
                    .capture(true)
                    .captureStrategy(CaptureStrategy(true, "com.valrerel.gayhub.FileProvider"))
                    .maxSelectable(1)
                    .imageEngine(Glide4Engine)
                    .forResult(REQUEST_IMAGE)
            }
            .onDenied {
                // Turns the denied permission identifiers into readable names for the toast.
                val permissions = Permission.transformText(requireContext(), it)
                Toast.makeText(requireActivity(), "没有获取到 ${permissions.joinToString()} 权限", Toast.LENGTH_SHORT).show()
            }
            .start()
    }

    // A missing or unparseable birthday opens the picker at today.
    private fun birthdayClickListener(fragment: UserInfoFragment) {
        requireActivity().hideKeyboard()
        // The `!!` throws when `user` or its birthday is null, and that case is caught together
        // with parse failures, so the picker receives null.
        DatePicker(requireContext(), try { dateFormatter.parse(user?.birthday!!) } catch (e: Exception) { null }) {
            // The text changes before the server answers. The update passes refreshUser = true, so
            // values worked out from the birthday, such as the constellation, are fetched again.
            requireView().birthdayText.text = dateFormatter.format(it)
            user?.let { user -> updateUser(user.copy(birthday = dateFormatter.format(it)), true) }
        }.show()
    }

    private fun cityClickListener(fragment: UserInfoFragment) {
        // The current city text is passed in as the starting value. The row itself changes only
        // once the update succeeds and Globals.user redraws it.
        CityPicker(requireContext(), requireView().cityText.text.toString()) {
            user?.let { user -> updateUser(user.copy(abode = it)) }
        }
    }

    // The picker gives "175cm" and "60kg"; only the numbers are saved.
    private fun heightWeightClickListener(fragment: UserInfoFragment) {
        // No picker opens while the profile is unknown.
        user?.let { user ->
            HeightWeightPicker(requireContext(), user.height, user.weight) { height, weight ->
                updateUser(user.copy(height = height.removeSuffix("cm"), weight = weight.removeSuffix("kg")))
            }
        }
    }

    // Role "0" is stored as "O"; an unknown role selects nothing.
    private fun roleClickListener(fragment: UserInfoFragment) {
        // indexOf gives -1 for a role missing from the array, such as null.
        BottomSheetListDialog(requireContext())
            .addItems(*roles)
            .select(roles.indexOf(if (user?.job == "O") "0" else user?.job))
            .setOnItemClickListener { _, role -> user?.let { updateUser(it.copy(job = role)) } }
            .show()
    }

    // The saved copy becomes the signed-in user; a refresh reloads fields the server derives.
    private fun updateUserHandler(user: User, refreshUser: Boolean) {
        // Must run on the main thread, which the observeOn in updateUser ensures; setting the
        // value triggers the observer in onViewCreated, and that observer calls showUser.
        Globals.user.value = user
        if (refreshUser) Globals.refreshUser()
    }

    /**
     * A tag's name serves as its identity for list diffing.
     */
    object TagNameSelector : (Tag) -> Any {
        override fun invoke(tag: Tag) = tag.name
    }

    // Updates the IM avatar, then uploads the file to the server.
    object AvatarUploadMapper : Function<File, SingleSource<out String>> {
        override fun apply(file: File): SingleSource<String> {
            // The IM avatar change is started with no callback and is not awaited, so the upload
            // goes ahead whether or not it succeeds.
            JMessageClient.updateUserAvatar(file, null)
            return UploadUtils.upload(file)
        }
    }

    class CharacteristicClickListener(private val fragment: UserInfoFragment) : View.OnClickListener {

        private val currentSelectedCharacteristic: Single<List<Tag>>
            get() {
                // Every read builds a new Single. It takes the config entries named "hobby_tags"
                // with a non-empty value and splits each on commas. A name is marked selected when
                // a tag with that name is already shown; for example, config "a,b,c" with b shown
                // gives a unselected, b selected, c unselected. Null configs give an empty list.
                return Repository.restApi.system_config()
                        .map(ApiResponseMapper())
                        .map { it.configs ?: emptyList<ConfigList.Config>() }
                        .flatMapPublisher { it.toFlowable() }
                        .filter { it.name == "hobby_tags" && !it.value.isNullOrEmpty() }
                        .flatMap { it.value?.split(",")?.toFlowable() ?: emptyList<String>().toFlowable() }
                        .map {
                            val name = it
                            Tag(name,
                                    fragment.characteristicTagsAdapter.items.filterIsInstance<Tag>().any { it.name == name })
                        }
                        .toList()
            }

        override fun onClick(v: View?) {
            // The dialog opens only after the options load; disposal at ON_DESTROY stops it from
            // opening on a destroyed fragment.
            currentSelectedCharacteristic.withLoading(fragment.requireActivity())
                    .observeOn(AndroidSchedulers.mainThread())
                    .`as`(AutoDispose.autoDisposable(
                            AndroidLifecycleScopeProvider.from(fragment, Lifecycle.Event.ON_DESTROY)))
                    .subscribeBy {
                        TagSelectorDialog
                                .newInstance(
                                        title = "选择特点",
                                        tags = ArrayList(it)
                                ) { tags ->
                                    fragment.user?.let { user ->
                                        fragment.updateUser(user.copy(
                                                hobby_tags = tags.joinToString(",") { it.name }))
                                    }
                                }
                                .show(fragment.childFragmentManager, null)
                    }
        }
    }

    class BodyTypeClickListener(private val fragment: UserInfoFragment) : View.OnClickListener {

        /**
         * Every read fetches the body-type list again, and each entry keeps its id for saving.
         */
        private val currentSelectedBodyType: Single<List<Tag>>
            get() {
                return Repository.restApi.get_character()
                        .map(ApiResponseMapper())
                        .flatMapPublisher { it.toFlowable() }
                        .map {
                            // An option is selected when its `character` name equals the name of
                            // the shown tag, since that tag has no id.
                            Tag(it.character, fragment.bodyTypeTagsAdapter.items.filterIsInstance<Tag>()
                                    .any { t -> t.name == it.character }, it.id)
                        }
                        .toList()
            }

        override fun onClick(v: View?) {
            // Disposed at ON_DESTROY like the characteristic selector, so a late response cannot
            // show a dialog on a destroyed fragment.
            currentSelectedBodyType.withLoading(fragment.requireActivity())
                    .observeOn(AndroidSchedulers.mainThread())
                    .`as`(AutoDispose.autoDisposable(
                            AndroidLifecycleScopeProvider.from(fragment, Lifecycle.Event.ON_DESTROY)))
                    .subscribeBy {
                        // Single choice, saved by id rather than name. A tag with id 3 gives
                        // character_id "3", and a null id gives "".
                        TagSelectorDialog
                                .newInstance(
                                        title = "选择体型",
                                        tags = ArrayList(it),
                                        single = true
                                ) { tags ->
                                    fragment.user?.let { user ->
                                        fragment.updateUser(user.copy(
                                                character_id = tags.joinToString(",") { it.id?.toString() ?: "" }), refreshUser = true)
                                    }
                                }
                                .show(fragment.childFragmentManager, null)
                    }
        }
    }
}
