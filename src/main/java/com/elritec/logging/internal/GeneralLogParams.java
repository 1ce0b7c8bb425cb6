/*
 * Carries a severity letter and a message from Hudlogger to LogHandler's background thread, where
 * they become a general log record. Equality, hashing and toString all use both fields, compared
 * with Guava helpers that accept null.
 */
package com.elritec.logging.internal;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

class GeneralLogParams
{
    private String severity;
    private String message;

    GeneralLogParams(String severity, String message)
    {
        this.severity = severity;
        this.message = message;
    }

    String getMessage()
    {
        return message;
    }

    String getSeverity()
    {
        return severity;
    }

    /**
     * Hashes the same two fields that equals compares, so equal instances always share a hash
     * code.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(severity, message);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        GeneralLogParams that = (GeneralLogParams) o;
        return Objects.equal(severity, that.severity) && Objects.equal(message, that.message);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("severity", severity)
                .add("message", message)
                .toString();
    }

}
