/*
 * Robolectric tests of BrownfieldReact.shared and the pieces around it. They cover events in both
 * directions through BrownfieldBridgeModule and promise resolvers answering JavaScript. They cover
 * forwarding of a host activity's or fragment's lifecycle and callbacks to the React instance
 * manager, and dev menu key handling. They also cover React root views that unmount with their
 * owner, and BrownfieldViewManager building native views from registered factories. The IO
 * scheduler is replaced before each test so Rx work runs on the test thread.
 */
package com.elritec.jarvis.brownfield

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.elritec.app
import com.elritec.devOptionsShown
import com.elritec.example.ExampleActivity
import com.elritec.jarvis.client.JarvisClientUtil
import com.elritec.settled
import com.elritec.stubs.JsReactContext
import com.elritec.waitFor
import com.facebook.react.ReactInstanceManager
import com.facebook.react.ReactRootView
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.common.LifecycleState
import com.facebook.react.touch.JSResponderHandler
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BrownfieldReactTest {
    private val brownfield get() = BrownfieldReact.shared

    /**
     * A data class so that values compare by field; Gson writes Clip("c1") as {"id":"c1"}.
     */
    data class Clip(val id: String)

    class PlayerView(context: Context) : View(context), BrownfieldView {
        /**
         * Every props map received is kept, so a test can read the latest one.
         */
        val props = mutableListOf<Map<String, Any?>>()
        override fun setNativeProps(props: Map<String, Any?>) {
            this.props += props
        }
    }

    @Before
    fun subscribeAtOnce() = RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }

    @Test
    fun eventsCrossBetweenNativeAndJavaScript() {
        val context = JsReactContext(app)
        val module = BrownfieldBridgeModule(context)
        // Three streams: unfiltered, filtered by name and id, and filtered and then decoded into
        // Clip.
        val all = brownfield.reactEvents().test()
        val saved = brownfield.reactEvents("save", "clip1").test()
        val clips = brownfield.reactEvents("save", "clip1", Clip::class).test()

        // Native to JavaScript: the name and id join as "save_clip1", and the Clip is sent as JSON
        // and recorded in emits.
        brownfield.postEventToReact("save", "clip1", Clip("c1"))
        module.postEventToNative("save_clip1", """{"id":"c1"}""")
        module.postEventToNative("save_clip1", null)
        module.postEventToNative("save_clip2", """{"id":"c2"}""")
        // Only the three events posted from JavaScript reach the React event streams, not the one
        // posted to React.
        waitFor { all.valueCount() == 3 }

        assertEquals(listOf("save_clip1" to """{"id":"c1"}"""), context.emits)
        // The event without JSON equals a ReactEvent built from its key alone.
        all.assertValues(ReactEvent("save_clip1", """{"id":"c1"}"""), ReactEvent("save_clip1"), ReactEvent("save_clip2", """{"id":"c2"}"""))
        // Both save_clip1 events pass the filter, but only the one whose JSON decodes reaches
        // clips.
        saved.assertValueCount(2)
        clips.assertValues(Clip("c1"))
        // Destroying the module disposes its subscription, so the later post emits nothing.
        module.onCatalystInstanceDestroy()
        brownfield.postEventToReact("save", "clip1", null)
        assertEquals(1, context.emits.size)
    }

    @Test
    fun promiseResolversAnswerJavaScriptUntilCleared() {
        val module = BrownfieldBridgeModule(JsReactContext(app))
        // params["id"] is "c1", so the resolver returns Clip("c1!").
        val subscription = brownfield.registerPromiseResolver("clip") { params -> Clip("${params["id"]}!") }
        fun ask() = settled { module.resolvePromise("clip", JavaOnlyMap.of("id", "c1"), it) }

        // The promise resolves with Gson's JSON for the resolver's result.
        assertEquals("""{"id":"c1!"}""", ask().value)
        // Clearing the handle unregisters the resolver, so the next request is rejected.
        subscription.clear()
        assertTrue(ask().isRejected)
    }

    @Test
    fun forwardsTheHostsLifecycleAndEvents() {
        val controller = Robolectric.buildActivity(ExampleActivity::class.java).setup()
        val activity = controller.get()
        val manager = app.reactNativeHost.reactInstanceManager
        // ExampleActivity.onCreate ties the manager to the activity: resumed gives RESUMED, and
        // paused gives BEFORE_RESUME.
        assertEquals(LifecycleState.RESUMED, manager.lifecycleState)
        controller.pause()
        assertEquals(LifecycleState.BEFORE_RESUME, manager.lifecycleState)
        controller.resume()
        assertEquals(LifecycleState.RESUMED, manager.lifecycleState)

        val reactContext = JsReactContext(app)
        // Reflection installs this context as the manager's current one, so listeners on it hear
        // what BrownfieldReact forwards.
        ReactInstanceManager::class.java.getDeclaredField("mCurrentReactContext").apply { isAccessible = true }.set(manager, reactContext)
        val heard = mutableListOf<Any?>()
        reactContext.addActivityEventListener(object : BaseActivityEventListener() {
            override fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) { heard += requestCode }
            override fun onNewIntent(intent: Intent?) { heard += intent?.action }
        })
        brownfield.onActivityResult(activity, 7, Activity.RESULT_OK, null)
        // A null intent returns false and is not forwarded, so heard holds only "open".
        assertTrue(brownfield.onNewIntent(activity, Intent("open")))
        assertFalse(brownfield.onNewIntent(activity, null))
        assertEquals(listOf(7, "open"), heard)
        // Without developer support the menu key is not consumed.
        assertFalse(brownfield.shouldShowDevMenuOrReload(activity, KeyEvent.KEYCODE_MENU))

        controller.pause().stop().destroy()
        assertEquals(LifecycleState.BEFORE_CREATE, manager.lifecycleState)
        app.reactNativeHost.clear()
        // With the host's manager cleared, back presses fall through to the activity.
        assertFalse(brownfield.onBackPressed(activity))
        // Reading the property builds a new manager, which then takes the back press.
        app.reactNativeHost.reactInstanceManager
        assertTrue(brownfield.onBackPressed(activity))
    }

    @Test
    fun showsTheDevMenuWithDeveloperSupport() {
        val controller = Robolectric.buildActivity(ExampleActivity::class.java).setup()

        JarvisClientUtil.loadAppFromPackager(app.reactNativeHost, controller.get(), "Demo", "localhost:8081")
        // Idles the main looper once, so work posted by the load runs.
        waitFor { true }

        // With developer support the menu key is consumed, and the dev options dialog opens.
        assertTrue(brownfield.shouldShowDevMenuOrReload(controller.get(), KeyEvent.KEYCODE_MENU))
        waitFor { devOptionsShown() }
        assertFalse(brownfield.shouldShowDevMenuOrReload(controller.get(), KeyEvent.KEYCODE_A))
        // Switches the shared host state back to the Jarvis client.
        JarvisClientUtil.loadClient(controller.get())
    }

    @Test
    fun reactViewsStartOnTheHostAndUnmountWithTheirOwner() {
        val controller = Robolectric.buildActivity(ExampleActivity::class.java).setup()
        val manager = app.reactNativeHost.reactInstanceManager
        val props = Bundle().apply { putString("id", "c1") }
        // A view made for the activity shares the host's manager and carries the bundle as
        // appProperties.
        val activityView = brownfield.reactView(controller.get(), "Clip", props)
        val hostView = controller.get().rootView

        assertSame(manager, activityView.reactInstanceManager)
        assertSame(manager, hostView.reactInstanceManager)
        assertEquals(listOf("Clip", "JarvisClient"), listOf(activityView.jsModuleName, hostView.jsModuleName))
        assertEquals("c1", activityView.appProperties!!.getString("id"))
        controller.pause().stop().destroy()
        // Destroying the owner unmounts its views, leaving them without a manager.
        assertNull(activityView.reactInstanceManager)
        assertNull(hostView.reactInstanceManager)

        val fragmentActivity = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        val fragment = Fragment()
        fragmentActivity.get().supportFragmentManager.beginTransaction().add(fragment, "clip").commitNow()
        // A fragment's lifecycle drives the same manager.
        brownfield.manageReactLifecycle(fragment)
        val given = ReactRootView(app)
        // This overload starts the given ReactRootView and returns that same view.
        val fragmentView = brownfield.reactView(fragment, given, "Clip", props)
        val plainView = brownfield.reactView(fragment, "Plain", null)

        assertSame(given, fragmentView)
        assertSame(manager, fragmentView.reactInstanceManager)
        assertEquals("Clip", fragmentView.jsModuleName)
        assertEquals(LifecycleState.RESUMED, manager.lifecycleState)
        fragmentActivity.pause()
        assertEquals(LifecycleState.BEFORE_RESUME, manager.lifecycleState)
        fragmentActivity.stop().destroy()
        assertEquals(LifecycleState.BEFORE_CREATE, manager.lifecycleState)
        assertNull(fragmentView.reactInstanceManager)
        assertNull(plainView.reactInstanceManager)
    }

    @Test
    fun brownfieldViewsComeFromTheirFactoryOnce() {
        var made = 0
        brownfield.registerBrownfieldViewFactory("player") { context -> made++; PlayerView(context) }
        val manager = BrownfieldViewManager()
        val themed = ThemedReactContext(ReactApplicationContext(app), app)
        fun props(vararg pairs: Any) = ReactStylesDiffMap(JavaOnlyMap.of(*pairs))
        val nativeProps = JavaOnlyMap.of("clip", "c1", "start", 1.0)
        val plainProps = mapOf("clip" to "c1", "start" to 1.0)

        // In propsFirst, nativeProps arrive before the name. In nameFirst, the name comes first,
        // then the props, then the same name again.
        val propsFirst = manager.createView(1, themed, props("nativeProps", nativeProps), null, JSResponderHandler())
        manager.updateProperties(propsFirst, props("name", "player"))
        val nameFirst = manager.createView(2, themed, props("name", "player"), null, JSResponderHandler())
        manager.updateProperties(nameFirst, props("nativeProps", nativeProps))
        manager.updateProperties(nameFirst, props("name", "player"))
        // A name with no registered factory gets an EmptyBrownfieldView.
        val unknown = manager.createView(3, themed, props("name", "nobody", "nativeProps", nativeProps), null, JSResponderHandler())

        // Repeating the same name does not call the factory again.
        assertEquals(2, made)
        for (container in listOf(propsFirst, nameFirst)) {
            assertEquals(1, container.childCount)
            // In either order, the view receives the props as a plain Kotlin map once it exists.
            assertEquals(plainProps, (container.getChildAt(0) as PlayerView).props.last())
        }
        assertEquals("nobody", (unknown.getChildAt(0) as EmptyBrownfieldView).name)
    }
}
