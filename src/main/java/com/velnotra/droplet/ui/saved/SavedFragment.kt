/*
 * Shows a two-column grid of the wallpapers the user has liked, taken from
 * StoredData.WALLPAPER_OBJECTS through StoredData.hasLikedWallpaper. getUpdatedAdapter builds the
 * adapter and also shows or hides the empty-state text. onResume rebuilds the grid when the number
 * of liked wallpapers has changed, so likes changed on other screens appear on return.
 */
package com.velnotra.droplet.ui.saved

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.os.Bundle
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.velnotra.droplet.MainActivity
import com.velnotra.droplet.R
import com.velnotra.droplet.adapter.WallpaperRecyclerAdapter
import com.velnotra.droplet.data.StoredData
import com.velnotra.droplet.font.Font
import com.velnotra.droplet.wallpaper.WallpaperObject

class SavedFragment : Fragment() {

    /**
     * getUpdatedAdapter dereferences this with !!, so it may only run after onCreateView has set
     * it.
     */
    var rootview : View? = null

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        rootview = inflater.inflate(R.layout.fragment_saved, container, false)

        val layoutManager = GridLayoutManager(rootview!!.context, 2)
        val wallpapers : RecyclerView = rootview!!.findViewById(R.id.savedWallpaperRecyclerView)
        wallpapers.layoutManager = layoutManager
        wallpapers.adapter = getUpdatedAdapter()

        return rootview
    }

    fun getUpdatedAdapter(): WallpaperRecyclerAdapter {
        val root = rootview!!
        // Ids of liked wallpapers are collected first, then used to filter the full list, so the
        // grid keeps the order of WALLPAPER_OBJECTS.
        val ids : ArrayList<String> = ArrayList()
        for (o in StoredData.WALLPAPER_OBJECTS) {
            if (StoredData.hasLikedWallpaper(o.id)) {
                ids.add(o.id)
            }
        }

        // Side effect of building the adapter: the empty-state text shows when nothing is liked
        // and hides otherwise.
        if (ids.isEmpty()) {
            root.findViewById<TextView>(R.id.textView_saved).visibility = View.VISIBLE
            if (root.findViewById<TextView>(R.id.textView_saved).typeface != Font.getFont(root.context)) root.findViewById<TextView>(R.id.textView_saved).typeface = Font.getFont(root.context)
            root.findViewById<TextView>(R.id.textView_saved).text = getString(R.string.text_noSavedObjects)
        } else {
            root.findViewById<TextView>(R.id.textView_saved).visibility = View.GONE
        }
        val likedWallpapers: List<WallpaperObject> = StoredData.WALLPAPER_OBJECTS.filter { o -> ids.contains(o.id) }
        return WallpaperRecyclerAdapter(likedWallpapers, (activity as MainActivity))
    }

    override fun onResume() {
        super.onResume()
        // Only a change in count triggers a rebuild. With 3 liked before and one unliked
        // elsewhere, 2 ≠ 3 and the grid is replaced.
        val likedCount = getUpdatedAdapter().itemCount
        if (likedCount != requireView().findViewById<RecyclerView>(R.id.savedWallpaperRecyclerView).adapter?.itemCount || requireView().findViewById<RecyclerView>(R.id.savedWallpaperRecyclerView).adapter == null) {
            requireView().findViewById<RecyclerView>(R.id.savedWallpaperRecyclerView).adapter = getUpdatedAdapter()
        }
    }
}
