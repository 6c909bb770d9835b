/*
 * Sends HTTP POST requests on new threads and parses the wallpaper JSON into StoredData's shared
 * list. loadWallpapers uses stringFromURL, which retries until it gets a response, then rebuilds
 * the list and calls back. makeRequest sends one POST with an id and only logs the result.
 */
package com.velnotra.droplet.http

import android.os.Handler
import android.util.Log
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import com.pixplicity.easyprefs.library.Prefs
import com.velnotra.droplet.data.StoredData
import com.velnotra.droplet.wallpaper.WallpaperObject
import org.json.JSONArray

class API {
    companion object {
        fun stringFromURL(url: String, returnData: (String) -> Unit) {
            Thread(Runnable
            {
                // The request is joined at the end, so this worker thread waits until the response
                // has been handled.
                url.httpPost().responseString { _, _, result ->
                    when (result) {
                        is Result.Failure -> {
                            Log.d("API", "FAILED... RETRY 250MS")
                            // There is no attempt limit: the same POST repeats every 250 ms until
                            // it succeeds, so returnData runs only on a success.
                            Handler().postDelayed({ stringFromURL(url, returnData) }, 250)
                        }
                        is Result.Success -> {
                            Log.d("API", "SUCCESS: ${url}")
                            returnData(result.get())
                        }
                    }
                }.join()
            }).start()
        }

        fun makeRequest(url: String, id: String) {
            Thread(Runnable
            {
                val params = listOf("id" to id)
                // The id is sent as the only form parameter, and a failure is logged but not
                // retried.
                url.httpPost(params).responseString { _, _, result ->
                    when (result) {
                        is Result.Failure -> {
                            Log.d("API", "FAILED...")
                        }
                        is Result.Success -> {
                            Log.d("API", "REQUEST SUCCESS: ${url}")
                        }
                    }
                }.join()
            }).start()
        }

        fun loadWallpapers(wallpapersLoaded: () -> Unit) {
            val likedWallpapers = Prefs.getStringSet("hasLiked", mutableSetOf<String>())

            API.stringFromURL(URL.WALLPAPERS_JSON.address) { result ->
                StoredData.WALLPAPER_OBJECTS.clear()

                // The list is already cleared at this point, so a JSON parse error leaves it
                // empty.
                val jsonArray = JSONArray(result)

                for (i in 0 until jsonArray.length()) {
                    val obj = jsonArray.get(i)
                    val wallpaperObj = Gson().fromJson(obj.toString(), WallpaperObject::class.java)

                    if (likedWallpapers.contains(wallpaperObj.id)) {
                        // An id in the hasLiked set raises saved by one locally, so 10 becomes 11,
                        // and nothing is written back.
                        wallpaperObj.saved += 1
                    }

                    StoredData.WALLPAPER_OBJECTS.add(wallpaperObj)
                }
                wallpapersLoaded()
            }
        }
    }
}
