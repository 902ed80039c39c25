/*
 * Drives MainActivity under Robolectric and checks its WebView settings, its WebViewClient's link,
 * error and page-finished handling, pull-to-refresh, and history across recreation. Each test
 * starts from setUp: a widget error seeded in the "rallania" preferences, the activity brought to
 * resumed, and its WebView found through Host. The request helper builds the requests the client
 * receives, and pull supplies the touches.
 */
package kr.rallania.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.util.Map;

import kr.rallania.server.AppServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final SharedPreferences prefs = Host.context().getSharedPreferences("rallania", 0);
    private ActivityController<MainActivity> controller;
    private WebView web;

    @Before
    public void setUp() {
        // Seeded before the activity exists, so the first test can prove that starting the
        // activity removes the key.
        prefs.edit().putString("w_error", "서버에 연결할 수 없어요").apply();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        web = Host.webView(controller.get());
    }

    @Test
    public void opensServerRootAndClearsWidgetError() {
        assertEquals(ServerConfig.URL, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
        assertFalse(prefs.contains("w_error"));
    }

    @Test
    public void ownLinksStayAndOthersGoToAnotherApp() {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // false leaves the link to the WebView; true means the client took it and started the
        // ACTION_VIEW intent read back below.
        assertFalse(client.shouldOverrideUrlLoading(web, request(ServerConfig.URL + "/cards", true)));
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.org/a", true)));
        Intent out = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://example.org/a", out.getDataString());
        // A link that no installed app opens is dropped instead of crashing the app.
        shadowOf(Host.context()).checkActivities(true);
        // With activity checking on, Robolectric resolves no app for the market scheme, so
        // starting it fails; the call must still return true.
        assertTrue(client.shouldOverrideUrlLoading(web, request("market://details?id=x", true)));
    }

    @Test
    public void failedPageShowsOfflinePageButFailedImageDoesNot() {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A failed subresource (isForMainFrame false) leaves the page alone, so nothing is loaded
        // with a base URL.
        client.onReceivedError(web, request(ServerConfig.URL + "/logo.png", false), null);
        assertNull(shadowOf(web).getLastLoadDataWithBaseURL());
        client.onReceivedError(web, request(ServerConfig.URL, true), null);
        // Only a main-frame failure loads the offline HTML, whose message matches the text setUp
        // stored.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("서버에 연결할 수 없어요"));
    }

    @Test
    public void pullAtTopReloadsRootButNotWhenScrolled() throws Exception {
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) web.getParent();
        // Starting on /cards means the refresh must return to the root URL rather than reload the
        // current page.
        web.loadUrl(ServerConfig.URL + "/cards");
        // At 50 px down the WebView can still scroll up, so the drag belongs to the page and no
        // refresh starts.
        web.scrollTo(0, 50);
        pull(refresh);
        assertFalse(refresh.isRefreshing());
        web.scrollTo(0, 0);
        pull(refresh);
        assertTrue(refresh.isRefreshing());
        // A drawn frame ends the spinner's animation, which then hands the pull to the listener.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        assertEquals(ServerConfig.URL, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void recreateRestoresHistoryAndBackWalksIt() {
        shadowOf(web).pushEntryToHistory(ServerConfig.URL);
        shadowOf(web).pushEntryToHistory(ServerConfig.URL + "/cards");
        // recreate destroys the activity and builds a new one from its saved state, so the WebView
        // must be looked up again.
        controller.recreate();
        web = Host.webView(controller.get());
        assertEquals(ServerConfig.URL + "/cards", shadowOf(web).getLastLoadedUrl());
        assertEquals(ServerConfig.URL + "/cards", web.getUrl());
        // The first back press walks history from /cards to the root; the second, with no history
        // left, finishes the activity.
        controller.get().onBackPressed();
        assertEquals(ServerConfig.URL, web.getUrl());
        assertFalse(controller.get().isFinishing());
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void finishedServerPageSavesCookieForWidget() throws Exception {
        HttpServer server = AppServer.start(Host.port());
        try {
            Host.placeWidget();
            Host.logIn(ServerConfig.URL);
            // about:blank is not a server page, so finishing it must not copy the cookie into the
            // preferences.
            shadowOf(web).getWebViewClient().onPageFinished(web, "about:blank");
            assertFalse(prefs.contains("cookie"));
            // Host.load logs in again, replacing the sid cookie with a new session, then reports
            // the server page finished; the stored copy must equal that latest cookie.
            Host.load(web);
            assertEquals(CookieManager.getInstance().getCookie(ServerConfig.URL), prefs.getString("cookie", null));
            // Nothing is stored yet, so the widget shows its loading screen.
            assertEquals("카드를 불러오는 중…", Host.text(R.id.w_title));
            assertEquals("새로고침", Host.text(R.id.w_main));
        } finally {
            server.stop(0);
        }
    }

    /** A finger dragging down from the top of the page. */
    private static void pull(View refresh) {
        long t = SystemClock.uptimeMillis();
        // At x 100, y runs 10, 300, 600 and lifts at 600: a 590 px drag from the top.
        for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 300},
                {MotionEvent.ACTION_MOVE, 600}, {MotionEvent.ACTION_UP, 600}}) {
            refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 100, e[1], 0));
        }
    }

    /**
     * Only the URL and main-frame flag vary; every request is a GET with a gesture, no redirect
     * and no headers.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
