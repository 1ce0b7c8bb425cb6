/*
 * Supplies React Native with this library's native modules and its one view manager. The host
 * lists it in getPackages, and React calls both methods with an application context. Each call
 * builds fresh instances bound to that context.
 */
package com.elritec.jarvis

import com.elritec.jarvis.brownfield.BrownfieldBridgeModule
import com.elritec.jarvis.brownfield.BrownfieldViewManager
import com.elritec.jarvis.client.JarvisClientUtilBridgeModule
import com.elritec.jarvis.device.AndroidIntentsBridgeModule
import com.elritec.jarvis.device.AndroidLocationTrackingBridgeModule
import com.elritec.jarvis.device.AppSettingsBridgeModule
import com.elritec.jarvis.device.DevMenuBridgeModule
import com.elritec.jarvis.device.FontLoaderBridgeModule
import com.elritec.jarvis.device.ScreenOrientationBridgeModule
import com.elritec.jarvis.logging.HudlLoggerBridgeModule
import com.elritec.jarvis.networking.CookieManagerBridgeModule
import com.elritec.jarvis.networking.PinningManagerBridgeModule
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Registers every bridge module but the Wi-Fi one (see WifiReactPackage) and the BrownfieldView
 * view manager with React Native.
 */
class JarvisReactPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> {
        // The list order is the registration order. JarvisTest expects exactly this sequence,
        // followed by the Wi-Fi package's module, so reordering it breaks that test.
        val modules = ArrayList<NativeModule>()
        modules.add(JarvisClientUtilBridgeModule(reactContext))
        modules.add(AndroidIntentsBridgeModule(reactContext))
        modules.add(AndroidLocationTrackingBridgeModule(reactContext))
        modules.add(AppSettingsBridgeModule(reactContext))
        modules.add(DevMenuBridgeModule(reactContext))
        modules.add(FontLoaderBridgeModule(reactContext))
        modules.add(ScreenOrientationBridgeModule(reactContext))
        modules.add(HudlLoggerBridgeModule(reactContext))
        modules.add(CookieManagerBridgeModule(reactContext))
        modules.add(PinningManagerBridgeModule(reactContext))
        // Constructing this module subscribes it to BrownfieldReact's native events. It forwards
        // them to JavaScript until the catalyst instance is destroyed.
        modules.add(BrownfieldBridgeModule(reactContext))

        return modules
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): MutableList<ViewManager<*, *>> {
        // JarvisTest expects this to be the only view manager among the host's packages.
        return mutableListOf(BrownfieldViewManager())
    }
}
