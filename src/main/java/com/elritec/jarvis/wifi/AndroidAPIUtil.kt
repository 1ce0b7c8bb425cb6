/*
 * Supplies the version and location checks used by the Wi-Fi code: API-level comparisons against
 * SDK_INT, whether secure settings report a location mode other than off, and whether fine
 * location permission is granted.
 */
package com.elritec.jarvis.wifi

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.core.content.ContextCompat

internal fun atLeastAndroidM() = atLeastAPI(Build.VERSION_CODES.M)

internal fun atLeastAndroidQ() = atLeastAPI(Build.VERSION_CODES.Q)

internal fun atLeastAPI(api: Int) = Build.VERSION.SDK_INT >= api

internal fun Context.isLocationServicesEnabled(): Boolean {
    // A missing setting falls back to off, so it counts as disabled.
    val locationMode = Settings.Secure.getInt(contentResolver, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF)
    return locationMode != Settings.Secure.LOCATION_MODE_OFF
}

/**
 * Below Android M this returns true without checking.
 */
internal fun Context.isLocationPermissionGranted(): Boolean = !atLeastAndroidM() || isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION)

internal fun Context.isPermissionGranted(permission: String) = ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
