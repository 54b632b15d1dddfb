package ru.dormelin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class NewsTest extends StandInTest {

    private void openNews() {
        start();
        a.findViewById(R.id.tabNews).performClick();
        assertEquals("Загрузка…", empty());
        waitFor(() -> !"Загрузка…".equals(empty()));
    }

    @Test public void newsTabMergesTheFeedsNewestFirst() {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Moscow"));
        openNews();
        assertEquals(Arrays.asList("В Москве открылся каток «Сокольники»", "Курс рубля на торгах & прогноз",
                "Оперативная сводка без ссылки", "Снегопад продлится до выходных", "Запуск спутника перенесён",
                "Итоги недели"), titles());
        assertEquals("Лента.ру · 15.12 12:30", text(row(0), R.id.rowSub));
        assertEquals("РИА Новости · 15.12 11:00", text(row(1), R.id.rowSub));
        assertEquals("ТАСС · 15.12 10:15", text(row(2), R.id.rowSub));
        assertEquals("↗", text(row(0), R.id.rowAction));
        row(1).performClick();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1/archive/kurs", view.getDataString());
        row(2).performClick();
        assertEquals("У материала нет ссылки", ShadowToast.getTextOfLatestToast());
    }

    @Test public void failedFeedLeavesTheOthers() {
        server.down.add("/rss/v2.xml");
        openNews();
        assertEquals(4, list().getAdapter().getCount());
        for (int i = 0; i < 4; i++) assertTrue(!text(row(i), R.id.rowSub).startsWith("ТАСС"));
        server.down.addAll(Arrays.asList("/rss/news", "/export/rss2/archive/index.xml"));
        openNews();
        assertEquals(a.getString(R.string.empty_news), empty());
    }

    @Test public void parsingRules() {
        List<NewsFeed.Item> items = NewsFeed.parseForTest("<rss><channel>"
                + "<item><title>&lt;b&gt;Срочно&lt;/b&gt;:  курс &amp;laquo;евро&amp;raquo; &amp;amp;lt;</title>"
                + "<link>ftp://x/1</link><guid>http://x/1</guid><pubDate>Tue, 15 Dec 2026 08:00:00 GMT</pubDate></item>"
                + "<item><title>B</title><link>http://x/2</link><guid>http://x/other</guid>"
                + "<pubDate>2026-12-15T10:15:00+03:00</pubDate></item>"
                + "<item><title>C</title><guid>c-3</guid><pubDate>15 Dec 2026 07:45:00 +0300</pubDate></item>"
                + "<item><title>D</title><pubDate>вчера</pubDate></item>"
                + "<item><title>cut off</title><link>http://x/5", "src");
        assertEquals(4, items.size());
        assertEquals("Срочно : курс «евро» &lt;", items.get(0).title);
        assertEquals("http://x/1", items.get(0).link);
        assertEquals("http://x/2", items.get(1).link);
        assertEquals("", items.get(2).link);
        assertEquals(Instant.parse("2026-12-15T08:00:00Z").toEpochMilli(), items.get(0).ts);
        assertEquals(Instant.parse("2026-12-15T07:15:00Z").toEpochMilli(), items.get(1).ts);
        assertEquals(Instant.parse("2026-12-15T04:45:00Z").toEpochMilli(), items.get(2).ts);
        assertEquals(0, items.get(3).ts);
        assertEquals("", NewsFeed.timeText(0));
    }
}
