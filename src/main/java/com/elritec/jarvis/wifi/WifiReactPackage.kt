/*
 * Exposes the Wi-Fi bridge to React Native. Each createNativeModules call returns a new list
 * holding one WifiUtilityBridgeModule for the given context. createViewManagers returns an empty
 * list, so the package adds no native views.
 */
package com.elritec.jarvis.wifi

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class WifiReactPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> {
        val modules = ArrayList<NativeModule>()
        modules.add(WifiUtilityBridgeModule(reactContext))

        return modules
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): MutableList<ViewManager<*, *>> {
        return mutableListOf()
    }
}
