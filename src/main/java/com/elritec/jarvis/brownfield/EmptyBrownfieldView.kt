package com.elritec.jarvis.brownfield

import android.content.Context
import android.view.View

/**
 * Stands in for a [BrownfieldView] whose name has no registered factory. It shows nothing and
 * ignores its props.
 */
class EmptyBrownfieldView(val name: String, context: Context) : View(context), BrownfieldView {
    override fun setNativeProps(props: Map<String, Any?>) {
        // no-op
    }
}
