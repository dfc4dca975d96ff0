// Stand-in for the Mob SDK core (com.mob.MobSDK), a service not reachable here: holds the
// application context.
package com.mob

import android.content.Context
import android.util.Log

object MobSDK {
    @Volatile
    private var context: Context? = null

    fun init(context: Context) {
        this.context = context.applicationContext ?: context
    }

    /** The context given to init(). */
    fun getContext(): Context = context ?: throw IllegalStateException("MobSDK.init(context) was not called")

    /** Nothing here collects data, so the answer is only logged. */
    fun submitPolicyGrantResult(granted: Boolean) {
        Log.i("MobSDK", "privacy policy granted: $granted")
    }
}
