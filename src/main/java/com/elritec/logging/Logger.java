/*
 * Declares the logging operations that Hudlog delegates to: level methods v, d, i, w and e with
 * optional saving to file, usage and trace logging, exception reporting, and uploading of log
 * files. The background runner can be swapped through setRunOnThread. Listeners added through the
 * two add methods are told of messages and reported exceptions. LoggerFactory supplies the default
 * implementation.
 */
package com.elritec.logging;

import android.content.Context;

import com.elritec.logging.interfaces.LoggingRunOnThread;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * What {@link Hudlog} forwards its calls to. {@link LoggerFactory} creates the default one.
 */
public interface Logger {
    LoggingRunOnThread getRunOnThread();

    /**
     * The runner given here replaces the one that getRunOnThread returns.
     */
    void setRunOnThread(LoggingRunOnThread runOnThread);

    File getLogDirectory();

    boolean isReleaseBuild();

    String getUserId();

    void setUserAttributes(String userId, String currentTeamId);

    /**
     * The endpoint base, user agent and token are passed on each call rather than kept as state.
     */
    void uploadLogFiles(Context context, String apiUrlBase, String userAgent, String token);

    void setLogcatEnabled(boolean enabled);

    void v(String message);

    void v(String tag, String message);

    void d(String message);

    void d(String tag, String message);

    void i(String message);

    /**
     * The saveToFile overloads let the caller choose whether the message also goes to a log file.
     */
    void i(String message, boolean saveToFile);

    void i(String tag, String message);

    void i(String tag, String message, boolean saveToFile);

    void w(String message);

    void w(String message, boolean saveToFile);

    void w(String tag, String message);

    void w(String tag, String message, boolean saveToFile);

    void e(String message);

    void e(String message, boolean saveToFile);

    void e(String tag, String message);

    void e(String tag, String message, boolean saveToFile);

    void debugFormat(String tag, String format, Object... args);

    void logTrace(Map<String, Object> attributes);

    Map<String, Object> traceHelper(String action, Map<String, Object> currentAttributes);

    /**
     * Nothing is logged until log() is called on the returned builder.
     */
    LogUsageBuilder logUsage(Function func, Operation op);

    LogUsageBuilder logUsage(String func, String op);

    void internalUsageLog(String inFunction, String inOperation, Map<String, Object> inAttrs);

    void logError(String error, String method, Map<String, Object> properties);

    void reportException(Throwable exception);

    List<File> getFilesInDir(File dir);

    void addReportedExceptionListener(ReportedExceptionListener delegate);

    void addLogMessageListener(LogMessageListener delegate);
}
