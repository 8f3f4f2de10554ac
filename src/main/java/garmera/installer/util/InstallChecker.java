/*
 * Looks up a package through the PackageManager; getInstalledInfo is the single lookup, and
 * isInstalled and getAppInfo both turn its null-on-missing result into their own answers.
 */
package garmera.installer.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import garmera.installer.model.AppInfo;

//检测应用是否已安装
public class InstallChecker {

    /**
     * The installed package's info with its icon, or null when it is not installed.
     */
    public static AppInfo getAppInfo(Context context, String packageName) {
        PackageInfo packageInfo = getInstalledInfo(context, packageName);
        // A missing package gives null here instead of an empty AppInfo.
        if (packageInfo == null) return null;
        AppInfo appInfo = new AppInfo();
        appInfo.icon = packageInfo.applicationInfo.loadIcon(context.getPackageManager());
        return appInfo;
    }

    public static PackageInfo getInstalledInfo(Context context, String packageName) {
        try {
            // Flags 0 ask for the basic package info only.
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package is reported as null rather than thrown.
            return null;
        }
    }

    public static boolean isInstalled(Context context, String packageName) {
        return getInstalledInfo(context, packageName) != null;
    }
}
