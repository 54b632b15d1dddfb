/*
 * Fetches RSS news feeds from a fixed list of sources, parses each into items and merges them
 * newest first. loadAll pulls each feed's XML through Net.get, hands it to parse with the source's
 * display name, then sorts by timestamp descending and trims to LIMIT. parse walks the pull-parser
 * events and collects the first title, link, guid and pubDate text inside each item element. It
 * emits an Item only when a non-empty title was seen. clean strips markup from titles, parseDate
 * turns the date text into epoch milliseconds with 0 when unparseable, and timeText formats such a
 * timestamp for display.
 */
package ru.dormelin.app;

import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/** Загрузка новостных RSS-лент и парсинг пунктов. */
public final class NewsFeed {

    /**
     * One parsed entry; ts is epoch milliseconds, or 0 when the date was missing or unparseable,
     * so such items sort to the end.
     */
    public static class Item {
        public String title = "", link = "", source = "";
        public long ts = 0;
    }

    /**
     * Each row is {feed URL, display name}; the name is copied into Item.source for every item of
     * that feed.
     */
    private static final String[][] SOURCES = {
            {"https://lenta.ru/rss/news", "Лента.ру"},
            {"https://ria.ru/export/rss2/archive/index.xml", "РИА Новости"},
            {"https://tass.ru/rss/v2.xml", "ТАСС"},
    };
    /**
     * Cap applied after merging, e.g. three feeds of 50 items each give 150, trimmed to the 90
     * newest.
     */
    private static final int LIMIT = 90;

    private NewsFeed() {}

    public static List<Item> loadAll() {
        List<Item> all = new ArrayList<>();
        // Feeds are fetched one after another with a 12000 ms timeout each; an exception from one
        // feed leaves the items of the others in the result.
        for (String[] s : SOURCES) {
            try {
                String xml = Net.get(s[0], 12000);
                all.addAll(parse(xml, s[1]));
            } catch (Exception ignored) { /* одна лента недоступна — остальные вернём */ }
        }
        // Comparing b to a gives descending order by ts.
        Collections.sort(all, new Comparator<Item>() {
            public int compare(Item a, Item b) {
                return Long.compare(b.ts, a.ts);
            }
        });
        // The sublist is copied into a new list so the result does not stay a view over the full
        // merged list.
        if (all.size() > LIMIT) return new ArrayList<>(all.subList(0, LIMIT));
        return all;
    }

    /**
     * Items added before an exception stay in out and are returned, because the catch sits outside
     * the loop.
     */
    private static List<Item> parse(String xml, String source) {
        List<Item> out = new ArrayList<>();
        try {
            XmlPullParser p = XmlPullParserFactory.newInstance().newPullParser();
            p.setInput(new StringReader(xml));
            // inItem is true between an item's start and end tags; tag names the child element
            // whose text is being read.
            boolean inItem = false;
            String tag = null, title = null, link = null, guid = null, pub = null;
            int ev = p.getEventType();
            while (ev != XmlPullParser.END_DOCUMENT) {
                if (ev == XmlPullParser.START_TAG) {
                    String n = p.getName();
                    if ("item".equalsIgnoreCase(n)) {
                        // A new item clears every field, so values never leak from the previous
                        // item.
                        inItem = true; tag = null; title = link = guid = pub = null;
                    } else if (inItem) {
                        tag = n;
                    }
                } else if (ev == XmlPullParser.TEXT || ev == XmlPullParser.CDSECT) {
                    if (inItem && tag != null) {
                        String t = p.getText();
                        if (t == null) t = "";
                        t = t.trim();
                        // Only the first text event per field is kept; a later duplicate element
                        // or a second text chunk for the same element is ignored.
                        if ("title".equalsIgnoreCase(tag) && title == null) title = t;
                        else if ("link".equalsIgnoreCase(tag) && link == null) link = t;
                        else if ("guid".equalsIgnoreCase(tag) && guid == null) guid = t;
                        else if ("pubDate".equalsIgnoreCase(tag) && pub == null) pub = t;
                    }
                } else if (ev == XmlPullParser.END_TAG) {
                    if ("item".equalsIgnoreCase(p.getName()) && inItem) {
                        inItem = false;
                        // An item without a non-empty title is dropped entirely.
                        if (title != null && !title.isEmpty()) {
                            Item it = new Item();
                            it.title = clean(title);
                            it.link = (link != null && link.startsWith("http")) ? link
                                    : ((guid != null && guid.startsWith("http")) ? guid : "");
                            it.source = source;
                            it.ts = parseDate(pub);
                            out.add(it);
                        }
                    } else if (inItem) {
                        // Clearing tag on any child end tag keeps whitespace between elements from
                        // being taken as a field value.
                        tag = null;
                    }
                }
                ev = p.next();
            }
        } catch (Exception ignored) { }
        return out;
    }

    /**
     * Tags become spaces, then a fixed set of entities is decoded and whitespace collapsed. E.g.
     * "<b>Hi</b>&nbsp;there" becomes " Hi  there", then "Hi there".
     */
    private static String clean(String s) {
        // &amp; is decoded last, so "&amp;lt;" ends as the literal "&lt;" rather than "<".
        return s.replaceAll("<[^>]+>", " ")
                .replace("&nbsp;", " ").replace("&quot;", "\"").replace("&#39;", "'")
                .replace("&laquo;", "«").replace("&raquo;", "»").replace("&mdash;", "—")
                .replace("&ndash;", "–").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&amp;", "&").replaceAll("\\s+", " ").trim();
    }

    /**
     * Patterns are tried in order and the first that parses wins; if none match, 0 is returned.
     * Locale.ENGLISH lets day and month names such as "Mon" and "Jan" parse whatever the device
     * locale is.
     */
    private static long parseDate(String s) {
        if (s == null || s.isEmpty()) return 0;
        String[] fmts = {
                "EEE, dd MMM yyyy HH:mm:ss Z",
                "EEE, dd MMM yyyy HH:mm:ss zzz",
                "yyyy-MM-dd'T'HH:mm:ssXXX",
                "dd MMM yyyy HH:mm:ss Z"};
        for (String f : fmts) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(f, Locale.ENGLISH);
                sdf.setTimeZone(TimeZone.getTimeZone("Europe/Moscow"));
                Date d = sdf.parse(s);
                if (d != null) return d.getTime();
            } catch (Exception ignored) { }
        }
        return 0;
    }

    /**
     * Returns "" for ts of 0 or less; otherwise day, month and time in the default time zone, e.g.
     * "05.03 14:07".
     */
    public static String timeText(long ts) {
        if (ts <= 0) return "";
        return new SimpleDateFormat("dd.MM HH:mm", new Locale("ru")).format(new Date(ts));
    }

    /** Разбор RSS из строки для офлайн-теста. Источник задаётся вручную. */
    public static List<Item> parseForTest(String xml, String source) {
        return parse(xml, source);
    }

    static IOException empty() {
        return new IOException("empty");
    }
}
