package kr.rallania.app;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * 보안뱅크 네이티브 껍데기.
 * WebView로 서버 웹앱을 거의 통째로 보여주고,
 * 새로고침/네트워크 오류/자기 도메인 밖 링크 같은 기본기만 네이티브로 얹는다.
 */
public class MainActivity extends AppCompatActivity {

    private WebView web;
    private SwipeRefreshLayout refresh;

    private static final String PREFS = "rallania";

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 지난 실행에서 남은 서버 주소와 위젯 오류 상태를 지운다.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().remove("server_url").remove("w_error").apply();

        refresh = new SwipeRefreshLayout(this);
        web = new WebView(this);
        refresh.addView(web);
        setContentView(refresh);

        refresh.setColorSchemeColors(0xFF2F6FED);
        // 시스템 바·키보드에 가리지 않도록 실제 인셋만큼 패딩을 준다.
        // Returning CONSUMED stops the insets from reaching the WebView as well, so the padding is
        // applied exactly once. Including ime() lifts the content above the keyboard.
        ViewCompat.setOnApplyWindowInsetsListener(refresh, (view, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.ime());
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return WindowInsetsCompat.CONSUMED;
        });
        // 인셋 패딩으로 생기는 틈이 웹 배경과 같은 색이 되게.
        refresh.setBackgroundColor(0xFF0A1128);
        // Pull-to-refresh always reloads the server root, not the page currently shown.
        refresh.setOnRefreshListener(this::load);
        // WebView가 맨 위가 아닐 때는 당겨서 새로고침이 걸리지 않게 한다.
        refresh.setOnChildScrollUpCallback((parent, child) -> web.getScrollY() > 0);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        CookieManager.getInstance().setAcceptCookie(true);
        // Only the server's own cookies are kept for this WebView; those are the ones the widget
        // reuses.
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);

        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                refresh.setRefreshing(false);
                // Cookies are written to storage after every finished page as well as in onPause,
                // before the widget copy is taken.
                CookieManager.getInstance().flush();
                saveCookieForWidget(url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // 하위 리소스(이미지·폰트 등) 실패까지 에러 화면으로 뒤집으면 멀쩡한 페이지가 에러 화면에 가려진다.
                if (request.isForMainFrame()) {
                    showError();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // 자기 도메인은 WebView 안에서, 나머지는 외부 앱(브라우저 등)으로 내보낸다.
                if (ServerConfig.host().equals(uri.getHost())) {
                    return false;
                }
                // 열 수 있는 앱이 없는 링크는 앱을 죽이지 않고 무시한다.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (ActivityNotFoundException ignored) {}
                return true;
            }
        });

        // After recreation, restore the saved history instead of loading the root page again.
        if (savedInstanceState != null) {
            web.restoreState(savedInstanceState);
        } else {
            load();
        }
    }

    /** 서버 페이지가 열리면 그 쿠키를 위젯용으로 저장하고 위젯을 다시 그린다. */
    private void saveCookieForWidget(String url) {
        try {
            if (url != null && url.startsWith(ServerConfig.URL)) {
                String cookie = CookieManager.getInstance().getCookie(ServerConfig.URL);
                SharedPreferences.Editor ed = getSharedPreferences(PREFS, MODE_PRIVATE).edit();
                if (cookie != null && !cookie.isEmpty()) {
                    ed.putString("cookie", cookie);
                }
                ed.apply();
                if (cookie != null) MemoWidgetProvider.render(this);
            }
        } catch (Exception ignored) {}
    }

    private void load() {
        web.loadUrl(ServerConfig.URL);
    }

    private void showError() {
        refresh.setRefreshing(false);
        String html = "<html><body style='font-family:sans-serif;background:#0a1128;color:#e7ebf5;"
                + "text-align:center;padding:40px 24px'>"
                + "<h2>서버에 연결할 수 없어요</h2>"
                + "<p style='color:#9aa6c4'>인터넷 연결을 확인한 뒤<br>화면을 아래로 당겨 다시 시도해 주세요.</p>"
                + "</body></html>";
        // With a null base URL, the error page is not on the server host, so the widget-cookie
        // step above skips it.
        web.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first and only then leaves the activity.
        if (web.canGoBack()) {
            web.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        web.saveState(outState);
    }

    @Override
    protected void onPause() {
        // WebView 쿠키를 디스크로 내려보내 둬야 앱을 다시 열었을 때 로그인이 유지된다.
        CookieManager.getInstance().flush();
        super.onPause();
    }
}
