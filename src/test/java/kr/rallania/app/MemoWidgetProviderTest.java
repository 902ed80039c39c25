/*
 * Checks MemoWidgetProvider's card cycle against AppServer on the port of ServerConfig.URL: a
 * hidden card, its reveal, its rating, and the login and connection-error screens. setUp starts
 * the server and places the widget, and tearDown stops the server. Host.update and Host.tap settle
 * the main looper and the widget's network threads, so assertions see finished results.
 */
package kr.rallania.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import kr.rallania.server.AppServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MemoWidgetProviderTest {

    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Each start builds a new AppServer, so every test begins with all scores at zero and no
        // sessions.
        server = AppServer.start(Host.port());
        Host.placeWidget();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void updateFetchesCardAndShowsItHidden() throws Exception {
        Host.logIn(ServerConfig.URL);
        Host.update();
        // The server sends card 0's domain as written in its deck; the label and color asserted
        // are what the widget derives from it.
        assertEquals("보안 일반", Host.text(R.id.w_domain));
        assertEquals(Color.parseColor("#A78BFA"), ((TextView) Host.widget(R.id.w_domain)).getCurrentTextColor());
        assertEquals("보안 서비스", Host.text(R.id.w_title));
        assertEquals("?", Host.text(R.id.w_acrostic));
        assertEquals("두음과 내용을 떠올려 본 뒤\n눌러서 확인해 보세요", Host.text(R.id.w_items));
        assertEquals("두음 보기", Host.text(R.id.w_main));
        assertEquals(View.GONE, Host.widget(R.id.w_no).getVisibility());
    }

    @Test
    public void tapOnHiddenCardRevealsIt() throws Exception {
        Host.logIn(ServerConfig.URL);
        Host.update();
        Host.tap(R.id.w_body);
        assertEquals("보안 서비스", Host.text(R.id.w_title));
        assertEquals("C I A", Host.text(R.id.w_acrostic));
        // Each line is led by its acrostic letter, spaces left out; items beyond the acrostic get '·'.
        assertEquals("C  기밀성\nI  무결성\nA  가용성\n·  인증\n·  부인방지", Host.text(R.id.w_items));
        assertEquals("외웠어요", Host.text(R.id.w_main));
        assertEquals(View.VISIBLE, Host.widget(R.id.w_no).getVisibility());
    }

    @Test
    public void rememberedRatesCardAndShowsNext() throws Exception {
        String cookie = Host.logIn(ServerConfig.URL);
        Host.update();
        // The first tap reveals card 0; the second rates it remembered, raising its score to 1.
        Host.tap(R.id.w_main);
        Host.tap(R.id.w_main);
        assertEquals("OSI 7계층", Host.text(R.id.w_title));
        assertEquals("두음 보기", Host.text(R.id.w_main));
        // The stand-in put the remembered card behind the others.
        assertEquals(1, pick(cookie, -1));
    }

    @Test
    public void notRememberedRatesCardAndShowsNext() throws Exception {
        String cookie = Host.logIn(ServerConfig.URL);
        Host.update();
        Host.tap(R.id.w_main);
        Host.tap(R.id.w_no);
        // Card 0 now scores -1, the lowest, so card 1 can appear only because the request excludes
        // the card just rated.
        assertEquals("OSI 7계층", Host.text(R.id.w_title));
        assertEquals("두음 보기", Host.text(R.id.w_main));
        // The stand-in put the forgotten card before the others.
        assertEquals(0, pick(cookie, 1));
    }

    @Test
    public void withoutSessionAsksToLogInAndOpensApp() throws Exception {
        // Without a login no issued session is sent, so the server answers 401.
        Host.update();
        assertEquals("앱에서 먼저 로그인해 주세요", Host.text(R.id.w_title));
        assertEquals("앱 열기", Host.text(R.id.w_main));
        Host.tap(R.id.w_main);
        assertEquals(MainActivity.class.getName(),
                shadowOf(Host.context()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unreachableServerShowsErrorOverCardUntilRetryWorks() throws Exception {
        Host.logIn(ServerConfig.URL);
        Host.update();
        server.stop(0);
        // performClick does not check visibility, so the hidden w_no still sends a rating while
        // the server is down.
        Host.tap(R.id.w_no);
        assertEquals("서버에 연결할 수 없어요", Host.text(R.id.w_title));
        assertEquals("새로고침", Host.text(R.id.w_main));
        // The new server knows no sessions, hence the fresh login; with all scores tied, card 1
        // shows because card 0 is still excluded.
        server = AppServer.start(Host.port());
        Host.logIn(ServerConfig.URL);
        Host.tap(R.id.w_main);
        assertEquals("OSI 7계층", Host.text(R.id.w_title));
    }

    @Test
    public void updateKeepsRevealedCard() throws Exception {
        Host.logIn(ServerConfig.URL);
        Host.update();
        Host.tap(R.id.w_main);
        Host.update();
        assertEquals("보안 서비스", Host.text(R.id.w_title));
        assertEquals("외웠어요", Host.text(R.id.w_main));
    }

    @Test
    public void cookieCopyServesWhenCookieManagerHasNone() throws Exception {
        String cookie = Host.logIn(ServerConfig.URL);
        // With the CookieManager emptied, only the "cookie" preference that MainActivity writes
        // can authenticate the widget.
        CookieManager.getInstance().removeAllCookies(null);
        prefs().edit().putString("cookie", cookie).apply();
        Host.update();
        assertEquals("보안 서비스", Host.text(R.id.w_title));
    }

    private static SharedPreferences prefs() {
        return Host.context().getSharedPreferences("rallania", 0);
    }

    /** The card the stand-in gives next, asked directly with the test's own session. */
    private static int pick(String cookie, int exclude) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(ServerConfig.URL + "/api/rpc/getMnemonicCard").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Cookie", cookie);
        // The body is the RPC envelope the server parses: an args array whose first element holds
        // excludeId.
        c.getOutputStream().write(("{\"args\":[{\"excludeId\":" + exclude + "}]}").getBytes(StandardCharsets.UTF_8));
        String body = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new JSONObject(body).getJSONObject("result").getInt("id");
    }
}
