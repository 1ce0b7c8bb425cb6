/*
 * Keeps one process-wide flag with a getter and setter; it reads false until
 * setRunningOnJarvisClient is called.
 */
package com.elritec.jarvis.client

object JarvisConstants {

    private var isRunningOnJarvisClient: Boolean = false

    @JvmStatic
    @JvmName("isRunningOnJarvisClient")
    fun isRunningOnJarvisClient(): Boolean = isRunningOnJarvisClient

    @JvmStatic
    @JvmName("setRunningOnJarvisClient")
    fun setRunningOnJarvisClient(isRunningOnJarvisClient: Boolean) {
        this.isRunningOnJarvisClient = isRunningOnJarvisClient
    }
}
