/*
 * Callback told of a throwable once it has been reported.
 */
package com.elritec.logging;

public interface ReportedExceptionListener {
    void onExceptionReported(Throwable throwable);
}
