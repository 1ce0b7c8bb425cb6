package com.elritec.jarvis.brownfield

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import com.google.gson.Gson

/**
 * Joins [BrownfieldReact.shared] to JavaScript: events cross in both directions, and JavaScript
 * asks the registered promise resolvers for values.
 */
class BrownfieldBridgeModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {

    private val gson = Gson()

    private val eventEmitter: RCTDeviceEventEmitter by lazy {
        context.getJSModule(RCTDeviceEventEmitter::class.java)
    }

    /**
     * Events posted from native reach JavaScript under their event key while this module lives.
     */
    private val nativeEvents = BrownfieldReact.shared.nativeEvents().subscribe { event ->
        eventEmitter.emit(event.eventKey, event.json)
    }

    override fun getName() = "BrownfieldBridgeModule"

    override fun onCatalystInstanceDestroy() {
        nativeEvents.dispose()

        super.onCatalystInstanceDestroy()
    }

    @ReactMethod
    fun postEventToNative(eventKey: String, json: String?) {
        BrownfieldReact.shared.onReactEvent(eventKey, json)
    }

    /**
     * Resolves with the resolver's value as JSON; rejects when no resolver is registered under key.
     */
    @ReactMethod
    fun resolvePromise(key: String, params: ReadableMap, promise: Promise) {
        val resolver = BrownfieldReact.shared.getPromiseResolver(key)
        if (resolver == null) {
            promise.reject("resolvePromise", "No resolver registered for $key")
            return
        }
        promise.resolve(gson.toJson(resolver(params.toHashMap())))
    }

    @ReactMethod
    fun addListener(eventName: String) {
        // no-op
    }

    @ReactMethod
    fun removeListeners(count: Int) {
        // no-op
    }
}
