/*
 * Adds surrounding double quotes, the form LegacyWifiUtil uses for SSID and passphrase fields.
 */
package com.elritec.jarvis.wifi

internal fun String.wrapInQuotes() = "\"$this\""
