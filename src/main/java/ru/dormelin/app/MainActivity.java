/*
 * Builds the main screen and drives it from three in-memory lists: catalogue stations, favourite
 * stations and news items. They are shown in one ListView whose adapter and data are swapped by
 * the selected tab. Catalogue loads, by chip or by debounced search text, and news loads run on a
 * three-thread pool and post their results back through the main-thread handler. A sequence
 * counter drops catalogue results that a newer request has superseded. Favourites are stored as a
 * JSON array in shared preferences and matched by stream url, while playback is sent to
 * RadioService by intents and the player bar is redrawn from the state callbacks registered in
 * onResume.
 */
package ru.dormelin.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

/**
 * Главный экран: каталог станций с чипами жанров, поиск, избранное,
 * новости, нижний плеер. Ошибки загрузки показываются текстом в списке.
 */
public class MainActivity extends AppCompatActivity implements RadioService.Listener {

    /**
     * Preference file and key under which the favourites are stored as one JSON array string.
     */
    private static final String PREFS = "radio360";
    private static final String PREF_FAVS = "favs";
    /**
     * Tab ids; the tab field holds one of them and decides which list and adapter the shared
     * ListView shows.
     */
    private static final int TAB_CATALOG = 0, TAB_FAV = 1, TAB_NEWS = 2;

    /**
     * Every network result is posted through this handler so lists and views are only changed on
     * the main thread; it also carries the delayed search run.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Shared by catalogue and news loads, so up to three can run at once; shut down with
     * shutdownNow in onDestroy.
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(3);

    private EditText search;
    private ListView list;
    private TextView empty;
    private TextView tabCatalog, tabFav, tabNews;
    /**
     * Filled in buildUi; each chip's tag is read as the genre key passed to loadChip.
     */
    private final List<TextView> chips = new ArrayList<>();

    private View playerBar;
    private TextView playerTitle, playerStatus;
    private TextView pStop;
    private ImageButton pPlay;

    private int tab = TAB_CATALOG;
    /**
     * Key of the active chip; paintChips highlights the chip whose tag equals it, and an empty
     * search falls back to reloading it.
     */
    private String chip = "popular";
    /**
     * Catalogue results, replaced only when a load returns a non-null list, so a failed load
     * leaves the previous stations in place under the error text.
     */
    private final List<Station> stations = new ArrayList<>();
    private final List<Station> favs = new ArrayList<>();
    private final List<NewsFeed.Item> news = new ArrayList<>();
    private StationAdapter stationAdapter;
    private NewsAdapter newsAdapter;
    /**
     * Incremented by each catalogue request; applyStations ignores any result whose captured
     * number is no longer current. Zero means no request has started yet, which selectTab reads as
     * still loading.
     */
    private int loadSeq = 0;

    /**
     * Runs after the typing delay: a query that is blank after trim reloads the current chip
     * instead of searching, so clearing the field restores the genre list.
     */
    private final Runnable doSearch = new Runnable() {
        @Override public void run() {
            String q = search.getText().toString().trim();
            if (q.isEmpty()) loadChip(chip); else loadQuery(q);
        }
    };

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Краш-лог ставим первым, чтобы поймать любую ошибку инициализации.
        CrashHandler.install(this);
        // If building the UI throws, the fatal screen replaces it and the view fields stay null,
        // which onResume checks.
        try {
            buildUi();
        } catch (Throwable t) {
            showFatal(t);
        }
    }

    /** Показать НАСТОЯЩУЮ причину вылета вместо чёрного экрана. */
    private void showFatal(Throwable t) {
        // The screen is built entirely in code, without the layout resource, and its text is
        // selectable so the report can be copied.
        String text = CrashHandler.describe(this, t);
        ScrollView sv = new ScrollView(this);
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextIsSelectable(true);
        tv.setTextColor(0xFFFFF8E1);
        tv.setBackgroundColor(0xFF120A0A);
        tv.setPadding(28, 28, 28, 28);
        tv.setTextSize(10f);
        tv.setTypeface(Typeface.MONOSPACE);
        sv.addView(tv);
        setContentView(sv);
    }

    private void buildUi() {
        setContentView(R.layout.activity_main);

        search = findViewById(R.id.search);
        list = findViewById(R.id.list);
        empty = findViewById(R.id.empty);
        playerTitle = findViewById(R.id.pt);
        playerStatus = findViewById(R.id.ps);
        pStop = findViewById(R.id.pStop);
        pPlay = findViewById(R.id.pPlay);
        playerBar = findViewById(R.id.playerBar);
        tabCatalog = findViewById(R.id.tabCatalog);
        tabFav = findViewById(R.id.tabFav);
        tabNews = findViewById(R.id.tabNews);

        chips.add(findViewById(R.id.chipPopular));
        chips.add(findViewById(R.id.chipRu));
        chips.add(findViewById(R.id.chipJazz));
        chips.add(findViewById(R.id.chipClassic));
        chips.add(findViewById(R.id.chipRock));
        chips.add(findViewById(R.id.chipRelax));
        chips.add(findViewById(R.id.chipNews));

        // One station adapter serves both the catalogue and the favourites tabs; isFav is asked
        // per row, so toggling a favourite needs notifyDataSetChanged to redraw the marks.
        stationAdapter = new StationAdapter(this, new StationAdapter.Actions() {
            @Override public void onPlay(Station s) { playStation(s); }
            @Override public void onToggleFav(Station s) { toggleFav(s); }
            @Override public boolean isFav(Station s) { return MainActivity.this.isFav(s); }
        });
        newsAdapter = new NewsAdapter(this, new NewsAdapter.Actions() {
            @Override public void onOpen(NewsFeed.Item it) { openLink(it.link); }
        });

        // Favourites are read before selectTab so the first render already knows which stations
        // are marked.
        loadFavs();
        bindTabs();
        bindChips();
        bindSearch();
        bindPlayer();
        requestNotifPermission();

        // selectTab runs while loadSeq is still zero, so the empty view reads as loading; loadChip
        // then starts the first request.
        selectTab(TAB_CATALOG);
        loadChip("popular");
    }

    // ---------- вкладки ----------

    private void bindTabs() {
        tabCatalog.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { selectTab(TAB_CATALOG); }
        });
        tabFav.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { selectTab(TAB_FAV); }
        });
        tabNews.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { selectTab(TAB_NEWS); }
        });
    }

    /**
     * Points the shared list at the right adapter and data, then sets the empty-state text. For
     * the catalogue an empty list means loading before any request and nothing found after one.
     * The news tab starts a load whenever newsLoaded is false.
     */
    private void selectTab(int t) {
        tab = t;
        paintTabs();
        if (tab == TAB_CATALOG) {
            list.setAdapter(stationAdapter);
            stationAdapter.setData(stations);
            updateEmpty(stations.isEmpty() ? (loadSeq == 0 ? "Загрузка…" : "Ничего не нашлось") : null);
        } else if (tab == TAB_FAV) {
            list.setAdapter(stationAdapter);
            stationAdapter.setData(favs);
            updateEmpty(favs.isEmpty() ? getString(R.string.empty_fav) : null);
        } else {
            list.setAdapter(newsAdapter);
            newsAdapter.setData(news);
            updateEmpty(news.isEmpty() ? (newsLoaded ? getString(R.string.empty_news) : "Загрузка…") : null);
            if (!newsLoaded) loadNews();
        }
    }

    private void paintTabs() {
        tabCatalog.setTextColor(color(tab == TAB_CATALOG));
        tabFav.setTextColor(color(tab == TAB_FAV));
        tabNews.setTextColor(color(tab == TAB_NEWS));
    }

    /**
     * The active tab text uses the gold colour, the others the muted one.
     */
    private int color(boolean on) {
        return ContextCompat.getColor(this, on ? R.color.gold : R.color.textMuted);
    }

    // ---------- чипы ----------

    private void bindChips() {
        for (final TextView c : chips) {
            c.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    Object tag = v.getTag();
                    // A chip without a tag falls back to the popular list.
                    String g = tag == null ? "popular" : tag.toString();
                    // Clearing the field fires afterTextChanged, which schedules doSearch;
                    // cancelling right after that stops the delayed run from loading the chip a
                    // second time, so the cancel must come after setText.
                    if (search.getText().length() > 0) {
                        search.setText("");
                        ui.removeCallbacks(doSearch);
                    }
                    // Switches to the catalogue so the chip's result is visible even when the chip
                    // is tapped from another tab.
                    selectTab(TAB_CATALOG);
                    loadChip(g);
                }
            });
        }
        paintChips();
    }

    private void paintChips() {
        for (TextView c : chips) {
            // String.valueOf turns a null tag into the text null, so an untagged chip is not
            // highlighted.
            boolean on = chip.equals(String.valueOf(c.getTag()));
            c.setBackgroundResource(on ? R.drawable.pill_on : R.drawable.pill_off);
            c.setTextColor(on ? 0xFF1A0A0A : ContextCompat.getColor(this, R.color.textSecondary));
        }
    }

    // ---------- поиск + сеть ----------

    private void bindSearch() {
        // Each edit cancels the pending search and schedules a new one 550 ms out, so typing j,
        // ja, jaz, jazz quickly sends a single query for jazz.
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            public void onTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void afterTextChanged(Editable s) {
                ui.removeCallbacks(doSearch);
                ui.postDelayed(doSearch, 550);
            }
        });
        search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent e) {
                // The keyboard search key runs the query at once instead of waiting out the delay,
                // and cancels the pending run so the query is not sent twice.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    ui.removeCallbacks(doSearch);
                    doSearch.run();
                    hideKeyboard();
                    return true;
                }
                return false;
            }
        });
    }

    private void hideKeyboard() {
        InputMethodManager imm =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
    }

    private void loadChip(final String g) {
        // Records and paints the chip first, then takes a new sequence number before any work
        // starts, so any older pending result is already stale.
        chip = g;
        paintChips();
        final int seq = ++loadSeq;
        showLoading();
        pool.execute(new Runnable() {
            @Override public void run() {
                List<Station> r = null; String err = null;
                try {
                    // The popular and ru keys map to their own catalogue calls; any other key is
                    // passed as a tag.
                    if ("popular".equals(g)) r = RadioBrowser.popular();
                    else if ("ru".equals(g)) r = RadioBrowser.byCountry("RU");
                    else r = RadioBrowser.byTag(g);
                    // An empty result is reported as error text while the empty list is still
                    // handed on.
                    if (r.isEmpty()) err = "Пусто по этому жанру";
                } catch (Exception e) { err = describe(e); }
                final List<Station> res = r; final String err2 = err;
                // The sequence number captured on the main thread travels with the result, so
                // applyStations can compare it with loadSeq.
                ui.post(new Runnable() { @Override public void run() { applyStations(seq, res, err2); } });
            }
        });
    }

    private void loadQuery(final String q) {
        // Same flow as loadChip but leaves chip unchanged, so emptying the search later returns to
        // the chip that was active.
        final int seq = ++loadSeq;
        showLoading();
        pool.execute(new Runnable() {
            @Override public void run() {
                List<Station> r = null; String err = null;
                try {
                    r = RadioBrowser.search(q);
                    if (r.isEmpty()) err = "По запросу «" + q + "» ничего не нашлось";
                } catch (Exception e) { err = describe(e); }
                final List<Station> res = r; final String err2 = err;
                ui.post(new Runnable() { @Override public void run() { applyStations(seq, res, err2); } });
            }
        });
    }

    private void applyStations(int seq, List<Station> res, String error) {
        // Example: a chip load takes seq 1, then a search takes seq 2; if seq 1 finishes last it
        // returns here without touching the list.
        if (seq != loadSeq) return;
        // A null result means the request threw; the old stations stay and only the error text
        // changes.
        if (res != null) { stations.clear(); stations.addAll(res); }
        // On another tab the data is only stored; selectTab pushes it to the adapter when the
        // catalogue is shown again.
        if (tab == TAB_CATALOG) {
            stationAdapter.setData(stations);
            updateEmpty(error != null ? error : (stations.isEmpty() ? "Ничего не нашлось" : null));
        }
    }

    private void showLoading() {
        if (tab == TAB_CATALOG) updateEmpty("Загрузка…");
    }

    private void updateEmpty(String text) {
        if (text == null) empty.setVisibility(View.GONE);
        else { empty.setText(text); empty.setVisibility(View.VISIBLE); }
    }

    /**
     * Builds the user-facing text: a null or empty message is replaced by the exception class
     * name, and a message containing HTTP is worded as the catalogue being unavailable rather than
     * as no connection.
     */
    private String describe(Exception e) {
        String m = e.getMessage();
        if (m == null || m.isEmpty()) m = e.getClass().getSimpleName();
        if (m.contains("HTTP")) return "Каталог недоступен: " + m;
        return "Нет связи с каталогом (" + m + ")";
    }

    // ---------- новости ----------

    private boolean newsLoaded = false;

    /**
     * Clears newsLoaded so selectTab keeps showing loading; the result replaces the news list
     * wholesale on the main thread and is drawn only if the news tab is still active.
     */
    private void loadNews() {
        newsLoaded = false;
        if (tab == TAB_NEWS) updateEmpty("Загрузка…");
        pool.execute(new Runnable() {
            @Override public void run() {
                final List<NewsFeed.Item> items = NewsFeed.loadAll();
                ui.post(new Runnable() {
                    @Override public void run() {
                        newsLoaded = true;
                        news.clear(); news.addAll(items);
                        if (tab == TAB_NEWS) {
                            newsAdapter.setData(news);
                            updateEmpty(news.isEmpty() ? getString(R.string.empty_news) : null);
                        }
                    }
                });
            }
        });
    }

    private void openLink(String link) {
        // A null or empty link shows a toast instead, and a failure to start a viewer for the link
        // is caught and reported by toast.
        if (link == null || link.isEmpty()) {
            Toast.makeText(this, "У материала нет ссылки", Toast.LENGTH_SHORT).show(); return;
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        } catch (Exception e) {
            Toast.makeText(this, "Не открылась ссылка", Toast.LENGTH_SHORT).show();
        }
    }

    // ---------- избранное ----------

    private void loadFavs() {
        // Clears first so a reload does not duplicate entries. A stored entry that fails to parse
        // ends the loop, keeping the stations read before it.
        favs.clear();
        try {
            String json = getSharedPreferences(PREFS, MODE_PRIVATE).getString(PREF_FAVS, "");
            if (json != null && !json.isEmpty()) {
                JSONArray arr = new JSONArray(json);
                for (int i = 0; i < arr.length(); i++) favs.add(Station.fromJson(arr.getJSONObject(i)));
            }
        } catch (Exception ignored) { /* битые данные пропускаем */ }
    }

    private void saveFavs() {
        // Rewrites the whole list each time; apply stores it in the background, and any failure is
        // ignored.
        try {
            JSONArray arr = new JSONArray();
            for (Station s : favs) arr.put(s.toJson());
            getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(PREF_FAVS, arr.toString()).apply();
        } catch (Exception ignored) { }
    }

    private boolean isFav(Station s) {
        // Two stations count as the same favourite when their url strings are equal; names are not
        // compared.
        for (Station f : favs) if (f.url.equals(s.url)) return true;
        return false;
    }

    private void toggleFav(Station s) {
        // Removes the first favourite with the same url, or inserts the station at index 0 so the
        // newest favourite is listed first; then persists and refreshes.
        if (isFav(s)) {
            for (int i = 0; i < favs.size(); i++) if (favs.get(i).url.equals(s.url)) { favs.remove(i); break; }
            Toast.makeText(this, "Убрано из избранного", Toast.LENGTH_SHORT).show();
        } else {
            favs.add(0, s);
            Toast.makeText(this, "В избранном", Toast.LENGTH_SHORT).show();
        }
        saveFavs();
        // Redraws the favourite marks in whichever station list is shown.
        stationAdapter.notifyDataSetChanged();
        if (tab == TAB_FAV) { stationAdapter.setData(favs); updateEmpty(favs.isEmpty() ? getString(R.string.empty_fav) : null); }
    }

    // ---------- плеер ----------

    private void bindPlayer() {
        pPlay.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { sendAction(RadioService.ACTION_TOGGLE); }
        });
        pStop.setOnClickListener(new View.OnClickListener() {
            // The bar is hidden right away instead of waiting for the service to report ST_IDLE.
            @Override public void onClick(View v) { sendAction(RadioService.ACTION_STOP); playerBar.setVisibility(View.GONE); }
        });
    }

    private void playStation(Station s) {
        // Updates the bar before the service replies: title, connecting status and pause icon are
        // set at once, and later state callbacks overwrite them.
        Intent i = new Intent(this, RadioService.class);
        i.setAction(RadioService.ACTION_PLAY_URL);
        i.putExtra(RadioService.EXTRA_URL, s.url);
        i.putExtra(RadioService.EXTRA_TITLE, s.name);
        startSvc(i);
        playerTitle.setText(s.name);
        playerStatus.setText("Подключаюсь…");
        playerBar.setVisibility(View.VISIBLE);
        pPlay.setImageResource(R.drawable.ic_pause);
        hideKeyboard();
    }

    private void sendAction(String action) { Intent i = new Intent(this, RadioService.class); i.setAction(action); startSvc(i); }

    private void startSvc(Intent i) {
        try {
            // From API 26 the service is started as a foreground service; any throwable is shown
            // as a long toast with its class name instead of ending the screen.
            if (Build.VERSION.SDK_INT >= 26) startForegroundService(i); else startService(i);
        } catch (Throwable t) { Toast.makeText(this, "Плеер не запустился: " + t.getClass().getSimpleName(), Toast.LENGTH_LONG).show(); }
    }

    @Override public void onRadioState(final int state, final int stationIndex, final int elapsed) {
        // Rendering is posted through the main-thread handler so views are only touched there.
        ui.post(new Runnable() { @Override public void run() { renderState(state, elapsed); } });
    }

    // Состояния плеера: 0 — стоп, 1 — подключение, 2 — эфир, 3 — пауза,
    // 4 — переподключение, 5 — нет сети, 6 — ошибка.
    private void renderState(int state, int elapsedSec) {
        // Idle hides the bar and skips the rest, so title and status keep their last values until
        // the next non-idle state.
        if (state == RadioService.ST_IDLE) { playerBar.setVisibility(View.GONE); return; }
        playerBar.setVisibility(View.VISIBLE);
        playerTitle.setText(RadioService.titleNow());
        playerStatus.setText(statusText(state, elapsedSec));
        // Connecting and reconnecting count as playing, so the button shows pause while a
        // connection is under way.
        boolean playing = state == RadioService.ST_PLAYING || state == RadioService.ST_CONNECTING || state == RadioService.ST_RETRY;
        pPlay.setImageResource(playing ? R.drawable.ic_pause : R.drawable.ic_play);
    }

    private String statusText(int state, int elapsedSec) {
        switch (state) {
            case RadioService.ST_CONNECTING: return "Подключаюсь…";
            case RadioService.ST_PLAYING: return "В эфире · " + clock(elapsedSec);
            case RadioService.ST_RETRY: return "Связь прервалась — переподключаюсь…";
            case RadioService.ST_NONET: return "Нет интернета";
            case RadioService.ST_PAUSED: return "Пауза";
            case RadioService.ST_ERROR: {
                String d = RadioService.errorDetail();
                // An empty detail string gives the generic failure text.
                return d.isEmpty() ? "Не удалось подключиться" : "Ошибка: " + d;
            }
            default: return "";
        }
    }

    /**
     * Minutes are not wrapped into hours: 125 s gives 02:05 and 3725 s gives 62:05.
     */
    private String clock(int sec) { int m = sec / 60, s = sec % 60; return (m < 10 ? "0" + m : "" + m) + ":" + (s < 10 ? "0" + s : "" + s); }

    @Override protected void onResume() {
        super.onResume();
        // After showFatal there is no player bar to draw on.
        if (playerBar == null) return;
        RadioService.setListener(this);
        // Elapsed time is passed as zero, so a playing stream shows 00:00 until the next callback
        // brings the real value.
        renderState(RadioService.stateNow(), 0);
    }

    @Override protected void onDestroy() {
        // Unregistering first stops callbacks from posting to this activity; clearing the handler
        // drops pending search and result posts, and shutdownNow tries to interrupt running loads.
        RadioService.setListener(null);
        ui.removeCallbacksAndMessages(null);
        pool.shutdownNow();
        super.onDestroy();
    }

    private void requestNotifPermission() {
        // Notification permission is requested at runtime only from API 33 and only when not yet
        // granted, once per build of the screen.
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(
                this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 11);
        }
    }
}
