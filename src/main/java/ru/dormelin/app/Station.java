/*
 * Holds one radio station as non-null strings plus a bitrate, and converts it to and from JSON
 * using the same six keys. subtitle builds the second line of a list row by joining a short
 * country name, the codec with bitrate, and the first two tags with " · ", skipping any empty
 * part.
 */
package ru.dormelin.app;

import org.json.JSONObject;

/** Радиостанция: название, прямой поток, жанры, страна, кодек, битрейт. */
public class Station {
    public String name = "";
    public String url = "";
    public String tags = "";
    public String country = "";
    public String codec = "";
    public int bitrate = 0;

    public Station() {}

    /**
     * Null arguments become "", so the other methods never see null fields.
     */
    public Station(String name, String url, String tags, String country, String codec, int bitrate) {
        this.name = name == null ? "" : name;
        this.url = url == null ? "" : url;
        this.tags = tags == null ? "" : tags;
        this.country = country == null ? "" : country;
        this.codec = codec == null ? "" : codec;
        this.bitrate = bitrate;
    }

    /** Короткая строка для списка: "Страна · Качество · Жанры" (до 2 жанров). */
    public String subtitle() {
        // Example: country "Russian Federation", codec "MP3", bitrate 128, tags "pop,,rock,news"
        // give "Россия · MP3 128 · pop, rock".
        StringBuilder sb = new StringBuilder();
        String country = shortCountry(this.country);
        if (!country.isEmpty()) sb.append(country);
        String q = codec.trim();
        // Without a codec the bitrate gets the unit, e.g. "128 кбит/с"; with a codec only the
        // number is appended.
        if (bitrate > 0) q = q.isEmpty() ? (bitrate + " кбит/с") : (q + " " + bitrate);
        if (!q.isEmpty()) { if (sb.length() > 0) sb.append(" · "); sb.append(q); }
        String tg = firstTags(tags, 2);
        if (!tg.isEmpty()) { if (sb.length() > 0) sb.append(" · "); sb.append(tg); }
        return sb.toString();
    }

    /**
     * Substring checks run in order and the first match wins. An unmatched name is returned
     * trimmed, with a leading "the " dropped, e.g. "The Netherlands" becomes "Netherlands".
     */
    private static String shortCountry(String country) {
        if (country == null) return "";
        String c = country.trim();
        if (c.isEmpty()) return "";
        String lc = c.toLowerCase();
        if (lc.contains("russ")) return "Россия";
        if (lc.contains("united states")) return "США";
        if (lc.contains("germany") || lc.contains("deutschland")) return "Германия";
        if (lc.contains("france")) return "Франция";
        if (lc.contains("ukraine")) return "Украина";
        if (lc.contains("belarus")) return "Беларусь";
        if (lc.contains("kazakh")) return "Казахстан";
        if (lc.contains("italy") || lc.contains("italia")) return "Италия";
        if (lc.contains("spain") || lc.contains("espa")) return "Испания";
        if (lc.startsWith("the ")) return c.substring(4);
        return c;
    }

    /**
     * Pieces that are empty after trimming are skipped and do not count toward max.
     */
    private static String firstTags(String tags, int max) {
        if (tags == null || tags.trim().isEmpty()) return "";
        String[] parts = tags.split(",");
        StringBuilder sb = new StringBuilder();
        int used = 0;
        for (String p : parts) {
            String s = p.trim();
            if (s.isEmpty()) continue;
            if (used > 0) sb.append(", ");
            sb.append(s);
            used++;
            if (used >= max) break;
        }
        return sb.toString();
    }

    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        // A JSON error is swallowed and the object is returned with whatever keys were already
        // put.
        try {
            o.put("name", name); o.put("url", url); o.put("tags", tags);
            o.put("country", country); o.put("codec", codec); o.put("bitrate", bitrate);
        } catch (Exception ignored) { }
        return o;
    }

    /**
     * o must be non-null; missing keys fall back to "" or 0, and fromJson(toJson()) reproduces all
     * six fields.
     */
    public static Station fromJson(JSONObject o) {
        return new Station(o.optString("name", ""), o.optString("url", ""),
                o.optString("tags", ""), o.optString("country", ""),
                o.optString("codec", ""), o.optInt("bitrate", 0));
    }
}
