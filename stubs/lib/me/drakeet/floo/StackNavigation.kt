// Stand-in for the Floo router library (me.drakeet.floo), which is not served here: written from
// the app's calls only.
package me.drakeet.floo

import android.app.Activity

/**
 * Moves back down the activity stack: to the Activity whose StackCallback key is the target
 * (finishing those above it and handing it the result when it resumes), or by a number of
 * Activities (popCount).
 */
class StackNavigation internal constructor(private val activity: Activity) {
    private var target: String? = null
    private var result: Any? = null
    private var popCount = 0

    fun target(url: String): StackNavigation {
        target = url
        return this
    }

    fun result(result: Any?): StackNavigation {
        this.result = result
        return this
    }

    fun popCount(count: Int): StackNavigation {
        popCount = count
        return this
    }

    fun start() {
        val stack = ActivityStack.activities()
        val target = target
        if (target != null) {
            val index = stack.indexOfLast { it is StackCallback && it.indexKeyForStackTarget() == target }
            if (index < 0) {
                activity.finish()
                return
            }
            ActivityStack.pendingResults[stack[index]] = result
            stack.subList(index + 1, stack.size).forEach { it.finish() }
        } else {
            val from = stack.indexOf(activity).let { if (it < 0) stack.size else it + 1 }
            stack.subList(0, from).takeLast(popCount).forEach { it.finish() }
        }
    }
}
