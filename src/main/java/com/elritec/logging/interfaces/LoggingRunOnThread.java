/*
 * Hook that runs a given logging task in the background.
 */
package com.elritec.logging.interfaces;

public interface LoggingRunOnThread {
    void runInBackground(Runnable runnable);
}
