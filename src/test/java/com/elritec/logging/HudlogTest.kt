/*
 * Tests the `Hudlog` facade end to end: writing formatted lines to LOG_ files, notifying message
 * and exception listeners, falling back to defaults before `init`, and uploading log files. `init`
 * points `Hudlog` at a fresh temporary "logs" folder, and `stop` clears the logger after each
 * test, so every test starts uninitialised. Uploads are queued as jobs on `RecordingJobScheduler`,
 * and the `upload` helper runs them against a `MockWebServer`. Which files are deleted, kept or
 * skipped depends on the server's response and on tokens refused earlier.
 */
package com.elritec.logging

import com.elritec.RecordingJobScheduler
import com.elritec.app
import com.elritec.logging.internal.NoOpLogUsageBuilder
import com.elritec.logging.internal.defaults.DefaultRunOnThread
import com.elritec.runQueuedUploads
import com.elritec.waitFor
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingJobScheduler::class])
class HudlogTest {
    /**
     * The temporary folder gives each test its own log directory, so files from one test cannot
     * leak into another.
     */
    @get:Rule
    val folder = TemporaryFolder()
    private val server = MockWebServer()
    private val reported = CopyOnWriteArrayList<Throwable>()
    private lateinit var dir: File

    private fun init() {
        dir = folder.newFolder("logs")
        Hudlog.init(false, "1.2", "com.example.app", dir, "Coach", "Android")
        // Exceptions that `Hudlog` reports, both from `reportException` and from failed uploads,
        // are collected here for assertions.
        Hudlog.addReportedExceptionListener { reported += it }
    }

    /**
     * Only files named LOG_*.log count as logs, so other files in the folder are left out.
     */
    private fun logFiles() = dir.listFiles()!!.filter { it.name.startsWith("LOG_") && it.name.endsWith(".log") }

    private fun logLines() = logFiles().flatMap { it.readLines() }

    @After
    fun stop() {
        server.shutdown()
        // Resetting the logger returns `Hudlog` to its uninitialised state for the next test.
        Hudlog.setLogger(null)
    }

    @Test
    fun writesEveryLogAsALineOfTheLogFile() {
        init()
        val heard = CopyOnWriteArrayList<String>()
        Hudlog.addLogMessageListener { message, level -> heard += "$level $message" }
        Hudlog.setUserAttributes("user1", "team1")

        Hudlog.i("Tag", "info message", true)
        Hudlog.w("Tag", "warn message", true)
        // The newline is removed from the saved line, so it reads "errormessage", and Error and
        // Method are written as null.
        Hudlog.e("Tag", "error\nmessage", true)
        // Without the third argument the message reaches listeners but is not written to the file.
        Hudlog.i("Tag", "not saved")
        Hudlog.logUsage(Log.CoreFunctions.Trace, Log.CoreOperations.User).message("used").log()
        Hudlog.logUsage("Video", "Play").attributes(mapOf("clip" to "c1")).log()
        // The attributes are written in key order, so "a=1,b=2" appears even though b was given
        // first.
        Hudlog.logError("E42", "Clip.play", mapOf("b" to 2, "a" to 1))
        // In the saved line the "Open" passed to `traceHelper` replaces the map's "old" Action,
        // and the trace is logged as Func=Trace, Op=User.
        Hudlog.logTrace(Hudlog.traceHelper("Open", mapOf("Action" to "old", "screen" to "home")))
        Hudlog.reportException(IllegalStateException("boom"))

        // The nine calls produce seven saved lines: the unsaved info and the reported exception
        // add none.
        waitFor { logLines().size == 7 }
        val lines = logLines()
        val time = """\d{4}-\d\d-\d\d \d\d:\d\d:\d\d,\d{3} """
        val end = ",App=Coach,Platform=Android,AuthUser=user1,Attributes=\\[CreatorUserId=user1," +
            "Device=\\[AppID=com.example.app,AppVersion=1.2,.*\\],Team=team1,Timestamp=[^,\\]]*"
        listOf(
            "\\[INFO\\] Message=info message$end\\]",
            "\\[WARN\\] Message=warn message$end\\]",
            "\\[ERROR\\] Error=null,Method=null,Message=errormessage$end\\]",
            "\\[INFO\\] \\[Audit\\] Func=Trace,Op=User$end,message=used\\]",
            "\\[INFO\\] \\[Audit\\] Func=Video,Op=Play,App=Coach,Platform=Android,AuthUser=user1,Attributes=\\[" +
                "CreatorUserId=user1,Device=\\[.*\\],Team=team1,Timestamp=[^,]*,clip=c1\\]",
            "\\[ERROR\\] Error=E42,Method=Clip.play$end,a=1,b=2\\]",
            "\\[INFO\\] \\[Audit\\] Func=Trace,Op=User,App=Coach,Platform=Android,AuthUser=user1,Attributes=\\[" +
                "Action=Open,CreatorUserId=user1,Device=\\[.*\\],Team=team1,Timestamp=[^,]*,screen=home\\]"
        ).forEachIndexed { index, pattern -> assertTrue(lines[index], lines[index].matches(Regex(time + pattern))) }
        // An unsaved message reaches listeners in a logcat-like "I/Tag (threadId): message" form.
        assertTrue(heard.any { it.startsWith("I ") && it.endsWith(" I/Tag (${Thread.currentThread().id}): not saved") })
        // Every saved line is also passed to listeners at level D, ending with the full line text.
        lines.forEach { line -> assertTrue(line, heard.any { it.startsWith("D ") && it.endsWith(line) }) }
        assertEquals("boom", reported.single().message)
        assertEquals("user1", Hudlog.getUserId())
        assertFalse(Hudlog.isReleaseBuild())
        assertEquals(logFiles(), Hudlog.getFilesInDir(dir))
        val runOnThread = DefaultRunOnThread()
        Hudlog.setRunOnThread(runOnThread)
        assertSame(runOnThread, Hudlog.getRunOnThread())
    }

    @Test
    fun fallsBackBeforeInit() {
        Hudlog.setLogger(null)

        Hudlog.i("Tag", "dropped", true)

        // Before `init`, each query returns a harmless default instead of failing: an empty map, a
        // no-op builder, the default thread runner, no files, an empty user id and false.
        assertEquals(emptyMap<String, Any>(), Hudlog.traceHelper("Open", null))
        assertTrue(Hudlog.logUsage("Video", "Play") is NoOpLogUsageBuilder)
        assertTrue(Hudlog.getRunOnThread() is DefaultRunOnThread)
        assertEquals(emptyList<File>(), Hudlog.getFilesInDir(folder.root))
        assertEquals("", Hudlog.getUserId())
        assertFalse(Hudlog.isReleaseBuild())
    }

    @Test
    fun uploadsEachLogFileAndDeletesItOn200() {
        init()
        Hudlog.i("Tag", "to upload", true)
        waitFor { logLines().isNotEmpty() }
        File(dir, "notes.txt").writeText("not a log")
        server.enqueue(MockResponse())

        upload("token")

        val request = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("POST /logs HTTP/1.1", request.requestLine)
        assertEquals("token", request.getHeader("hudl-authtoken"))
        assertEquals("agent", request.getHeader("User-Agent"))
        val body = request.body.readUtf8()
        // The log file is sent as a multipart part named "logfile".
        assertTrue(body, body.contains("name=\"logfile\"") && body.contains("Message=to upload"))
        assertTrue(logFiles().isEmpty())
        // The non-log file survives, since only LOG_ files are uploaded and deleted.
        assertTrue(File(dir, "notes.txt").exists())
        Hudlog.i("Tag", "after upload", true)
        // Logging after the upload writes again, so the new line is the only one on disk.
        waitFor { logLines().size == 1 }
    }

    @Test
    fun keepsFilesThatFailAndSkipsTokensThatWereRefused() {
        init()
        Hudlog.i("Tag", "kept", true)
        waitFor { logLines().isNotEmpty() }
        File(dir, "LOG_empty.log").createNewFile()
        server.enqueue(MockResponse().setResponseCode(500).setBody("down"))
        server.enqueue(MockResponse().setResponseCode(401))

        upload("token")
        // The 500 response is reported once as a LogUploadException with the message
        // "status:body", and the file is kept.
        assertEquals("500:down", (reported.single() as LogUploadException).message)
        upload("refused")
        // Across all the upload calls only two requests reach the server, so the second "refused"
        // call sends nothing after the 401.
        upload("refused")
        Hudlog.uploadLogFiles(app, server.url("/logs").toString(), "agent", null)
        Hudlog.i("Tag", "after", true)
        waitFor { logLines().size == 2 }

        // The null-token call leaves nothing queued, the empty LOG_ file is gone, and both written
        // lines survive.
        assertTrue(RecordingJobScheduler.queued.isEmpty())
        assertEquals(2, server.requestCount)
        assertEquals(1, reported.size)
        assertFalse(File(dir, "LOG_empty.log").exists())
        assertEquals(setOf("kept", "after"), logLines().map { it.substringAfter("Message=").substringBefore(",") }.toSet())
    }

    /**
     * Queues one upload job per log file, waits until they are all queued, then runs them.
     */
    private fun upload(token: String) {
        Hudlog.uploadLogFiles(app, server.url("/logs").toString(), "agent", token)
        waitFor { RecordingJobScheduler.queued.size == logFiles().size }
        runQueuedUploads()
    }
}
