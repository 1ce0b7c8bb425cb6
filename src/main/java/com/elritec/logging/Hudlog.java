package com.elritec.logging;

import android.content.Context;

import com.elritec.logging.interfaces.LoggingRunOnThread;
import com.elritec.logging.internal.NoOpLogUsageBuilder;
import com.elritec.logging.internal.defaults.DefaultRunOnThread;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Accept log messages from the app and handle them in whatever manner was
 * specified in {@link Hudlog#init(boolean, String, String, File, String, String)}.  This class
 * is simply a static facade for the Logger interface, which is created using the LoggerFactory.
 *
 * You should call {@link #init(boolean, String, String, File, String, String)} in every process using this library
 * (eg, the main app process and any background services running from other processes).
 *
 * @see Logger
 * @see LoggerFactory
 */
public final class Hudlog {

    public static final int LOG_PRUNE_LIMIT = 100;

    /**
     * String to use as a tag for all hudl logging
     */
    public static final String TAG = "Hudl";

    // Prevents instantiation - exists simply as a static facade for the Logger interface
    private Hudlog() { }

    /**
     * Stores the logger instance, shared by the whole app.
     */
    private static Logger sLogger;

    /**
     * Creates an instance of the Logger interface and stores it in {@link Hudlog#sLogger}.
     * Subsequent calls replace the stored instance.
     *
     * @param releaseBuild    Whether this is a release build; release builds log no stack traces
     *                        of reported exceptions.
     * @param appVersion      The app's version, logged as the device's AppVersion
     * @param appId           The app's ID (its package name), logged as the device's AppID
     * @param logDirectory    The directory where logs should be stored
     * @param appName         Specifies what to tag all logs as being from
     * @param platform        Field that specifies the platform
     */
    public static void init(boolean releaseBuild, String appVersion, String appId, File logDirectory, String appName, String platform) {
        // Replaces any logger set earlier, whether by init or setLogger.
        sLogger = LoggerFactory.newInstance(releaseBuild, appVersion, appId, logDirectory, appName, platform);
    }

    /**
     * Can be used to provide a custom implementation of the Logger interface
     * @param logger the logger to use
     */
    public static void setLogger(Logger logger) {
        // Accepts null, after which every facade call warns and does nothing.
        sLogger = logger;
    }

    /**
     * Make sure init has been called
     *
     * @return true if Hudlog was initialized, prints a warning message otherwise
     */
    static boolean verifyInit(String methodName) {
        // Every facade method passes through here. Before init, each call prints a warning to
        // stderr on every call, then either does nothing or returns a fallback value.
        if (sLogger != null) {
            return true;
        }
        System.err.println(String.format("Warning: Hudlog must be initialized before calling %s. " +
                "This warning can be safely disabled in unit tests by passing a mocked Logger to init().", methodName));
        return false;
    }

    public static void setUserAttributes(String userId, String currentTeamId) {
        if (verifyInit("setUserAttributes")) {
            sLogger.setUserAttributes(userId, currentTeamId);
        }
    }

    public static void uploadLogFiles(final Context context, String url, String userAgent, String token) {
        if (verifyInit("uploadLogFiles")) {
            sLogger.uploadLogFiles(context, url, userAgent, token);
        }
    }

    public static void v(String message) {
        if (verifyInit("v")) {
            sLogger.v(message);
        }
    }

    public static void d(String message) {
        if (verifyInit("d")) {
            sLogger.d(message);
        }
    }

    public static void i(String message) {
        if (verifyInit("i")) {
            sLogger.i(message);
        }
    }

    public static void i(String message, boolean saveToFile) {
        if (verifyInit("i")) {
            sLogger.i(message, saveToFile);
        }
    }

    public static void i(String tag, String message, boolean saveToFile) {
        if (verifyInit("i")) {
            sLogger.i(tag, message, saveToFile);
        }
    }

    public static void w(String message) {
        if (verifyInit("w")) {
            sLogger.w(message);
        }
    }

    public static void w(String message, boolean saveToFile) {
        if (verifyInit("w")) {
            sLogger.w(message, saveToFile);
        }
    }

    public static void w(String tag, String message, boolean saveToFile) {
        if (verifyInit("w")) {
            sLogger.w(tag, message, saveToFile);
        }
    }

    public static void e(String message) {
        if (verifyInit("e")) {
            sLogger.e(message);
        }
    }

    public static void e(String message, boolean saveToFile) {
        if (verifyInit("e")) {
            sLogger.e(message, saveToFile);
        }
    }

    public static void e(String tag, String message, boolean saveToFile) {
        if (verifyInit("e")) {
            sLogger.e(tag, message, saveToFile);
        }
    }

    public static void v(final String tag, final String message) {
        if (verifyInit("v")) {
            sLogger.v(tag, message);
        }
    }

    public static void i(final String tag, final String message) {
        if (verifyInit("i")) {
            sLogger.i(tag, message);
        }
    }

    public static void w(final String tag, final String message) {
        if (verifyInit("w")) {
            sLogger.w(tag, message);
        }
    }

    public static void e(final String tag, final String message) {
        if (verifyInit("e")) {
            sLogger.e(tag, message);
        }
    }

    public static void d(final String tag, final String message) {
        if (verifyInit("d")) {
            sLogger.d(tag, message);
        }
    }

    /**
     * Formatted debug logging; the formatting is left to the logger.
     */
    public static void debugFormat(String tag, String format, Object... args) {
        // Arguments are passed through unformatted; the logger does the formatting.
        if (verifyInit("debugFormat")) {
            sLogger.debugFormat(tag, format, args);
        }
    }

    public static void logTrace(Map<String, Object> attributes) {
        if (verifyInit("logTrace")) {
            sLogger.logTrace(attributes);
        }
    }

    public static Map<String, Object> traceHelper(String action, Map<String, Object> attributes) {
        if (verifyInit("traceHelper")) {
            return sLogger.traceHelper(action, attributes);
        }
        // Uninitialized fallback: a new, empty, mutable map each call.
        return new HashMap<>();
    }

    public static LogUsageBuilder logUsage(Function func, Operation op) {
        if (verifyInit("logUsage")) {
            return sLogger.logUsage(func, op);
        }
        // A no-op builder, so callers can still chain calls on the result.
        return new NoOpLogUsageBuilder();
    }

    public static LogUsageBuilder logUsage(String func, String op) {
        if (verifyInit("logUsage")) {
            return sLogger.logUsage(func, op);
        }
        return new NoOpLogUsageBuilder();
    }

    public static void logError(String error, String method, Map<String, Object> attributes) {
        if (verifyInit("logError")) {
            sLogger.logError(error, method, attributes);
        }
    }

    public static void reportException(Throwable throwable) {
        if (verifyInit("reportException")) {
            sLogger.reportException(throwable);
        }
    }

    /**
     * Enable or disable logging to LogCat.
     *
     * @param enable - if true, will enable logging to logcat. If false, will disable logging to logcat.
     */
    public static void setLogcatEnabled(boolean enable) {
        if (verifyInit("setLogcatEnabled")) {
            sLogger.setLogcatEnabled(enable);
        }
    }

    /**
     * Set a custom {@link LoggingRunOnThread} on this Hudlog instance.
     */
    public static void setRunOnThread(LoggingRunOnThread runOnThread) {
        if (verifyInit("setRunOnThread")) {
            sLogger.setRunOnThread(runOnThread);
        }
    }

    /**
     * Get the current instance of {@link LoggingRunOnThread} from the logger, or a default
     * one if Hudlog was not initialized.
     */
    public static LoggingRunOnThread getRunOnThread() {
        if (verifyInit("getRunOnThread")) {
            return sLogger.getRunOnThread();
        }
        // Uninitialized fallback: a new default instance each call, not a shared one.
        return new DefaultRunOnThread();
    }

    public static List<File> getFilesInDir(File dir) {
        if (verifyInit("getFilesInDir")) {
            return sLogger.getFilesInDir(dir);
        }
        // Uninitialized fallback: an empty, unmodifiable list.
        return Collections.emptyList();
    }

    public static boolean isReleaseBuild() {
        // Short-circuits, so an uninitialized Hudlog reports not-release and never touches the
        // null logger.
        return verifyInit("isReleaseBuild") && sLogger.isReleaseBuild();
    }

    public static String getUserId() {
        if (verifyInit("getUserId")) {
            return sLogger.getUserId();
        }
        // Returns an empty string, never null, when uninitialized.
        return "";
    }

    public static void addReportedExceptionListener(ReportedExceptionListener listener) {
        if (verifyInit("addReportedExceptionListener")) {
            sLogger.addReportedExceptionListener(listener);
        }
    }

    public static void addLogMessageListener(final LogMessageListener listener) {
        if (verifyInit("addLogMessageListener")) {
            sLogger.addLogMessageListener(listener);
        }
    }
}
