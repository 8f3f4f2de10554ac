/*
 * Checks and requests runtime permissions, matching each answer to its request by request code.
 * requestPermissions answers at once when every permission is already held; otherwise it keeps the
 * callback and asks the system. The owning activity must pass its permission results to
 * handleResult, which answers the kept callback and forgets it. checkPermissions is static and
 * needs no instance.
 */
package garmera.lib.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;

//运行时权限申请
public class PermissionHelper {

    /**
     * Callbacks of the requests still waiting for an answer, by request code.
     */
    private final SparseArray<PermissionCallback> callbacks = new SparseArray<>();

    /**
     * Stops at the first permission not granted; an empty array returns true.
     */
    public static boolean checkPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public void requestPermissions(Activity activity, String[] permissions, int requestCode, PermissionCallback callback) {
        if (checkPermissions(activity, permissions)) {
            // Already held: answered at once, nothing is stored and no system request is made.
            callback.onSuccess(requestCode);
            return;
        }
        // A second request with the same code replaces the first callback, which is then never
        // answered.
        callbacks.put(requestCode, callback);
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /**
     * Answers the callback kept for requestCode: onSuccess when every permission was granted, else
     * onFail. Codes this helper did not ask for are ignored.
     */
    public void handleResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        PermissionCallback callback = callbacks.get(requestCode);
        if (callback == null) return;
        // Removed before answering, so a repeated result for the same code is ignored.
        callbacks.remove(requestCode);
        // An empty result means the request was interrupted, so nothing was granted.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            // e.g. {GRANTED, DENIED} leaves granted false, so onFail runs.
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            callback.onSuccess(requestCode);
        } else {
            callback.onFail(requestCode);
        }
    }

    public interface PermissionCallback {
        void onSuccess(int requestCode);

        void onFail(int requestCode);
    }
}
