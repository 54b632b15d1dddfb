package ru.dormelin.app;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class FavouritesTest extends StandInTest {

    private void heart(int row) { row(row).findViewById(R.id.rowAction).performClick(); }

    @Test public void heartKeepsFavouritesNewestFirst() {
        start();
        heart(0);
        assertEquals("В избранном", ShadowToast.getTextOfLatestToast());
        assertEquals("♥", text(row(0), R.id.rowAction));
        heart(1);
        a.findViewById(R.id.tabFav).performClick();
        assertEquals(Arrays.asList("Berlin Jazz Lounge", "Европа Хиты"), titles());
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(R.id.tabFav).performClick();
        assertEquals(Arrays.asList("Berlin Jazz Lounge", "Европа Хиты"), titles());
        heart(0);
        assertEquals("Убрано из избранного", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Европа Хиты"), titles());
        heart(0);
        assertEquals(a.getString(R.string.empty_fav), empty());
        assertEquals("[]", a.getSharedPreferences("radio360", Context.MODE_PRIVATE).getString("favs", null));
    }
}
