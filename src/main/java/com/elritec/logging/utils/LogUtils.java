/*
 * Builds a new map of device build properties plus the given app ID and version.
 */
package com.elritec.logging.utils;

import android.os.Build;

import java.util.HashMap;
import java.util.Map;

public class LogUtils {

    public static Map<String, Object> createDetailedDeviceAttrs(String appId, String appVersion) {
        Map<String, Object> attrs = new HashMap<>(8);
        attrs.put("Manufacturer", Build.MANUFACTURER);
        attrs.put("Model", Build.MODEL);
        attrs.put("Product", Build.PRODUCT);
        attrs.put("DeviceName", Build.DEVICE);
        attrs.put("CPU", Build.CPU_ABI);
        attrs.put("OsVersion", Build.VERSION.RELEASE);
        // SDK is stored as an Integer and the other values as Strings. A null appId or appVersion
        // is kept as a null value.
        attrs.put("SDK", Build.VERSION.SDK_INT);

        attrs.put("AppID", appId);
        attrs.put("AppVersion", appVersion);
        return attrs;
    }

}
