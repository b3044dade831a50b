/*
 * Keeps a short device identifier in the "user_preferences" file and opens the web app in a
 * WebView with that identifier in its first URL. onCreate reads or creates the identifier in the
 * host field, and onStart then uses it, so onCreate must run first. The page drives the app
 * through a bridge named AndroidHook. Its methods post their work to the main thread, where they
 * load pages in the same WebView, open the wireless settings, hand a link to another app or start
 * the review flow in askForReview.
 */
package com.dorlatra.adsfree;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.util.UUID;

public class MainActivity extends AppCompatActivity {

    /**
     * Null until onCreate runs; onStart sends it as the dot parameter of the first page load.
     */
    String host = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // After a new identifier is committed, dataChanged tells the backup system that the
        // preferences file has changed, so a restore can bring back the same identifier.
        final BackupManager bm = new BackupManager(this);

        SharedPreferences prefs = getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
        // Reusing the stored value keeps the identifier the same across launches.
        if (prefs.contains("hostname")) {
            host = prefs.getString("hostname", null);
        }

        if (host == null) {
            // Any exception is swallowed so that the random fallback below still runs.
            try {
                host = Settings.Secure.getString(getContentResolver(),
                        Settings.Secure.ANDROID_ID);
            }catch (Exception e){

            }
            if (host == null) {
                // A UUID string has 36 characters, so substring(24) keeps the final 12 hex digits,
                // for example "426614174000" from "123e4567-e89b-12d3-a456-426614174000".
                host = UUID.randomUUID().toString().substring(24);
            }
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("hostname",host);
            // commit writes synchronously, so the value is on disk before the backup system is
            // notified.
            editor.commit();
            bm.dataChanged();
        }

        // The layout must be set here because onStart looks up the WebView in it.
        setContentView(R.layout.activity_main);
    }

    @Override
    protected void onStart() {
        super.onStart();


        WebView webView = findViewById(R.id.webview);
        // On a return to the activity the page it shows stays, and so does its bridge.
        if (webView.getUrl() != null) {
            return;
        }
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        WebChromeClient webChromeClient = new WebChromeClient();
        webView.setWebChromeClient(webChromeClient);
        // JavascriptInterface methods are not called on the UI thread, so each method that touches
        // the WebView or the activity posts a Runnable to the main looper.
        webView.addJavascriptInterface(new Object() {

            @JavascriptInterface
            public void openSettings() {

                Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                startActivity(intent);

            }
            @JavascriptInterface
            public void dashboard() {
                Handler mainHandler = new Handler(Looper.getMainLooper());

                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Math.random gives each load a different query string; dashboard and
                        // reload load the same page.
                        webView.loadUrl("https://webapp.example/dashboard.html?"+Math.random());
                    }
                };
                mainHandler.post(myRunnable);

            }
            @JavascriptInterface
            public void gotoUrl(String url) {
                Handler mainHandler = new Handler(Looper.getMainLooper());

                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // A null URL from the page is ignored.
                        if (url == null) {
                            return;
                        }
                        Uri uri = Uri.parse(url);
                        // Only https links to the app's own host, with no explicit port and no
                        // user info, stay in the WebView. Other links go to another app through
                        // ACTION_VIEW, and nothing happens if no app can handle them.
                        if (isAppUrl(uri)) {
                            String query = uri.getEncodedQuery();
                            // The random number is appended to any existing query: "?x=1" becomes
                            // "?x=1&0.42…", and a link with no query gets "?0.42…".
                            webView.loadUrl(uri.buildUpon().encodedQuery((query == null ? "" : query + "&") + Math.random()).toString());
                        } else {
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                            } catch (ActivityNotFoundException e) {
                            }
                        }
                    }
                };
                mainHandler.post(myRunnable);

            }

            @JavascriptInterface
            public void reload() {
                Handler mainHandler = new Handler(Looper.getMainLooper());

                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("https://webapp.example/dashboard.html?"+Math.random());
                    }
                };
                mainHandler.post(myRunnable);

            }

            @JavascriptInterface
            public void home() {
                Handler mainHandler = new Handler(Looper.getMainLooper());

                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Unlike the first load, this URL carries no dot parameter.
                        webView.loadUrl("https://webapp.example/index.html?p=android&rd="+Math.random());
                    }
                };
                mainHandler.post(myRunnable);

            }


            @JavascriptInterface
            public void askReview() {
                Handler mainHandler = new Handler(Looper.getMainLooper());

                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        askForReview();
                    }
                };
                mainHandler.post(myRunnable);

            }
        }, "AndroidHook");




        // Sends the identifier from onCreate, plus a random rd value.
        webView.loadUrl("https://webapp.example/index.html?p=android&dot="+host+"&rd="+Math.random());


    }

    private static boolean isAppUrl(Uri uri) {
        return "https".equalsIgnoreCase(uri.getScheme())
                && "webapp.example".equalsIgnoreCase(uri.getHost())
                && uri.getPort() == -1
                && uri.getUserInfo() == null;
    }

    public void askForReview() {
        // Asks for a ReviewInfo without blocking. The flow is launched only when that request
        // succeeds, and failures are dropped without notice.
        ReviewManager manager = ReviewManagerFactory.create(this);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(@NonNull Task<ReviewInfo> task) {
                if (task.isSuccessful()) {
                    // We can get the ReviewInfo object
                    ReviewInfo reviewInfo = task.getResult();
                    Task<Void> flow = manager.launchReviewFlow(MainActivity.this, reviewInfo);
                    flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            // The result of the review flow is ignored.
                        }
                    });
                }
            }
        });
    }
}
