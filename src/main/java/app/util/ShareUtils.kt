/*
 * Opens a share panel for the current user from Globals.user and does nothing if there is none. It
 * fetches the system config list on an IO thread and picks the share URL from it. Then, on the
 * main thread, it builds a web share with the user's header image and four share targets. The
 * request is disposed along with the activity's lifecycle.
 */
package app.util

import androidx.appcompat.app.AppCompatActivity
import app.network.Repository
import app.util.rx.subscribeBy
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
        val user = Globals.user.value ?: return
        Repository.restApi.systemConfig()
            .map(ApiResponseMapper())
            .map { configList ->
                configList.configs
                    ?.firstOrNull {
                        // Falls back to the fixed URL when configs is null, no entry has this
                        // name, or the matching entry's value is null.
                        it.name == "android_share_url"
                    }
                    ?.value
                    ?: "https://share.example/"
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(activity)))
            .subscribeBy { shareUrl ->
                ShareAction(activity)
                    .withMedia(
                        UMWeb(
                            shareUrl,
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
