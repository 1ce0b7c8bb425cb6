/*
 * Exposes Wi-Fi operations to React Native JavaScript: it builds WPA2 network suggestions and
 * either hands them to the system add-networks screen or registers them directly with WifiManager,
 * reads the current SSID, and connects to or removes networks through WifiUtil. Each bridge method
 * answers through its Promise. saveNewConnection settles later, from an ActivityEventListener
 * matched by SUGGEST_CONNECTION_REQUEST_CODE, while connectSecure works on a new background
 * thread. On Android 12 and up, one approval listener built at construction forwards status
 * changes to JavaScript as onSuggestionApprovalStatusChange events.
 */
package com.elritec.jarvis.wifi

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.net.wifi.WifiManager.SuggestionUserApprovalStatusListener
import android.net.wifi.WifiNetworkSuggestion
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import kotlin.concurrent.thread

/**
 * Links the add-networks activity result back to the listener in saveNewConnection; results with
 * any other request code are ignored.
 */
const val SUGGEST_CONNECTION_REQUEST_CODE = 487867

/**
 * wifiUtil defaults to an instance built from the same context, and callers may pass their own.
 */
class WifiUtilityBridgeModule(context: ReactApplicationContext, private val wifiUtil: WifiUtil = WifiUtil(context)) :
    ReactContextBaseJavaModule(context) {
    private val wifiManager = reactApplicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    /**
     * Lazy, so the JavaScript module is looked up only when the first event is emitted.
     */
    private val eventEmitter: RCTDeviceEventEmitter by lazy {
        context.getJSModule(RCTDeviceEventEmitter::class.java)
    }

    /**
     * Typed Any so the field can exist below API S, where SuggestionUserApprovalStatusListener is
     * absent. It stays null there and is cast back in suggestConnection.
     */
    private var suggestionApprovalStatusListener: Any? = null

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The callback emits only while the React context still has a catalyst instance, so
            // status changes that arrive after teardown are dropped.
            this.suggestionApprovalStatusListener =
                WifiManager.SuggestionUserApprovalStatusListener { status: Int ->
                    reactApplicationContext.takeIf { it.hasCatalystInstance() }?.also {
                        eventEmitter.emit("onSuggestionApprovalStatusChange", status)
                    }
                }
        }
    }

    override fun getName(): String {
        return "WifiUtilityBridgeModule"
    }

    @ReactMethod
    fun saveNewConnection(ssid: String, passphrase: String, autoJoinEnabled: Boolean, promise: Promise) {
        // Runs only when SDK_INT is strictly above S, so level 31 itself takes the reject branch.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S) {
            try {
                val listener = object : ActivityEventListener {
                    override fun onActivityResult(
                        activity: Activity?,
                        requestCode: Int,
                        resultCode: Int,
                        data: Intent?
                    ) {
                        // The listener removes itself on its own request code, so each call
                        // handles exactly one result.
                        if (requestCode == SUGGEST_CONNECTION_REQUEST_CODE) {
                            reactApplicationContext.removeActivityEventListener(this)

                            if (resultCode == Activity.RESULT_OK) {
                                if (data != null && data.hasExtra(Settings.EXTRA_WIFI_NETWORK_RESULT_LIST)) {
                                    val results = data.getIntegerArrayListExtra(Settings.EXTRA_WIFI_NETWORK_RESULT_LIST)
                                    // Resolves the first entry of the result list, 4 when the
                                    // result carries no list, and 3 for any result code other than
                                    // RESULT_OK.
                                    promise.resolve(results!![0])
                                } else {
                                    promise.resolve(4)
                                }
                            } else {
                                promise.resolve(3)
                            }
                        }
                    }

                    override fun onNewIntent(intent: Intent?) {
                        //no-op
                    }
                }

                // The listener is registered before the activity starts so the result cannot be
                // missed; with no current activity, the call rejects and registers nothing.
                reactApplicationContext.currentActivity?.let { activity ->
                    reactApplicationContext.addActivityEventListener(listener)
                    val suggestion = WifiNetworkSuggestion.Builder()
                        .setSsid(ssid)
                        .setWpa2Passphrase(passphrase)
                        .setIsInitialAutojoinEnabled(autoJoinEnabled)
                        .build()

                    val intent = Intent(Settings.ACTION_WIFI_ADD_NETWORKS)
                    val bundle = Bundle()
                    // The list holds only this one suggestion, which is why index 0 of the result
                    // list is the one read.
                    bundle.putParcelableArrayList(Settings.EXTRA_WIFI_NETWORK_LIST, arrayListOf(suggestion))
                    intent.putExtras(bundle)
                    activity.startActivityForResult(intent, SUGGEST_CONNECTION_REQUEST_CODE)
                } ?: promise.reject("suggestNewConnection", "No current activity")
            } catch (e: Throwable) {
                Log.e(name, "suggestNewConnection", e)
                promise.reject("suggestNewConnection", e.message)
            }
        } else {
            promise.reject("suggestNewConnection", "API not available below Android 32")
        }
    }

    @ReactMethod
    fun suggestConnection(ssid: String, passphrase: String, autoJoinEnabled: Boolean, promise: Promise) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Removing before adding keeps repeated calls from registering the same listener
            // twice. Its callbacks run on the main executor.
            suggestionApprovalStatusListener?.let {
                wifiManager.removeSuggestionUserApprovalStatusListener(it as SuggestionUserApprovalStatusListener)
                wifiManager.addSuggestionUserApprovalStatusListener(
                    reactApplicationContext.mainExecutor,
                    it
                )
            }

            val suggestion = WifiNetworkSuggestion.Builder()
                .setSsid(ssid)
                .setWpa2Passphrase(passphrase)
                .setIsInitialAutojoinEnabled(autoJoinEnabled)
                .build()

            // Resolves with the status code that addNetworkSuggestions returns, not a boolean.
            promise.resolve(wifiManager.addNetworkSuggestions(listOf(suggestion)))
        } else {
            promise.reject("suggestSavedConnection", "API not available below Android 31")
        }
    }

    @ReactMethod
    fun removeSuggestedConnection(ssid: String, passphrase: String, promise: Promise) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Rebuilt from the SSID and passphrase so that WifiManager can remove the suggestions
            // that match it.
            val suggestion = WifiNetworkSuggestion.Builder()
                .setSsid(ssid)
                .setWpa2Passphrase(passphrase)
                .build()

            promise.resolve(wifiManager.removeNetworkSuggestions(listOf(suggestion)))
        } else {
            promise.reject("suggestSavedConnection", "API not available below Android 30")
        }
    }

    @ReactMethod
    fun getSSID(timeoutMillis: Double, promise: Promise) {
        val context: Context = reactApplicationContext
        // Both location checks run before wifiUtil is called; failing either one rejects at once.
        if (!context.isLocationPermissionGranted()) {
            promise.reject("getSSID", "Location permission has not been granted")
            return
        }

        if (!context.isLocationServicesEnabled()) {
            promise.reject("getSSID", "Location services are not enabled")
            return
        }

        // The JavaScript number is truncated to Long, so 1500.9 becomes 1500. A null SSID from the
        // callback rejects.
        wifiUtil.getCurrentWifiSSID(
            timeoutMillis = timeoutMillis.toLong(),
            ssidCallback = { ssid ->
                if (ssid != null) {
                    promise.resolve(ssid)
                } else {
                    promise.reject("getSSID", "Could not get current SSID")
                }
            }
        )
    }

    @ReactMethod
    fun connect(ssid: String, promise: Promise) {
        // An open network is expressed as a null passphrase.
        connectSecure(ssid, null, promise)
    }

    @ReactMethod
    fun connectSecure(ssid: String, passphrase: String?, promise: Promise) {
        // A new thread lets the bridge call return at once; the promise is then settled from that
        // thread.
        thread(start = true) {
            connectToWifi(ssid, passphrase, promise)
        }
    }

    @ReactMethod
    fun remove(ssid: String, promise: Promise) {
        // A false result from remove is reported as SYSTEM_ADDED_CONFIG_EXISTS.
        if (wifiUtil.remove(ssid)) {
            promise.resolve(null)
        } else {
            promise.reject("remove", "SYSTEM_ADDED_CONFIG_EXISTS")
        }
    }

    internal fun connectToWifi(ssid: String, passphrase: String?, promise: Promise) {
        // Any saved configuration for the SSID is removed first; if that fails, no connection is
        // attempted.
        if (!wifiUtil.remove(ssid)) {
            promise.reject("connectSSID", "SYSTEM_ADDED_CONFIG_EXISTS")
            return
        }

        // On failure, the callback's message becomes the rejection message.
        wifiUtil.connect(ssid = ssid, passphrase = passphrase) { success, message ->
            if (success) {
                promise.resolve(null)
            } else {
                promise.reject("connectToWifi", message)
            }
        }
    }

    /**
     * JavaScript event emitters call addListener and removeListeners on native modules, so both
     * must exist even though they do nothing here.
     */
    @ReactMethod
    fun addListener(eventName: String) {
    } // no-op; events are emitted through RCTDeviceEventEmitter

    @ReactMethod
    fun removeListeners(count: Int) {
    } // no-op
}
