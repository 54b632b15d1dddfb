package ru.dormelin.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CatalogTest extends StandInTest {

    private int background(int chip) { return shadowOf(a.findViewById(chip).getBackground()).getCreatedFromResId(); }

    /** Taps a chip and waits for its answer. */
    private void tap(int view) {
        a.findViewById(view).performClick();
        waitFor(() -> !"Загрузка…".equals(empty()));
    }

    @Test public void startShowsPopularStations() {
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView empty = a.findViewById(R.id.empty);
        assertEquals(ContextCompat.getColor(a, R.color.gold), ((TextView) a.findViewById(R.id.tabCatalog)).getCurrentTextColor());
        assertEquals(ContextCompat.getColor(a, R.color.textMuted), ((TextView) a.findViewById(R.id.tabFav)).getCurrentTextColor());
        assertEquals(R.drawable.pill_on, background(R.id.chipPopular));
        assertEquals(R.drawable.pill_off, background(R.id.chipRu));
        assertEquals("Загрузка…", empty.getText().toString());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        waitFor(() -> list().getAdapter().getCount() > 0);
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals("Европа Хиты", text(row(0), R.id.rowTitle));
        assertEquals("Россия · MP3 128 · pop, rock", text(row(0), R.id.rowSub));
        assertEquals("♡", text(row(0), R.id.rowAction));
    }

    /** Streams that can't play directly, unknown codecs, nameless entries and repeated urls are left out. */
    @Test public void catalogKeepsPlayableStationsOnce() throws Exception {
        List<String> names = new ArrayList<>();
        for (Station s : RadioBrowser.popular()) names.add(s.name);
        assertEquals(Arrays.asList("Европа Хиты", "Berlin Jazz Lounge", "Классика FM", "Rock Capital", "Paris Relax",
                "Old Jazz Archive", "Talk Moscow", "Степь FM", "Ambient Bells"), names);
    }

    @Test public void chipsLoadTheirStations() {
        start();
        EditText search = a.findViewById(R.id.search);
        search.setText("ро");
        a.findViewById(R.id.tabFav).performClick();
        tap(R.id.chipJazz);
        assertEquals("", search.getText().toString());
        assertEquals(ContextCompat.getColor(a, R.color.gold), ((TextView) a.findViewById(R.id.tabCatalog)).getCurrentTextColor());
        assertEquals(R.drawable.pill_on, background(R.id.chipJazz));
        assertEquals(R.drawable.pill_off, background(R.id.chipPopular));
        assertEquals(Arrays.asList("Berlin Jazz Lounge"), titles());
        tap(R.id.chipRu);
        assertEquals(Arrays.asList("Европа Хиты", "Классика FM", "Talk Moscow"), titles());
        tap(R.id.chipNews);
        assertEquals("Пусто по этому жанру", empty());
    }

    @Test public void searchRunsAfterTypingPauseOrAtOnce() {
        start();
        EditText search = a.findViewById(R.id.search);
        search.setText("ROCK");
        idle(500);
        assertEquals(null, empty());
        idle(60);
        waitFor(() -> titles().size() == 1);
        assertEquals(Arrays.asList("Rock Capital"), titles());
        search.setText("нет такой");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> !"Загрузка…".equals(empty()));
        assertEquals("По запросу «нет такой» ничего не нашлось", empty());
        search.setText("  ");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> titles().size() > 1);
        assertEquals("Европа Хиты", titles().get(0));
    }

    @Test public void catalogErrorsKeepTheList() {
        start();
        server.down.add("/json/stations/bytagexact/rock");
        tap(R.id.chipRock);
        assertEquals("Каталог недоступен: HTTP 503", empty());
        assertEquals("Европа Хиты", titles().get(0));
        server.stop();
        tap(R.id.chipRelax);
        assertEquals("Нет связи с каталогом (Connection refused)", empty());
        assertEquals("Европа Хиты", titles().get(0));
    }

    @Test public void subtitleRules() {
        assertEquals("United Kingdom · 128 кбит/с", new Station("x", "u", "", " The United Kingdom ", "", 128).subtitle());
        assertEquals("Германия · AAC · jazz", new Station("x", "u", " , jazz", "Deutschland", "AAC", 0).subtitle());
        assertEquals("talk, news", new Station("x", "u", "talk,news,pop", "", " ", 0).subtitle());
        assertEquals("", new Station("x", "u", null, null, null, 0).subtitle());
    }
}
