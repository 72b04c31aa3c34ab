/*
 * Hosts the Unity game on Android and gives game scripts static native_, firebase_ and nmg_ entry
 * points, with results sent back through UnityPlayer.UnitySendMessage to the "FPNativeUtil"
 * object. onCreate stores the running instance in a static field that every static entry point
 * dereferences, so none of them may be called before the activity is created. The lifecycle
 * callbacks forward pause, resume and touch-down points to the NmssSa singleton and switch the
 * keep-screen-on flag on and off. Google Play Games calls look up the last signed-in account each
 * time and only log when there is none. Display cutout insets caught by a window-insets listener
 * are cached for the safe-area getters.
 */
package com.zalvovan.fpplugin;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zalvovan.AppEvents;
import com.zalvovan.unity.NMGUnityPlayerActivity;
import com.singular.unitybridge.SingularUnityBridge;
import com.unity3d.player.UnityPlayer;

import nmss.app.NmssSa;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FPActivity extends NMGUnityPlayerActivity {

    /**
     * Set in onCreate and never cleared; every static method reaches the activity, its window and
     * its Unity player through this field.
     */
    private static FPActivity mainActivity;
    /**
     * Filled lazily on the first native_getWIFIStrengthLevel call and reused after that.
     */
    private static WifiManager wifiManager;
    /**
     * Safe-area insets in pixels. They stay 0 until the insets listener sees a display cutout, and
     * on API levels below 28 the listener is never installed.
     */
    private static int mSafeInsetTop = 0;
    private static int mSafeInsetBottom = 0;
    /**
     * Null until onCreate runs; each firebase_ method checks for null and only logs in that case.
     */
    private static FirebaseAnalytics mFirebaseAnalytics = null;

    /**
     * Request codes passed to startActivityForResult for the Play Games UIs and matched again in
     * onActivityResult.
     */
    private static final int REQUEST_CODE_ACHIEVEMENTS = 1500;
    private static final int REQUEST_CODE_LEADERBOARD = 1501;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned first so static calls made during the initialisation below already find the
        // instance.
        mainActivity = this;
        String[] aArgument = null;
        // NmssSa is initialised with this activity and a null argument array before the superclass
        // onCreate runs.
        NmssSa.getInstObj().init(this, aArgument);
        super.onCreate(savedInstanceState);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Short-edges mode on API 28 and above lets the window draw into the cutout area, which is
        // why the safe insets are tracked for the game.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Window w = this.getWindow();
            if (w != null) {
                WindowManager.LayoutParams lp = w.getAttributes();
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                w.setAttributes(lp);
            }

            // The listener records the top and bottom safe insets whenever a cutout is present and
            // returns the insets unchanged so normal dispatch goes on. If a later pass has no
            // cutout, the previous values are kept.
            mUnityPlayer.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    DisplayCutout cutout = insets.getDisplayCutout();
                    if (cutout != null) {
                        mSafeInsetTop =cutout.getSafeInsetTop();
                        mSafeInsetBottom = cutout.getSafeInsetBottom();
                    }
                    return insets;
                }
            });
        }

        // Only a launch data URI whose referrer query parameter is exactly "google_ads_ace" logs
        // first_open_ace, with traffic_source set to "google ads ace". Any other referrer, or a
        // missing one, logs nothing.
        Intent appLinkIntent = getIntent();
        if (appLinkIntent != null) {
            String appLinkAction = appLinkIntent.getAction();
            Uri appLinkData = appLinkIntent.getData();
            if (appLinkData != null) {
                String referrerName = appLinkData.getQueryParameter("referrer");
                if (referrerName != null && referrerName.equals("google_ads_ace")) {
                    Bundle bundle = new Bundle();
                    bundle.putString("traffic_source", "google ads ace");
                    mFirebaseAnalytics.logEvent("first_open_ace", bundle);
                }
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The stored intent is replaced so that later getIntent calls see the newest intent, not
        // the launch intent, before it is handed to the bridge.
        super.setIntent(intent);

        SingularUnityBridge.onNewIntent(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The keep-screen-on flag is held only while the activity is in the foreground: it is
        // cleared on pause and destroy and set again on resume.
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }


    @Override
    protected void onPause() {
        // NmssSa is notified before the superclass pause, as onResume also notifies it before the
        // superclass resume.
        NmssSa.getInstObj().onPause();
        super.onPause();
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onResume() {
        NmssSa.getInstObj().onResume();
        super.onResume();
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Log.i("FP", "onConfigurationChanged - Screen Dp : " + Integer.toString(newConfig.screenWidthDp) + "," + Integer.toString(newConfig.screenHeightDp) + " ( Smallest Screen Width Dp : "+newConfig.smallestScreenWidthDp+" )" );
        // Only a width of at least smallestScreenWidthDp is forwarded. The payload is
        // "width,height" in dp, for example "800,360".
        if (newConfig.screenWidthDp < newConfig.smallestScreenWidthDp) {
            return;
        } else {
            UnityPlayer.UnitySendMessage("FPNativeUtil", "OnConfigurationChanged", Integer.toString(newConfig.screenWidthDp) + "," + Integer.toString(newConfig.screenHeightDp));
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent motion) {
        // Only the coordinates of ACTION_DOWN go to NmssSa. Every event, including that one, is
        // still passed to the superclass.
        if(motion.getAction() == MotionEvent.ACTION_DOWN) {
            float x = motion.getX();
            float y = motion.getY();
            NmssSa.getInstObj().GetPoint(x, y);
        }
        return super.onTouchEvent(motion);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("Unity", "onActivityResult");
        Log.d("Unity", "requestCode" + requestCode);
        Log.d("Unity", "resultCode" + resultCode);
        // A result code of 10001 from the achievements or leaderboard UI sends OnGooglePlusLogout
        // with an empty payload. Every result then continues to the superclass.
        if ( requestCode == REQUEST_CODE_ACHIEVEMENTS || requestCode == REQUEST_CODE_LEADERBOARD ) {
            if ( resultCode == 10001) {
                UnityPlayer.UnitySendMessage("FPNativeUtil", "OnGooglePlusLogout", "");
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True when Google Sign-In has a cached account for this context.
     */
    private boolean isSignedIn() {
        return GoogleSignIn.getLastSignedInAccount(this) != null;
    }

    /**
     * Tries to build and connect a GoogleApiClient with the Games API, anchored to the decor view
     * for popups. If building throws, it falls back to setting that popup view on the games client
     * for the account. Both branches log the same success text, whatever the outcome of the
     * connection.
     */
    public static void native_showGoogleWelcomeback() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(mainActivity);
        if (account != null) {
            try {
                GoogleApiClient googleApiClient = new GoogleApiClient.Builder(mainActivity).setViewForPopups(mainActivity.getWindow().getDecorView()).addApi(Games.API).addScope(Games.SCOPE_GAMES).build();
                googleApiClient.connect();
                Log.d("Unity", "native_showGoogleWelcomeback success . 1");
            } catch (Exception e1) {
                Games.getGamesClient(mainActivity, account).setViewForPopups(mainActivity.getWindow().getDecorView());
                Log.d("Unity", "native_showGoogleWelcomeback success . 2");
            }
        } else {
            Log.d("Unity", "native_showGoogleWelcomeback no signin");
        }
    }

    public static void native_showLeaderboardUI() {
        Log.d("Unity", "native_showLeaderboardUI");
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(mainActivity);
        if ( account != null ) {
            final LeaderboardsClient leaderboardsClient = Games.getLeaderboardsClient(mainActivity, account);
            // The intent arrives asynchronously. The UI starts in the completion callback with
            // REQUEST_CODE_LEADERBOARD, so its result comes back through onActivityResult.
            final Task<Intent> intentTask = leaderboardsClient.getAllLeaderboardsIntent();
            intentTask.addOnCompleteListener(new OnCompleteListener<Intent>() {
                @Override
                public void onComplete(Task<Intent> task) {
                    if (task.isSuccessful()) {
                        Intent intent = task.getResult();
                        mainActivity.startActivityForResult(intent, REQUEST_CODE_LEADERBOARD);
                    } else {
                        Log.d("Unity", "native_showLeaderboardUI" + task.getException().toString());
                    }
                }
            });
        }
        else {
            Log.d("Unity", "native_showLeaderboardUI no signin");
        }
    }

    public static void native_reportLeaderboard(final String leaderboardID, long score) {
        Log.d("Unity", "native_reportLeaderboard");
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(mainActivity);
        if ( account != null ) {
            final LeaderboardsClient leaderboardsClient = Games.getLeaderboardsClient(mainActivity, account);
            // The returned task is not observed, so Unity is never told whether the score was
            // accepted.
            leaderboardsClient.submitScoreImmediate(leaderboardID, score);
        } else {
            Log.d("Unity", "native_reportLeaderboard no signin");
        }
    }

    public static void native_showAchievementsUI() {
        Log.d("Unity", "native_showAchievementsUI");
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(mainActivity);
        if ( account != null ) {
            final AchievementsClient achievementsClient = Games.getAchievementsClient(mainActivity, account);
            final Task<Intent> achievementTask = achievementsClient.getAchievementsIntent();
            achievementTask.addOnCompleteListener(new OnCompleteListener<Intent>() {
                @Override
                public void onComplete(Task<Intent> task) {
                    if ( task.isSuccessful()) {
                        Intent intent = task.getResult();
                        mainActivity.startActivityForResult(intent, REQUEST_CODE_ACHIEVEMENTS);
                    } else {
                        Log.d("Unity", "native_showAchievementsUI" + task.getException().toString());
                    }
                }
            });
            // Returning here skips the no-signin log below, which is reached only without an
            // account.
            return;
        }
        Log.d("Unity", "showAchievementsUI no signin");
    }

    public static void native_reportAchievement(final String achievementID) {
        Log.d("Unity", "native_reportAchievement");
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(mainActivity);
        if ( account != null ) {
            final AchievementsClient achievementsClient = Games.getAchievementsClient(mainActivity, account);
            // Like score submission, the unlock result is not observed or reported to Unity.
            achievementsClient.unlockImmediate(achievementID);
        } else {
            Log.d("Unity", "native_reportAchievement no signin");
        }
    }

    public static void native_loadAchievements() {
        Log.d("Unity", "native_loadAchievements");
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(mainActivity);
        if ( account != null ) {
            // Here popups are anchored to the Unity player view, not to the decor view used in
            // native_showGoogleWelcomeback.
            Games.getGamesClient(mainActivity, account).setViewForPopups( mainActivity.mUnityPlayer);
            final AchievementsClient achievementsClient = Games.getAchievementsClient(mainActivity, account);
            // With false, the client may answer from cached data instead of forcing a reload from
            // the server.
            final Task<AnnotatedData<AchievementBuffer>> task = achievementsClient.load(false);
            task.addOnCompleteListener(new OnCompleteListener<AnnotatedData<AchievementBuffer>>() {
                @Override
                public void onComplete( Task<AnnotatedData<AchievementBuffer>> task) {
                    if(task.isSuccessful()) {
                        // Builds a list of unlocked IDs, each followed by '|'. For example,
                        // unlocked IDs a and b give "a|b|", and no unlocked achievements give an
                        // empty string. Nothing is sent to Unity on failure.
                        StringBuilder strAchievementIDs = new StringBuilder();
                        AchievementBuffer achievementBuffer = task.getResult().get();

                        int size = achievementBuffer.getCount();
                        for (int i = 0; i < size; i++) {
                            Achievement achievement = achievementBuffer.get(i);
                            if (achievement.getState() == Achievement.STATE_UNLOCKED) {
                                strAchievementIDs.append(achievement.getAchievementId());
                                strAchievementIDs.append('|');
                            }
                        }
                        // The IDs are copied into the builder as strings before the buffer is
                        // released, so the message does not depend on it.
                        achievementBuffer.release();
                        UnityPlayer.UnitySendMessage("FPNativeUtil", "OnLoadAchievements", strAchievementIDs.toString());
                    } else {
                        Log.d("Unity", "native_loadAchievements" + task.getException().toString());
                    }
                }
            });
        } else {
            Log.d("Unity", "native_loadAchievements no signin");
        }
    }

    public static void native_securityRun(String gamecode) {
        Log.d("Unity", "native_securityRun");
        // Passes the game code straight to the NmssSa singleton; nothing is reported back to
        // Unity.
        NmssSa.getInstObj().run(gamecode);
    }

    public static void native_securityDetectApkIntgError() {
        Log.d("Unity", "native_securityDetectApkIntgError");
        NmssSa.getInstObj().detectApkIntgError(true,true);
    }

    public static void native_securityCertValue(String keyValue) {
        Log.d("Unity", "native_securityCertValue");
        // The NmssSa answer for the given key is sent to Unity as the OnSecurityCertValue payload.
        UnityPlayer.UnitySendMessage("FPNativeUtil", "OnSecurityCertValue", NmssSa.getInstObj().getCertValue(keyValue));
    }

    public static String native_getAvailableDiskspace( String strPath )
    {
        // A null or empty path falls back to the system root directory.
        if(strPath == null || strPath.isEmpty()) {
            strPath = Environment.getRootDirectory().getAbsolutePath();
        }
        // The result is the available bytes as a decimal string. For example, 1000 available
        // blocks of 4096 bytes give "4096000".
        StatFs statFs = new StatFs(strPath);
        long lngRet;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            lngRet = statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();
        } else {
            // Before API 18, the int block count is widened to long before the multiplication so
            // the product cannot wrap at 2^31.
            lngRet = (long) statFs.getAvailableBlocks() * statFs.getBlockSize();
        }
        return Long.toString(lngRet);
    }

    public static int native_getWIFIStrengthLevel(int numLevels)
    {
        if ( wifiManager == null ) {
            wifiManager = (WifiManager) mainActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // Passing numLevels + 1 buckets gives a level from 0 to numLevels. For example, numLevels
        // 4 means 5 buckets, so the result ranges from 0 to 4.
        return WifiManager.calculateSignalLevel(wifiInfo.getRssi(), numLevels + 1);
    }

    /**
     * In pixels. The value reflects the last cutout seen by the insets listener, or 0.
     */
    public static int native_getSafeAreaTop()
    {
        return mSafeInsetTop;
    }

    public static int native_getSafeAreaBottom()
    {
        return mSafeInsetBottom;
    }

    /**
     * Always returns the constant -1.
     */
    public static int native_getDetectedCode()
    {
        return -1;
    }

    /**
     * Returns the versionName of this package, or an empty string when the package manager throws
     * NameNotFoundException.
     */
    public static String native_getVersion()
    {
        try {
            PackageInfo pInfo = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return "";
    }

    /**
     * Only turns collection on; no entry point shown here turns it off.
     */
    public static void firebase_setAnalyticsCollectionEnabled() {
        Log.d("Unity", "firebase_setAnalyticsCollectionEnabled");
        if(mFirebaseAnalytics == null) {
            Log.d("Unity", "firebase_setAnalyticsCollectionEnabled => mFirebaseAnalytics == null");
            return;
        }

        mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
    }

    public static void firebase_setUserId( String userId ) {
        Log.d("Unity", "native_setUserId" + userId);
        if(mFirebaseAnalytics == null) {
            Log.d("Unity", "native_setUserId => mFirebaseAnalytics == null");
            return;
        }

        mFirebaseAnalytics.setUserId(userId);
    }

    public static void firebase_event( String name ) {
        Log.d("Unity", "firebase_event : " + name);

        if(mFirebaseAnalytics == null) {
            Log.d("Unity", "firebase_event => mFirebaseAnalytics == null");
            return;
        }
        // The event is logged with a null parameter bundle.
        mFirebaseAnalytics.logEvent(name, null);
    }

    /**
     * params must be a JSON object with an "items" array. Each item holds key, type_v (s, l, i or
     * d) and the matching val_s, val_l, val_i or val_d. For example,
     * {"items":[{"key":"lvl","type_v":"i","val_i":3}]} puts int lvl=3. Items with any other type_v
     * are skipped.
     */
    public static void firebase_event_json( String name, String params ) {
        Log.d("Unity", "firebase_event : " + name );

        if(mFirebaseAnalytics == null) {
            Log.d("Unity", "firebase_event => mFirebaseAnalytics == null");
            return;
        }

        try {
            JSONObject result_json = new JSONObject(params);
            JSONArray item_arrays = result_json.getJSONArray("items");

            Bundle bundle = null;

            // With an empty items array the bundle stays null and the event is logged without
            // parameters.
            if(item_arrays.length() > 0) {
                bundle = new Bundle();
            }

            for(int i = 0; i < item_arrays.length(); ++i) {
                JSONObject item = item_arrays.getJSONObject(i);
                String key = item.getString("key");
                String type_v = item.getString("type_v");

                if(type_v.equals("s")) {
                    bundle.putString(key, item.getString("val_s"));
                }
                else if(type_v.equals("l")) {
                    bundle.putLong(key, item.getLong("val_l"));
                }
                else if(type_v.equals("i")) {
                    bundle.putInt(key, item.getInt("val_i"));
                }
                else if(type_v.equals("d")) {
                    bundle.putDouble(key, item.getDouble("val_d"));
                }
            }

            // This is inside the try block, so any JSONException while parsing skips logging the
            // event and only prints a stack trace.
            mFirebaseAnalytics.logEvent(name, bundle);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers one listener through AppEvents. A deep link with a non-empty invitemessage opens
     * the system share chooser, with the message as plain text and the title parameter as the
     * chooser title. Any other link is only logged.
     */
    public static void nmg_deeplink_setDeepLinkDelegate() {
        Log.i("fpnmg", "nmg_deeplink_setDeepLinkDelegate");

        AppEvents.setDeepLinkListener(new AppEvents.DeepLinkListener() {
            @Override
            public void onDeepLink(Uri aUri) {
                // A null URI is ignored before anything is logged.
                if(aUri == null){
                    return;
                }

                Log.i("fpnmg", "onDeepLink: " + aUri.toString());

                try {
                    String invitemessage = aUri.getQueryParameter("invitemessage");

                    // nmg android sdk for unity : parameter invitemessage
                    if(invitemessage != null && invitemessage.length() > 0) {
                        String title = aUri.getQueryParameter("title");

                        Log.i("fpnmg", title + " : " + invitemessage);

                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, invitemessage);
                        sendIntent.setType("text/plain");

                        // The title parameter may be absent, in which case getQueryParameter
                        // yields null and the chooser gets a null title.
                        Intent shareIntent = Intent.createChooser(sendIntent, title);
                        mainActivity.startActivity(shareIntent);
                    }
                }
                catch(Exception e)
                {
                    // Any exception while reading the parameters or starting the chooser is logged
                    // and dropped, so a bad link never reaches the caller.
                    Log.e("fpnmg", "exception! " + e.getMessage());
                }
            }
        });
    }
}
