package com.elritec.example

import android.app.Application
import com.elritec.jarvis.JarvisReactPackage
import com.elritec.jarvis.bundle.BundleOverride
import com.elritec.jarvis.client.JarvisClientUtil
import com.elritec.jarvis.wifi.WifiReactPackage
import com.elritec.stubs.NoJavaScriptEngine
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.JavaScriptExecutorFactory
import com.facebook.soloader.SoLoader

/**
 * An example host app of this library: its ReactNativeHost follows the Jarvis client and registers
 * the library's packages.
 */
class ExampleApplication : Application(), ReactApplication {

    override val reactNativeHost: ReactNativeHost = object : ReactNativeHost(this) {
        override fun getUseDeveloperSupport() = JarvisClientUtil.getUseDeveloperSupport()

        override fun getJSBundleFile() =
            BundleOverride().getJSBundleFile(assets, filesDir) ?: JarvisClientUtil.getJSBundleFile()

        override fun getBundleAssetName() = JarvisClientUtil.getBundleAssetName() ?: super.getBundleAssetName()

        override fun getPackages(): List<ReactPackage> = listOf(JarvisReactPackage(), WifiReactPackage())

        // There is no JavaScript engine on these machines.
        override fun getJavaScriptExecutorFactory(): JavaScriptExecutorFactory = NoJavaScriptEngine()
    }

    override fun onCreate() {
        super.onCreate()
        // There are no native libraries to load here either.
        SoLoader.setInTestMode()
    }
}
