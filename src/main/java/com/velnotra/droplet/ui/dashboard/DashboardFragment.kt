/*
 * Shows a two-column grid of wallpapers from StoredData.WALLPAPER_OBJECTS, filtered by the shared
 * search term in StoredData.searchParam. Every change of list or term builds a new adapter through
 * getUpdatedAdapter rather than updating the old one. A pull to refresh reloads the list through
 * API.loadWallpapers and then rebuilds the grid. callSearch stores a new term and, once the view
 * exists, rebuilds the grid. updateSearchParamView then shows or hides the search banner and the
 * no-results text.
 */
package com.velnotra.droplet.ui.dashboard

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.os.Bundle
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.velnotra.droplet.MainActivity
import com.velnotra.droplet.R
import com.velnotra.droplet.adapter.WallpaperRecyclerAdapter
import com.velnotra.droplet.data.StoredData
import com.velnotra.droplet.font.Font
import com.velnotra.droplet.http.API

class DashboardFragment : Fragment() {

    /**
     * Root view from onCreateView, null before it runs; callSearch reads it to tell whether there
     * is a grid to update.
     */
    var fragmentview : View? = null

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_dashboard, container, false)

        fragmentview = root

        // Puts this instance in shared StoredData, so code holding that reference can call
        // callSearch on it.
        StoredData.dashboardFragment = this

        val wallpapers : RecyclerView = root.findViewById(R.id.wallpaperRecyclerView)
        wallpapers.layoutManager = GridLayoutManager(root.context, 2)
        wallpapers.adapter = getUpdatedAdapter()

        // After a reload the adapter is rebuilt with the current search term, and the spinner is
        // stopped before the grid is replaced. A screen left before the list came back has no grid
        // to rebuild; the next one is built from the new list.
        root.findViewById<SwipeRefreshLayout>(R.id.swipeContainer).setOnRefreshListener {
            API.loadWallpapers {
                if (!isAdded) return@loadWallpapers
                root.findViewById<SwipeRefreshLayout>(R.id.swipeContainer).isRefreshing = false
                root.findViewById<RecyclerView>(R.id.wallpaperRecyclerView).adapter = getUpdatedAdapter()
                root.findViewById<RecyclerView>(R.id.wallpaperRecyclerView).startLayoutAnimation()
            }
        }
        root.findViewById<SwipeRefreshLayout>(R.id.swipeContainer).setColorSchemeResources(R.color.colorPrimary)

        updateSearchParamView(root)

        return root
    }

    /**
     * The term is stored before anything else, so getUpdatedAdapter and updateSearchParamView read
     * the new value. With no view yet, only the term is kept, and the next onCreateView applies
     * it.
     */
    fun callSearch(searchParam: String) {
        StoredData.searchParam = searchParam
        val root = fragmentview
        if (root != null) {
            requireView().findViewById<RecyclerView>(R.id.wallpaperRecyclerView).adapter = getUpdatedAdapter()
            updateSearchParamView(root)
        }
    }

    /**
     * Filtering is a case-sensitive contains on tags and title, so "Sea" does not match a title
     * "seaside". The host activity must be a MainActivity, which the adapter receives.
     */
    fun getUpdatedAdapter(): WallpaperRecyclerAdapter {
        // Keeps the wallpapers whose tags or title contain the search term
        val filteredWallpapers = StoredData.WALLPAPER_OBJECTS.filter {
            o -> o.tags.contains(StoredData.searchParam) || o.title.contains(StoredData.searchParam)
        }
        return WallpaperRecyclerAdapter(filteredWallpapers, (activity as MainActivity))
    }

    /**
     * With a term set, the banner gets elevation 8 and the action bar 0, so the banner sits on
     * top. With no term, the two values swap and the banner is hidden.
     */
    private fun updateSearchParamView (root: View) {
        val infoText : TextView = root.findViewById(R.id.textView_resultsInfo)
        // Hidden first so no-results text from an earlier search does not stay once a search has
        // matches.
        infoText.visibility = View.GONE
        if (StoredData.searchParam.isNotEmpty()) {
            (activity as MainActivity).supportActionBar?.elevation = 0f
            root.findViewById<ConstraintLayout>(R.id.linearLayout_searchParam).elevation = 8f
            root.findViewById<ConstraintLayout>(R.id.linearLayout_searchParam).visibility = View.VISIBLE
            // The typeface is assigned only when the reference differs from what Font.getFont
            // returns.
            if (root.findViewById<TextView>(R.id.textView_searchParameter).typeface != Font.getFont(root.context)) root.findViewById<TextView>(R.id.textView_searchParameter).typeface = Font.getFont(root.context)
            root.findViewById<TextView>(R.id.textView_searchParameter).text = getString(R.string.text_showingSearchParam, StoredData.searchParam)
            // A whole extra adapter is built here just to count the matches; the no-results text
            // shows only when that count is 0.
            if (getUpdatedAdapter().itemCount == 0) {
                if (infoText.typeface != Font.getFont(root.context)) infoText.typeface = Font.getFont(root.context)
                infoText.visibility = View.VISIBLE
            }
        } else {
            (activity as MainActivity).supportActionBar?.elevation = 8f
            root.findViewById<ConstraintLayout>(R.id.linearLayout_searchParam).elevation = 0f
            root.findViewById<ConstraintLayout>(R.id.linearLayout_searchParam).visibility = View.GONE
            infoText.visibility = View.GONE
        }
    }
}
