/*
 * Screen for reporting a user or a moment, whose ids arrive as query parameters on the launching
 * intent's data URI. The user picks a category from a bottom sheet and attaches up to nine images
 * through a picker that needs storage and camera permission. Picked URIs come back through
 * onActivityResult and are appended to imageForm.images, which report() reads. On submit, report()
 * checks that a category and at least one image are present, then compresses and uploads each
 * image and posts the report with the uploaded results joined by commas.
 */
package com.valrerel.gayhub.ui.common

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.lifecycle.Lifecycle
import com.valrerel.gayhub.R
import com.valrerel.gayhub.data.Repository
import com.valrerel.gayhub.tool.ApiResponseMapper
import com.valrerel.gayhub.tool.ImageForm
import com.valrerel.gayhub.tool.UploadUtils
import com.valrerel.gayhub.tool.UriInputStreamProvider
import com.valrerel.gayhub.tool.extension.subscribeBy
import com.valrerel.gayhub.tool.Glide4Engine
import com.valrerel.gayhub.tool.withLoading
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
import kotlinx.android.synthetic.main.activity_report.*
import top.zibin.luban.Luban

class ReportActivity : BackableActivity() {
    private lateinit var imageForm: ImageForm

    /**
     * When this is non-null the report is sent with type "user", otherwise with "dmc", so a URI
     * carrying both ids is filed as a user report.
     */
    private var userId: String? = null
    private var momentId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report)
        userId = intent.data?.getQueryParameter("userId")
        momentId = intent.data?.getQueryParameter("momentId")
        // reportText stays empty until an item is tapped here, and report() uses that emptiness as
        // "no category chosen".
        reportBar.setOnClickListener {
            BottomSheetListDialog(this)
                    .addItems(
                            "欺诈",
                            "肖像、内容侵权",
                            "人身攻击",
                            "含有毒品、违禁品信息",
                            "政治敏感",
                            "色情",
                            "广告骚扰",
                            "未成年"
                    ).setOnItemClickListener { _, text ->
                        reportText.text = text
                    }
                    .show()
        }
        // The lambda requests permissions first and opens the picker only once they are granted.
        imageForm = ImageForm(imageList, maxCount = 9) {
            AndPermission.with(this).runtime()
                    .permission(Permission.Group.STORAGE + Permission.CAMERA)
                    .onGranted {
                        // The picker only offers the slots that are left, e.g. with 4 images
                        // already attached it allows 9 - 4 = 5 more.
                        Matisse.from(this)
                                .choose(MimeType.ofImage())
                                .showSingleMediaType(true)
                                .countable(true)
                                .capture(true)//是否提供拍照功能
                                .captureStrategy(
                                        CaptureStrategy(true, "com.valrerel.gayhub.FileProvider")
                                )
                                .maxSelectable(imageForm.maxCount - imageForm.images.size)//最大选择
                                .imageEngine(Glide4Engine)
                                .forResult(REQUEST_CODE_CHOOSE_IMAGES)
                    }
                    .onDenied {
                        // The toast names each denied permission in readable form.
                        Toast.makeText(this, "没有获取到 ${Permission.transformText(this, it).joinToString()} 权限", Toast.LENGTH_SHORT)
                                .show()
                    }
                    .start()

        }
        reportButton.setOnClickListener { report() }
    }

    private fun report() {
        val reportType = reportText.text.toString()
        if (reportType.isEmpty()) {
            Toast.makeText(
                    this,
                    "请选择举报类型",
                    Toast.LENGTH_SHORT
            ).show()
            return
        }
        // Both checks return early with a toast, so nothing is compressed or uploaded until a
        // category and at least one image are set.
        val images = imageForm.images
        if (images.isEmpty()) {
            Toast.makeText(
                    this,
                    "请上传证据截图",
                    Toast.LENGTH_SHORT
            ).show()
            return
        }
        // Compress the screenshots, upload each one, then submit the report
        Single.fromCallable {
            // Luban queues every URI and then compresses them synchronously in get(); the
            // subscribeOn(io) below moves this work off the main thread.
            with(Luban.with(this)) {
                for (i in images) {
                    load(UriInputStreamProvider(this@ReportActivity, i))
                }
                get()
            }
        }
                .flatMapPublisher { it.toFlowable() }
                .subscribeOn(Schedulers.io())
                .flatMapSingle { UploadUtils.upload(it) }
                .toList()
                .flatMap {
                    // flatMapSingle merges uploads as they finish, so the order of the joined
                    // string can differ from the order in which the images were picked.
                    Repository.restApi.rpt_info(
                            reportType,
                            if (userId != null) "user" else "dmc",
                            userId,
                            momentId,
                            null,
                            it.joinToString(",")
                    )
                }
                .map(ApiResponseMapper())
                .withLoading(this)
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
                .subscribeBy(onSuccess = {
                    Toast.makeText(
                            this,
                            "举报成功",
                            Toast.LENGTH_SHORT
                    ).show()
                    finish()

                })
    }


    /**
     * Results for other request codes, and cancelled picks, leave the image list unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_CHOOSE_IMAGES && resultCode == RESULT_OK) {
            val tempImages = Matisse.obtainResult(data)
            imageForm.images += tempImages
        }
    }

    companion object {
        /**
         * Links forResult in the picker call to the check in onActivityResult.
         */
        const val REQUEST_CODE_CHOOSE_IMAGES = 1
    }
}
