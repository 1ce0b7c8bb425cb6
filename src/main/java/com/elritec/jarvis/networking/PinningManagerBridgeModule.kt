/*
 * Lets React Native change which server certificates app network traffic trusts. trustCertificates
 * rebuilds the shared handshakeCertificates field from the platform store plus certificates read
 * from URLs or raw resources. hookIntoNetworkingModule then installs client builders for the
 * networking module and OkHttpClientProvider, and patches the image pipeline's fetcher if it
 * already exists. The installed lambdas read the field each time a client is built, so clients
 * built after a later call use the new set, while clients built earlier keep theirs.
 */
package com.elritec.jarvis.networking

import android.net.Uri
import android.util.Log
import com.facebook.imagepipeline.backends.okhttp3.OkHttpNetworkFetcher
import com.facebook.imagepipeline.core.ImagePipelineConfigInterface
import com.facebook.imagepipeline.core.ImagePipelineFactory
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.modules.network.NetworkingModule
import com.facebook.react.modules.network.OkHttpClientProvider
import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.lang.reflect.Field
import java.net.URL
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import kotlin.jvm.Throws
import okhttp3.tls.HandshakeCertificates

/**
 * Pinning Manager bridge to React Native
 */
class PinningManagerBridgeModule(context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {

    /**
     * Read by the hooks installed below; it starts as platform-only trust.
     */
    private var handshakeCertificates = defaultHandshakeCertificates()

    /**
     * Call this from RN with an array of SSL DER certificates path.
     * Each call replaces the certs trusted by a previous call.
     */
    @ReactMethod
    @Throws(
        IOException::class,
        IllegalAccessException::class,
        NoSuchFieldException::class,
        CertificateException::class
    )
    fun trustCertificates(certs: ReadableArray) {

        // Start again from the platform trusted certificates.
        handshakeCertificates = defaultHandshakeCertificates()
        // With an empty array the field stays platform-only, yet the hooks are still installed, so
        // new clients drop custom certificates from an earlier call.
        if (certs.size() > 0) {
            val certificateFactory = CertificateFactory.getInstance("X.509")
            val builder = HandshakeCertificates.Builder()
            // Each element is cast to String below, so a non-string entry throws
            // ClassCastException.
            val certList: ArrayList<Any> = certs.toArrayList()
            for (filename in certList) {
                // Loads trusted certificates provided by the app during runtime.
                Log.d(name, "Loading cert from path $filename")
                // An entry may be a URL with a scheme or a raw resource name; see
                // getCertInputStream.
                val caInput = BufferedInputStream(getCertInputStream(filename as String))
                // If parsing throws, the exception leaves this method with the field already reset
                // to platform-only trust and the hooks not reinstalled.
                certificateFactory.generateCertificate(caInput).run {
                    caInput.close()
                    builder.addTrustedCertificate(this as X509Certificate)
                    Log.d(name, "Cert loaded")
                }
            }
            // Custom certificates are added on top of the platform roots, so two files give
            // platform roots plus those two.
            handshakeCertificates = builder
                .addPlatformTrustedCertificates() // Also trust the default trust manager.
                .build()
        }
        hookIntoNetworkingModule()
    }

    @Throws(IllegalAccessException::class, NoSuchFieldException::class)
    private fun hookIntoNetworkingModule() {
        // This allows requests to trust the certs
        NetworkingModule.setCustomClientBuilder { okHttpClient ->
            okHttpClient.sslSocketFactory(
                handshakeCertificates.sslSocketFactory(),
                handshakeCertificates.trustManager
            )
        }

        // This configures OkHttpClientProvider to trust the certs when a client is requested.
        OkHttpClientProvider.setOkHttpClientFactory {
            // Starting from React Native's default builder keeps its other settings and changes
            // only the TLS factory and trust manager.
            OkHttpClientProvider.createClientBuilder()
                .sslSocketFactory(
                    handshakeCertificates.sslSocketFactory(),
                    handshakeCertificates.trustManager
                )
                .build()
        }

        // Fix image pipeline certificate pinning.
        if (ImagePipelineFactory.hasBeenInitialized()) {
            // The pipeline config is reached through a private field by reflection; a missing
            // field throws NoSuchFieldException.
            val mConfigField: Field = ImagePipelineFactory::class.java.getDeclaredField("mConfig")
            mConfigField.isAccessible = true
            val imagePipelineConfig = mConfigField.get(ImagePipelineFactory.getInstance()) as ImagePipelineConfigInterface
            val okhttpClientField: Field = OkHttpNetworkFetcher::class.java
                .getDeclaredField("mCallFactory")
            okhttpClientField.isAccessible = true
            val customClient = OkHttpClientProvider.createClient()
            // Replaces the call factory on the existing fetcher with a client from the factory set
            // above, so later image loads use the new trust; if the fetcher is not an
            // OkHttpNetworkFetcher, the set throws IllegalArgumentException.
            okhttpClientField[imagePipelineConfig.networkFetcher] = customClient
        }
    }

    /**
     * Start from the platform trust store.
     */
    private fun defaultHandshakeCertificates(): HandshakeCertificates {
        return HandshakeCertificates.Builder()
            .addPlatformTrustedCertificates()
            .build()
    }

    private fun getCertInputStream(filename: String): InputStream {
        try {
            // Strings with a scheme, such as https or file, are opened as URLs; any parse or open
            // failure is swallowed and falls back to the raw-resource lookup.
            if (Uri.parse(filename).scheme != null) {
                return URL(filename).openStream()
            }
        } catch (e: Exception) { /* fall back to a raw resource */
        }
        val res = reactApplicationContext.resources
        // getIdentifier returns 0 when no raw resource has that name, and openRawResource then
        // throws Resources.NotFoundException.
        return res.openRawResource(
            res.getIdentifier(filename, "raw", reactApplicationContext.packageName)
        )
    }

    override fun getName(): String {
        return "PinningManagerBridgeModule"
    }
}
