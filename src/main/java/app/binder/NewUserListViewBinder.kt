/*
 * Lays out new users in a horizontal, full-width, wrap-height RecyclerView, each drawn by
 * NewUserViewBinder.
 */
package app.binder

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import g.o.a.k.diff.IdDiffCallback
import g.o.a.k.diff.MultiTypeDiffAdapter
import com.valrerel.gayhub.data.entity.User

class NewUserListViewBinder : ListViewBinder<User>() {

    override fun onCreateRecyclerView(
        inflater: LayoutInflater,
        parent: ViewGroup
    ): RecyclerView {
        return RecyclerView(parent.context).apply {
            // -1 is MATCH_PARENT and -2 is WRAP_CONTENT.
            layoutParams = ViewGroup.LayoutParams(-1, -2)
            layoutManager = LinearLayoutManager(parent.context, RecyclerView.HORIZONTAL, false)
        }
    }

    override fun onAdapterCreated(adapter: MultiTypeDiffAdapter) {
        // The uid is the key handed to IdDiffCallback for each User.
        adapter.register(User::class.java, NewUserViewBinder(), IdDiffCallback { it.uid })
    }
}
