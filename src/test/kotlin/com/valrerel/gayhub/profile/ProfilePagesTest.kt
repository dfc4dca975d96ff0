/*
 * Drives the profile screen's photo page under Robolectric against the shared stub backend, for
 * one's own grid and for another user's grid. Each test resets app state, signs in and launches a
 * profile route. It then switches the pager with page, which waits for the fragment to be resumed,
 * and acts on the grid's view holders. Finally it polls the adapter items and the backend store
 * until they match. Every store read is wrapped in synchronized(store), because the backend's
 * handlers change that same store.
 */
package com.valrerel.gayhub.profile

import com.valrerel.gayhub.newUser
import com.valrerel.gayhub.layOut
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.valrerel.gayhub.GayHubApp
import com.valrerel.gayhub.R
import com.valrerel.gayhub.Routes
import com.valrerel.gayhub.completeProfile
import com.valrerel.gayhub.resetAppState
import com.valrerel.gayhub.signIn
import com.valrerel.gayhub.tool.Globals
import com.valrerel.gayhub.ui.common.PagingFragment
import com.valrerel.gayhub.ui.profile.ImageListFragment
import com.valrerel.gayhub.ui.profile.ProfileActivity
import com.valrerel.gayhub.viewbinder.UploadImage
import com.valrerel.gayhub.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.backend.StoredImage
import stubs.backend.images
import java.io.File

/** The 照片 page (ImageListFragment) of a profile. */
@RunWith(RobolectricTestRunner::class)
class ProfilePagesTest {
    /**
     * profileBackend registers the profile handlers again, so a handler that another test class
     * replaced does not carry over into these tests.
     */
    private val backend = profileBackend()
    private val store = backend.store

    @Before
    fun setUp() = resetAppState()

    /**
     * Sets the pager to index, then polls until a fragment of type F is present and resumed. The
     * lateinit is assigned inside the poll, so it is read only after waitUntil has returned with a
     * match.
     */
    private inline fun <reified F : PagingFragment<*>> Activity.page(index: Int): F {
        view<ViewPager>(R.id.profilePager).currentItem = index
        lateinit var fragment: F
        waitUntil {
            (this as AppCompatActivity).supportFragmentManager.fragments.filterIsInstance<F>().firstOrNull()
                ?.also { fragment = it }?.isResumed == true
        }
        return fragment
    }

    /**
     * The grid is passed through layOut before it is returned, and callers then look up view
     * holders on it by adapter position.
     */
    private fun PagingFragment<*>.grid(): RecyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView)!!.layOut()

    @Test
    fun uploadThenDeleteAPhoto() {
        // Membership is off on this platform, so the photo actions need none.
        Globals.memberDisabled.value = true
        val uid = signIn { completeProfile() }.baseInfo.uid
        shadowOf(GayHubApp.instance).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        val activity = launch(ProfileActivity::class.java, Routes.myProfile).get()
        val photos = activity.page<ImageListFragment>(1)
        // With no photos yet, the own grid holds only the UploadImage tile, at position 0.
        waitUntil { photos.adapter.items == listOf(UploadImage) }

        photos.grid().findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Tapping the upload tile starts a content picker for a result. The test answers it with a
        // 2048-byte file in the cache dir, as if that file had been picked.
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        val picked = File(activity.cacheDir, "picked.png").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        waitUntil { photos.adapter.items.size == 2 }
        // The store must hold exactly one image for this uid, and single throws otherwise. The
        // grid should then list the upload tile first, followed by that image's URL.
        val url = synchronized(store) { store.images.single { it.uid == uid }.url }
        assertEquals(listOf(UploadImage, Uri.parse(url)), photos.adapter.items)

        // Position 1 is the uploaded photo. Its delete button opens a confirmation dialog, and the
        // dialog's positive button carries out the delete.
        photos.grid().findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.deleteButton)!!.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { photos.adapter.items == listOf(UploadImage) }
        // After the delete, the store must hold no image for this uid.
        assertEquals(emptyList<StoredImage>(), synchronized(store) { store.images.filter { it.uid == uid } })
    }

    @Test
    fun othersPhotosHaveNoUploadTileNorDelete() {
        signIn { completeProfile() }
        val other = newUser("阿明")
        // The photo goes straight into the store under the other user's uid, with an id from
        // nextId and a URL under the backend's base URL.
        synchronized(store) { store.images += StoredImage(store.nextId().toLong(), other.uid, backend.baseUrl + "p1.png") }
        val activity = launch(ProfileActivity::class.java, Routes.profile(other.uid)).get()
        val photos = activity.page<ImageListFragment>(1)
        // Another user's grid has no upload tile, so the stored photo sits alone at position 0.
        waitUntil { photos.adapter.items == listOf(Uri.parse(backend.baseUrl + "p1.png")) }
        val tile = photos.grid().findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals(null, tile.findViewById<View>(R.id.deleteButton))
        // A tap opens the photo viewer on this photo.
        tile.performClick()
        assertEquals("com.privifen.photoviewer.PhotoViewerActivity", shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
