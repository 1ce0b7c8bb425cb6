package com.elritec.jarvis.brownfield

import android.content.Context

/**
 * A factory to create instances of a [BrownfieldView] to be added to the view hierarchy.
 */
fun interface BrownfieldViewFactory {
    /**
     * Called with the container's context when the container first receives its name.
     */
    fun view(context: Context): BrownfieldView
}
