// Stand-in for jiguang IMUI's cn.jiguang.imui.commons.models.IUser (IMUI library, not available
// here): the sender of a message shown by MsgListAdapter; the app implements it.
package cn.jiguang.imui.commons.models

interface IUser {
    fun getId(): String

    fun getDisplayName(): String?

    fun getAvatarFilePath(): String?
}
