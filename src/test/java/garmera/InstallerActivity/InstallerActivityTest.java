/*
 * Drives InstallerActivity on the phone InstallerScreen sets up. Each test launches the screen the
 * way the launcher would, then reads its texts and buttons, taps views and inspects the intents it
 * starts. The package copy runs on its own thread, so runUntil and nextStartedActivity pump the
 * main looper until the expected state shows up. Between steps, Robolectric shadows change
 * permissions, free space, installed packages and the installer.type meta-data. Expected texts are
 * the screen's exact strings.
 */
package garmera.InstallerActivity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import garmera.installer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InstallerActivityTest extends InstallerScreen {
    private static final String[] STORAGE = { READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE };

    private String desc() {
        return text(R.id.tv_desc);
    }

    private String button() {
        View button = activity.findViewById(R.id.btn_install);
        // An invisible install button reads as empty text, so an assertion on button() also checks
        // that it is shown.
        return button.getVisibility() == View.VISIBLE ? text(R.id.btn_install) : "";
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private File copiedApk() {
        // The copied package is expected at APK/garmera.apk under the external cache directory.
        return new File(app.getExternalCacheDir(), "APK/garmera.apk");
    }

    private void setInstallerType(int type) {
        // Writes installer.type into the meta-data the shadow package manager returns, which
        // InstallerConfig.getInt reads back; it takes effect on the next launch.
        shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
            .putInt("installer.type", type);
    }

    @Test
    public void opensScreenStyledByInstallerType() throws Exception {
        shadowOf(app).denyPermissions(STORAGE);
        // The first round keeps the manifest's value and expects the type 1 look; in headers, 0
        // means no header background, and an empty QQ line means nothing is shown.
        int[] types = { 1, 2, 3, 0 };
        int[] headers = { R.drawable.ic_cc_header, R.drawable.ic_blw_header,
            R.drawable.ic_cc_header, 0 };
        String[] qqLines = { "玩家QQ群:100000001", "玩家QQ群:100000003", "玩家QQ群:100000001", "" };
        for (int i = 0; i < types.length; i++) {
            if (i > 0) {
                setInstallerType(types[i]);
            }
            launch();
            assertEquals("Garmera", text(R.id.tv_game_name));
            assertEquals("V1.0.0 / 1KB", text(R.id.tv_version_size));
            assertNotNull(((ImageView) activity.findViewById(R.id.iv_game_icon)).getDrawable());
            Drawable header = activity.findViewById(R.id.iv_header_bg).getBackground();
            assertEquals(headers[i], header == null ? 0 : shadowOf(header).getCreatedFromResId());
            assertEquals(qqLines[i], text(R.id.tv_qq_group));
            assertEquals(types[i] == 3 ? View.GONE : View.VISIBLE,
                activity.findViewById(R.id.bottom_layout).getVisibility());
            closeScreen();
        }
        // The loop has already closed the screen, so the @After closeScreen must not destroy it
        // again.
        controller = null;
    }

    @Test
    public void checksPermissionAndSpaceAndRechecks() throws Exception {
        shadowOf(app).denyPermissions(STORAGE);
        // No free blocks: 0 available bytes is below the package size, so storage fails even
        // though the package is reported as 0MB.
        ShadowStatFs.registerStats(sdcard, 1000, 0, 0);
        launch();
        assertEquals("未开启，点击开启权限", text(R.id.tv_permission_external_storage_status));
        assertEquals("0MB/当前剩余0MB", text(R.id.tv_storage_size));
        assertEquals("请开启SD卡读写权限，否则无法解压安装游戏~", desc());
        assertEquals("重新检测", button());

        // Granting permission does nothing until the button is tapped; the recheck then passes
        // permission but still fails storage.
        shadowOf(app).grantPermissions(STORAGE);
        click(R.id.btn_install);
        assertEquals("已开启", text(R.id.tv_permission_external_storage_status));
        assertEquals("当前存储空间不足，请先清理手机空间~", desc());
        assertEquals("重新检测", button());

        // 1000 available blocks of 4096 bytes are 4,096,000 bytes, 3MB after integer division;
        // with both checks passing, the copy runs and the install intent follows.
        ShadowStatFs.registerStats(sdcard, 1000, 1000, 1000);
        click(R.id.btn_install);
        assertEquals("0MB/当前剩余3MB", text(R.id.tv_storage_size));
        assertEquals(Intent.ACTION_VIEW, nextStartedActivity().getAction());
    }

    /**
     * Answers a permission request as the system does, through the activity's result dispatch.
     */
    private void answer(PermissionsRequest request, int result) {
        // One result per requested permission, all the same answer.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, result);
        Intent answer = new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // Delivered the way the platform returns permission results, so the activity's own result
        // handling runs.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
            Activity.RESULT_OK, answer);
    }

    @Test
    public void asksForStoragePermissionAndRechecksOnEitherAnswer() throws Exception {
        shadowOf(app).denyPermissions(STORAGE);
        launch();
        // Launching with storage denied makes the activity request both storage permissions right
        // away.
        PermissionsRequest onStart = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(STORAGE, onStart.requestedPermissions);

        // Free space is raised before the answer so that the recheck can be seen: 2000 blocks are
        // 8,192,000 bytes, shown as 7MB, even after a denial.
        ShadowStatFs.registerStats(sdcard, 2000, 2000, 2000);
        answer(onStart, PERMISSION_DENIED);
        assertEquals("0MB/当前剩余7MB", text(R.id.tv_storage_size));

        // Tapping the permission status line must send a new request rather than reuse the first
        // one.
        click(R.id.tv_permission_external_storage_status);
        PermissionsRequest onTap = shadowOf(activity).getLastRequestedPermission();
        assertNotSame(onStart, onTap);
        shadowOf(app).grantPermissions(STORAGE);
        answer(onTap, PERMISSION_GRANTED);
        assertEquals("已开启", text(R.id.tv_permission_external_storage_status));
        assertEquals(Intent.ACTION_VIEW, nextStartedActivity().getAction());
    }

    @Test
    public void extractsGamePackageAndExtraFiles() throws Exception {
        launch();
        // Waits for the text shown after the copy; the logged progress line proves that 100% was
        // reached on the way.
        runUntil(() -> desc().equals("正在安装游戏中，请稍后..."));
        assertTrue(ShadowLog.getLogsForTag("Installer").stream()
            .anyMatch(log -> log.msg.equals("showDesc desc:正在解压安装包，进度100%")));
        // The copied package must match the asset byte for byte, and the obb lands at the same
        // path under external storage.
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/garmera")), Files.readAllBytes(copiedApk().toPath()));
        String obb = "Android/obb/garmera.game/main.obb";
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/sdcard", obb)),
            Files.readAllBytes(new File(sdcard, obb).toPath()));
    }

    @Test
    public void failedCopyOffersRetryThatCopiesAgain() throws Exception {
        // Puts a plain file where the APK directory should be, so garmera.apk cannot be created
        // and the copy fails.
        File apkDir = copiedApk().getParentFile();
        copiedApk().delete();
        apkDir.delete();
        assertTrue(apkDir.createNewFile());
        launch();
        runUntil(() -> button().equals("重新解压"));
        assertEquals("解压失败！请检查是否开启了权限！检查储存空间是否充足！", desc());

        // Removing the blocking file lets the retry copy again, ending in an install intent for
        // the copied file.
        apkDir.delete();
        click(R.id.btn_install);
        assertEquals(copiedApk().getPath(), nextStartedActivity().getData().getPath());
    }

    @Test
    public void closingScreenStopsCopyAndInstallsNothing() throws Exception {
        shadowOf(app).denyPermissions(STORAGE);
        launch();
        boolean[] ended = { false };
        // Replaces the activity's copy listener with one that closes the screen as soon as the
        // copy starts, yet still forwards onCopyEnd to the closed activity.
        ApkCopier.getInstance().setListener(new ApkCopier.CopyListener() {
            public void onCopyFail() {
            }

            public void onCopyStart(long totalSize) {
                controller.pause().stop().destroy();
                controller = null;
            }

            public void onCopyProgress(long copiedSize, long totalSize) {
            }

            public void onCopyEnd(String apkPath) {
                activity.onCopyEnd(apkPath);
                ended[0] = true;
            }
        }).startCopy(activity);
        runUntil(() -> ended[0]);
        // The closed activity must start no install, and the stopped copy must not leave a package
        // with content.
        assertNull(startedActivity());
        assertFalse(copiedApk().length() > 0);
    }

    @Test
    public void reopeningWhileStoppedCopyEndsInstallsOnce() throws Exception {
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch secondCopy = new CountDownLatch(1);
        int[] ends = { 0 };
        // Holds the first copy thread after its first chunk until a second copy thread starts, or
        // for a second when the new copy waits for the first.
        ShadowLog.stream = new PrintStream(new ByteArrayOutputStream()) {
            @Override
            public void println(String line) {
                if (line.contains("copy garmera") && held.getCount() == 0) {
                    secondCopy.countDown();
                } else if (line.contains("read size:") && held.getCount() == 1) {
                    held.countDown();
                    try {
                        secondCopy.await(1, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                } else if (line.contains("onCopyEnd")) {
                    ends[0]++;
                }
            }
        };
        launch();
        // Closes the screen while the first copy thread is held, then opens a new one that starts
        // its own copy.
        held.await();
        closeScreen();
        launch();
        // Both copies must report onCopyEnd, yet only one install intent may be started.
        runUntil(() -> ends[0] == 2);
        assertEquals(Uri.fromFile(copiedApk()), startedActivity().getData());
        assertNull(startedActivity());
    }

    @Test
    public void installsCopiedPackageAndShowsSuccess() throws Exception {
        launch();
        // With permissions and space in place, launching alone copies the package and starts the
        // install intent.
        Intent install = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Uri.fromFile(copiedApk()), install.getData());

        // Pausing and resuming stands for coming back from the system installer.
        controller.pause().resume();
        assertEquals("游戏安装中...您也可以选择手动安装", desc());
        assertEquals("手动安装", button());

        // Only the package-added broadcast for the game moves the screen to its success state.
        installGameAndReportAdded();
        assertEquals("您已成功安装游戏，祝您游戏愉快~", desc());
        assertEquals("打开游戏", button());
    }

    private void installGameAndReportAdded() throws Exception {
        installGame();
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + GAME)));
        // Running the main looper delivers the broadcast to the activity's receiver.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void installedGameOffersOverwriteThenUninstall() throws Exception {
        // The game is present before launch, so a dialog offers overwrite or uninstall, and the
        // back key must not close it.
        installGame();
        launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        assertEquals("覆盖安装", ((TextView) dialog.findViewById(R.id.btn_dialog_positive)).getText().toString());

        // The positive button closes the dialog and installs the copied package over the game.
        dialog.findViewById(R.id.btn_dialog_positive).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(Uri.fromFile(copiedApk()), nextStartedActivity().getData());
        controller.pause().resume();
        assertEquals("手动安装", button());

        // With the game still installed, the install button opens the dialog again, and its
        // negative button starts the uninstall.
        click(R.id.btn_install);
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_dialog_negative).performClick();
        Intent uninstall = startedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:" + GAME, uninstall.getDataString());
        // After the game is removed and the screen resumes, it shows the normal ready state.
        removeGame();
        controller.pause().resume();
        assertEquals("环境检测正常，请点击下方按钮进行安装~", desc());
        assertEquals("手动安装", button());
    }

    @Test
    public void manualInstallCopiesFirstThenReusesCopiedPackage() throws Exception {
        installGame();
        launch();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_negative).performClick();
        startedActivity();
        removeGame();
        controller.pause().resume();

        // The first manual install after the uninstall has to copy the package first.
        click(R.id.btn_install);
        assertEquals(Uri.fromFile(copiedApk()), nextStartedActivity().getData());
        controller.pause().resume();
        // A modification time of 0 marks the file; when it is still 0 after the second tap, the
        // copied package was reused and not copied again.
        copiedApk().setLastModified(0);
        click(R.id.btn_install);
        assertEquals(Uri.fromFile(copiedApk()), startedActivity().getData());
        assertEquals(0, copiedApk().lastModified());
    }

    @Test
    public void opensInstalledGame() throws Exception {
        launch();
        nextStartedActivity();
        installGameAndReportAdded();
        // Once the game is installed, the button starts its launcher activity.
        click(R.id.btn_install);
        assertEquals(GAME_MAIN, startedActivity().getComponent());
    }

    @Test
    public void copiesShownQqGroupNumber() throws Exception {
        shadowOf(app).denyPermissions(STORAGE);
        launch();
        // Tapping the QQ line copies only the number, without its label, and shows a toast.
        click(R.id.tv_qq_group);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("100000001", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void phoneStatePermissionStartsAnalyticsOrIsRequested() throws Exception {
        shadowOf(app).denyPermissions(STORAGE);
        launch();
        // With storage denied but phone state granted, exactly one log line under tag TL appears.
        assertEquals(1, ShadowLog.getLogsForTag("TL").size());
        closeScreen();

        shadowOf(app).grantPermissions(STORAGE);
        shadowOf(app).denyPermissions(READ_PHONE_STATE);
        launch();
        // With phone state denied, the activity requests it alone with code 1, and this launch
        // adds no TL log.
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{ READ_PHONE_STATE }, request.requestedPermissions);
        assertEquals(1, ShadowLog.getLogsForTag("TL").size());
        // The copy and install still go ahead while phone state is denied.
        nextStartedActivity();
    }
}
