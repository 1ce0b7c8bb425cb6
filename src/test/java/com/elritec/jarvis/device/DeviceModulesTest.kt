/*
 * Tests the native bridge modules for intents, app settings, location prompts, the dev menu, font
 * loading and screen orientation, each against a Robolectric context from `resumedContext()`. Most
 * checks start a module call with `settled`, read the promise it records (`isResolved`, `value`,
 * reject code and message), and then check what the shadowed platform saw: started intents,
 * dialogs, typefaces or events in `context.emits`. Cases with no activity use a context whose host
 * was destroyed before the module was built. Location results are fed straight into `onComplete`,
 * and activity results are routed back through `context.onActivityResult` with chosen request
 * codes.
 */
package com.elritec.jarvis.device

import android.app.Activity
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.graphics.Typeface
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.LocationManager
import android.net.Uri
import android.provider.Settings
import com.elritec.app
import com.elritec.devOptionsShown
import com.elritec.example.ExampleActivity
import com.elritec.jarvis.client.JarvisClientUtil
import com.elritec.resumedContext
import com.elritec.settled
import com.elritec.waitFor
import com.facebook.react.views.text.ReactFontManager
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.tasks.Tasks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DeviceModulesTest {

    @Test
    fun startsActivitiesForActionsAndClasses() {
        val context = resumedContext()
        val handler = ComponentName("com.other", "com.other.Viewer")
        // The handler needs a DEFAULT-category filter because an implicit `startActivity` only
        // resolves to activities that declare that category.
        shadowOf(app.packageManager).addActivityIfNotPresent(handler)
        shadowOf(app.packageManager).addIntentFilterForActivity(handler,
            IntentFilter("com.other.VIEW").apply { addCategory(Intent.CATEGORY_DEFAULT) })
        // With activity checks on, starting an intent that no registered activity matches throws,
        // so the `com.nobody` calls fail as they would on a device.
        shadowOf(app).checkActivities(true)
        val module = AndroidIntentsBridgeModule(context)
        // Destroying the host before the module is built leaves it with no current activity, so
        // every start through `noActivity` has nothing to launch from.
        val noActivity = AndroidIntentsBridgeModule(resumedContext().apply { onHostDestroy() })

        val promises = listOf(
            settled { module.startActivityWithAction("com.other.VIEW", it) },
            settled { module.startActivityWithClass("com.other", "com.other.Viewer", it) },
            settled { module.startActivityWithAction("com.nobody.VIEW", it) },
            settled { module.startActivityWithClass("com.nobody", "com.nobody.Viewer", it) },
            settled { noActivity.startActivityWithAction("com.other.VIEW", it) },
            settled { noActivity.startActivityWithClass("com.other", "com.other.Viewer", it) })
        // The calls may settle asynchronously, so the test polls until all six have resolved;
        // failures resolve to false rather than reject.
        waitFor { promises.all { it.isResolved } }

        // Reading `value` in order gives two successes for the registered handler, two failures
        // for unknown targets, and two failures with no activity.
        assertEquals(listOf(true, true, false, false, false, false), promises.map { it.value })
        // Each `nextStartedActivity` call takes one recorded start, so the two checks cover the
        // explicit-component start and the action start.
        val started = shadowOf(context.currentActivity)
        assertEquals(handler, started.nextStartedActivity.component)
        assertEquals("com.other.VIEW", started.nextStartedActivity.action)
    }

    @Test
    fun opensThisAppsSettings() {
        val context = resumedContext()

        AppSettingsBridgeModule(context).openAppSettings()
        // An always-true `waitFor` is used only as a pause, so the start is recorded before the
        // test reads it.
        waitFor { true }

        val intent = shadowOf(context.currentActivity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        assertEquals(Uri.parse("package:${app.packageName}"), intent.data)
    }

    @Test
    fun promptsForLocationThroughPlayServicesSettings() {
        // With no current activity, the prompt rejects at once with code "android-location-error"
        // and message "activity-null".
        val noActivity = settled { AndroidLocationTrackingBridgeModule(resumedContext().apply { onHostDestroy() })
            .promptForEnableLocationIfNeeded(100, 1000, 500, it) }
        assertEquals("android-location-error" to "activity-null", noActivity.rejectCode to noActivity.rejectMessage)

        val context = resumedContext()
        val module = AndroidLocationTrackingBridgeModule(context)
        // Here `onComplete` is never fed, so the settings request the module makes itself decides
        // the outcome; in this environment it rejects as "unknown-api-exception".
        val asJavaScriptCalls = settled { module.promptForEnableLocationIfNeeded(100, 2000, 1000, it) }
        waitFor { asJavaScriptCalls.isRejected }
        assertEquals("android-location-error" to "unknown-api-exception",
            asJavaScriptCalls.rejectCode to asJavaScriptCalls.rejectMessage)
        val resolution = PendingIntent.getActivity(app, 0, Intent("resolve"), PendingIntent.FLAG_IMMUTABLE)
        // `prompt` skips the real settings check by passing a finished task to `onComplete`: a
        // null outcome is a successful response, and an exception is a failed check.
        fun prompt(outcome: Exception?) = settled {
            module.promptForEnableLocationIfNeeded(100, 1000, 500, it)
            module.onComplete(if (outcome == null) Tasks.forResult(null as LocationSettingsResponse?) else Tasks.forException(outcome))
        }
        val locationManager = app.getSystemService(LocationManager::class.java)!!
        // GPS starts disabled, so a cancelled resolution reports false until the provider is
        // enabled.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)

        assertEquals(true, prompt(null).value)
        val approved = prompt(ResolvableApiException(Status(CommonStatusCodes.RESOLUTION_REQUIRED, null, resolution)))
        // A resolvable failure starts the resolution for result with request code 421.
        assertEquals(421, shadowOf(context.currentActivity).nextStartedActivityForResult.requestCode)
        // A result for any other request code, here 420, is ignored and leaves the promise
        // pending.
        context.onActivityResult(context.currentActivity, 420, Activity.RESULT_OK, null)
        assertFalse(approved.isResolved)
        context.onActivityResult(context.currentActivity, 421, Activity.RESULT_OK, null)
        assertEquals(true, approved.value)
        val cancelled = prompt(ResolvableApiException(Status(CommonStatusCodes.RESOLUTION_REQUIRED, null, resolution)))
        context.onActivityResult(context.currentActivity, 421, Activity.RESULT_CANCELED, null)
        assertEquals(false, cancelled.value)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // With GPS already enabled, even a cancelled resolution resolves true.
        val cancelledWithGps = prompt(ResolvableApiException(Status(CommonStatusCodes.RESOLUTION_REQUIRED, null, resolution)))
        context.onActivityResult(context.currentActivity, 421, Activity.RESULT_CANCELED, null)
        assertEquals(true, cancelledWithGps.value)
        // Only a status of SETTINGS_CHANGE_UNAVAILABLE gets its own message; a plain
        // `ApiException` with RESOLUTION_REQUIRED (not resolvable) or NETWORK_ERROR both fall
        // through to "unknown-api-exception".
        assertEquals("settings-change-unavailable",
            prompt(ApiException(Status(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE))).rejectMessage)
        assertEquals("unknown-api-exception", prompt(ApiException(Status(CommonStatusCodes.RESOLUTION_REQUIRED))).rejectMessage)
        assertEquals("unknown-api-exception", prompt(ApiException(Status(CommonStatusCodes.NETWORK_ERROR))).rejectMessage)
    }

    @Test
    fun showsTheDevMenuOnceAnInstanceExists() {
        val module = DevMenuBridgeModule(resumedContext())
        // This load is given a bare Activity and no ExampleActivity exists yet, which is the state
        // in which `show` must do nothing.
        JarvisClientUtil.loadAppFromPackager(null, Robolectric.buildActivity(Activity::class.java).get(), "Demo", "localhost:8081")

        module.show()
        waitFor { true }
        // No dialog at all proves that `show` is a no-op before an instance exists.
        assertNull(ShadowDialog.getLatestDialog())

        // Once ExampleActivity is set up, the dev options stay hidden until `show` is called
        // again.
        Robolectric.buildActivity(ExampleActivity::class.java).setup()
        waitFor { true }
        assertFalse(devOptionsShown())
        module.show()
        waitFor { devOptionsShown() }
        // `nativeCrash` is expected to surface as a RuntimeException on the calling thread.
        assertThrows(RuntimeException::class.java) { module.nativeCrash() }
    }

    @Test
    fun loadsFontsFromFilesAndRawResources() {
        val module = FontLoaderBridgeModule(resumedContext())
        val file = File(app.cacheDir, "copied.ttf")
        app.resources.openRawResource(app.resources.getIdentifier("test_font", "raw", app.packageName))
            .use { input -> file.outputStream().use { input.copyTo(it) } }

        // `await()` blocks until each load settles, so the three results can be read in order.
        val fromFile = settled { module.loadFont("FromFile", "file://${file.path}", it) }.await()
        val fromRaw = settled { module.loadFont("FromRaw", "test_font", it) }.await()
        val missing = settled { module.loadFont("Missing", "no_such_font", it) }.await()

        assertEquals(true, fromFile.value)
        assertEquals(true, fromRaw.value)
        // A name that is neither a file URI nor a raw resource makes the load reject.
        assertTrue(missing.isRejected)
        val fonts = ReactFontManager.getInstance()
        // A family registered by `loadFont` can be looked up by its family name in the shared
        // ReactFontManager.
        assertEquals(Typeface.NORMAL, fonts.getTypeface("FromFile", Typeface.NORMAL, app.assets).style)
        // Loading from a raw resource leaves a copy under the resource's name in the cache
        // directory.
        assertTrue(File(app.cacheDir, "test_font").exists())
    }

    @Test
    fun locksOrientationAndEmitsSensorOrientationChanges() {
        val sensorManager = app.getSystemService(SensorManager::class.java)!!
        // An accelerometer must be registered before the module is built so it has a sensor to
        // listen to.
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        val context = resumedContext()
        val module = ScreenOrientationBridgeModule(context)
        val activity = context.currentActivity!!
        // Each lock call is paired with the `requestedOrientation` it must set on the current
        // activity.
        val locks = mapOf<() -> Unit, Int>(
            module::lockToPortrait to ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
            module::lockToLandscape to ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
            module::lockToLandscapeLeft to ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
            module::lockToLandscapeRight to ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE,
            module::unlockToSensor to ActivityInfo.SCREEN_ORIENTATION_SENSOR,
            module::unlockToUnspecified to ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
        locks.forEach { (lock, orientation) -> lock(); assertEquals(orientation, activity.requestedOrientation) }
        val accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        // `reading` sends one accelerometer event, with x and y as given and z at zero, to every
        // registered listener.
        fun reading(x: Float, y: Float) = shadowOf(sensorManager).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(x, y, 0f)).build())

        // Called before any reading, this emits the initial -1.
        module.emitLastSensorOrientation()
        context.onHostResume(activity)
        // These six readings arrive while the host is resumed, but they yield only the four emits
        // 1, 4, 2 and 3, so two of them add none.
        listOf(0f to 9.8f, 0.5f to 9.6f, 9.8f to 0f, 4f to 4f, -9.8f to 0f, 0f to -9.8f).forEach { (x, y) -> reading(x, y) }
        // After the pause, the reading sent here emits nothing, yet `emitLastSensorOrientation`
        // still re-emits the last value, 3.
        context.onHostPause()
        reading(0f, 9.8f)
        module.emitLastSensorOrientation()
        context.onHostDestroy()
        // Resuming on a fresh activity after destroy restarts listening, so the final upright
        // reading emits 1.
        context.onHostResume(Robolectric.buildActivity(Activity::class.java).setup().get())
        reading(0f, 9.8f)

        // Every emit is an "onSuggestionApprovalStatusChange"-free stream of
        // "onSensorOrientationChange" events, and this list is their values in order: -1, 1, 4, 2,
        // 3, 3 and 1.
        assertEquals(listOf(-1, 1, 4, 2, 3, 3, 1), context.emits.map { it.second })
        assertTrue(context.emits.all { it.first == "onSensorOrientationChange" })
    }
}
