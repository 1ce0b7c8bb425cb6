// Stand-in for a JavaScript engine (Hermes or JSC), which these machines do not have: it answers
// that there is none, so React Native's attempt to create a React context fails on its background
// thread while everything the native side sets up still runs.
package com.elritec.stubs

import com.facebook.react.bridge.JavaScriptExecutor
import com.facebook.react.bridge.JavaScriptExecutorFactory

class NoJavaScriptEngine : JavaScriptExecutorFactory {
    override fun create(): JavaScriptExecutor = throw UnsupportedOperationException("No JavaScript engine here")

    override fun startSamplingProfiler() {}

    override fun stopSamplingProfiler(filename: String) {}
}
