/*
 * Drives the unlock screen, reached by the launch screen's buy button, against the billing stub.
 * With an empty store the purchase ends cancelled, and a purchase in the store is bought and
 * stored. The screen's own inventory query checks a stored activation, and a failed setup is
 * reported as unsupported.
 */
package com.nordenex.rubblemaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.nordenex.rubblemaker.util.IabHelper;
import com.nordenex.rubblemaker.util.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UnlockActivityTest extends AppTestBase {

    private static UnlockActivity open() {
        return clickAndStart(launch(), R.id.launch_buy, UnlockActivity.class);
    }

    private static String info(UnlockActivity unlock) {
        return ((TextView) unlock.findViewById(R.id.unlock_info)).getText().toString();
    }

    private static String alert() {
        // The message of the latest AlertDialog the app built.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void buyingUnpaidIsCancelled() {
        UnlockActivity unlock = open();
        assertEquals(unlock.getString(R.string.unlock_info), info(unlock));
        assertTrue(shown(unlock, R.id.unlock_buy_now));
        assertFalse(shown(unlock, R.id.unlock_loading));

        // The stub store is empty, so the flow ends cancelled: nothing is stored and the buy
        // button stays.
        unlock.findViewById(R.id.unlock_buy_now).performClick();
        assertEquals("Purchase has been cancelled.", alert());
        assertFalse(stored().contains("full_version"));
        assertTrue(shown(unlock, R.id.unlock_buy_now));

        unlock.findViewById(R.id.unlock_back).performClick();
        assertTrue(unlock.isFinishing());
    }

    @Test
    public void boughtPurchaseIsStoredAndAcceptedByTheLaunchScreen() {
        UnlockActivity unlock = open();
        // Added only after the screen opened, so the launch screen never saw it and only the buy
        // flow stores it. A later launch accepts what the flow stored.
        IabHelper.putPurchase(new Purchase("rm_full_version", "order-7", 1700000000000L));
        unlock.findViewById(R.id.unlock_buy_now).performClick();

        assertEquals(unlock.getString(R.string.unlock_thanks), info(unlock));
        assertFalse(shown(unlock, R.id.unlock_buy_now));
        assertTrue(stored().getBoolean("full_version", false));
        assertFalse(stored().getString("full_version_chk", "").isEmpty());
        assertEquals("order-7", stored().getString("order_id", ""));
        assertEquals(1700000000000L, stored().getLong("order_time", -1));

        assertEquals(R.drawable.launch_full_version, imageOf(launch(), R.id.launch_buy));
        assertTrue(stored().getBoolean("full_version", false));
    }

    @Test
    public void inventoryQueryChecksTheStoredActivation() {
        IabHelper.putPurchase(new Purchase("rm_full_version", "order-7", 1700000000000L));
        UnlockActivity unlock = open(); // the launch screen stores the activation
        assertEquals(unlock.getString(R.string.unlock_thanks), info(unlock));

        stored().edit().putString("full_version_chk", "forged").commit();
        // freshStart empties the stub store, so the purchase is put back. The screen is built
        // directly, so only its own query judges the forged check.
        freshStart();
        IabHelper.putPurchase(new Purchase("rm_full_version", "order-7", 1700000000000L));
        unlock = Robolectric.buildActivity(UnlockActivity.class).setup().get();
        assertEquals(unlock.getString(R.string.unlock_info), info(unlock));
        // The default true lets this pass only if full_version is stored as false, not if it is
        // removed.
        assertFalse(stored().getBoolean("full_version", true));
    }

    @Test
    public void failedSetupSaysNotSupported() {
        // Only setup fails; the screen shows the unsupported text and hides the buy button.
        IabHelper.setFailures(true, false);
        UnlockActivity unlock = open();
        assertEquals(unlock.getString(R.string.unlock_not_supported), info(unlock));
        assertFalse(shown(unlock, R.id.unlock_buy_now));
    }
}
