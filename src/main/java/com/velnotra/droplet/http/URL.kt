package com.velnotra.droplet.http

/**
 * Server addresses: the wallpaper JSON endpoint plus the thumbnail and full-size image folders,
 * each folder ending in a slash.
 */
enum class URL(val address: String)
{
    WALLPAPERS_JSON("https://wallpapers.example/apps/droplet/api/wallpapers.php"),
    IMAGE_THUMBNAIL("https://wallpapers.example/apps/droplet/images/thumbnail/"),
    IMAGE_FULLSIZE("https://wallpapers.example/apps/droplet/images/fullsize/")
}
