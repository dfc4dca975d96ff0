// Stand-in for Baidu location's listener (com.baidu.location.BDAbstractLocationListener), a
// service not reachable here.
package com.baidu.location

abstract class BDAbstractLocationListener {
    /** Called on the main thread for each fix. */
    abstract fun onReceiveLocation(bdLocation: BDLocation)
}
