// Stand-in for the JavaScript side of a React Native promise, which cannot run here (React
// Native's PromiseImpl.reject needs its native libraries): records whether and with what the
// promise was resolved or rejected.
package com.elritec.stubs

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class RecordingPromise : Promise {
    private val settled = CountDownLatch(1)

    @Volatile var isResolved = false
        private set
    @Volatile var value: Any? = null
        private set
    @Volatile var rejectCode: String? = null
        private set
    @Volatile var rejectMessage: String? = null
        private set

    val isRejected get() = rejectCode != null

    /**
     * Waits until the promise is settled from another thread, for at most [seconds].
     */
    fun await(seconds: Long = 5): RecordingPromise = apply { settled.await(seconds, TimeUnit.SECONDS) }

    override fun resolve(value: Any?) {
        this.value = value
        isResolved = true
        settled.countDown()
    }

    private fun rejected(code: String?, message: String?, throwable: Throwable?) {
        rejectCode = code ?: "EUNSPECIFIED"
        rejectMessage = message ?: throwable?.message
        settled.countDown()
    }

    override fun reject(code: String?, message: String?) = rejected(code, message, null)
    override fun reject(code: String?, throwable: Throwable?) = rejected(code, null, throwable)
    override fun reject(code: String?, message: String?, throwable: Throwable?) = rejected(code, message, throwable)
    override fun reject(throwable: Throwable) = rejected(null, null, throwable)
    override fun reject(throwable: Throwable, userInfo: WritableMap?) = rejected(null, null, throwable)
    override fun reject(code: String?, userInfo: WritableMap) = rejected(code, null, null)
    override fun reject(code: String?, throwable: Throwable?, userInfo: WritableMap?) = rejected(code, null, throwable)
    override fun reject(code: String?, message: String?, userInfo: WritableMap) = rejected(code, message, null)
    override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) =
        rejected(code, message, throwable)
    @Deprecated("React Native's own deprecation")
    override fun reject(message: String?) = rejected(null, message, null)
}
