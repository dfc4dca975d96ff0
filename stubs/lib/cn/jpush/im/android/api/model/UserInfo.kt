// Stand-in for JMessage's cn.jpush.im.android.api.model.UserInfo (JPush IM SDK, not available here):
// an account of the in-memory IM service in JMessageClient. getMyInfo() hands out a copy; a change
// reaches the account through JMessageClient.updateMyInfo.
package cn.jpush.im.android.api.model

import java.io.File

class UserInfo internal constructor(val userName: String, val appKey: String) {
    var nickname: String? = null

    internal var avatarFile: File? = null

    internal fun copy() = UserInfo(userName, appKey).also {
        it.nickname = nickname
        it.avatarFile = avatarFile
    }

    enum class Field { nickname }

    override fun toString() = "UserInfo($appKey/$userName, nickname=$nickname)"
}
