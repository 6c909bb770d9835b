/*
 * Shows a splash layout, sets up the Prefs library on the app's default shared preferences, and
 * then waits for API.loadWallpapers to call back. Only then does it open MainActivity and finish
 * itself with a fade.
 */
package com.velnotra.droplet

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.pixplicity.easyprefs.library.Prefs
import com.velnotra.droplet.http.API

class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splashactivity)

        supportActionBar?.elevation = 0f

        // Prefs is built before loading starts, so later code can read preferences.
        Prefs.Builder().setContext(this).setMode(Context.MODE_PRIVATE)
            .setPrefsName(packageName).setUseDefaultSharedPreference(true).build()

        API.loadWallpapers {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

}
