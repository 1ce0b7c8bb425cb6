/*
 * Opens the Android system settings screen showing this app's details, at JavaScript's request.
 * The call runs on the UI thread and does nothing when no activity is current. If no activity can
 * handle the intent, the failure is only logged, and JavaScript gets no result either way.
 */
package com.elritec.jarvis.device

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.provider.Settings

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import com.elritec.logging.Hudlog

class AppSettingsBridgeModule(
    context: ReactApplicationContext
) : ReactContextBaseJavaModule(context) {

    override fun getName() = "AppSettingsBridgeModule"

    @ReactMethod
    fun openAppSettings() {
        UiThreadUtil.runOnUiThread(fun () {
            // The anonymous function allows a plain return when no activity is current.
            val activity = currentActivity ?: return

            try {
                val packageName = activity.packageName
                // ACTION_APPLICATION_DETAILS_SETTINGS reads a package: URI naming the app whose
                // details to show, here the activity's own package.
                activity.startActivity(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:$packageName")
                    )
                )
            } catch (exception: ActivityNotFoundException) {
                Hudlog.logError(exception.message, "openAppSettings", null)
            }
        })
    }
}
