/*
 * Binds a list of WallpaperObject items to recycler cards. Each holder shows the title, fetches
 * the thumbnail with Glide, tints the card with the item's colour and picks a readable text
 * colour. A tap stores the bound wallpaper and a small thumbnail bitmap in StoredData, then starts
 * WallpaperActivity with a shared-element transition on the card background. The thumbnail bitmap
 * is set only once Glide reports the image ready, so a tap made before then passes null.
 */
package com.velnotra.droplet.adapter

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.graphics.drawable.toBitmap
import androidx.core.util.Pair
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.velnotra.droplet.R
import com.velnotra.droplet.WallpaperActivity
import com.velnotra.droplet.data.StoredData
import com.velnotra.droplet.font.Font
import com.velnotra.droplet.wallpaper.WallpaperObject

/**
 * The list is indexed directly by position, so item count and binding assume it changes only when
 * the adapter is notified.
 */
class WallpaperRecyclerAdapter(
    private val wallpaperObjects: List<WallpaperObject>, private val activity: Activity
) : RecyclerView.Adapter<WallpaperRecyclerAdapter.WallpaperHolder>() {


    /**
     * The activity is handed to every holder because the scene transition needs an Activity, not
     * just a view context.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WallpaperHolder {
        val inflater = LayoutInflater.from(parent.context)
        return WallpaperHolder(
            inflater.inflate(
                R.layout.wallpaper_item, parent, false
            ), activity
        )
    }

    override fun getItemCount(): Int {
        return wallpaperObjects.size
    }

    override fun onBindViewHolder(holder: WallpaperHolder, position: Int) {
        holder.bindWallpaperItem(wallpaperObjects[position])
    }

    /**
     * Holders are recycled, so each bind overwrites the wallpaper and clears the thumbnail field
     * until the new thumbnail has loaded; a click reads whatever was bound last.
     */
    class WallpaperHolder(view: View, activity: Activity) :
        RecyclerView.ViewHolder(view), View.OnClickListener {

        /**
         * Kept for makeSceneTransitionAnimation, which requires the launching activity.
         */
        private val currentActivity: Activity
        private var wallpaperObject: WallpaperObject? = null
        /**
         * A 50 by 50 copy of the loaded thumbnail; it stays null until Glide succeeds for the
         * current bind.
         */
        private var thumbnailBitmap: Bitmap? = null

        override fun onClick(v: View) {
            // The intent carries no extras, so the wallpaper and thumbnail are handed over only
            // through these shared fields, which every tap overwrites.
            StoredData.currentWallpaperObject = wallpaperObject
            StoredData.thumbnailBitmap = thumbnailBitmap
            val intent = Intent(v.context, WallpaperActivity::class.java)
            // The card background is paired with the transition name, and the animation applies
            // only where the launched screen uses the same name.
            val options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                currentActivity, Pair.create<View, String>(
                    itemView.findViewById(R.id.cardView_background),
                    v.context.getString(R.string.transition_wallpaper_cardview)
                )
            )
            v.context.startActivity(intent, options.toBundle())
        }

        fun bindWallpaperItem(wallpaperObject: WallpaperObject) {
            this.wallpaperObject = wallpaperObject
            // Cleared so that a tap during loading cannot hand over the previous item's thumbnail.
            thumbnailBitmap = null
            // Recycled holders show the spinner again, and the Glide listener hides it on success
            // or failure.
            itemView.findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            itemView.findViewById<TextView>(R.id.textView).text = wallpaperObject.title
            val textView = itemView.findViewById<TextView>(R.id.textView)
            // The typeface is reassigned only when it differs from the one Font.getFont returns.
            if (textView.typeface != Font.getFont(itemView.context))
                itemView.findViewById<TextView>(R.id.textView).typeface =
                    Font.getFont(itemView.context)
            loadImageGlide(itemView, wallpaperObject)
            // Color.parseColor throws IllegalArgumentException for an unparseable string, so the
            // colour must be a form such as "#RRGGBB" or "#AARRGGBB".
            val cardColor = Color.parseColor(wallpaperObject.color)
            itemView.findViewById<CardView>(R.id.cardView_background).setCardBackgroundColor(cardColor)
            // Dark text on light cards, white text on dark cards
            if (ColorUtils.calculateLuminance(cardColor) > 0.5) {
                // For example, "#FFFFFF" has luminance 1.0 and gets dark grey text, while
                // "#000000" has 0.0 and gets white.
                itemView.findViewById<TextView>(R.id.textView).setTextColor(
                    ContextCompat.getColor(
                        itemView.context,
                        R.color.colorDarkGrey
                    )
                )
            } else {
                itemView.findViewById<TextView>(R.id.textView).setTextColor(
                    ContextCompat.getColor(
                        itemView.context,
                        R.color.colorWhite
                    )
                )
            }
        }

        /**
         * Glide ties the request to the view, and loading into the same ImageView replaces the
         * earlier request when a holder is rebound.
         */
        fun loadImageGlide(itemView: View, wallpaperObject: WallpaperObject) {
            // A failed load stops the spinner and leaves the card without a thumbnail.
            Glide.with(itemView).load(wallpaperObject.thumbnailURL).centerInside().listener(
                    object : RequestListener<Drawable> {
                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any?,
                            target: Target<Drawable>?,
                            isFirstResource: Boolean
                        ): Boolean {
                            itemView.findViewById<ProgressBar>(R.id.progressBar).visibility =
                                View.GONE
                            // False lets Glide continue its normal failure handling on the target.
                            return false
                        }

                        override fun onResourceReady(
                            resource: Drawable?,
                            model: Any?,
                            target: Target<Drawable>?,
                            dataSource: DataSource?,
                            isFirstResource: Boolean
                        ): Boolean {
                            itemView.findViewById<ProgressBar>(R.id.progressBar).visibility =
                                View.GONE
                            // The drawable is drawn into a 50 by 50 bitmap whatever its aspect
                            // ratio; a null resource leaves the field null.
                            thumbnailBitmap = resource?.toBitmap(50,50)
                            // False lets Glide put the drawable into the ImageView itself.
                            return false
                        }
                    }).into(itemView.findViewById<ImageView>(R.id.imageView_thumbnail))
        }

        /**
         * The whole card is the click target, and each holder is its own listener.
         */
        init {
            this.itemView.setOnClickListener(this)
            this.currentActivity = activity
        }
    }

}
