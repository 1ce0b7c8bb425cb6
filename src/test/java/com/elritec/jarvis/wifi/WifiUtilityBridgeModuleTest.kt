/*
 * Tests the Wi-Fi bridge module: reading the current SSID, connecting to and removing a network,
 * suggesting networks, and saving them through the system add-networks screen. Connections and
 * SSID reads go through `ConnectivityManager` network callbacks, which the tests catch with
 * `awaitNetworkRequest` and drive by calling `onCapabilitiesChanged`, `onAvailable` or
 * `onUnavailable` by hand. The `ApprovalListeningWifiManager` shadow keeps the approval listeners
 * the module registers, so a test can fire an approval status. Activity results for saving are
 * routed back through `context.onActivityResult`.
 */
package com.elritec.jarvis.wifi

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.net.wifi.WifiManager.SuggestionUserApprovalStatusListener
import android.provider.Settings
import com.elritec.app
import com.elritec.resumedContext
import com.elritec.settled
import com.elritec.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWifiManager
import java.util.concurrent.Executor

/** Keeps the approval-status listeners that the Wi-Fi system service would call. */
@Implements(WifiManager::class)
class ApprovalListeningWifiManager : ShadowWifiManager() {
    @Implementation
    protected fun addSuggestionUserApprovalStatusListener(executor: Executor, listener: SuggestionUserApprovalStatusListener) {
        listeners[listener] = executor
    }

    @Implementation
    protected fun removeSuggestionUserApprovalStatusListener(listener: SuggestionUserApprovalStatusListener) {
        listeners.remove(listener)
    }

    companion object {
        /**
         * The map lives in the companion object so tests can reach the registered listeners
         * without holding the shadow instance; each listener is stored with the executor it must
         * run on.
         */
        val listeners = HashMap<SuggestionUserApprovalStatusListener, Executor>()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ApprovalListeningWifiManager::class])
class WifiUtilityBridgeModuleTest {
    /**
     * Each test method gets a new class instance, so a new context and module.
     */
    private val context = resumedContext()
    private val module = WifiUtilityBridgeModule(context)
    private val connectivityManager = app.getSystemService(ConnectivityManager::class.java)!!
    private val connectivity = shadowOf(connectivityManager)

    /**
     * Waits until the module registers a network callback and insists there is exactly one.
     */
    private fun awaitNetworkRequest() = waitFor { connectivity.networkCallbacks.isNotEmpty() }.let { connectivity.networkCallbacks.single() }

    @Test
    fun readsTheCurrentSsidOnceLocationIsAllowed() {
        val location = shadowOf(app.getSystemService(LocationManager::class.java))
        // The permission check comes first: the location-services message only appears once fine
        // location is granted.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        assertEquals("Location permission has not been granted", settled { module.getSSID(1000.0, it) }.rejectMessage)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        location.setLocationEnabled(false)
        assertEquals("Location services are not enabled", settled { module.getSSID(1000.0, it) }.rejectMessage)
        location.setLocationEnabled(true)

        // This call stays pending until a Wi-Fi capabilities update is delivered to its callback.
        val ssid = settled { module.getSSID(5000.0, it) }
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(capabilities).setTransportInfo(WifiInfo.Builder().setSsid("Gym".toByteArray()).build())
        // The capabilities carry TRANSPORT_WIFI and a WifiInfo whose SSID bytes are "Gym", which
        // is what the module resolves with.
        awaitNetworkRequest().onCapabilitiesChanged(ShadowNetwork.newInstance(1), capabilities)
        assertEquals("Gym", ssid.value)
        // Once it has an answer, the module unregisters its callback.
        assertTrue(connectivity.networkCallbacks.isEmpty())

        // With 10.0 as the first argument and no network update delivered, the call rejects with
        // "Could not get current SSID".
        val none = settled { module.getSSID(10.0, it) }.await()
        assertEquals("Could not get current SSID", none.rejectMessage)
    }

    @Test
    fun connectsToTheRequestedNetworkAndRemovesIt() {
        val network = ShadowNetwork.newInstance(7)
        val secure = settled { module.connectSecure("Gym", "secret", it) }
        awaitNetworkRequest().onAvailable(network)
        assertTrue(secure.await().isResolved)
        // A successful connect binds the whole process to the network it was given.
        assertEquals(network, connectivityManager.boundNetworkForProcess)

        val removed = settled { module.remove("Gym", it) }
        assertTrue(removed.isResolved && removed.value == null)
        // `remove` resolves with null, unregisters the callback and clears the process binding.
        assertTrue(connectivity.networkCallbacks.isEmpty())
        assertNull(connectivityManager.boundNetworkForProcess)

        val open = settled { module.connect("Lobby", it) }
        awaitNetworkRequest().onUnavailable()
        // An unavailable network rejects with code "connectToWifi".
        assertEquals("connectToWifi" to "Network onUnavailable", open.await().rejectCode to open.rejectMessage)

        val wifi = shadowOf(app.getSystemService(WifiManager::class.java))
        wifi.setWifiState(WifiManager.WIFI_STATE_DISABLED)
        // With Wi-Fi disabled and not modifiable, the connect rejects before any network request
        // is made.
        wifi.setWifiModifiable(false)
        val off = settled { module.connectToWifi("Gym", null, it) }
        assertEquals("WiFi is not enabled on this device", off.rejectMessage)
        assertTrue(connectivity.networkCallbacks.isEmpty())
    }

    @Test
    fun suggestsAndSavesNetworks() {
        val status = settled { module.suggestConnection("Gym", "secret", true, it) }
        assertEquals(WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS, status.value)
        // A successful suggestion registers exactly one approval listener, which is then run on
        // its own executor.
        val (listener, executor) = ApprovalListeningWifiManager.listeners.entries.single()
        executor.execute { listener.onUserApprovalStatusChange(WifiManager.STATUS_SUGGESTION_APPROVAL_APPROVED_BY_USER) }
        waitFor { context.emits.isNotEmpty() }
        // The approval status is forwarded to JavaScript as a single
        // "onSuggestionApprovalStatusChange" event carrying the status value.
        assertEquals(listOf("onSuggestionApprovalStatusChange" to WifiManager.STATUS_SUGGESTION_APPROVAL_APPROVED_BY_USER), context.emits)
        assertEquals(WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS, settled { module.removeSuggestedConnection("Gym", "secret", it) }.value)

        val activity = shadowOf(context.currentActivity)
        // `save` checks that the add-networks screen is launched with one network, answers it with
        // the given result, and returns what the promise resolved to.
        fun save(resultCode: Int, data: Intent?): Any? {
            val promise = settled { module.saveNewConnection("Gym", "secret", true, it) }
            val started = activity.nextStartedActivityForResult
            assertEquals(Settings.ACTION_WIFI_ADD_NETWORKS, started.intent.action)
            assertEquals(1, started.intent.getParcelableArrayListExtra<android.os.Parcelable>(Settings.EXTRA_WIFI_NETWORK_LIST)!!.size)
            context.onActivityResult(context.currentActivity, started.requestCode, resultCode, data)
            return promise.value
        }
        // An OK result with a result list of [2] resolves with 2.
        val results = Intent().putIntegerArrayListExtra(Settings.EXTRA_WIFI_NETWORK_RESULT_LIST, arrayListOf(2))
        assertEquals(2, save(Activity.RESULT_OK, results))
        // An OK result with no data resolves with 4, and a cancelled result resolves with 3.
        assertEquals(4, save(Activity.RESULT_OK, null))
        assertEquals(3, save(Activity.RESULT_CANCELED, null))
        // With no current activity, nothing can be launched and the save rejects.
        val noActivity = WifiUtilityBridgeModule(resumedContext().apply { onHostDestroy() })
        assertEquals("No current activity", settled { noActivity.saveNewConnection("Gym", "secret", true, it) }.rejectMessage)
    }
}
