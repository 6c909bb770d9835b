// Stand-in for the device's wallpaper service under Robolectric, whose own WallpaperManager shadow
// can't load on SDK 35. Listed in src/test/resources/robolectric.properties. It keeps the bitmap
// set for each screen; a test may make the next set fail as a device can.
package stubs.device

import android.app.WallpaperManager
import android.graphics.Bitmap
import android.graphics.Rect
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.IOException

@Implements(WallpaperManager::class)
class ShadowWallpaperManager {

    /**
     * The crop hint and the backup flag go unused here, unlike on a device.
     */
    @Implementation
    fun setBitmap(fullImage: Bitmap, visibleCropHint: Rect?, allowBackup: Boolean, which: Int): Int {
        failure?.let { failure = null; throw it }
        if (which and WallpaperManager.FLAG_SYSTEM != 0) homeBitmap = fullImage
        if (which and WallpaperManager.FLAG_LOCK != 0) lockBitmap = fullImage
        return ++wallpaperId
    }

    companion object {
        var homeBitmap: Bitmap? = null
        var lockBitmap: Bitmap? = null
        var failure: IOException? = null
        private var wallpaperId = 0
    }
}
