/*
 * Hosts one React root view in a native activity and passes the back press, activity results, new
 * intents and key-ups on to BrownfieldReact.shared. The activity is registered for lifecycle
 * management before the root view is built, and the root view's component name is read from
 * JarvisClientUtil at creation.
 */
package com.elritec.example

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import androidx.appcompat.app.AppCompatActivity
import com.elritec.jarvis.brownfield.BrownfieldReact
import com.elritec.jarvis.client.JarvisClientUtil
import com.facebook.react.ReactRootView

/**
 * A native activity whose content is the React screen the Jarvis client selects, as BrownfieldReact
 * asks of its host.
 */
class ExampleActivity : AppCompatActivity() {
    lateinit var rootView: ReactRootView

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the AppCompat window is built with this no-action-bar
        // theme.
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
        super.onCreate(savedInstanceState)
        BrownfieldReact.shared.manageReactLifecycle(this)
        rootView = BrownfieldReact.shared.reactView(this, JarvisClientUtil.getMainComponentName(), null)
        setContentView(rootView)
    }

    @Deprecated("Android's own deprecation")
    override fun onBackPressed() {
        // System back handling runs only when BrownfieldReact reports that it did not consume the
        // press.
        if (!BrownfieldReact.shared.onBackPressed(this)) {
            super.onBackPressed()
        }
    }

    @Deprecated("Android's own deprecation")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        BrownfieldReact.shared.onActivityResult(this, requestCode, resultCode, data)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        BrownfieldReact.shared.onNewIntent(this, intent)
    }

    /**
     * True, meaning consumed, when BrownfieldReact treated the key as a dev menu or reload
     * request; otherwise the default handling decides.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?) =
        BrownfieldReact.shared.shouldShowDevMenuOrReload(this, keyCode) || super.onKeyUp(keyCode, event)
}
