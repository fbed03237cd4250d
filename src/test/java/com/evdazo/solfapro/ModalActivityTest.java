/*
 * Exercises ModalActivity and SettingsActivity through the same page bridge that MainActivityTest
 * drives. It covers which page follows which on nativeNext, how back closes pages, opening the
 * licence, and reminder alarms that AlarmReceiver turns into a notification. It also checks that
 * every page the activities load ships among the assets. Each modal page is chosen by the "SRC"
 * extra, which modal sets.
 */
package com.evdazo.solfapro;

import static com.evdazo.solfapro.MainActivityTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.InputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ModalActivityTest {

    /**
     * Milliseconds in one hour, for comparing alarm trigger times.
     */
    private static final long HOUR = 60 * 60 * 1000;

    /**
     * setup creates, starts and resumes the activity with the given page before the test talks to
     * it.
     */
    private static ModalActivity modal(String src) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ModalActivity.class).putExtra("SRC", src);
        return Robolectric.buildActivity(ModalActivity.class, intent).setup().get();
    }

    @Test
    public void nextLeadsFromPickerToLevelAndRecordsTheLevel() throws Exception {
        ModalActivity picker = modal("instruments-pro");
        // From the instrument picker, next starts the level page and finishes the picker.
        page(picker, "nativeMessage", "nativeNext", "");
        Intent level = shadowOf(picker).getNextStartedActivity();
        assertEquals("level", level.getStringExtra("SRC"));
        assertTrue(picker.isFinishing());

        ModalActivity statistics = modal("statistics");
        // On the statistics page, next starts nothing and leaves the activity open.
        page(statistics, "nativeMessage", "nativeNext", "");
        assertNull(shadowOf(statistics).getNextStartedActivity());
        assertFalse(statistics.isFinishing());

        // The level page is started from the very intent the picker produced, following the chain
        // as the app runs it.
        ModalActivity levelPage = Robolectric.buildActivity(ModalActivity.class, level).setup().get();
        page(levelPage, "nativeMessage", "nativeNext", "");
        assertTrue(levelPage.isFinishing());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(levelPage).getBoolean("levelShown", false));
        // A fresh game activity opens no picker, because the level page recorded levelShown.
        MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void backClosesModalAndSettingsPages() throws Exception {
        ModalActivity statistics = modal("statistics");
        page(statistics, "nativeMessage", "nativeBack", "");
        assertTrue(statistics.isFinishing());

        ModalActivity level = modal("level");
        // Hardware back also finishes a modal page.
        level.onBackPressed();
        assertTrue(level.isFinishing());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        page(settings, "nativeMessage", "nativeBack", "");
        assertTrue(settings.isFinishing());
    }

    @Test
    public void licenceOpensFromSettings() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        page(settings, "nativeMessage", "nativeLicence", "");
        Intent licence = shadowOf(settings).getNextStartedActivity();
        assertEquals(ModalActivity.class.getName(), licence.getComponent().getClassName());
        assertEquals("licence", licence.getStringExtra("SRC"));
        assertFalse(settings.isFinishing());
    }

    @Test
    public void remindersAreScheduledTwelveHoursApartAndPostedWhenDue() throws Exception {
        ModalActivity statistics = modal("statistics");
        // The expected trigger times are offsets from this reading.
        long now = SystemClock.elapsedRealtime();
        // As JSON.stringify gives it: a newline inside a message arrives as backslash and n.
        page(statistics, "nativeMessage", "nativeNotification",
                "[\"Practise\\nYour ear waits.\\nOne game a day.\",\"Only\\ntwo lines\",\"Again\\nKeep going.\\nPlay today.\"]");

        AlarmManager alarms = (AlarmManager) statistics.getSystemService(Context.ALARM_SERVICE);
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        // Three messages yield two alarms, because the middle one has only a title and one line
        // and is skipped. The offset follows each message's position, not the count scheduled:
        // index 0 is due at 12 hours and index 2 at 12 × 3 = 36.
        assertEquals(2, scheduled.size());
        assertEquals(now + 12 * HOUR, scheduled.get(0).getTriggerAtMs());
        assertEquals(now + 36 * HOUR, scheduled.get(1).getTriggerAtMs());

        NotificationManager notifications =
                (NotificationManager) statistics.getSystemService(Context.NOTIFICATION_SERVICE);
        // Firing the alarm delivers its broadcast; idling the main looper lets AlarmReceiver run
        // and post.
        shadowOf(alarms).fireAlarm(scheduled.get(0));
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        // The first line becomes the title, and the remaining lines become the text, joined again
        // with a real newline.
        assertEquals("Practise", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your ear waits.\nOne game a day.", notification.extras.getString(Notification.EXTRA_TEXT));
        // The channel exists because AlarmReceiver creates it before posting.
        assertEquals(AlarmReceiver.CHANNEL_ID, notification.getChannelId());
        assertNotNull(notifications.getNotificationChannel(AlarmReceiver.CHANNEL_ID));
        // Tapping the notification opens the game activity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void everyPageThatTheActivitiesLoadShips() throws Exception {
        // Covers the game page, each page opened by SRC in these tests, and settings-pro; each
        // must open as an asset.
        for (String page : new String[] {"game", "instruments-pro", "level", "statistics", "licence", "settings-pro"}) {
            try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(page + ".html")) {
                // read returns -1 on an empty file, so each page must hold at least one byte, and
                // the page name is the failure message.
                assertTrue(page, in.read() >= 0);
            }
        }
    }
}
