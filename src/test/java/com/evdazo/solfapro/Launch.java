/*
 * Starts whatever activity the manifest names as the app's launcher under Robolectric, then prints
 * the page its WebView loaded and the next activity it started. It checks nothing and only
 * reports.
 */
package com.evdazo.solfapro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric, its host here: mvn -B -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launcher class is resolved by name from the launch intent, so no activity is
        // hard-coded here.
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);

        Activity activity = Robolectric.buildActivity(launcher, launch).create().start().resume().get();

        WebView webView = activity.findViewById(R.id.webView);
        System.out.println("Started " + launcher.getSimpleName() + ", page " + shadowOf(webView).getLastLoadedUrl());
        // The intent is null when the launcher started nothing.
        Intent next = shadowOf(activity).getNextStartedActivity();
        System.out.println("Opened next: " + (next == null ? "nothing"
                : next.getComponent().getShortClassName() + " " + next.getExtras()));
    }
}
