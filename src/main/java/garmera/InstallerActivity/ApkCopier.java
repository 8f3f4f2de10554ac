/*
 * Copies the bundled "garmera" asset to garmera.apk under an APK folder in the cache directory,
 * then copies each asset path in EnvChecker.extraFiles to the matching place under the external
 * storage root, all on one background thread. Callers chain getInstance(), setListener and
 * startCopy; stopCopy clears the shared volatile copying flag, which the worker checks before
 * every read. The worker reports progress, completion with the APK path, or failure by posting
 * messages 100, 101 and 102 to a main-looper handler, which calls the listener. copiedBytes and
 * totalBytes are shared between the worker and that handler.
 */
package garmera.InstallerActivity;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import garmera.lib.common.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

//APK拷贝
public class ApkCopier {

    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a partly
     * built instance.
     */
    private static volatile ApkCopier instance;
    /**
     * Holds one listener, and setListener replaces any earlier one. onCopyStart is called on the
     * thread that calls startCopy; the other callbacks run on the main thread through the handler.
     */
    private CopyListener listener;
    /**
     * Running byte count over the APK and all extra files together, so progress covers the whole
     * job.
     */
    private long copiedBytes = 0;
    private long totalBytes = 0;
    /**
     * Set by startCopy and cleared only by stopCopy or a failed copy. A copy that finishes
     * normally leaves it set, so later startCopy calls return at once until stopCopy runs.
     */
    private volatile boolean copying = false;
    // The last copy thread started. A new copy waits for it, so a stopped thread that has not yet
    // seen the cleared flag never writes the same files as the new one.
    private Thread worker;
    /**
     * Reads copiedBytes when each message is handled, not when it is posted, so a progress
     * callback can show bytes from chunks written after that message was sent.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 100) { //拷贝进度回调
                if (listener != null) {
                    listener.onCopyProgress(copiedBytes, totalBytes);
                }
            } else if (msg.what == 101) {//拷贝结束回调
                if (listener != null) {
                    // A stopped copy posts an empty path, and any non-String payload also becomes
                    // empty, so listeners must check for an empty path.
                    String path = msg.obj instanceof String ? (String) msg.obj : "";
                    listener.onCopyEnd(path);
                }
            } else if (msg.what == 102) { //拷贝失败回调
                if (listener != null) {
                    listener.onCopyFail();
                }
            }
        }
    };

    public static ApkCopier getInstance() {
        if (instance == null) {
            synchronized (ApkCopier.class) {
                if (instance == null) {
                    instance = new ApkCopier();
                }
            }
        }
        return instance;
    }

    /**
     * Returns a directory path with no trailing separator; the caller appends "/APK".
     */
    private static String getCacheDirPath(Context context) {
        // Internal cache is used when external storage is unmounted and removable, or when the
        // external cache does not exist. Otherwise the external cache is used.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
            && Environment.isExternalStorageRemovable()) {
            return context.getCacheDir().getPath();
        }
        File externalCacheDir = context.getExternalCacheDir();
        if (externalCacheDir != null && externalCacheDir.exists()) {
            return externalCacheDir.getPath();
        }
        return context.getCacheDir().getPath();
    }

    /**
     * Returns this so the calls can be chained as getInstance().setListener(l).startCopy(ctx).
     */
    public ApkCopier setListener(CopyListener listener) {
        this.listener = listener;
        return this;
    }

    public void startCopy(final Context context) {
        if (copying) return;
        if (worker != null) {
            try {
                // Blocks the calling thread, often the main thread, until the previous worker
                // ends; if interrupted, the error is printed and the new copy starts anyway.
                worker.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        //初始化数据
        copying = true;
        copiedBytes = 0;
        // This total sets the scale for progress, so it should count the APK and every extra file.
        totalBytes = EnvChecker.getTotalSize(context);
        final List<String> extraFiles = EnvChecker.extraFiles;
        //回调拷贝开始
        if (listener != null) {
            listener.onCopyStart(totalBytes);
        }
        worker = new Thread() {
            @Override
            public void run() {
                // Lowers the worker's priority so the copy competes less with the UI thread.
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                AssetManager assets = context.getAssets();
                InputStream in = null;
                FileOutputStream out = null;
                try {
                    byte[] buffer = new byte[1024 * 4]; //4K缓冲区
                    int len = 0;
                    //拷贝apk
                    Logger.log("Installer", "copy garmera");
                    //获取应用缓存目录路径
                    String cachePath = getCacheDirPath(context);
                    // The target is <cache>/APK/garmera.apk. An old file is deleted; otherwise the
                    // parent folders are created, which does no harm if they already exist.
                    File apk = new File(cachePath + "/APK", "garmera.apk");
                    if (apk.exists()) {
                        apk.delete();
                    } else {
                        apk.getParentFile().mkdirs();
                    }
                    String apkPath = apk.getAbsolutePath();
                    in = assets.open("garmera");
                    out = new FileOutputStream(apk);
                    // The flag is checked before each read, so a stop takes effect within one 4K
                    // chunk. For example, a 10,000-byte asset is read as 4096, 4096 and 1808
                    // bytes, which posts three progress messages.
                    while (copying && (len = in.read(buffer)) > -1) {
                        if (copying) {
                            out.write(buffer, 0, len);
                            copiedBytes += len;
                            Logger.log("Installer", "read size:" + len);
                            //回调拷贝进度
                            handler.obtainMessage(100).sendToTarget();
                        } else {
                            break;
                        }
                    }
                    // Runs after a stop as well, leaving a partly written file on disk.
                    out.flush();
                    in.close();
                    out.close();

                    //拷贝额外文件
                    if (copying && !extraFiles.isEmpty()) {
                        for (String filePath : extraFiles) {
                            if (copying) {
                                in = assets.open(filePath);
                                Logger.log("Installer", "open filePath:" + filePath);
                                //目标目录
                                String targetPath = filePath.substring("sdcard/".length());
                                File outputFile = new File(Environment.getExternalStorageDirectory(), "/" + targetPath);
                                if (outputFile.exists()) {
                                    outputFile.delete();
                                } else {
                                    outputFile.getParentFile().mkdirs();
                                }
                                // Reuses out for each file; the stream for the previous file was
                                // closed at the end of its pass.
                                out = new FileOutputStream(outputFile);
                                while (copying && (len = in.read(buffer)) > -1) {
                                    if (copying) {
                                        out.write(buffer, 0, len);
                                        copiedBytes += len;
                                        Logger.log("Installer", "read size:" + len);
                                        Logger.log("Installer", "copy obb:" + targetPath);
                                        //回调拷贝进度
                                        handler.obtainMessage(100).sendToTarget();
                                    } else {
                                        break;
                                    }
                                }
                                out.flush();
                                in.close();
                                out.close();
                            } else {
                                break;
                            }
                        }
                    }
                    // A stop during either phase reports completion with an empty path instead of
                    // failure.
                    if (!copying) {
                        apkPath = "";
                    }
                    //回调拷贝完成
                    handler.obtainMessage(101, apkPath).sendToTarget();
                } catch (Exception e) {
                    // Any exception, such as a missing asset or an unwritable target, ends the
                    // whole run; the files copied so far stay on disk.
                    e.printStackTrace();
                    Logger.log("Installer", "startCopy Exception:" + e.toString());
                    //允许重新拷贝
                    copying = false;
                    //回调拷贝失败
                    handler.obtainMessage(102).sendToTarget();
                } finally {
                    // Closes what a failure left open; closing a closed stream does nothing.
                    try {
                        if (in != null) in.close();
                        if (out != null) out.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        worker.start();
    }

    /**
     * Only clears the flag: it neither interrupts nor joins the worker.
     */
    public void stopCopy() {
        // Takes effect at the worker's next flag check; the worker then reports completion with an
        // empty path. A later startCopy waits for it to end.
        copying = false;
    }

    /**
     * 拷贝过程回调的监听器
     */
    public interface CopyListener {
        //复制失败
        void onCopyFail();

        //复制开始
        void onCopyStart(long totalSize);

        //复制进度
        void onCopyProgress(long copiedSize, long totalSize);

        //复制结束
        void onCopyEnd(String apkPath);
    }
}
