package com.elritec.logging.internal;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds an error, its method and attributes, queued by Hudlogger for writing to the current log file.
 */
class ErrorLogParams
{
    private final String mError;
    private final String mMethod;
    private final Map<String,Object> mAttributes;

    ErrorLogParams(String error, String method, Map<String, Object> attributes)
    {
        mError = error;
        mMethod = method;
        // The handler adds user and device keys to this map, so it is copied to leave the caller's
        // map untouched, and null becomes an empty map.
        if(attributes == null) mAttributes = new HashMap<>();
        else mAttributes = new HashMap<>(attributes);
    }

    public String getError()
    {
        return mError;
    }

    public String getMethod()
    {
        return mMethod;
    }

    public Map<String, Object> getAttributes()
    {
        return mAttributes;
    }

}
