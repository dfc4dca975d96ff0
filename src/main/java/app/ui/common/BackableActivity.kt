/*
 * Gives subclasses a back button that finishes the activity: every setContentView overload calls
 * the superclass first, then looks up R.id.backButton in the new content and binds it to finish().
 */
package app.ui.common

import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.valrerel.gayhub.R

abstract class BackableActivity : AppCompatActivity() {

    /**
     * Assigned only inside setContentView; being lateinit, reading it earlier throws.
     */
    lateinit var backButton: View

    private fun initBackButton() {
        backButton = findViewById(R.id.backButton)
        backButton.setOnClickListener { finish() }
    }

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
}
