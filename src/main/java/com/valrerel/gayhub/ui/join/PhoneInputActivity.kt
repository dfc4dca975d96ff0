/*
 * Collects a phone number, checks its length and then either sends an SMS code through SMSSDK or,
 * for numbers User.isVestAccount accepts, goes straight to PinInputActivity with the number as the
 * "phone" extra. The send runs as a Completable built from SendCodeOnSubscribe, SmsEventHandler,
 * UnregisterSmsAction and UnitCallable, and only its success opens the PIN screen. The screen also
 * shows an agreement line whose linked part opens WebViewActivity.
 */
package com.valrerel.gayhub.ui.join

import android.os.Bundle
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.UnderlineSpan
import android.view.View
import android.widget.Toast

import androidx.core.text.inSpans
import androidx.lifecycle.Lifecycle

import com.valrerel.gayhub.R
import com.valrerel.gayhub.data.entity.User
import com.valrerel.gayhub.ui.common.BackableActivity
import com.valrerel.gayhub.ui.common.WebViewActivity
import com.valrerel.gayhub.tool.extension.hideKeyboard
import com.valrerel.gayhub.tool.extension.showKeyboard
import com.valrerel.gayhub.tool.extension.subscribeBy
import com.valrerel.gayhub.tool.withLoading
import com.uber.autodispose.android.lifecycle.autoDispose

import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers

import kotlinx.android.synthetic.main.activity_phone_input.*

import org.jetbrains.anko.startActivity

class PhoneInputActivity : BackableActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_phone_input)

        phoneNumberInput.requestFocus()
        phoneNumberInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Runs on each edit; at exactly 11 characters the keyboard is hidden and focus is
                // dropped, while shorter or longer text leaves both as they are.
                if (s.length == 11) {
                    hideKeyboard()
                    phoneNumberInput.clearFocus()
                }
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        nextButton.setOnClickListener {
            val phoneNumber = phoneNumberInput.text.toString()
            // Only input that is too short is rejected: 10 digits shows the toast, while 11 or
            // more goes on, so length is the only check here.
            if (phoneNumber.length < 11) {
                Toast.makeText(this, "手机号格式不正确", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (User.isVestAccount(phoneNumber)) {
                startActivity<PinInputActivity>("phone" to phoneNumber)
            } else {
                sendPinCode(phoneNumber)
            }
        }

        // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpan below.
        agreementText.movementMethod = LinkMovementMethod.getInstance()
        // build a SpannableString for agreement agreementText
        agreementText.text = SpannableStringBuilder("我已阅读并同意").apply {
            inSpans(UnderlineSpan()) {
                inSpans(object : ClickableSpan() {
                    // Overrides without calling super, so the default link color is not applied;
                    // the text keeps its normal color and is only underlined.
                    override fun updateDrawState(ds: TextPaint) {
                        ds.isUnderlineText = true
                    }

                    override fun onClick(widget: View) {
                        WebViewActivity.start(
                            this@PhoneInputActivity,
                            "隐私政策",
                            "https://www.host.example/app/agreement.html#/"
                        )
                    }
                }) {
                    append("《蓝友用户协议》")
                }
            }
        }
    }

    /**
     * Shows the keyboard on the phone number field again (AgreementDialog calls this when it stops).
     */
    fun showKeyboard() = phoneNumberInput.showKeyboard()

    private fun sendPinCode(phoneNumber: String) {
        // A new handler for each send keeps each subscription's emitter separate, and doFinally
        // unregisters it on success, error or disposal, so handlers do not pile up in SMSSDK.
        val handler = SmsEventHandler()
        Completable
            .create(SendCodeOnSubscribe(handler, phoneNumber))
            .doFinally(UnregisterSmsAction(handler))
            .toSingle(UnitCallable.instance)
            .withLoading(this)
            .observeOn(AndroidSchedulers.mainThread())
            .autoDispose(this, Lifecycle.Event.ON_DESTROY)
            .subscribeBy({
                Toast.makeText(this, "发送验证码失败", Toast.LENGTH_SHORT).show()
            }, {
                // Reached only when SmsEventHandler completes the emitter; the first lambda above
                // handles failure, and autoDispose at ON_DESTROY drops the result if the screen is
                // gone first.
                startActivity<PinInputActivity>("phone" to phoneNumber)
            })
    }

}
