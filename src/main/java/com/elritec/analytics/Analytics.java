/*
 * Collects trackers in a map keyed by session id and uploads each one as JSON to a URL built for
 * its session. The Builder checks the required settings and fills in defaults, then the private
 * constructor creates the map, an HTTP client, a Gson instance and a handler on the main looper.
 * Callers register trackers with startTracking and add entries by session id. uploadTrackers
 * queues one task per tracker on the executor; each task posts the tracker synchronously, removes
 * it from the map only on a successful response, and then reports the result to the callback on
 * the main thread.
 */
package com.elritec.analytics;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.google.common.base.Preconditions;
import com.google.gson.Gson;
import com.elritec.analytics.trackers.Entry;
import com.elritec.analytics.trackers.Tracker;
import com.elritec.logging.Hudlog;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The analytics class is responsible for holding trackers until they are uploaded
 * and then uploading them to the desired server.
 * */
@SuppressWarnings({"UnusedDeclaration", "unused"})
public class Analytics {

    // formatUrl replaces the placeholder with the session id and appends the result to the base
    // URL, so the base URL must end with a slash, e.g. base "h/" and session "AB" give
    // "h/api/v2/analytics/sessions/AB/activities".
    private static final String API_URL = "api/v2/analytics/sessions/{sessionId}/activities";

    public enum LogLevel {
        NONE,
        INFO,
        DEBUG,
        VERBOSE;

        /**
         * Returns true for every level except NONE.
         */
        public boolean log() {
            return this != NONE;
        }
    }

    public static class Builder {

        private final Application application;
        private ExecutorService analyticsExecutor = null;
        private LogLevel logLevel;
        private String baseUrl = null;
        private String authUser;
        private String userAgent;

        /**
         * The application context is cast to Application, so a context whose application context
         * is not an Application fails here with ClassCastException.
         */
        public Builder(Context context) {
            Preconditions.checkNotNull(context, "Context must not be null.");
            this.application = (Application) context.getApplicationContext();
            Preconditions.checkNotNull(application, "Application context must not be null.");
        }

        /**
         * Null is rejected here, while never calling this leaves the level null and build then
         * falls back to NONE.
         */
        public Builder logLevel(LogLevel logLevel) {
            if (logLevel == null) {
                throw new IllegalArgumentException("LogLevel must not be null.");
            }
            this.logLevel = logLevel;
            return this;
        }

        public Builder setExecutor(ExecutorService executor) {
            this.analyticsExecutor = executor;
            return this;
        }

        public Builder setBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        public Builder setAuthUser(String authUser) {
            this.authUser = authUser;
            return this;
        }

        public Builder setUserAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        /**
         * Throws NullPointerException through Preconditions if the base URL, auth user or user
         * agent was never set. The default executor is stored back in the builder, so building a
         * second time reuses that same executor.
         */
        public Analytics build(){
            Preconditions.checkNotNull(baseUrl, "Url must not be null.");
            Preconditions.checkNotNull(authUser, "Auth User must not be null. Needed for authorization to upload tracked events.");
            Preconditions.checkNotNull(userAgent, "User Agent must not be null.");
            if (analyticsExecutor == null) {
                analyticsExecutor = Executors.newSingleThreadExecutor();
            }
            if (logLevel == null) {
                logLevel = LogLevel.NONE;
            }
            return new Analytics(application, analyticsExecutor, logLevel, baseUrl, authUser, userAgent);
        }
    }

    private final OkHttpClient client;
    private final Gson mGson;

    // Bound to the main looper in the constructor, so upload results posted through it reach the
    // callback on the main thread.
    private final Handler mHandler;

    private Application mApplication;
    private ExecutorService mAnalyticsExecutor;
    private LogLevel mLogLevel;
    // Concurrent, because successful uploads remove trackers on the executor thread.
    private ConcurrentHashMap<String, Tracker> mTrackers;
    private String mAuthUser;
    private String mUserAgent;
    private String mBaseUrl;

    private Analytics(Application application, ExecutorService analyticsExecutor, LogLevel logLevel, String baseUrl, String authUser, String userAgent) {
        mHandler = new Handler(application.getMainLooper());

        mApplication = application;
        mAnalyticsExecutor = analyticsExecutor;
        mLogLevel = logLevel;
        mBaseUrl = baseUrl;
        mAuthUser = authUser;
        mUserAgent = userAgent;
        mTrackers = new ConcurrentHashMap<>();
        client = new OkHttpClient();
        mGson = new Gson();
    }

    /**
     * Starts tracking a tracker just needs to be added to the map.
     *
     * @param tracker The tracker to add to the map.
     */
    public void startTracking(Tracker tracker) {
        // The tracker's session id is the key, so a tracker with the same id replaces the earlier
        // one.
        mTrackers.put(tracker.getSessionId(), tracker);
    }

    /**
     * Adds an entry to the tracker for the specified sessionId if the tracker exists.
     * Otherwise, will throw an exception.
     *
     * @param entry Entry to add.
     * @param sessionId Specified tracker.
     */
    public void addEntryForTracker(Entry entry, String sessionId) {
        // Throws IllegalArgumentException when no tracker is registered under sessionId, including
        // one already removed by a successful upload.
        Preconditions.checkArgument(mTrackers.containsKey(sessionId), "No Tracker for the given sessionId");
        mTrackers.get(sessionId).addEntry(entry);
    }

    // Drops trackers without uploading them; tasks already queued by uploadTrackers hold their own
    // reference and still run.
    public void clearTrackers(){
        mTrackers.clear();
    }

    /**
     * Uploads each tracked event to the url configured when this is created.
     *
     * @param callback The callback to be fired when a tracker is uploaded.
     */
    public void uploadTrackers(OnTrackerUploaded callback) {
        // Each tracker gets its own task, and an empty map queues nothing and fires no callback.
        // With the default single-thread executor the uploads run one at a time.
        for (final Tracker tracker : mTrackers.values()) {
            mAnalyticsExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // Blocks the executor thread for the whole HTTP call.
                    final boolean isSuccess = uploadTracker(tracker);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isSuccess) {
                                callback.onSuccess(tracker.getSessionId());
                            }
                            else {
                                callback.onFailure(tracker.getSessionId());
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Uploads an individual tracker.
     *
     * @param tracker The tracker to upload.
     */
    private boolean uploadTracker(Tracker tracker) {
        String url = formatUrl(tracker.getSessionId());

        // The body is a JSON array holding this one tracker, with fields named by their
        // SerializedName annotations; Gson skips the transient encoder field.
        String body = mGson.toJson(Collections.singletonList(tracker));
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body);

        // Sends the auth user as the token header, along with the user agent and the device's OS
        // release, manufacturer and model.
        Headers headers = new Headers.Builder()
                .add("hudl-authtoken", mAuthUser)
                .add("User-Agent", mUserAgent)
                .add("hudl-os-version", Build.VERSION.RELEASE)
                .add("hudl-device-make", Build.MANUFACTURER)
                .add("hudl-device-model", Build.MODEL)
                .build();

        Request request = new Request.Builder()
                .headers(headers)
                .url(url)
                .post(requestBody)
                .build();

        // execute runs the call synchronously, and try-with-resources closes the response on every
        // path.
        try (Response response = client.newCall(request).execute()) {
            // Any status outside 200–299 is reported and returns false, and the tracker stays in
            // the map for the next uploadTrackers call.
            if (!response.isSuccessful()) {
                Hudlog.reportException(new IOException("Unexpected code " + response));
                return false;
            }
            else {
                // Success is the only path that removes the tracker, so a later upload does not
                // send it again.
                mTrackers.remove(tracker.getSessionId());
                return true;
            }
        } catch (IOException e) {
            // Network or I/O failures are reported and then fall through to return false, which
            // keeps the tracker.
            Hudlog.reportException(e);
        }
        return false;
    }

    private String formatUrl(String sessionId) {
        return mBaseUrl.concat(API_URL.replace("{sessionId}", sessionId));
    }

    public String getTrackersToString() {
        StringBuilder result = new StringBuilder();
        for (Tracker tracker : mTrackers.values()) {
            result.append(tracker.toString());
        }
        return result.toString();
    }

    // Returns the map's live values view rather than a copy, so later additions and removals show
    // through it.
    public Collection<Tracker> getTrackers() {
        return mTrackers.values();
    }

    // Both methods run on the main thread and receive the session id of the tracker that was
    // uploaded.
    public interface OnTrackerUploaded {
        void onSuccess(String sessionId);
        void onFailure(String sessionId);
    }

    public interface TrackingApplication {
        Analytics getDefaultAnalyticsTracker();
    }
}
