/*
 * Discards usage logs: each setter returns this, so call chains still work, and log() does
 * nothing.
 */
package com.elritec.logging.internal;

import com.elritec.logging.LogUsageBuilder;

import java.util.Map;

public final class NoOpLogUsageBuilder implements LogUsageBuilder {
    @Override public LogUsageBuilder message(String message) { return this; }

    @Override public LogUsageBuilder attributes(Map<String, Object> attributes) { return this; }

    @Override public void log() { }
}
