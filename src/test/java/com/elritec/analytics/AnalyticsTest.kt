/*
 * Robolectric tests of Analytics uploading VideoTracker sessions to a MockWebServer. Each test
 * points Analytics at the server, starts trackers, adds entries and calls uploadTrackers. The
 * callback records session ids into thread-safe lists, and the tests wait on those lists before
 * asserting. The tests check the path, headers, body shape, Base64 ids and attribute defaults.
 * They also check that uploaded trackers are removed, that a tracker is kept after a 500 response,
 * and that the trackers dump is readable.
 */
package com.elritec.analytics

import android.util.Base64
import com.elritec.analytics.trackers.VideoTracker
import com.elritec.app
import com.elritec.waitFor
import com.google.common.util.concurrent.MoreExecutors
import com.google.gson.JsonParser
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    private val server = MockWebServer()
    /**
     * Copy-on-write lists, because the callback may add from the upload thread while the test
     * thread reads.
     */
    private val succeeded = CopyOnWriteArrayList<String>()
    private val failed = CopyOnWriteArrayList<String>()
    private val callback = object : Analytics.OnTrackerUploaded {
        override fun onSuccess(sessionId: String) { succeeded += sessionId }
        override fun onFailure(sessionId: String) { failed += sessionId }
    }

    @After
    fun stop() = server.shutdown()

    /**
     * The base URL is the server root, so each request path starts with /api/v2/.
     */
    private fun analytics() = Analytics.Builder(app).setBaseUrl(server.url("/").toString())
        .setAuthUser("token").setUserAgent("agent").build()

    private fun assertUploaded(
        requests: Map<String?, RecordedRequest>, tracker: VideoTracker, clip: String, user: String,
        start: Long, end: Long, attributes: String
    ) {
        // Requests are keyed by path, and each path carries the session id, so uploads match their
        // trackers whatever order they arrive in.
        val request = requests["/api/v2/analytics/sessions/${tracker.sessionId}/activities"]!!
        assertEquals("POST", request.method)
        assertEquals("token", request.getHeader("hudl-authtoken"))
        assertEquals("agent", request.getHeader("User-Agent"))
        // Only the presence of the device headers is checked, since their values depend on the
        // emulated device.
        listOf("hudl-os-version", "hudl-device-make", "hudl-device-model").forEach { assertTrue(it in request.headers.names()) }
        // single() fails unless the body is a one-element array, so each tracker travels in its
        // own request.
        val json = JsonParser.parseString(request.body.readUtf8()).asJsonArray.single().asJsonObject
        assertEquals(tracker.sessionId, json["sessionId"].asString)
        // Subject and actor ids are sent Base64-encoded; decoding must give back what
        // VideoTracker.create received.
        assertEquals(clip, String(Base64.decode(json["subjectId"].asString, Base64.DEFAULT)))
        assertEquals(user, String(Base64.decode(json["actorId"].asString, Base64.DEFAULT)))
        assertEquals("video", json["type"].asString)
        val entry = json["entries"].asJsonArray.single().asJsonObject
        assertEquals(listOf(start, end), listOf(entry["startUtc"].asLong, entry["endUtc"].asLong))
        // Comparing parsed JSON makes key order irrelevant.
        assertEquals(JsonParser.parseString(attributes), entry["attributes"])
    }

    @Test
    fun uploadsEachTrackerAsAOneElementJsonArray() {
        server.enqueue(MockResponse().setBody("{}"))
        server.enqueue(MockResponse().setBody("{}"))
        val analytics = analytics()
        val watched = VideoTracker.create("clip1", "user1")
        val plain = VideoTracker.create("clip2", "user2")
        analytics.startTracking(watched)
        analytics.startTracking(plain)
        analytics.addEntryForTracker(
            VideoTracker.createEntry(1000, 2000).setResolution(720).setIsMuted(true).setPlaybackRate(1.5),
            watched.sessionId
        )
        analytics.addEntryForTracker(VideoTracker.createEntry(3000, 4000), plain.sessionId)

        analytics.uploadTrackers(callback)

        val requests = List(2) { server.takeRequest(5, TimeUnit.SECONDS)!! }.associateBy { it.path }
        // sequenceNumber is a request's index on its connection. Values 0 then 1 mean the second
        // request reused the first connection.
        assertEquals("closed responses free their connection", listOf(0, 1), requests.values.map { it.sequenceNumber })
        // Values set on the entry arrive as strings: 720 becomes "720", true becomes "true" and
        // 1.5 becomes "1.5".
        assertUploaded(requests, watched, "clip1", "user1", 1000, 2000, """{"resolution":"720","muted":"true","rate":"1.5"}""")
        // An entry with no setters gets the defaults "Unknown", "false" and "1.0".
        assertUploaded(requests, plain, "clip2", "user2", 3000, 4000, """{"resolution":"Unknown","muted":"false","rate":"1.0"}""")
        waitFor { succeeded.size == 2 }
        assertEquals(setOf(watched.sessionId, plain.sessionId), succeeded.toSet())
        // Trackers are removed once uploaded.
        assertTrue(analytics.trackers.isEmpty())
    }

    @Test
    fun uploadsEveryTrackerWithAnExecutorOnTheCallingThread() {
        repeat(2) { server.enqueue(MockResponse()) }
        val analytics = Analytics.Builder(app).setBaseUrl(server.url("/").toString()).setAuthUser("token")
            .setUserAgent("agent").setExecutor(MoreExecutors.newDirectExecutorService()).build()
        repeat(2) { analytics.startTracking(VideoTracker.create("clip$it", "user")) }

        analytics.uploadTrackers(callback)

        // waitFor idles the main looper first, so this passes whether the callbacks run inline or
        // are posted there.
        waitFor { succeeded.size == 2 }
        assertTrue(analytics.trackers.isEmpty())
    }

    @Test
    fun keepsTrackerOnServerErrorAndRejectsBadInput() {
        server.enqueue(MockResponse().setResponseCode(500))
        val analytics = analytics()
        val tracker = VideoTracker.create("clip1", "user1")
        analytics.startTracking(tracker)

        analytics.uploadTrackers(callback)

        waitFor { failed.isNotEmpty() }
        assertEquals(listOf(tracker.sessionId), failed)
        assertTrue(succeeded.isEmpty())
        // The failed tracker stays registered.
        assertEquals(listOf(tracker), analytics.trackers.toList())
        assertThrows(IllegalArgumentException::class.java) {
            // An entry for a session id that was never started is rejected.
            analytics.addEntryForTracker(VideoTracker.createEntry(0, 1), "unknown")
        }
        assertThrows(NullPointerException::class.java) {
            // With no base URL set, build throws.
            Analytics.Builder(app).setAuthUser("token").setUserAgent("agent").build()
        }
    }

    @Test
    fun trackersToStringShowsDecodedIdsAndEntries() {
        val analytics = analytics()
        val tracker = VideoTracker.create("clip1", "user1")
        analytics.startTracking(tracker)
        analytics.addEntryForTracker(VideoTracker.createEntry(1000, 2000).setResolution(720), tracker.sessionId)

        // The dump decodes the ids, and the attributes print in the map's key=value form, because
        // Entry.toString appends the map directly.
        val text = analytics.trackersToString

        listOf("sessionId: ${tracker.sessionId}", "subjectId: clip1", "actorId: user1", "type: video",
            "startUtc: 1000", "endUtc: 2000", "resolution=720", "muted=false", "rate=1.0").forEach {
            assertTrue(text, text.contains(it))
        }
    }
}
