/*
 * Process-wide state in one companion object: the loaded wallpaper list, the current selection,
 * the search text and the thumbnail, plus per-wallpaper like flags kept in Prefs.
 */
package com.velnotra.droplet.data

import android.graphics.Bitmap
import com.pixplicity.easyprefs.library.Prefs
import com.velnotra.droplet.ui.dashboard.DashboardFragment
import com.velnotra.droplet.wallpaper.WallpaperObject

class StoredData {
    companion object {
        var searchParam = ""
        var dashboardFragment : DashboardFragment? = null
        /**
         * API.loadWallpapers clears and refills this same list instance in place.
         */
        val WALLPAPER_OBJECTS : MutableList<WallpaperObject> =
            ArrayList()
        var currentWallpaperObject : WallpaperObject? = null
        var thumbnailBitmap : Bitmap? = null

        fun hasLikedWallpaper(id: String): Boolean
        {
            // The key is "liked_" plus the id, and an id that was never saved reads as false.
            return Prefs.getBoolean("liked_${id}", false)
        }

        fun saveLike(id: String, liked: Boolean)
        {
            Prefs.putBoolean("liked_${id}", liked)
        }
    }
}
