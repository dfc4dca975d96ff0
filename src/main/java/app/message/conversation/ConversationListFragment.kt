/*
 * Shows the IM conversation list in a RecyclerView and keeps it current. View start, a login event
 * on the RxBus, the SDK's message, offline-message and refresh events, and a successful delete
 * from a row all call loadConversationList. That method rebuilds the whole list by pairing each
 * conversation with its user info and handing the result to the diff adapter. Items are matched by
 * conversation id, and SDK event registration lasts from view creation to view destruction.
 */
package app.message.conversation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import cn.jpush.im.android.api.JMessageClient
import cn.jpush.im.android.api.event.ConversationRefreshEvent
import cn.jpush.im.android.api.event.MessageEvent
import cn.jpush.im.android.api.event.OfflineMessageEvent
import cn.jpush.im.android.api.model.Conversation
import com.valrerel.gayhub.R
import com.valrerel.gayhub.data.entity.ConversationWrap
import com.valrerel.gayhub.tool.diff.IdDiffCallback
import com.valrerel.gayhub.tool.diff.MultiTypeDiffAdapter
import com.valrerel.gayhub.event.ImLoginEvent
import com.valrerel.gayhub.data.ImUserInfoDataSource
import com.valrerel.gayhub.ui.message.ConversationViewBinder
import com.valrerel.gayhub.ui.message.ImUser
import app.util.RxBus
import com.valrerel.gayhub.tool.extension.subscribeBy
import com.uber.autodispose.android.lifecycle.autoDispose
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.toFlowable
import timber.log.Timber

class ConversationListFragment : Fragment() {

    private lateinit var adapter: MultiTypeDiffAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_conversation, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        adapter = MultiTypeDiffAdapter()

        // Deleting a row reloads the list only when the SDK reports that the deletion succeeded; a
        // failed delete leaves the list as it is.
        adapter.register(
            ConversationWrap::class.java,
            ConversationViewBinder { id, type ->
                val success = JMessageClient.deleteSingleConversation(id, type)
                if (success) loadConversationList()
            },
            ConversationDiffCallback(ConversationIdSelector)
        )

        view.findViewById<RecyclerView>(R.id.conversationRecyclerView)
            .also { it.adapter = adapter }

        // Paired with unRegisterEventReceiver in onDestroyView, so the onEventMainThread handlers
        // only reload while the view exists.
        JMessageClient.registerEventReceiver(this)

        // A login event reloads the list, and this subscription ends when the view lifecycle
        // reaches ON_DESTROY.
        RxBus.event<ImLoginEvent>()
            .observeOn(AndroidSchedulers.mainThread())
            .autoDispose(viewLifecycleOwner, Lifecycle.Event.ON_DESTROY)
            .subscribeBy { loadConversationList() }
    }

    override fun onStart() {
        super.onStart()
        loadConversationList()
    }

    /**
     * A null list from the SDK becomes an empty one, which clears the adapter. concatMapSingle
     * looks up users one at a time and keeps the SDK's order, so three conversations give three
     * wraps in that order once all lookups finish, and the whole list then replaces adapter.items.
     * This subscription is bound to the fragment's lifecycle, not the view's.
     */
    private fun loadConversationList() {
        (JMessageClient.getConversationList() ?: emptyList())
            .toFlowable()
            .concatMapSingle(ConversationWrapLoader::loadConversationWrap)
            .toList()
            .observeOn(AndroidSchedulers.mainThread())
            .autoDispose(this, Lifecycle.Event.ON_DESTROY)
            .subscribeBy { adapter.items = it }
    }

    /**
     * The three handlers are called on the main thread for this receiver while it is registered,
     * and each one reloads the whole list.
     */
    fun onEventMainThread(event: OfflineMessageEvent) {
        Timber.d("OfflineMessageEvent: $event")
        loadConversationList()
    }

    fun onEventMainThread(event: ConversationRefreshEvent) {
        Timber.d("ConversationRefreshEvent: $event")
        loadConversationList()
    }

    fun onEventMainThread(event: MessageEvent) {
        Timber.d("MessageEvent: $event")
        loadConversationList()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        JMessageClient.unRegisterEventReceiver(this)
    }

    /**
     * Gives the diff adapter the conversation id as each item's identity.
     */
    private object ConversationIdSelector : (ConversationWrap) -> String {
        override fun invoke(conversationWrap: ConversationWrap): String = conversationWrap.conversation.id
    }

    private object ConversationWrapLoader {
        fun loadConversationWrap(conversation: Conversation): Single<ConversationWrap> {
            return ImUserInfoDataSource
                .get(conversation.targetId)
                // A user that cannot be looked up keeps the conversation, shown by its IM id.
                .onErrorReturn { ImUser(conversation.targetId, conversation.targetId, null) }
                .map { ConversationWrap(conversation, it) }
        }
    }

    private class ConversationDiffCallback(
        idSelector: (ConversationWrap) -> String
    ) : IdDiffCallback<ConversationWrap>(idSelector) {

        /**
         * Always false, so every item whose id survives a reload is rebound rather than skipped.
         */
        override fun areContentsTheSame(
            oldItem: ConversationWrap,
            newItem: ConversationWrap
        ): Boolean = false
    }
}
