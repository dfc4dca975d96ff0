// Stand-in for Mob SecVerify's landscape auth page look (com.mob.secverify.datatype.LandUiSettings),
// a service not reachable here. The stand-in shows no auth page, so there is nothing to set.
package com.mob.secverify.datatype

class LandUiSettings
