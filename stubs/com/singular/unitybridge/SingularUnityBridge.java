// Stand-in for Singular's Unity bridge (ad attribution): it logs the URI of each new intent.
package com.singular.unitybridge;

import android.content.Intent;
import android.util.Log;

public final class SingularUnityBridge {

    private SingularUnityBridge() {
    }

    public static void onNewIntent(Intent intent) {
        Log.i("SingularUnityBridge", "onNewIntent " + intent.getData());
    }
}
