/*
 * Exposes two methods to JavaScript that switch the host into an app mode. Each posts its work to
 * the UI thread, looks up the current activity there and passes it to the matching loader in
 * JarvisClientUtil, along with the application's React host when the application is a
 * ReactApplication.
 */
package com.elritec.jarvis.client

import com.facebook.react.ReactApplication
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil

class JarvisClientUtilBridgeModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {

    @ReactMethod
    fun launchApp(appName: String, ipAndPort: String) {
        UiThreadUtil.runOnUiThread(Runnable {
            // With no current activity the request is dropped without any error.
            val activity = reactApplicationContext.currentActivity ?: return@Runnable
            val application = activity.application as? ReactApplication
            JarvisClientUtil.loadAppFromPackager(application?.reactNativeHost, activity, appName, ipAndPort)
        })
    }

    @ReactMethod
    fun launchLocalBundle(bundlePath: String, appName: String) {
        UiThreadUtil.runOnUiThread(Runnable {
            val activity = reactApplicationContext.currentActivity ?: return@Runnable
            val application = activity.application as? ReactApplication
            JarvisClientUtil.loadAppFromJSBundle(application?.reactNativeHost, activity, appName, bundlePath)
        })
    }

    override fun getName(): String = "JarvisClientUtilBridgeModule"

}
