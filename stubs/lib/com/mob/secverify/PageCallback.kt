// Stand-in for Mob SecVerify's page callback (com.mob.secverify.PageCallback), a service not
// reachable here. Code 6119140 means the auth page opened.
package com.mob.secverify

interface PageCallback {
    fun pageCallback(code: Int, msg: String?)
}
