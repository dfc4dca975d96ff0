/*
 * Each click reads the detail activity's current moment and opens a one-item menu. Delete needs a
 * second confirming dialog before the request is made. Report navigates to the report route with
 * the moment's id.
 */
package com.valrerel.gayhub.ui.moment

import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import com.uber.autodispose.android.lifecycle.autoDispose
import com.valrerel.gayhub.Routes
import com.valrerel.gayhub.data.Repository
import com.valrerel.gayhub.event.MomentDeletedEvent
import com.valrerel.gayhub.tool.ApiResponseMapper
import com.valrerel.gayhub.tool.RxBus
import com.valrerel.gayhub.tool.extension.subscribeBy
import com.valrerel.gayhub.tool.withLoading
import io.reactivex.android.schedulers.AndroidSchedulers
import me.drakeet.floo.Floo

/**
 * The detail's more menu: delete for the user's own moment, report for another's. Does nothing
 * until the moment has loaded.
 */
class MoreButtonClickListener(private val activity: MomentDetailActivity) : View.OnClickListener {

  override fun onClick(v: View) {
    val moment = activity.moment ?: return
    // A click does nothing while either the moment or its id is missing. The id is turned into a
    // string once and used for both delete and report.
    val did = moment.did?.toString() ?: return
    if (moment.isSelf()) {
      AlertDialog.Builder(activity)
        .setItems(arrayOf("删除")) { _, _ ->
          AlertDialog.Builder(activity)
            .setMessage("确定要删除这条动态？")
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok) { _, _ -> delete(did) }
            .show()
        }
        .show()
    } else {
      AlertDialog.Builder(activity)
        .setItems(arrayOf("举报")) { _, _ ->
          Floo.navigation(activity, Routes.report(null, did)).start()
        }
        .show()
    }
  }

  private fun delete(did: String) {
    // The call is tied to the activity's ON_DESTROY, so a response that arrives after the screen
    // is gone is dropped.
    Repository.restApi.del_dmc(did)
      .map(ApiResponseMapper())
      .withLoading(activity)
      .observeOn(AndroidSchedulers.mainThread())
      .autoDispose(activity, Lifecycle.Event.ON_DESTROY)
      .subscribeBy {
        // The event is posted before finish, so other screens learn of the deletion even as this
        // one closes. On failure the default onError runs and the screen stays open.
        RxBus.post(MomentDeletedEvent(did))
        activity.finish()
      }
  }
}
