package com.elritec.example

import com.facebook.react.bridge.ReactApplicationContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Starts the example host app and its activity under Robolectric (`mvn -q test -Dtest=ExampleHost`)
 * and prints what the host set up.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication() as ExampleApplication
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        val instanceManager = app.reactNativeHost.reactInstanceManager
        val context = ReactApplicationContext(app)
        // React Native adds its core packages before the host's.
        for (reactPackage in instanceManager.packages.filter { it.javaClass.name.startsWith("com.elritec") }) {
            reactPackage.createNativeModules(context).forEach { println("module: ${it.name}") }
            reactPackage.createViewManagers(context).forEach { println("view manager: ${it.name}") }
        }
        println("instance manager: ${instanceManager.lifecycleState}")
        println("root view: ${activity.rootView.jsModuleName}")
    }
}
