/*
 * Builds a new moment from typed text and images, then publishes it. Images are chosen with
 * Matisse after the storage and camera permissions are granted, and the picker's result comes back
 * through onActivityResult, which appends it to the ImageForm. On publish, each image is uploaded
 * in order, the upload results are joined with commas and sent with the text through add_dmc. On
 * success it shows a toast, posts a FeedEvent on RxBus and finishes, and the request is disposed
 * on ON_DESTROY.
 */
package com.valrerel.gayhub.ui.moment

import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.Toast
import androidx.lifecycle.Lifecycle
import com.valrerel.gayhub.R
import app.model.FeedEvent
import com.valrerel.gayhub.data.Repository
import com.valrerel.gayhub.tool.ApiResponseMapper
import com.valrerel.gayhub.tool.UploadUtils
import com.valrerel.gayhub.tool.Glide4Engine
import com.valrerel.gayhub.tool.ImageForm
import com.valrerel.gayhub.tool.RxBus
import com.valrerel.gayhub.tool.extension.subscribeBy
import com.valrerel.gayhub.tool.withLoading
import com.valrerel.gayhub.ui.common.BackableActivity
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.runtime.Permission
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import com.zhihu.matisse.internal.entity.CaptureStrategy
import com.zhihu.matisse.internal.utils.PathUtils
import io.reactivex.android.schedulers.AndroidSchedulers.mainThread
import io.reactivex.rxkotlin.toFlowable
import kotlinx.android.synthetic.main.activity_new_moment.*
import java.io.File

class NewMomentActivity : BackableActivity() {

    companion object {
        /**
         * Links the picker launch to the result check in onActivityResult; other request codes are
         * ignored.
         */
        const val REQUEST_PICK_IMAGE = 1
    }

    /**
     * Set in onCreate; onActivityResult reads it, so it must be set before any picker result
     * arrives.
     */
    private lateinit var imageForm: ImageForm

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_PICK_IMAGE && resultCode == RESULT_OK) {
            // The picked items are added to the images already in the form, not put in their
            // place.
            val images = Matisse.obtainResult(data)
            imageForm.images += images
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_moment)

        // The lambda given to ImageForm asks for the permissions and, once they are granted, opens
        // the picker, which allows only as many images as the form still has room for.
        imageForm = ImageForm(findViewById(R.id.imagesRecyclerView)) {

            // 申请权限与开始选择图片
            AndPermission.with(this)
                    .runtime()
                    .permission(Permission.Group.STORAGE + Permission.CAMERA)
                    .onGranted {

                        // 选择图片，结果在 onActivityResult 中加入表单
                        Matisse.from(this@NewMomentActivity)
                                .choose(MimeType.ofImage())
                                .countable(true)
                                .showSingleMediaType(true)
                                .capture(true)
                                .captureStrategy(CaptureStrategy(true, "com.valrerel.gayhub.FileProvider"))
                                .maxSelectable(imageForm.maxCount - imageForm.images.size)
                                .imageEngine(Glide4Engine)
                                .forResult(REQUEST_PICK_IMAGE)
                    }
                    .onDenied {
                        // Lists the denied permissions by name in the toast.
                        Toast.makeText(this@NewMomentActivity, "没有获取到 ${Permission.transformText(this, it).joinToString()} 权限", Toast.LENGTH_SHORT).show()
                    }
                    .start()
        }

        // 发布按钮点击事件
        publishButton.setOnClickListener {

            // 获取用户输入的内容
            val content = findViewById<EditText>(R.id.contentInput).text.toString()
            // Only an empty string is stopped; text that is only spaces still goes through.
            if (content.isEmpty()) {
                Toast.makeText(this@NewMomentActivity, "请输入内容", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            
            // 处理图片和提交表单
            val observable = imageForm.images.toFlowable()
                    // 逐个上传图片
                    .concatMapSingle { UploadUtils.upload(File(PathUtils.getPath(this, it))) }
                    .toList()
                    .flatMap { Repository.restApi.add_dmc(content, it.joinToString(",")).map(ApiResponseMapper()) }
                    .withLoading(this)
                    .observeOn(mainThread())

            // concatMapSingle uploads one image at a time and keeps their order, so with three
            // images the three results are joined in picking order, like "a,b,c", before add_dmc.
            // The subscription is ended on ON_DESTROY, so the success handler never runs after the
            // activity is gone.
            observable.`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this@NewMomentActivity, Lifecycle.Event.ON_DESTROY)))
                    .subscribeBy {
                        Toast.makeText(this@NewMomentActivity, "发布成功", Toast.LENGTH_SHORT).show()
                        // Tells any RxBus subscribers that a moment was published.
                        RxBus.post(FeedEvent())
                        finish()
                    }
        }
    }
}
