package com.elritec

import android.app.Activity
import android.app.AlertDialog
import android.app.job.JobInfo
import android.app.job.JobWorkItem
import android.content.Intent
import android.os.Looper
import com.elritec.example.ExampleApplication
import com.elritec.logging.internal.LogUploader
import com.elritec.stubs.JsReactContext
import com.elritec.stubs.RecordingPromise
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowJobScheduler
import java.util.concurrent.CopyOnWriteArrayList

val app get() = RuntimeEnvironment.getApplication() as ExampleApplication

/** Runs the main looper until [condition] holds, for at most five seconds. */
fun waitFor(condition: () -> Boolean) {
    val end = System.nanoTime() + 5_000_000_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.nanoTime() < end) { "Timed out" }
        Thread.sleep(10)
    }
}

/** Keeps the work that JobIntentService enqueues, which Robolectric's JobScheduler drops. */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
class RecordingJobScheduler : ShadowJobScheduler.ShadowJobSchedulerImpl() {
    @Implementation
    override fun enqueue(job: JobInfo, work: JobWorkItem): Int {
        queued.add(work.intent)
        return super.enqueue(job, work)
    }

    companion object {
        val queued = CopyOnWriteArrayList<Intent>()
    }
}

/** Does the system's part for the queued log uploads: LogUploader handles each work item. */
fun runQueuedUploads() {
    val uploader = Robolectric.buildService(LogUploader::class.java).create().get()
    val onHandleWork = LogUploader::class.java.getDeclaredMethod("onHandleWork", Intent::class.java)
    onHandleWork.isAccessible = true
    RecordingJobScheduler.queued.forEach { onHandleWork.invoke(uploader, it) }
    RecordingJobScheduler.queued.clear()
}

/** A promise handed to [call], which may settle it at once or later. */
fun settled(call: (RecordingPromise) -> Unit) = RecordingPromise().also(call)

/** A React context whose current activity is [activity], resumed as the host would resume it. */
fun resumedContext(activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()) =
    JsReactContext(app).apply { onHostResume(activity) }

/** Whether React Native's dev options dialog is showing (its red box for the missing engine may open after it). */
fun devOptionsShown() = ShadowDialog.getShownDialogs()
    .any { it is AlertDialog && it.isShowing && it.listView.adapter.getItem(0) == "Reload" }
