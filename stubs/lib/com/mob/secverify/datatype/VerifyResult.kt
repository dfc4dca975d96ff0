// Stand-in for Mob SecVerify's result (com.mob.secverify.datatype.VerifyResult), a service not
// reachable here: the tokens the app sends to its backend's mob_tech_login.
package com.mob.secverify.datatype

class VerifyResult(val opToken: String, val token: String, val operator: String)
