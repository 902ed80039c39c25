package kr.rallania.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;

import org.robolectric.RuntimeEnvironment;

/** What the phone does around the app under Robolectric: the WebView's fetch, the home screen, waiting. */
final class Host {
    /** The home screen's id for the one placed widget. */
    private static final int WIDGET = 7;

    private Host() {}

    static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    static int port() {
        return Uri.parse(ServerConfig.URL).getPort();
    }

    /** The WebView that MainActivity shows, found in its content. */
    static WebView webView(Activity activity) {
        View v = activity.findViewById(android.R.id.content);
        while (!(v instanceof WebView)) {
            ViewGroup g = (ViewGroup) v;
            v = g.getChildAt(g.getChildCount() - 1);
        }
        return (WebView) v;
    }

    /** Opens a server page as the web app's user would, keeping its session cookie as the WebView does. */
    static String logIn(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.getResponseCode();
        String cookie = conn.getHeaderField("Set-Cookie").split(";")[0];
        CookieManager.getInstance().setCookie(ServerConfig.URL, cookie);
        return cookie;
    }

    /** The WebView's part of loading the page it was last asked for: fetch it, then tell the client it finished. */
    static void load(WebView web) throws Exception {
        String url = shadowOf(web).getLastLoadedUrl();
        logIn(url);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
    }

    /** Places the widget on the home screen. */
    static void placeWidget() {
        shadowOf(AppWidgetManager.getInstance(context())).bindAppWidgetId(WIDGET, new ComponentName(context(), MemoWidgetProvider.class));
    }

    static void update() throws Exception {
        context().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setClass(context(), MemoWidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {WIDGET}));
        settle();
    }

    static View widget(int viewId) {
        return shadowOf(AppWidgetManager.getInstance(context())).getViewFor(WIDGET).findViewById(viewId);
    }

    static String text(int viewId) {
        return ((TextView) widget(viewId)).getText().toString();
    }

    static void tap(int viewId) throws Exception {
        widget(viewId).performClick();
        settle();
    }

    /** Delivers what waits on the main thread, then waits for the widget's network threads. */
    static void settle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("Thread-")) t.join(20_000);
        }
    }
}
