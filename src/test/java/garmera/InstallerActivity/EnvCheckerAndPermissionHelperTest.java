/*
 * Checks EnvChecker's asset walk, size sum and size formatting against the files under
 * src/main/assets. It also checks that PermissionHelper answers only the request codes it stored,
 * each one by whether every permission was granted.
 */
package garmera.InstallerActivity;

import android.app.Activity;
import android.app.Application;

import garmera.lib.common.util.PermissionHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EnvCheckerAndPermissionHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void envCheckerListsExtraFilesSumsSizesAndFormats() throws Exception {
        EnvChecker.init(app);
        // A second init must still leave one entry, since each call starts a new list.
        EnvChecker.init(app);
        String obb = "sdcard/Android/obb/garmera.game/main.obb";
        assertEquals(Collections.singletonList(obb), EnvChecker.extraFiles);
        // The expected total is read from the source asset files, so the test follows their real
        // sizes.
        assertEquals(Files.size(Paths.get("src/main/assets/garmera")) + Files.size(Paths.get("src/main/assets", obb)),
            EnvChecker.getTotalSize(app));
        assertEquals("1023MB", EnvChecker.formatSize(1023));
        // 1536MB is exactly 1.5GB, printed with two decimals.
        assertEquals("1.50GB", EnvChecker.formatSize(1536));
    }

    @Test
    public void permissionHelperAnswersOnlyItsOwnRequests() {
        String[] storage = { READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE };
        // Denied storage makes requestPermissions store the callbacks instead of answering at
        // once.
        shadowOf(app).denyPermissions(storage);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> answers = new ArrayList<>();
        PermissionHelper.PermissionCallback callback = new PermissionHelper.PermissionCallback() {
            @Override
            public void onSuccess(int requestCode) {
                answers.add("success " + requestCode);
            }

            @Override
            public void onFail(int requestCode) {
                answers.add("fail " + requestCode);
            }
        };
        PermissionHelper helper = new PermissionHelper();
        helper.requestPermissions(activity, storage, 7, callback);
        helper.requestPermissions(activity, storage, 8, callback);
        // Code 1 was never requested here, so no callback runs.
        helper.handleResult(activity, 1, storage, new int[]{ PERMISSION_GRANTED, PERMISSION_GRANTED });
        // One denied result is enough to fail code 7.
        helper.handleResult(activity, 7, storage, new int[]{ PERMISSION_GRANTED, PERMISSION_DENIED });
        helper.handleResult(activity, 8, storage, new int[]{ PERMISSION_GRANTED, PERMISSION_GRANTED });
        // Only codes 7 and 8 answer, in the order their results arrived.
        assertEquals(Arrays.asList("fail 7", "success 8"), answers);
    }
}
