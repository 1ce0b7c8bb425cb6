/*
 * Holds the event name and orientation codes that the screen orientation module emits to
 * JavaScript; JvmName exposes them to Java as static members of ScreenOrientationBridgeModuleKt.
 */
@file:JvmName("ScreenOrientationBridgeModuleKt")

package com.elritec.jarvis.device

const val EVENT_ON_SENSOR_ORIENTATION_CHANGE = "onSensorOrientationChange"

const val ORIENTATION_UNKNOWN = -1
const val ORIENTATION_PORTRAIT = 1
const val ORIENTATION_LANDSCAPE_LEFT = 4
const val ORIENTATION_LANDSCAPE_RIGHT = 2
const val ORIENTATION_UPSIDE_DOWN = 3
