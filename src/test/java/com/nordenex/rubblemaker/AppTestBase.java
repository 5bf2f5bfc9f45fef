/*
 * Before each test, writes start values into static fields of Pref, SndFX and FieldSize and
 * empties the billing helper's store. It then gives the screen tests ways to build a screen
 * through its whole start-up, follow a click to the screen it starts and run the main looper. It
 * also touches the board in tile units and reads private fields and the stored preferences.
 */
package com.nordenex.rubblemaker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.nordenex.rubblemaker.util.IabHelper;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Puts the singletons that outlive one test back to a fresh start, and starts screens from it. */
public abstract class AppTestBase {

    @Before
    public void freshStart() {
        setStatic(Pref.class, "mSharedPreferences", null);
        setStatic(Pref.class, "mEdit", null);
        setStatic(Pref.class, "mMap", new HashMap<String, Object>());
        setStatic(SndFX.class, "mPref", null);
        // Field.set unboxes the autoboxed false, true and -1, so these also suit primitive boolean
        // and int fields.
        setStatic(SndFX.class, "mSoundsLoaded", false);
        setStatic(SndFX.class, "mSoundEnabled", true);
        setStatic(FieldSize.class, "mWidth", -1);
        IabHelper.reset();
    }

    /**
     * Reflection failures become an AssertionError, so a renamed field fails the test at once and
     * no caller needs a throws clause. The null owner limits this to static fields.
     */
    private static void setStatic(Class<?> cls, String name, Object value) {
        try {
            field(cls, name).set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A private field of the program's own classes: owner is null for a static one. */
    protected static Object read(Class<?> cls, Object owner, String name) {
        try {
            return field(cls, name).get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * getDeclaredField sees only fields that cls itself declares, not inherited ones, so callers
     * must name the declaring class. setAccessible opens private fields.
     */
    private static Field field(Class<?> cls, String name) throws NoSuchFieldException {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** MainActivity as the launcher starts it. */
    protected static MainActivity launch() {
        // setup() takes the activity through create, start, postCreate, resume and visible, so its
        // views exist and onResume has run.
        return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
    }

    /** Runs what the main looper has due now. */
    protected static void idle() {
        // Only tasks due at the current clock run; delayed ones wait for an idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks a view of the given screen and starts the screen that the click asked for. */
    protected static <T extends Activity> T clickAndStart(Activity from, int viewId, Class<T> expected) {
        // The idle lets work posted by the click run first. getNextStartedActivity takes the
        // intent off the queue, so each start is seen once; if nothing started it gives null and
        // the next line throws.
        from.findViewById(viewId).performClick();
        idle();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    protected static SharedPreferences stored() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("rubblemaker", 0);
    }

    protected static void storeActivation(String check, String orderId, long time) {
        stored().edit().putBoolean("full_version", true).putString("full_version_chk", check)
                .putString("order_id", orderId).putLong("order_time", time).commit();
    }

    /** Touches the lower square of a board field, where a finger aims at it. */
    protected static void touchField(Activity activity, int action, int field) {
        // Fields count row by row, four to a row, and 0.5 aims at the tile's middle: field 6 gives
        // column 2.5, row 1.5.
        touchAt(activity, action, field % 4 + 0.5f, field / 4 + 0.5f);
    }

    /** Touches the board at a column and row counted in tiles, from its top left corner. */
    protected static void touchAt(Activity activity, int action, float column, float row) {
        FieldSize size = FieldSize.getInstance(activity.getResources().getDisplayMetrics().widthPixels,
                activity.getResources().getDisplayMetrics().heightPixels);
        // Column 0 starts half a tile in from the left and rows start below the offset, so column
        // 4 or row 4 lands exactly on the board's right or bottom edge.
        float x = size.getHalfTile() + column * size.getTile();
        float y = size.getOffset() + size.getHalfTile() + row * size.getTile();
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        // The event goes straight to the game_field view, skipping the activity's dispatch.
        activity.findViewById(R.id.game_field).dispatchTouchEvent(e);
        e.recycle();
    }

    /** The resource that an ImageView of the screen shows. */
    protected static int imageOf(Activity activity, int viewId) {
        // getCreatedFromResId gives the resource the drawable was inflated from, so a selector
        // reports its own id, not the state it draws now.
        return shadowOf(((ImageView) activity.findViewById(viewId)).getDrawable()).getCreatedFromResId();
    }

    protected static boolean shown(Activity activity, int viewId) {
        View v = activity.findViewById(viewId);
        // A missing view counts as hidden, and INVISIBLE and GONE both give false. A parent's
        // visibility is not checked.
        return v != null && v.getVisibility() == View.VISIBLE;
    }
}
