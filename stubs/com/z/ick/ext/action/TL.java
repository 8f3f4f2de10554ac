// Stand-in for the outside analytics SDK, which cannot be had here. It only logs the call; no
// data is collected or sent.
package com.z.ick.ext.action;

import android.content.Context;
import android.util.Log;

public class TL {

    public static void init(Context context, String channelId) {
        Log.i("TL", "init channel:" + channelId);
    }
}
