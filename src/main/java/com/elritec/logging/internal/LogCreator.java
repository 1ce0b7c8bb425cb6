/*
 * Builds Log records for the handler: each factory fills user, app, platform and formatted
 * attributes through createLogCommon, then sets the fields for its kind. Error records get the
 * Error level, the error, the method and a timeStamp. Info records get function and operation.
 * General records turn the severity string into a level and carry the message.
 */
package com.elritec.logging.internal;

import com.elritec.logging.Log;

import java.util.Date;
import java.util.Map;

class LogCreator
{
    private static final String TIMESTAMP = "Timestamp";
    private final LogStringFormatter mLogStringFormatter;

    LogCreator(LogStringFormatter logStringFormatter)
    {
        mLogStringFormatter = logStringFormatter;
    }

    Log newErrorLog(String error, String method, String userId,
                    String app, String platform, Map<String, Object> attributes)
    {
        Log log = createLogCommon(userId, app, platform, attributes);
        log.error = error;
        log.method = method;
        log.errorLevel = Log.ErrorLevel.Error;
        log.timeStamp = new Date();
        return log;
    }

    Log newInfoLog(String function, String operation, String userId,
                   String app, String platform, Map<String, Object> attributes)
    {
        Log log = createLogCommon(userId, app, platform, attributes);
        log.function = function;
        log.operation = operation;
        log.errorLevel = Log.ErrorLevel.Info;
        return log;
    }

    Log newGeneralLog(String severity, String message, String userId,
                      String app, String platform, Map<String, Object> attributes) {

        Log log = createLogCommon(userId, app, platform, attributes);
        // The severity is the level letter Hudlogger passed, such as W, converted by
        // Log.ErrorLevel.fromString.
        log.errorLevel = Log.ErrorLevel.fromString(severity);
        log.message = message;
        return log;
    }

    private Log createLogCommon( String userId, String app, String platform, Map<String, Object> attributes)
    {
        Log log = new Log();
        log.userId = userId;
        log.app = app;
        log.platform = platform;

        // Writes a Timestamp entry into the caller's map, replacing any already there, before the
        // map is flattened into a bracketed, key-sorted string; the map must be non-null and
        // mutable.
        attributes.put(TIMESTAMP, new Date().toString());
        log.attributes = mLogStringFormatter.format(attributes);
        return log;
    }

}
