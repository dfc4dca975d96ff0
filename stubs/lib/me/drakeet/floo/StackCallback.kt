// Stand-in for the Floo router library (me.drakeet.floo), which is not served here: written from
// the app's calls only.
package me.drakeet.floo

/**
 * An Activity that a stack navigation can return to: its key is matched against the stack
 * target, and the result is handed over when it resumes.
 */
interface StackCallback {
    fun indexKeyForStackTarget(): String?

    fun onReceivedResult(result: Any?)
}
