/*
 * Collects a feedback text and up to six images, then submits them. Tapping add in ImageForm asks
 * for storage and camera permission, then opens Matisse for the free slots. Picked Uris come back
 * through onActivityResult and are appended to imageForm.images. Publishing uploads each image
 * file and collects the returned strings into a list. It passes that list with the text to
 * FeedbackSubmitMapper, shows loading meanwhile, and finishes the screen on success.
 */
package com.valrerel.gayhub.ui.settings

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import com.valrerel.gayhub.R
import com.valrerel.gayhub.tool.Glide4Engine
import com.valrerel.gayhub.tool.ImageForm
import com.valrerel.gayhub.tool.UploadUtils
import com.valrerel.gayhub.tool.extension.subscribeBy
import com.valrerel.gayhub.tool.withLoading
import com.valrerel.gayhub.ui.common.BackableActivity
import com.uber.autodispose.android.lifecycle.autoDispose
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.runtime.Permission
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import com.zhihu.matisse.internal.entity.CaptureStrategy
import com.zhihu.matisse.internal.utils.PathUtils
import io.reactivex.android.schedulers.AndroidSchedulers.mainThread
import io.reactivex.rxkotlin.toFlowable
import kotlinx.android.synthetic.main.activity_feedback.*
import org.jetbrains.anko.toast
import java.io.File

class FeedbackActivity : BackableActivity() {

    companion object {
        /**
         * Marks the Matisse launch so onActivityResult can recognise its result; other request
         * codes are ignored.
         */
        const val REQUEST_CODE_PICK_IMAGE: Int = 1
    }

    /**
     * Set in onCreate, which runs before the picker callback and onActivityResult use it.
     */
    private lateinit var imageForm: ImageForm

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            REQUEST_CODE_PICK_IMAGE -> {
                if (resultCode == Activity.RESULT_OK) {
                    // A cancelled pick leaves the list as it is; new Uris are added after earlier
                    // picks.
                    imageForm.images += Matisse.obtainResult(data)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_feedback)

        imageForm = ImageForm(imagesRecyclerView, 6) {
            AndPermission.with(this)
                .runtime()
                .permission(Permission.Group.STORAGE + Permission.CAMERA)
                .onGranted {
                    // Only images can be chosen, with a camera option; the limit is the free
                    // slots, e.g. maxCount 6 with 2 already picked allows 4.
                    Matisse.from(this)
                        .choose(MimeType.ofImage())
                        .showSingleMediaType(true)
                        .countable(true)
                        .capture(true)
                        .captureStrategy(
                            CaptureStrategy(
                                true,
                                "com.valrerel.gayhub.FileProvider"
                            )
                        )
                        .maxSelectable(imageForm.maxCount - imageForm.images.size)
                        .imageEngine(Glide4Engine)
                        .forResult(REQUEST_CODE_PICK_IMAGE)
                }
                .onDenied {
                    toast("没有获取到 ${Permission.transformText(this, it).joinToString()} 权限")
                }
                .start()
        }

        publishButton.setOnClickListener {
            val content = contentInput.text.toString()

            // Only an empty text is rejected; whitespace-only input passes.
            if (content.isEmpty()) {
                toast("请输入你的意见或建议")
                return@setOnClickListener
            }

            // flatMapSingle runs uploads concurrently, so results may arrive out of selection
            // order; with no images, toList yields an empty list and the file string is empty.
            imageForm.images.toFlowable()
                .flatMapSingle { UploadUtils.upload(File(PathUtils.getPath(this, it))) }
                .toList()
                .flatMap(FeedbackSubmitMapper(content))
                .withLoading(this)
                .observeOn(mainThread())
                .autoDispose(this, Lifecycle.Event.ON_DESTROY)
                .subscribeBy {
                    toast("提交成功")
                    finish()
                }
        }


    }
}
