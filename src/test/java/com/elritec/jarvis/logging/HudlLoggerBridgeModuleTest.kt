/*
 * Drives the JavaScript-facing logger module through its whole life: refusing uploads before setup
 * and user info, writing log lines for usage, error, warn and info calls, uploading on request,
 * and queuing an upload when the app goes to the background. Lines are read from the app's private
 * "logs" directory. Uploads run as jobs captured by `RecordingJobScheduler` and executed by
 * `runQueuedUploads` against a `MockWebServer`.
 */
package com.elritec.jarvis.logging

import android.app.Activity
import android.content.Context
import com.elritec.RecordingJobScheduler
import com.elritec.app
import com.elritec.resumedContext
import com.elritec.runQueuedUploads
import com.elritec.settled
import com.elritec.waitFor
import com.facebook.react.bridge.JavaOnlyMap
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingJobScheduler::class])
class HudlLoggerBridgeModuleTest {

    @Test
    fun logsFromJavaScriptAndUploadsWhenAsked() {
        val server = MockWebServer()
        val module = HudlLoggerBridgeModule(resumedContext())
        val dir = app.getDir("logs", Context.MODE_PRIVATE)
        fun lines() = dir.listFiles()!!.flatMap { it.readLines() }
        fun upload() = settled { module.flushAndUpload(it) }

        // An upload is rejected both before `setup` and after `setup` but before `setUserInfo`.
        assertTrue(upload().isRejected)
        module.setup(false, server.url("/logs").toString(), "Coach")
        assertTrue(upload().isRejected)
        module.setUserInfo("user1", "token", "team1", "coach")
        module.logUsage("Video", "Play", JavaOnlyMap.of("clip", "c1"))
        module.logError("E42", "Clip.play", JavaOnlyMap.of("a", 1))
        module.logWarn("warned", "Screen.open", JavaOnlyMap.of("b", "2"))
        module.logInfo("informed", "Screen.close", JavaOnlyMap())

        // Writes land on disk asynchronously, so the test waits for all four lines.
        waitFor { lines().size == 4 }
        val user = "App=Coach,Platform=Android,AuthUser=user1,Attributes=[CreatorUserId=user1,Device=[AppID=com.elritec,"
        listOf("[INFO] [Audit] Func=Video,Op=Play,$user", "[ERROR] Error=E42,Method=Clip.play,$user",
            "[WARN] Message=warned [b=2],$user", "[INFO] Message=informed,$user"
        ).zip(lines()).forEach { (expected, line) -> assertTrue(line, line.contains(expected)) }
        // The numeric attribute 1 is written as "1.0", and the map attributes end each line.
        assertTrue(lines()[0].endsWith(",clip=c1]") && lines()[1].endsWith(",a=1.0]"))

        server.enqueue(MockResponse())
        assertEquals(true, upload().value)
        // Asking for an upload resolves true and queues a job; the request only reaches the server
        // when the queued job is run.
        waitFor { RecordingJobScheduler.queued.isNotEmpty() }
        runQueuedUploads()
        val request = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("token", request.getHeader("hudl-authtoken"))
        assertTrue(request.getHeader("User-Agent")!!.startsWith("Coach,"))
        // After a successful upload the log files are removed from the directory.
        waitFor { dir.listFiles()!!.isEmpty() }

        module.logInfo("before stop", "Screen.close", JavaOnlyMap())
        waitFor { lines().isNotEmpty() }
        // Pausing and stopping an activity is expected to queue another upload for the pending
        // line.
        Robolectric.buildActivity(Activity::class.java).setup().pause().stop()
        waitFor { RecordingJobScheduler.queued.isNotEmpty() }
        server.shutdown()
    }
}
