/*
 * Holds a process-wide mode that decides which component name, developer support flag and bundle
 * path the getters report. The load methods each set the mode and bundle fields, reset the stored
 * packager host and delete the cached bundle file; the two app loaders then clear the given React
 * host and recreate the activity.
 */
package com.elritec.jarvis.client

import android.app.Activity
import android.content.Context
import com.facebook.react.ReactNativeHost
import com.facebook.react.packagerconnection.PackagerConnectionSettings
import java.io.File

private const val JARVIS_CLIENT_COMPONENT_NAME = "JarvisClient"
private const val JS_BUNDLE_FILE_NAME = "BridgeReactNativeDevBundle.js"

object JarvisClientUtil {

    /**
     * Starts as JarvisClient, so before any load call the getters report the client component with
     * developer support off.
     */
    var hostType: HostType = HostType.JarvisClient
        private set
    private var appComponentName = "main"

    @JvmStatic
    fun getMainComponentName(): String {
        // In either app mode this returns the name given to the load call that set that mode.
        return if (hostType == HostType.JarvisClient) {
            JARVIS_CLIENT_COMPONENT_NAME
        } else {
            appComponentName
        }
    }

    @JvmStatic
    fun getUseDeveloperSupport(): Boolean {
        // Only packager mode turns developer support on; bundle mode and client mode both report
        // false.
        return when (hostType) {
            HostType.AppFromPackager ->  true
            else -> false
        }
    }

    private var jsBundleFilePath: String? = null

    @JvmStatic
    fun getJSBundleFile(): String? = jsBundleFilePath

    private var bundleAssetName: String? = null

    @JvmStatic
    fun getBundleAssetName(): String? = bundleAssetName

    /**
     * Clears the stored packager host and deletes the cached bundle file, but leaves the mode,
     * name and paths unchanged.
     */
    @JvmStatic
    fun reset(applicationContext: Context) {
        clearBundleLocation(applicationContext)
        deleteCachedBundle(applicationContext)
    }

    /**
     * Unlike the app loaders, this neither clears a React host nor recreates the activity.
     */
    fun loadClient(activity: Activity) {
        hostType = HostType.JarvisClient
        clearBundleLocation(activity.applicationContext)
        deleteCachedBundle(activity.applicationContext)
        jsBundleFilePath = null
        bundleAssetName = null
    }

    fun loadAppFromPackager(reactNativeHost: ReactNativeHost?, activity: Activity, appName: String, ipAndPort: String) {
        this.hostType = HostType.AppFromPackager
        this.appComponentName = appName
        setBundleLocation(activity.applicationContext, ipAndPort)
        // Every field changes before the host is cleared and the activity recreated below.
        deleteCachedBundle(activity.applicationContext)
        jsBundleFilePath = null
        // Only packager mode sets the asset name to an empty string; the other modes set null.
        bundleAssetName = ""
        reactNativeHost?.clear()
        activity.recreate()
    }

    fun loadAppFromJSBundle(reactNativeHost: ReactNativeHost?, activity: Activity, appName: String, bundlePath: String) {
        this.hostType = HostType.AppFromBundle
        this.appComponentName = appName
        clearBundleLocation(activity.applicationContext)
        deleteCachedBundle(activity.applicationContext)
        // The path is stored as given; nothing here checks that the file exists.
        jsBundleFilePath = bundlePath
        bundleAssetName = null
        reactNativeHost?.clear()
        activity.recreate()
    }

    /**
     * A missing file is skipped, so repeated loads do not fail here.
     */
    private fun deleteCachedBundle(context: Context) {
        val bundle = File(context.filesDir, JS_BUNDLE_FILE_NAME)
        if (bundle.exists()) {
            bundle.delete()
        }
    }

    /**
     * Builds fresh settings from the context on each call and writes the host through them.
     */
    private fun setBundleLocation(applicationContext: Context, ipAndPort: String) {
        val packagerConnectionSettings = PackagerConnectionSettings(applicationContext)
        packagerConnectionSettings.debugServerHost = ipAndPort
    }

    private fun clearBundleLocation(applicationContext: Context) {
        setBundleLocation(applicationContext, "")
    }
}
