/*
 * Gives every test a mounted external storage with 1000 free blocks and the storage and
 * phone-state permissions granted, and closes any screen still open afterwards. launch resolves
 * the activity class from the app's launcher intent and runs it through its start-up lifecycle.
 * runUntil, startedActivity and nextStartedActivity let tests wait for work from the copy thread
 * while skipping permission-request intents. installGame and removeGame add and remove a
 * launchable game package in the shadow package manager.
 */
package garmera.InstallerActivity;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.concurrent.Callable;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A phone with storage permission and free space, on which InstallerActivity is started as the
 * launcher starts it. Shared by the tests and RunInstaller.
 */
public abstract class InstallerScreen {
    static final String GAME = "garmera.game";
    static final ComponentName GAME_MAIN = new ComponentName(GAME, GAME + ".MainActivity");
    final Application app = RuntimeEnvironment.getApplication();
    final PackageManager pm = app.getPackageManager();
    File sdcard;
    /**
     * Null once a test has closed the screen itself, so closeScreen skips it.
     */
    ActivityController<? extends InstallerActivity> controller;
    InstallerActivity activity;

    @Before
    public void phoneWithStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        sdcard = Environment.getExternalStorageDirectory();
        sdcard.mkdirs();
        // 1000 available blocks of 4096 bytes come to 3MB, more than the package needs.
        ShadowStatFs.registerStats(sdcard, 1000, 1000, 1000);
        // Tests take permissions away through the shadow application when they need a denied
        // state.
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE);
    }

    @After
    public void closeScreen() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    InstallerActivity launch() throws Exception {
        // Going through the launcher intent means launch starts whichever InstallerActivity
        // subclass the manifest registers as launcher.
        Intent launcher = pm.getLaunchIntentForPackage(app.getPackageName());
        Class<? extends InstallerActivity> screen =
            Class.forName(launcher.getComponent().getClassName()).asSubclass(InstallerActivity.class);
        // setup runs the activity through create, start and resume before it returns.
        controller = Robolectric.buildActivity(screen, launcher).setup();
        return activity = controller.get();
    }

    /**
     * Runs main-looper messages one at a time, waiting for the copy thread, until done holds.
     */
    void runUntil(Callable<Boolean> done) throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // A ten-second limit fails the test instead of hanging when done never becomes true.
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // An idle looper means the awaited work is still on the copy thread, so the loop
            // sleeps briefly before it looks again.
            if (looper.isIdle()) {
                Thread.sleep(5);
            } else {
                // One task at a time, so done is checked after every message.
                looper.runOneTask();
            }
        }
    }

    /**
     * The next activity started other than a permission request, or null.
     */
    Intent startedActivity() {
        Intent next;
        do {
            next = shadowOf(activity).getNextStartedActivity();
        } while (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction()));
        return next;
    }

    /**
     * Waits for the copy thread until an activity other than a permission request is started.
     */
    Intent nextStartedActivity() throws Exception {
        Intent[] next = { null };
        // The array lets the lambda keep the intent it found for the return.
        runUntil(() -> (next[0] = startedActivity()) != null);
        return next[0];
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    void installGame() throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = GAME;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = GAME;
        // A package together with a launcher activity, so getLaunchIntentForPackage resolves to
        // GAME_MAIN.
        shadowOf(pm).installPackage(info);
        shadowOf(pm).addActivityIfNotPresent(GAME_MAIN);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(GAME_MAIN, launcher);
    }

    void removeGame() {
        // Removes the launcher activity and the package, so both the installed check and the
        // launch intent report the game as gone.
        shadowOf(pm).removeActivity(GAME_MAIN);
        shadowOf(pm).removePackage(GAME);
    }
}
