/*
 * Queries the public Radio-browser catalog for four kinds of station lists and turns the JSON
 * replies into Station objects. Each public method builds its own path and query string, fetches
 * it through Net.get with a 15 second timeout and passes the reply to parse. parse filters out
 * entries without a direct http(s) stream, with an unplayable codec or with a blank name. It also
 * keeps only the first entry for each URL. Network and JSON errors propagate to the caller as
 * exceptions.
 */
package ru.dormelin.app;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Клиент публичного каталога Radio-browser. */
public final class RadioBrowser {

    private static final String HOST = "https://all.api.radio-browser.info";
    private static final int TIMEOUT = 15000;

    private RadioBrowser() {}

    public static List<Station> popular() throws Exception {
        // Up to 100 most-clicked stations.
        String u = HOST + "/json/stations/topclick/100";
        return parse(Net.get(u, TIMEOUT));
    }

    public static List<Station> byCountry(String code) throws Exception {
        String u = HOST + "/json/stations/bycountrycodeexact/" + code
                + "?limit=100&order=clickcount&reverse=true&hidebroken=true";
        return parse(Net.get(u, TIMEOUT));
    }

    public static List<Station> byTag(String tag) throws Exception {
        // The tag is percent-encoded before it goes into the path.
        String u = HOST + "/json/stations/bytagexact/" + enc(tag)
                + "?limit=100&order=clickcount&reverse=true&hidebroken=true";
        return parse(Net.get(u, TIMEOUT));
    }

    public static List<Station> search(String query) throws Exception {
        // Search returns at most 60 results, ordered by click count descending.
        String u = HOST + "/json/stations/search?name=" + enc(query)
                + "&limit=60&order=clickcount&reverse=true&hidebroken=true";
        return parse(Net.get(u, TIMEOUT));
    }

    /**
     * UTF-8 form encoding; if the encoder throws, the raw string is returned.
     */
    private static String enc(String s) {
        try { return URLEncoder.encode(s, "UTF-8"); }
        catch (Exception e) { return s; }
    }

    /** Парсит JSON-массив станций, дедуплицирует по URL, оставляет воспроизводимые кодеки. */
    private static List<Station> parse(String json) throws Exception {
        // Throws when the reply is not a JSON array, and that exception reaches the caller.
        JSONArray arr = new JSONArray(json);
        LinkedHashMap<String, Station> map = new LinkedHashMap<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            // url_resolved is preferred; url is used only when url_resolved is empty or absent.
            String url = o.optString("url_resolved", "");
            if (url.isEmpty()) url = o.optString("url", "");
            if (!suitable(url)) continue;
            String codec = o.optString("codec", "");
            if (!playableCodec(codec)) continue;
            String name = o.optString("name", "").trim();
            if (name.isEmpty()) continue;
            Station s = new Station(name, url, o.optString("tags", ""),
                    o.optString("country", ""), codec, o.optInt("bitrate", 0));
            // LinkedHashMap keeps the API's order while the first entry for a URL wins over later
            // duplicates.
            if (!map.containsKey(url)) map.put(url, s);
        }
        return new ArrayList<>(map.values());
    }

    /** Только прямой http(s) поток, без HLS/PLS/M3U. */
    private static boolean suitable(String url) {
        if (url == null || url.isEmpty()) return false;
        String u = url.toLowerCase(Locale.US);
        if (!(u.startsWith("http://") || u.startsWith("https://"))) return false;
        return !(u.contains(".m3u8") || u.contains(".pls") || u.contains(".m3u"));
    }

    private static boolean playableCodec(String codec) {
        String c = codec.toUpperCase(Locale.US);
        // An empty or UNKNOWN codec is accepted; others pass by substring, so "AAC+" passes and
        // "WMA" does not.
        if (c.isEmpty() || c.equals("UNKNOWN")) return true;
        return c.contains("MP3") || c.contains("AAC") || c.contains("OGG")
                || c.contains("OPUS") || c.contains("FLAC") || c.contains("MPEG");
    }
}
