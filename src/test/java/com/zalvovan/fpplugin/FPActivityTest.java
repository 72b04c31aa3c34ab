/*
 * Launches FPActivity under Robolectric and checks what it passes to the Unity, security,
 * analytics, attribution, deep-link and Play Games classes in the stubs folder. Those classes
 * record each call in the Android log or in static fields. Each test starts the activity through
 * launch, then reads one of these: the log by tag, the Firebase event list, Robolectric's queue of
 * started activities, or FPActivity's static getters. unityMessages idles the main looper before
 * it reads, so messages queued there are counted. The signed-in account is static and is cleared
 * after every test; the Firebase instance, submitted scores and unlocked achievements are static
 * in the stubs and are not cleared here.
 */
package com.zalvovan.fpplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.util.Pair;
import android.view.DisplayCutout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import nmss.app.NmssSa;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class FPActivityTest {

    /**
     * The sign-in stub keeps the account in a static field, so without this a test that signs in
     * would leave the next test signed in.
     */
    @After
    public void signOut() {
        GoogleSignIn.setLastSignedInAccount(null);
    }

    /**
     * Builds FPActivity from an ACTION_MAIN intent and takes it through create, start and resume.
     * A null uri leaves the intent without data, which is how tests start with no deep link.
     */
    private static ActivityController<FPActivity> launch(String uri) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (uri != null) {
            intent.setData(Uri.parse(uri));
        }
        return Robolectric.buildActivity(FPActivity.class, intent).setup();
    }

    /**
     * Gathers the text of every log line written under the given tag, in the order written; the
     * stubs report their calls this way.
     */
    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /**
     * Runs pending main-looper tasks first, so Unity messages posted there are in the log before
     * it is read.
     */
    private static List<String> unityMessages() {
        shadowOf(Looper.getMainLooper()).idle();
        return logs("UnityPlayer");
    }

    private static boolean keepsScreenOn(FPActivity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    /**
     * Gives the newest event the Firebase stub recorded, or null when there is none. The stub is
     * one instance for the process, so the list also holds events from earlier launches.
     */
    private static Pair<String, Bundle> lastEvent(Context context) {
        List<Pair<String, Bundle>> events = FirebaseAnalytics.getInstance(context).events;
        return events.isEmpty() ? null : events.get(events.size() - 1);
    }

    @Test
    public void launchInitsSecurityShowsUnityAndKeepsScreenOnWithShortEdges() {
        FPActivity activity = launch(null).get();
        // init logs Arrays.toString of its argument array, so the trailing null means FPActivity
        // passed no argument array.
        assertTrue(logs("NmssSa").contains("init com.zalvovan.fpplugin.FPActivity null"));
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof UnityPlayer);
        assertTrue(keepsScreenOn(activity));
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
        assertEquals("com.zalvovan.fpplugin", activity.getPackageName());
    }

    @Test
    public void adsReferrerLogsFirstOpenAceAndOtherReferrersNothing() {
        // The referrer value google_ads_ace is what leads to first_open_ace, and traffic_source
        // holds the text FPActivity puts in the bundle.
        FPActivity activity = launch("fp://open?referrer=google_ads_ace").get();
        Pair<String, Bundle> event = lastEvent(activity);
        assertEquals("first_open_ace", event.first);
        assertEquals("google ads ace", event.second.getString("traffic_source"));

        // The event list is shared between launches, so an unchanged count after relaunching with
        // the organic referrer shows that this referrer logs nothing.
        int count = FirebaseAnalytics.getInstance(activity).events.size();
        launch("fp://open?referrer=organic");
        assertEquals(count, FirebaseAnalytics.getInstance(activity).events.size());
    }

    @Test
    public void safeAreaComesFromTheCutoutAndStaysZeroWithout() {
        FPActivity activity = launch(null).get();
        View unityView = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Insets with no display cutout leave both safe-area values at zero.
        unityView.dispatchApplyWindowInsets(new WindowInsets.Builder().build());
        assertEquals(0, FPActivity.native_getSafeAreaTop());
        assertEquals(0, FPActivity.native_getSafeAreaBottom());

        // A cutout with safe insets of 80 at the top and 40 at the bottom is read back as 80 and
        // 40 from the static getters.
        DisplayCutout cutout = new DisplayCutout(Insets.of(0, 80, 0, 40), null, null, null, null);
        unityView.dispatchApplyWindowInsets(new WindowInsets.Builder().setDisplayCutout(cutout).build());
        assertEquals(80, FPActivity.native_getSafeAreaTop());
        assertEquals(40, FPActivity.native_getSafeAreaBottom());
    }

    @Test
    public void newIntentReplacesTheIntentAndReachesSingular() {
        ActivityController<FPActivity> controller = launch(null);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fp://promo?id=7"));
        // One new intent must both replace getIntent and reach Singular, whose stub logs the
        // intent's data URI.
        controller.newIntent(intent);
        assertEquals(intent, controller.get().getIntent());
        assertEquals(List.of("onNewIntent fp://promo?id=7"), logs("SingularUnityBridge"));
    }

    @Test
    public void lifecycleDrivesSecurityAndKeepScreenOn() {
        ActivityController<FPActivity> controller = launch(null);
        // Pausing must notify NMSS and clear FLAG_KEEP_SCREEN_ON. Resuming restores both, and the
        // flag stays cleared after destroy.
        FPActivity activity = controller.pause().get();
        assertTrue(logs("NmssSa").contains("onPause"));
        assertFalse(keepsScreenOn(activity));
        controller.resume();
        assertTrue(logs("NmssSa").contains("onResume"));
        assertTrue(keepsScreenOn(activity));
        controller.pause().stop().destroy();
        assertFalse(keepsScreenOn(activity));
    }

    @Test
    public void configurationChangeSendsDpSizeUnlessNarrowerThanSmallestWidth() {
        FPActivity activity = launch(null).get();
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        // Width 731 is not below smallest width 411, so the size goes to Unity as width,height,
        // giving 731,411.
        config.screenWidthDp = 731;
        config.screenHeightDp = 411;
        config.smallestScreenWidthDp = 411;
        activity.onConfigurationChanged(config);
        assertEquals(List.of("FPNativeUtil.OnConfigurationChanged: 731,411"), unityMessages());

        // Width 400 is below smallest width 411, so nothing new is sent and the log still holds
        // only the first message.
        config.screenWidthDp = 400;
        activity.onConfigurationChanged(config);
        assertEquals(1, unityMessages().size());
    }

    @Test
    public void onlyTouchDownReachesSecurity() {
        FPActivity activity = launch(null).get();
        // A down at (12, 34) and then a move at (56, 78); only the down may reach GetPoint.
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 12f, 34f, 0));
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 56f, 78f, 0));
        List<String> points = logs("NmssSa");
        // Drops the other NmssSa lines, such as init and onResume, so only touch points are
        // compared.
        points.removeIf(message -> !message.startsWith("GetPoint"));
        assertEquals(List.of("GetPoint 12.0,34.0"), points);
    }

    @Test
    public void playGamesScreensStartWhenSignedInAndResult10001IsALogout() {
        FPActivity activity = launch(null).get();
        // While signed out, none of the three calls starts an activity, and the welcome-back call
        // logs that nobody is signed in.
        FPActivity.native_showLeaderboardUI();
        FPActivity.native_showAchievementsUI();
        FPActivity.native_showGoogleWelcomeback();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(logs("Unity").contains("native_showGoogleWelcomeback no signin"));

        // Once an account is signed in, welcome-back builds a GoogleApiClient with the Games API
        // and games scope, with popups on the decor view, then connects it; the stub logs both
        // steps.
        GoogleSignIn.setLastSignedInAccount(new GoogleSignInAccount());
        FPActivity.native_showGoogleWelcomeback();
        View decorView = activity.getWindow().getDecorView();
        assertEquals(List.of("build [Games.API, https://www.googleapis.com/auth/games] popups on "
                + decorView, "connect popups on " + decorView), logs("GoogleApiClient"));

        FPActivity.native_showLeaderboardUI();
        shadowOf(Looper.getMainLooper()).idle();
        // The looper is idled after each call so its intent is started for result before the next
        // call, which keeps the two intents apart.
        Intent leaderboards = shadowOf(activity).getNextStartedActivityForResult().intent;
        FPActivity.native_showAchievementsUI();
        shadowOf(Looper.getMainLooper()).idle();
        Intent achievements = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.google.android.gms.games.VIEW_LEADERBOARDS", leaderboards.getAction());
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", achievements.getAction());

        // A cancelled result sends nothing to Unity, while result code 10001 reaches Unity as a
        // logout with an empty message.
        shadowOf(activity).receiveResult(leaderboards, android.app.Activity.RESULT_CANCELED, null);
        assertTrue(unityMessages().isEmpty());
        shadowOf(activity).receiveResult(achievements, 10001, null);
        assertEquals(List.of("FPNativeUtil.OnGooglePlusLogout: "), unityMessages());
    }

    @Test
    public void scoresAndAchievementsReachTheGameServiceOnlyWhenSignedIn() {
        launch(null);
        // While signed out, no score is stored, no achievement is unlocked and loading sends no
        // list to Unity.
        FPActivity.native_reportLeaderboard("board", 1234L);
        FPActivity.native_reportAchievement("lost");
        FPActivity.native_loadAchievements();
        assertTrue(unityMessages().isEmpty());
        assertFalse(LeaderboardsClient.SUBMITTED_SCORES.containsKey("board"));

        GoogleSignIn.setLastSignedInAccount(new GoogleSignInAccount());
        FPActivity.native_loadAchievements();
        // Signed in with nothing unlocked yet, the achievement list reaches Unity as an empty
        // string.
        assertEquals(List.of("FPNativeUtil.OnLoadAchievements: "), unityMessages());

        FPActivity.native_reportLeaderboard("board", 1234L);
        FPActivity.native_reportAchievement("first");
        FPActivity.native_reportAchievement("second");
        FPActivity.native_loadAchievements();
        assertEquals(Long.valueOf(1234L), LeaderboardsClient.SUBMITTED_SCORES.get("board"));
        // Each unlocked id is followed by a bar, in unlock order, so first and second give
        // first|second|. Index 1 skips the earlier empty load.
        assertEquals("FPNativeUtil.OnLoadAchievements: first|second|", unityMessages().get(1));
    }

    @Test
    public void securityCallsReachNmss() {
        launch(null);
        FPActivity.native_securityRun("FP01");
        FPActivity.native_securityDetectApkIntgError();
        FPActivity.native_securityCertValue("session");
        // The integrity check must be asked for with both flags true, as the stub's log line
        // shows.
        assertTrue(logs("NmssSa").containsAll(List.of("run FP01", "detectApkIntgError true,true")));
        // The cert value is compared with the stub's own result for the same key, so the test does
        // not depend on the digest text.
        assertEquals(List.of("FPNativeUtil.OnSecurityCertValue: " + NmssSa.getInstObj().getCertValue("session")),
                unityMessages());
    }

    @Test
    public void deviceValues() {
        FPActivity activity = launch(null).get();
        // registerStats takes total, free and available blocks. With Robolectric's block size of
        // 4096, 1000 available blocks give 4096000 bytes and 10 give 40960.
        ShadowStatFs.registerStats("/data/game", 2000, 1000, 1000);
        ShadowStatFs.registerStats(Environment.getRootDirectory(), 500, 10, 10);
        assertEquals("4096000", FPActivity.native_getAvailableDiskspace("/data/game"));
        // An empty or null path falls back to the root directory's stats, so both give 40960.
        assertEquals("40960", FPActivity.native_getAvailableDiskspace(""));
        assertEquals("40960", FPActivity.native_getAvailableDiskspace(null));

        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        // Full strength: Robolectric's calculateSignalLevel gives its default of 100 % for any RSSI.
        shadowOf(wifiInfo).setRssi(-50);
        shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .setConnectionInfo(wifiInfo);
        // At full strength the result equals the argument, 4.
        assertEquals(4, FPActivity.native_getWIFIStrengthLevel(4));

        assertEquals(-1, FPActivity.native_getDetectedCode());
        assertEquals("1.0.0", FPActivity.native_getVersion());
    }

    @Test
    public void analyticsCallsBeforeCreateAreDropped() throws Exception {
        // Clears the private static field through reflection to bring back the state before any
        // onCreate, since an earlier launch may have set it. Each analytics call must then log
        // nothing and throw nothing.
        Field analytics = FPActivity.class.getDeclaredField("mFirebaseAnalytics");
        analytics.setAccessible(true);
        analytics.set(null, null);
        FPActivity.firebase_setAnalyticsCollectionEnabled();
        FPActivity.firebase_setUserId("u1");
        FPActivity.firebase_event("early");
        FPActivity.firebase_event_json("early", "{\"items\":[]}");
        assertTrue(logs("FirebaseAnalytics").isEmpty());
    }

    @Test
    public void analyticsCallsReachFirebase() {
        FPActivity activity = launch(null).get();
        FPActivity.firebase_setAnalyticsCollectionEnabled();
        FPActivity.firebase_setUserId("u1");
        FPActivity.firebase_event("stage_clear");
        assertTrue(logs("FirebaseAnalytics").containsAll(List.of(
                "setAnalyticsCollectionEnabled true", "setUserId u1", "logEvent stage_clear null")));

        // Each item names its type in type_v and holds its value in val_ plus that letter: s, l, i
        // and d give string, long, int and double. 9000000000 is beyond int range, which checks
        // the long path. The unknown type x is skipped, so the bundle holds four keys.
        FPActivity.firebase_event_json("buy", "{\"items\":["
                + "{\"key\":\"item\",\"type_v\":\"s\",\"val_s\":\"sword\"},"
                + "{\"key\":\"gold\",\"type_v\":\"l\",\"val_l\":9000000000},"
                + "{\"key\":\"count\",\"type_v\":\"i\",\"val_i\":3},"
                + "{\"key\":\"rate\",\"type_v\":\"d\",\"val_d\":0.5},"
                + "{\"key\":\"odd\",\"type_v\":\"x\",\"val_x\":1}]}");
        Bundle params = lastEvent(activity).second;
        assertEquals("sword", params.get("item"));
        assertEquals(9000000000L, params.get("gold"));
        assertEquals(3, params.get("count"));
        assertEquals(0.5, params.get("rate"));
        assertEquals(4, params.size());

        // An empty items array still logs the event, but with a null bundle rather than an empty
        // one.
        FPActivity.firebase_event_json("empty", "{\"items\":[]}");
        assertEquals("empty", lastEvent(activity).first);
        assertNull(lastEvent(activity).second);

        // JSON that cannot be parsed logs no event, so the last event is still empty.
        FPActivity.firebase_event_json("broken", "{items");
        assertEquals("empty", lastEvent(activity).first);
    }

    @Test
    public void invitationLinkOpensAShareChooserOnceTheDelegateIsSet() {
        // The invite link waits in AppEvents until the delegate is set. Then the URL-decoded
        // invitemessage, Join me!, becomes the shared plain text and title becomes the chooser
        // title.
        FPActivity activity = launch("fp://invite?invitemessage=Join+me%21&title=Invite").get();
        FPActivity.nmg_deeplink_setDeepLinkDelegate();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Invite", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Join me!", send.getStringExtra(Intent.EXTRA_TEXT));

        // A link with no invitemessage starts no chooser.
        FPActivity plain = launch("fp://invite?title=Invite").get();
        FPActivity.nmg_deeplink_setDeepLinkDelegate();
        assertNull(shadowOf(plain).getNextStartedActivity());
    }
}
