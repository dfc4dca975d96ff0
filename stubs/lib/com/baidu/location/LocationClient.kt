// Stand-in for Baidu location (com.baidu.location.LocationClient), a service not reachable here.
// It reads the platform LocationManager: start() delivers the newest last known location of the
// GPS, network and passive providers, then listens to the network provider (and GPS when the
// option opens it) for new fixes. With the address option each fix gets province, city and address
// from the platform Geocoder in Chinese, as Baidu gives them; without a Geocoder they stay null.
// Listeners are called on the main thread.
package com.baidu.location

import android.content.Context
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

class LocationClient(context: Context, private val option: LocationClientOption) {
    private val context: Context = context.applicationContext ?: context
    private val listeners = CopyOnWriteArrayList<BDAbstractLocationListener>()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val platformListener = LocationListener { onFix(it) }

    var isStarted: Boolean = false
        private set

    fun registerLocationListener(listener: BDAbstractLocationListener) {
        listeners.add(listener)
    }

    fun start() {
        if (isStarted) return
        isStarted = true
        val manager = context.getSystemService(LocationManager::class.java) ?: return
        val known = manager.allProviders
        val lastKnown = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER)
            .filter { it in known }
            .mapNotNull {
                try {
                    manager.getLastKnownLocation(it)
                } catch (e: SecurityException) {
                    null
                }
            }
            .maxByOrNull { it.time }

        val updates = mutableListOf(LocationManager.NETWORK_PROVIDER)
        if (option.isOpenGps) updates.add(LocationManager.GPS_PROVIDER)
        for (provider in updates.filter { it in known }) {
            try {
                manager.requestLocationUpdates(provider, option.span.coerceAtLeast(1000).toLong(), 0f, platformListener, Looper.getMainLooper())
            } catch (e: SecurityException) {
                Log.w(TAG, "no permission for $provider", e)
            }
        }
        if (lastKnown != null) onFix(lastKnown)
    }

    fun stop() {
        if (!isStarted) return
        isStarted = false
        context.getSystemService(LocationManager::class.java)?.removeUpdates(platformListener)
    }

    private fun onFix(location: Location) {
        if (!isStarted) return
        // A single fix per start when no scan span is set.
        if (option.span < 1000) context.getSystemService(LocationManager::class.java)?.removeUpdates(platformListener)
        if (!option.needAddress) {
            mainHandler.post { deliver(BDLocation(location.latitude, location.longitude, null, null, null)) }
            return
        }
        geocoder.execute {
            val address = try {
                if (Geocoder.isPresent()) {
                    @Suppress("DEPRECATION")
                    Geocoder(context, Locale.SIMPLIFIED_CHINESE).getFromLocation(location.latitude, location.longitude, 1)?.firstOrNull()
                } else null
            } catch (e: Exception) {
                Log.w(TAG, "geocoding failed", e)
                null
            }
            val fix = BDLocation(
                location.latitude,
                location.longitude,
                address?.adminArea,
                address?.locality ?: address?.subAdminArea,
                address?.getAddressLine(0)
            )
            mainHandler.post { deliver(fix) }
        }
    }

    private fun deliver(fix: BDLocation) {
        if (!isStarted) return
        for (listener in listeners) listener.onReceiveLocation(fix)
    }

    private companion object {
        const val TAG = "LocationClient"

        /** Geocoding may wait on the network, so it runs off the main thread, one fix at a time. */
        val geocoder = Executors.newSingleThreadExecutor { r -> Thread(r, "LocationClient-geocoder").apply { isDaemon = true } }
    }
}
