/*
 * Collects a usage record's function, operation and attributes, then hands them to the logger's
 * internalUsageLog when log() is called. The function and operation come from the constructor.
 * message and attributes each replace the whole attribute map, so when one is called after the
 * other only the last one counts.
 */
package com.elritec.logging.internal;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.elritec.logging.LogUsageBuilder;
import com.elritec.logging.Logger;

import java.util.HashMap;
import java.util.Map;

class HudlogUsageBuilder implements LogUsageBuilder {

    static final String MSG_NULL_FUNC = "A Function must be provided in logUsage. See the func() method.";
    static final String MSG_NULL_OP = "An Operation must be provided in logUsage. See the op() method.";

    private static final String KEY_MESSAGE = "message";

    private final String func;
    private final String op;
    private final Logger logger;
    private Map<String, Object> attributes;

    HudlogUsageBuilder(Logger logger, String func, String op) {
        this.func = func;
        this.op = op;
        this.logger = logger;
    }

    @Override
    public LogUsageBuilder message(String message) {
        // Wraps the immutable single-entry map in a HashMap so later steps can add keys to it;
        // ImmutableMap.of rejects a null message.
        return attributes(new HashMap<>(ImmutableMap.of(KEY_MESSAGE, message)));
    }

    @Override
    public LogUsageBuilder attributes(Map<String, Object> attributes) {
        this.attributes = attributes;
        return this;
    }

    @Override
    public void log() {
        Preconditions.checkNotNull(func, MSG_NULL_FUNC);
        Preconditions.checkNotNull(op, MSG_NULL_OP);
        logger.internalUsageLog(func, op, attributes);
    }

}
