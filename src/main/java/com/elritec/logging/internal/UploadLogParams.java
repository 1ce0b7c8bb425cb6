package com.elritec.logging.internal;

import android.content.Context;

/**
 * Immutable upload settings, queued by Hudlogger for the handler to pass on to LogUploader.uploadFile.
 */
class UploadLogParams {
    private final Context mContext;
    private final String mApiUrl;
    private final String mToken;
    private final String mUserAgent;

    UploadLogParams(Context context, String apiUrl, String userAgent, String token) {
        mContext = context;
        mApiUrl = apiUrl;
        mUserAgent = userAgent;
        mToken = token;
    }

    Context getContext() {
        return mContext;
    }

    String getApiUrl() {
        return mApiUrl;
    }

    String getUserAgent() { return mUserAgent; }

    String getToken() {
        return mToken;
    }
}
