/*
 * Collects the user's avatar, nickname, birthday and city on one screen, then saves them to the
 * server and moves on to InitialUserTagActivity. Each picker writes straight into its view, and
 * next() later reads those views back as the values to save. The birthday picker also keeps its
 * chosen date in the year, month and day fields so it reopens on that date. A granted location
 * permission can prefill the city once. next() uploads the avatar file, sends the returned URL
 * with the other fields, then refreshes the global user and finishes.
 */
package com.valrerel.gayhub.ui.join

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.lifecycle.Lifecycle
import cn.jpush.im.android.api.JMessageClient
import cn.jpush.im.android.api.model.UserInfo
import com.bumptech.glide.Glide
import com.valrerel.gayhub.R
import com.valrerel.gayhub.data.entity.User
import com.valrerel.gayhub.data.Repository
import com.valrerel.gayhub.ui.common.BackableActivity
import com.valrerel.gayhub.ui.common.CityPicker
import com.valrerel.gayhub.ui.common.DatePicker
import com.valrerel.gayhub.tool.ApiResponseMapper
import com.valrerel.gayhub.tool.Glide4Engine
import com.valrerel.gayhub.tool.Globals
import com.valrerel.gayhub.tool.LocationDataSource
import com.valrerel.gayhub.tool.UsernameInputFilter
import com.valrerel.gayhub.tool.UploadUtils
import com.valrerel.gayhub.tool.extension.hideKeyboard
import com.valrerel.gayhub.tool.extension.subscribeBy
import com.valrerel.gayhub.tool.format
import com.valrerel.gayhub.tool.withLoading
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.runtime.Permission
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import com.zhihu.matisse.internal.entity.CaptureStrategy
import com.zhihu.matisse.internal.utils.PathUtils
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.activity_initial_user_info.*
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import org.jetbrains.anko.startActivity
import java.io.File
import java.util.Calendar

class InitialUserInfoActivity : BackableActivity() {

    companion object {
        /**
         * Matched in onActivityResult to pick out the Matisse image-picker result from other
         * activity results.
         */
        const val REQUEST_CODE_PICK_IMAGE = 1
    }

    /**
     * Set only by onActivityResult after a successful pick; next() refuses to continue while it is
     * null.
     */
    private var avatarUri: Uri? = null

    /**
     * Starts at today's date and is overwritten by each DatePicker choice; month follows
     * Calendar's zero-based numbering, so January is 0.
     */
    private var year = Calendar.getInstance().get(Calendar.YEAR)
    private var month = Calendar.getInstance().get(Calendar.MONTH)
    private var dayOfMonth = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_initial_user_info)

        avatarImage.setOnClickListener {

            hideKeyboard()

            AndPermission.with(this)
                .runtime()
                .permission(Permission.Group.STORAGE + Permission.CAMERA)
                .onGranted {
                    // Opens a single-image picker limited to JPEG and PNG, with a camera option;
                    // the pick comes back through onActivityResult.
                    Matisse.from(this)
                        .choose(setOf(MimeType.JPEG, MimeType.PNG))
                        .countable(true)
                        .capture(true)
                        .captureStrategy(CaptureStrategy(true, "com.valrerel.gayhub.FileProvider"))
                        .maxSelectable(1)
                        .imageEngine(Glide4Engine)
                        .forResult(REQUEST_CODE_PICK_IMAGE)
                }
                .onDenied {
                    // Turns the denied permission names into readable labels for the toast.
                    val deniedPermission: List<String> = Permission.transformText(this, it)
                    Toast.makeText(
                        this,
                        "没有获取到 ${deniedPermission.joinToString()} 权限",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                .start()
        }

        // When the soft keyboard hides, the nickname field drops focus so its cursor does not stay
        // active.
        KeyboardVisibilityEvent.setEventListener(this) {
            if (!it) nicknameInput.clearFocus()
        }

        nicknameInput.filters = arrayOf(UsernameInputFilter())

        birthdayText.setOnClickListener {
            hideKeyboard()

            // Rebuilds a Date from the stored fields so the picker opens on the last chosen date,
            // or on today before any choice.
            val initialDate = Calendar.getInstance().apply {
                this.set(Calendar.YEAR, year)
                this.set(Calendar.MONTH, month)
                this.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            }.time

            DatePicker(this, initialDate) { date ->
                Calendar.getInstance().apply {
                    // Splits the chosen date back into the three fields; the text shown, for
                    // example 1995.03.07, is what next() later sends as the birthday.
                    time = date
                    year = this.get(Calendar.YEAR)
                    month = this.get(Calendar.MONTH)
                    dayOfMonth = this.get(Calendar.DAY_OF_MONTH)
                }
                birthdayText.text = date.format("yyyy.MM.dd")
            }.show()
        }

        // Prefill the city from the first location fix unless one is already set
        AndPermission.with(this)
            .runtime()
            .permission(Permission.Group.LOCATION)
            .onGranted {
                // firstElement takes only the first location fix and then stops listening; the
                // empty check keeps a city the user already picked.
                LocationDataSource.observe()
                    .firstElement()
                    .`as`(
                        AutoDispose.autoDisposable(
                            AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)
                        )
                    )
                    .subscribeBy(onSuccess = {
                        if (cityText.text.isEmpty())
                            cityText.text = it.city
                    })
            }
            .start()

        cityText.setOnClickListener {
            hideKeyboard()

            val currentCity = cityText.text.toString()

            // The callback writes the chosen city into cityText, which next() reads as the abode.
            CityPicker(this, currentCity) {
                cityText.text = it
            }
        }

        nextButton.setOnClickListener {
            hideKeyboard()
            next()
        }
    }

    /**
     * Sends the profile fields to edit_info, and ApiResponseMapper turns the raw response into the
     * Single's value.
     */
    private fun updateUser(user: User): Single<Any> =
        Repository.restApi.edit_info(
            user.nickname,
            user.birthday,
            user.abode,
            user.header_url,
            user.weight,
            user.height,
            user.job,
            user.character_id,
            user.hobby_tags,
            2
        )
            .map(ApiResponseMapper())

    private fun next() {
        // A local copy lets the null check smart-cast it to a non-null Uri.
        val avatarUri = this.avatarUri
        if (avatarUri == null) {
            Toast.makeText(this, "请上传头像", Toast.LENGTH_SHORT).show()
            return
        }

        // isBlank rejects names made only of spaces, while the later checks only reject empty
        // text.
        val nickname = nicknameInput.text.toString()
        if (nickname.isBlank()) {
            Toast.makeText(this, "请输入昵称", Toast.LENGTH_SHORT).show()
            return
        }

        val birthday = birthdayText.text.toString()
        if (birthday.isEmpty()) {
            Toast.makeText(this, "请选择生日", Toast.LENGTH_SHORT).show()
            return
        }

        val city = cityText.text.toString()
        if (city.isEmpty()) {
            Toast.makeText(this, "请选择城市", Toast.LENGTH_SHORT).show()
            return
        }

        // Resolves the picked Uri to a file path, uploads that file, and passes the returned URL
        // on as the new header_url.
        UploadUtils.upload(
            File(
                PathUtils.getPath(
                    this,
                    avatarUri
                )
            )
        )
            .flatMap { avatarUrl ->
                val user = Globals.user.value!!
                // Copies the current global user so fields this screen does not edit keep their
                // values.
                updateUser(user.copy(nickname = nickname, birthday = birthday, abode = city, header_url = avatarUrl))
            }
            .withLoading(this)
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
            .subscribeBy(onSuccess = {
                startActivity<InitialUserTagActivity>()
                Globals.refreshUser()
                finish()
            })

        // Updates the nickname on the JMessage account as soon as the checks pass; it does not
        // wait for the upload or profile save above.
        JMessageClient.getMyInfo()?.let {
            it.nickname = nickname
            JMessageClient.updateMyInfo(UserInfo.Field.nickname, it, null)
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled picker returns a different result code, so avatarUri stays as it was.
        if (requestCode == REQUEST_CODE_PICK_IMAGE && resultCode == RESULT_OK) {
            val pickedResult = Matisse.obtainResult(data)
            // The picker allows only one selection, so the first Uri is the chosen image.
            avatarUri = pickedResult.first()

            avatarUri?.let {
                Glide.with(avatarImage).load(it).into(avatarImage)
            }
        }
    }
}
