/*
 * Each setContentView overload looks up the backButton view in the new content and makes it finish
 * the activity, so every layout a subclass sets must contain that id.
 */
package com.valrerel.gayhub.ui.common

import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.valrerel.gayhub.R

abstract class BackableActivity : AppCompatActivity() {
    /**
     * Reassigned on every setContentView call.
     */
    protected lateinit var backButton: View
    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)
        initBackButton()
    }

    override fun setContentView(view: View?) {
        super.setContentView(view)
        initBackButton()
    }

    override fun setContentView(view: View?, params: ViewGroup.LayoutParams?) {
        super.setContentView(view, params)
        initBackButton()
    }

    private fun initBackButton() {
        backButton = findViewById<View>(R.id.backButton)
        backButton.setOnClickListener {
            finish()
        }
    }
}
