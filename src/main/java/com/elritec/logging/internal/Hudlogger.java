/*
 * Implements the Logger front end. Each level method can echo to logcat, builds a timestamped line
 * for registered message listeners, and for calls that save to file posts a typed message to a
 * LogHandler on a background HandlerThread. Usage records, error records and upload requests are
 * posted the same way. Disk writes and uploads therefore run off the caller's thread, in posting
 * order. The user id is kept here and also pushed to the handler, which stamps it on each record.
 */
package com.elritec.logging.internal;

import android.content.Context;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Log;

import com.google.common.base.Preconditions;
import com.elritec.logging.Function;
import com.elritec.logging.Log.CoreFunctions;
import com.elritec.logging.Log.CoreOperations;
import com.elritec.logging.LogMessageListener;
import com.elritec.logging.LogUsageBuilder;
import com.elritec.logging.Logger;
import com.elritec.logging.Operation;
import com.elritec.logging.ReportedExceptionListener;
import com.elritec.logging.interfaces.LoggingRunOnThread;
import com.elritec.logging.internal.defaults.DefaultRunOnThread;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class Hudlogger implements Logger
{
    /**
     * SimpleDateFormat is not thread-safe, so each calling thread gets its own instance; the
     * pattern gives month-day and a 1–24 hour with milliseconds, e.g. 03-07 14:05:09.042.
     */
    private static final ThreadLocal<DateFormat> LOG_DATE_FORMAT = new ThreadLocal<DateFormat>() {
        protected DateFormat initialValue()
        {
            return new SimpleDateFormat("MM-dd kk:mm:ss.SSS", Locale.US);
        }
    };
    private static final String THREAD_NAME = "FileLogger";

    private LoggingRunOnThread mRunOnThread;
    private final LogHandler mLogHandler;
    private Set<ReportedExceptionListener> mReportedExceptionListeners = new HashSet<>();
    private Set<LogMessageListener> mLogListeners = new HashSet<>();

    private final boolean mReleaseBuild;
    private final File mLogDirectory;

    private String mUserId;
    private boolean mLogcatEnabled;

    /**
     * Holder idiom: the shared DefaultRunOnThread is built only when getDefaultRunOnThread is
     * first called, and class initialization makes that creation happen once.
     */
    private static class LazyDefaultRunOnThreadHolder {
        static final LoggingRunOnThread INSTANCE = new DefaultRunOnThread();
    }
    private static LoggingRunOnThread getDefaultRunOnThread() {
        return LazyDefaultRunOnThreadHolder.INSTANCE;
    }

    /**
     * Starts the background thread before building the handler, because the handler binds to that
     * thread's looper.
     */
    public Hudlogger(boolean releaseBuild, String appVersion, String appId, File logDirectory, String app,
                     String platform)
    {
        mReleaseBuild = releaseBuild;
        mLogDirectory = logDirectory;
        mLogHandler = new LogHandler(createStartedHandlerThread(), this, app, platform, appId, appVersion);
    }

    private HandlerThread createStartedHandlerThread() {
        HandlerThread thread = new HandlerThread(THREAD_NAME, Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        return thread;
    }

    @Override
    public LoggingRunOnThread getRunOnThread()
    {
        // Falls back to the shared default until setRunOnThread supplies one; passing null later
        // restores the default.
        return mRunOnThread == null ? getDefaultRunOnThread() : mRunOnThread;
    }

    @Override
    public void setRunOnThread(LoggingRunOnThread runOnThread)
    {
        mRunOnThread = runOnThread;
    }

    @Override
    public File getLogDirectory()
    {
        return mLogDirectory;
    }

    @Override
    public boolean isReleaseBuild()
    {
        return mReleaseBuild;
    }

    @Override
    public String getUserId()
    {
        return mUserId;
    }

    @Override
    public void setUserAttributes(String userId, String currentTeamId)
    {
        // Kept here for getUserId and also given to the handler, which reads it when it processes
        // each record, so records still queued pick up the new value.
        mUserId = userId;
        mLogHandler.setUserAttributes(userId, currentTeamId);
    }

    @Override
    public void uploadLogFiles(Context context, String apiUrlBase, String userAgent, String token)
    {
        UploadLogParams params = new UploadLogParams(context, apiUrlBase, userAgent, token);
        // Only queues the request; the token check, the switch to a new file name and the file
        // scan all happen on the handler thread.
        mLogHandler.obtainMessage(LogHandler.MSG_UPLOAD, params).sendToTarget();
    }

    @Override
    public void setLogcatEnabled(boolean enabled)
    {
        mLogcatEnabled = enabled;
    }

    @Override
    public void v(String message)
    {
        // Single-argument overloads use the tag Hudl, and v and d always pass saveToFile false, so
        // they never reach the log file.
        v("Hudl", message);
    }

    @Override
    public void v(String tag, String message)
    {
        // The logcat echo depends only on mLogcatEnabled and happens whether or not the message is
        // saved.
        if(mLogcatEnabled) Log.v(tag, message);
        addLogInternal("V", tag, message, false);
    }

    @Override
    public void d(String message)
    {
        d("Hudl", message);
    }

    @Override
    public void d(String tag, String message)
    {
        if(mLogcatEnabled) Log.d(tag, message);
        addLogInternal("D", tag, message, false);
    }

    @Override
    public void i(String message)
    {
        i("Hudl", message);
    }

    @Override
    public void i( String message, boolean saveToFile )
    {
        i( "Hudl", message, saveToFile );
    }

    @Override
    public void i(String tag, String message)
    {
        i(tag, message, false);
    }

    @Override
    public void i(String tag, String message, boolean saveToFile )
    {
        if(mLogcatEnabled) Log.i(tag, message);
        addLogInternal( "I", tag, message, saveToFile );
    }

    @Override
    public void w(String message)
    {
        w("Hudl", message);
    }

    @Override
    public void w(String message, boolean saveToFile )
    {
        w( "Hudl", message, saveToFile );
    }

    @Override
    public void w(String tag, String message)
    {
        w(tag, message, false);
    }

    @Override
    public void w(String tag, String message, boolean saveToFile )
    {
        if(mLogcatEnabled) Log.w(tag, message);
        addLogInternal( "W", tag, message, saveToFile );
    }

    @Override
    public void e(String message)
    {
        e("Hudl", message);
    }

    @Override
    public void e(String message, boolean saveToFile )
    {
        e( "Hudl", message, saveToFile );
    }

    @Override
    public void e(String tag, String message)
    {
        e(tag, message, false);
    }

    @Override
    public void e(String tag, String message, boolean saveToFile )
    {
        if(mLogcatEnabled) Log.e(tag, message);
        addLogInternal( "E", tag, message, saveToFile );
    }


    /**
     * Listeners hear every message, saved or not, while the logcat echo is left to the callers;
     * only saveToFile messages go to the handler, and the saved record keeps the level and message
     * but not the tag.
     */
    private void addLogInternal(final String level, final String tag, final String message, boolean saveToFile)
    {
        // Nothing to do without a handler
        if(mLogHandler == null) return;

        if (saveToFile)
        {
            GeneralLogParams params = new GeneralLogParams( level, message );
            mLogHandler.obtainMessage( LogHandler.MSG_LOG, params ).sendToTarget();
        }

        // Builds a logcat-like line, e.g. level W and tag Net on thread 12 give 03-07 14:05:09.042
        // W/Net (12): timeout.
        informDelegates(LOG_DATE_FORMAT.get().format(new Date())
                + " " + level + "/" + tag + " (" + Thread.currentThread().getId() + "): " + message, level);

    }

    @Override
    public void debugFormat(final String tag, final String format, final Object... args)
    {
        // The tag is moved into the message in brackets while the logcat tag stays Hudl, e.g. tag
        // Sync, format %d items and arg 3 give [Sync] 3 items; d never saves to file.
        final String msg = "[" + tag +"] " + String.format(format, args);
        d("Hudl",msg);
    }

    @Override
    public void logTrace(Map<String, Object> attributes)
    {
        // Records a usage entry under the core Trace function and User operation; traceHelper is
        // the usual way to build the attribute map with its Action entry.
        logUsage(CoreFunctions.Trace, CoreOperations.User)
                .attributes(attributes)
                .log();
    }

    @Override
    public Map<String, Object> traceHelper(String action, Map<String, Object> currentAttributes)
    {
        // Copies the input so the caller's map is left unchanged; a null input gives a map holding
        // just Action.
        Map<String, Object> map;
        if (currentAttributes == null)
            map = new HashMap<>();
        else
            map = new HashMap<>(currentAttributes);

        map.put("Action", action);
        return map;
    }

    @Override
    public LogUsageBuilder logUsage(Function func, Operation op) {
        // Both must be enum constants; their toString values, by default the constant names,
        // become the function and operation strings.
        Preconditions.checkArgument(func instanceof Enum && op instanceof Enum,
                "Func and Op must be Enums that extend from `Function` or `Operation");
        return logUsage(func.toString(), op.toString());
    }

    @Override
    public LogUsageBuilder logUsage(String func, String op) {
        // Each call returns a new builder; nothing is recorded until its log() runs.
        return new HudlogUsageBuilder(this, func, op);
    }

    @Override
    public void internalUsageLog(String inFunction, String inOperation, Map<String,Object> inAttrs)
    {
        // Runs on the caller's thread; the record is formatted and written later on the handler
        // thread.
        UsageLogParams params = new UsageLogParams(inFunction, inOperation,inAttrs);
        mLogHandler.obtainMessage( LogHandler.MSG_USAGE_LOG, params ).sendToTarget();
    }

    @Override
    public void logError(String error, String method, Map<String, Object> properties)
    {
        ErrorLogParams params = new ErrorLogParams(error, method, properties);
        mLogHandler.obtainMessage( LogHandler.MSG_ERROR_LOG, params).sendToTarget();
    }



    @Override
    public void reportException(Throwable exception)
    {
        // Listeners are told first; in non-release builds the stack trace is also logged at error
        // level under Hudl, without being saved to file.
        for(ReportedExceptionListener reportedExceptionListener : mReportedExceptionListeners)
            reportedExceptionListener.onExceptionReported(exception);

        if(!mReleaseBuild) e(Log.getStackTraceString(exception));
    }

    @Override
    public List<File> getFilesInDir(File dir)
    {
        // listFiles returns null when dir is not a readable directory; both null and an empty
        // array give an immutable empty list.
        File[] files = dir.listFiles();
        if(files == null || files.length == 0) return Collections.emptyList();
        else return Arrays.asList(files);
    }


    @Override
    public void addReportedExceptionListener(ReportedExceptionListener delegate)
    {
        // Listeners are kept in hash sets, so adding the same one twice keeps one entry, and the
        // order of notification is not defined.
        mReportedExceptionListeners.add(delegate);
    }

    @Override
    public void addLogMessageListener(LogMessageListener delegate)
    {
        mLogListeners.add(delegate);
    }

    private void informDelegates(String message, String level)
    {
        for(LogMessageListener listener : mLogListeners)
            listener.onLogMessageReceived(message, level);
    }

}
