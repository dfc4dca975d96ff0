/*
 * Holds app-wide session state as LiveData values persisted in a Paper book named globals. Each
 * value is loaded asynchronously when created, falling back to a default if the read fails. Every
 * later change is written back, and null deletes the key. Changes to auth trigger refreshUser,
 * which fetches user detail and VIP info from the API, or clears both when logged out.
 */
package com.valrerel.gayhub.tool

import androidx.lifecycle.MutableLiveData
import com.pacoworks.rxpaper2.RxPaperBook
import com.valrerel.gayhub.data.Repository
import com.valrerel.gayhub.data.entity.Authorization
import com.valrerel.gayhub.data.entity.LaunchMode
import com.valrerel.gayhub.data.entity.MyVipInfo
import com.valrerel.gayhub.data.entity.NearbyMode
import com.valrerel.gayhub.data.entity.RegisterMode
import com.valrerel.gayhub.data.entity.User
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.subscribeBy

object Globals {

    private const val KEY_AUTH = "auth"

    private const val KEY_USER = "user"

    private const val KEY_VIP = "vip"

    private const val KEY_MEMBER_DISABLED = "android_member_disabled"

    private const val USER_SEX = "user_sex"

    private const val NEARBY_MODE = "nearby_mode"

    private const val REGISTER_MODE = "register_mode"

    private const val LAUNCH_MODE = "launch_mode"

    private const val BROWSE_HOW_MANY_TRIGGER_POPUPS = "browse_how_many_trigger_popups"


    /**
     * Must be declared before the LiveData fields, because their initializers read and write
     * through it during object initialization.
     */
    private val paperBook = RxPaperBook.with("globals")


    val auth: MutableLiveData<Authorization> = createMutableLiveData(KEY_AUTH)

    val user: MutableLiveData<User> = createMutableLiveData(KEY_USER)

    val vip: MutableLiveData<MyVipInfo.UserVip> = createMutableLiveData(KEY_VIP)

    val memberDisabled: MutableLiveData<Boolean> = createMutableLiveData(KEY_MEMBER_DISABLED)

    val userSex: MutableLiveData<Boolean> = createMutableLiveData(USER_SEX)

    val nearbyMode: MutableLiveData<NearbyMode> = createMutableLiveData(NEARBY_MODE, NearbyMode.SHOW)

    val registerMode: MutableLiveData<RegisterMode> = createMutableLiveData(REGISTER_MODE, RegisterMode.OLD)

    val launchMode: MutableLiveData<LaunchMode> = createMutableLiveData(LAUNCH_MODE)

    val browseHowManyTriggerPopups: MutableLiveData<Int> = createMutableLiveData(BROWSE_HOW_MANY_TRIGGER_POPUPS)


    /**
     * Runs after all fields exist; the observer fires once the stored auth (or null) is posted
     * from disk and on every later change.
     */
    init {
        auth.observeForever { refreshUser() }
    }

    /**
     * A successful read posts the stored value, and a read error posts defaultValue. Because both
     * arrive via postValue, the value is still unset right after this returns.
     */
    private fun <T> createMutableLiveData(
        key: String,
        defaultValue: T? = null
    ): MutableLiveData<T> {
        val mutableLiveData = MutableLiveData<T>()
        paperBook.read<T>(key)
            .subscribe(Consumer { mutableLiveData.postValue(it) },
                Consumer { mutableLiveData.postValue(defaultValue) })
        // This also sees the value just loaded, so it is written back once, and a null default
        // deletes the key.
        mutableLiveData.observeForever {
            if (it != null) {
                paperBook.write(key, it).subscribe()
            } else {
                paperBook.delete(key).subscribe()
            }
        }
        return mutableLiveData
    }

    /**
     * The user detail fetch needs a uid in baseInfo, but the VIP card is fetched whenever auth is
     * non-null. Failed fetches leave the old values in place.
     */
    fun refreshUser() {
        if (auth.value != null) {
            auth.value?.baseInfo?.uid?.let {
                Repository.restApi.user_detail(it)
                    .map(ApiResponseMapper())
                    .subscribeBy(onSuccess = {
                        user.postValue(it)
                    })
            }
            Repository.restApi.my_vip_card()
                .map(ApiResponseMapper())
                .subscribeBy(onSuccess = {
                    vip.postValue(it.user)
                })
        } else {
            // setValue clears the values at once, which is valid here since LiveData observers,
            // including the auth one, are called on the main thread.
            user.value = null
            vip.value = null
        }
    }
}
