/*
 * Lets JavaScript lock or unlock the current activity's screen orientation, and reports the
 * device's physical orientation from the accelerometer. Accelerometer updates are registered on
 * host resume and removed on pause, so readings arrive only while the app is in the foreground.
 * Each reading is sorted into one of four orientations, and an event goes to JavaScript only when
 * that result changes. lastOrientation keeps the latest value, so JavaScript can ask for it again
 * at any time.
 */
package com.elritec.jarvis.device

import android.content.Context
import android.content.pm.ActivityInfo
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule

class ScreenOrientationBridgeModule(
    context: ReactApplicationContext
) : ReactContextBaseJavaModule(context), LifecycleEventListener, SensorEventListener {

    /**
     * Resolved lazily on the first emit instead of during construction.
     */
    private val eventEmitter by lazy {
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
    }

    private val sensorManager: SensorManager
    /**
     * Nullable because getDefaultSensor returns null on a device without an accelerometer.
     */
    private val accelerometer: Sensor?

    private var lastOrientation = ORIENTATION_UNKNOWN

    override fun getName() = "ScreenOrientationBridgeModule"

    @ReactMethod
    fun lockToPortrait() {
        applyOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) // 1
    }

    @ReactMethod
    fun lockToLandscape() {
        applyOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) // 6
    }

    @ReactMethod
    fun lockToLandscapeLeft() {
        applyOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) // 0
    }

    @ReactMethod
    fun lockToLandscapeRight() {
        applyOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) // 8
    }

    @ReactMethod
    fun unlockToSensor() {
        applyOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR) // 4
    }

    @ReactMethod
    fun unlockToUnspecified() {
        applyOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) // -1
    }

    /**
     * addListener and removeListeners exist only so the JavaScript event emitter can call them;
     * events are sent whether or not anything listens.
     */
    @ReactMethod
    fun addListener(eventName: String) {
        // no-op
    }

    @ReactMethod
    fun removeListeners(count: Int) {
        // no-op
    }

    @ReactMethod
    fun emitLastSensorOrientation() {
        // Resends the cached value, which stays ORIENTATION_UNKNOWN (-1) until the first
        // recognized reading.
        eventEmitter.emit(EVENT_ON_SENSOR_ORIENTATION_CHANGE, lastOrientation)
    }

    private fun applyOrientation(orientation: Int) {
        // Does nothing when no activity is attached.
        currentActivity?.requestedOrientation = orientation
    }

    override fun onHostResume() {
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL)
    }

    override fun onHostPause() {
        // Any exception from unregistering is swallowed so pausing never fails.
        try {
            sensorManager.unregisterListener(this)
        } catch (ignore: Exception) {
        }
    }

    override fun onHostDestroy() {
        // no-op: the React context can outlive the activity, and its next resume registers again.
    }

    override fun onCatalystInstanceDestroy() {
        // Only the lifecycle listener is removed here; the sensor listener is removed on pause.
        reactApplicationContext?.removeLifecycleEventListener(this)
    }

    override fun onSensorChanged(event: SensorEvent?) {
        val sensorEvent = event ?: return

        // values[0] and values[1] are acceleration along the device's x and y axes in m/s², and
        // gravity is about 9.8. Held upright, y is about 9.8 and x near 0, which gives
        // ORIENTATION_PORTRAIT; turned so x is about -9.8 and y near 0, the reading gives
        // ORIENTATION_LANDSCAPE_RIGHT.
        val x = sensorEvent.values[0]
        val y = sensorEvent.values[1]

        // Readings between the bands fall to ORIENTATION_UNKNOWN: a diagonal hold such as x = 6, y
        // = 6, or lying flat near x = 0, y = 0.
        val orientation = when {
            x < 5 && x > -5 && y > 5 -> ORIENTATION_PORTRAIT
            x < -5 && y < 5 && y > -5 -> ORIENTATION_LANDSCAPE_RIGHT
            x < 5 && x > -5 && y < -5 -> ORIENTATION_UPSIDE_DOWN
            x > 5 && y < 5 && y > -5 -> ORIENTATION_LANDSCAPE_LEFT
            else -> ORIENTATION_UNKNOWN
        }

        // Unknown readings never overwrite lastOrientation, so passing through a diagonal emits
        // nothing and the last clear orientation is kept.
        val orientationHasChanged = orientation != ORIENTATION_UNKNOWN && orientation != lastOrientation
        if (orientationHasChanged) {
            lastOrientation = orientation
            eventEmitter.emit(EVENT_ON_SENSOR_ORIENTATION_CHANGE, orientation)
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        // no-op, but required to conform to interface
    }

    init {
        // Fetched once at construction; registration in onHostResume relies on both fields being
        // set.
        sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

        // Removed again in onCatalystInstanceDestroy.
        context.addLifecycleEventListener(this)
    }
}
