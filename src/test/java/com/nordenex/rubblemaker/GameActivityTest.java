/*
 * Plays the game screen through real touches on the board and clicks on its buttons. It checks
 * field states read from the private mFieldItem views, the dialog in the slide layout and the
 * values stored in preferences. A hit waits out the dust cloud and its background task, so any
 * result dialog is up before a check. Maps go by zero-based index, shown one-based with sixteen to
 * a chapter: index 47 reads "Chapter 3, map 16".
 */
package com.nordenex.rubblemaker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.AnimationDrawable;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordenex.rubblemaker.util.IabHelper;
import com.nordenex.rubblemaker.util.Purchase;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest extends AppTestBase {

    /** The game as the play button of the launch screen starts it. */
    private static GameActivity play() {
        // Every game comes through the launch screen, so what its play button stores decides the
        // map.
        return clickAndStart(launch(), R.id.launch_play, GameActivity.class);
    }

    /** Aims at a field and lifts the finger, then waits for the dust cloud and any result. */
    private static void hit(GameActivity game, int field) {
        touchField(game, MotionEvent.ACTION_DOWN, field);
        touchField(game, MotionEvent.ACTION_UP, field);
        // 500 ms of looper time lets the dust cloud's timed steps run. get then waits for the
        // task's background work, if a task was started, and fails after 5 seconds. The last idle
        // runs what the task posted back to the main thread, such as a result dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) read(GameActivity.class, game, "mDustCloudTask");
        if (task != null) {
            try {
                task.get(5, TimeUnit.SECONDS);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }

    private static void win(GameActivity game, int map) {
        // Hits every field that MapData lists for the map, in order; the tests rely on this
        // finishing the map.
        for (int field : MapData.MAP[map]) {
            hit(game, field);
        }
    }

    private static FieldItemView[] fields(GameActivity game) {
        return (FieldItemView[]) read(GameActivity.class, game, "mFieldItem");
    }

    private static int[] states(GameActivity game) {
        FieldItemView[] items = fields(game);
        int[] s = new int[items.length];
        for (int i = 0; i < items.length; i++) {
            s[i] = items[i].getState();
        }
        return s;
    }

    /** The root id of the dialog shown in the slide dialog layout, or -1. */
    private static int dialog(GameActivity game) {
        ViewGroup slide = game.findViewById(R.id.slide_dialog_layout);
        // Only the first child is looked at, and a GONE layout counts as no dialog even while it
        // still holds one.
        return slide.getVisibility() == View.GONE || slide.getChildCount() == 0 ? -1 : slide.getChildAt(0).getId();
    }

    private static void click(GameActivity game, int viewId) {
        game.findViewById(viewId).performClick();
        idle();
    }

    private static String text(GameActivity game, int viewId) {
        return ((TextView) game.findViewById(viewId)).getText().toString();
    }

    @Test
    public void mapTitleSlidesInAndOut() {
        // With frames paused, the slide animation moves only as stepFrames runs frames: after 200
        // ms the title is in, after 3000 ms more it is out.
        ShadowChoreographer.setPaused(true);
        GameActivity game = play();
        stepFrames(200);
        assertEquals("Chapter 1, map 1", text(game, R.id.map_info_title));
        assertTrue(shown(game, R.id.map_info_layout));
        stepFrames(3000);
        assertFalse(shown(game, R.id.map_info_layout));
    }

    /** Runs the frames of a paused Choreographer for the given time. */
    private static void stepFrames(long millis) {
        Duration frame = ShadowChoreographer.getFrameDelay();
        // Runs whole frames until the time is reached, so it may overrun by up to a frame: with a
        // 16 ms delay, 200 ms takes 13 frames, 208 ms.
        for (long t = 0; t < millis; t += frame.toMillis()) {
            shadowOf(Looper.getMainLooper()).idleFor(frame);
        }
    }

    @Test
    public void aimingAnimatesFieldsInRangeAndLiftingHitsThem() {
        GameActivity game = play();
        SoundPool pool = (SoundPool) read(SndFX.class, null, "mSoundPool");
        // Marks the aim sound loaded in the shadow SoundPool so that playing it is recorded.
        shadowOf(pool).notifyResourceLoaded(R.raw.b1, true);
        FieldItemView[] items = fields(game);

        touchField(game, MotionEvent.ACTION_DOWN, 1);
        idle();
        ImageView target = (ImageView) read(GameActivity.class, game, "mTarget");
        assertEquals(View.VISIBLE, target.getVisibility());
        // Aiming at field 1, in the top row, animates it, its neighbours 0 and 2 and the three
        // fields below, 4 to 6. No row lies above it.
        for (int i = 0; i < 16; i++) {
            boolean inRange = i == 0 || i == 1 || i == 2 || i == 4 || i == 5 || i == 6;
            assertEquals("field " + i, inRange, ((AnimationDrawable) items[i].getDrawable()).isRunning());
        }
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.b1));

        touchField(game, MotionEvent.ACTION_UP, 1);
        idle();
        ImageView dust = (ImageView) read(GameActivity.class, game, "mDustCloud");
        assertEquals(View.VISIBLE, dust.getVisibility());
        assertEquals(View.GONE, target.getVisibility());
        // After the hit, all six fields in range stand at 0, and only 10, 11, 14 and 15 keep a
        // building.
        assertArrayEquals(new int[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 1, 1}, states(game));
        assertEquals(R.drawable.progress21, imageOf(game, R.id.movecount));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.GONE, dust.getVisibility());
    }

    @Test
    public void touchesOnTheBoardsRightAndBottomEdgesHitNothing() {
        GameActivity game = play();
        int[] start = states(game);
        touchAt(game, MotionEvent.ACTION_DOWN, 0.5f, 4); // bottom edge of the first column
        touchAt(game, MotionEvent.ACTION_UP, 0.5f, 4);
        touchAt(game, MotionEvent.ACTION_DOWN, 4, 0.5f); // right edge of the first row
        touchAt(game, MotionEvent.ACTION_UP, 4, 0.5f);
        idle();
        // Neither edge touch changed a field or recorded a hit, as the hidden undo button shows.
        assertArrayEquals(start, states(game));
        assertFalse(shown(game, R.id.op_undo));
    }

    @Test
    public void winningMapZeroAdvancesAndNextLoadsMapOne() {
        GameActivity game = play();
        // Hits on 1 and 15 clear map 0, and no dialog is up after the first. The win stores index
        // 1 as both current and highest unlocked map, which the next button loads as "map 2".
        hit(game, 1);
        assertEquals(-1, dialog(game));
        hit(game, 15);
        assertEquals(R.id.layout_congratulations, dialog(game));
        assertEquals(1, stored().getInt("current_map", -1));
        assertEquals(1, stored().getInt("max_unlocked_map", -1));

        click(game, R.id.congrats_next);
        assertEquals("Chapter 1, map 2", text(game, R.id.map_info_title));
        assertEquals(-1, dialog(game));
    }

    @Test
    public void losingOffersUndoLastAndTryAgain() {
        GameActivity game = play();
        int[] start = states(game);
        hit(game, 1);
        // afterFirst is what undo last must restore. Try again must restore the start and keep
        // current_map at 0.
        int[] afterFirst = states(game);

        hit(game, 3); // no building stands on field 3
        assertEquals(R.id.layout_game_over, dialog(game));
        click(game, R.id.game_over_undo_last);
        assertArrayEquals(afterFirst, states(game));
        assertEquals(-1, dialog(game));

        hit(game, 1); // fields already flat would go below 0
        assertEquals(R.id.layout_game_over, dialog(game));
        click(game, R.id.game_over_try_again);
        assertArrayEquals(start, states(game));
        assertFalse(shown(game, R.id.op_undo));
        assertEquals(0, stored().getInt("current_map", -1));
    }

    @Test
    public void undoButtonAndBackKeyRevertTheLastHit() {
        GameActivity game = play();
        int[] start = states(game);
        assertFalse(shown(game, R.id.op_undo));
        // The undo button shows only once a hit can be undone.
        hit(game, 1);
        assertTrue(shown(game, R.id.op_undo));
        click(game, R.id.op_undo);
        assertArrayEquals(start, states(game));
        assertFalse(shown(game, R.id.op_undo));

        hit(game, 15);
        // With one hit behind it, back undoes the hit instead of leaving.
        game.onBackPressed();
        assertArrayEquals(start, states(game));
        assertFalse(game.isFinishing());

        hit(game, 1);
        int[] afterOne = states(game);
        hit(game, 3);
        game.onBackPressed(); // the game over dialog can't be closed: back undoes the losing hit
        idle();
        assertEquals(-1, dialog(game));
        assertArrayEquals(afterOne, states(game));

        click(game, R.id.op_menu);
        game.onBackPressed(); // the menu closes first
        idle();
        assertEquals(-1, dialog(game));
        // This back undoes the hit on field 1, so the next back finds nothing to undo.
        game.onBackPressed();
        game.onBackPressed(); // nothing left to undo: back leaves
        assertTrue(game.isFinishing());
    }

    @Test
    public void optionsMenuTogglesSoundAndOpensScreens() {
        // Gives every media source a 1000 ms length and no preparation delay. The shadow
        // MediaPlayer needs such info to accept a source, so the music can play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        GameActivity game = play();
        Music music = (Music) read(GameActivity.class, game, "mMusic");
        assertTrue(music.isPlaying());

        click(game, R.id.op_menu);
        assertEquals(R.id.layout_menu_options, dialog(game));
        assertTrue(shown(game, R.id.menu_unlock_all));
        assertEquals(game.getString(R.string.menu_sound_on), text(game, R.id.menu_sound_toggle));
        // Sound off stores sounds_enabled false and stops the music; a second click stores true
        // and starts it again.
        click(game, R.id.menu_sound_toggle);
        assertFalse(stored().getBoolean("sounds_enabled", true));
        assertEquals(game.getString(R.string.menu_sound_off), text(game, R.id.menu_sound_toggle));
        assertFalse(music.isPlaying());
        click(game, R.id.menu_sound_toggle);
        assertTrue(stored().getBoolean("sounds_enabled", false));
        assertTrue(music.isPlaying());

        touchField(game, MotionEvent.ACTION_DOWN, 5); // a touch on the board closes the menu
        idle();
        assertEquals(-1, dialog(game));

        // Each pair holds a menu item and the index of the screen it must start. The menu is
        // opened anew each time because choosing an item closes it.
        int[][] items = {
                {R.id.menu_select_map, 0}, {R.id.menu_how_to_play, 1}, {R.id.menu_unlock_all, 2}};
        Class<?>[] screens = {SelectActivity.class, HowToActivity.class, UnlockActivity.class};
        for (int[] item : items) {
            click(game, R.id.op_menu);
            click(game, item[0]);
            assertEquals(screens[item[1]].getName(),
                    shadowOf(game).getNextStartedActivity().getComponent().getClassName());
            assertEquals(-1, dialog(game));
        }
    }

    @Test
    public void randomMapsStayLockedUntilEnabled() {
        GameActivity game = play();
        click(game, R.id.op_menu);
        // With random maps locked, the dialog shows only the locked text and hides both rows of
        // choices.
        click(game, R.id.menu_random_map);
        assertEquals(R.id.layout_random_map, dialog(game));
        assertEquals(game.getString(R.string.random_map_locked_info), text(game, R.id.dialog_message));
        assertFalse(shown(game, R.id.random_row_1));
        assertFalse(shown(game, R.id.random_row_2));

        // Starts over within the test, since @Before ran only once, so the new game reads the
        // enabled flag afresh. The play button then opens a random city with 7, and choosing 5
        // loads one with 5.
        freshStart();
        stored().edit().putBoolean("random_maps_enabled", true).commit();
        game = play();
        assertEquals("Random city (x7)", text(game, R.id.map_info_title));
        click(game, R.id.op_menu);
        click(game, R.id.menu_random_map);
        assertEquals(game.getString(R.string.random_map_text), text(game, R.id.dialog_message));
        assertTrue(shown(game, R.id.random_row_2));
        click(game, R.id.random_map_5);
        assertEquals("Random city (x5)", text(game, R.id.map_info_title));
        assertEquals(R.drawable.progress50, imageOf(game, R.id.movecount));
        assertEquals(-1, dialog(game));
    }

    @Test
    public void demoEndsAtMap47() {
        // Without the full version, a stored 100 still opens index 47. Winning it keeps both
        // stored values at 47, and its button opens the unlock screen.
        stored().edit().putInt("max_unlocked_map", 100).commit();
        GameActivity game = play();
        assertEquals("Chapter 3, map 16", text(game, R.id.map_info_title));
        win(game, 47);
        assertEquals(R.id.layout_end_of_demo, dialog(game));
        assertEquals(47, stored().getInt("current_map", -1));
        assertEquals(47, stored().getInt("max_unlocked_map", -1));
        click(game, R.id.end_of_demo);
        assertEquals(UnlockActivity.class.getName(),
                shadowOf(game).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fullVersionFinishesMap191AndEnablesRandomMaps() {
        // The store's purchase lets the launch screen activate the full version, so index 191,
        // "Chapter 12, map 16", opens and the menu hides its unlock item.
        IabHelper.putPurchase(new Purchase("rm_full_version", "order-1", 1700000000000L));
        stored().edit().putInt("max_unlocked_map", 191).commit();
        GameActivity game = play();
        assertEquals("Chapter 12, map 16", text(game, R.id.map_info_title));
        click(game, R.id.op_menu);
        assertFalse(shown(game, R.id.menu_unlock_all));
        click(game, R.id.op_menu);

        win(game, 191);
        // Winning map 191 shows the final congratulations and enables random maps, while
        // current_map stays 191.
        assertEquals(R.id.layout_congratulations_final, dialog(game));
        assertTrue(stored().getBoolean("random_maps_enabled", false));
        assertEquals(191, stored().getInt("current_map", -1));
    }
}
