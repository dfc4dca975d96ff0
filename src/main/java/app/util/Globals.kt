/*
 * Holds app-wide LiveData for the login authorization, the user, VIP info and a member-disabled
 * flag, each mirrored to one key in a Paper book. On creation, each value is loaded from disk
 * asynchronously, and from then on every non-null value is written back while null deletes the
 * key. auth is observed forever, so each change, including the first load, calls refreshUser.
 * refreshUser fetches the user and VIP info when logged in, or clears them otherwise.
 */
package app.util

import android.annotation.SuppressLint
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import app.network.Repository
import com.pacoworks.rxpaper2.RxPaperBook
import com.valrerel.gayhub.data.entity.Authorization
import com.valrerel.gayhub.data.entity.MyVipInfo
import com.valrerel.gayhub.data.entity.User
import io.reactivex.rxkotlin.subscribeBy

@SuppressLint("CheckResult")
object Globals {
    const val KEY_AUTH = "auth"
    const val KEY_USER = "user"
    const val KEY_VIP = "vip"
    const val KEY_MEMBER_DISABLED = "android_member_disabled"

    private val paperBook = RxPaperBook.with("globals")

    //<editor-fold desc="观察者们">

    object AuthObserver : Observer<Authorization> {
        override fun onChanged(t: Authorization?) {
            // This also runs when the stored auth first arrives, so on start-up the user and VIP
            // data are either refreshed or cleared.
            refreshUser()
        }
    }

    object UserPoster : (User) -> Unit {
        override fun invoke(p1: User) {
            // postValue is used because the request callback may run off the main thread.
            user.postValue(p1)
        }
    }

    object VipPoster : (MyVipInfo) -> Unit {
        override fun invoke(p1: MyVipInfo) {
            // Only the nested user part of the response is kept and persisted.
            vip.postValue(p1.user)
        }
    }

    //</editor-fold>

    //<editor-fold desc="备受瞩目的LiveData">

    /**
     * 登录授权信息，为空表示未登录
     */
    val auth: MutableLiveData<Authorization> = createMutableLiveData(KEY_AUTH)

    /**
     * 当前用户信息, 即使登录也可能为空
     */
    val user: MutableLiveData<User> = createMutableLiveData(KEY_USER)

    /**
     * 当前用户VIP信息, 即使登录也可能为空
     */
    val vip: MutableLiveData<MyVipInfo.UserVip> = createMutableLiveData(KEY_VIP)

    val memberDisabled: MutableLiveData<Boolean> = createMutableLiveData(KEY_MEMBER_DISABLED)
    //</editor-fold>

    init {
        // observeForever must be called on the main thread, so Globals must first be accessed
        // there.
        auth.observeForever(AuthObserver)
    }


    //<editor-fold desc="helper">
    private fun <T> createMutableLiveData(key: String): MutableLiveData<T> {
        val mutableLiveData = MutableLiveData<T>()
        // A failed read, such as a missing key, posts null, so observers still receive a first
        // value.
        paperBook.read<T>(key).subscribe({
            mutableLiveData.postValue(it)
        }, {
            mutableLiveData.postValue(null)
        })
        mutableLiveData.observeForever {
            // The value just loaded from disk also reaches this observer and is written back once.
            if (it != null) paperBook.write(key, it).subscribe()
            else paperBook.delete(key).subscribe()
        }
        return mutableLiveData
    }

    fun refreshUser() {

        if (auth.value != null) {
            // The user request is skipped when the uid is missing, but the VIP request below is
            // still sent.
            auth.value?.baseInfo?.uid?.let {
                Repository.restApi.user_info(it)
                        .map(ApiResponseMapper())
                        .subscribeBy(onSuccess = UserPoster)
            }

            Repository.restApi.my_vip_info()
                    .map(ApiResponseMapper())
                    .subscribeBy(onSuccess = VipPoster)

        } else {
            // setValue here requires the main thread, and the null values remove the persisted
            // user and vip keys.
            user.value = null
            vip.value = null
        }
    }
    //</editor-fold>
}
