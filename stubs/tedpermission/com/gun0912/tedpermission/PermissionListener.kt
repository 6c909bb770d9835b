// Stand-in for TedPermission 2.x (gun0912.ted:tedpermission), which no registry here serves.
package com.gun0912.tedpermission

interface PermissionListener {
    fun onPermissionGranted()

    fun onPermissionDenied(deniedPermissions: List<String>?)
}
