// Stand-in for Baidu location's settings (com.baidu.location.LocationClientOption), a service not
// reachable here. Only the settings the app makes; LocationClient reads those that a platform
// LocationManager can honour (mode, GPS, scan span, address).
package com.baidu.location

class LocationClientOption {
    enum class LocationMode {
        /** Network positioning only, no GPS. */
        Battery_Saving
    }

    var locationMode: LocationMode = LocationMode.Battery_Saving

    var isOpenGps: Boolean = false

    /** Real-time GPS fixes; GPS fixes follow the scan span here. */
    var isLocationNotify: Boolean = false

    internal var span: Int = 0
    internal var needAddress: Boolean = false

    /** Fixes are platform (WGS84) coordinates whatever the type named here. */
    fun setCoorType(coorType: String) {}

    /**
     * Under 1000 ms: one fix per start(); else fixes keep coming, at most one every scanSpan ms,
     * while started.
     */
    fun setScanSpan(scanSpan: Int) {
        span = scanSpan
    }

    fun setIsNeedAddress(isNeedAddress: Boolean) {
        needAddress = isNeedAddress
    }

    /** No location descriptions are made. */
    fun setIsNeedLocationDescribe(isNeedLocationDescribe: Boolean) {}

    /** No device direction is read. */
    fun setNeedDeviceDirect(needDeviceDirect: Boolean) {}

    /** There is no separate location process. */
    fun setIgnoreKillProcess(ignoreKillProcess: Boolean) {}

    /** No points of interest are looked up. */
    fun setIsNeedLocationPoiList(isNeedLocationPoiList: Boolean) {}

    /** There is no cache to fail. */
    fun SetIgnoreCacheException(ignoreCacheException: Boolean) {}

    /** No altitude is given. */
    fun setIsNeedAltitude(isNeedAltitude: Boolean) {}
}
