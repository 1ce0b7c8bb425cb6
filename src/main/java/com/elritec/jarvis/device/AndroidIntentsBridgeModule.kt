/*
 * Exposes two React Native methods that launch an Android activity from JavaScript, one by an
 * implicit intent action and one by explicit package and class names. Each runs on the UI thread,
 * looks up the current activity and starts the intent. Failures settle the promise with false
 * instead of rejecting it, and the exception message is logged through Hudlog.
 */
package com.elritec.jarvis.device

import android.content.ActivityNotFoundException
import android.content.Intent

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import com.elritec.logging.Hudlog

class AndroidIntentsBridgeModule(
    context: ReactApplicationContext
) : ReactContextBaseJavaModule(context) {

    override fun getName() = "AndroidIntentsBridgeModule"

    @ReactMethod
    fun startActivityWithAction(action: String, promise: Promise) {
        // Runs on the UI thread; the promise resolves true once startActivity returns without
        // throwing, and false when no activity is current.
        UiThreadUtil.runOnUiThread(fun () {
            // The anonymous function (not a lambda) lets a bare return leave the block, so a
            // missing activity resolves false and stops before any intent is built.
            val activity = currentActivity ?: return promise.resolve(false)

            try {
                activity.startActivity(Intent(action))
            } catch (exception: ActivityNotFoundException) {
                Hudlog.logError(exception.message, "startActivityWithAction", null)
                promise.resolve(false)

                // Returning after resolving false stops the final resolve(true) from settling the
                // same promise a second time.
                return
            }

            promise.resolve(true)
        })
    }

    @ReactMethod
    fun startActivityWithClass(packageName: String, className: String, promise: Promise) {
        UiThreadUtil.runOnUiThread(fun () {
            val activity = currentActivity ?: return promise.resolve(false)

            try {
                // setClassName builds an explicit intent aimed at exactly that component, so a
                // wrong package or class name surfaces as ActivityNotFoundException.
                activity.startActivity(Intent().setClassName(packageName, className))
            } catch (exception: ActivityNotFoundException) {
                Hudlog.logError(exception.message, "startActivityWithClass", null)
                promise.resolve(false)

                return
            } catch (exception: SecurityException) {
                // An activity that is not exported to other apps cannot be started either.
                Hudlog.logError(exception.message, "startActivityWithClass", null)
                promise.resolve(false)

                return
            }

            promise.resolve(true)
        })
    }
}
