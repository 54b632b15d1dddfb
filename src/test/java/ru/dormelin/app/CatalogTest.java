package ru.dormelin.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CatalogTest extends StandInTest {

    @Test public void startShowsPopularStations() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView catalog = a.findViewById(R.id.tabCatalog), empty = a.findViewById(R.id.empty);
        assertEquals(ContextCompat.getColor(a, R.color.gold), catalog.getCurrentTextColor());
        assertEquals(ContextCompat.getColor(a, R.color.textMuted), ((TextView) a.findViewById(R.id.tabFav)).getCurrentTextColor());
        assertEquals(R.drawable.pill_on, shadowOf(a.findViewById(R.id.chipPopular).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.pill_off, shadowOf(a.findViewById(R.id.chipRu).getBackground()).getCreatedFromResId());
        assertEquals("Загрузка…", empty.getText().toString());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        ListView list = a.findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getCount() > 0);
        assertEquals(View.GONE, empty.getVisibility());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Европа Хиты", ((TextView) row.findViewById(R.id.rowTitle)).getText().toString());
        assertEquals("Россия · MP3 128 · pop, rock", ((TextView) row.findViewById(R.id.rowSub)).getText().toString());
        assertEquals("♡", ((TextView) row.findViewById(R.id.rowAction)).getText().toString());
    }
}
