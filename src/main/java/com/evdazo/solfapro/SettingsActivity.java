/*
 * Shows the bundled settings-pro.html page in a full-screen WebView with an "Android" bridge like
 * the other screens. The page can play asset sounds, close the screen with nativeBack, or open the
 * licence page with nativeLicence. The licence page opens in ModalActivity on top of this screen,
 * so Back returns here. MainActivity opens this screen and allows only one launch until its own
 * onResume runs.
 */
package com.evdazo.solfapro;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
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

public class SettingsActivity extends AppCompatActivity {

    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Remove title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        this.getSupportActionBar().hide();

        // Set after requestWindowFeature, since requesting a feature once content is set throws an
        // exception.
        setContentView(R.layout.activity_settings);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        webView = findViewById(R.id.webView);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webView.setBackgroundColor(ResourcesCompat.getColor(this.getResources(), R.color.colorBackground, null));

        webView.addJavascriptInterface(new Object()
        {
            // Same asset playback as the other screens: "./" is stripped, the asset must be stored
            // uncompressed, and each call gets its own player, released when the sound ends.
            @JavascriptInterface
            public void playAudio(String filePath) {
                Log.d("AUDIO","Try to playAudio");

                String filePathCorrect = filePath.replace("./", "");
                AssetManager assetManager = getAssets();

                try {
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
                // Unknown actions are ignored, and data is not used by either action.
                switch(action) {
                    case "nativeBack": actionBack(); break;
                    case "nativeLicence" : actionLicence(); break;
                    default: break;
                }
            }
        }, "Android");

        webView.loadUrl("file:///android_asset/settings-pro.html");
    }

    /**
     * Back from the device and nativeBack from the page both end this screen and return to the
     * main game.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.actionBack();
    }

    public void actionBack() {
        finish();
    }

    /**
     * The licence modal has no Next handling, so it closes only through Back or nativeBack.
     */
    public void actionLicence() {
        Intent licence = new Intent(this, ModalActivity.class);
        licence.putExtra("SRC", "licence");
        startActivity(licence);
    }
}
