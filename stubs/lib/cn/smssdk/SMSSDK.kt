// Stand-in for Mob SMSSDK (cn.smssdk.SMSSDK), the SMS verification service, not reachable here.
// getVerificationCode makes a random 4-digit code for each request, keeps it for the phone and
// "sends" it by writing it to the log (tag SMSSDK), where it can be read as from a phone's inbox;
// submitVerificationCode checks a code against the last one sent to that phone (a code works once).
// Registered handlers are told on a background thread, as by the real service.
package cn.smssdk

import android.util.Log
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

object SMSSDK {
    const val EVENT_GET_VERIFICATION_CODE = 2
    const val EVENT_SUBMIT_VERIFICATION_CODE = 3
    const val RESULT_COMPLETE = -1
    const val RESULT_ERROR = 0

    private val handlers = CopyOnWriteArrayList<EventHandler>()
    private val codes = ConcurrentHashMap<String, String>()
    private val random = SecureRandom()
    private val worker = Executors.newSingleThreadExecutor { r -> Thread(r, "SMSSDK").apply { isDaemon = true } }

    fun registerEventHandler(handler: EventHandler) {
        handlers.addIfAbsent(handler)
    }

    fun unregisterEventHandler(handler: EventHandler) {
        handlers.remove(handler)
    }

    fun unregisterAllEventHandler() {
        handlers.clear()
    }

    fun getVerificationCode(country: String, phone: String) {
        worker.execute {
            if (!isPhone(phone)) {
                notify(EVENT_GET_VERIFICATION_CODE, RESULT_ERROR, IllegalArgumentException("invalid phone number: $phone"))
                return@execute
            }
            val code = String.format("%04d", random.nextInt(10000))
            codes[key(country, phone)] = code
            Log.i("SMSSDK", "SMS to +$country $phone: your verification code is $code")
            notify(EVENT_GET_VERIFICATION_CODE, RESULT_COMPLETE, false)
        }
    }

    fun submitVerificationCode(country: String, phone: String, code: String) {
        worker.execute {
            val key = key(country, phone)
            if (code.isNotEmpty() && codes.remove(key, code)) {
                notify(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_COMPLETE, hashMapOf("country" to country, "phone" to phone))
            } else {
                notify(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_ERROR, IllegalArgumentException("wrong verification code for $phone"))
            }
        }
    }

    private fun isPhone(phone: String) = phone.isNotEmpty() && phone.all { it in '0'..'9' }

    private fun key(country: String, phone: String) = "$country/$phone"

    private fun notify(event: Int, result: Int, data: Any?) {
        for (handler in handlers) handler.afterEvent(event, result, data)
    }
}
