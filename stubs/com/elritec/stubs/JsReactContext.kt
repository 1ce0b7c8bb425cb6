// Stand-in for React Native's bridge to JavaScript, which cannot run here (a CatalystInstance
// needs the JS engine and native libraries): hasCatalystInstance() is true, and the
// RCTDeviceEventEmitter that getJSModule gives records each emit as JavaScript would receive it.
package com.elritec.stubs

import android.content.Context
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.concurrent.CopyOnWriteArrayList

class JsReactContext(context: Context) : ReactApplicationContext(context) {
    val emits = CopyOnWriteArrayList<Pair<String, Any?>>()

    private val emitter = object : DeviceEventManagerModule.RCTDeviceEventEmitter {
        override fun emit(eventName: String, data: Any?) {
            emits.add(eventName to data)
        }
    }

    override fun hasCatalystInstance() = true

    override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T = jsInterface.cast(emitter)
}
