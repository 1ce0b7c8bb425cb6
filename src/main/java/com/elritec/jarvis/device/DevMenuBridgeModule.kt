/*
 * Lets JavaScript open the React Native developer options dialog or crash the native side on
 * purpose. show reaches the ReactNativeHost through the application context, acts only when a
 * React instance exists, and opens the dialog on the UI thread.
 */
package com.elritec.jarvis.device

import com.facebook.react.ReactApplication
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil

class DevMenuBridgeModule(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {

    override fun getName(): String = "DevMenuBridgeModule"

    @ReactMethod
    fun show() {
        // The cast requires the Application to implement ReactApplication; otherwise it throws
        // ClassCastException.
        val reactApplication = context.applicationContext as ReactApplication
        val reactNativeHost = reactApplication.reactNativeHost

        // Checking hasInstance first avoids reading reactInstanceManager, which creates an
        // instance on demand, when none exists yet.
        if (reactNativeHost.hasInstance()) {
            UiThreadUtil.runOnUiThread {
                @Suppress("DEPRECATION")
                reactNativeHost.reactInstanceManager.showDevOptionsDialog()
            }
        }
    }

    @ReactMethod
    fun nativeCrash() {
        // Thrown uncaught out of the bridge call, so the app process crashes.
        throw RuntimeException("Forced Crash via Dev Menu")
    }
}
