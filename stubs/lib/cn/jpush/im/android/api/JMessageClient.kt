// Stand-in for JMessage's cn.jpush.im.android.api.JMessageClient (JPush IM SDK, not available here):
// an in-memory IM service for the users of this machine, held in static state of this process.
// - Accounts: login(username, password) creates the account when the username is new (the app's
//   backend gives every user an IM id; its password is the one of that first login) and fails with
//   RESPONSE_WRONG_PASSWORD when the password differs. One user is logged in at a time.
// - Every account has its own store of single conversations and messages; messages stay in memory
//   only, for the life of the process.
// - sendMessage: send_going, then on the IM thread send_success (or send_fail when the sender is not
//   the logged-in user, or the peer has no account), then the message's send-complete callback. The
//   peer's store gets a received copy (unread +1 unless the peer is logged in and has entered that
//   conversation). If the peer is the logged-in user a MessageEvent is posted; otherwise the message
//   waits and an OfflineMessageEvent per conversation is posted when the peer next logs in.
// - A second user is simulated by switching the session: logout(), login(B), send to A, logout(),
//   login(A) (A then gets OfflineMessageEvent).
// - Or a second user sends from another device of this machine with sendFromOtherDevice, leaving
//   this device's session alone (the logged-in peer then gets a MessageEvent at once).
// - Event receivers: any object with public onEvent(EventType) methods (called on the IM thread) or
//   onEventMainThread(EventType) methods (called on the main Looper), found by reflection.
// - Callbacks run on the IM thread (one background thread), as the real SDK calls back off the main
//   thread. setNotificationFlag only stores the flag: this stand-in shows no system notifications.
// - The app key is the manifest meta-data JPUSH_APPKEY, or the package name without it.
package cn.jpush.im.android.api

import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import cn.jpush.im.android.api.enums.MessageDirect
import cn.jpush.im.android.api.enums.MessageStatus
import cn.jpush.im.android.api.event.ConversationRefreshEvent
import cn.jpush.im.android.api.event.MessageEvent
import cn.jpush.im.android.api.event.OfflineMessageEvent
import cn.jpush.im.android.api.model.Conversation
import cn.jpush.im.android.api.model.Message
import cn.jpush.im.android.api.model.UserInfo
import cn.jpush.im.android.api.content.MessageContent
import cn.jpush.im.api.BasicCallback
import java.io.File
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

object JMessageClient {
    const val RESPONSE_SUCCESS = 0
    const val RESPONSE_NOT_LOGGED_IN = 871300
    const val RESPONSE_WRONG_PASSWORD = 801004
    const val RESPONSE_USER_NOT_EXIST = 898002
    const val RESPONSE_ALREADY_SENT = 871310

    private const val TAG = "JMessageClient"

    private class Account(val info: UserInfo, val password: String) {
        val conversations = ArrayList<Conversation>()
        val offline = LinkedHashMap<Conversation, MutableList<Message>>()
    }

    internal val lock = Any()
    private val accounts = HashMap<String, Account>()
    private var me: Account? = null
    private var entered: Conversation? = null
    private val receivers = CopyOnWriteArrayList<Any>()
    private val messageIds = AtomicInteger()
    private val imThread = Executors.newSingleThreadExecutor { Thread(it, "JMessage").apply { isDaemon = true } }
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    private var appContext: Context? = null
    private var appKey = ""
    private var roaming = false
    private var notificationFlag = Int.MAX_VALUE

    @JvmStatic
    @JvmOverloads
    fun init(context: Context, msgRoaming: Boolean = false) {
        appContext = context.applicationContext ?: context
        roaming = msgRoaming
        appKey = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData?.getString("JPUSH_APPKEY") ?: context.packageName
    }

    @JvmStatic
    fun login(username: String, password: String, callback: BasicCallback) {
        imThread.execute {
            val events = ArrayList<Any>()
            val ok = synchronized(lock) {
                val account = accounts.getOrPut(username) { Account(UserInfo(username, appKey), password) }
                if (account.password != password) return@synchronized false
                me = account
                entered = null
                account.offline.forEach { (conversation, list) -> events += OfflineMessageEvent(conversation, list) }
                account.offline.clear()
                if (roaming) account.conversations.forEach { events += ConversationRefreshEvent(it) }
                true
            }
            if (ok) callback.gotResult(RESPONSE_SUCCESS, "Success")
            else callback.gotResult(RESPONSE_WRONG_PASSWORD, "invalid password")
            events.forEach { post(it) }
        }
    }

    @JvmStatic
    fun logout() {
        synchronized(lock) {
            me = null
            entered = null
        }
    }

    @JvmStatic
    fun getMyInfo(): UserInfo? = synchronized(lock) { me?.info?.copy() }

    @JvmStatic
    fun updateMyInfo(field: UserInfo.Field, info: UserInfo, callback: BasicCallback?) {
        imThread.execute {
            val account = synchronized(lock) {
                me?.also {
                    when (field) {
                        UserInfo.Field.nickname -> it.info.nickname = info.nickname
                    }
                }
            }
            report(callback, if (account == null) RESPONSE_NOT_LOGGED_IN else RESPONSE_SUCCESS)
        }
    }

    @JvmStatic
    fun updateUserAvatar(avatar: File, callback: BasicCallback?) {
        imThread.execute {
            val account = synchronized(lock) { me?.also { it.info.avatarFile = avatar } }
            report(callback, if (account == null) RESPONSE_NOT_LOGGED_IN else RESPONSE_SUCCESS)
        }
    }

    @JvmStatic
    fun setNotificationFlag(flag: Int) {
        notificationFlag = flag
    }

    @JvmStatic
    fun registerEventReceiver(receiver: Any) {
        if (!receivers.contains(receiver)) receivers += receiver
    }

    @JvmStatic
    fun unRegisterEventReceiver(receiver: Any) {
        receivers -= receiver
    }

    @JvmStatic
    fun getAllUnReadMsgCount(): Int = synchronized(lock) { me?.conversations?.sumOf { it.unReadMsgCnt } ?: 0 }

    /** The logged-in user's conversations, newest last message first; null when nobody is logged in. */
    @JvmStatic
    fun getConversationList(): List<Conversation>? = synchronized(lock) {
        me?.conversations?.sortedByDescending { it.lastMsgDate }
    }

    @JvmStatic
    fun getSingleConversation(username: String, appKey: String?): Conversation? =
        singleConversation(username, appKey, create = false)

    @JvmStatic
    fun deleteSingleConversation(username: String, appKey: String?): Boolean = synchronized(lock) {
        val conversation = singleConversation(username, appKey, create = false) ?: return false
        if (entered === conversation) entered = null
        me?.offline?.remove(conversation)
        me?.conversations?.remove(conversation) ?: false
    }

    /** While a conversation is entered, messages arriving in it are not counted as unread. */
    @JvmStatic
    fun enterSingleConversation(username: String, appKey: String?) {
        synchronized(lock) { entered = singleConversation(username, appKey, create = false) }
    }

    @JvmStatic
    fun exitConversation() {
        synchronized(lock) { entered = null }
    }

    @JvmStatic
    fun sendMessage(message: Message) {
        synchronized(lock) {
            if (message.status != MessageStatus.created && message.status != MessageStatus.send_fail) {
                imThread.execute { report(message.sendCompleteCallback, RESPONSE_ALREADY_SENT) }
                return
            }
            message.status = MessageStatus.send_going
        }
        imThread.execute { deliver(message) { me } }
    }

    /**
     * Another device of this machine (the user [username]'s own phone): signs in there as login
     * does (creating the account when new) and sends [content] to [targetUsername] from it, while
     * this device's session stays as it is. The peer gets it as from any sender (a MessageEvent when
     * the peer is the user logged in here). Answers the sent message; it fails (send_fail) when the
     * password is wrong or the peer has no account.
     */
    @JvmStatic
    fun sendFromOtherDevice(username: String, password: String, targetUsername: String, content: MessageContent): Message {
        val (account, message) = synchronized(lock) {
            val account = accounts.getOrPut(username) { Account(UserInfo(username, appKey), password) }
            val message = account.conversation(targetUsername, appKey, create = true)!!.createSendMessage(content)
            message.status = MessageStatus.send_going
            account.takeIf { it.password == password } to message
        }
        imThread.execute { deliver(message) { account } }
        return message
    }

    /** Delivers a message of the sender (read under the lock) to its peer, then reports the result. */
    private fun deliver(message: Message, senderOf: () -> Account?) {
        var event: MessageEvent? = null
        val code = synchronized(lock) {
            val sender = senderOf()
            val peer = if (message.targetAppKey == appKey) accounts[message.targetID] else null
            when {
                sender == null || sender.info.userName != message.fromID -> RESPONSE_NOT_LOGGED_IN
                peer == null -> RESPONSE_USER_NOT_EXIST
                else -> {
                    val conversation = peer.conversation(message.fromID, appKey, create = true)!!
                    val received = Message(nextMessageId(), message.fromID, message.fromID, appKey,
                        message.content, MessageDirect.receive, message.createTime, MessageStatus.receive_success)
                    conversation.messages += received
                    if (peer !== me || entered !== conversation) conversation.unReadMsgCnt++
                    if (peer === me) event = MessageEvent(received)
                    else peer.offline.getOrPut(conversation) { ArrayList() } += received
                    RESPONSE_SUCCESS
                }
            }
        }
        message.status = if (code == RESPONSE_SUCCESS) MessageStatus.send_success else MessageStatus.send_fail
        report(message.sendCompleteCallback, code)
        event?.let { post(it) }
    }

    internal fun nextMessageId() = messageIds.incrementAndGet()

    /** Where the service keeps files it makes (thumbnails). */
    internal fun mediaDir(source: File): File =
        appContext?.let { File(it.filesDir, "jmessage").apply { mkdirs() } } ?: source.absoluteFile.parentFile!!

    internal fun singleConversation(username: String, appKey: String?, create: Boolean): Conversation? =
        synchronized(lock) { me?.conversation(username, appKey ?: this.appKey, create) }

    private fun Account.conversation(username: String, appKey: String, create: Boolean): Conversation? =
        conversations.find { it.targetId == username && it.targetAppKey == appKey }
            ?: if (create) Conversation(info.userName, username, appKey).also { conversations += it } else null

    private fun report(callback: BasicCallback?, code: Int) {
        callback?.gotResult(code, when (code) {
            RESPONSE_SUCCESS -> "Success"
            RESPONSE_NOT_LOGGED_IN -> "not logged in"
            RESPONSE_USER_NOT_EXIST -> "user not exist"
            RESPONSE_ALREADY_SENT -> "message already sent"
            else -> "error $code"
        })
    }

    /** Calls onEvent(event) on the IM thread and onEventMainThread(event) on the main Looper. */
    private fun post(event: Any) {
        for (receiver in receivers) {
            for (method in receiver.javaClass.methods) {
                if (method.parameterTypes.size != 1 || !method.parameterTypes[0].isInstance(event)) continue
                val call = Runnable {
                    try {
                        method.invoke(receiver, event)
                    } catch (e: InvocationTargetException) {
                        Log.e(TAG, "receiver $receiver failed on $event", e.targetException)
                    }
                }
                when (method.name) {
                    "onEvent" -> call.run()
                    "onEventMainThread" -> mainHandler.post(call)
                }
            }
        }
    }
}
