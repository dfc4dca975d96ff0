package com.valrerel.gayhub.java

/**
 * Called by AgreementDialog after the user agrees.
 */
interface LoginInterFace {
    fun onClick()
}
