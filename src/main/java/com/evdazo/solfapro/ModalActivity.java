/*
 * Shows one bundled HTML page, chosen by the SRC extra (statistics, instruments-pro, level or
 * licence), in a full-screen WebView and exposes the same "Android" bridge as the main screen.
 * Through nativeMessage the page can schedule reminder notifications, close the modal, or advance
 * the first-run flow. Next on instruments-pro swaps in the level modal, and Next on level saves
 * "levelShown" and closes. Notifications are built here and handed to AlarmManager as broadcasts
 * to AlarmReceiver, one alarm per message, spaced twelve hours apart.
 */
package com.evdazo.solfapro;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.IOException;

public class ModalActivity extends AppCompatActivity {

    WebView webView;
    /**
     * Page name from the SRC extra; it picks both the HTML file and how Next is handled.
     */
    String  modalSource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read first because the bridge and the final loadUrl both depend on it.
        modalSource = getIntent().getStringExtra("SRC");

        //Remove notification bar, title bar from your Activities
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        this.getSupportActionBar().hide();

        setContentView(R.layout.activity_modal);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        webView = findViewById(R.id.webView);
        // setContentView above follows requestWindowFeature, since a feature requested once
        // content is set throws.
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webView.setBackgroundColor(ResourcesCompat.getColor(this.getResources(), R.color.colorBackground, null));

        webView.addJavascriptInterface(new Object()
        {
            @JavascriptInterface
            public void playAudio(String filePath) {
                Log.d("AUDIO","Try to playAudio");

                String filePathCorrect = filePath.replace("./", "");
                AssetManager assetManager = getAssets();

                try {
                    // Same asset playback as the main screen: the asset must be uncompressed, each
                    // call gets its own player, and the player is released on completion.
                    AssetFileDescriptor fileDescriptor = assetManager.openFd(filePathCorrect);
                    MediaPlayer player = new MediaPlayer();

                    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    player.setDataSource(
                            fileDescriptor.getFileDescriptor(),
                            fileDescriptor.getStartOffset(),
                            fileDescriptor.getLength()
                    );
                    fileDescriptor.close();


                    player.setVolume(1.0f, 1.0f);
                    player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        public void onPrepared(MediaPlayer mediaPlayer) {
                            mediaPlayer.start();
                        }
                    });

                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        public void onCompletion(MediaPlayer player) {
                            player.stop();
                            player.release();
                        }
                    });

                    player.prepare();
                }
                catch (IllegalArgumentException e) { e.printStackTrace(); }
                catch (IllegalStateException   e) { e.printStackTrace(); }
                catch (IOException e) { e.printStackTrace(); }
            }

            @JavascriptInterface
            public void nativeMessage(String action, String data)
            {
                if (action.equals("nativeNotification")) {
                    // data is a comma-separated list of messages, so a message cannot itself
                    // contain a comma.
                    String[] messages = data.split(",");

                    actionNotifications(messages);

                } else if (action.equals("nativeBack")) {
                    actionBack();
                } else if (action.equals("nativeNext") && modalSource.equals("instruments-pro")) {
                    actionLevel();
                } else if (action.equals("nativeNext") && modalSource.equals("level")) {
                    actionLevelShown();
                }
            }
        }, "Android");

        webView.loadUrl("file:///android_asset/" + modalSource + ".html");
    }

    /**
     * Starts a new level modal and finishes this one, so Back from the level page does not return
     * to the instrument page.
     */
    public void actionLevel() {
        Intent level = new Intent(this, ModalActivity.class);
        level.putExtra("SRC", "level");
        startActivity(level);
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.actionBack();
    }

    public void actionBack() {
        finish();
    }

    /**
     * Committed synchronously before finishing, so MainActivity.onResume reads true when it comes
     * back to the front.
     */
    public void actionLevelShown() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("levelShown", true);
        editor.commit();
        finish();
    }

    /**
     * Indices run from 1, so message i gets alarm id i and a delay of i × 12 hours. Each message
     * loses its quotes and brackets, and its literal backslash-n sequences become line breaks.
     * Only a result of exactly three lines is used: the first as title, the other two as body. For
     * example, Hi\nA\nB gives title "Hi" and body "A" and "B" on two lines.
     */
    public void actionNotifications(String[] notifications) {
        for (int i = 1; i <= notifications.length; i++) {

            String msg = notifications[i - 1];
            msg = msg.replace("\"", "");
            msg = msg.replace("\\n", "\n");
            msg = msg.replace("[", "");
            msg = msg.replace("]", "");

            String[] msgArray = msg.split("\n");

            if (msgArray.length == 3) {
                String headerMsg = msgArray[0];
                String bodyMsg   = msgArray[1] + "\n" + msgArray[2];

                Log.d("NOTIFICATION", msg);

                Notification notification = getNotification(headerMsg, bodyMsg);

                // One notification every 12 hours
                scheduleNotification(i, notification, 1000 * 60 * 60 * 12 * i);
            }
        }

        Log.d("NOTIFICATION","Notification: try to launch");
    }

    /**
     * keyId serves both as the notification id extra and as the PendingIntent request code, so
     * each index has its own alarm. Scheduling the same index again matches the earlier
     * PendingIntent, FLAG_UPDATE_CURRENT replaces its extras, and set replaces the earlier alarm.
     */
    private void scheduleNotification(int keyId, Notification notification, int delay) {

        Intent notificationIntent = new Intent(this, AlarmReceiver.class);
        notificationIntent.putExtra(AlarmReceiver.NOTIFICATION_ID, keyId);
        notificationIntent.putExtra(AlarmReceiver.NOTIFICATION, notification);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                this,
                keyId,
                notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        // Elapsed realtime counts from boot, including sleep, so wall-clock changes do not move
        // the alarm; the WAKEUP type wakes the device when it fires.
        long futureInMillis = SystemClock.elapsedRealtime() + delay;
        AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, pendingIntent);
    }

    /**
     * Ongoing means the user cannot swipe the notification away; tapping it opens MainActivity.
     */
    private Notification getNotification(String headerMsg, String bodyMsg) {

        Notification.Builder builder = new Notification.Builder(this);

        builder.setContentTitle(headerMsg);
        builder.setContentText(bodyMsg);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setLargeIcon(BitmapFactory.decodeResource(getBaseContext().getResources(), R.mipmap.ic_launcher));
        builder.setOngoing(true);
        builder.setStyle(new Notification.BigTextStyle().bigText(bodyMsg));

        Intent notificationIntent = new Intent(this, MainActivity.class);
        // Request code 0 for every notification, so all of them share one PendingIntent with the
        // same target.
        PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(intent);

        // Channels exist only from Android O, and setChannelId is missing below it, so the id is
        // set only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(AlarmReceiver.CHANNEL_ID);
        }

        return builder.build();
    }
}
