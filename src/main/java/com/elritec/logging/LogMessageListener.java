/*
 * Callback that receives a log message together with its level text.
 */
package com.elritec.logging;

public interface LogMessageListener {
    void onLogMessageReceived(String message, String level);
}
