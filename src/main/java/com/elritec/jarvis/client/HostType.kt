/*
 * Lists the three sources a host can load its JavaScript from.
 */
package com.elritec.jarvis.client

enum class HostType {
    JarvisClient,
    AppFromPackager,
    AppFromBundle
}
