// Stand-in for JMessage's cn.jpush.im.api.BasicCallback (JPush IM SDK, not available here): the result
// callback of the in-memory IM service in cn.jpush.im.android.api.JMessageClient. Code 0 is success.
package cn.jpush.im.api

abstract class BasicCallback {
    abstract fun gotResult(responseCode: Int, responseMessage: String?)
}
