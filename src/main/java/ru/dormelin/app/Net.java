package ru.dormelin.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * HTTP GET для каталога и лент. Системное свойство radio360.server (например
 * http://127.0.0.1:8080) направляет каждый запрос на этот сервер с путём и query исходного URL.
 */
public final class Net {

    private Net() {}

    /**
     * Returns the body in the response's charset, UTF-8 when none is given. A status outside 2xx
     * throws an IOException "HTTP <code>", an empty body throws NewsFeed.empty().
     */
    public static String get(String url, int timeoutMs) throws Exception {
        String server = System.getProperty("radio360.server");
        if (server != null && !server.isEmpty()) url = server + new URL(url).getFile();
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(timeoutMs);
            c.setReadTimeout(timeoutMs);
            c.setInstanceFollowRedirects(true);
            int code = c.getResponseCode();
            if (code < 200 || code > 299) throw new IOException("HTTP " + code);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
            }
            if (body.size() == 0) throw NewsFeed.empty();
            String type = c.getContentType(), charset = "UTF-8";
            int at = type == null ? -1 : type.toLowerCase(Locale.US).indexOf("charset=");
            if (at >= 0) charset = type.substring(at + 8).split(";")[0].replace("\"", "").trim();
            return body.toString(charset);
        } finally {
            c.disconnect();
        }
    }
}
