/*
 * Registers a custom font with React Native's font manager so text can use it by family name.
 * Loading runs on one background thread. A path that exists on disk is read directly; otherwise
 * the path is treated as a raw resource name, copied once into the cache directory and read from
 * there. A failure at either stage rejects the promise with code loadFont, and success resolves
 * true.
 */
package com.elritec.jarvis.device

import android.graphics.Typeface

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.views.text.ReactFontManager

import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Executors

class FontLoaderBridgeModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
    /**
     * A single worker thread means font loads run one after another in call order.
     */
    private val executor = Executors.newSingleThreadExecutor()

    override fun getName() = "FontLoaderBridgeModule"

    @ReactMethod
    fun loadFont(fontFamily: String, fontPath: String, promise: Promise) {
        executor.execute {
            val typeface = try {
                val cleanPath = fontPath.replace("file://", "")
                when {
                    File(cleanPath).exists() -> Typeface.createFromFile(File(cleanPath))
                    else -> {
                        // The cache file carries the same name, so the raw resource is copied only
                        // on the first load and reused afterwards.
                        val file = File(reactApplicationContext.cacheDir.absolutePath, cleanPath)
                        if (!file.exists()) {
                            reactApplicationContext.resources.run {
                                 // getIdentifier returns 0 when no raw resource has that name;
                                 // openRawResource then throws, and the catch below turns that
                                 // into a rejection.
                                 openRawResource(getIdentifier(cleanPath, "raw", reactApplicationContext.packageName)).use { input ->
                                     FileOutputStream(file).use { output ->
                                         input.copyTo(output)
                                     }
                                 }
                            }
                        }
                        Typeface.createFromFile(file)
                    }
                }
            } catch (throwable: Throwable) {
                promise.reject("loadFont", throwable)
                // Returning here keeps the registration step from running without a typeface.
                return@execute
            }

            try {
                // The font is registered only for the NORMAL style of this family.
                ReactFontManager.getInstance().setTypeface(fontFamily, Typeface.NORMAL, typeface)
                promise.resolve(true)
            } catch (throwable: Throwable) {
                promise.reject("loadFont", throwable)
            }
        }
    }
}
