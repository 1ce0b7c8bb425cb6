package com.elritec.logging;

/**
 * Reported when the log server answers an upload with an error status.
 */
public class LogUploadException extends Exception {
    public LogUploadException(String message) {
        super(message);
    }
}
