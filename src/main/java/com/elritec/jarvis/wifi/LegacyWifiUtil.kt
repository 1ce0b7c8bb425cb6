package com.elritec.jarvis.wifi

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Build

/**
 * Utility class to manage Wi-Fi connections on Android devices using
 * deprecated APIs (for lower android versions ex. < API level 29>)
 *
 * @param wifiManager The {@link WifiManager} instance used to manage Wi-Fi.
 * @param connectivityManager The {@link ConnectivityManager} instance used
 * to manage network connections.
 */
class LegacyWifiUtil(private val wifiManager: WifiManager, private val connectivityManager: ConnectivityManager) {

    /**
     * Connects to a Wi-Fi network using the specified SSID and passphrase.
     *
     * @param ssid The SSID (network name) of the Wi-Fi network to connect to.
     * @param passphrase The passphrase for the Wi-Fi network (can be null for open networks).
     * @param callback A callback function to handle the success or failure of the connection attempt.
     *                 It provides a boolean flag and an optional message describing the result.
     */
    fun connect(ssid: String, passphrase: String?, callback: (Boolean, String?) -> Unit) {
        val wifiConfig = createWifiConfiguration(ssid, passphrase)
        // addNetwork returns -1 on failure. That case and a refused enableNetwork both report
        // FAILED_TO_ADD_CONFIG.
        val addNetworkId = wifiManager.addNetwork(wifiConfig)

        if (addNetworkId != -1) {
            // enableNetwork with true disables the other networks. Disconnecting and then
            // reconnecting makes the device rejoin on the new one.
            wifiManager.disconnect()
            if (wifiManager.enableNetwork(addNetworkId, true)) {
                if (wifiManager.reconnect()) {
                    // This blocks the calling thread for up to about 10 seconds.
                    if (pollForValidSSID(ssid)) {
                        try {
                            bindToNetwork(ssid, callback)
                        } catch (e: Exception) {
                            // The SSID is already confirmed at this point, so a throwing bind is
                            // still reported as success, without a binding.
                            callback(true, null)
                        }
                    } else {
                        callback(false, "FAILED_TO_CONNECT")
                    }
                } else {
                    callback(false, "FAILED_TO_CONNECT")
                }
            } else {
                callback(false, "FAILED_TO_ADD_CONFIG")
            }
        } else {
            callback(false, "FAILED_TO_ADD_CONFIG")
        }
    }

    private fun createWifiConfiguration(ssid: String, passphrase: String?): WifiConfiguration {
        val wifiConfig = WifiConfiguration()
        wifiConfig.SSID = ssid.wrapInQuotes()

        // A null or blank passphrase means an open network with no key management. Any other value
        // is used as a WPA pre-shared key.
        if (passphrase.isNullOrBlank()) {
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
        } else {
            wifiConfig.preSharedKey = passphrase.wrapInQuotes()
        }

        // Wi-Fi is switched on before connect adds the configuration.
        if (!wifiManager.isWifiEnabled) {
            wifiManager.isWifiEnabled = true
        }

        return wifiConfig
    }

    // Checks once per second, up to maxSeconds times, whether the expected SSID is connected.
    private fun pollForValidSSID(expectedSSID: String, maxSeconds: Int = 10): Boolean {
        // With the default this makes at most 10 checks, sleeping after each miss. An interrupt
        // ends polling with false.
        for (i in 0 until maxSeconds) {
            try {
                val ssid = getWifiSSID()
                // getWifiSSID returns the SSID unquoted, so it compares with the plain expected
                // name, ignoring case. A null never matches.
                if (ssid.equals(expectedSSID, ignoreCase = true)) {
                    return true
                }
                Thread.sleep(1000)
            } catch (e: InterruptedException) {
                return false
            }
        }

        return false
    }

    private fun bindToNetwork(ssid: String, callback: (Boolean, String?) -> Unit) {
        val networkRequest = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .build()

        connectivityManager.requestNetwork(networkRequest, object : ConnectivityManager.NetworkCallback() {
            // Keeps a second onAvailable from binding again once a Wi-Fi network is bound.
            private var bound = false
            override fun onAvailable(network: Network) {
                val currentSSID = getWifiSSID()
                // Only a network whose current SSID equals ssid exactly is bound. Every other
                // onAvailable, including any after binding, reports FAILED_TO_BIND_CONFIG, so
                // callback can run more than once. A failure before binding also withdraws the
                // request.
                if (!bound && currentSSID == ssid) {
                    try {
                        bindProcessToNetwork(network)
                        bound = true
                        callback(true, null)
                        return
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                if (!bound) connectivityManager.unregisterNetworkCallback(this)
                callback(false, "FAILED_TO_BIND_CONFIG")
            }

            override fun onLost(network: Network) {
                // Unbinding and unregistering happen only after a successful bind.
                if (bound) {
                    bindProcessToNetwork(null)
                    connectivityManager.unregisterNetworkCallback(this)
                }
            }
        })
    }

    /** Removes a Wi-Fi network with the specified SSID.
     *
     * @param ssid The SSID of the Wi-Fi network to be removed.
     * @return `true` if the network was removed or was not found; `false` if removal failed.
     */
    fun remove(ssid: String): Boolean {
        val existingWifiConfiguration = getExistingNetworkConfig(ssid)
        if (existingWifiConfiguration != null) {
            val networkId = existingWifiConfiguration.networkId
            // A networkId of -1 means there is nothing stored to remove, so this counts as
            // success.
            if (networkId == -1) {
                return true
            }

            val result = wifiManager.removeNetwork(networkId)
            // Below API 26 a removal must be persisted with saveConfiguration, and its result
            // becomes the return value.
            return if (result && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                wifiManager.saveConfiguration()
            } else {
                result
            }
        }

        return true
    }

    private fun getExistingNetworkConfig(ssid: String): WifiConfiguration? {
        val quotedSSID: String = ssid.wrapInQuotes()
        val configurationList: List<WifiConfiguration>? = wifiManager.configuredNetworks
        if (configurationList != null) {
            // Matches the quoted form stored in WifiConfiguration.SSID, case-sensitively.
            return configurationList.firstOrNull { it.SSID != null && it.SSID == quotedSSID  }
        }

        return null
    }

    private fun bindProcessToNetwork(network: Network?) {
        // bindProcessToNetwork exists from API 23. Earlier versions use the static
        // setProcessDefaultNetwork.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            connectivityManager.bindProcessToNetwork(network)
        } else {
            ConnectivityManager.setProcessDefaultNetwork(network)
        }
    }

    /** Gets the current SSID (Service Set Identifier) of the connected Wi-Fi network.
     *
     * @return The SSID as a string without surrounding quotes, or `null` if it is not available.
     */
    fun getWifiSSID(): String? {
        var wifiName: String? = wifiManager.connectionInfo.ssid
        // connectionInfo reports "<unknown ssid>" when the name is unavailable. In that case it
        // falls back to extraInfo of the connected active network.
        if (wifiName == null || wifiName.equals("<unknown ssid>", ignoreCase = true)) {
            val networkInfo = connectivityManager.activeNetworkInfo
            if (networkInfo != null && networkInfo.isConnected) {
                wifiName = networkInfo.extraInfo
            }
        }
        // Example: "Gym" with quotes becomes Gym. Unquoted names are returned unchanged.
        if (wifiName != null && wifiName.startsWith("\"") && wifiName.endsWith("\"")) {
            wifiName = wifiName.substring(1, wifiName.length - 1)
        }

        return wifiName
    }
}
