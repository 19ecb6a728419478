package top.drararen.blackbox.utils;

import java.io.File;

/**
 * External log upload is disabled in LUX PRO.
 */
public class LogSender {

    // Returns a short message instead of sending anything to third parties.
    public static String send(String logUrl, File logFile, String logContent) {
        // All three arguments are ignored and the call never reads the file or sends anything.
        return "External log upload is disabled in LUX PRO";
    }
}
