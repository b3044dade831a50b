package com.dorlatra.adsfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String RANDOM = "[0-9.E-]+";

    /** Starts the app as the launcher does: the manifest's MAIN/LAUNCHER activity. */
    static MainActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.webview);
    }

    static String lastUrl(MainActivity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    @Test
    public void launchShowsTheWebAppWithAStableDeviceId() {
        MainActivity activity = launch();
        WebView webView = webView(activity);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertNotNull(shadowOf(webView).getWebChromeClient());
        Pattern home = Pattern.compile("https://webapp\\.example/index\\.html\\?p=android&dot=(.+)&rd=" + RANDOM);
        Matcher first = home.matcher(lastUrl(activity));
        assertTrue(lastUrl(activity), first.matches());
        assertEquals(first.group(1), activity.getSharedPreferences("user_preferences", Context.MODE_PRIVATE)
                .getString("hostname", null));

        Matcher second = home.matcher(lastUrl(launch()));
        assertTrue(second.matches());
        assertEquals(first.group(1), second.group(1));
    }
}
