// Stand-in for Mob SecVerify's token callback (com.mob.secverify.GetTokenCallback), a service not
// reachable here.
package com.mob.secverify

import com.mob.secverify.common.exception.VerifyException
import com.mob.secverify.datatype.VerifyResult

interface GetTokenCallback {
    fun onComplete(data: VerifyResult)

    fun onFailure(e: VerifyException)
}
