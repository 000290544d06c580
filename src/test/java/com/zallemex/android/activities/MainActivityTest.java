/*
 * Checks the main screen's WebView: the page it loads, the script it injects, and how its client
 * routes links and intercepts requests. It also covers the client's reaction to the sign-in page,
 * to errors and lost connectivity, and the handling of back presses and printing. Each test saves
 * session-1 as the auth token, then opens MainActivity with a path extra. The tests then call the
 * installed WebViewClient directly instead of loading real pages. Three shadows stand in for
 * WebView and PrintManager behaviour and record what the activity hands them in static fields that
 * the tests read back.
 */
package com.zallemex.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.preference.PreferenceManager;

import com.android.volley.NetworkDispatcher;
import com.google.firebase.iid.FirebaseInstanceId;
import com.zallemex.android.BackendProcess;
import com.zallemex.android.R;
import com.zallemex.android.RestAPI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        Phone.boot();
        BackendProcess.start();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The token is set both in preferences and in RestAPI, so each test starts as a logged-in
        // session. The sign-in test then checks that both are cleared.
        prefs.edit().putBoolean("4.2.0_clear_cache", true).putString("auth_token", "session-1").commit();
        RestAPI.INSTANCE.setMAuthToken("session-1");
    }

    /**
     * Each call builds a new activity. The path extra is appended to the server, so /terms loads
     * .../terms?token=session-1.
     */
    private MainActivity open(String path) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("path", path);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static WebView webView(MainActivity main) {
        return main.findViewById(R.id.webViewScreen);
    }

    private static WebViewClient client(MainActivity main) {
        return shadowOf(webView(main)).getWebViewClient();
    }

    @Test
    @Config(shadows = RecordingWebView.class)
    public void loadsThePageWithTheTokenAndSendsThePushToken() throws Exception {
        // FirebaseInstanceId.getInstance is mocked only inside the try block, which covers the
        // activity's creation and the page finishing.
        FirebaseInstanceId instanceId = mock(FirebaseInstanceId.class);
        when(instanceId.getToken()).thenReturn("push-token-1");
        try (MockedStatic<FirebaseInstanceId> firebase = mockStatic(FirebaseInstanceId.class)) {
            firebase.when(FirebaseInstanceId::getInstance).thenReturn(instanceId);

            MainActivity main = open("/terms");

            // The session token travels as a token query parameter on the loaded URL.
            assertEquals("https://app.vendor.example/terms?token=session-1", shadowOf(webView(main)).getLastLoadedUrl());
            // Finishing the page is simulated by hand while the static mock is still in force.
            client(main).onPageFinished(webView(main), "https://app.vendor.example/terms?token=session-1");
        }
        // A release build keeps the page closed to debuggers and the token out of the log.
        assertEquals(Boolean.FALSE, RecordingWebView.contentsDebugging);
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("session-1")));
        // The stored record names the add_push_token endpoint, with a null account and the token
        // in its body. awaitStored polls because the token is sent in the background.
        BackendProcess.awaitStored("{\"endpoint\":\"add_push_token\",\"account\":null,\"body\":{\"token\":\"push-token-1\"}}");
    }

    @Test
    public void theSecondResourceGetsTheAppConfig() {
        MainActivity main = open("");
        // The script is expected only after the second resource, so two loads are made. The config
        // carries os android and the app version.
        client(main).onLoadResource(webView(main), "https://app.vendor.example/app.css");
        client(main).onLoadResource(webView(main), "https://app.vendor.example/app.js");

        String script = shadowOf(webView(main)).getLastLoadedUrl();
        assertTrue(script, script.startsWith("javascript:") && script.contains("window._appConfig = { os: 'android', appVersion: '4.4.4b'}"));
    }

    @Test
    public void linksAreRouted() {
        MainActivity main = open("");
        WebView web = webView(main);

        // tel: links are taken over and dialled through a chooser, whose wrapped intent is
        // ACTION_DIAL on the same number.
        assertTrue(client(main).shouldOverrideUrlLoading(web, "tel:5551234"));
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent dial = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5551234", dial.getDataString());

        // A link on the staging server returns false, so the WebView loads it itself and no
        // activity starts.
        assertFalse(client(main).shouldOverrideUrlLoading(web, "https://stg.vendor.example/vehicles"));
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        // Both an outside host and the app's own /buy page are handed to ACTION_VIEW with the URL
        // unchanged.
        for (String outside : new String[] {"https://news.example/story", "https://app.vendor.example/buy"}) {
            assertTrue(client(main).shouldOverrideUrlLoading(web, outside));
            Intent view = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(outside, view.getDataString());
        }

        // Without the Facebook app the link goes to Facebook's sharer in the browser.
        assertTrue(client(main).shouldOverrideUrlLoading(web, "https://app.vendor.example/share/facebook"));
        assertEquals("https://www.facebook.com/sharer/sharer.php?u=https://app.vendor.example/share/facebook",
                shadowOf(main).getNextStartedActivity().getDataString());

        // Directions open in the browser when the phone has no maps app.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addDataScheme("https");
        // Registering only a browser that handles https leaves no maps app to match, so the
        // started intent has no package set.
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(browser, links);
        assertTrue(client(main).shouldOverrideUrlLoading(web, "https://www.google.com/maps/dir/45.52,-122.68"));
        assertNull(shadowOf(main).getNextStartedActivity().getPackage());
    }

    @Test
    public void interceptedRequestsShareOneVolleyQueue() {
        MainActivity main = open("");
        WebResourceRequest request = mock(WebResourceRequest.class);
        // The same URL is intercepted twice. The number of Volley NetworkDispatcher threads must
        // not grow on the second call, which shows no second queue was started.
        when(request.getUrl()).thenReturn(Uri.parse("https://app.vendor.example/stripeck.js"));

        client(main).shouldInterceptRequest(webView(main), request);
        // Counting after the first call, once the queue exists, measures only the second call.
        long dispatchers = Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
        client(main).shouldInterceptRequest(webView(main), request);
        assertEquals(dispatchers, Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count());
    }

    @Test
    public void signInPageLogsOutAndCloses() {
        MainActivity main = open("");

        // Starting the sign-in page should finish the activity and clear the token both from
        // RestAPI and from the saved preferences, the same two things RestAPI.logoutUser clears.
        client(main).onPageStarted(webView(main), "https://app.vendor.example/users/sign_in", null);

        assertTrue(main.isFinishing());
        assertEquals("", RestAPI.INSTANCE.getMAuthToken());
        assertFalse(prefs.contains("auth_token"));
    }

    @Test
    public void errorsAndLostConnectivityShowTheOfflinePage() {
        MainActivity main = open("");
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network, the error is expected to swap in the bundled offline page.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        client(main).onReceivedError(webView(main), mock(WebResourceRequest.class), mock(WebResourceError.class));
        assertEquals("file:///android_asset/no_internet.html", shadowOf(webView(main)).getLastLoadedUrl());

        // Restoring the network and loading a real URL means the later offline page can come only
        // from the connectivity broadcast, not from the earlier error.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        webView(main).loadUrl("https://app.vendor.example/vehicles");
        shadowOf(connectivity).setActiveNetworkInfo(null);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling runs the broadcast receiver on the main looper before the URL is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("file:///android_asset/no_internet.html", shadowOf(webView(main)).getLastLoadedUrl());
    }

    @Test
    public void backGoesBackInTheWebViewThenLeaves() {
        MainActivity main = open("");
        // While the WebView has history, back calls goBack once. Only when no history is left does
        // the activity finish.
        shadowOf(webView(main)).setCanGoBack(true);
        main.onBackPressed();
        assertEquals(1, shadowOf(webView(main)).getGoBackInvocations());
        assertFalse(main.isFinishing());

        shadowOf(webView(main)).setCanGoBack(false);
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    @Config(shadows = {PrintableWebView.class, RecordingPrintManager.class})
    public void printHandsTheWebViewToThePrintManager() throws Exception {
        MainActivity main = open("");
        Object bridge = shadowOf(webView(main)).getJavascriptInterface("androidApp");
        java.lang.reflect.Method sendFromWeb = bridge.getClass().getDeclaredMethod("sendFromWeb");
        sendFromWeb.setAccessible(true);
        // The print request comes through the same androidApp bridge. sendFromWeb is found by
        // reflection, and the looper is idled so the work it posted runs.
        sendFromWeb.invoke(bridge);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Zallemex Print Job", RecordingPrintManager.jobName);
        // The very adapter the WebView built must reach the print manager, together with the given
        // job name.
        assertSame(PrintableWebView.adapter, RecordingPrintManager.adapter);
    }

    /** Robolectric's WebView ignores remote debugging; this one records whether it is switched on. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Holds the last flag passed in; null means the activity never set it.
         */
        static Boolean contentsDebugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            contentsDebugging = enabled;
        }
    }

    /** Robolectric's WebView makes no print adapter; this one gives one, as the phone's does. */
    @Implements(WebView.class)
    public static class PrintableWebView extends ShadowWebView {
        static PrintDocumentAdapter adapter;

        @Implementation
        protected PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
            // Keeps the adapter it returns, so the test can compare it with the one the print
            // manager got. Its callbacks do nothing, since no pages are laid out.
            return adapter = new PrintDocumentAdapter() {
                @Override
                public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
                }

                @Override
                public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
                }
            };
        }
    }

    /** The phone's print service, which Robolectric lacks: records the job it is handed. */
    @Implements(PrintManager.class)
    public static class RecordingPrintManager {
        static String jobName;
        static PrintDocumentAdapter adapter;

        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            // Returns no PrintJob; the test reads only the recorded name and adapter.
            jobName = printJobName;
            adapter = documentAdapter;
            return null;
        }
    }
}
