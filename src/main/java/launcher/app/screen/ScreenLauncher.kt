package launcher.app.screen

import android.content.Context
import android.content.Intent
import com.valrerel.gayhub.MainActivity
import com.valrerel.gayhub.tool.Globals
import com.valrerel.gayhub.ui.join.InitialUserInfoActivity
import com.valrerel.gayhub.ui.join.InitialUserTagActivity

/**
 * Opens the screen that follows sign-in, as LoginActivity does after a one-click login: the
 * initial profile while it is incomplete, then the tags, then the main screen. Mode 2 (after
 * sign-in) also closes the sign-in screens: the main screen is brought back with everything above
 * it cleared, and the profile or tag screen is opened on top of it.
 */
class ScreenLauncher private constructor(private val context: Context) {

    private var mode = 0

    fun setMode(mode: Int): ScreenLauncher {
        this.mode = mode
        return this
    }

    fun start() {
        val main = Intent(context, MainActivity::class.java)
        if (mode == MODE_SIGNED_IN) {
            main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        val baseInfo = Globals.auth.value?.baseInfo
        val next = when {
            baseInfo == null -> null
            !baseInfo.isInfoCompleted -> InitialUserInfoActivity::class.java
            !baseInfo.isTagCompleted -> InitialUserTagActivity::class.java
            else -> null
        }
        if (next == null) {
            context.startActivity(main)
        } else {
            context.startActivities(arrayOf(main, Intent(context, next)))
        }
    }

    companion object {
        private const val MODE_SIGNED_IN = 2

        fun with(context: Context): ScreenLauncher = ScreenLauncher(context)
    }
}
