/*
 * Drives the map selection screen with touches on its 4 by 4 grid. It shows a grid of chapters,
 * then the maps of a chosen chapter, and choosing an open map stores it as current and starts the
 * game. Locked chapters and maps are drawn at about a third of full opacity and ignore taps, and
 * back leaves the map grid before it closes the screen.
 */
package com.nordenex.rubblemaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelectActivityTest extends AppTestBase {

    /**
     * No idle follows, so the tests rely on the screen handling the touch at once.
     */
    private static void tap(SelectActivity select, int field) {
        touchField(select, MotionEvent.ACTION_DOWN, field);
        touchField(select, MotionEvent.ACTION_UP, field);
    }

    private static FieldItemView[] cells(SelectActivity select) {
        return (FieldItemView[]) read(SelectActivity.class, select, "mFieldItem");
    }

    private static String header(SelectActivity select) {
        return ((TextView) select.findViewById(R.id.select_header)).getText().toString();
    }

    @Test
    public void chaptersThenMapsThenGame() {
        // Index 20 is chapter 2, map 5 (16 + 4), so chapters 1 and 2 are open and chapter 3 is
        // dim. In chapter 2, maps 1 to 4 show state 0, map 5 shows state 1 at full opacity, and
        // map 6 is dim.
        stored().edit().putInt("max_unlocked_map", 20).commit();
        SelectActivity select = clickAndStart(launch(), R.id.launch_select, SelectActivity.class);
        assertEquals("Chapters", header(select));
        FieldItemView[] cells = cells(select);
        assertEquals(1.0f, cells[1].getAlpha(), 0.01f);
        assertEquals(0.33f, cells[2].getAlpha(), 0.01f);

        tap(select, 2); // chapter 3 is locked
        assertEquals("Chapters", header(select));
        tap(select, 1);
        assertEquals("Chapter 2 maps", header(select));
        assertEquals(0, cells[3].getState()); // maps 1 to 4 are done
        assertEquals(1, cells[4].getState()); // map 5 is the next one
        assertEquals(1.0f, cells[4].getAlpha(), 0.01f);
        assertEquals(0.33f, cells[5].getAlpha(), 0.01f);

        // Map 6 is locked, so nothing starts. Map 3 of chapter 2 is stored as index 18 (16 + 2),
        // and the game starts with the loading view shown.
        tap(select, 5);
        assertNull(shadowOf(select).getNextStartedActivity());
        tap(select, 2);
        assertEquals(18, stored().getInt("current_map", -1));
        assertEquals(GameActivity.class.getName(),
                shadowOf(select).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shown(select, R.id.select_loading));
    }

    @Test
    public void touchesOnTheGridsRightAndBottomEdgesChooseNoMap() {
        stored().edit().putBoolean("random_maps_enabled", true).commit();
        SelectActivity select = clickAndStart(launch(), R.id.launch_select, SelectActivity.class);
        // Opens chapter 1 first, so an edge touch taken for a cell would start a map.
        tap(select, 0);
        touchAt(select, MotionEvent.ACTION_DOWN, 4, 0.5f); // right edge of the first row
        touchAt(select, MotionEvent.ACTION_UP, 4, 0.5f);
        touchAt(select, MotionEvent.ACTION_DOWN, 0.5f, 4); // bottom edge of the first column
        touchAt(select, MotionEvent.ACTION_UP, 0.5f, 4);
        assertNull(shadowOf(select).getNextStartedActivity());
        assertEquals("Chapter 1 maps", header(select));
    }

    @Test
    public void backGoesFromMapsToChaptersThenCloses() {
        SelectActivity select = clickAndStart(launch(), R.id.launch_select, SelectActivity.class);
        tap(select, 0);
        assertEquals("Chapter 1 maps", header(select));
        // Back from the maps returns to the chapters without finishing; only a second back
        // finishes.
        select.findViewById(R.id.select_back).performClick();
        assertEquals("Chapters", header(select));
        assertFalse(select.isFinishing());
        select.findViewById(R.id.select_back).performClick();
        assertTrue(select.isFinishing());
    }
}
