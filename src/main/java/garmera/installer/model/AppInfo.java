/*
 * Holds the icon of an installed package, as InstallChecker.getAppInfo fills it.
 */
package garmera.installer.model;

import android.graphics.drawable.Drawable;

//已安装应用的信息
public class AppInfo {
    public Drawable icon;
}
