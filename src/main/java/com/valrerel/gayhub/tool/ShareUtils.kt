/*
 * Shares the signed-in user's invitation link through Umeng's share panel. It fetches the system
 * config on an io thread, picks the share URL from it and opens the panel on the main thread. The
 * subscription is bound to the activity's lifecycle.
 */
package com.valrerel.gayhub.tool

import androidx.appcompat.app.AppCompatActivity
import com.valrerel.gayhub.data.Repository
import com.valrerel.gayhub.data.entity.ConfigList
import com.valrerel.gayhub.tool.extension.subscribeBy
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import com.umeng.socialize.ShareAction
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

object ShareUtils {
    fun shareMoment(activity: AppCompatActivity) {

        // Without a signed-in user nothing is fetched or shown. The user is read once here, and
        // its header_url later becomes the card's thumbnail.
        val user = Globals.user.value ?: return

        // Takes the value of the config named android_share_url. The fixed default URL is used
        // when the config list is null, no entry has that name, or the entry's value is null.
        Repository.restApi.system_config().map(ApiResponseMapper())
            .map { configList: ConfigList ->
                configList.configs
                    ?.firstOrNull { it.name == "android_share_url" }
                    ?.value ?: "https://www.app.example/"
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(activity)))
            .subscribeBy { url ->
                ShareAction(activity)
                    .withMedia(
                        UMWeb(
                            url,
                            "来这里，撩我啊！",
                            "性别男，爱好男，非诚勿扰",
                            UMImage(activity, user.header_url)
                        )
                    )
                    .setDisplayList(
                        SHARE_MEDIA.WEIXIN,
                        SHARE_MEDIA.WEIXIN_CIRCLE,
                        SHARE_MEDIA.QQ,
                        SHARE_MEDIA.QZONE
                    )
                    .open()
            }
    }
}
