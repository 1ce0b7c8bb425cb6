/*
 * Gives React Native one promise-based call that clears the cookies held by React Native's
 * forwarding cookie handler.
 */
package com.elritec.jarvis.networking

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.network.ForwardingCookieHandler

/**
 * CookieManager bridge to React Native
 */
class CookieManagerBridgeModule(context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {

    private val cookieHandler = ForwardingCookieHandler(context)

    override fun getName() = "CookieManagerBridgeModule"

    /**
     * Clear all cookies
     */
    @ReactMethod
    fun clearAll(promise: Promise) {
        // The promise resolves only inside the completion callback, so JavaScript sees true once
        // clearing has finished; the callback's own argument is not checked.
        cookieHandler.clearCookies {
            promise.resolve(true)
        }
    }

}
