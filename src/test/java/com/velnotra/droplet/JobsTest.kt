/*
 * Runs the whole app under Robolectric against the local wallpaper server and checks what a user
 * sees and what reaches the server: the list loaded at start, the grid and its search,
 * pull-to-refresh, the saved tab, and the wallpaper screen's like, crop, set and save actions.
 * Each test starts the app with AppRun.launch, which fills StoredData.WALLPAPER_OBJECTS from the
 * server, and waits with AppRun.idleUntil for whatever arrives asynchronously. Server-side counts
 * are read fresh with serverSaved, not from StoredData, so a test can tell a local change from one
 * the server recorded. The titles and counts expected below follow from the server's data file.
 */
package com.velnotra.droplet

import android.Manifest
import android.graphics.Color
import android.graphics.drawable.Animatable
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.pixplicity.easyprefs.library.Prefs
import com.velnotra.droplet.data.StoredData
import com.velnotra.droplet.font.Font
import com.velnotra.droplet.http.API
import com.velnotra.droplet.http.URL
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowView
import stubs.device.ShadowWallpaperManager
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class JobsTest {

    /**
     * Clears state held outside any activity, so that each test starts with no search and no
     * injected wallpaper failure, whatever an earlier test left behind.
     */
    @Before
    fun reset() {
        StoredData.searchParam = ""
        ShadowWallpaperManager.failure = null
    }

    /** img_saved of a wallpaper in the list that the server serves now. */
    private fun serverSaved(id: String): Int {
        // Fully qualified because the app's own URL class is imported under the same name.
        val connection = java.net.URL(URL.WALLPAPERS_JSON.address).openConnection()
        // With doOutput set and an empty body written, HttpURLConnection sends a POST rather than
        // a GET.
        connection.doOutput = true
        connection.getOutputStream().close()
        val list = JSONArray(connection.getInputStream().bufferedReader().readText())
        // first throws when no entry has that img_link, so an unknown id fails the test instead of
        // giving a count.
        return (0 until list.length()).map { list.getJSONObject(it) }.first { it.getString("img_link") == id }.getInt("img_saved")
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    /**
     * Only VISIBLE counts as shown; INVISIBLE and GONE both give false.
     */
    private fun visible(view: View, id: Int) = view.findViewById<View>(id).visibility == View.VISIBLE

    /**
     * The resource id that the drawable was inflated from, so icons can be compared by resource
     * instead of by pixels.
     */
    private fun drawableRes(view: ImageView) = shadowOf(view.drawable).createdFromResId

    /** Opens the first wallpaper as a broken link leaves it: the server has none of its images. */
    private fun openBroken(): WallpaperActivity {
        val main = AppRun.launch().get()
        // The server has no image under this id and answers 404, so neither the thumbnail nor the
        // full image ever loads.
        StoredData.WALLPAPER_OBJECTS[0] = StoredData.WALLPAPER_OBJECTS[0].copy(id = "removed")
        // Filtering by the changed wallpaper's title makes the grid bind its cards from the
        // altered list, so position 0 holds the copy. AppRun.open then waits for that card's
        // progress bar to be GONE, so it returns only if the app hides the spinner when a load
        // fails; otherwise idleUntil times out.
        AppRun.searchView(main)!!.setQuery(StoredData.WALLPAPER_OBJECTS[0].title, false)
        return AppRun.open(main, 0)
    }

    /**
     * Returns whichever dialog is the latest and still showing, so a caller that expects a new
     * dialog must dismiss the previous one first.
     */
    private fun latestDialogTexts() =
        AppRun.texts(AppRun.idleUntil { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }.window!!.decorView)

    @Test
    fun startLoadsTheServerListAndOpensMain() {
        AppRun.launch()
        // Compares ids in order, so the app must keep the order that the server gives, which is
        // the data file's order.
        assertEquals(AppRun.serverIds, StoredData.WALLPAPER_OBJECTS.map { it.id })
    }

    @Test
    fun browseShowsTwoColumnCardsColouredByWallpaper() {
        val main = AppRun.launch().get()
        assertEquals(main.getString(R.string.title_wallpapers), main.supportActionBar?.subtitle)
        assertNotNull(AppRun.searchView(main))
        // The bottom navigation has exactly two tabs: wallpapers and saved.
        assertEquals(2, main.findViewById<BottomNavigationView>(R.id.nav_view).menu.size())
        val grid = AppRun.grid(main)
        assertEquals(2, (grid.layoutManager as GridLayoutManager).spanCount)
        // Every wallpaper in the data file gets a card while no search is set.
        assertEquals(AppRun.serverIds.size, grid.adapter?.itemCount)
        // A dark card (#1B5E20) gets white text, a light one (#FFCC80) dark text.
        for ((position, textColor) in listOf(0 to R.color.colorWhite, 1 to R.color.colorDarkGrey)) {
            val card = AppRun.loadedCard(main, position)
            val wallpaper = StoredData.WALLPAPER_OBJECTS[position]
            val title = card.findViewById<TextView>(R.id.textView)
            assertEquals(wallpaper.title, title.text.toString())
            // assertSame, so Font.getFont must hand back the same Typeface instance each time, not
            // just an equal one.
            assertSame(Font.getFont(main), title.typeface)
            assertEquals(ContextCompat.getColor(main, textColor), title.currentTextColor)
            assertEquals(Color.parseColor(wallpaper.color), (card as CardView).cardBackgroundColor.defaultColor)
            assertNotNull(card.findViewById<ImageView>(R.id.imageView_thumbnail).drawable)
        }
    }

    @Test
    fun searchKeepsTitleOrTagMatchesAndShowsBanner() {
        val main = AppRun.launch().get()
        // The search banner and the no-results text are siblings of the swipe container, so they
        // are looked up from its parent.
        val root = main.findViewById<View>(R.id.swipeContainer).parent as View
        val search = AppRun.searchView(main)!!
        fun type(query: String): Int {
            // The query is not submitted: filtering must follow the text as it is typed. idleUntil
            // { true } runs the looper for one 50 ms step, enough for the grid to be rebuilt.
            search.setQuery(query, false)
            AppRun.idleUntil { true }
            return AppRun.grid(main).adapter!!.itemCount
        }
        fun shown() = AppRun.titles(AppRun.grid(main))
        assertEquals(2, type("night"))
        assertEquals(listOf("Aurora Peaks", "City Lights"), shown()) // by tags
        assertTrue(visible(root, R.id.linearLayout_searchParam))
        // The banner repeats the query through the text_showingSearchParam format.
        assertEquals(main.getString(R.string.text_showingSearchParam, "night"), text(root, R.id.textView_searchParameter))
        assertFalse(visible(root, R.id.textView_resultsInfo))
        assertEquals(1, type("Ocean"))
        assertEquals(listOf("Deep Ocean"), shown()) // by title alone
        assertEquals(0, type("volcano"))
        assertTrue(visible(root, R.id.textView_resultsInfo))
        // Clearing the query restores the full list and hides both the banner and the no-results
        // text.
        assertEquals(AppRun.serverIds.size, type(""))
        assertFalse(visible(root, R.id.linearLayout_searchParam))
        assertFalse(visible(root, R.id.textView_resultsInfo))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun pullToRefreshReloadsFromServerAndKeepsSearch() {
        // The spinner's animation ends, and calls the listener, as the device draws frames.
        ShadowView.setUseRealDrawTraversals(true)
        val app = AppRun.launch()
        val main = app.get()
        // The search is set before the refresh, so the two cards expected afterwards show that the
        // reload kept the filter.
        AppRun.searchView(main)!!.setQuery("night", false)
        val before = serverSaved("city_lights")
        // The count is raised on the server only; StoredData still holds the old value until a
        // reload. The poll waits for the asynchronous request to land.
        API.makeRequest(main.getString(R.string.http_increase_saved), "city_lights")
        AppRun.idleUntil { serverSaved("city_lights").takeIf { it == before + 1 } }
        // A reload installs a new adapter, so the old one is kept to tell when it has happened.
        val oldAdapter = AppRun.grid(main).adapter
        val swipe = main.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)
        fun pull() {
            val time = SystemClock.uptimeMillis()
            // Every event shares one down time, and the 390 px drag down from the top is meant to
            // go past the refresh trigger so that the release starts a refresh.
            for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 40f, MotionEvent.ACTION_MOVE to 400f, MotionEvent.ACTION_UP to 400f)) {
                swipe.dispatchTouchEvent(MotionEvent.obtain(time, time, action, 100f, y, 0))
            }
        }
        pull()
        // Waiting on both the new adapter and the end of refreshing makes sure the list and the
        // spinner have both settled.
        AppRun.idleUntil { AppRun.grid(main).adapter.takeIf { it !== oldAdapter && !swipe.isRefreshing } }
        // The reloaded list carries the server's new count, so the refresh really fetched from the
        // server.
        assertEquals(before + 1, StoredData.WALLPAPER_OBJECTS.first { it.id == "city_lights" }.saved)
        assertEquals(2, AppRun.grid(main).adapter?.itemCount)

        // Pulled again, and the app closed before the list comes back.
        val first = StoredData.WALLPAPER_OBJECTS.first()
        pull()
        // The spinner starts as the reload does.
        val spinner = (0 until swipe.childCount).map { swipe.getChildAt(it) }.filterIsInstance<ImageView>().single().drawable as Animatable
        // Runs one main-thread task at a time instead of idling, so the spinner is caught while
        // the reload is still in flight.
        while (swipe.isRefreshing && !spinner.isRunning) shadowOf(Looper.getMainLooper()).runOneTask()
        assertTrue(spinner.isRunning)
        // The activity is destroyed while the reload is pending; the wait below then expects the
        // reload to still finish and replace the shared list without its screen.
        app.pause().stop().destroy()
        AppRun.idleUntil { StoredData.WALLPAPER_OBJECTS.firstOrNull()?.takeIf { it !== first } }
        // Restores Robolectric's default of skipping real draw traversals for the tests that
        // follow.
        ShadowView.setUseRealDrawTraversals(false)
    }

    @Test
    fun savedTabShowsLikedWallpapersInListOrder() {
        val app = AppRun.launch()
        val main = app.get()
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_saved
        AppRun.idleUntil { true }
        assertEquals(main.getString(R.string.title_saved), main.supportActionBar?.subtitle)
        // The saved tab's menu has no search item.
        assertNull(AppRun.searchView(main))
        val saved = main.findViewById<RecyclerView>(R.id.savedWallpaperRecyclerView)
        assertEquals(0, saved.adapter?.itemCount)
        assertEquals(main.getString(R.string.text_noSavedObjects), text(main.window.decorView, R.id.textView_saved))
        // Liked on the wallpaper screen, then back to the tab.
        StoredData.saveLike("deep_ocean", true)
        StoredData.saveLike("aurora_peaks", true)
        app.pause().resume()
        AppRun.idleUntil { true }
        // Liked in the other order, yet shown in list order, so the tab follows WALLPAPER_OBJECTS
        // and not the order of the likes.
        assertEquals(listOf("Aurora Peaks", "Deep Ocean"), AppRun.titles(saved))
        assertFalse(visible(main.window.decorView, R.id.textView_saved))
    }

    @Test
    fun openingAWallpaperShowsItsScreen() {
        val main = AppRun.launch().get()
        // Liked before the screen opens, so the heart expected below is the filled icon.
        StoredData.saveLike("deep_ocean", true)
        val screen = AppRun.open(main, 2)
        val wallpaper = StoredData.WALLPAPER_OBJECTS[2]
        // assertSame: the screen must receive the very object from the shared list, not a copy.
        assertSame(wallpaper, screen.wallpaper)
        assertEquals(wallpaper.title, screen.supportActionBar?.title)
        assertEquals("${wallpaper.downloads}", text(screen.window.decorView, R.id.textView_downloads))
        assertEquals("${wallpaper.saved}", text(screen.window.decorView, R.id.textView_favorites))
        assertNotNull(screen.findViewById<ImageView>(R.id.imageView_background).drawable)
        assertNotNull(screen.findViewById<ImageView>(R.id.imageView).drawable)
        assertEquals(R.drawable.icon_fav, drawableRes(screen.findViewById(R.id.imageView_heart)))
        // Crop is the default while no preference has been stored.
        assertEquals(ImageView.ScaleType.CENTER_CROP, screen.findViewById<ImageView>(R.id.imageView).scaleType)

        // Tapped before its thumbnail came, and its image never comes: the spinners still stop.
        assertNull(openBroken().findViewById<ImageView>(R.id.imageView).drawable)
    }

    @Test
    fun likeCountsOnServerAndUnlikeOnlyLocally() {
        val screen = AppRun.open(AppRun.launch().get(), 0)
        val heart = screen.findViewById<ImageView>(R.id.imageView_heart)
        val saved = screen.wallpaper.saved
        val onServer = serverSaved(screen.wallpaper.id)
        heart.performClick()
        // Polls until the heart is enabled again before the like's effects are checked.
        AppRun.idleUntil { heart.takeIf { it.isEnabled } }
        assertTrue(StoredData.hasLikedWallpaper(screen.wallpaper.id))
        assertEquals("${saved + 1}", text(screen.window.decorView, R.id.textView_favorites))
        assertEquals(R.drawable.icon_fav, drawableRes(heart))
        // A like also raises the count on the server, asynchronously, hence the poll.
        AppRun.idleUntil { serverSaved(screen.wallpaper.id).takeIf { it == onServer + 1 } }

        heart.performClick()
        AppRun.idleUntil { heart.takeIf { it.isEnabled } }
        assertFalse(StoredData.hasLikedWallpaper(screen.wallpaper.id))
        assertEquals("$saved", text(screen.window.decorView, R.id.textView_favorites))
        assertEquals(R.drawable.icon_fav_border, drawableRes(heart))
        // Unliking only lowers the local count: the server keeps the earlier increase.
        assertEquals(onServer + 1, serverSaved(screen.wallpaper.id))
    }

    @Test
    fun cropOrFitIsKeptForTheNextWallpaper() {
        val main = AppRun.launch().get()
        val first = AppRun.open(main, 0)
        first.findViewById<View>(R.id.imageView_resize).performClick()
        assertEquals(ImageView.ScaleType.FIT_CENTER, first.findViewById<ImageView>(R.id.imageView).scaleType)
        // The choice is stored under PreferredCenterCrop, which a newly opened screen reads back.
        assertFalse(Prefs.getBoolean("PreferredCenterCrop", true))
        val next = AppRun.open(main, 1)
        assertEquals(ImageView.ScaleType.FIT_CENTER, next.findViewById<ImageView>(R.id.imageView).scaleType)
    }

    @Test
    fun setAsWallpaperSetsBothScreensOrShowsTheError() {
        val screen = AppRun.open(AppRun.launch().get(), 1)
        val downloads = screen.wallpaper.downloads
        val onServer = serverSaved(screen.wallpaper.id)
        screen.findViewById<View>(R.id.btn_sc_setwallpaper).performClick()
        var dialog = AppRun.idleUntil { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }
        assertTrue(AppRun.texts(dialog.window!!.decorView).contains("Wallpaper set!"))
        // The stub records the bitmap for each screen flag; assertSame on both shows that the
        // loaded full-size bitmap itself was set on the home and lock screens.
        assertSame(screen.fullsizeWallpaper, ShadowWallpaperManager.homeBitmap)
        assertSame(screen.fullsizeWallpaper, ShadowWallpaperManager.lockBitmap)
        assertEquals("${downloads + 1}", text(screen.window.decorView, R.id.textView_downloads))
        // Setting a wallpaper raises the local downloads count and, on the server, img_saved, the
        // only count that the server can raise.
        AppRun.idleUntil { serverSaved(screen.wallpaper.id).takeIf { it == onServer + 1 } }

        // Dismissed so that the wait below cannot return this dialog again.
        dialog.dismiss()
        // The stub throws this on its next setBitmap call only, then clears it.
        ShadowWallpaperManager.failure = IOException("device refused")
        screen.findViewById<View>(R.id.btn_sc_setwallpaper).performClick()
        dialog = AppRun.idleUntil { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }
        assertTrue(AppRun.texts(dialog.window!!.decorView).contains("Something went wrong..."))

        // Before the full image has loaded.
        dialog.dismiss()
        ShadowWallpaperManager.failure = null
        openBroken().findViewById<View>(R.id.btn_sc_setwallpaper).performClick()
        assertTrue(latestDialogTexts().contains("Something went wrong..."))
    }

    @Test
    fun saveToDeviceWritesAJpegOnlyWithPermission() {
        val screen = AppRun.open(AppRun.launch().get(), 3)
        val resolver = shadowOf(screen.applicationContext.contentResolver)
        // While the permission is denied, the stub permission check shows the app's denied message
        // in a dialog and calls no save.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        screen.findViewById<View>(R.id.btn_sc_savetodevice).performClick()
        assertTrue(resolver.insertStatements.isEmpty())
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.contains("reject permission"))

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        screen.findViewById<View>(R.id.btn_sc_savetodevice).performClick()
        // single() requires exactly one MediaStore insert for one tap.
        val insert = resolver.insertStatements.single()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.uri)
        assertEquals(screen.wallpaper.title, insert.contentValues.getAsString(MediaStore.Images.Media.DISPLAY_NAME))
        assertEquals("image/jpeg", insert.contentValues.getAsString(MediaStore.Images.Media.MIME_TYPE))

        // Before the full image has loaded.
        openBroken().findViewById<View>(R.id.btn_sc_savetodevice).performClick()
        assertTrue(latestDialogTexts().contains("Something went wrong..."))
    }

    @Test
    fun upAndBackCloseTheWallpaperScreen() {
        val main = AppRun.launch().get()
        val up = AppRun.open(main, 0)
        shadowOf(up).clickMenuItem(android.R.id.home)
        assertTrue(up.isFinishing)
        val back = AppRun.open(main, 0)
        back.onBackPressed()
        assertTrue(back.isFinishing)
    }
}
