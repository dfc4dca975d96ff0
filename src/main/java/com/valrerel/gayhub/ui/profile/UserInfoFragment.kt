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

class UserInfoFragment {

    object TagNameSelector : (Tag) -> Any? {
        override fun invoke(p1: Tag) = p1.name
    }

    // Updates the IM avatar, then uploads the file to the server.
    object AvatarUploadMapper : Function<File, SingleSource<out String>> {
        override fun apply(it: File): SingleSource<String> {
            // No callback is passed, so the upload neither waits for nor reacts to the IM result.
            JMessageClient.updateUserAvatar(it, null)
            return UploadUtils.upload(it)
        }
    }

    class CharacteristicClickListener(private val fragment: UserInfoFragment) : View.OnClickListener {

        private val currentSelectedCharacteristic: Single<List<Tag>>
            get() {
                // A getter, so every click fetches the config again. Missing configs become an
                // empty list, which opens the dialog with no tags. Only the "hobby_tags" entry
                // with a non-empty value is used, split on commas.
                return Repository.restApi.system_config()
                        .map(ApiResponseMapper())
                        .map { it.configs ?: emptyList<ConfigList.Config>() }
                        .flatMapPublisher { it.toFlowable() }
                        .filter { it.name == "hobby_tags" && !it.value.isNullOrEmpty() }
                        .flatMap { it.value?.split(",")?.toFlowable() ?: emptyList<String>().toFlowable() }
                        .map {
                            // Kept in its own name because the inner any lambda's it shadows it.
                            // With value "a,b" and "a" already shown, this yields Tag("a", true)
                            // and Tag("a"…) becomes Tag("b", false).
                            val name = it
                            Tag(name,
                                    fragment.characteristicTagsAdapter.items.filterIsInstance<Tag>().any { it.name == name })
                        }
                        .toList()
            }

        override fun onClick(p0: View?) {
            // Results go to the main thread because the dialog is shown there. Disposal on
            // ON_DESTROY keeps the callback from running after the fragment is gone.
            currentSelectedCharacteristic.withLoading(fragment.requireActivity())
                    .observeOn(AndroidSchedulers.mainThread())
                    .`as`(AutoDispose.autoDisposable(
                            AndroidLifecycleScopeProvider.from(fragment, Lifecycle.Event.ON_DESTROY)))
                    .subscribeBy {
                        // Chosen names are stored comma-joined, e.g. "a,b". If user is null,
                        // nothing is updated.
                        TagSelectorDialog
                                .newInstance(
                                        title = "选择特点",
                                        tags = ArrayList(it)
                                ) { tags ->
                                    fragment.user?.let { user ->
                                        fragment.updateUser(user.copy(
                                                characteristics = tags.joinToString(",") { it.name }))
                                    }
                                }
                                .show(fragment.childFragmentManager, null)
                    }
        }
    }

    class BodyTypeClickListener(private val fragment: UserInfoFragment) : View.OnClickListener {

        private val currentSelectedCharacteristic: Single<List<Tag>>
            get() {
                return Repository.restApi.get_character()
                        .map(ApiResponseMapper())
                        .flatMapPublisher { it.toFlowable() }
                        .map {
                            // The server id is kept so the choice can be saved as an id.
                            Tag(it.character, fragment.bodyTypeTagsAdapter.items.filterIsInstance<Tag>()
                                    .any { t -> t.name == it.character }, it.id)
                        }
                        .toList()
            }

        override fun onClick(p0: View?) {
            currentSelectedCharacteristic.withLoading(fragment.requireActivity())
                    .observeOn(AndroidSchedulers.mainThread())
                    .`as`(AutoDispose.autoDisposable(
                            AndroidLifecycleScopeProvider.from(fragment, Lifecycle.Event.ON_DESTROY)))
                    .subscribeBy {
                        // Single choice, saved by id rather than name. A tag with id 3 gives
                        // body_type "3", and a null id gives "".
                        TagSelectorDialog
                                .newInstance(
                                        title = "选择体型",
                                        tags = ArrayList(it),
                                        single = true
                                ) { tags ->
                                    fragment.user?.let { user ->
                                        fragment.updateUser(user.copy(
                                                body_type = tags.joinToString(",") { it.id?.toString() ?: "" }), updateBase = true)
                                    }
                                }
                                .show(fragment.childFragmentManager, null)
                    }
        }
    }
}
