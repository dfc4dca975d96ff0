/*
 * Shows one user's photos in a two-column grid and, when that user is the signed-in one, lets them
 * add and delete photos. onLoadData fetches the whole list on page 1, keeps the entities in images
 * and hands the adapter Uris, with an UploadImage tile in front on one's own profile. Tapping the
 * tile asks for permissions and opens the picker; onActivityResult compresses, uploads and
 * registers the picks, then refreshes the paging. The delete and click handlers subtract one from
 * the adapter position for that tile, so they rely on it being present exactly when isSelf() is
 * true.
 */
package com.valrerel.gayhub.ui.profile

import android.app.Activity
import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.drakeet.multitype.MultiTypeAdapter
import com.valrerel.gayhub.data.Repository
import com.valrerel.gayhub.data.entity.Image
import com.valrerel.gayhub.tool.Actions
import com.valrerel.gayhub.tool.ApiResponseMapper
import com.valrerel.gayhub.tool.DeleteImageAction
import com.valrerel.gayhub.tool.Glide4Engine
import com.valrerel.gayhub.tool.Globals
import com.valrerel.gayhub.tool.ItemSpacingDecoration
import com.valrerel.gayhub.tool.UploadImageAction
import com.valrerel.gayhub.tool.UploadUtils
import com.valrerel.gayhub.tool.UriInputStreamProvider
import com.valrerel.gayhub.tool.extension.subscribeBy
import com.valrerel.gayhub.tool.withLoading
import com.valrerel.gayhub.ui.common.PagingFragment
import com.valrerel.gayhub.viewbinder.SquareImageViewBinder
import com.valrerel.gayhub.viewbinder.UploadImage
import com.valrerel.gayhub.viewbinder.UploadImageViewBinder
import com.privifen.photoviewer.PhotoViewer
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.runtime.Permission
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import com.zhihu.matisse.internal.entity.CaptureStrategy
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.toFlowable
import io.reactivex.schedulers.Schedulers
import org.jetbrains.anko.alert
import org.jetbrains.anko.appcompat.v7.Appcompat
import top.zibin.luban.Luban

class ImageListFragment : PagingFragment<Any>() {

    /**
     * Set once in onCreate from the fragment arguments; every load and the isSelf check read it.
     */
    private lateinit var uid: String
    /**
     * Entities from the latest page-1 load, in the same order as the Uris in the adapter; null
     * until that load finishes.
     */
    var images: List<Image>? = null

    /**
     * Returns false when nobody is signed in, because uid itself is never null.
     */
    private fun isSelf() = Globals.auth.value?.baseInfo?.uid == uid

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws IllegalStateException if the "uid" argument is absent, so instances should come
        // from newInstance.
        uid = checkNotNull(arguments?.getString("uid"))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Converts 2 dp to pixels, e.g. density 3.0 gives 6 px of spacing.
        recyclerView.addItemDecoration(ItemSpacingDecoration((2 * Resources.getSystem().displayMetrics.density).toInt()))
        // Adds 76 dp of bottom padding, e.g. 199 px at density 2.625. Turning off clipToPadding
        // lets items scroll through that area instead of stopping above it.
        recyclerView.setPadding(recyclerView.paddingLeft, recyclerView.paddingTop, recyclerView.paddingRight, (76 * Resources.getSystem().displayMetrics.density).toInt())
        recyclerView.clipToPadding = false
    }

    override fun onCreateLayoutManager(): RecyclerView.LayoutManager {
        val lm = GridLayoutManager(requireContext(), 2)
        // The upload tile spans the whole row
        lm.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // With spanCount 2, the upload tile takes both columns and each photo takes one.
            override fun getSpanSize(position: Int): Int = if (adapter.items[position] is UploadImage) lm.spanCount else 1
        }
        return lm
    }

    override fun onAdapterCreated(adapter: MultiTypeAdapter) {
        if (isSelf()) {
            adapter.register(UploadImage::class.java, UploadImageViewBinder {
                // The picker is opened only when Actions.request returns true for the upload
                // action.
                if (Actions.request(requireContext(), UploadImageAction)) {
                    AndPermission.with(this@ImageListFragment)
                            .runtime()
                            .permission(Permission.Group.STORAGE + Permission.CAMERA)
                            .onGranted {
                                // Request code 1 here must match the check in onActivityResult. At
                                // most 6 images can be chosen, and camera capture goes through the
                                // given FileProvider authority.
                                Matisse.from(this@ImageListFragment)
                                        .choose(MimeType.ofImage())
                                        .showSingleMediaType(true)
                                        .capture(true)
                                        .captureStrategy(CaptureStrategy(true, "com.valrerel.gayhub.FileProvider"))
                                        .maxSelectable(6)
                                        .imageEngine(Glide4Engine)
                                        .forResult(1)
                            }
                            .onDenied { permissions ->
                                val denied = Permission.transformText(requireContext(), permissions).joinToString()
                                Toast.makeText(requireActivity(), "没有获取到 $denied 权限", Toast.LENGTH_SHORT).show()
                            }
                            .start()
                }
            })
        }
        // onDelete is null on other users' profiles. onClick opens the viewer on every Uri item.
        // It subtracts one for the tile, so position 3 on one's own profile opens the third photo,
        // index 2.
        adapter.register(Uri::class.java, SquareImageViewBinder(
                onDelete = if (isSelf()) { pos ->
                    if (Actions.request(requireContext(), DeleteImageAction)) {
                        val dlg = requireActivity().alert(Appcompat, "您确定要删除这张照片吗？") {
                            negativeButton(android.R.string.cancel, {})
                            positiveButton(android.R.string.ok) {
                                // Position 0 is the upload tile on one's own profile
                                val img = images?.getOrNull(pos - 1)
                                // Silently does nothing when the position has no matching entity
                                // or that entity has no img_id.
                                val img_id = img?.img_id ?: return@positiveButton
                                // On success, the refresh reloads page 1, so both the grid and
                                // images are rebuilt without the deleted photo. AutoDispose ends
                                // the request when the fragment is destroyed.
                                Repository.restApi
                                        .del_img(img_id.toString())
                                        .map(ApiResponseMapper())
                                        .withLoading(requireActivity())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this@ImageListFragment, Lifecycle.Event.ON_DESTROY)))
                                        .subscribeBy(onSuccess = {
                                            pagingDelegate.refresh()
                                        })
                            }
                        }
                        dlg.show()
                    }
                } else null,
                onClick = { pos ->
                    PhotoViewer.open(requireContext(), ArrayList(adapter.items.filterIsInstance<Uri>()), pos - if (isSelf()) 1 else 0)
                }
        ))
    }

    override fun onLoadData(page: Int, pageSize: Int): Single<out List<Any>> {
        // Only page 1 hits the server; it returns the complete list.
        return if (page == 1) {
            val single = Repository.restApi
                    .my_img(uid)
                    .map(ApiResponseMapper())
                    .map {
                        // A null img_url becomes Uri.EMPTY instead of being dropped. This keeps
                        // adapter positions aligned with the indices of images.
                        images = it.list
                        it.list
                                .map { img -> img.img_url?.let { Uri.parse(it) } ?: Uri.EMPTY }
                    }
            if (isSelf()) {
                // Flattens the Uris and puts the tile first, e.g. [a, b] becomes [UploadImage, a,
                // b].
                single.flatMapPublisher<Any> { it.toFlowable() }.startWith(UploadImage).toList()
            } else
                single
        } else {
            // Later pages are always empty, so paging has nothing more to append.
            Single.just(emptyList())
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only successful results for the picker request are handled; cancelled picks are ignored.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            val paths = Matisse.obtainResult(data)
            if (paths.isNotEmpty()) {
                // The compression inside fromCallable runs on the io scheduler, because the
                // subscribeOn below applies to everything upstream of it.
                Single.fromCallable {
                    val builder = Luban.with(requireContext())
                    for (path in paths) {
                        builder.load(UriInputStreamProvider(requireContext(), path))
                    }
                    // Returns the compressed results synchronously. Each one is then uploaded, and
                    // the upload results are joined with commas into one add_img call, e.g. "x"
                    // and "y" become "x,y".
                    builder.get()
                }
                        .flatMapPublisher { it.toFlowable() }
                        .subscribeOn(Schedulers.io())
                        .flatMapSingle { UploadUtils.upload(it) }
                        .toList()
                        .flatMap { Repository.restApi.add_img(it.joinToString(separator = ",")).map(ApiResponseMapper()) }
                        .withLoading(requireActivity())
                        .observeOn(AndroidSchedulers.mainThread())
                        .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
                        .subscribeBy {
                            // Reloads page 1 so the newly added photos appear after the tile.
                            pagingDelegate.refresh()
                        }
            }
        }
    }

    companion object {
        /**
         * Puts uid into the arguments bundle, which is where onCreate reads it from.
         */
        fun newInstance(uid: String): ImageListFragment {
            return ImageListFragment().apply {
                arguments = bundleOf(
                        "uid" to uid
                )
            }
        }
    }
}
