/*
 * Holds one wallpaper record that Gson fills from img_-prefixed JSON keys, and derives its image
 * addresses from the id.
 */
package com.velnotra.droplet.wallpaper

import com.google.gson.annotations.SerializedName
import com.velnotra.droplet.http.URL

data class WallpaperObject(
        @SerializedName("img_link")
        val id: String,
        @SerializedName("img_name")
        val title: String,
        @SerializedName("img_tags")
        val tags: String,
        @SerializedName("img_color")
        var color: String,
        @SerializedName("img_downloads")
        var downloads: Int,
        @SerializedName("img_saved")
        var saved: Int,
        @SerializedName("img_released")
        val available: Int
) {

    /**
     * Only exactly 1 means available; any other value gives false.
     */
    val isAvailable: Boolean
        get() = available == 1

    /**
     * Id abc gives the thumbnail base address plus abc.jpg.
     */
    val thumbnailURL: String get() = URL.IMAGE_THUMBNAIL.address + id + ".jpg"

    val imageURL: String get() = URL.IMAGE_FULLSIZE.address + id + ".jpg"
}
