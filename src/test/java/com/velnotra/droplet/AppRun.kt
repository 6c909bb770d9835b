package com.velnotra.droplet

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.SearchView
import android.widget.TextView
import androidx.appcompat.widget.ActionMenuView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.time.Duration

/** Runs the app as a user starts it, against the wallpaper server replacement in stubs/server. */
object AppRun {

    /** Ids of the server's wallpapers, in the order that its data file gives them. */
    val serverIds: List<String> =
        File("stubs/server/wallpapers.tsv").readLines().drop(1).filter { it.isNotBlank() }.map { it.substringBefore('\t') }

    /** Runs the main looper, as the device would, until [value] gives something. */
    fun <T> idleUntil(seconds: Long = 30, value: () -> T?): T {
        // Wall-clock deadline: seconds = 30 gives 30,000 ms from now, however far the looper's own
        // clock has moved.
        val end = System.currentTimeMillis() + seconds * 1000
        while (true) {
            // Moves the main looper's clock 50 ms ahead and runs what falls due, so delayed posts
            // run too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            value()?.let { return it }
            // Checked after value(), so a value ready at the deadline still returns. Past it,
            // check throws IllegalStateException.
            check(System.currentTimeMillis() < end) { "timed out" }
            // Real time for work on other threads to move on between rounds.
            Thread.sleep(20)
        }
    }

    /** The launcher's start: SplashActivity loads the list, then opens MainActivity. */
    fun launch(): ActivityController<MainActivity> {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // nextStartedActivity is null until SplashActivity starts an activity, and it hands out
        // each intent only once.
        val intent = idleUntil { shadowOf(splash).nextStartedActivity }
        check(intent.component?.className == MainActivity::class.java.name && splash.isFinishing)
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        shadowOf(Looper.getMainLooper()).idle()
        return main
    }

    /** The grid's card at [position], once its thumbnail has loaded. */
    fun loadedCard(main: MainActivity, position: Int): View = idleUntil {
        // Null until the grid has laid out that position, so the position must be one the grid
        // shows.
        grid(main).findViewHolderForAdapterPosition(position)?.itemView
            ?.takeIf { it.findViewById<View>(R.id.progressBar).visibility == View.GONE }
    }

    /** Taps the grid's card at [position] once its thumbnail has loaded, and opens what it starts. */
    fun open(main: MainActivity, position: Int): WallpaperActivity {
        loadedCard(main, position).performClick()
        val screen = Robolectric.buildActivity(WallpaperActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        idleUntil { screen.findViewById<View>(R.id.progressBar).takeIf { it.visibility == View.GONE } }
        return screen
    }

    fun grid(main: MainActivity): RecyclerView = main.findViewById(R.id.wallpaperRecyclerView)

    /** The SearchView that the action bar's menu holds, or null when the menu has no search item. */
    fun searchView(main: MainActivity): SearchView? =
        views(main.window.decorView).filterIsInstance<ActionMenuView>().firstOrNull()
            ?.menu?.findItem(R.id.search)?.actionView as SearchView?

    fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    fun texts(view: View): List<String> = views(view).filterIsInstance<TextView>().map { it.text.toString() }

    /** The wallpaper titles that a grid shows. */
    fun titles(grid: RecyclerView): List<String> =
        views(grid).filter { it.id == R.id.textView }.map { (it as TextView).text.toString() }
}
