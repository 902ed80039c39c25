package kr.rallania.app;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import kr.rallania.server.AppServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): Robolectric is the phone. Launches the app against the server stand-in in
 * stubs/, places the widget, and prints what a user sees. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        HttpServer server = AppServer.start(Host.port());
        try {
            WebView web = Host.webView(Robolectric.buildActivity(MainActivity.class).setup().get());
            Host.load(web);
            System.out.println("앱 화면: " + shadowOf(web).getLastLoadedUrl());
            Host.placeWidget();
            Host.update();
            System.out.println("위젯: [" + Host.text(R.id.w_domain) + "] " + Host.text(R.id.w_title) + " / "
                    + Host.text(R.id.w_acrostic) + " / " + Host.text(R.id.w_items).replace('\n', ' ')
                    + " / 버튼 " + Host.text(R.id.w_main));
        } finally {
            server.stop(0);
        }
    }
}
