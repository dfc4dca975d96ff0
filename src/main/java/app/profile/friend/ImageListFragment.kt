/*
 * Shows a user's images in a two-column grid. When the viewed uid is the signed-in user's, it adds
 * a full-width upload entry at the head and a delete action on each image. onLoadData keeps the
 * raw Image list in images and emits Uris, with UploadImage first for the owner, so the click and
 * delete handlers subtract one from adapter positions for the owner. Uploading runs through a
 * permission request, then a picker started with request code 1, then onActivityResult, which
 * uploads the files, calls add_img and refreshes the list.
 */
package app.profile.friend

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
import com.valrerel.gayhub.viewbinder.SquareImageViewBinder
import com.valrerel.gayhub.viewbinder.UploadImage
import com.valrerel.gayhub.viewbinder.UploadImageViewBinder
import com.valrerel.gayhub.data.Repository
import com.valrerel.gayhub.ui.common.PagingFragment
import com.valrerel.gayhub.tool.ApiResponseMapper
import com.valrerel.gayhub.tool.UploadUtils
import com.valrerel.gayhub.tool.Glide4Engine
import com.valrerel.gayhub.tool.Globals
import app.util.SpaceItemDecoration
import com.valrerel.gayhub.tool.extension.subscribeBy
import app.util.withLoading
import com.drakeet.multitype.MultiTypeAdapter
import com.privifen.photoviewer.PhotoViewer
import com.valrerel.gayhub.data.entity.Image
import com.uber.autodispose.android.lifecycle.autoDispose
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.runtime.Permission
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import com.zhihu.matisse.internal.entity.CaptureStrategy
import com.zhihu.matisse.internal.utils.PathUtils
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.toFlowable
import java.io.File
import org.jetbrains.anko.alert
import org.jetbrains.anko.appcompat.v7.Appcompat

class ImageListFragment : PagingFragment<Any>() {

    /**
     * Set in onCreate from the arguments written by newInstance, so reading it before onCreate
     * throws.
     */
    private lateinit var uid: String

    /**
     * Null until page 1 loads and replaced on each reload; delete looks up img_id here by adapter
     * position.
     */
    private var images: List<Image>? = null

    /**
     * Reread from Globals.auth on each access; with no signed-in user selfUid is null, and since
     * uid is a non-null String the result is false.
     */
    private val isSelf: Boolean
        get() {
            val selfUid = Globals.auth.value?.baseInfo?.uid
            return selfUid == uid
        }

    companion object {
        /**
         * Writes the "uid" key that onCreate reads; a fragment built without it fails the
         * checkNotNull there.
         */
        fun newInstance(uid: String): ImageListFragment {
            return ImageListFragment().apply {
                arguments = bundleOf("uid" to uid)
            }
        }
    }

    override fun onCreateLayoutManager(): RecyclerView.LayoutManager {
        return GridLayoutManager(requireContext(), 2).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    // The upload entry spans both columns and each image takes one; with three
                    // images the owner sees the upload row, then two rows of images.
                    return if (adapter.items[position] is UploadImage) {
                        spanCount
                    } else {
                        1
                    }
                }
            }
        }
    }

    override fun onAdapterCreated(adapter: MultiTypeAdapter) {
        // The UploadImage binder is registered only for the owner, matching onLoadData, which
        // inserts UploadImage only for the owner.
        if (isSelf) {
            adapter.register(UploadImage::class.java, UploadImageViewBinder {
                AndPermission.with(this)
                    .runtime()
                    .permission(Permission.Group.STORAGE + Permission.CAMERA)
                    .onGranted {
                        // Allows up to 6 images, including camera capture through the given
                        // FileProvider authority; the result comes back with request code 1, which
                        // onActivityResult checks.
                        Matisse.from(this)
                            .choose(MimeType.ofImage())
                            .countable(true)
                            .capture(true)
                            .captureStrategy(CaptureStrategy(true, "com.valrerel.gayhub.FileProvider"))
                            .maxSelectable(6)
                            .imageEngine(Glide4Engine)
                            .forResult(1)
                    }
                    .onDenied {
                        // Turns the denied permission names into readable text for the toast.
                        val names = Permission.transformText(requireContext(), it)
                        Toast.makeText(
                            requireActivity(),
                            "没有获取到 ${names.joinToString()} 权限",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    .start()
            })
        }
        // Uri items are the image tiles; onDelete is null for non-owners, so they get no delete
        // handler.
        adapter.register(
            Uri::class.java,
            SquareImageViewBinder(
                onClick = { p ->
                    // For the owner the upload entry occupies position 0, so image positions are shifted by one.
                    PhotoViewer.open(requireContext(), ArrayList(adapter.items.filterIsInstance<Uri>()),
                        if (isSelf) p - 1 else p
                    )
                },
                onDelete = if (isSelf) { p ->
                    requireActivity().alert(Appcompat, "您确定要删除这张照片吗？") {
                        // Cancel only closes the dialog.
                        negativeButton(android.R.string.cancel) { }
                        positiveButton(android.R.string.ok) {
                            // Position 0 holds the upload entry for the owner, so p - 1 indexes
                            // images. Delete exists only for the owner, so the shift always
                            // applies. images holds only the page-1 list, which is the only page
                            // with data.
                            images?.getOrNull(p - 1)?.img_id?.toString()?.let { id ->
                                Repository.restApi.del_img(id)
                                    .map(ApiResponseMapper())
                                    .withLoading(requireActivity())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .autoDispose(this@ImageListFragment, Lifecycle.Event.ON_DESTROY)
                                    .subscribeBy { pagingDelegate.refresh() }
                            }
                        }
                    }.show()
                } else null
            ))
    }

    override fun onLoadData(page: Int, pageSize: Int): Single<out List<Any>> {
        return if (page == 1) {
            // Only page 1 calls my_img, so the whole list comes from this one request; every later
            // page returns an empty list.
            Repository.restApi.my_img(uid)
                .map(ApiResponseMapper())
                .map {
                    images = it.list
                    // A missing img_url becomes Uri.EMPTY rather than being dropped, so Uri index
                    // i still matches images[i].
                    it.list.map { image -> image.img_url?.let { url -> Uri.parse(url) } ?: Uri.EMPTY }
                }.run {
                    if (isSelf) {
                        // Flattens the list so UploadImage can be prepended and then regathered,
                        // e.g. [u1, u2] becomes [UploadImage, u1, u2].
                        this.flatMapPublisher<Any> { it.toFlowable() }
                            .startWith(UploadImage)
                            .toList()
                    } else this
                }
        } else {
            Single.just(emptyList())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws IllegalStateException if the fragment was not created through newInstance.
        uid = checkNotNull(arguments?.getString("uid"))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Converts 2dp of spacing to pixels using the system display density.
        recyclerView.addItemDecoration(
            SpaceItemDecoration((2 * Resources.getSystem().displayMetrics.density).toInt())
        )
        // Adds 76dp of bottom padding; with clipToPadding off, items scroll into that padding
        // instead of being cut off at its edge.
        recyclerView.setPadding(
            recyclerView.paddingLeft,
            recyclerView.paddingTop,
            recyclerView.paddingRight,
            (76 * Resources.getSystem().displayMetrics.density).toInt()
        )
        recyclerView.clipToPadding = false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled picks and other request codes are ignored.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            val uris = Matisse.obtainResult(data)
            if (uris.isNotEmpty()) {
                // Each picked image is uploaded on its own. The results are then sent in one
                // add_img call, joined with commas, and the list reloads on success.
                uris.toFlowable()
                    .flatMapSingle { UploadUtils.upload(File(PathUtils.getPath(requireContext(), it))) }
                    .toList()
                    .flatMap {
                        // flatMapSingle emits uploads as they finish, so the joined order follows
                        // completion order, not selection order.
                        Repository.restApi.add_img(it.joinToString(","))
                            .map(ApiResponseMapper())
                    }
                    .withLoading(requireActivity())
                    .observeOn(AndroidSchedulers.mainThread())
                    .autoDispose(this, Lifecycle.Event.ON_DESTROY)
                    .subscribeBy { pagingDelegate.refresh() }
            }
        }
    }
}
