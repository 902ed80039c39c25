/*
 * Stand-in for the app's server (ServerConfig.URL), which can't be had here: a small working
 * replacement with only what the app calls. Any GET is the web app's page and starts a session with
 * its cookie, as logging in would. POST /api/rpc/getMnemonicCard and /api/rpc/rateMnemonic serve a
 * small deck of memory cards to a session it issued, and answer 401 to anyone else.
 */
package kr.rallania.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AppServer {

    // domain, title, acrostic, items; a card's id is its index.
    private static final String[][] DECK = {
            {"정보보안 일반", "보안 서비스", "C I A", "기밀성|무결성|가용성|인증|부인방지"},
            {"네트워크 보안", "OSI 7계층", "물 데 네 전 세 표 응", "물리|데이터링크|네트워크|전송|세션|표현|응용"},
            {"시스템 보안", "접근통제 정책", "임 강 역", "임의적 접근통제(DAC)|강제적 접근통제(MAC)|역할기반 접근통제(RBAC)"},
            {"애플리케이션 보안", "DB 보안 통제", "접 추 흐", "접근통제|추론통제|흐름통제"},
            {"정보보안 관리 및 법규", "위험 처리 전략", "감 전 회 수", "위험 감소|위험 전가|위험 회피|위험 수용"},
    };

    private final Set<String> sessions = new HashSet<>();
    // +1 for each "remembered" rating, -1 for each "not remembered": the lowest goes first.
    private final int[] score = new int[DECK.length];

    /** Serves on this machine's loopback address at the given port until stopped. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new AppServer()::handle);
        server.start();
        return server;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int code = 200;
        String body;
        try {
            if (ex.getRequestMethod().equals("GET")) {
                String sid = UUID.randomUUID().toString();
                sessions.add(sid);
                ex.getResponseHeaders().add("Set-Cookie", "sid=" + sid + "; Path=/");
                body = "<html><body><h1>암기 카드</h1></body></html>";
            } else if (!sessions.contains(session(ex.getRequestHeaders().getFirst("Cookie")))) {
                code = 401;
                body = "{\"error\":\"login required\"}";
            } else {
                String request = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                JSONArray args = new JSONObject(request).getJSONArray("args");
                if (path.equals("/api/rpc/getMnemonicCard")) {
                    body = new JSONObject().put("result", card(args.getJSONObject(0).getInt("excludeId"))).toString();
                } else if (path.equals("/api/rpc/rateMnemonic")) {
                    score[args.getInt(0)] += args.getBoolean(1) ? 1 : -1;
                    body = "{\"result\":true}";
                } else {
                    code = 404;
                    body = "{\"error\":\"no such function\"}";
                }
            }
        } catch (Exception e) {
            code = 400;
            body = "{\"error\":\"bad request\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private static String session(String cookie) {
        if (cookie == null) return null;
        for (String part : cookie.split(";")) {
            if (part.trim().startsWith("sid=")) return part.trim().substring(4);
        }
        return null;
    }

    /** The card with the lowest score, never the one excluded; ties go to the first after it. */
    private JSONObject card(int exclude) throws Exception {
        int best = -1;
        for (int k = 1; k <= DECK.length; k++) {
            int i = Math.floorMod(exclude + k, DECK.length);
            if (i != exclude && (best < 0 || score[i] < score[best])) best = i;
        }
        String[] c = DECK[best];
        return new JSONObject().put("id", best).put("domain", c[0]).put("title", c[1]).put("acrostic", c[2])
                .put("items", new JSONArray(c[3].split("\\|")));
    }
}
