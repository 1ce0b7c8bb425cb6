package com.elritec.logging;

/**
 * A major functional area for usage logs, implemented by enums such as {@link Log.CoreFunctions}.
 */
public interface Function {
}
