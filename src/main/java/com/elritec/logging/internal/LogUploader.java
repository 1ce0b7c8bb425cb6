/*
 * Uploads one log file to an HTTP endpoint as queued background work. uploadFile packs the file
 * path, API URL, user agent and auth token into an Intent and enqueues it. onHandleWork later
 * unpacks them, skips work that is missing, empty or uses a rejected token, and posts the file
 * through uploadLogFile. A 200 deletes the file, and a 401 stores the token in the static
 * badAuthToken so later jobs with that token return early. Any other outcome leaves the file in
 * place. All uploads share one OkHttpClient, kept in a holder class that is created on first use.
 */
package com.elritec.logging.internal;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Pair;

import androidx.core.app.JobIntentService;

import com.elritec.logging.Hudlog;
import com.elritec.logging.LogUploadException;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * A persistent service to handle the upload of
 * a single log file to the api.
 */
public final class LogUploader extends JobIntentService {

    private static final String LOG_TAG = "FileLogging";

    /**
     * Every enqueueWork call for this service must use this same ID.
     */
    static final int JOB_ID = 1513; // The job ID used when enqueueing log uploads.

    private static final String EXTRA_FILEPATH = "filePath";
    private static final String EXTRA_AUTH_TOKEN = "authToken";
    private static final String EXTRA_API_URL = "apiUrl";
    private static final String EXTRA_USER_AGENT = "userAgent";
    /**
     * Holds the token that last drew a 401. It is static, so all jobs in the process share it, and
     * a new 401 replaces it.
     */
    private static String badAuthToken;

    public static void uploadFile(Context context, String apiUrl, String userAgent, String filePath, String authToken) {
        Intent uploadIntent = new Intent(context, LogUploader.class)
                .putExtra(EXTRA_FILEPATH, filePath)
                .putExtra(EXTRA_API_URL, apiUrl)
                .putExtra(EXTRA_USER_AGENT, userAgent)
                .putExtra(EXTRA_AUTH_TOKEN, authToken);

        Hudlog.d(LOG_TAG, String.format("Calling enqueueWork() to upload file [%s]", filePath));
        // The upload itself runs later in onHandleWork on the service's worker thread, so this
        // call returns before any network work starts.
        enqueueWork(context, LogUploader.class, JOB_ID, uploadIntent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        final String filePath = intent.getStringExtra(EXTRA_FILEPATH);
        final String authToken = intent.getStringExtra(EXTRA_AUTH_TOKEN);
        final String apiUrl = intent.getStringExtra(EXTRA_API_URL);
        final String userAgent = intent.getStringExtra(EXTRA_USER_AGENT);

        Hudlog.d(LOG_TAG, String.format("onHandleWork() received file [%s] to upload.", filePath));

        // This returns without touching the file, so it stays on disk for a later job that carries
        // a different token.
        if (authToken == null || authToken.equals(badAuthToken)) {
            Hudlog.d(LOG_TAG, "Auth token is bad.");
            return;
        }

        File logFile = new File(filePath);

        // A missing file ends the job quietly, so enqueueing the same path twice does no harm once
        // the first upload has deleted it.
        if (!logFile.exists()) {
            Hudlog.d(LOG_TAG, "File doesn't exist. Likely already uploaded.");
            return;
        }

        // A zero-length file is removed without sending any request.
        if (logFile.length() == 0) {
            Hudlog.d(LOG_TAG, "File was empty, deleting.");
            logFile.delete();
            return;
        }

        try {
            Pair<Integer, String> response = uploadLogFile(logFile, authToken, apiUrl, userAgent);

            // Delete the file if the response was successful.
            if (response.first == 200) {
                Hudlog.d(LOG_TAG, "Uploaded " + logFile.getName());
                logFile.delete();
                return;
            }

            // On a 401 the file is kept and no exception is reported. Only the token is
            // remembered.
            if (response.first == 401) {
                badAuthToken = authToken;
                return;
            }

            Hudlog.d(LOG_TAG, "Failed to upload " + logFile.getName() + ", Status: " + response.first);

            // If the server answered with an error status, report it.
            if (response.first != 0) {
                Hudlog.reportException(new LogUploadException(response.first + ":" + response.second));
            }
        } catch (IOException e) {
            Hudlog.d(LOG_TAG, "Failed to upload " + logFile.getName() + ", IO - " + e.getLocalizedMessage());
        } catch (Throwable e) {
            Hudlog.d(LOG_TAG, "Failed to upload " + logFile.getName() + ", " + e.getLocalizedMessage());
            Hudlog.reportException(e);
        }
    }

    /**
     * Lazy creation of OkHttpClient.
     * */
    private static OkHttpClient getOkHttpClientInstance() {
        return OkHttpClientHolder.INSTANCE;
    }

    /**
     * Posts the file as the multipart form field "logfile", with auth, user agent and device
     * headers, and blocks until the response arrives. It returns the status code and the whole
     * body decoded with the platform default charset, or null when there is no body.
     */
    private Pair<Integer, String> uploadLogFile(File logFile, String authToken, String apiUrl, String userAgent) throws Throwable {
        final RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("logfile", "logfile",
                        RequestBody.create(MediaType.parse("multipart/form-data"), logFile))
                .build();

        final Request request = new Request.Builder().url(apiUrl)
                .header("hudl-authtoken", authToken)
                .header("User-Agent", userAgent)
                .header("hudl-os-version", Build.VERSION.RELEASE)
                .header("hudl-device-make", Build.MANUFACTURER)
                .header("hudl-device-model", Build.MODEL)
                .post(requestBody)
                .build();

        // execute() is synchronous. That is acceptable here because onHandleWork runs off the main
        // thread.
        final Response response = getOkHttpClientInstance().newCall(request).execute();

        final ResponseBody body = response.body();
        final byte[] responseBody = body != null ? body.bytes() : null;
        final String responseBodyString = responseBody != null ? new String(responseBody) : null;

        return new Pair<>(response.code(), responseBodyString);
    }

    /**
     * INSTANCE is built on the first call to getOkHttpClientInstance, and class initialisation
     * makes this thread-safe. BASIC logging records request and response lines.
     */
    private static class OkHttpClientHolder {
        private static final OkHttpClient INSTANCE = new OkHttpClient.Builder()
                .addInterceptor(new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BASIC))
                .build();
    }
}
