package com.elritec.logging;

/**
 * The activity performed within a {@link Function}, implemented by enums such as
 * {@link Log.CoreOperations}.
 */
public interface Operation {
}
