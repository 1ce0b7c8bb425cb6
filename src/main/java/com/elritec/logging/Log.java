package com.elritec.logging;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Log {

    // CONSTANTS

    /**
     * How we format the date
     */
    private static final ThreadLocal<DateFormat> DATE_FORMAT = new ThreadLocal<DateFormat>() {
        // ThreadLocal gives each thread its own SimpleDateFormat, since one instance must not be
        // shared across threads.
        @Override
        protected DateFormat initialValue() {
            // Ensure the time zone property on the formatter is GMT rather than the device timezone.
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss,SSS", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            return format;
        }
    };

    // ENUMS

    public enum CoreOperations implements Operation {
        User
    }

    public enum CoreFunctions implements Function {
        Trace
    }

    /**
     * Values rise with severity. Unknown is 100, so level checks against Error also include it.
     */
    public enum ErrorLevel {
        Audit(0),
        Info(1),
        Debug(2),
        Warn(3),
        Error(4),
        Fatal(5),
        /**
         * Level used if we can't recognize the other levels
         */
        Unknown(100);

        public final int value;

        ErrorLevel(int value) {
            this.value = value;
        }

        /**
         * Maps given severity string to an ErrorLevel enum.
         *
         * @param severity The severity string to be mapped to an ErrorLevel
         * @return Returns the severity as an ErrorLevel, or Unknown if unknown.
         */
        public static ErrorLevel fromString(String severity) {
            // A null severity throws NullPointerException. Any letter not listed is reported and
            // mapped to Unknown.
            switch (severity) {
                case "F":
                    return Fatal;

                case "E":
                    return Error;

                case "W":
                    return Warn;

                case "I":
                    return Info;

                case "D":
                    return Debug;

                case "A":
                    return Audit;

                default:
                    Hudlog.reportException(new IllegalArgumentException("Unknown severity level: " + severity));
                    return Unknown;
            }
        }
    }

    // DATA FIELDS: SHARED AMONG THE DIFFERENT REPORT TYPES

    /**
     * Identifier for the log.
     */
    public int id;
    /**
     * A readable message.
     */
    public String message;
    /**
     * The timestamp of the log.
     */
    public Date timeStamp;
    public ArrayList<String> messageObjects;
    /**
     * Specific platform such as Android, Web, IOS, Windows Phone.
     */
    public String platform;
    /**
     * Errors, Exceptions, vs. Info vs. Audit, etc.
     */
    public ErrorLevel errorLevel;
    /**
     * Source Application identity, such as “Android”, “IOS”, “WebUI”, “PlaylistJS”, etc.
     */
    public String app;
    /**
     * identifier
     */
    public String userId;
    /**
     * Whether this log is marked as an audit entry.
     */
    public boolean audit;
    /**
     * The error that was recorded.
     */
    public String error;
    /**
     * The method (such as Class.Method reference) associated with the error.
     */
    public String method;
    /**
     * Major functional areas. i.e. “Download”, “Trim”, “Play”, “Capture”, “Share”, “Login”, etc.
     */
    public String function;
    /**
     * This is the activity performed that maps to a Function.
     */
    public String operation;
    /**
     * Special app attributes tracked at the time of the log.
     */
    public String attributes;

    @Override
    public String toString() {

        StringBuilder returnString = new StringBuilder();

        // Get the current timestamp
        Date now = new Date();

        // The printed time is when toString runs, not the timeStamp field.
        returnString.append(DATE_FORMAT.get().format(now)).append(' ');

        // errorLevel must be set, or this throws.
        returnString.append("[").append(errorLevel.name().toUpperCase()).append("] ");
        if (audit) {
            returnString.append("[Audit] ");
        }

        // Add the error information
        if (errorLevel.value >= ErrorLevel.Error.value) {
            returnString.append("Error=").append(error).append(',');
            returnString.append("Method=").append(method).append(',');
        }

        // Function and operation are printed only together.
        if (function != null && operation != null) {
            returnString.append("Func=").append(function).append(',');
            returnString.append("Op=").append(operation).append(',');
        }

        if (message != null) {
            // Newlines are stripped so each log stays on one line.
            returnString.append("Message=").append(message.replace("\n", "")).append(',');
        }

        // A null app prints as "Android".
        String logFileApp = app == null ? "Android" : app;
        returnString.append("App=").append(logFileApp).append(',');

        // Add the platform information
        if (platform != null) {
            returnString.append("Platform=").append(platform).append(',');
        }

        // Add the user ID
        returnString.append("AuthUser=").append(userId == null ? "Unknown" : userId).append(',');

        if (messageObjects != null) {
            for (String object : messageObjects) {
                returnString.append(object).append(',');
            }
        }

        // Add any custom attributes that were specified
        returnString.append("Attributes=").append(attributes);

        return returnString.toString();
    }
}
