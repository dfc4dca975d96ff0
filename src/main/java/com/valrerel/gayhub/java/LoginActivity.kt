/*
 * Runs the login screen: it draws the window edge to edge, makes the user accept the agreement
 * before any login path, and offers one-tap login through SecVerify or code login on a separate
 * screen. onCreate checks whether one-tap is supported and starts a pre-verify, then wires the
 * buttons. A tap on one-tap calls verify(), which opens the SecVerify authorization page. Its
 * token goes to tokenToPhone, which trades it with the server for auth data and routes the user
 * on. Page errors and token failures fall back to PhoneInputActivity. The ifFirstStart flag keeps
 * each navigation to one per visit, and onResume sets it back to true.
 */
package com.valrerel.gayhub.java

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Vibrator
import android.preference.PreferenceManager
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import com.mob.MobSDK
import com.mob.secverify.GetTokenCallback
import com.mob.secverify.OAuthPageEventCallback
import com.mob.secverify.OAuthPageEventCallback.AgreementClickedCallback
import com.mob.secverify.OAuthPageEventCallback.AgreementPageClosedCallback
import com.mob.secverify.OAuthPageEventCallback.CheckboxStatusChangedCallback
import com.mob.secverify.OAuthPageEventCallback.CusAgreement1ClickedCallback
import com.mob.secverify.OAuthPageEventCallback.CusAgreement2ClickedCallback
import com.mob.secverify.OAuthPageEventCallback.LoginBtnClickedCallback
import com.mob.secverify.OAuthPageEventCallback.PageClosedCallback
import com.mob.secverify.OAuthPageEventCallback.PageOpenedCallback
import com.mob.secverify.PageCallback
import com.mob.secverify.PreVerifyCallback
import com.mob.secverify.SecVerify
import com.mob.secverify.UiLocationHelper
import com.mob.secverify.common.exception.VerifyException
import com.mob.secverify.datatype.LoginResult
import com.mob.secverify.datatype.VerifyResult
import com.mob.tools.utils.DeviceHelper
import com.valrerel.gayhub.GayHubApp
import com.valrerel.gayhub.MainActivity
import com.valrerel.gayhub.R
import com.valrerel.gayhub.SharedPreferencesKeys
import com.valrerel.gayhub.data.Repository
import com.valrerel.gayhub.data.entity.RegisterMode
import com.valrerel.gayhub.tool.ApiResponseMapper
import com.valrerel.gayhub.tool.Globals
import com.valrerel.gayhub.tool.withLoading
import com.valrerel.gayhub.tool.extension.subscribeBy
import com.valrerel.gayhub.ui.common.AgreementDialog
import com.valrerel.gayhub.ui.common.BackableActivity
import com.valrerel.gayhub.ui.common.WebViewActivity
import com.valrerel.gayhub.ui.join.InitialUserInfoActivity
import com.valrerel.gayhub.ui.join.InitialUserTagActivity
import com.valrerel.gayhub.ui.join.PhoneInputActivity
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import com.umeng.analytics.MobclickAgent
import io.reactivex.android.schedulers.AndroidSchedulers
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity

/**
 * The SecVerify page is closed through SecVerify.finishOAuthPage wherever this activity moves on,
 * because onCreate and each button turn auto-finish off before calling verify.
 */
class LoginActivity : BackableActivity() {
    val TAG = "loginactivity   ::"
    /**
     * Orientation is only changed in onResume and onPause when this equals 1 or 3.
     */
    private var defaultUi:Int=0
    /**
     * Controls whether a preVerify failure writes its detailed error text to the log.
     */
    private var devMode:Boolean=false
    /**
     * Holds the last result of SecVerify.isVerifySupport, checked once in onCreate and again in
     * the launch agreement callback.
     */
    private var isVerifySupport=false
    var agreementAccepted=false
    /**
     * Set right before SecVerify.verify so the pageOpened callback can log how many milliseconds
     * the page took to appear.
     */
    var starttime : Long = 0;
    var oneTapSupported = true
    /**
     * One-shot guard: the fallback to code login and the post-login routing run only while this is
     * true, and every path that navigates sets it to false first. onResume sets it back to true.
     */
    var ifFirstStart = true
    /**
     * Every call site applies these portrait and landscape settings before verify(), so the
     * authorization page opens with them.
     */
    private fun customizeUi(){
        SecVerify.setUiSettings(CustomizeUtils.customizeUi())
        SecVerify.setLandUiSettings(CustomizeUtils.customizeLandUi())
    }
    /**
     * Set to false while a preVerify request is in flight and back to true on both success and
     * failure.
     */
    private var isPreVerifyDone = true
    /**
     * requestWindowFeature has to run before any content view is set, so the window setup happens
     * before super.onCreate and setContentView.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        //Android 5.0以上使用如下方案进行状态栏透明
        if (Build.VERSION.SDK_INT >= 21) {
            val window: Window = window
            //添加Flag把状态栏设为可绘制模式
            window.clearFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                        or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
            )
            //设置状态栏颜色为透明
            val decorView = window.decorView
            // On Android M and newer, the next block replaces this whole value. It keeps
            // LAYOUT_FULLSCREEN and adds LIGHT_STATUS_BAR, but HIDE_NAVIGATION and LAYOUT_STABLE
            // are dropped there.
            decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.TRANSPARENT
            window.navigationBarColor = Color.TRANSPARENT
        }
        //Android6.0以上设置状态栏颜色模式为黑色字体
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val window: Window = window
            val decorView = window.decorView
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

        }
        // When a navigation bar is detected, its color is set to black, which overrides the
        // transparent color set above.
        if (hasNavigationBar(this)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val window: Window = window
                window.navigationBarColor = Color.BLACK
            }
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_loginv2)
        // Registers for MessageWrap events. onDestroy removes the registration.
        EventBus.getDefault().register(this)
        // Starts from the stored agreement; every dialog callback below also sets it to true.
        agreementAccepted = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(SharedPreferencesKeys.agreeAgreement,false)
        // At launch the dialog appears only if the stored agreement flag is false. Accepting it
        // goes straight to one-tap login, with no button tap needed.
        if(!PreferenceManager.getDefaultSharedPreferences(this).getBoolean(SharedPreferencesKeys.agreeAgreement,false)){
            val dialog = AgreementDialog(object : LoginInterFace {
                override fun onClick() {
                    // 同意后的逻辑
                    agreementAccepted = true
                    MobclickAgent.onEvent(this@LoginActivity, "2")
                    // The dialog only calls back after the user taps, and by then the support
                    // check further down has already set oneTapSupported.
                    if (!oneTapSupported) {
                        Toast.makeText(this@LoginActivity, "当前环境不支持,请切换使用移动网络", Toast.LENGTH_SHORT).show()
                    } else {
                        customizeUi()
                        SecVerify.autoFinishOAuthPage(false)
                        // Support is checked again when the user accepts. If it is now
                        // unsupported, verify is skipped and oneTapSupported becomes false.
                        isVerifySupport = SecVerify.isVerifySupport()
                        if (isVerifySupport) {
                            verify()
                        } else {
                            oneTapSupported = false
                        }
                    }
                }
            })
            dialog.show(supportFragmentManager, "AgreementDialog")
        }
        // Code login: if the user has already agreed, PhoneInputActivity opens directly; otherwise
        // the agreement dialog comes first. ifFirstStart is cleared so a late verify callback
        // cannot open a second PhoneInputActivity.
        findViewById<TextView>(R.id.tv_code_login).setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View?) {
                if(PreferenceManager.getDefaultSharedPreferences(this@LoginActivity).getBoolean(SharedPreferencesKeys.agreeAgreement,false)){
                    MobclickAgent.onEvent(this@LoginActivity, "3")
                    ifFirstStart = false
                    startActivity(Intent().setClass(this@LoginActivity, PhoneInputActivity::class.java))
                }else{
                    val dialog = AgreementDialog(object : LoginInterFace {
                        override fun onClick() {
                            // 同意后的逻辑
                            agreementAccepted = true
                            MobclickAgent.onEvent(this@LoginActivity, "3")
                            ifFirstStart = false
                            startActivity(Intent().setClass(this@LoginActivity, PhoneInputActivity::class.java))
                        }
                    })
                    dialog.show(supportFragmentManager, "AgreementDialog")
                }
            }
        })
         findViewById<ImageView>(R.id.iv_secVerify).setOnClickListener(object:NoMoreClickListener(){
            override fun OnMoreClick(view: View?) {
                // When the user has already agreed, verify runs without checking oneTapSupported.
                // Only the dialog path below checks it and shows a toast instead.
                if(PreferenceManager.getDefaultSharedPreferences(this@LoginActivity).getBoolean(SharedPreferencesKeys.agreeAgreement,false)) {
                    MobclickAgent.onEvent(this@LoginActivity, "2")
                    customizeUi()
                    SecVerify.autoFinishOAuthPage(false)
                    verify()
                }else{
                    val dialog = AgreementDialog(object : LoginInterFace {
                        override fun onClick() {
                            // 同意后的逻辑
                            agreementAccepted = true
                            MobclickAgent.onEvent(this@LoginActivity, "2")
                            if(!oneTapSupported){
                                Toast.makeText(this@LoginActivity,"一键登录失败请使用验证码登录",Toast.LENGTH_SHORT).show()

                            }else{
                                customizeUi()
                                SecVerify.autoFinishOAuthPage(false)
                                verify()
                            }
                        }
                    })
                    dialog.show(supportFragmentManager, "AgreementDialog")
                }
            }

            // Left empty, so this callback does nothing.
            override fun OnMoreErrorClick() {

            }

        })


        // When one-tap is unsupported, oneTapSupported becomes false, and the agreement callbacks
        // above then show a toast instead of calling verify.
        isVerifySupport = SecVerify.isVerifySupport()
        if (isVerifySupport) {
            // The app-level pre-verify and this activity's own preVerify both run, one after the
            // other.
            GayHubApp.getInstance().preVerify()
            preVerify()
        } else {
            oneTapSupported = false
        }
        // Analytics event "1" is logged each time the activity is created.
        MobclickAgent.onEvent(this, "1")
        // The privacy page uses the same gate: it opens at once if the user agreed, or after they
        // accept the dialog.
        findViewById<TextView>(R.id.tv_yinsi).setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View?) {
                if(PreferenceManager.getDefaultSharedPreferences(this@LoginActivity).getBoolean(SharedPreferencesKeys.agreeAgreement,false)){
                    WebViewActivity.start(this@LoginActivity, "隐私政策", "http://privacy.example")
                }
                else{
                    val dialog = AgreementDialog(object : LoginInterFace {
                        override fun onClick() {
                            // 同意后的逻辑
                            agreementAccepted = true
                            WebViewActivity.start(this@LoginActivity, "隐私政策", "http://privacy.example")
                        }
                    })
                    dialog.show(supportFragmentManager, "AgreementDialog")
                }
            }
        })
    }
    /**
     * 授权页登录
     */
    private fun verify() {
        // The progress dialog shown here is dismissed in pageCallback, in tokenToPhone and in
        // onResume.
        MobclickAgent.onEvent(this, "4")
        CommonProgressDialog.showProgressDialog(this)
        // These page event callbacks only write to the log. None of them change state or navigate.
        SecVerify.OtherOAuthPageCallBack(object : OAuthPageEventCallback {
            override fun initCallback(callback: OAuthPageEventCallback.OAuthPageEventResultCallback) {
                callback.pageOpenCallback(object : PageOpenedCallback {
                    override fun handle() {
                        Log.i(TAG, "${System.currentTimeMillis()} pageOpened")
                        Log.e(TAG, "${System.currentTimeMillis() - starttime}ms is the time pageOpen take ")
                    }
                })
                callback.loginBtnClickedCallback(object : LoginBtnClickedCallback {
                    override fun handle() {
                        Log.i(TAG, "${System.currentTimeMillis()} loginBtnClicked")
                    }
                })
                callback.agreementPageClosedCallback(object : AgreementPageClosedCallback {
                    override fun handle() {
                        Log.i(TAG, "${System.currentTimeMillis()} agreementPageClosed")
                    }
                })
                callback.agreementPageOpenedCallback(object : AgreementClickedCallback {
                    override fun handle() {
                        Log.i(TAG, "${System.currentTimeMillis()} agreementPageOpened")
                    }
                })
                callback.cusAgreement1ClickedCallback(object : CusAgreement1ClickedCallback {
                    override fun handle() {
                        Log.i(TAG, "${System.currentTimeMillis()} cusAgreement1ClickedCallback")
                    }
                })
                callback.cusAgreement2ClickedCallback(object : CusAgreement2ClickedCallback {
                    override fun handle() {
                        Log.i(TAG, "${System.currentTimeMillis()} cusAgreement2ClickedCallback")
                    }
                })
                callback.checkboxStatusChangedCallback(object : CheckboxStatusChangedCallback {
                    override fun handle(checked: Boolean) {
                        Log.i(TAG, "${System.currentTimeMillis()} current status is ${checked}")
                    }
                })
                callback.pageCloseCallback(object : PageClosedCallback {
                    override fun handle() {
                        Log.i(TAG, "${System.currentTimeMillis()} pageClosed")
                        // viewLocations can be null, so it is checked first. Each key's list is
                        // printed one xywh entry at a time.
                        if (UiLocationHelper.getInstance().viewLocations != null) {
                            for (entry in UiLocationHelper.getInstance().viewLocations.keys) {
                                UiLocationHelper.getInstance().viewLocations[entry]?.let {
                                    for (xywh in it) {
                                        Log.i(TAG, "$xywh xywh")
                                    }
                                }
                            }
                        }
                    }
                })

            }

        })
        // Set after the callbacks are registered and just before verify, so the time logged in
        // pageOpened is measured from here.
        starttime = System.currentTimeMillis()
        SecVerify.verify(object : PageCallback {
            override fun pageCallback(code: Int, msg: String?) {
                Log.e(TAG , "${code} _________   ${msg}")
                CommonProgressDialog.dismissProgressDialog()
                // Code 6119150 logs event "5" and returns with no fallback. Code 6119152 opens
                // PhoneInputActivity and clears ifFirstStart, so the check below is false and only
                // one screen opens. Any other code except 6119140 falls back once, if ifFirstStart
                // and agreementAccepted are both true.
                if(code == 6119150){
                    MobclickAgent.onEvent(this@LoginActivity, "5")
                    return
                }else{
                    if(code == 6119152){
                        ifFirstStart = false
                        MobclickAgent.onEvent(this@LoginActivity, "7")
                        startActivity(Intent().setClass(this@LoginActivity, PhoneInputActivity::class.java))
                    }
                }
                if(code != 6119140 && ifFirstStart && agreementAccepted){
                    ifFirstStart = false
                    SecVerify.finishOAuthPage()
                    Toast.makeText(this@LoginActivity,"一键登录失败请使用验证码登录",Toast.LENGTH_SHORT).show()
                    MobclickAgent.onEvent(this@LoginActivity, "3")
                    // 开启下一个页面
                    startActivity(Intent().setClass(this@LoginActivity, PhoneInputActivity::class.java))
                }

            }

        }, object : GetTokenCallback {
            // Only a successful token reaches the server exchange; failures go to
            // showExceptionMsg.
            override fun onComplete(data: VerifyResult) {
                //此处拿到token去服务器换取需要的手机号
                tokenToPhone(data)

            }

            // Failures use the same one-shot fallback as pageCallback, guarded by ifFirstStart and
            // agreementAccepted.
            override fun onFailure(e: VerifyException) {
                showExceptionMsg(e)
            }

        })

    }

    /**
     * Sends the token, opToken and operator, along with the app signature MD5, to tech_login. The
     * reply goes through ApiResponseMapper before it is used.
     */
    private fun tokenToPhone(data: VerifyResult?){
        MobclickAgent.onEvent(this, "6")
        CommonProgressDialog.dismissProgressDialog()
        // With null data, only the analytics event and the progress dismissal happen.
        if (data != null) {
            Repository.restApi.tech_login(
                data.token,
                data.opToken,
                data.operator,
                DeviceHelper.getInstance(MobSDK.getContext()).signMD5
            ).map(ApiResponseMapper())
                .doOnSuccess {
                    // The mapped auth result is posted to Globals.auth before the routing in
                    // subscribeBy reads Globals.auth.value.
                    Globals.auth.postValue(it)
                }.doOnError {
                    // 获取系统振动服务
                    val vibrator: Vibrator? = ContextCompat.getSystemService(this, Vibrator::class.java)
                    // On a request error the device vibrates for 100 ms if it has a vibrator. The
                    // error still flows downstream.
                    vibrator?.let {
                        // 判断设备是否支持振动
                        if (it.hasVibrator()) {
                            // 设置振动持续时间为100毫秒
                            it.vibrate(100)
                        }
                    }

                }
                .withLoading(this)
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribeBy {
                    // One-shot per install: the key defaults to true, and once user_login_tag
                    // has succeeded after a login the key is set to false; a failed request is
                    // sent again at the next login.
                    if (PreferenceManager.getDefaultSharedPreferences(this)
                            .getBoolean(SharedPreferencesKeys.seekingAttention, true)
                    ) {
                        Repository.restApi.user_login_tag()
                            .subscribe {
                                PreferenceManager.getDefaultSharedPreferences(this)
                                    .edit(commit = true) {
                                        putBoolean(SharedPreferencesKeys.seekingAttention, false)
                                    }
                            }
                    }
                    // Routing runs only once per visit, and only when registerMode is NEW.
                    // Example: info complete but tags incomplete opens InitialUserTagActivity;
                    // both complete opens MainActivity, closes the SecVerify page and finishes
                    // this activity. Other modes do nothing here.
                    if(ifFirstStart) {
                        ifFirstStart = false
                        if(Globals.registerMode.value == RegisterMode.NEW){
                            Globals.auth.value?.let {
                                if (!it.baseInfo.isInfoCompleted) {
                                    startActivity<InitialUserInfoActivity>()
                                } else if (!it.baseInfo.isTagCompleted) {
                                    startActivity<InitialUserTagActivity>()
                                } else {
                                    // intent is this activity's own launch intent, re-targeted by
                                    // setClass, so any extras it holds go along to MainActivity.
                                    startActivity(intent.setClass(this, MainActivity::class.java))
                                    SecVerify.finishOAuthPage()
                                    finish()
                                }
                            }
                        }
                    }
                }
        }

    }
    /**
     * The user is back here after any child screen, so the progress dialog is cleared and
     * ifFirstStart is armed again. The next verify failure can then fall back to code login once
     * more.
     */
    override fun onResume() {
        super.onResume()
        CommonProgressDialog.dismissProgressDialog()
        if(ifFirstStart != true){
            ifFirstStart = true
        }
        if (defaultUi == 1 || defaultUi == 3) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    /**
     * Pairs with onResume: the same defaultUi values that lock portrait there switch back to
     * sensor orientation here.
     */
    override fun onPause() {
        super.onPause()
        if (defaultUi == 1 || defaultUi == 3) {
            requestedOrientation =
                ActivityInfo.SCREEN_ORIENTATION_SENSOR
        }
    }
    /**
     * Handles token failures. It always logs, and it falls back to code login only once per visit
     * and only after the user has agreed.
     */
    fun showExceptionMsg(e: VerifyException){
        Log.e(TAG, "verify failed", e)
        if(ifFirstStart && agreementAccepted){
            ifFirstStart = false
            SecVerify.finishOAuthPage()
            Toast.makeText(this@LoginActivity,"一键登录失败请使用验证码登录",Toast.LENGTH_SHORT).show()
            MobclickAgent.onEvent(this@LoginActivity, "3")
            // 开启下一个页面
            startActivity(Intent().setClass(this@LoginActivity, PhoneInputActivity::class.java))
        }
    }
    /**
     * Starts MainActivity with request code 1001. The success extra is true and the LoginResult is
     * attached when data is non-null; otherwise the extra is false. It then closes the
     * authorization page and the progress dialog.
     */
    private fun goResultActivity(data: LoginResult?) {
        val intent = Intent(this, MainActivity::class.java)
        if (data != null) {
            intent.putExtra("sec_verify_demo_verify_success", true)
            intent.putExtra("extras_demo_login_result", data)
        } else {
            intent.putExtra("sec_verify_demo_verify_success", false)

        }
        startActivityForResult(intent, 1001)

        SecVerify.finishOAuthPage()
        CommonProgressDialog.dismissProgressDialog()
    }
    private fun preVerify() {
        isPreVerifyDone = false
        // Sets the SDK timeout to 5000 and turns on debug mode before the pre-verify request
        // starts.
        SecVerify.setTimeOut(5000)
        SecVerify.setDebugMode(true)
        SecVerify.preVerify(object : PreVerifyCallback {
            override fun onComplete(data: Void?) {
                isPreVerifyDone = true
            }

            override fun onFailure(e: VerifyException?) {
                isPreVerifyDone = true
                // The cause's message is added only when it is non-empty. For example, a code and
                // message with a cause give three lines: error code, error message and details.
                // Without a cause, only the first two lines appear.
                val cause = e!!.cause
                val originalMsg = cause?.message
                if (devMode) {
                    Log.e(TAG, "preVerify failed", e)
                    val msg = "错误码: " + e.code + "\n" +
                            "错误信息: " + e.message
                    val separator = "\n"
                    val originalMsgTemp = "详细信息: "
                    val res =
                        if (!TextUtils.isEmpty(originalMsg)) msg + separator + originalMsgTemp + originalMsg else msg
                    Log.e(TAG, res)
                }

            }
        })
    }

    /**
     * Calls Display.getRealMetrics through reflection and compares the real height with the
     * reported height. Example: real 2340 against reported 2208 returns true. Only heights are
     * compared, so a bar on the side that leaves the heights equal returns false. Any exception
     * also returns false.
     */
    fun hasNavigationBar(context: Activity): Boolean {
        val wm = context.windowManager
        val d = wm.defaultDisplay
        val realDisplayMetrics = DisplayMetrics()
        return try {
            val displayCls = Class.forName("android.view.Display")
            val getRealMetrics = displayCls.getMethod(
                "getRealMetrics",
                DisplayMetrics::class.java
            )
            getRealMetrics.invoke(d, realDisplayMetrics)
            realDisplayMetrics.heightPixels != d.height
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }
    /**
     * Matches the EventBus registration in onCreate, so the activity gets no events after it is
     * destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }
    /**
     * The content of the MessageWrap is ignored. Any such event, delivered on the main thread,
     * closes the authorization page and finishes this activity.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGetMessage(message: MessageWrap){
        SecVerify.finishOAuthPage()
        finish()
    }

}
