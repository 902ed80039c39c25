package kr.rallania.app;

import android.net.Uri;

/** 붙을 서버 주소는 이 상수 하나만 바꾸면 앱 전체에 반영된다. */
final class ServerConfig {
    // The JVM property server.url, which the build sets for tests and the start, overrides it.
    static final String URL = System.getProperty("server.url", "https://app-server.example");

    static String host() {
        // String.valueOf turns a null host into "null", so callers never get null.
        return String.valueOf(Uri.parse(URL).getHost());
    }

    private ServerConfig() {}
}
