/*
 * Hosts the game's web page in a full-screen WebView and lets that page call back into Java
 * through an object registered as "Android". The page plays bundled sound files through playAudio
 * and sends named actions through nativeMessage, which open the settings screen, the statistics
 * modal or a rating dialog, or log a rounded game count. The "levelShown" preference, written by
 * the modal flow, decides whether onCreate opens the instrument modal. It also decides, together
 * with the statistics flag, what onResume does. onResume reloads the page every time the activity
 * comes back to the front.
 */
package com.evdazo.solfapro;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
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
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends AppCompatActivity {

    WebView webView;
    /**
     * Set when settings is opened, so a second request before onResume clears it starts no second
     * copy.
     */
    private Boolean    moduleSettingsShown = false;
    /**
     * Set after the statistics modal is launched; onResume reads it once and then clears it.
     */
    private Boolean    moduleStatisticsShown = false;
    /**
     * Copy of the "levelShown" preference, refreshed in onCreate and again in onResume.
     */
    private Boolean    moduleLevelShown = false;
    private Boolean      isHappyUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initFirstStart();
        isHappyUser = true;

        //Remove notification bar, title bar from your Activities
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        this.getSupportActionBar().hide();

        // setContentView comes after requestWindowFeature, since requesting a window feature once
        // content is set throws an exception.
        setContentView(R.layout.activity_main);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        webView = findViewById(R.id.webView);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // With no cache and the cache cleared, each load reads the page and its files fresh from
        // the assets.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.clearCache(true);
        webView.setBackgroundColor(ResourcesCompat.getColor(this.getResources(), R.color.colorBackground, null));

        // The page reaches these methods as Android.playAudio and Android.nativeMessage; they run
        // on a WebView background thread, not on the UI thread.
        webView.addJavascriptInterface(new Object()
        {
            @JavascriptInterface
            public void playAudio(String filePath) {
                Log.d("AUDIO","Try to playAudio");

                // Page paths are relative, e.g. "./sounds/a.mp3" becomes "sounds/a.mp3", the form
                // the asset manager expects; every "./" in the string is removed.
                String filePathCorrect = filePath.replace("./", "");
                AssetManager assetManager = getAssets();

                try {
                    // openFd works only for assets stored uncompressed in the package; otherwise
                    // it throws an IOException, caught below.
                    AssetFileDescriptor fileDescriptor = assetManager.openFd(filePathCorrect);
                    // A new player per call lets several sounds overlap.
                    MediaPlayer player = new MediaPlayer();

                    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    player.setDataSource(
                            fileDescriptor.getFileDescriptor(),
                            fileDescriptor.getStartOffset(),
                            fileDescriptor.getLength()
                    );
                    // The descriptor may be closed as soon as setDataSource returns, because the
                    // player keeps its own reference.
                    fileDescriptor.close();


                    player.setVolume(1.0f, 1.0f);
                    player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        public void onPrepared(MediaPlayer mediaPlayer) {
                            mediaPlayer.start();
                        }
                    });

                    // Frees the player once the sound ends.
                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        public void onCompletion(MediaPlayer player) {
                            player.stop();
                            player.release();
                        }
                    });

                    // Synchronous prepare; the prepared listener above then starts playback.
                    player.prepare();
                }
                catch (IllegalArgumentException e) { e.printStackTrace(); }
                catch (IllegalStateException   e) { e.printStackTrace(); }
                catch (IOException e) { e.printStackTrace(); }


            }
            @JavascriptInterface
            public void nativeMessage(String action, String data)
            {
                Log.d("MESSAGE","ACTION: " + action);

                switch(action) {
                    case "nativeSettings":   actionSettings();   break;
                    case "nativeStatistics":
                        actionStatistics();
                        moduleStatisticsShown = true;
                        break;
                    case "nativeStartGame":
                        // Expects data such as "gameNumber:13"; without a gameNumber key,
                        // parseDouble receives null and throws.
                        Map<String, String> map = deserOBJ(data);
                        double gameNumber = Double.parseDouble(map.get("gameNumber"));
                        long gameNumberRound = 0;

                        // Counts below 2 log nothing.
                        if (gameNumber < 2) {
                            return;
                        }
                        else {
                            // Round down to the nearest power of two
                            gameNumberRound = Math.round(
                                    Math.pow(2, Math.floor((Math.log(gameNumber)/Math.log(2))))
                            );
                        }

                        // For 13: log2 13 ≈ 3.70, floor gives 3, 2^3 = 8, so "GAMES - 8" is
                        // logged.
                        String msg = "GAMES - " + gameNumberRound;
                        Log.d("GAMES", msg);
                        break;

                    case "nativeHeart":
                        actionRate();
                        break;
                    default: break;
                }
            }
        }, "Android");

        // The instrument modal is shown until the first-run flow in ModalActivity sets this
        // preference to true.
        moduleLevelShown = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("levelShown", false);

        if (!moduleLevelShown) {
            actionInstrument();
        }

        initAD();
    }

    /**
     * Only the first launch writes anything, because firstStart defaults to true when missing. It
     * stores happyUser false and firstStart false, committed synchronously so later reads see
     * them.
     */
    public void initFirstStart() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Boolean firstStart = prefs.getBoolean("firstStart", true);

        if (!firstStart) return;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("happyUser", false);
        editor.putBoolean("firstStart", false);
        editor.commit();
    }

    public void initAD() {
        if (isHappyUser) {

        }
    }

    /**
     * Parses "key:value;key:value" into a map, e.g. "gameNumber:13;x:1" gives gameNumber→13 and
     * x→1. Every entry must contain a colon, so data must not be empty. Text after a second colon
     * is dropped, and a repeated key keeps its last value.
     */
    public Map<String, String> deserOBJ(String data) {
        Map<String, String> map = new HashMap<String, String>();

        for(String entry: data.split(";")) {
            String[] keyValue = entry.split(":");
            map.put(keyValue[0], keyValue[1]);
        }

        return map;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-read here because the modal activities may have set it while this one was paused.
        moduleLevelShown = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("levelShown", false);

        // Acts only on the resume that follows a statistics visit, and only once the level screen
        // has been completed.
        if (moduleStatisticsShown && moduleLevelShown) actionAds();
        moduleSettingsShown = false;
        moduleStatisticsShown = false;
        // Reloading on every resume restarts the page, so in-page state survives only if the page
        // kept it in DOM storage.
        webView.loadUrl("file:///android_asset/game.html");

        long installed = 0;
        Context context = getApplicationContext();
        try {
            // firstInstallTime is in milliseconds since the epoch; if the lookup fails, installed
            // stays 0 and the logged value is the whole current time.
            installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) { }

        Log.d("TIME PASS: ", "TIME PASS" + (Calendar.getInstance().getTimeInMillis() - installed));
    }

    public void actionSettings() {
        if (moduleSettingsShown) {
            return;
        } else {
            moduleSettingsShown = true;
        }

        Intent settings = new Intent(this,SettingsActivity.class);
        startActivity(settings);
    }

    /**
     * ModalActivity chooses its page from the SRC extra, here statistics.html.
     */
    public void actionStatistics() {
        Intent statistics = new Intent(this, ModalActivity.class);
        statistics.putExtra("SRC","statistics");
        startActivity(statistics);
    }

    /**
     * Opens instruments-pro.html, whose Next action leads on to the level page.
     */
    public void actionInstrument() {
        Intent instruments = new Intent(this, ModalActivity.class);
        instruments.putExtra("SRC","instruments-pro");
        startActivity(instruments);
    }

    public void actionAds() {
        if (isHappyUser) {

        }
    }

    /**
     * Confirm opens the store app through a market URI; if no app handles it, the same listing
     * opens as a web page. Cancel only closes the dialog.
     */
    public void actionRate() {
        final MainActivity context = this;

        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.ask_rate))
                .setPositiveButton(getString(R.string.rate_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (context != null) {
                    final String appName = getPackageName();//your application package name i.e play store application url
                    try {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" +appName)));
                    } catch (ActivityNotFoundException anfe) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" +appName)));
                    }
                }
            }
        }).setNegativeButton(getString(R.string.cancel_button), null)
          .show();
    }


    public void actionAppStore() {
    }
}
