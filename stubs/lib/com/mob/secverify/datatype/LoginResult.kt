// Stand-in for Mob SecVerify's login result (com.mob.secverify.datatype.LoginResult), a service
// not reachable here. The app only passes it in an Intent extra.
package com.mob.secverify.datatype

import java.io.Serializable

class LoginResult : Serializable
