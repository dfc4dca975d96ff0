// Stand-in for Baidu location's fix (com.baidu.location.BDLocation), a service not reachable here:
// a platform location (WGS84 degrees) with the address the platform Geocoder gives for it, if any.
package com.baidu.location

class BDLocation(
    val latitude: Double,
    val longitude: Double,
    val province: String?,
    val city: String?,
    val addrStr: String?
)
