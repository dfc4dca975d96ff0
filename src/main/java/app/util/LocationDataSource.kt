/*
 * Caches the latest Baidu location in a replay relay of size one and exposes it both as a nullable
 * snapshot and as an Observable. The LocationClient is configured once, and the listener
 * registered in init pushes every received fix into the relay. Before returning the relay,
 * observe() calls client.j() when client.f() is false. Each subscriber therefore first receives
 * the cached fix, if there is one.
 */
package app.util

import android.annotation.SuppressLint
import com.baidu.location.BDLocation
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import com.jakewharton.rxrelay2.ReplayRelay
import com.valrerel.gayhub.GayHubApp
import io.reactivex.Observable

object LocationDataSource {
  private val replayRelay = ReplayRelay.createWithSize<BDLocation>(1)
  /**
   * This is null until the first fix arrives.
   */
  val location: BDLocation?
    get() = replayRelay.value

  /**
   * This object holds the client for the life of the process, hence the lint suppression.
   */
  @SuppressLint("StaticFieldLeak")
  private val client = LocationClient(GayHubApp.getInstance(), LocationClientOption().apply {
    locationMode = LocationClientOption.LocationMode.Hight_Accuracy
    l(true)
    // Requests coordinates in Baidu's bd09ll latitude/longitude system.
    setCoorType("bd09ll")
    b(0)
    e(true)
    g(false)
    j(false)
    i(false)
    d(false)
    g(false)
    h(true)
    a(false)
    f(false)
  })

  fun observe(): Observable<BDLocation> {
    if (!client.f()) {
      client.j()
    }
    return replayRelay
  }

  init {
    client.a(object : g.b.c.b {
      override fun a(bdLocation: BDLocation) {
        replayRelay.accept(bdLocation)
        if (!replayRelay.Q()) {
          client.k()
        }
        t.a.b.a("onReceiveLocation: %s", bdLocation.t())
      }
    })
  }
}
