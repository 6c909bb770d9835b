/*
 * Loads the bboron typeface from assets on the first call and caches it, so later calls reuse that
 * Typeface.
 */
package com.velnotra.droplet.font

import android.content.Context
import android.graphics.Typeface

class Font {
    companion object {
        private var specialFont: Typeface? = null

        fun getFont(context: Context): Typeface?
        {
            if (specialFont == null)
                specialFont = Typeface.createFromAsset(context.assets, "font/bboron.ttf")

            return specialFont
        }
    }
}
