package com.elritec.jarvis.logging

import android.app.Activity
import android.app.Application
import android.app.Application.ActivityLifecycleCallbacks
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.elritec.logging.Hudlog
import com.elritec.logging.internal.LogStringFormatter
import java.io.File
import java.util.Locale

private const val DIRNAME_LOGS = "logs"

private const val TAG = "HudlLoggerBridgeModule"

private const val USER_AGENT_FORMAT = "%s,%s"

/**
 * Android 13 (TIRAMISU) added a PackageInfoFlags overload and deprecated the Int one, so the call
 * is picked by SDK level.
 */
@Suppress("SameParameterValue")
fun PackageManager.getPackageInfoCompat(packageName: String, flags: Int = 0): PackageInfo =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(flags.toLong()))
    } else {
        getPackageInfo(packageName, flags)
    }

/**
 * HudLogger bridge to React Native
 *
 * Wraps the HudLogger java/android SDK for use by the RN application
 */
class HudlLoggerBridgeModule(context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context), ActivityLifecycleCallbacks {

    private val attributeFormatter = LogStringFormatter()
    private val applicationPackageName = reactApplicationContext.applicationContext.packageName

    // Attributes associated with the instance.
    private val applicationVersion: String?
    private val loggingDirectory: File

    // Attributes associated with each log.
    private var userID: String? = null
    private var authToken: String? = null
    private var teamID: String? = null
    private var role: String? = null
    private var appName: String? = null
    private var uploadURL: String? = null

    init {
        // versionName can be null, so applicationVersion stays nullable and is passed to Hudlog
        // and the user agent as is.
        applicationVersion = reactApplicationContext.applicationContext.packageManager
            .getPackageInfoCompat(applicationPackageName, 0).versionName
        // getDir creates the private "logs" directory if it does not exist yet.
        loggingDirectory = ContextWrapper(context).getDir(DIRNAME_LOGS, Context.MODE_PRIVATE)
    }

    override fun getName() = "HudlLoggerBridgeModule"

    /**
     * Initializes logging with package attributes to be sent to the server.
     *
     * Should be called just once on app start before any user interaction occurs
     */
    @ReactMethod
    fun setup(isReleaseBuild: Boolean, uploadURL: String, appName: String) {
        this.uploadURL = uploadURL
        this.appName = appName

        // Setup Hudlog Android library.
        Hudlog.init(
                isReleaseBuild,
                applicationVersion,
                applicationPackageName,
                loggingDirectory,
                appName,
                "Android"
        )
        // Logcat output is only on for non-release builds.
        Hudlog.setLogcatEnabled(!isReleaseBuild)

        // Register callbacks to upload logs when the app goes to background.
        (reactApplicationContext.applicationContext as? Application)?.run {
            // Unregistering first keeps a repeated setup call from registering this module twice,
            // which would start two uploads on every stop.
            unregisterActivityLifecycleCallbacks(this@HudlLoggerBridgeModule)
            registerActivityLifecycleCallbacks(this@HudlLoggerBridgeModule)
        }
    }

    @ReactMethod
    fun setUploadURL(uploadURL: String) {
        this.uploadURL = uploadURL
    }

    /**
     * Stores the user info and sets the user attributes on the logger.
     */
    @ReactMethod
    fun setUserInfo(userID: String?, authToken: String?, teamID: String?, role: String?) {
        this.userID = userID
        this.authToken = authToken
        this.teamID = teamID
        this.role = role

        // Only userID and teamID reach the logger; authToken is kept solely for uploads, and role
        // is only stored.
        Hudlog.setUserAttributes(userID, teamID)
    }

    /**
     * Track usage
     */
    @ReactMethod
    fun logUsage(func: String, op: String, attributes: ReadableMap) {
        Hudlog.logUsage(func, op).attributes(attributes.toHashMap()).log()
    }

    /**
     * Track errors
     *
     * error - message to be attached to logs
     * method - method the log is fired from, to track specific code.
     */
    @ReactMethod
    fun logError(error: String, method: String, attributes: ReadableMap) {
        Hudlog.logError(error, method, attributes.toHashMap())
    }

    /**
     * Track warnings
     */
    @ReactMethod
    fun logWarn(message: String, method: String, attributes: ReadableMap) {
        Hudlog.w(method, mergeAttributes(message, attributes), true)
    }

    /**
     * Track information
     */
    @ReactMethod
    fun logInfo(message: String, method: String, attributes: ReadableMap) {
        Hudlog.i(method, mergeAttributes(message, attributes), true)
    }

    /**
     * Uploads the log files using the provided this.uploadURL. Can be used to force an
     * upload of logs for release & debug build.
     */
    @ReactMethod
    fun flushAndUpload(promise: Promise) {
        // Resolving true means the upload was started, not finished. It rejects when uploadURL,
        // authToken or appName is still missing.
        uploadLogFiles().let { startedUpload ->
            if (startedUpload) promise.resolve(true) else promise.reject(IllegalArgumentException("Unable to upload log file"))
        }
    }

    /*
     * ActivityLifecycleCallbacks overrides.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) { }
    override fun onActivityStarted(activity: Activity) { }
    override fun onActivityResumed(activity: Activity) { }
    override fun onActivityPaused(activity: Activity) { }
    override fun onActivityStopped(activity: Activity) {
        // Every activity stop tries an upload. Before setup and setUserInfo have both run, this
        // only writes a warning.
        uploadLogFiles()
    }
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) { }
    /**
     * Destroying any activity removes the callbacks, so background uploads stop until setup runs
     * again.
     */
    override fun onActivityDestroyed(activity: Activity) {
        (reactApplicationContext.applicationContext as? Application)?.run {
            unregisterActivityLifecycleCallbacks(this@HudlLoggerBridgeModule)
        }
    }

    /*
     * Private functions
     */
    private fun uploadLogFiles(): Boolean = when {
        // userID and teamID are not needed to upload; only these three values are.
        uploadURL == null || authToken == null || appName == null -> {
            // The token itself is never written to the logs.
            Hudlog.w(TAG, "Upload not started. One or more mandatory attributes missing. uploadURL=$uploadURL, authToken=${if (authToken != null) "<set>" else null}, appName=$appName")
            false
        }
        else -> {
            // Only upload if all required attributes are configured.
            val userAgent = USER_AGENT_FORMAT.format(Locale.US, appName, applicationVersion)

            Hudlog.uploadLogFiles(
                    reactApplicationContext,
                    uploadURL,
                    userAgent,
                    authToken
            )
            true
        }
    }

    /**
     * Merges the provided attributes into the message.
     */
    private fun mergeAttributes(message: String, attributes: ReadableMap): String {
        val attributeMap = attributes.toHashMap()
        // With no attributes the message is returned unchanged, with no trailing space.
        return if (attributeMap.isEmpty()) {
            message
        } else {
            "$message ${attributeFormatter.format(attributeMap)}"
        }
    }
}
