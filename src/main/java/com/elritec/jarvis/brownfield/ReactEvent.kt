package com.elritec.jarvis.brownfield

/**
 * Information about specific react-native events.
 *
 * @property eventKey The event key found on TypeScript interface in
 * the root of your react-native app.
 *
 * @property json Stringified serialized JSON received from the react-native side
 */
data class ReactEvent(
    val eventKey: String,
    val json: String? = null
)
