/*
 * Home-screen flash-card widget that fetches a card from the server over HTTP RPC and stores its
 * fields in the SharedPreferences file it shares with MainActivity. render() only reads those
 * preferences and redraws every placed widget, so all state travels through keys such as w_id,
 * w_title, w_revealed and w_error. onUpdate and onReceive do their network work on a background
 * thread held open by goAsync(), then always call render() and finish the pending result. A MAIN
 * press on a hidden card just reveals it. Later presses rate the revealed card, then fetch the
 * next one, which starts hidden again.
 */
package kr.rallania.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.RemoteViews;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 홈 화면 암기 카드 위젯. WebView 없이 HttpURLConnection 으로 직접 RPC를 부르며,
 * 쿠키는 CookieManager 값을 우선 쓰고, 없으면 MainActivity가 prefs에 저장해 둔 값으로 폴백한다.
 */
public class MemoWidgetProvider extends AppWidgetProvider {

    /**
     * Same file name as MainActivity.PREFS, so the "cookie" it saves and the w_error it clears at
     * startup are seen here.
     */
    private static final String PREFS = "rallania";
    /**
     * What MAIN and NO do depends on w_revealed; onReceive reads it before choosing a path.
     */
    static final String A_MAIN = "kr.rallania.app.MEMO_MAIN"; // 두음 보기 / 외웠어요
    static final String A_NO = "kr.rallania.app.MEMO_NO";     // 못 외웠어요 / 새로고침
    static final String A_OPEN = "kr.rallania.app.MEMO_OPEN";

    @Override
    public void onUpdate(Context context, AppWidgetManager mgr, int[] ids) {
        // 저장된 카드로 먼저 그리고, 정답을 아직 펼치지 않았으면 새 카드를 받아 온다.
        render(context);
        // goAsync keeps the broadcast alive past onUpdate's return; pr.finish() must run on every
        // path, hence the finally.
        final PendingResult pr = goAsync();
        new Thread(() -> {
            try {
                // A revealed card is kept so the user can still rate it instead of having it
                // replaced on a periodic update.
                if (!prefs(context).getBoolean("w_revealed", false)) {
                    // -1 is also the w_id default, the value used when no card has been stored.
                    fetchNext(context, -1);
                }
            } finally {
                // render runs even after a failed fetch so the w_error message written by
                // fetchNext appears.
                render(context);
                pr.finish();
            }
        }).start();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super dispatches the standard widget broadcasts, such as updates that reach onUpdate,
        // before the custom actions are filtered.
        super.onReceive(context, intent);
        String action = intent.getAction();
        if (!A_MAIN.equals(action) && !A_NO.equals(action)) return;
        SharedPreferences p = prefs(context);
        boolean revealed = p.getBoolean("w_revealed", false);
        // 정답을 가린 카드에서 MAIN을 누르면 정답만 펼친다.
        if (!revealed && A_MAIN.equals(action)) {
            // Revealing needs no network, so it is applied and redrawn synchronously.
            p.edit().putBoolean("w_revealed", true).apply();
            render(context);
            return;
        }
        final PendingResult pr = goAsync();
        new Thread(() -> {
            try {
                int lastId = p.getInt("w_id", -1);
                // Example: card 7 revealed and MAIN pressed → rate(7, true), then fetchNext(7). NO
                // on a hidden card, or refresh from the error screen, skips rating and only
                // fetches.
                if (revealed && lastId >= 0) {
                    // 평점은 정답을 펼쳐 본 카드에만 남긴다.
                    rate(context, lastId, A_MAIN.equals(action));
                }
                // On success fetchNext resets w_revealed to false; on failure the card keys stay
                // and only w_error is set.
                fetchNext(context, lastId);
            } finally {
                render(context);
                pr.finish();
            }
        }).start();
    }

    static void render(Context context) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        int[] ids = mgr.getAppWidgetIds(new ComponentName(context, MemoWidgetProvider.class));
        // With no placed widgets there is nothing to update; MainActivity also calls render after
        // server pages load.
        if (ids.length == 0) return;
        SharedPreferences p = prefs(context);
        RemoteViews v = new RemoteViews(context.getPackageName(), R.layout.widget_memo);
        String err = p.getString("w_error", null);
        String title = p.getString("w_title", null);
        boolean revealed = p.getBoolean("w_revealed", false);

        // An error hides the card even when an old title is stored; title is null until the first
        // successful fetch.
        if (title != null && err == null) {
            // ── 문제 카드 화면 ──
            String domain = p.getString("w_domain", "");
            v.setTextViewText(R.id.w_domain, shortDomain(domain));
            v.setTextColor(R.id.w_domain, domainColor(domain));
            v.setTextViewText(R.id.w_title, title);
            if (revealed) {
                // 정답 공개
                v.setTextViewText(R.id.w_acrostic, p.getString("w_acrostic", ""));
                v.setTextViewText(R.id.w_items, coloredItems(p.getString("w_items", "")));
                v.setTextColor(R.id.w_items, Color.parseColor("#E3E9F7"));
                v.setViewVisibility(R.id.w_no, View.VISIBLE);
                v.setTextViewText(R.id.w_main, "외웠어요");
                v.setInt(R.id.w_main, "setBackgroundResource", R.drawable.widget_btn_success);
            } else {
                // 정답 비공개
                v.setTextViewText(R.id.w_acrostic, "?");
                v.setTextViewText(R.id.w_items, "두음과 내용을 떠올려 본 뒤\n눌러서 확인해 보세요");
                v.setTextColor(R.id.w_items, Color.parseColor("#8B97BC"));
                v.setViewVisibility(R.id.w_no, View.GONE);
                v.setTextViewText(R.id.w_main, "두음 보기");
                v.setInt(R.id.w_main, "setBackgroundResource", R.drawable.widget_btn_primary);
            }
            // The request codes differ, so the card's MAIN, NO and body intents and the error
            // screen's refresh are separate PendingIntents.
            v.setOnClickPendingIntent(R.id.w_main, broadcast(context, A_MAIN, 2));
            v.setOnClickPendingIntent(R.id.w_no, broadcast(context, A_NO, 3));
            // 카드 본문을 눌러도 MAIN 버튼과 같이 동작한다.
            v.setOnClickPendingIntent(R.id.w_body, broadcast(context, A_MAIN, 4));
        } else {
            // ── 로그인 필요 / 일시 오류 화면 ──
            boolean authErr = err != null && err.contains("로그인");
            v.setTextViewText(R.id.w_domain, "안내");
            v.setTextColor(R.id.w_domain, Color.parseColor("#8DB0FF"));
            v.setTextViewText(R.id.w_title, err == null ? "카드를 불러오는 중…" : err);
            v.setTextViewText(R.id.w_acrostic, "…");
            v.setTextViewText(R.id.w_items, authErr
                    ? "앱을 열어 로그인하면 카드가 나와요"
                    : "아래 버튼으로 다시 시도해 보세요");
            v.setTextColor(R.id.w_items, Color.parseColor("#8B97BC"));
            v.setViewVisibility(R.id.w_no, View.GONE);
            v.setTextViewText(R.id.w_main, authErr ? "앱 열기" : "새로고침");
            v.setInt(R.id.w_main, "setBackgroundResource", R.drawable.widget_btn_primary);
            // Auth errors open the app to log in; other errors send NO, which refetches without
            // rating because the card is not revealed.
            v.setOnClickPendingIntent(R.id.w_main,
                    authErr ? open(context) : broadcast(context, A_NO, 1));
        }
        mgr.updateAppWidget(ids, v);
    }

    /** 각 줄의 첫 글자(두음)를 색과 굵은 글씨로 강조한다. */
    private static CharSequence coloredItems(String joined) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        // Lines come from fetchNext as "letter, two spaces, item", e.g. "A  alpha\nB  beta" gives
        // a bold colored A and B.
        String[] lines = joined.split("\n");
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) sb.append('\n');
            String line = lines[i];
            // Skipping an empty line avoids a span reaching past the text, since start+1 would
            // exceed its length.
            if (line.isEmpty()) continue;
            int start = sb.length();
            sb.append(line);
            ForegroundColorSpan color = new ForegroundColorSpan(Color.parseColor("#8DB0FF"));
            sb.setSpan(color, start, start + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(new StyleSpan(Typeface.BOLD), start, start + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return sb;
    }

    /** 분야 이름을 위젯용으로 짧게 줄인다. */
    private static String shortDomain(String d) {
        // Substring checks run in order and the first match wins; unmatched names are shown
        // unchanged.
        if (d == null || d.isEmpty()) return "암기";
        if (d.contains("네트워크")) return "네트워크";
        if (d.contains("시스템")) return "시스템";
        if (d.contains("애플리케이션")) return "애플리케이션";
        if (d.contains("관리") || d.contains("법규")) return "관리·법규";
        if (d.contains("일반")) return "보안 일반";
        return d;
    }

    /**
     * Uses the same keyword order as shortDomain so each label keeps a matching color; null or
     * unmatched names get the default.
     */
    private static int domainColor(String d) {
        if (d == null) return Color.parseColor("#8DB0FF");
        if (d.contains("네트워크")) return Color.parseColor("#4FD1C5");
        if (d.contains("시스템")) return Color.parseColor("#F6A85B");
        if (d.contains("애플리케이션")) return Color.parseColor("#6EDC9B");
        if (d.contains("관리") || d.contains("법규")) return Color.parseColor("#E879F9");
        if (d.contains("일반")) return Color.parseColor("#A78BFA");
        return Color.parseColor("#8DB0FF");
    }

    private static PendingIntent broadcast(Context c, String action, int req) {
        Intent i = new Intent(c, MemoWidgetProvider.class).setAction(action);
        return PendingIntent.getBroadcast(c, req, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static PendingIntent open(Context c) {
        // NEW_TASK is needed because the activity is launched from a non-activity context.
        Intent i = new Intent(c, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(c, 5, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** 서버에서 다음 카드를 받아와(직전 카드는 제외) 저장한다. */
    private static void fetchNext(Context context, int exclude) {
        SharedPreferences p = prefs(context);
        try {
            // Sends the previous card's id as excludeId so the same card is not served twice in a
            // row.
            JSONObject argObj = new JSONObject().put("excludeId", exclude);
            String json = rpc(context, "getMnemonicCard", new JSONArray().put(argObj));
            JSONObject r = new JSONObject(json).optJSONObject("result");
            // A missing result falls to the generic catch and shows the connection error.
            if (r == null) throw new Exception("카드가 없어요");

            JSONArray items = r.getJSONArray("items");
            // 각 항목 앞에 두음 글자를 하나씩 붙인다(공백은 빼고 센다).
            String acrostic = r.getString("acrostic");
            // Whitespace is stripped so letter i lines up with item i; e.g. acrostic "A B" with
            // three items gives A, B, then '·' for the third.
            String ac = acrostic.replaceAll("\\s+", "");
            StringBuilder joined = new StringBuilder();
            for (int i = 0; i < items.length(); i++) {
                if (i > 0) joined.append('\n');
                char letter = i < ac.length() ? ac.charAt(i) : '·';
                joined.append(letter).append("  ").append(items.getString(i));
            }

            // All card fields are written in one apply together with clearing w_error, so render
            // never mixes old and new cards.
            p.edit()
                    .putInt("w_id", r.getInt("id"))
                    .putString("w_title", r.getString("title"))
                    .putString("w_domain", r.optString("domain", ""))
                    .putString("w_acrostic", acrostic)
                    .putString("w_items", joined.toString())
                    // 새 카드는 정답을 가린 상태로 시작한다.
                    .putBoolean("w_revealed", false)
                    .remove("w_error").apply();
        } catch (AuthException e) {
            // 401: 앱에서 로그인이 필요하다.
            p.edit().putString("w_error", "앱에서 먼저 로그인해 주세요").apply();
        } catch (Exception e) {
            // 그 밖의 실패는 연결 오류로 표시한다.
            p.edit().putString("w_error", "서버에 연결할 수 없어요").apply();
        }
    }

    /**
     * Thrown only by rpc on HTTP 401.
     */
    private static class AuthException extends Exception {}

    /**
     * Rating failures are swallowed so onReceive still goes on to fetch the next card.
     */
    private static void rate(Context context, int id, boolean good) {
        try {
            rpc(context, "rateMnemonic", new JSONArray().put(id).put(good));
        } catch (Exception ignored) {
        }
    }

    /** WebView와 같은 세션 쿠키를 실어 서버 RPC를 부른다. */
    private static String rpc(Context context, String fn, JSONArray args) throws Exception {
        SharedPreferences p = prefs(context);
        String cookie = null;
        // WebView 쿠키를 먼저 쓰고, 없으면 MainActivity가 저장해 둔 값을 쓴다.
        try {
            // Any exception here is ignored so the stored-cookie fallback below still applies.
            cookie = CookieManager.getInstance().getCookie(ServerConfig.URL);
        } catch (Exception ignored) {
        }
        // Falls back to the cookie MainActivity.saveCookieForWidget stored after a server page
        // loaded.
        if (cookie == null || cookie.isEmpty()) {
            cookie = p.getString("cookie", null);
        }

        // Each call posts {"args": [...]} to /api/rpc/<fn> on the configured server.
        URL url = new URL(ServerConfig.URL + "/api/rpc/" + fn);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setRequestMethod("POST");
            // Timeouts are 8 s to connect and 15 s to read; hitting either throws, which fetchNext
            // reports as a connection error.
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(15000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            if (cookie != null) conn.setRequestProperty("Cookie", cookie);

            byte[] body = new JSONObject().put("args", args).toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body);
            }
            int code = conn.getResponseCode();
            // 401 is checked before reading the body so the caller can tell login problems from
            // other failures.
            if (code == 401) throw new AuthException();
            // getErrorStream can return null, which the read loop guards against.
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while (in != null && (n = in.read(buf)) > 0) bos.write(buf, 0, n);
            // For other error codes the body is read and discarded, then a generic exception is
            // thrown.
            if (code >= 400) throw new Exception("HTTP " + code);
            return bos.toString("UTF-8");
        } finally {
            // Runs after both success and failure, so each call releases its connection.
            conn.disconnect();
        }
    }
}
