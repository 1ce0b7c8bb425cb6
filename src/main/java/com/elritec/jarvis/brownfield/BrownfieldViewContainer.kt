package com.elritec.jarvis.brownfield

import android.content.Context
import android.view.View
import android.widget.FrameLayout

/**
 * The native component that works with the React Native side to pass data native component.
 */
class BrownfieldViewContainer(context: Context): FrameLayout(context) {
    /**
     * Created at most once. Later name changes do not replace it.
     */
    private var contentView: BrownfieldView? = null
    private var viewName: String? = null
    private var props: Map<String, Any?>? = null

    /**
     * Set the name of the [BrownfieldView]. This value is used to get the [BrownfieldViewFactory] to create the
     * [BrownfieldView] implementation.
     * @param name The name of the view
     */
    fun setName(name: String) {
        viewName = name
        setupView()
    }

    /**
     * Set props to be passed to the [BrownfieldView]
     * @param props Props hash for the [BrownfieldView]
     */
    fun setNativeProps(props: Map<String, Any?>) {
        this.props = props
        setupView()
    }

    /**
     * Name and props can arrive in either order. The view is created once a name is known, and
     * stored props are reapplied on every call.
     */
    private fun setupView() {
        if (contentView == null) {
            viewName?.let { name ->
                val view = BrownfieldReact.shared.getBrownfieldViewFactory(name)?.view(context) ?:
                        EmptyBrownfieldView(name, context)
                contentView = view
                addView(view as? View)
            }
        }

        props?.let {
            contentView?.setNativeProps(it)
        }
    }
}
