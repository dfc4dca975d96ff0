/*
 * A screen that only sets the moment-message layout as its content, on top of BackableActivity's
 * behaviour.
 */
package com.valrerel.gayhub.ui.message

import android.os.Bundle

import com.valrerel.gayhub.R
import com.valrerel.gayhub.ui.common.BackableActivity

class MomentMessageActivity : BackableActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_moment_message)
    }
}
