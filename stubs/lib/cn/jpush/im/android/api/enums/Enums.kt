// Stand-in for JMessage's enums (cn.jpush.im.android.api.enums, JPush IM SDK, not available here):
// the constants the app reads, used by the in-memory IM service in JMessageClient.
package cn.jpush.im.android.api.enums

enum class ContentType { text, image, voice, video, file, location, prompt }

enum class MessageDirect { send, receive }

enum class MessageStatus { created, send_going, send_fail, send_success, receive_going, receive_fail, receive_success }
