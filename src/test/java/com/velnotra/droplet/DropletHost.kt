package com.velnotra.droplet

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start here, where Robolectric is its host: launches SplashActivity as a launcher
 * does, lets it load the wallpapers from the server and open MainActivity, prints the titles
 * that the grid shows and saves the screen as target/droplet.png. README: how to run it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
class DropletHost {

    @Test
    fun start() {
        val main = AppRun.launch().get()
        val cards = AppRun.idleUntil {
            // Only cards the grid has laid out count. While there are none it keeps waiting, so an
            // empty list ends in a timeout.
            val shown = AppRun.views(AppRun.grid(main)).filter { it.id == R.id.cardView_background }
            shown.takeIf { it.isNotEmpty() && it.all { card -> card.findViewById<ProgressBar>(R.id.progressBar).visibility == View.GONE } }
        }
        cards.forEach { println("Droplet shows: " + it.findViewById<TextView>(R.id.textView).text) }

        val screen = main.window.decorView
        // w411dp at xhdpi, 2 px per dp, gives a screen 822 px wide.
        val picture = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(picture))
        // PNG ignores the quality of 100. target/ must already exist.
        File("target/droplet.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Droplet screen saved: target/droplet.png")
    }
}
