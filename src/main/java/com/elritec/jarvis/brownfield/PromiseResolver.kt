package com.elritec.jarvis.brownfield

/**
 * Function type to get values for native side promises and react as a result.
 */
@Deprecated("Replaced with method lambda", ReplaceWith("(Map<String, Any?>) -> Any?"))
typealias PromiseResolver = (Map<String, Any?>) -> Any?
