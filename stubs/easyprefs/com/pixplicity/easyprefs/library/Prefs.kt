// Stand-in for the EasyPrefs library (com.pixplicity.easyprefs), which no registry here serves:
// only the members that the app calls, kept in Android's SharedPreferences.
package com.pixplicity.easyprefs.library

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

class Prefs {

    class Builder {
        private var context: Context? = null
        private var mode = Context.MODE_PRIVATE
        private var prefsName: String? = null
        private var useDefaultSharedPreference = false

        fun setContext(context: Context) = apply { this.context = context }

        fun setMode(mode: Int) = apply { this.mode = mode }

        fun setPrefsName(prefsName: String) = apply { this.prefsName = prefsName }

        fun setUseDefaultSharedPreference(useDefault: Boolean) = apply { useDefaultSharedPreference = useDefault }

        fun build() {
            val context = requireNotNull(context) { "Context not set, please set context before building the Prefs instance." }
            preferences = if (useDefaultSharedPreference) PreferenceManager.getDefaultSharedPreferences(context)
            else context.getSharedPreferences(prefsName ?: context.packageName, mode)
        }
    }

    companion object {
        private var preferences: SharedPreferences? = null

        private val prefs: SharedPreferences
            get() = preferences ?: throw IllegalStateException("Prefs class not correctly instantiated. Please call Builder.build() first.")

        fun getBoolean(key: String, defValue: Boolean): Boolean = prefs.getBoolean(key, defValue)

        fun putBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

        fun getStringSet(key: String, defValue: Set<String>): Set<String> = prefs.getStringSet(key, defValue) ?: defValue
    }
}
