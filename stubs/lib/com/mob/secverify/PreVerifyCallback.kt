// Stand-in for Mob SecVerify's pre-verification callback (com.mob.secverify.PreVerifyCallback), a
// service not reachable here.
package com.mob.secverify

import com.mob.secverify.common.exception.VerifyException

interface PreVerifyCallback {
    fun onComplete(data: Void?)

    fun onFailure(e: VerifyException?)
}
