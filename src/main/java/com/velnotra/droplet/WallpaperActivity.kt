/*
 * Shows one wallpaper taken from StoredData.currentWallpaperObject, with like and download
 * counters, a scale toggle and buttons to set it as the wallpaper or save it to storage. onCreate
 * wires the listeners and the saved scale choice, fades in the action button, titles the action
 * bar, fills the counters and the blurred background, and then starts the Glide load. The Glide
 * success callback stores the loaded image in fullsizeWallpaper, which both setWallpaper and
 * saveImage read. Likes and downloads change the shared wallpaper object's counters in place,
 * refresh the text views and may report the change through API.makeRequest.
 */
package com.velnotra.droplet

import android.Manifest
import android.app.WallpaperManager
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.MenuItem
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.drawable.toBitmap

import com.afollestad.materialdialogs.MaterialDialog
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.gun0912.tedpermission.PermissionListener
import com.gun0912.tedpermission.TedPermission
import com.pixplicity.easyprefs.library.Prefs
import com.velnotra.droplet.data.StoredData
import com.velnotra.droplet.http.API

import java.io.File
import java.io.FileOutputStream
import java.util.Random

import jp.wasabeef.blurry.Blurry
import kotlinx.android.synthetic.main.activity_wallpaper.*

class WallpaperActivity : AppCompatActivity() {

    // Read when the activity object is constructed, before onCreate; the !! throws if no wallpaper
    // object was stored before this activity starts.
    val wallpaper = StoredData.currentWallpaperObject!!

    // Assigned only in loadImage's onResourceReady callback.
    lateinit var fullsizeWallpaper: Bitmap

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallpaper)
        // setupData runs before loadImage, so the stored scale type is already on imageView when
        // Glide draws into it.
        setupData()
        setupTransitionCode()
        setupActionBar()
        loadData()
        loadImage()
    }

    fun setupTransitionCode(){
        val animation = AnimationUtils.loadAnimation(this.applicationContext, R.anim.fade_in_actionbutton)
        this.actionbtn.visibility = View.INVISIBLE
        this.actionbtn.startAnimation(animation)
    }

    fun setupData() {
        // Show the back arrow in the action bar
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Defaults to true, so a first visit shows CENTER_CROP; it is a var because the resize
        // listener keeps it in step with the view.
        var preferredCenterCrop = Prefs.getBoolean("PreferredCenterCrop", true)


        // Set up on click listener for the favourite button
        this.imageView_heart.setOnClickListener{
            // The like state is read once before toggling, and both the counter change and
            // saveLike use this value, so each click flips the state exactly once.
            val wasLiked = StoredData.hasLikedWallpaper(wallpaper.id )

                // Example: saved is 10 and not liked, so a click makes it 11, sends the request
                // and stores liked; a second click makes it 10 again, sends nothing and stores not
                // liked.
                if(wasLiked) wallpaper.saved -= 1 // The like is being removed, decrement the like counter
                else{
                    wallpaper.saved += 1

                    // Send the saved request to the API
                    API.makeRequest(getString(R.string.http_increase_saved), wallpaper.id)
                }
            StoredData.saveLike(wallpaper.id, !wasLiked)

            updateTextCounters()
            // The animation's end callback reads the stored like state to pick the icon, so
            // saveLike must run before this call.
            animateClickEffect(imageView_heart)
        }

        this.imageView_resize.setOnClickListener {
            animateClickEffect(imageView_resize)
            // Toggles between only two scale types; any scale type other than CENTER_CROP switches
            // to CENTER_CROP.
            imageView.scaleType = if (imageView.scaleType == ImageView.ScaleType.CENTER_CROP) ImageView.ScaleType.FIT_CENTER else ImageView.ScaleType.CENTER_CROP
            preferredCenterCrop = imageView.scaleType == ImageView.ScaleType.CENTER_CROP
            Prefs.putBoolean("PreferredCenterCrop", preferredCenterCrop)
        }

        if(preferredCenterCrop)this.imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        else this.imageView.scaleType = ImageView.ScaleType.FIT_CENTER

        // Only the granted case acts: it calls saveImage. A denial does nothing here, and
        // TedPermission shows the denied message set below.
        val permissionListener: PermissionListener = object : PermissionListener {
            override fun onPermissionGranted() {
                saveImage()
            }

            override fun onPermissionDenied(deniedPermissions: List<String>?) {}
        }

        // The counter is bumped and reported when the button is clicked, before setWallpaper's
        // background work has run.
        this.btn_sc_setwallpaper.setOnClickListener {
            wallpaper.downloads += 1
            updateTextCounters()
            setWallpaper()

            // Send the saved request to the API
            API.makeRequest(getString(R.string.http_increase_saved), wallpaper.id)
        }

        this.btn_sc_savetodevice.setOnClickListener {
            wallpaper.downloads += 1
            updateTextCounters()

            // Send the saved request to the API
            API.makeRequest(getString(R.string.http_increase_saved), wallpaper.id)

            // The permission check comes after the counting, and saveImage runs only from the
            // granted callback.
            TedPermission.with(this)
                    .setPermissionListener(permissionListener)
                    .setDeniedMessage("If you reject permission, you can not save this wallpaper\n\nPlease turn on permissions at [Setting] > [Permission]")
                    .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .check()
        }
    }

    fun animateClickEffect(view: View){
        // The view stays disabled until the fade-out ends, so clicks during the pump are ignored.
        view.isEnabled = false

        // Each click loads its own pair of animations, so the heart and resize views can run at
        // the same time without replacing each other's listeners.
        val clickAnimationIn = AnimationUtils.loadAnimation(this.applicationContext, R.anim.pump_fade_in)
        val clickAnimationOut = AnimationUtils.loadAnimation(this.applicationContext, R.anim.pump_fade_out)
        clickAnimationIn.setAnimationListener(object: Animation.AnimationListener{
            override fun onAnimationEnd(animation: Animation?) {
                // Only update the heart icon if this is the heart
                if(view == imageView_heart) {
                    // The icon is taken from the stored like state rather than toggled, so it
                    // always matches what saveLike wrote.
                    val heartIcon = getDrawable(if (StoredData.hasLikedWallpaper(wallpaper.id)) R.drawable.icon_fav else R.drawable.icon_fav_border)
                    imageView_heart.setImageDrawable(heartIcon)
                }

                // The fade-out is started from the fade-in's end, so the two animations play one
                // after the other.
                clickAnimationOut.setAnimationListener(object: Animation.AnimationListener{
                    override fun onAnimationEnd(animation: Animation?) {
                        view.isEnabled = true
                    }
                    override fun onAnimationRepeat(animation: Animation?) {}
                    override fun onAnimationStart(animation: Animation?) {}
                })
                view.startAnimation(clickAnimationOut)
            }
            override fun onAnimationRepeat(animation: Animation?) {}
            override fun onAnimationStart(animation: Animation?) {}
        })
        view.startAnimation(clickAnimationIn)
    }

    fun updateTextCounters(){
        // Both counters are shown as plain numbers through string templates.
        textView_downloads.text = "${wallpaper.downloads}"
        textView_favorites.text = "${wallpaper.saved}"
    }

    fun loadData(){
        updateTextCounters()

        // The blurred thumbnail, once the card's thumbnail had loaded, fills the background while
        // the full image loads.
        if (StoredData.thumbnailBitmap != null) Blurry.with(this.applicationContext)
                .from(StoredData.thumbnailBitmap)
                .into(imageView_background)

        // Only the filled icon is set here; an unliked wallpaper keeps the layout's own heart
        // drawable.
        if (StoredData.hasLikedWallpaper(wallpaper.id))imageView_heart.setImageDrawable(getDrawable(
                R.drawable.icon_fav))
    }

    fun loadImage(){
        // Glide.with(this) ties the request to this activity's lifecycle, and fitCenter transforms
        // the loaded image whatever scale type the view uses.
        Glide.with(this)
                .load(wallpaper.imageURL)
                .fitCenter()
                .listener(object : RequestListener<Drawable?> {
                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable?>?, isFirstResource: Boolean): Boolean {
                        // A failed load stops the spinner; any blurred thumbnail stays behind.
                        progressBar.visibility = View.GONE
                        // Returning false lets Glide carry on with its normal handling of the
                        // target.
                        return false
                    }

                    override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable?>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                        progressBar.visibility = View.GONE

                        // Every action that sets or saves the wallpaper reads this bitmap; using
                        // either before the image has loaded shows the error dialog.
                        fullsizeWallpaper = resource!!.toBitmap()

                        // Returning false lets Glide still place the drawable into imageView.
                        return false
                    }
                })
                .into(imageView)
    }

    fun setWallpaper(){
        // The button is disabled so that a second set cannot start while the background thread
        // runs.
        btn_sc_setwallpaper.isEnabled = false
        progressBar.visibility = View.VISIBLE

        // WallpaperManager calls run on a plain background thread, and every view change goes back
        // through runOnUiThread.
        Thread(Runnable {
            val wallpaperManager = WallpaperManager.getInstance(this)

            try {
                // The flags overload of setBitmap exists from N on, so there the bitmap is first
                // given to the lock screen with FLAG_LOCK and then set through the one-argument
                // call; older versions have only the one-argument call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    wallpaperManager.setBitmap(fullsizeWallpaper, null, true, WallpaperManager.FLAG_LOCK)
                    wallpaperManager.setBitmap(fullsizeWallpaper)
                } else {
                    wallpaperManager.setBitmap(fullsizeWallpaper)
                }

                runOnUiThread {
                    btn_sc_setwallpaper.isEnabled = true
                    progressBar.visibility = View.GONE
                    MaterialDialog(this).show {
                        title(text = "Success \uD83D\uDD25")
                        message(text = "Wallpaper set!")
                        cancelable(false)
                        positiveButton(text = "OK")
                    }
                }
            } catch (e: Exception) {
                // On both success and failure the button is re-enabled and the spinner hidden on
                // the UI thread.
                e.printStackTrace()
                runOnUiThread {
                    btn_sc_setwallpaper.isEnabled = true
                    progressBar.visibility = View.GONE
                    showErrorDialog()
                }
            }
        }).start()
    }

    // Shared by setWallpaper and both branches of saveImage.
    fun showErrorDialog(){
        MaterialDialog(this).show {
            message(text = "Something went wrong...")
            cancelable(false)
            positiveButton(text = "OK")
        }
    }

    // Runs on the calling thread, the permission callback, so compressing and writing happen
    // there.
    fun saveImage(){
        btn_sc_savetodevice.isEnabled = false
        progressBar.visibility = View.VISIBLE

        // Below Q the file is written straight to a path under the external storage root.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {

            val root = Environment.getExternalStorageDirectory()?.absolutePath
            val myDir = File("$root/Droplet")
            myDir.mkdirs()

            // The random suffix gives each save its own name; nextInt can be negative, so id 42
            // may give "42--123.jpg".
            val fname = "${wallpaper.id}-${Random().nextInt()}" + ".jpg"
            val file = File(myDir, fname)
            // The delete only matters if a random name repeats.
            if (file.exists()) file.delete()
            try {
                val out = FileOutputStream(file)
                // JPEG at quality 95.
                fullsizeWallpaper.compress(Bitmap.CompressFormat.JPEG, 95, out)
                out.flush()
                out.close()
                MaterialDialog(this).show {
                    title(text = "Success \uD83D\uDD25")
                    message(text = "Wallpaper saved in folder /Droplet/")
                    cancelable(false)
                    positiveButton(text = "OK")
                }

                // Tell the media scanner about the new file so that it is
                // immediately available to the user.
                val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                // The broadcast carries the file's Uri so the scanner can find this exact file.
                intent.data = Uri.fromFile(file)
                sendBroadcast(intent)
            } catch (e: Exception) {
                e.printStackTrace()
                showErrorDialog()
            }
        }else{
            // From Android Q, images are written through MediaStore into the Pictures/Droplet folder
            // instead of a raw file path. The display name is the wallpaper title, so two saves of
            // one wallpaper share a name.
            val contentResolver: ContentResolver = applicationContext.contentResolver
            val values = ContentValues()
            values.put(MediaStore.Images.Media.DISPLAY_NAME, wallpaper.title)
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Droplet")
            try {
                // insert may return null; the !! then throws inside the try and the error dialog
                // is shown.
                val uri: Uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
                // use closes the stream even if compress throws.
                contentResolver.openOutputStream(uri)?.use { out ->
                    fullsizeWallpaper.compress(Bitmap.CompressFormat.JPEG, 95, out)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                showErrorDialog()
            }
        }

        // Restored after either branch, whether the save succeeded or failed.
        btn_sc_savetodevice.isEnabled = true
        progressBar.visibility = View.GONE
    }

    fun setupActionBar(){
        supportActionBar?.elevation = 0f
        // The action bar is titled with the wallpaper's title.
        supportActionBar?.title = wallpaper.title
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The result of super is ignored, and true is returned for every item.
        super.onOptionsItemSelected(item)

        when (item.itemId) {
            // The home arrow goes through onBackPressed, so the view resets in that override run
            // here too.
            android.R.id.home -> this.onBackPressed()
            else -> {}
        }
        return true
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // This runs after super.onBackPressed: the bar is hidden and the image reset to
        // CENTER_CROP as the activity leaves, while the saved scale preference is left unchanged.
        cardView_bottomBar.visibility = View.GONE
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
    }
}
