// Stand-in for Mob SecVerify's auth page look (com.mob.secverify.datatype.UiSettings), a service
// not reachable here. The stand-in shows no auth page, so there is nothing to set.
package com.mob.secverify.datatype

class UiSettings
