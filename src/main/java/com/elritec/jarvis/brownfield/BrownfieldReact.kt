package com.elritec.jarvis.brownfield

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.facebook.react.ReactApplication
import com.facebook.react.ReactInstanceManager
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactRootView
import com.facebook.react.devsupport.DoubleTapReloadRecognizer
import com.google.gson.Gson
import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.lang.ref.WeakReference
import kotlin.reflect.KClass

/**
 * Class to manage react-native in a brownfield scenario.
 */
class BrownfieldReact(
    private val backgroundScheduler: Scheduler = Schedulers.io(),
    private val mainScheduler: Scheduler = AndroidSchedulers.mainThread()
) {
    /**
     * One Gson instance serializes outgoing data and parses incoming JSON for every event stream.
     */
    private val gson: Gson = Gson()

    companion object {
        /**
         * A shared instance.
         */
        @JvmStatic
        val shared: BrownfieldReact by lazy { BrownfieldReact() }

        // Joins name and id with an underscore, e.g. eventKey("save", "clip1") is "save_clip1".
        // Pairs that join to the same string match each other: ("a_b", "c") and ("a", "b_c") both
        // give "a_b_c".
        private fun eventKey(name: String, id: String) = "${name}_${id}"
    }

    /**
     * Events arriving from React. A PublishRelay never replays and never terminates, so only
     * subscribers present when accept is called receive an event.
     */
    private val reactEventsRelay: PublishRelay<ReactEvent> = PublishRelay.create()
    /**
     * Events going to React, read through nativeEvents(). An event accepted while nothing is
     * subscribed is dropped.
     */
    private val nativeEventsRelay: PublishRelay<ReactEvent> = PublishRelay.create()
    /**
     * Keeps key timing state between calls, so every activity using the shared instance feeds the
     * same recognizer.
     */
    private val doubleTapRecognizer = DoubleTapReloadRecognizer()
    /**
     * Registering a second factory under the same name replaces the first.
     */
    private val brownfieldViewFactories: HashMap<String, BrownfieldViewFactory> = HashMap()

    /**
     * React Native Resolvers registered to handle Promises from the React side of the application.
     * These are kept as a [WeakReference] to allow them to naturally be cleared when their owning object
     * is cleared, letting go of any dangling references to objects that may no longer be needed.
     */
    private val brownfieldPromiseResolvers: HashMap<String, WeakReference<((Map<String, Any?>) -> Any?)?>> = HashMap()

    /**
     * Register a promise resolver to handle promised values from react
     * @param key A key that the native side will use to indicate it is connected to this resolver
     * @param resolver A lambda that will be passed a Map representation from the React Native bridge, and get a value back.
     */
    fun registerPromiseResolver(key: String, resolver: (Map<String, Any?>) -> Any?): ResolverSubscription {
        // Replaces any resolver already under this key. Only a weak reference is stored, so the
        // caller must keep the returned subscription or the resolver can be collected.
        brownfieldPromiseResolvers[key] = WeakReference(resolver)

        return object : ResolverSubscription {
            // Strong reference that keeps the weakly registered resolver alive until cleared
            var retainedResolver: ((Map<String, Any?>) -> Any?)? = resolver

            // Removes by key only, so this also removes a resolver that was registered later under
            // the same key.
            override fun clear() {
                removePromiseResolver(key)
                retainedResolver = null
            }
        }
    }

    fun removePromiseResolver(key: String) {
        brownfieldPromiseResolvers.remove(key)
    }

    /**
     * Null when the key was never registered, was removed, or its resolver has been collected.
     */
    internal fun getPromiseResolver(key: String) = brownfieldPromiseResolvers[key]?.get()

    internal fun nativeEvents(): Observable<ReactEvent> = nativeEventsRelay.subscribeOn(backgroundScheduler)

    /**
     * The name is stored as the event key unchanged. The typed filters compare it to
     * eventKey(name, id), so it must arrive already joined.
     */
    internal fun onReactEvent(
        eventName: String,
        json: String?
    ) = reactEventsRelay.accept(ReactEvent(eventName, json))

    /**
     * Observe all ReactEvents. This method is mostly for internal use
     * or for power users who want to subscribe to all events.  In most cases
     * you should subscribe via the other [reactEvents] methods.
     *
     * @return An Observable that will contain the results form the React side
     */
    fun reactEvents(): Observable<ReactEvent> =
        reactEventsRelay.observeOn(mainScheduler)

    /**
     * Observe ReactEvents with type T
     *
     * @param name The event key found on TypeScript interface in
     * the root of your react-native app
     * @param uniqueID A string to reference this event response with (if for instance you have multiple similar views)
     * @param clazz A [KClass] instance that will be used to deserialize the object
     * posted from react-native via the provide key
     *
     * @return An Observable that will contain the results form the React side
     * Events without a value are skipped.
     * If there is a deserialization problem the Observable will throw an error.
     */
    fun <T: Any> reactEvents(name: String, uniqueID: String, clazz: KClass<T>): Observable<T> = reactEventsRelay
        .subscribeOn(backgroundScheduler)
        .filter { it.eventKey == eventKey(name, uniqueID) && it.json != null }
        .map { gson.fromJson(it.json, clazz.java) }
        .observeOn(mainScheduler)

    /**
     * Observe ReactEvents that will not contain a value when emitted.
     *
     * @param eventName The event key found on TypeScript interface in
     * the root of your react-native app
     * @param uniqueID A string to reference this event response with (if for instance you have multiple similar views)
     *
     * @return An Observable that will contain the results form the React side.
     * The value emitted is Unit.
     */
    fun reactEvents(eventName: String, uniqueID: String): Observable<Unit> = reactEventsRelay
        .subscribeOn(backgroundScheduler)
        .filter { it.eventKey == eventKey(eventName, uniqueID) }
        .map { }
        .observeOn(mainScheduler)

    /**
     * Informs the React side of an event
     *
     * @param eventName The event key found on TypeScript interface in
     * the root of your react-native app
     * @param uniqueID A string to reference this event response with (if for instance you have multiple similar views)
     * @param data The value to pass across the bridge as JSON
     */
    fun postEventToReact(eventName: String, uniqueID: String, data: Any?) {
        // Gson writes a null data value as the string "null", so events posted from native always
        // carry JSON.
        val event = ReactEvent(eventKey(eventName, uniqueID), gson.toJson(data))
        nativeEventsRelay.accept(event)
    }

    /**
     * Throws ClassCastException if the Application does not implement ReactApplication.
     */
    private fun Context.reactHost(): ReactNativeHost = (applicationContext as ReactApplication).reactNativeHost
    private fun Context.reactInstanceManager(): ReactInstanceManager = reactHost().reactInstanceManager

    /* * * * * * * * * * * * * * * * *
     * Initialization Methods
     * * * * * * * * * * * * * * * * */

    /**
     * Instructs Brownfield React to manage the lifecycle of this [AppCompatActivity]
     * @param activity The instance of [AppCompatActivity] that will be managed
     */
    fun manageReactLifecycle(activity: AppCompatActivity) = manageReactLifecycle(activity, activity.lifecycle)

    /**
     * Instructs Brownfield React to manage the lifecycle of this [Fragment]
     * @param fragment The instance of [Fragment] that will be managed
     */
    fun manageReactLifecycle(fragment: Fragment) = manageReactLifecycle(fragment.requireActivity(), fragment.lifecycle)

    /**
     * For a fragment this is the host activity, so the fragment's ON_DESTROY reports the whole
     * activity as destroyed to React. The observer holds the activity until that lifecycle is
     * destroyed.
     */
    private fun manageReactLifecycle(activity: Activity, lifecycle: Lifecycle) {
        val host = activity.reactHost()
        lifecycle.addObserver(object : LifecycleObserver {
            @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
            fun onResume() {
                // Not guarded by hasInstance(), so a resume can create the React instance.
                host.reactInstanceManager.onHostResume(activity)
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
            fun onPause() {
                // Guarded so that pausing never creates an instance only to pause it.
                if (host.hasInstance()) {
                    host.reactInstanceManager.onHostPause(activity)
                }
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            fun onDestroy() {
                if (host.hasInstance()) {
                    host.reactInstanceManager.onHostDestroy(activity)
                }
            }
        })
    }

    /* * * * * * * * * * * * * * * * *
     * Common React Native Forwarded Methods
     * * * * * * * * * * * * * * * * */

    /**
     * Method to expose react native reload shortcuts in the context of a brownfield application.
     * Calling this method on [KeyEvent.KEYCODE_MENU] will show the Dev menu options when developer support is enabled.
     * Calling this method twice in quick succession with [KeyEvent.KEYCODE_R] will
     * reload the JS.
     *
     * @param keyCode The keyCode that was passed to [Activity.onKeyUp]
     * @return True if [keyCode] was handled and react-native consumed this event.
     */
    fun shouldShowDevMenuOrReload(activity: Activity, keyCode: Int): Boolean {
        val host = activity.reactHost()
        // Both shortcuts work only in developer-support mode, and only after an instance exists.
        if (host.hasInstance() && host.useDeveloperSupport) {
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                host.reactInstanceManager.showDevOptionsDialog()
                return true
            } else if (doubleTapRecognizer.didDoubleTapR(keyCode, activity.currentFocus)) {
                host.reactInstanceManager.devSupportManager.handleReloadJS()
                return true
            }
        }
        return false
    }

    /**
     * Notifies React that the back button was pressed.  For handling BackButtons in your
     * React side see the BackHandler component from the react-native SDK.
     *
     * Call this function from your [AppCompatActivity.onBackPressed] function
     *
     * @return True if the back press was consumed by react-native or false if not
     */
    fun onBackPressed(activity: Activity): Boolean {
        val host = activity.reactHost()
        // Returns true whenever an instance exists, whether or not the JS side handled the press.
        if (host.hasInstance()) {
            host.reactInstanceManager.onBackPressed()
            return true
        }
        return false
    }

    /**
     * Must be called from the [AppCompatActivity.onActivityResult] so that react may forward the
     * intent results to the Activity
     */
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        val host = activity.reactHost()
        // Without an instance the result is dropped.
        if (host.hasInstance()) {
            host.reactInstanceManager.onActivityResult(activity, requestCode, resultCode, data)
        }
    }

    /**
     * To support launching the Activity via a deep link ensure this is called from
     * [AppCompatActivity.onNewIntent] and onCreate.
     */
    fun onNewIntent(activity: Activity, intent: Intent?): Boolean {
        val host = activity.reactHost()
        // Returns false for a null intent or when no instance exists yet.
        return if (intent != null && host.hasInstance()) {
            host.reactInstanceManager.onNewIntent(intent)
            true
        } else {
            false
        }
    }

    /* * * * * * * * * * * * * * * * *
     * React View Helpers
     * * * * * * * * * * * * * * * * */

    /**
     * Creates an eagerly instantiated React Native Root View.  Will only dispose the ReactRootView when
     * the owning [activity] is destroyed.
     *
     * It is recommended that you cache this Root view and subsequent calls to [reactView]
     * to ensure children maintain their state the same as React and may be reattached to your view hierarchy.
     * Reuse within an activity failing to do so may result in state resets in your React code.
     *
     * @param activity The activity that will own the created ReactRootView.
     *
     * @param componentName The key this view uses to index itself into the AppRegistry for React Native
     *
     * @return The ReactRootView instance that was created for your AppRegistry key.
     */
    fun reactView(activity: AppCompatActivity, componentName: String, initialProps: Bundle?) = reactView(
        activity,
        activity.lifecycle,
        componentName,
        initialProps
    )

    /**
     * Creates an eagerly instantiated React Native Root View.  Will only dispose the ReactRootView when
     * the owning [fragment] is destroyed.
     *
     * It is recommended that you cache this Root view and subsequent calls to [reactView]
     * to ensure children maintain their state the same as React and may be reattached to your view hierarchy.
     * Reuse within an activity failing to do so may result in state resets in your React code.
     *
     * @param fragment The fragment that will own the created ReactRootView.
     *
     * @param componentName The key this view uses to index itself into the AppRegistry for React Native
     *
     * @return The ReactRootView instance that was created for your AppRegistry key.
     */
    fun reactView(fragment: Fragment, componentName: String, initialProps: Bundle?) = reactView(
        fragment.requireContext(),
        fragment.lifecycle,
        componentName,
        initialProps
    )

    /**
     * Creates a React view that will be disposed of when the passed in [activity] is disposed.
     *
     * @param activity The [AppCompatActivity] that this [ReactRootView] will be launched in the context of
     * @param componentName The React Native component name to launch
     * @param initialProps The optional [Bundle] to pass as the component initial props
     *
     * @return The configured [ReactRootView] that can be added to your view hierarchy.
     */
    fun reactView(activity: AppCompatActivity, reactRootView: ReactRootView, componentName: String, initialProps: Bundle?) =
        reactView(
            activity,
            activity.lifecycle,
            reactRootView,
            componentName,
            initialProps
        )

    /**
     * Creates a React view that will be disposed of when the passed in [fragment] is disposed.
     *
     * @param fragment The backing [Fragment] instance that will dictate the life of the returned [ReactRootView]
     * @param componentName The React Native component name to launch
     * @param initialProps The optional [Bundle] to pass as the component initial props
     *
     * @return The configured [ReactRootView] that can be added to your view hierarchy.
     */
    fun reactView(fragment: Fragment, reactRootView: ReactRootView, componentName: String, initialProps: Bundle?) =
        reactView(
            fragment.requireContext(),
            fragment.lifecycle,
            reactRootView,
            componentName,
            initialProps
        )

    /**
     * Creates a React view that will be disposed of when the passed in [lifecycle] is disposed.
     *
     * @param context The Context that will launch the React Application.
     * @param lifecycle The [Lifecycle] instance that will manage when to dispose of this instance of [ReactRootView]
     * @param componentName The React Native component name to launch
     * @param initialProps The optional [Bundle] to pass as the component initial props
     *
     * @return The configured [ReactRootView] that can be added to your view hierarchy.
     */
    private fun reactView(
        context: Context,
        lifecycle: Lifecycle,
        componentName: String,
        initialProps: Bundle? = null
    ) = reactView(context, lifecycle, ReactRootView(context), componentName, initialProps)

    /**
     * Creates a React view that will be disposed of when the passed in [lifecycle] is disposed.
     *
     * @param context The Context that will launch the React Application.
     * @param lifecycle The [Lifecycle] instance that will manage when to dispose of this instance of [ReactRootView]
     * @param componentName The React Native component name to launch
     * @param initialProps The optional [Bundle] to pass as the component initial props
     *
     * @return The configured [ReactRootView] that can be added to your view hierarchy.
     */
    private fun reactView(
        context: Context,
        lifecycle: Lifecycle,
        reactRootView: ReactRootView,
        componentName: String,
        initialProps: Bundle? = null
    ): ReactRootView {
        // Starts rendering at once with the application-wide instance manager. Every root view
        // shares that one manager.
        reactRootView.startReactApplication(
            (context.applicationContext as ReactApplication).reactNativeHost.reactInstanceManager,
            componentName,
            initialProps
        )
        // The view stays mounted until the owning lifecycle reaches ON_DESTROY, even while it is
        // detached from the hierarchy.
        lifecycle.addObserver(object : LifecycleObserver {
            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            fun onDestroy() {
                reactRootView.unmountReactApplication()
            }
        })
        return reactRootView
    }

    /**
     * Register a [BrownfieldViewFactory] that will create a [BrownfieldView] instance for your `name` value to be used
     * in the React Native `BrownfieldView` custom component. Use this to create native UI components that need
     * to be used as your view in a cross-platform React Native application.
     * @param name This is the value that matches the specific instance you are correlating with a
     * specific [BrownfieldView] implementation.
     * @param factory The [BrownfieldViewFactory] that will be called when creating the React Native components.
     */
    fun registerBrownfieldViewFactory(name: String, factory: BrownfieldViewFactory) {
        // The factory is looked up each time a container first receives its name, so registering
        // must happen before that.
        this.brownfieldViewFactories[name] = factory
    }

    /**
     * The registered [BrownfieldViewFactory] based on its `name` value
     * @param name The name passed to [registerBrownfieldViewFactory]
     * @return The registered [BrownfieldViewFactory] instance or `null`
     */
    fun getBrownfieldViewFactory(name: String): BrownfieldViewFactory? = brownfieldViewFactories[name]

}
