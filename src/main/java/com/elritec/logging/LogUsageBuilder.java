package com.elritec.logging;

import java.util.Map;

/**
 * Returned by {@link Hudlog#logUsage(Function, Operation)}: set a message or attributes, then log().
 */
public interface LogUsageBuilder {
    LogUsageBuilder message(String message);

    LogUsageBuilder attributes(Map<String, Object> attributes);

    void log();
}
