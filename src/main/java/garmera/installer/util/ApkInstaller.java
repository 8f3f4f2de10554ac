/*
 * Hands install, uninstall and launch to the system through intents; each call needs a Context
 * that can start activities.
 */
package garmera.installer.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

//调起系统安装、卸载和启动
public class ApkInstaller {

    public static void install(Context context, String apkPath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // A file Uri of the path with the package-archive MIME type, so the system installer opens
        // it.
        intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    public static void uninstall(Context context, String packageName) {
        context.startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName)));
    }

    public static void open(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        // Null when the package has no launcher activity, and then nothing is started.
        if (intent != null) {
            context.startActivity(intent);
        }
    }
}
