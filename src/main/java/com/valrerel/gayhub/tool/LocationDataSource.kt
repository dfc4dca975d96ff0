/*
 * Shares Baidu location fixes through a PublishRelay and runs the LocationClient only while
 * something listens. observe starts the client if needed and returns the relay. Each fix is pushed
 * to current subscribers, and the client is stopped after any fix that finds no subscribers left.
 */
package com.valrerel.gayhub.tool

import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import com.jakewharton.rxrelay2.PublishRelay
import com.valrerel.gayhub.GayHubApp
import io.reactivex.Observable
import timber.log.Timber

/**
 * 单次定位结果，防止不必要的定位
 */
object LocationDataSource {

    /**
     * PublishRelay keeps no value, so a subscriber only sees fixes that arrive after it
     * subscribes.
     */
    private val relay = PublishRelay.create<BDLocation>()
    private val client: LocationClient = LocationClient(
        GayHubApp.instance,
        LocationClientOption().apply {
            val option = this
            option.locationMode =
                LocationClientOption.LocationMode.Battery_Saving //设置定位模式
            option.isOpenGps = false //设置是否使用gps
            option.setCoorType("bd09ll") //设置返回经纬度坐标类型
            option.setScanSpan(3000) //设置发起定位请求的间隔，单位ms
            option.setIsNeedAddress(true) //设置是否需要地址信息
            option.setIsNeedLocationDescribe(false) //设置是否需要地址描述
            option.setNeedDeviceDirect(false) //设置是否需要设备方向结果
            option.isLocationNotify = false //设置是否当GPS有效时按照1S/1次频率输出GPS结果
            option.setIgnoreKillProcess(true) //stop时不杀死定位进程
            option.setIsNeedLocationDescribe(false) //设置是否需要位置语义化结果
            option.setIsNeedLocationPoiList(false) //设置是否需要POI结果
            option.SetIgnoreCacheException(true)
            option.setIsNeedAltitude(false) //设置定位时是否需要海拔信息
        }
    )

    init {
        client.registerLocationListener(object : BDAbstractLocationListener() {
            override fun onReceiveLocation(bdLocation: BDLocation) {
                // Emitting before the observer check matters. A subscriber that disposes after its
                // first value, for example with take(1), is already gone by the check, so the
                // client stops after that single fix.
                relay.accept(bdLocation)
                // 没有订阅者时停止定位
                if (!relay.hasObservers()) {
                    client.stop()
                }
                Timber.d("onReceiveLocation: %s", bdLocation.addrStr)
            }
        })
    }

    fun observe(): Observable<BDLocation> {
        // The client starts here, not on subscription, so a fix that arrives before anyone
        // subscribes is dropped and stops the client again.
        if (!client.isStarted) client.start()
        return relay
    }
}
