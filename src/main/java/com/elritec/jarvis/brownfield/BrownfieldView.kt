package com.elritec.jarvis.brownfield

/**
 * A native view shown inside the React Native `BrownfieldView` component. Implementations are
 * Views, created by a [BrownfieldViewFactory].
 */
interface BrownfieldView {
    /**
     * Called with the component's `nativeProps` each time they are set.
     */
    fun setNativeProps(props: Map<String, Any?>)
}
