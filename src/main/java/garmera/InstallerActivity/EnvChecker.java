/*
 * Gathers and checks what the installer needs before it unpacks anything. init walks the asset
 * folder sdcard recursively and keeps every leaf path in extraFiles. getTotalSize adds the byte
 * sizes of the asset garmera and of those leaves, and check compares that total with the free
 * bytes of external storage. check also tests whether both storage permissions are held, then
 * reports to an EnvCheckListener in a fixed order: permission status, then sizes in whole MB, then
 * both results together. init must run before getTotalSize or check, else only garmera is counted.
 */
package garmera.InstallerActivity;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.StatFs;

import garmera.lib.common.util.Logger;
import garmera.lib.common.util.PermissionHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

//安装环境检测
public class EnvChecker {

    /**
     * Bytes per MB; check divides by it with integer division, so any size under 1MB is reported
     * as 0.
     */
    private static final long MB = 1024 * 1024;

    /**
     * Asset paths of the files under sdcard/, copied to the same path on external storage.
     */
    public static List<String> extraFiles = new ArrayList<>();

    public static void init(Context context) {
        // A new list, so a stopped copy thread still going through the old one is not disturbed.
        extraFiles = new ArrayList<>();
        try {
            // The walk starts at the asset folder sdcard and every kept path keeps that prefix,
            // e.g. sdcard/Android/obb/garmera.game/main.obb.
            listAssets(context.getAssets(), "sdcard");
        } catch (IOException e) {
            // A failed listing leaves extraFiles with whatever was found before the failure.
            Logger.log("Installer", "init Exception:" + e.toString());
        }
    }

    //递归列出目录下的文件
    private static void listAssets(AssetManager assets, String path) throws IOException {
        String[] children = assets.list(path);
        // A path with no children is taken as a file; the root itself is never added, so an empty
        // or missing sdcard folder yields an empty list.
        if (children == null || children.length == 0) {
            if (!path.equals("sdcard")) {
                extraFiles.add(path);
            }
            return;
        }
        for (String child : children) {
            listAssets(assets, path + "/" + child);
        }
    }

    /**
     * Bytes of asset garmera and the extra files.
     */
    public static long getTotalSize(Context context) {
        AssetManager assets = context.getAssets();
        long total = 0;
        try {
            // The first IOException ends the sum, and the total added so far is returned.
            total += assetSize(assets, "garmera");
            for (String filePath : extraFiles) {
                total += assetSize(assets, filePath);
            }
        } catch (IOException e) {
            Logger.log("Installer", "getTotalSize Exception:" + e.toString());
        }
        return total;
    }

    private static long assetSize(AssetManager assets, String path) throws IOException {
        InputStream in = assets.open(path);
        try {
            // available() on the opened asset stream is taken as the file's length.
            return in.available();
        } finally {
            in.close();
        }
    }

    public static String formatSize(long sizeMB) {
        if (sizeMB < 1024) {
            return sizeMB + "MB";
        }
        // Locale.US keeps the dot as decimal separator; 1536 gives 1536/1024 = 1.5, shown as
        // 1.50GB.
        return String.format(Locale.US, "%.2fGB", sizeMB / 1024f);
    }

    public static void check(Context context, EnvCheckListener listener) {
        boolean permissionOk = PermissionHelper.checkPermissions(context,
            new String[]{ READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE });
        listener.updateStoragePermissionStatus(permissionOk);

        long appSize = getTotalSize(context);
        long available = new StatFs(Environment.getExternalStorageDirectory().getPath()).getAvailableBytes();
        // Compared in bytes, so 0 available bytes fails even when the package is reported as 0MB.
        boolean storageOk = available >= appSize;
        listener.updateStorageStatus(storageOk, appSize / MB, available / MB);

        listener.onEnvCheck(permissionOk, storageOk);
    }

    public interface EnvCheckListener {
        void updateStoragePermissionStatus(boolean isGranted);

        void updateStorageStatus(boolean isEnough, long appSizeMB, long availableSizeMB);

        void onEnvCheck(boolean permissionEnough, boolean storageEnough);
    }
}
