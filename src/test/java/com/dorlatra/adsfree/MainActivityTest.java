/*
 * Robolectric tests that start MainActivity from the package's launcher intent and check what its
 * WebView loads and what each method of the JavaScript bridge "AndroidHook" does. Each test
 * launches a fresh activity, reading its state through Robolectric shadows. callHook calls a
 * bridge method by reflection on a separate thread, waits for it, then drains the main looper so
 * that work the hook posted has run before the test asserts. The device id kept under "hostname"
 * in "user_preferences" must stay the same across launches within a test. The review tests replace
 * ReviewManagerFactory with a static mock, and the backup test reads the agent's helpers by
 * reflection.
 */
package com.dorlatra.adsfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.backup.BackupManager;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.testing.FakeReviewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Matches the number the app puts at the end of loaded URLs; the class admits digits, dots, E
     * and minus, so forms such as 0.4213 or 9.1E-5 match.
     */
    private static final String RANDOM = "[0-9.E-]+";
    /**
     * A page on the app's own host, loaded before a hook call so the test can tell whether the
     * call loaded something new.
     */
    private static final String APP_PAGE = "https://webapp.example/page.html";

    /** Starts the app as the launcher does: the manifest's MAIN/LAUNCHER activity. */
    static MainActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails the tests if the manifest's launcher entry resolves to another activity.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume to visible, so the first URL
        // is already loaded when this returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.webview);
    }

    static String lastUrl(MainActivity activity) {
        // Records only URLs passed to loadUrl, so an unchanged value means the hook loaded
        // nothing.
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    /** Calls the bridge as the page does, on a thread of its own, then runs the main looper. */
    private static void callHook(MainActivity activity, String name, String... url) throws Exception {
        Object hook = shadowOf(webView(activity)).getJavascriptInterface("AndroidHook");
        // Hooks take either no argument or one String; a null argument still gives a length of 1,
        // so the String overload is chosen.
        Method method = hook.getClass().getMethod(name, url.length == 0 ? new Class<?>[0] : new Class<?>[] {String.class});
        // Only methods annotated @JavascriptInterface are callable from the page, so a missing
        // annotation fails here.
        assertTrue(name, method.isAnnotationPresent(JavascriptInterface.class));
        method.setAccessible(true);
        // Runs off the main thread as a page call would; get() rethrows any exception from the
        // hook wrapped in ExecutionException, failing the test.
        FutureTask<Object> call = new FutureTask<>(() -> method.invoke(hook, (Object[]) url));
        new Thread(call).start();
        call.get();
        // Runs whatever the hook posted to the main thread before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int backupRequests() {
        // Counts dataChanged requests recorded by the shadow, used to check when the app asks for
        // a backup.
        return shadowOf(new BackupManager(RuntimeEnvironment.getApplication())).getDataChangedCount();
    }

    @Test
    public void launchShowsTheWebAppWithAStableDeviceId() {
        MainActivity activity = launch();
        WebView webView = webView(activity);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertNotNull(shadowOf(webView).getWebChromeClient());
        // Group 1 captures the device id between "dot=" and "&rd=".
        Pattern home = Pattern.compile("https://webapp\\.example/index\\.html\\?p=android&dot=(.+)&rd=" + RANDOM);
        Matcher first = home.matcher(lastUrl(activity));
        assertTrue(lastUrl(activity), first.matches());
        assertEquals(first.group(1), activity.getSharedPreferences("user_preferences", Context.MODE_PRIVATE)
                .getString("hostname", null));

        // A second launch reads the same preferences, so it must reuse the id rather than make a
        // new one.
        Matcher second = home.matcher(lastUrl(launch()));
        assertTrue(second.matches());
        assertEquals(first.group(1), second.group(1));
    }

    @Test
    public void dashboardAndReloadLoadTheDashboard() throws Exception {
        MainActivity activity = launch();
        for (String method : new String[] {"dashboard", "reload"}) {
            // Resets the page first so each loop step sees only the URL its own hook loaded.
            webView(activity).loadUrl(APP_PAGE);
            callHook(activity, method);
            assertTrue(method, lastUrl(activity).matches("https://webapp\\.example/dashboard\\.html\\?" + RANDOM));
        }
    }

    @Test
    public void homeLoadsTheIndexWithoutTheId() throws Exception {
        MainActivity activity = launch();
        callHook(activity, "home");
        assertTrue(lastUrl(activity).matches("https://webapp\\.example/index\\.html\\?p=android&rd=" + RANDOM));
    }

    @Test
    public void gotoUrlOpensAppPagesInsideAndOthersOutside() throws Exception {
        MainActivity activity = launch();
        callHook(activity, "gotoUrl", APP_PAGE);
        // App pages load inside with "?" and a number appended, and no outside activity starts.
        assertTrue(lastUrl(activity).matches(Pattern.quote(APP_PAGE) + "\\?" + RANDOM));
        assertNull(shadowOf(activity).getNextStartedActivity());

        callHook(activity, "gotoUrl", "https://other.example/x");
        Intent out = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://other.example/x", out.getDataString());
    }

    @Test
    public void gotoUrlKeepsOnlyTheAppsOwnHttpsPagesInside() throws Exception {
        MainActivity activity = launch();
        // Scheme and host match regardless of case, and the URL is loaded with its case as given.
        callHook(activity, "gotoUrl", "HTTPS://WebApp.Example/a");
        assertTrue(lastUrl(activity).startsWith("HTTPS://WebApp.Example/a?"));

        // Plain http, a longer host, an explicit port and user info each count as outside: the
        // page stays and the URL goes out in a view intent.
        for (String url : new String[] {"http://webapp.example/a", "https://webapp.example.org/a",
                "https://webapp.example:443/a", "https://user@webapp.example/a"}) {
            webView(activity).loadUrl(APP_PAGE);
            callHook(activity, "gotoUrl", url);
            assertEquals(url, APP_PAGE, lastUrl(activity));
            assertEquals(url, shadowOf(activity).getNextStartedActivity().getDataString());
        }

        callHook(activity, "gotoUrl", (String) null);
        assertEquals(APP_PAGE, lastUrl(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Makes startActivity throw when nothing resolves the intent; the hook must absorb this,
        // or callHook would fail.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        callHook(activity, "gotoUrl", "nowhere:app");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void openSettingsStartsTheNetworkSettings() throws Exception {
        MainActivity activity = launch();
        callHook(activity, "openSettings");
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    /** Runs askReview with the given store in place of the Play Store; returns its request. */
    private static Task<?> askReviewWith(MainActivity activity, ReviewManager store) throws Exception {
        Task<?>[] request = new Task<?>[1];
        // Keeps the Task that the real requestReviewFlow returns, so the test can read its result
        // or exception.
        doAnswer(call -> request[0] = (Task<?>) call.callRealMethod()).when(store).requestReviewFlow();
        // The static mock lasts only inside the try, so the hook and its posted work must finish
        // within it.
        try (MockedStatic<ReviewManagerFactory> factory = mockStatic(ReviewManagerFactory.class)) {
            factory.when(() -> ReviewManagerFactory.create(activity)).thenReturn(store);
            callHook(activity, "askReview");
        }
        // Stays null if the hook never requested a review flow.
        return request[0];
    }

    @Test
    public void askReviewLaunchesTheReviewFlow() throws Exception {
        MainActivity activity = launch();
        // The fake manager's request succeeds with a ReviewInfo.
        ReviewManager store = spy(new FakeReviewManager(activity));
        ReviewInfo info = (ReviewInfo) askReviewWith(activity, store).getResult();
        // The launch must receive the same ReviewInfo that the request produced.
        verify(store).launchReviewFlow(activity, info);
    }

    @Test
    public void askReviewIgnoresAFailedRequest() throws Exception {
        MainActivity activity = launch();
        // The test relies on the real manager's request failing under Robolectric.
        ReviewManager store = spy(ReviewManagerFactory.create(activity));
        assertNotNull(askReviewWith(activity, store).getException());
        verify(store, never()).launchReviewFlow(any(), any());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backupAgentKeepsTheDeviceId() throws Exception {
        // The agent class is the one named in the manifest.
        String agentName = RuntimeEnvironment.getApplication().getApplicationInfo().backupAgentName;
        MyBackupAgent agent = Robolectric.buildBackupAgent(
                Class.forName(agentName).asSubclass(MyBackupAgent.class)).create().get();
        // Private fields are read by reflection to check that the helper under key "hostname"
        // backs up the "user_preferences" file.
        Field helpers = agent.getDispatcher().getClass().getDeclaredField("mHelpers");
        Field files = SharedPreferencesBackupHelper.class.getDeclaredField("mPrefGroups");
        helpers.setAccessible(true);
        files.setAccessible(true);
        Object helper = ((Map<?, ?>) helpers.get(agent.getDispatcher())).get("hostname");
        assertEquals("user_preferences", ((String[]) files.get(helper))[0]);

        launch();
        // The first launch creates the id and asks for one backup.
        assertEquals(1, backupRequests());

        // As after a restore: the id is there before the launch.
        agent.getSharedPreferences("user_preferences", Context.MODE_PRIVATE)
                .edit().putString("hostname", "restored0001").commit();
        // The restored id is used in the URL instead of a new one.
        assertTrue(lastUrl(launch()).contains("&dot=restored0001&"));
        // The count stays at 1, so an id that already exists triggers no new backup request.
        assertEquals(1, backupRequests());
    }
}
