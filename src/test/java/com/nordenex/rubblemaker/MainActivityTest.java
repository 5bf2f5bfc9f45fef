/*
 * Checks the launch screen: the buy button's image and clickability, the screen each button
 * starts, and the play button's stored map. It also checks how a stored full-version activation is
 * kept, revoked or dropped when the billing stub holds a purchase, holds none or fails its
 * inventory query. Purchases go into the stub before launch because the screen reads them while
 * starting.
 */
package com.nordenex.rubblemaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;

import com.nordenex.rubblemaker.util.IabHelper;
import com.nordenex.rubblemaker.util.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {

    @Test
    public void launcherShowsBuyButtonWhenUnpaid() {
        MainActivity main = launch();
        assertTrue(shown(main, R.id.launch_buy));
        assertTrue(main.findViewById(R.id.launch_buy).isClickable());
        assertEquals(R.drawable.selector_launch_buy, imageOf(main, R.id.launch_buy));
        assertFalse(shown(main, R.id.main_loading));
    }

    @Test
    public void eachButtonStartsItsScreen() {
        // Play stores the highest unlocked map as the current one, here 5, asks for no random map
        // and shows the loading view.
        stored().edit().putInt("max_unlocked_map", 5).commit();
        MainActivity main = launch();

        Intent play = click(main, R.id.launch_play, GameActivity.class);
        assertFalse(play.getBooleanExtra("PLAY_RANDOM_MAP", true));
        assertEquals(5, stored().getInt("current_map", -1));
        assertTrue(shown(main, R.id.main_loading));

        click(main, R.id.launch_select, SelectActivity.class);
        click(main, R.id.launch_help, HowToActivity.class);
        click(main, R.id.launch_buy, UnlockActivity.class);
    }

    @Test
    public void playStartsRandomCityOnceRandomMapsAreEnabled() {
        stored().edit().putBoolean("random_maps_enabled", true).commit();
        Intent play = click(launch(), R.id.launch_play, GameActivity.class);
        assertTrue(play.getBooleanExtra("PLAY_RANDOM_MAP", false));
    }

    @Test
    public void purchaseInTheStoreIsStoredAndShown() {
        // The screen stores what it finds: a non-empty check string plus the order's id and time.
        // It then shows the full-version image on a button that no longer takes clicks.
        IabHelper.putPurchase(new Purchase("rm_full_version", "order-1", 1700000000000L));
        MainActivity main = launch();

        SharedPreferences prefs = stored();
        assertTrue(prefs.getBoolean("full_version", false));
        assertFalse(prefs.getString("full_version_chk", "").isEmpty());
        assertEquals("order-1", prefs.getString("order_id", ""));
        assertEquals(1700000000000L, prefs.getLong("order_time", -1));
        assertEquals(R.drawable.launch_full_version, imageOf(main, R.id.launch_buy));
        assertFalse(main.findViewById(R.id.launch_buy).isClickable());
    }

    @Test
    public void storedActivationThatDoesNotMatchIsRevoked() {
        IabHelper.putPurchase(new Purchase("rm_full_version", "order-1", 1700000000000L));
        // The stored check and order differ from the store's purchase, so both flags go and the
        // unlocked map drops from 120 to 47.
        storeActivation("check-2", "order-2", 1700000000000L);
        stored().edit().putInt("max_unlocked_map", 120).commit();
        MainActivity main = launch();

        assertFalse(stored().contains("full_version"));
        assertFalse(stored().contains("full_version_chk"));
        assertEquals(47, stored().getInt("max_unlocked_map", -1));
        assertEquals(R.drawable.selector_launch_buy, imageOf(main, R.id.launch_buy));
    }

    @Test
    public void storedActivationWithoutPurchaseIsDropped() {
        // With an empty store, a stored activation is dropped even though every value is present.
        storeActivation("check-1", "order-1", 1700000000000L);
        launch();
        assertFalse(stored().contains("full_version"));
    }

    @Test
    public void failedQueryChecksTheStoredActivationLocally() {
        IabHelper.putPurchase(new Purchase("rm_full_version", "order-1", 1700000000000L));
        launch(); // the launch screen stores the activation
        freshStart();
        // From here on the inventory query fails, so only stored values count. The activation
        // stored by the first launch is kept, while a forged check string and a bare full_version
        // flag are both removed. Preferences persist through freshStart.
        IabHelper.setFailures(false, true);
        assertEquals(R.drawable.launch_full_version, imageOf(launch(), R.id.launch_buy));
        assertTrue(stored().getBoolean("full_version", false));

        freshStart();
        IabHelper.setFailures(false, true);
        storeActivation("forged", "order-1", 1700000000000L);
        assertEquals(R.drawable.selector_launch_buy, imageOf(launch(), R.id.launch_buy));
        assertFalse(stored().contains("full_version"));

        freshStart();
        IabHelper.setFailures(false, true);
        stored().edit().putBoolean("full_version", true).commit();
        assertEquals(R.drawable.selector_launch_buy, imageOf(launch(), R.id.launch_buy));
        assertFalse(stored().contains("full_version"));
    }

    private static Intent click(MainActivity main, int buttonId, Class<?> expected) {
        // Unlike clickAndStart, this neither idles nor builds the next screen, so one launch
        // screen serves several clicks.
        main.findViewById(buttonId).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }
}
