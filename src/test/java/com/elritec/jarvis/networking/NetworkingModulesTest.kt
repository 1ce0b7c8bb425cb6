package com.elritec.jarvis.networking

import android.webkit.CookieManager
import com.elritec.app
import com.elritec.resumedContext
import com.elritec.stubs.RecordingPromise
import com.elritec.waitFor
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.modules.network.OkHttpClientProvider
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import javax.net.ssl.SSLException

@RunWith(RobolectricTestRunner::class)
class NetworkingModulesTest {

    @Test
    fun clearsAllCookies() {
        val cookies = CookieManager.getInstance()
        // A cookie is planted first so its absence afterwards proves the clear reached the shared
        // CookieManager.
        cookies.setCookie("https://example.com", "session=1")
        val promise = RecordingPromise()

        CookieManagerBridgeModule(resumedContext()).clearAll(promise)

        waitFor { promise.isResolved }
        assertEquals(true, promise.value)
        assertNull(cookies.getCookie("https://example.com"))
    }

    @Test
    fun trustsTheGivenCertificatesBesidesThePlatformOnes() {
        // The certificate is self-issued for "localhost", so no platform trust store accepts it.
        val held = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        val server = MockWebServer()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(held).build().sslSocketFactory(), false)
        server.enqueue(MockResponse().setBody("pinned"))
        val der = File(app.filesDir, "server.der").apply { writeBytes(held.certificate.encoded) }
        fun get() = OkHttpClientProvider.createClient().newCall(Request.Builder().url(server.url("/")).build()).execute()

        // Before trusting the certificate, the TLS handshake with the mock server fails.
        assertThrows(SSLException::class.java) { get() }
        PinningManagerBridgeModule(resumedContext()).trustCertificates(JavaOnlyArray.of("file://${der.path}"))

        get().use {
            assertEquals(200, it.code)
            assertEquals("pinned", it.body!!.string())
        }
        server.shutdown()
    }
}
