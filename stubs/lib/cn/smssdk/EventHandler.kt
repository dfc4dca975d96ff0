// Stand-in for Mob SMSSDK's event handler (cn.smssdk.EventHandler), a service not reachable here.
package cn.smssdk

abstract class EventHandler {
    /** event is an SMSSDK.EVENT_*, result an SMSSDK.RESULT_*; on error data is a Throwable. */
    open fun afterEvent(event: Int, result: Int, data: Any?) {}
}
