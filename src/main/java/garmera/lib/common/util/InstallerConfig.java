/*
 * Reads an int from the app's own manifest application meta-data, falling back to 0.
 */
package garmera.lib.common.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

//读取Manifest中application的meta-data配置
public class InstallerConfig {

    /**
     * The int the application meta-data holds under key, or 0 when there is none.
     */
    public static int getInt(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager()
                .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // A manifest without meta-data, or without key, gives 0, as does a value that is not
            // an int.
            return info.metaData == null ? 0 : info.metaData.getInt(key, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
