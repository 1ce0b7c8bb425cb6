/*
 * Robolectric tests of the Jarvis host wiring. They check which modules and view managers the
 * host's packages register. They check how JarvisClientUtilBridgeModule switches the host between
 * a packager-served app, a local bundle and the Jarvis client. They check how BundleOverride
 * copies an override bundle asset into a files directory. The launch test runs its switches in
 * sequence on one activity controller, so each step starts from the state the previous one left.
 */
package com.elritec.jarvis

import android.preference.PreferenceManager
import com.elritec.app
import com.elritec.example.ExampleActivity
import com.elritec.jarvis.bundle.BundleOverride
import com.elritec.jarvis.client.HostType
import com.elritec.jarvis.client.JarvisClientUtil
import com.elritec.jarvis.client.JarvisClientUtilBridgeModule
import com.elritec.jarvis.wifi.WifiReactPackage
import com.elritec.stubs.JsReactContext
import com.elritec.waitFor
import com.facebook.react.packagerconnection.PackagerConnectionSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class JarvisTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun hostPackagesGiveEveryModuleAndTheViewManager() {
        val context = JsReactContext(app)
        // The filter drops React Native's core packages, which come first in the list.
        val packages = app.reactNativeHost.reactInstanceManager.packages
            .filter { it is JarvisReactPackage || it is WifiReactPackage }

        // JarvisReactPackage's eleven modules come in the order it adds them, followed by
        // WifiReactPackage's one, matching the host's getPackages order.
        assertEquals(
            listOf("JarvisClientUtilBridgeModule", "AndroidIntentsBridgeModule", "AndroidLocationTrackingBridgeModule",
                "AppSettingsBridgeModule", "DevMenuBridgeModule", "FontLoaderBridgeModule", "ScreenOrientationBridgeModule",
                "HudlLoggerBridgeModule", "CookieManagerBridgeModule", "PinningManagerBridgeModule",
                "BrownfieldBridgeModule", "WifiUtilityBridgeModule"),
            packages.flatMap { it.createNativeModules(context) }.map { it.name })
        assertEquals(listOf("BrownfieldView"), packages.flatMap { it.createViewManagers(context) }.map { it.name })
    }

    @Test
    fun launchesAppsFromThePackagerAndFromABundle() {
        val controller = Robolectric.buildActivity(ExampleActivity::class.java).setup()
        val context = JsReactContext(app)
        context.onHostResume(controller.get())
        val module = JarvisClientUtilBridgeModule(context)
        // A cached dev bundle is written before each launch, and each launch must delete it.
        val cached = File(app.filesDir, "BridgeReactNativeDevBundle.js")
        cached.writeText("cached")
        val firstActivity = controller.get()
        // Kept to check that the launch builds a new instance manager.
        val firstManager = app.reactNativeHost.reactInstanceManager

        module.launchApp("Demo", "localhost:8081")
        // The launch completes asynchronously; the old activity being destroyed marks the relaunch
        // as done.
        waitFor { firstActivity.isDestroyed }

        assertEquals(HostType.AppFromPackager, JarvisClientUtil.hostType)
        assertEquals("Demo", JarvisClientUtil.getMainComponentName())
        assertTrue(JarvisClientUtil.getUseDeveloperSupport())
        assertNull(JarvisClientUtil.getJSBundleFile())
        // Launching from the packager gives an empty asset name rather than null.
        assertEquals("", JarvisClientUtil.getBundleAssetName())
        assertEquals("localhost:8081", PackagerConnectionSettings(app).debugServerHost)
        assertFalse(cached.exists())
        assertNotSame(firstManager, app.reactNativeHost.reactInstanceManager)
        // controller.get() now returns the relaunched activity, whose root view shows the launched
        // component.
        assertEquals("Demo", controller.get().rootView.jsModuleName)

        val secondActivity = controller.get()
        // The new activity must be made the context's current activity before the second launch.
        context.onHostResume(secondActivity)
        cached.writeText("cached")
        module.launchLocalBundle("/data/app.bundle", "Local")
        waitFor { secondActivity.isDestroyed }

        assertEquals(HostType.AppFromBundle, JarvisClientUtil.hostType)
        assertEquals("Local", JarvisClientUtil.getMainComponentName())
        assertFalse(JarvisClientUtil.getUseDeveloperSupport())
        assertEquals("/data/app.bundle", JarvisClientUtil.getJSBundleFile())
        assertNull(JarvisClientUtil.getBundleAssetName())
        // The local-bundle launch resets the debug host, which the packager launch had set, to an
        // empty string under this preference key.
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(app).getString("debug_http_host", null))
        assertFalse(cached.exists())

        // The assertions follow at once, with no waiting, so this switch takes effect
        // synchronously.
        JarvisClientUtil.loadClient(controller.get())

        assertEquals(HostType.JarvisClient, JarvisClientUtil.hostType)
        assertEquals("JarvisClient", JarvisClientUtil.getMainComponentName())
        assertNull(JarvisClientUtil.getJSBundleFile())
        assertNull(JarvisClientUtil.getBundleAssetName())
    }

    @Test
    fun copiesTheOverrideBundleOnce() {
        // A fresh folder, so the first call must copy the asset.
        val filesDir = folder.newFolder()

        val path = BundleOverride().getJSBundleFile(app.assets, filesDir)!!

        assertEquals(File(filesDir, "override-bundle/main.jsbundle").path, path)
        assertEquals("AppRegistry.registerComponent(\"main\");\n", File(path).readText())
        // The changed content survives a second call, which shows an existing copy is not
        // overwritten.
        File(path).writeText("changed")
        assertEquals(path, BundleOverride().getJSBundleFile(app.assets, filesDir))
        assertEquals("changed", File(path).readText())
        // A null result makes the example host fall back to JarvisClientUtil's bundle file.
        assertNull(BundleOverride("no-override").getJSBundleFile(app.assets, filesDir))
    }
}
