/*
 * Takes the code sent to the number in the "phone" extra, logs in once four characters are
 * entered, then launches the next screen through ScreenLauncher. A successful login stores the
 * Authorization through AuthorizationSaver and, on the first login, calls user_login_tag. A
 * 60-second CountDownTimer keeps the resend button disabled, and a resend goes through
 * ResendCodeOnSubscribe, PinSmsEventHandler and ResendUnregisterAction in the same way as the send
 * path in PhoneInputActivity.
 */
package com.valrerel.gayhub.ui.join

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Vibrator
import android.preference.PreferenceManager
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle

import com.valrerel.gayhub.R
import com.valrerel.gayhub.SharedPreferencesKeys
import com.valrerel.gayhub.data.entity.User
import com.valrerel.gayhub.data.Repository
import com.valrerel.gayhub.ui.common.BackableActivity
import com.valrerel.gayhub.tool.ApiResponseMapper
import com.valrerel.gayhub.tool.extension.hideKeyboard
import com.valrerel.gayhub.tool.extension.subscribeBy
import com.valrerel.gayhub.tool.withLoading
import com.uber.autodispose.android.lifecycle.autoDispose

import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers

import kotlinx.android.synthetic.main.activity_pin_input.*

import launcher.app.screen.ScreenLauncher

class PinInputActivity : BackableActivity() {
    private lateinit var phoneNumber: String


    private fun disableResendButton() {
        resendButton.isEnabled = false
        // Cancelling first keeps one timer at a time, so a restart does not leave an older timer
        // that re-enables the button early.
        countDownTimer?.cancel()
        countDownTimer = object : CountDownTimer(60000, 1000) {
            override fun onFinish() {
                resendButton.isEnabled = true
                resendButton.text = getString(R.string.resend)
            }

            override fun onTick(millisUntilFinished: Long) {
                // Shows whole seconds left, rounded down: with 59500 ms left it shows 59.
                resendButton.text = getString(R.string.resend_timer, millisUntilFinished / 1000)
            }
        }.start()
    }

    /**
     * Silences the AutoDispose lint check for this method, where user_login_tag() below is
     * subscribed without autoDispose.
     */
    @SuppressLint("AutoDispose")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Throws IllegalStateException when the extra is missing, before any layout is set.
        phoneNumber = checkNotNull(intent.getStringExtra("phone"))

        setContentView(R.layout.activity_pin_input)

        pinInput.requestFocus()
        pinInput.setOnPinEnteredListener { str ->
            if (str.toString().length == 4) {
                hideKeyboard()
                Repository.restApi.login(phoneNumber, str.toString())
                    .map(ApiResponseMapper())
                    .doOnSuccess(AuthorizationSaver.instance)
                    .doOnError {
                        // Only vibrates, for 100 ms and only if the device has a vibrator; the
                        // error still continues on to subscribeBy.
                        val vibrator = ContextCompat.getSystemService(this, Vibrator::class.java)
                        if (vibrator != null && vibrator.hasVibrator()) {
                            vibrator.vibrate(100)
                        }
                    }.withLoading(this)
                    .observeOn(AndroidSchedulers.mainThread())
                    .autoDispose(this)
                    .subscribeBy {
                        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
                        // "seeking_attention" defaults to true, so seekAttention is sent on the
                        // first successful login. Once it succeeds, commit writes false
                        // synchronously; a failed request is sent again at the next login.
                        if (sharedPreferences.getBoolean(SharedPreferencesKeys.seekingAttention, true)) {
                            Repository.restApi.user_login_tag().subscribe {
                                val sharedPreferencesEditor =
                                    PreferenceManager.getDefaultSharedPreferences(this).edit()
                                sharedPreferencesEditor.putBoolean(SharedPreferencesKeys.seekingAttention, false)
                                sharedPreferencesEditor.commit()
                            }
                        }
                        ScreenLauncher.with(this).setMode(2).start()
                    }
            }
        }

        resendButton.setOnClickListener {
            // For numbers User.isVestAccount accepts, no SMS is sent and only the countdown
            // restarts.
            if (User.isVestAccount(phoneNumber)) {
                disableResendButton()
            } else {
                sendPinCode(phoneNumber)
            }
        }

        // Starts the countdown on entry, since the previous screen has just sent a code or skipped
        // sending.
        disableResendButton()
    }

    /**
     * Null until the first countdown; kept so disableResendButton and onDestroy can cancel it.
     */
    private var countDownTimer: CountDownTimer? = null


    override fun onDestroy() {
        super.onDestroy()
        // Stops the ticks after destroy so onTick and onFinish no longer touch the views.
        countDownTimer?.cancel()
    }

    private fun sendPinCode(phoneNumber: String) {
        // Disables the button before the request, and success calls disableResendButton again, so
        // the 60-second count restarts from when the code was sent.
        disableResendButton()
        val handler = PinSmsEventHandler()
        Completable
            .create(ResendCodeOnSubscribe(handler, phoneNumber))
            .doFinally(ResendUnregisterAction(handler))
            .toSingle(ResendUnitCallable.instance)
            .withLoading(this)
            .observeOn(AndroidSchedulers.mainThread())
            .autoDispose(this, Lifecycle.Event.ON_DESTROY)
            .subscribeBy({
                Toast.makeText(this, "发送验证码失败", Toast.LENGTH_SHORT).show()
            }, {
                disableResendButton()
            })
    }
}
