/*
 * Handle whose clear() ends a promise resolver's registration.
 */
package com.elritec.jarvis.brownfield

interface ResolverSubscription {
    fun clear()
}
