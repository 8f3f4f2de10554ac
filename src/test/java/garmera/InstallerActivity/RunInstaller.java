/*
 * Runs one install round on the installer screen and prints it twice: launch() and
 * nextStartedActivity() come from InstallerScreen, as do the activity and controller fields. The
 * print after resume shows what the screen refreshes to once the activity returns to the
 * foreground without the game installed.
 */
package garmera.InstallerActivity;

import android.content.Intent;
import android.view.View;

import garmera.installer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the installer on Robolectric, the app's host here, as the launcher does, on a phone with
 * storage permission and free space, and prints what the screen shows. Not a test: run it with
 * the start command in README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class RunInstaller extends InstallerScreen {

    @Test
    public void run() throws Exception {
        launch();
        Intent install = nextStartedActivity();
        print("after the copy");
        System.out.println("handed to the system installer: " + install.getAction() + " "
            + install.getData() + " " + install.getType());
        // Pausing before resuming sends the activity through its lifecycle callbacks again, so the
        // next print reflects any state the resume path recomputes.
        controller.pause().resume();
        print("back from the system installer, game not installed");
    }

    private void print(String when) {
        View button = activity.findViewById(R.id.btn_install);
        System.out.println("screen " + when + ":");
        System.out.println("  " + text(R.id.tv_game_name) + " | " + text(R.id.tv_version_size));
        System.out.println("  storage permission: " + text(R.id.tv_permission_external_storage_status)
            + " | storage: " + text(R.id.tv_storage_size));
        System.out.println("  hint: " + text(R.id.tv_desc));
        // Any visibility other than VISIBLE, whether INVISIBLE or GONE, prints "(hidden)" instead
        // of the label.
        System.out.println("  button: " + (button.getVisibility() == View.VISIBLE ? text(R.id.btn_install) : "(hidden)"));
    }
}
