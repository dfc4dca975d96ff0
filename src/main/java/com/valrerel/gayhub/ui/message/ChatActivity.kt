/*
 * Runs a one-to-one chat screen. It takes the signed-in IM id from Globals, and the target id plus
 * an optional app key from the launch Intent's data URI, then opens or creates the single
 * conversation and shows it newest first in a paged list. History is read in pages of fifteen, and
 * each message is paired with its sender's info from ImUserInfoDataSource before it is appended.
 * Outgoing text, compressed images and voice go into the list at once and are refreshed when the
 * send callback fires. Incoming messages reach onEvent while the activity is registered, from
 * onCreate until onDestroy, and the client is told the conversation is entered from onStart until
 * onStop.
 */
package com.valrerel.gayhub.ui.message

import android.Manifest
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Color
import android.os.Bundle
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.get
import androidx.lifecycle.Lifecycle
import cn.jiguang.imui.chatinput.ChatInputView
import cn.jiguang.imui.chatinput.listener.OnClickEditTextListener
import cn.jiguang.imui.chatinput.listener.OnMenuClickListener
import cn.jiguang.imui.chatinput.listener.RecordVoiceListener
import cn.jiguang.imui.chatinput.menu.Menu
import cn.jiguang.imui.chatinput.model.FileItem
import cn.jiguang.imui.messages.MessageList
import cn.jiguang.imui.messages.MsgListAdapter
import cn.jpush.im.android.api.JMessageClient
import cn.jpush.im.android.api.content.ImageContent
import cn.jpush.im.android.api.content.MessageContent
import cn.jpush.im.android.api.content.TextContent
import cn.jpush.im.android.api.content.VoiceContent
import cn.jpush.im.android.api.event.MessageEvent
import cn.jpush.im.android.api.model.Conversation
import cn.jpush.im.android.api.model.Message
import cn.jpush.im.api.BasicCallback
import com.valrerel.gayhub.R
import com.valrerel.gayhub.data.entity.Authorization
import com.valrerel.gayhub.data.ImUserInfoDataSource
import com.valrerel.gayhub.ui.common.BackableActivity
import com.valrerel.gayhub.tool.JMImageLoader
import com.valrerel.gayhub.tool.Globals
import com.valrerel.gayhub.tool.extension.hideKeyboard
import com.valrerel.gayhub.tool.extension.subscribeBy
import com.uber.autodispose.android.lifecycle.autoDispose
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate
import io.reactivex.rxkotlin.toObservable
import io.reactivex.schedulers.Schedulers
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener
import timber.log.Timber
import top.zibin.luban.Luban
import java.io.File
import java.util.concurrent.Callable

class ChatActivity : BackableActivity() {

    /**
     * Signed-in user's IM id, required in onCreate; it is also handed to MsgListAdapter as its
     * sender id.
     */
    private lateinit var currentId: String

    /**
     * Starts as an id-only placeholder and is replaced once the user info loads, so messages sent
     * before then carry the placeholder.
     */
    private lateinit var currentUser: ImUser

    private lateinit var targetId: String

    /**
     * Stays null when the URI has no targetAppKey parameter, and is passed on unchanged to every
     * conversation call.
     */
    private var targetAppKey: String? = null

    private lateinit var conversation: Conversation

    /**
     * Position 0 holds the newest message: addToStart adds new ones there, and addToEnd appends
     * older history after them.
     */
    private lateinit var adapter: MsgListAdapter<ImMessage>

    // Compresses a picked image and yields the compressed file
    class CompressImageTask(
        private val activity: ChatActivity,
        private val item: FileItem
    ) : Callable<File> {
        override fun call(): File {
            // get() compresses synchronously, which is why the caller runs this on the io
            // scheduler; first() throws on an empty result, and that becomes the Single's error.
            val file = Luban.with(activity)
                .load(item.filePath)
                .get()
            return file.first()
        }
    }

    /**
     * Only image items pass, so any other picked file is dropped by onSendFiles.
     */
    object ImageFilter : Predicate<FileItem> {
        override fun test(t: FileItem): Boolean {
            return t.type == FileItem.Type.Image
        }
    }

    /**
     * The chat input's menu: sends typed text, and picked images after compressing them; the other
     * menu modes just switch.
     */
    class MenuClickListener(private val activity: ChatActivity) : OnMenuClickListener {
        /**
         * Wraps the typed text as TextContent and hands it to send.
         */
        override fun onSendTextMessage(input: CharSequence): Boolean {
            send(TextContent(input.toString()))
            return true
        }

        /**
         * Each image is compressed and sent by its own subscription, so messages follow
         * compression completion order rather than list order; a compression still running at
         * ON_DESTROY is disposed and never sent.
         */
        override fun onSendFiles(list: List<FileItem>) {
            list.filter { ImageFilter.test(it) }.forEach { item ->
                Single.fromCallable(CompressImageTask(activity, item))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .autoDispose(activity, Lifecycle.Event.ON_DESTROY)
                    .subscribeBy(onSuccess = { file -> send(ImageContent(file)) })
            }
        }

        // Recording needs the microphone; without the permission it is asked for first.
        override fun switchToMicrophoneMode(): Boolean {
            val granted = ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
            // Request code 0; the method still returns false at this point because the user has
            // not yet answered the request.
            if (!granted) ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.RECORD_AUDIO), 0)
            return granted
        }

        override fun switchToGalleryMode(): Boolean = true

        override fun switchToCameraMode(): Boolean = true

        override fun switchToEmojiMode(): Boolean = true

        /**
         * The item is shown before sending, and its view is refreshed whatever status the callback
         * reports; the callback is marshalled to the UI thread before the adapter is touched.
         */
        private fun send(content: MessageContent) {
            val message = activity.conversation.createSendMessage(content)
            val imMessage = ImMessage(message, activity.currentUser)
            activity.adapter.addToStart(imMessage, true)
            message.setOnSendCompleteCallback(object : BasicCallback() {
                override fun gotResult(status: Int, desc: String?) {
                    activity.runOnUiThread { activity.adapter.updateMessage(imMessage) }
                }
            })
            JMessageClient.sendMessage(message)
        }
    }

    /**
     * Turns a stored Message into a Single that looks up the sender by fromID and pairs it with
     * the message.
     */
    private object MessageToImMessage : Function<Message, Single<ImMessage>> {

        class ImUserMessageMapper(
            private val message: Message
        ) : Function<ImUser, ImMessage> {
            override fun apply(t: ImUser): ImMessage {
                return toImMessage(t)
            }

            private fun toImMessage(user: ImUser): ImMessage {
                return ImMessage(message, user)
            }
        }

        override fun apply(t: Message): Single<ImMessage> {
            return fetchImMessage(t)
        }

        private fun fetchImMessage(message: Message): Single<ImMessage> {
            return ImUserInfoDataSource.get(message.fromID)
                .map(ImUserMessageMapper(message))
        }
    }

    private fun loadMessage() {
        Timber.d("loadMessage")

        // The offset is the number of items already listed, so each call reads the next older
        // page: with 15 shown, it reads the 16th to the 30th newest. Messages sent or received
        // here also count, which is correct because they are in the conversation too.
        val messages = conversation.getMessagesFromNewest(adapter.itemCount, 15)
        // concatMapSingle keeps newest-to-oldest order, and toList waits for every sender lookup,
        // so a single failed lookup keeps the whole page from being added.
        messages.toObservable()
            .concatMapSingle(MessageToImMessage)
            .toList()
            .autoDispose(this, Lifecycle.Event.ON_DESTROY)
            .subscribeBy(
                onSuccess = { message ->
                    adapter.addToEnd(message)
                }
            )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val authorization: Authorization? = Globals.auth.value
        // Throws IllegalStateException when no IM info is stored, so the screen cannot open
        // without a signed-in IM user.
        currentId = checkNotNull(authorization?.imInfo?.im_id)
        currentUser = ImUser(currentId, null, null)

        // The target id is mandatory; the URI must carry it as a query parameter.
        targetId = checkNotNull(this.intent.data?.getQueryParameter("targetId"))
        targetAppKey = this.intent.data?.getQueryParameter("targetAppKey")

        setContentView(R.layout.activity_chat)

        // Reuses an existing conversation or creates one; if creation also yields null, the
        // activity finishes and onCreate returns before any later setup.
        conversation = JMessageClient.getSingleConversation(targetId, targetAppKey)
            ?: kotlin.run {
                Conversation.createSingleConversation(targetId, targetAppKey) ?: kotlin.run {
                    finish()
                    return
                }
            }

        // Opening the chat marks everything in it as read.
        conversation.resetUnreadCount()

        ImUserInfoDataSource.get(currentId)
            .autoDispose(this, Lifecycle.Event.ON_DESTROY)
            .subscribeBy(
                onSuccess = { user -> currentUser = user }
            )

        ImUserInfoDataSource.get(targetId)
            .autoDispose(this, Lifecycle.Event.ON_DESTROY)
            .subscribeBy(
                onSuccess = { user ->
                    findViewById<TextView>(R.id.titleText).text = user.nickname
                }
            )

        // From here the client delivers MessageEvent to onEvent; this is undone in onDestroy.
        JMessageClient.registerEventReceiver(this)

        // The adapter must exist before loadMessage runs, because its itemCount is the paging
        // offset.
        adapter = MsgListAdapter<ImMessage>(currentId, JMImageLoader)

        findViewById<MessageList>(R.id.messageList).setAdapter(adapter)

        loadMessage()

        // The page arguments are ignored, since the itemCount offset already identifies the next
        // page.
        adapter.setOnLoadMoreListener { page, totalCount ->
            Timber.d("OnLoadMore: $page, $totalCount")
            loadMessage()
        }

        // Tapping a message's status view resends that same message object with a fresh completion
        // callback.
        adapter.setMsgStatusViewClickListener(object : MsgListAdapter.OnMsgStatusViewClickListener<ImMessage> {
            override fun onStatusViewClick(message: ImMessage) {
                message.message.setOnSendCompleteCallback(object : BasicCallback() {
                    override fun gotResult(status: Int, desc: String?) {
                        runOnUiThread { adapter.updateMessage(message) }
                        Timber.d("OnSendCompleteCallback: status: $status, desc: $desc")
                    }
                })
                JMessageClient.sendMessage(message.message)
            }
        })

        // Returning false lets the list keep handling the touch, so scrolling still works while
        // the keyboard is dismissed.
        findViewById<MessageList>(R.id.messageList).setOnTouchListener { _, _ ->
            hideKeyboard()
            return@setOnTouchListener false
        }

        // Scroll to the newest message whenever the keyboard shows or hides
        KeyboardVisibilityEvent.setEventListener(this, object : KeyboardVisibilityEventListener {
            override fun onVisibilityChanged(isOpen: Boolean) {
                // Position 0 is the newest message in this reversed list.
                findViewById<MessageList>(R.id.messageList).scrollToPosition(0)
            }
        })

        val chatInput = findViewById<ChatInputView>(R.id.chatInput)

        // Paints the first child view of the input widget white.
        with (chatInput[0]) {
            setBackgroundColor(Color.WHITE)
        }

        // Converts 260 dp to pixels using the system display density, so a density of 3.0 gives
        // 780 px.
        chatInput.setMenuContainerHeight((260 * Resources.getSystem().displayMetrics.density).toInt())

        // Custom menu layout: voice button on the left, send and emoji on the right.
        chatInput.menuManager.setMenu(Menu.Builder()
            .customize(true)
            .setLeft("voice")
            .setRight("send", "emoji")
            .build())

        chatInput.setOnClickEditTextListener(object : OnClickEditTextListener {
            override fun onTouchEditText() {
                adapter.layoutManager.scrollToPosition(0)
            }
        })

        chatInput.setRecordVoiceListener(object : RecordVoiceListener {
            override fun onFinishRecord(voiceFile: File, duration: Int) {
                val voice = VoiceContent(voiceFile, duration)
                val message = conversation.createSendMessage(voice)

                // The message is created straight away, but adding it to the list and sending it
                // are posted to the list view's UI queue.
                findViewById<MessageList>(R.id.messageList).post {
                    val imMessage = ImMessage(message, currentUser)
                    adapter.addToStart(imMessage, true)

                    message.setOnSendCompleteCallback(object : BasicCallback() {
                        override fun gotResult(status: Int, desc: String?) {
                            runOnUiThread { adapter.updateMessage(imMessage) }
                            Timber.d("OnSendCompleteCallback: status: $status, desc: $desc")
                        }
                    })
                    JMessageClient.sendMessage(message)
                }
            }

            override fun onPreviewCancel() {
            }

            override fun onStartRecord() {
                val voiceButton = chatInput.recordVoiceButton
                // Recordings go in the app's files/voice directory, named by the current epoch
                // milliseconds so each gets its own file.
                voiceButton.setVoiceFilePath("${filesDir.absolutePath}/voice", System.currentTimeMillis().toString())
            }

            override fun onCancelRecord() {

            }

            override fun onPreviewSend() {

            }
        })

        chatInput.setMenuClickListener(MenuClickListener(this))
    }

    override fun onDestroy() {
        super.onDestroy()

        JMessageClient.unRegisterEventReceiver(this)
    }

    override fun onStart() {
        super.onStart()

        // Marks this conversation as the one in the foreground; onStop reverses it with
        // exitConversation.
        JMessageClient.enterSingleConversation(targetId, targetAppKey)
    }

    override fun onStop() {
        super.onStop()

        JMessageClient.exitConversation()
    }

    fun onEvent(event: MessageEvent) {
        Timber.d("MessageEvent: $event")

        // Events from other conversations are ignored; the app key is compared with the
        // conversation's own key rather than the nullable field.
        if (event.message.targetID == targetId &&
            event.message.targetAppKey == conversation.targetAppKey)
        {
            conversation.resetUnreadCount()

            val message = event.message
            // The IM service calls back off the main thread; the list is updated on it.
            runOnUiThread {
            // Looks up the sender first, then inserts the message at the top and scrolls to it.
            ImUserInfoDataSource.get(message.fromID)
                .map { ImMessage(message, it) }
                .autoDispose(this, Lifecycle.Event.ON_DESTROY)
                .subscribeBy(
                    onSuccess = { message ->
                        adapter.addToStart(message, true)
                    }
                )
            }
        }
    }
}
