/*
 * Sends installer logs to logcat at debug level.
 */
package garmera.lib.common.util;

import android.util.Log;

//日志
public class Logger {

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }
}
