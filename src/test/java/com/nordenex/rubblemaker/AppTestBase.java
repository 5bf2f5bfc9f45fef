package com.nordenex.rubblemaker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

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
        setStatic(SndFX.class, "mSoundsLoaded", false);
        setStatic(SndFX.class, "mSoundEnabled", true);
        setStatic(FieldSize.class, "mWidth", -1);
        IabHelper.reset();
    }

    private static void setStatic(Class<?> cls, String name, Object value) {
        try {
            Field f = cls.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** MainActivity as the launcher starts it. */
    protected static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
    }

    /** Clicks a view of the given screen and starts the screen that the click asked for. */
    protected static <T extends Activity> T clickAndStart(Activity from, int viewId, Class<T> expected) {
        from.findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(from).getNextStartedActivity();
        org.junit.Assert.assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    protected static SharedPreferences stored() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("rubblemaker", 0);
    }

    /** The check key that the game computes for a full version purchase. */
    protected static String activationKey(String orderId, long time) {
        return new StringXORer().encode("rm_full_version" + orderId + time, orderId + time);
    }

    protected static void storeActivation(String check, String orderId, long time) {
        stored().edit().putBoolean("full_version", true).putString("full_version_chk", check)
                .putString("order_id", orderId).putLong("order_time", time).commit();
    }

    protected static boolean shown(Activity activity, int viewId) {
        View v = activity.findViewById(viewId);
        return v != null && v.getVisibility() == View.VISIBLE;
    }
}
