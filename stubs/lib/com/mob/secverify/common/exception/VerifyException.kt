// Stand-in for Mob SecVerify's error (com.mob.secverify.common.exception.VerifyException), a
// service not reachable here.
package com.mob.secverify.common.exception

class VerifyException(val code: Int, message: String, cause: Throwable? = null) : Exception(message, cause)
