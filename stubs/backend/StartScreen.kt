// Run by StartLauncher (not part of the test run): launches the manifest's launcher activity under
// Robolectric against the backend that gayhub.api names, waits for the list and prints the screen.
package stubs.backend

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.valrerel.gayhub.GayHubApp
import com.valrerel.gayhub.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartScreen {

    @Test
    fun show() {
        val app = GayHubApp.instance
        val intent = checkNotNull(app.packageManager.getLaunchIntentForPackage(app.packageName)) { "no launcher activity" }
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.userList)
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end && list != null && visibleRows(list).none { it.isNotEmpty() }) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        shadowOf(Looper.getMainLooper()).idle()

        println("Screen: ${activity.javaClass.name}")
        println("Title: ${activity.findViewById<TextView>(R.id.titleText)?.text}")
        activity.findViewById<BottomNavigationView>(R.id.mainNavigation)?.let { navigation ->
            println("Selected tab: ${navigation.menu.findItem(navigation.selectedItemId)?.title}")
        }
        (activity as? FragmentActivity)?.supportFragmentManager?.fragments
            ?.filterIsInstance<DialogFragment>()?.filter { it.dialog?.isShowing == true }
            ?.forEach { dialog ->
                println("Dialog: ${dialog.dialog?.findViewById<TextView>(R.id.agreementTitle)?.text ?: dialog.javaClass.simpleName}")
            }
        println("List:")
        list?.let { visibleRows(it).filter { row -> row.isNotEmpty() }.forEach { row -> println("  $row") } }
    }
}

/** The texts each row of the list shows, in order (also read by the start tests). */
fun visibleRows(list: RecyclerView): List<String> =
    (0 until list.childCount).map { visibleTexts(list.getChildAt(it)).joinToString(" | ") }

private fun visibleTexts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
    view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
    else -> emptyList()
}
