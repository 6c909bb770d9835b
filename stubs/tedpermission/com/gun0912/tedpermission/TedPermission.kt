// Stand-in for TedPermission 2.x (gun0912.ted:tedpermission), which no registry here serves: it
// reads the permissions the device has granted instead of prompting for them, and shows the
// denied message in a dialog when any of them is refused.
package com.gun0912.tedpermission

import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

class TedPermission private constructor(private val context: Context) {
    private var listener: PermissionListener? = null
    private var deniedMessage: CharSequence? = null
    private var permissions: List<String> = emptyList()

    fun setPermissionListener(listener: PermissionListener) = apply { this.listener = listener }

    fun setDeniedMessage(deniedMessage: CharSequence) = apply { this.deniedMessage = deniedMessage }

    fun setPermissions(vararg permissions: String) = apply { this.permissions = permissions.toList() }

    /**
     * Listeners run before check returns here, while the library answers later from its own
     * screen.
     */
    fun check() {
        val denied = permissions.filter {
            ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
        }
        if (denied.isEmpty()) {
            listener?.onPermissionGranted()
            return
        }
        deniedMessage?.let { AlertDialog.Builder(context).setMessage(it).setPositiveButton(android.R.string.ok, null).show() }
        listener?.onPermissionDenied(denied)
    }

    companion object {
        fun with(context: Context) = TedPermission(context)
    }
}
