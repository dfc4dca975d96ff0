package com.valrerel.gayhub.ui.profile

import android.os.Bundle
import com.valrerel.gayhub.R
import com.valrerel.gayhub.ui.settings.BlacklistFragment
import com.valrerel.gayhub.ui.common.BackableActivity
import kotlinx.android.synthetic.main.activity_user_list.*

class UserListActivity : BackableActivity() {

    enum class Type {
        VISIT, FOLLOWERS, FOLLOWING, BLACKLIST
    }

    private lateinit var type: Type

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The "type" extra must hold a Type; if it is missing or of another kind, the cast throws
        // and the screen never opens.
        // Routes.userList sends the type as a query parameter instead.
        type = intent.getSerializableExtra("type") as? Type ?: Type.valueOf(intent.data?.getQueryParameter("type")!!)
        setContentView(R.layout.activity_user_list)
        titleText.text = when (type) {
            Type.VISIT -> "来访"
            Type.FOLLOWERS -> "粉丝"
            Type.FOLLOWING -> "关注"
            Type.BLACKLIST -> "黑名单"
        }

        // The fragment is added only on first creation. After recreation the fragment manager
        // restores it, so adding it again would stack a second copy.
        if (savedInstanceState == null) {
            val fragment = when (type) {
                Type.VISIT -> VisitorListFragment()
                Type.FOLLOWERS -> FollowerListFragment()
                Type.FOLLOWING -> FollowingListFragment()
                Type.BLACKLIST -> BlacklistFragment()
            }

            supportFragmentManager.beginTransaction()
                    .add(R.id.userListContainer, fragment)
                    .commit()
        }
    }
}
