// Stand-in for Mob SecVerify's auth page events (com.mob.secverify.OAuthPageEventCallback), a
// service not reachable here. SecVerify reports the page's opening, login click and closing
// through the handlers set here.
package com.mob.secverify

interface OAuthPageEventCallback {
    fun initCallback(callback: OAuthPageEventResultCallback)

    interface PageOpenedCallback {
        fun handle()
    }

    interface LoginBtnClickedCallback {
        fun handle()
    }

    interface AgreementPageClosedCallback {
        fun handle()
    }

    interface AgreementClickedCallback {
        fun handle()
    }

    interface CusAgreement1ClickedCallback {
        fun handle()
    }

    interface CusAgreement2ClickedCallback {
        fun handle()
    }

    interface CheckboxStatusChangedCallback {
        fun handle(checked: Boolean)
    }

    interface PageClosedCallback {
        fun handle()
    }

    class OAuthPageEventResultCallback {
        internal var pageOpened: PageOpenedCallback? = null
        internal var loginBtnClicked: LoginBtnClickedCallback? = null
        internal var pageClosed: PageClosedCallback? = null

        fun pageOpenCallback(callback: PageOpenedCallback) {
            pageOpened = callback
        }

        fun loginBtnClickedCallback(callback: LoginBtnClickedCallback) {
            loginBtnClicked = callback
        }

        /** The stand-in shows no agreement page. */
        fun agreementPageClosedCallback(callback: AgreementPageClosedCallback) {}

        /** The stand-in shows no agreement page. */
        fun agreementPageOpenedCallback(callback: AgreementClickedCallback) {}

        /** The stand-in shows no custom agreements. */
        fun cusAgreement1ClickedCallback(callback: CusAgreement1ClickedCallback) {}

        /** The stand-in shows no custom agreements. */
        fun cusAgreement2ClickedCallback(callback: CusAgreement2ClickedCallback) {}

        /** The stand-in shows no agreement check box. */
        fun checkboxStatusChangedCallback(callback: CheckboxStatusChangedCallback) {}

        fun pageCloseCallback(callback: PageClosedCallback) {
            pageClosed = callback
        }
    }
}
