/*
 * Registers BrownfieldViewContainer with React Native as the "BrownfieldView" component: each
 * instance gets a new container, and the "name" and "nativeProps" props are forwarded to that
 * container's setters.
 */
package com.elritec.jarvis.brownfield

import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

class BrownfieldViewManager: SimpleViewManager<BrownfieldViewContainer>() {
    override fun getName(): String {
        return "BrownfieldView"
    }

    override fun createViewInstance(reactContext: ThemedReactContext): BrownfieldViewContainer = BrownfieldViewContainer(reactContext)

    @ReactProp(name = "name")
    fun setName(container: BrownfieldViewContainer, name: String) {
        container.setName(name)
    }

    @ReactProp(name = "nativeProps")
    fun setNativeProps(container: BrownfieldViewContainer, props: ReadableMap) {
        // The bridge's ReadableMap is converted to a HashMap so the container works with a plain
        // Kotlin map.
        container.setNativeProps(props.toHashMap())
    }
}
