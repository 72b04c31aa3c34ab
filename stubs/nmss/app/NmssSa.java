// Stand-in for the NMSS security SDK: each call is logged with what it gets, and getCertValue is
// the SHA-256 of the key in hex.
package nmss.app;

import android.app.Activity;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public final class NmssSa {

    private static final String TAG = "NmssSa";
    private static NmssSa instance;

    private NmssSa() {
    }

    public static synchronized NmssSa getInstObj() {
        if (instance == null) {
            instance = new NmssSa();
        }
        return instance;
    }

    public void init(Activity activity, String[] arguments) {
        Log.i(TAG, "init " + activity.getClass().getName() + " " + Arrays.toString(arguments));
    }

    public void onPause() {
        Log.i(TAG, "onPause");
    }

    public void onResume() {
        Log.i(TAG, "onResume");
    }

    public void GetPoint(float x, float y) {
        Log.i(TAG, "GetPoint " + x + "," + y);
    }

    public void run(String gamecode) {
        Log.i(TAG, "run " + gamecode);
    }

    public void detectApkIntgError(boolean checkSignature, boolean checkFiles) {
        Log.i(TAG, "detectApkIntgError " + checkSignature + "," + checkFiles);
    }

    public String getCertValue(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
