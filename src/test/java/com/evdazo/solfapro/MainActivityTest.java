/*
 * Drives MainActivity under Robolectric and checks what the game page can observe: the preferences
 * written on first start, the picker that opens unless the level page was confirmed, audio
 * playback, and the replies to native messages. The tests call the JavaScript interface registered
 * as "Android" by reflection through page, which ModalActivityTest also imports. They read the
 * results from Robolectric shadows: started intents, logs, dialogs and media players. startGame
 * presets one preference, so only the test's own messages start activities.
 */
package com.evdazo.solfapro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Calls the page bridge that the activity registered, as the WebView would. */
    static void page(Activity activity, String method, String... args) throws Exception {
        Object bridge = shadowOf((WebView) activity.findViewById(R.id.webView)).getJavascriptInterface("Android");
        // Every argument is a String, so the lookup uses a matching array of String parameter
        // types; for example, nativeMessage with two arguments finds nativeMessage(String,
        // String), and getMethod throws if the name or count does not match.
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        Method call = bridge.getClass().getMethod(method, types);
        // setAccessible lets the call through even if the bridge's own class is not public.
        call.setAccessible(true);
        // An exception thrown inside the bridge arrives wrapped in InvocationTargetException,
        // which fails the calling test.
        call.invoke(bridge, (Object[]) args);
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Starts the game page with the level page already confirmed, so no picker opens. */
    private static ActivityController<MainActivity> startGame() {
        // commit writes before setup runs, so MainActivity already finds levelShown true when it
        // decides whether to open the picker.
        prefs().edit().putBoolean("levelShown", true).commit();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test
    public void firstStartWritesPreferencesLoadsGameAndOpensPicker() {
        // Nothing is preset here, so this is a first start in a fresh application.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertFalse(prefs().getBoolean("firstStart", true));
        assertFalse(prefs().getBoolean("happyUser", true));
        // The flag is tested by masking, since other window flags may be set with it.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals("file:///android_asset/game.html",
                shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
        // getNextStartedActivity hands back and removes the oldest started intent, so repeated
        // calls in these tests see each start in turn.
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(ModalActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals("instruments-pro", picker.getStringExtra("SRC"));
    }

    @Test
    public void startWithLevelShownOpensNoPicker() {
        assertNull(shadowOf(startGame().get()).getNextStartedActivity());
    }

    @Test
    public void playAudioPlaysTheAssetAndReleasesThePlayer() throws Exception {
        // Every source reports a 300 ms duration and no preparation delay, so playback completes
        // within the 400 ms idled below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        MainActivity activity = startGame().get();

        // An asset path that does not exist creates no player.
        page(activity, "playAudio", "./sounds/missing.wav");
        assertTrue(players.isEmpty());

        page(activity, "playAudio", "./sounds/piano.wav");
        assertEquals(1, players.size());
        // Idling runs the posted preparation and start, leaving the player playing.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // Moving the clock past the 300 ms duration completes playback, and the player ends in
        // END, the state reached once it is released.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    @Test
    public void settingsOpenOnceUntilTheGamePageResumes() throws Exception {
        ActivityController<MainActivity> controller = startGame();
        MainActivity activity = controller.get();

        // Two requests in a row open the settings page only once; the second finds nothing new
        // started.
        page(activity, "nativeMessage", "nativeSettings", "");
        page(activity, "nativeMessage", "nativeSettings", "");
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Pausing and resuming the game page clears that guard, so the next request opens settings
        // again.
        controller.pause().resume();
        page(activity, "nativeMessage", "nativeSettings", "");
        assertNotNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void statisticsOpensTheStatisticsPage() throws Exception {
        MainActivity activity = startGame().get();
        page(activity, "nativeMessage", "nativeStatistics", "");
        Intent statistics = shadowOf(activity).getNextStartedActivity();
        assertEquals(ModalActivity.class.getName(), statistics.getComponent().getClassName());
        assertEquals("statistics", statistics.getStringExtra("SRC"));
    }

    @Test
    public void startGameLogsTheMilestoneFromTwoGamesOn() throws Exception {
        MainActivity activity = startGame().get();

        // gameNumber 1 logs nothing under the "GAMES" tag.
        page(activity, "nativeMessage", "nativeStartGame", "gameNumber:1;instrument:piano");
        assertTrue(ShadowLog.getLogsForTag("GAMES").isEmpty());

        // gameNumber 13 gives exactly one debug entry, "GAMES - 8"; this pins the value the
        // activity derives from 13.
        page(activity, "nativeMessage", "nativeStartGame", "gameNumber:13;instrument:piano");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("GAMES");
        assertEquals(1, logs.size());
        assertEquals(Log.DEBUG, logs.get(0).type);
        assertEquals("GAMES - 8", logs.get(0).msg);
    }

    @Test
    public void rateOpensTheStoreOrElseTheWebPage() throws Exception {
        MainActivity activity = startGame().get();

        page(activity, "nativeMessage", "nativeHeart", "");
        // The heart message first asks in a dialog, and accepting it starts a view intent for the
        // market URI.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.ask_rate), shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=com.evdazo.solfapro"), store.getData());

        // With no store app, only a browser answers.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // checkActivities makes intents that nothing resolves fail to start, so the market intent
        // is refused, and only this http address is registered as resolvable.
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id=com.evdazo.solfapro"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        page(activity, "nativeMessage", "nativeHeart", "");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The started intent carries the web URI, showing that the fallback ran after the refused
        // market intent.
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }
}
