package com.elritec.logging;

import com.elritec.logging.internal.Hudlogger;

import java.io.File;

/**
 * Creates the {@link Logger} that {@link Hudlog#init(boolean, String, String, File, String, String)}
 * stores.
 */
public final class LoggerFactory {

    private LoggerFactory() { }

    public static Logger newInstance(boolean releaseBuild, String appVersion, String appId, File logDirectory,
                                     String appName, String platform) {
        return new Hudlogger(releaseBuild, appVersion, appId, logDirectory, appName, platform);
    }
}
