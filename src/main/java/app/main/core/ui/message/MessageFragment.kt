/*
 * Wires up the message tab. The moment-message row opens the moment-message route through Floo. A
 * ViewPager2 pages through three list fragments and writes each selected page to the app-wide
 * instance. A TabLayoutMediator labels the tabs from the same titles array.
 */
package app.main.core.ui.message

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import app.message.conversation.ConversationListFragment
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.valrerel.gayhub.GayHubApp
import com.valrerel.gayhub.R
import com.valrerel.gayhub.Routes
import com.valrerel.gayhub.ui.profile.GridFollowerListFragment
import com.valrerel.gayhub.ui.profile.VisitorListFragment
import me.drakeet.floo.Floo

/**
 * The message tab: a row opening the moment messages, then the pages conversations (0), visitors
 * (1) and followers (2). GayHubApp.messagefragmentpos holds the page shown.
 */
class MessageFragment : Fragment() {

    /**
     * Indexed by page position when the tabs are labelled, and its size is also the adapter's page
     * count, so a fourth title would get the follower grid from the else branch.
     */
    private val titles = arrayOf("消息", "来访", "粉丝")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_message, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<View>(R.id.momentMessageEntry).setOnClickListener {
            Floo.navigation(requireContext(), Routes.momentMessage).start()
        }
        val pager = view.findViewById<ViewPager2>(R.id.messagePager)
        pager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount(): Int = titles.size

            override fun createFragment(position: Int): Fragment = when (position) {
                0 -> ConversationListFragment()
                1 -> VisitorListFragment()
                else -> GridFollowerListFragment()
            }
        }
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // Runs on every page change, so the field holds the last page selected in this
                // pager.
                GayHubApp.instance.messagefragmentpos = position
            }
        })
        // attach() needs the adapter already set, because the mediator builds one tab per adapter
        // item and rebuilds them when the adapter's data changes.
        TabLayoutMediator(view.findViewById<TabLayout>(R.id.messageTabs), pager) { tab, position ->
            tab.text = titles[position]
        }.attach()
    }
}
