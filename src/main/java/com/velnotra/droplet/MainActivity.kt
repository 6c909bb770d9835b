/*
 * Hosts the bottom-navigation screen, wiring one nav controller to both the action bar and the
 * bottom bar. A destination listener records whether the search menu should appear and sets the
 * subtitle, then invalidates the options menu so onCreateOptionsMenu runs again and either
 * inflates the search view or leaves the menu empty. Search text is forwarded on every change to
 * the dashboard fragment held in StoredData, but only while that fragment is visible.
 */
package com.velnotra.droplet

import android.app.SearchManager
import android.content.Context
import android.os.Bundle
import android.view.Menu
import android.widget.SearchView
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.velnotra.droplet.data.StoredData

class MainActivity : AppCompatActivity() {

    /**
     * Read by onCreateOptionsMenu; it starts true, matching the dashboard case, and other
     * destinations keep whatever value was last set.
     */
    private var showOptionsMenu = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val navView: BottomNavigationView = findViewById(R.id.nav_view)

        val navController = findNavController(R.id.nav_host_fragment)
        // Both destinations are top-level, so neither shows an Up arrow; there is no drawer, and
        // the fallback returns false for Up presses the controller cannot handle.
        val appBarConfiguration = AppBarConfiguration.Builder(
            setOf(
                R.id.navigation_dashboard, R.id.navigation_saved
            )
        ).setDrawerLayout(null).setFallbackOnNavigateUpListener { false }.build()

        // The search menu is only shown on the dashboard
        navController.addOnDestinationChangedListener { _, destination, _ ->
            when (destination.id) {
                R.id.navigation_dashboard -> {
                    showOptionsMenu = true
                    supportActionBar?.subtitle =
                        getString(R.string.title_wallpapers)
                }
                R.id.navigation_saved -> {
                    showOptionsMenu = false
                    supportActionBar?.subtitle = getString(R.string.title_saved)
                }
            }
            // Without this the menu built for the previous destination would stay on screen,
            // because the framework rebuilds it only when invalidated.
            invalidateOptionsMenu()
        }

        setupActionBarWithNavController(navController, appBarConfiguration)
        navView.setupWithNavController(navController)

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Returning true with nothing inflated still shows the menu, which is empty on the saved
        // screen.
        if (!showOptionsMenu) {
            return true
        }
        this.menuInflater.inflate(R.menu.appbar_menu, menu)

        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        val searchMenuItem = menu.findItem(R.id.search)
        val searchView = searchMenuItem.actionView as SearchView
        searchView.setSearchableInfo(searchManager.getSearchableInfo(componentName))

        // Keeps the field expanded instead of collapsing it to an icon.
        searchView.isIconifiedByDefault = false

        searchView.queryHint = getString(R.string.text_search_shortened)

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Filtering runs on every keystroke; returning false keeps the search view's default
            // handling.
            override fun onQueryTextChange(s: String): Boolean {
                val dashboardFragment = StoredData.dashboardFragment
                if (dashboardFragment != null && dashboardFragment.isVisible) {
                    dashboardFragment.callSearch(s)
                }
                return false
            }

            // Nothing extra happens on submit; false leaves the default submit behaviour in place.
            override fun onQueryTextSubmit(s: String): Boolean {
                return false
            }
        })
        return true
    }

}
