/*
 * Checks with Google Play services whether the device's location settings meet a requested
 * priority and interval, and shows the system dialog to turn location on when they do not but can
 * be fixed. A JavaScript call stores its promise in one shared field and starts the settings
 * check. onComplete then resolves true, rejects with an error code, or starts the resolution
 * dialog, whose answer arrives later in onActivityResult. Every terminal path clears the field so
 * a promise is settled once, and the module listens for activity results from construction until
 * the React instance is destroyed.
 */
package com.elritec.jarvis.device

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.location.LocationManager

import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.elritec.logging.Hudlog

class AndroidLocationTrackingBridgeModule(context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context), ActivityEventListener, OnCompleteListener<LocationSettingsResponse> {
    /**
     * Only one request is tracked at a time: a new call replaces whatever promise is stored here.
     */
    private var promise: Promise? = null

    override fun getName() = "AndroidLocationTrackingBridgeModule"

    override fun onCatalystInstanceDestroy() {
        // With the promise dropped on teardown, a late dialog result or settings callback finds
        // null and settles nothing.
        promise = null
        reactApplicationContext?.removeActivityEventListener(this)

        super.onCatalystInstanceDestroy()
    }

    @ReactMethod
    fun promptForEnableLocationIfNeeded(
        priority: Int,
        intervalMillis: Int,
        fastestIntervalMillis: Int,
        promise: Promise
    ) {
        // run makes the activity the receiver, so this refers to it inside the block; with no
        // current activity the elvis branch rejects with activity-null at once.
        currentActivity?.run {
            this@AndroidLocationTrackingBridgeModule.promise = promise

            val locationRequest = LocationRequest.create().apply {
                this.priority = priority
                // The Int milliseconds from JavaScript are widened to Long, so 5000 becomes 5000L.
                interval = intervalMillis.toLong()
                fastestInterval = fastestIntervalMillis.toLong()
            }
            val locationSettingsRequest = LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest)
                .setAlwaysShow(true)
                .build()

            // This module is the completion listener, so the outcome of the check always lands in
            // onComplete.
            LocationServices.getSettingsClient(this).checkLocationSettings(
                locationSettingsRequest
            ).addOnCompleteListener(this@AndroidLocationTrackingBridgeModule)

        } ?: promise.reject(ERROR_CODE, ERROR_NULL_ACTIVITY)
    }

    // When the native dialog shows, the result is reported here:
    override fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {
        // Results with other request codes are ignored and leave the promise in place.
        if (requestCode == REQUEST_CHECK_SETTINGS) {
            // A dismissed dialog still counts as success if the GPS provider is on by then, which
            // is why the code falls back to asking LocationManager.
            if (resultCode == Activity.RESULT_OK || isLocationProviderEnabled()) {
                promise?.resolve(true)
            } else {
                promise?.resolve(false)
            }

            promise = null
        }
    }
    override fun onNewIntent(intent: Intent?) {
        // no-op, but required to conform to interface
    }

    // When google play services report back about the requested location settings
    // This could be either: immediately or if required, after the native dialog shows
    override fun onComplete(task: Task<LocationSettingsResponse>) {
        try {
            // getResult with ApiException::class.java rethrows a failed task's ApiException so its
            // status code can be inspected; the successful response itself is not used.
            task.getResult(ApiException::class.java)
            promise?.resolve(true)
            promise = null
        } catch (exception: ApiException) {
            when (exception.statusCode) {
                CommonStatusCodes.RESOLUTION_REQUIRED -> {
                    // The promise is kept rather than settled here, because the dialog's outcome
                    // comes back through onActivityResult.
                    attemptToResolve(exception)
                }
                LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> {
                    rejectWithError(ERROR_SETTINGS_CHANGE_UNAVAILABLE)
                }
                else -> {
                    rejectWithError(ERROR_UNKNOWN_API)
                }
            }
        }
    }
    private fun attemptToResolve(exception: ApiException) {
        try {
            // Show the dialog by calling startResolutionForResult(),
            // and check the result in onActivityResult().
            val resolvableApiException = exception as ResolvableApiException
            // Requires an attached activity; REQUEST_CHECK_SETTINGS is the code onActivityResult
            // matches on.
            resolvableApiException.startResolutionForResult(currentActivity!!, REQUEST_CHECK_SETTINGS)
        } catch (sendIntentException: IntentSender.SendIntentException) {
            Hudlog.logError(
                "Failed to show dialog, ${sendIntentException.localizedMessage}",
                "EnableLocation",
                null
            )
            rejectWithError(ERROR_SEND_INTENT_FAILED)
        } catch (cce: ClassCastException) {
            // A RESOLUTION_REQUIRED exception that cannot be resolved falls back to the
            // unknown-api error.
            rejectWithError(ERROR_UNKNOWN_API)
        }
    }

    /**
     * Rejects with the shared android-location-error code plus a specific message, then clears the
     * promise so it cannot be settled twice.
     */
    private fun rejectWithError(errorMsg: String) {
        promise?.reject(ERROR_CODE, errorMsg)
        promise = null
    }

    /**
     * Checks only the GPS provider and requires a current activity: with none, casting null to the
     * non-null LocationManager throws.
     */
    private fun isLocationProviderEnabled(): Boolean =
        (currentActivity?.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            .isProviderEnabled(LocationManager.GPS_PROVIDER)

    companion object {
        // Request code passed to startResolutionForResult and matched in onActivityResult.
        private const val REQUEST_CHECK_SETTINGS = 421
        private const val ERROR_CODE = "android-location-error"
        private const val ERROR_NULL_ACTIVITY = "activity-null"
        private const val ERROR_SETTINGS_CHANGE_UNAVAILABLE = "settings-change-unavailable"
        private const val ERROR_SEND_INTENT_FAILED = "send-intent-failed"
        private const val ERROR_UNKNOWN_API = "unknown-api-exception"
    }

    init {
        // Registered in init, so activity results reach the module for its whole life, until
        // onCatalystInstanceDestroy removes it.
        context.addActivityEventListener(this)
    }
}
