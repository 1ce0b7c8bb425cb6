/*
 * Runs on the background thread's looper and does all file work for Hudlogger, dispatching each
 * message by its what code to usage, error, general or upload handling. Log records get user,
 * team, device and timestamp attributes, are built by LogCreator, and are appended as one line to
 * the current file in the logger's directory. An upload first switches to a new file name, then
 * hands every existing LOG_*.log file to LogUploader. The looper handles one message at a time,
 * and after construction mFileName is touched only on that thread, while the user fields are set
 * from the caller's thread.
 */
package com.elritec.logging.internal;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.io.Files;
import com.elritec.logging.Log;
import com.elritec.logging.Logger;
import com.elritec.logging.utils.LogUtils;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class LogHandler extends Handler
{
    /**
     * Codes for message.what, each paired with the parameter type that handleMessage checks for
     * it.
     */
    static final int MSG_USAGE_LOG = 9;
    static final int MSG_ERROR_LOG = 10;
    static final int MSG_UPLOAD = 11;
    static final int MSG_LOG = 12;

    private static final String TAG = "FileLogging";
    private static final ThreadLocal<DateFormat> LOG_FILENAME_DATE_FORMAT = new ThreadLocal<DateFormat>() {
        protected DateFormat initialValue()
        {
            // Dots and underscores stand in for colons and spaces so the stamp can go in a file
            // name; the LOG_ prefix and .log suffix added later are what the upload filter
            // matches.
            return new SimpleDateFormat("MM_dd_yyy_kk.mm.ss.SSS", Locale.US);
        }
    };

    private final Map<String, Object> mDetailedDeviceAttributes;
    private final String mApp;
    private final String mPlatform;
    private String mCurrentTeamId;

    private final Logger mLogger;
    private String mFileName;
    private LogCreator mLogCreator;
    private String mUserId;

    LogHandler(HandlerThread handlerThread, Logger logger, String app, String platform, String appId, String appVersion)
    {
        super(handlerThread.getLooper());
        mLogger = logger;
        // The first file name is fixed at construction; the file itself is created on the first
        // append.
        mFileName = newFilePath();
        mApp = app;
        mPlatform = platform;
        mLogCreator = createLogCreator();
        mDetailedDeviceAttributes = LogUtils.createDetailedDeviceAttrs(appId, appVersion);
    }

    void setUserAttributes(String userId, String currentTeamId)
    {
        mUserId = userId;
        mCurrentTeamId = currentTeamId;
    }

    @Override
    public void handleMessage(Message message)
    {
        // Each case checks the payload type before casting, so a wrong object throws
        // IllegalArgumentException on this thread rather than a ClassCastException; unknown codes
        // are ignored.
        switch (message.what)
        {
            case MSG_USAGE_LOG:
                Preconditions.checkArgument(message.obj instanceof UsageLogParams);
                internalUsageLog((UsageLogParams)message.obj);
                break;
            case MSG_ERROR_LOG:
                Preconditions.checkArgument(message.obj instanceof ErrorLogParams);
                internalErrorLog((ErrorLogParams)message.obj);
                break;
            case MSG_UPLOAD:
                Preconditions.checkArgument(message.obj instanceof UploadLogParams);
                internalUploadLogFiles((UploadLogParams)message.obj);
                break;
            case MSG_LOG:
                Preconditions.checkArgument( message.obj instanceof GeneralLogParams );
                internalGeneralLog( (GeneralLogParams)message.obj );
            default:
                //do nothing
        }
    }

    private void appendLogToFile(String logString)
    {
        // Echoes the line through the logger's debug method, which reaches logcat, if enabled, and
        // listeners, but not the file again.
        mLogger.d(TAG, logString);

        try
        {
            File file = getLogFile(mLogger.getLogDirectory());
            // Files.append opens and closes the file for each line; I/O failures go to
            // reportException instead of being thrown.
            Files.append(logString + "\n", file, Charsets.UTF_8);
        }
        catch (IOException e)
        {
            mLogger.reportException(e);
        }
    }

    private void internalUploadLogFiles(UploadLogParams params)
    {
        Context context = params.getContext();
        String apiUrlBase = params.getApiUrl();
        String userAgent = params.getUserAgent();
        String token = params.getToken();
        // Without a token nothing is uploaded and the current file name is kept.
        if(token == null)
        {
            mLogger.d(TAG, "Not uploading logs because app isn't authenticated.");
            return;
        }

        mLogger.d(TAG, "uploadLogFiles() start");
        // Switching names before the scan sends later records to a fresh file, so the file just
        // left is among those uploaded.
        mFileName = newFilePath();

        List<File> logFiles = mLogger.getFilesInDir(mLogger.getLogDirectory());

        for(File file : logFiles)
        {
            String name = file.getName();
            // Other files in the directory are skipped.
            if(name.startsWith("LOG_") && name.endsWith(".log"))
            {
                mLogger.d(TAG, "Queued " + file.getName() + " for upload.");
                LogUploader.uploadFile(context, apiUrlBase, userAgent, file.getAbsolutePath(), token);
            }
        }
        mLogger.d(TAG, "uploadLogFiles() end");
    }

    private String newFilePath()
    {
        return "LOG_" + LOG_FILENAME_DATE_FORMAT.get().format(new Date()) + ".log";
    }

    private File getLogFile(File dir) throws IOException
    {
        // Makes the directory and the empty file the first time a name is used.
        File file = new File(dir, mFileName);
        if (!file.exists())
        {
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
            //noinspection ResultOfMethodCallIgnored
            file.createNewFile();
        }
        return file;
    }

    private LogCreator createLogCreator()
    {
        return new LogCreator(new LogStringFormatter());
    }

    private void addUserAndDeviceDetailsToAttributes( Map<String, Object> attributes)
    {
        // A missing user or team shows as Unknown; Device holds a nested map, which
        // LogStringFormatter prints as an inner bracketed list.
        attributes.put("CreatorUserId", mUserId != null ? mUserId : "Unknown");
        attributes.put("Team", mCurrentTeamId != null ? mCurrentTeamId : "Unknown");
        attributes.put("Device", mDetailedDeviceAttributes);
        attributes.put("Timestamp", new Date().toString());
    }

    private void internalGeneralLog( GeneralLogParams params )
    {
        // General records start from an empty map, so their attributes hold only user, team,
        // device and timestamp.
        Map<String, Object> attributes = new HashMap<>();
        addUserAndDeviceDetailsToAttributes(attributes);
        Log log = mLogCreator.newGeneralLog(params.getSeverity(), params.getMessage(), mUserId, mApp, mPlatform,
               attributes ) ;
       appendLogToFile(log.toString());
    }

    /**
     * Saves a usage log to the log file.
     *
     * @param params {@link UsageLogParams} for the usage log
     */
    private void internalUsageLog(UsageLogParams params)
    {
        Map<String, Object> attributes = params.getAttributes();
        String function = params.getFunction();
        String operation = params.getOperation();

        // Goes through the logger's info method without saveToFile, so it reaches logcat and
        // listeners but not the file.
        mLogger.i("MobileServices.logUsage()->" + function + " " + operation + " " + attributes);

        // Adds to the map carried in the parameters, which is why the line above shows the
        // attributes before the user and device details.
        addUserAndDeviceDetailsToAttributes(attributes);

        Log log = mLogCreator.newInfoLog(function, operation, mUserId, mApp, mPlatform, attributes);
        // Usage records are flagged audit; the error and general records built here are not.
        log.audit = true;
        String logString = log.toString();

        // Non-release builds also echo the full record; passing it as a %s argument keeps any
        // percent signs in it from being read as format codes.
        if(!mLogger.isReleaseBuild()) mLogger.debugFormat("UsageLog", "%s", logString);

        appendLogToFile(logString);
    }

    private void internalErrorLog(ErrorLogParams params)
    {
        String error = params.getError();
        String method = params.getMethod();
        Map<String, Object> attributes = params.getAttributes();

        // Logged at error level without saveToFile, so only the record built below is written to
        // the file, not this summary.
        mLogger.e("MobileServices.logError()->Error: " + error +
                "\nMethod: " + method + "\nAttributes: " + attributes);

        addUserAndDeviceDetailsToAttributes(attributes);

        Log log = mLogCreator.newErrorLog(error, method, mUserId, mApp, mPlatform, attributes);
        String logString = log.toString();

        if(!mLogger.isReleaseBuild()) mLogger.debugFormat("ErrorLog", "%s", logString);
        appendLogToFile(logString);
    }
}
