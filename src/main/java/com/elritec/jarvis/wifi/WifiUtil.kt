package com.elritec.jarvis.wifi

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import java.util.Timer
import java.util.TimerTask

/**
 * Utility class to manage Wi-Fi connections on Android devices.
 *
 * @param context The application context used to initialize system services.
 */
class WifiUtil(context: Context) {
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private val wifiManager: WifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    internal val connectivityManager: ConnectivityManager = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Created only on first use, which happens only below API 29.
     */
    private val legacyWifiUtil: LegacyWifiUtil by lazy { LegacyWifiUtil(wifiManager, connectivityManager) }

    /**
     * Asynchronously retrieves the SSID of the currently connected Wi-Fi network.
     *
     * @param timeoutMillis The maximum time (in milliseconds) to wait for the SSID.
     * @param ssidCallback A callback function to handle the retrieved SSID. If an error occurs or a timeout
     *                     is reached, this callback will be invoked with `null`.
     */
    fun getCurrentWifiSSID(timeoutMillis: Long, ssidCallback: (String?) -> Unit) {
        // From API 31 the SSID comes from the Wi-Fi transport info of a network callback. Earlier
        // versions read connectionInfo directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val timer = Timer()
            val networkRequest = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build()
            // Location info must be requested explicitly for the SSID to be included
            val networkCallback = object : ConnectivityManager.NetworkCallback(ConnectivityManager.NetworkCallback.FLAG_INCLUDE_LOCATION_INFO) {
                override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                    // The first capabilities update wins: the timer is cancelled and the request
                    // withdrawn so the result is delivered once.
                    timer.cancel()
                    connectivityManager.unregisterNetworkCallback(this)

                    val wifiInfo = networkCapabilities.transportInfo as? WifiInfo
                    val ssid = wifiInfo?.ssid
                    ssidCallback(processSSID(ssid))
                }
            }

            // If no capabilities update arrives within timeoutMillis, the timer ends, the request is
            // withdrawn and ssidCallback receives null.
            timer.schedule(object : TimerTask() {
                override fun run() {
                    timer.cancel()
                    connectivityManager.unregisterNetworkCallback(networkCallback)
                    ssidCallback(null)
                }
            }, timeoutMillis)

            connectivityManager.requestNetwork(networkRequest, networkCallback)
        } else {
            ssidCallback(processSSID(wifiManager.connectionInfo.ssid))
        }
    }

    /**
     * Example: "Gym" with quotes gives Gym, while null and "<unknown ssid>" give null. Unlike
     * getWifiSSID, the comparison is case-sensitive.
     */
    internal fun processSSID(ssid: String?): String? {
        if (ssid == null) {
            return null
        }

        if (ssid == "<unknown ssid>") {
            return null
        }

        var processed = ssid
        if (processed.startsWith("\"") && processed.endsWith("\"")) {
            processed = processed.substring(1, processed.length - 1)
        }
        return processed
    }

    /**
     * Connects to a Wi-Fi network with the specified SSID and optional passphrase.
     *
     * @param ssid The SSID of the Wi-Fi network to connect to.
     * @param passphrase The passphrase for the Wi-Fi network. If the network is open, this parameter can be `null`.
     * @param callback A callback function to indicate whether the connection has been initiated and to handle any errors.
     */
    fun connect(ssid: String, passphrase: String?, callback: (Boolean, String?) -> Unit) {
        if (!(wifiManager.isWifiEnabled || wifiManager.setWifiEnabled(true))) {
            callback(false, "WiFi is not enabled on this device")
            return
        }

        // Below API 29, connecting goes through WifiConfiguration in LegacyWifiUtil.
        if (!atLeastAndroidQ()) {
            legacyWifiUtil.connect(ssid, passphrase, callback)
            return
        }

        val requestBuilder = WifiNetworkSpecifier.Builder()
            .setSsid(ssid)

        // Only null means an open network here. The legacy path also treats a blank passphrase as
        // open.
        if (passphrase != null) {
            requestBuilder.setWpa2Passphrase(passphrase)
        }

        val networkRequest = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .setNetworkSpecifier(requestBuilder.build())
            .build()

        // Kept in a field so remove can unregister it.
        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                super.onAvailable(network)
                // Binds the whole process so its traffic goes over the requested network.
                bindProcessToNetwork(network)
                callback(true, null)
            }

            override fun onUnavailable() {
                super.onUnavailable()
                callback(false, "Network onUnavailable")
            }

            override fun onLost(network: Network) {
                super.onLost(network)
                // If the network is lost after a success, callback runs again with false.
                callback(false, "Network onLost")
            }
        }

        connectivityManager.requestNetwork(networkRequest, this.networkCallback!!)
    }

    /**
     * Removes a Wi-Fi network configuration by its SSID.
     *
     * @param ssid The SSID of the Wi-Fi network to remove.
     * @return `true` if the operation was successful, `false` otherwise.
     */
    fun remove(ssid: String): Boolean {
        if (!atLeastAndroidQ()) {
            return legacyWifiUtil.remove(ssid)
        }

        // From API 29 there is no saved configuration to delete. Unbinding and unregistering the
        // request ends the connection, so this always returns true.
        bindProcessToNetwork(null)
        this.networkCallback?.let {
            connectivityManager.unregisterNetworkCallback(it)
        }
        this.networkCallback = null

        return true
    }

    private fun bindProcessToNetwork(network: Network?): Boolean {
        return connectivityManager.bindProcessToNetwork(network)
    }
}
