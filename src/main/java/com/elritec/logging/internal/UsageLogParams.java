/*
 * Holds a usage log's function, operation and attributes. The constructor copies the attribute map
 * and turns a null map into an empty one.
 */
package com.elritec.logging.internal;

import java.util.HashMap;
import java.util.Map;

class UsageLogParams {
    private final String mFunction;
    private final String mOperation;
    private final Map<String, Object> mAttributes;

    UsageLogParams(String function, String operation, Map<String, Object> attributes) {
        mFunction = function;
        mOperation = operation;

        if (attributes == null) mAttributes = new HashMap<>();
        else mAttributes = new HashMap<>(attributes);
    }

    public String getFunction() {
        return mFunction;
    }

    public String getOperation() {
        return mOperation;
    }

    /**
     * Returns the internal copy itself, so changes made through it affect this object.
     */
    public Map<String, Object> getAttributes() {
        return mAttributes;
    }
}
