/*
 * Opens the help screen from the launch screen and checks its layout. The scroll area starts below
 * the title, each help text shows a drawable and stands lower than the one before, and the back
 * button finishes the screen.
 */
package com.nordenex.rubblemaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HowToActivityTest extends AppTestBase {

    @Test
    public void helpTextsStandBelowTheTitleAndBackCloses() {
        HowToActivity howto = clickAndStart(launch(), R.id.launch_help, HowToActivity.class);
        View title = howto.findViewById(R.id.howto_title);
        View scroll = howto.findViewById(R.id.howto_scroll);
        assertTrue(scroll.getTop() >= title.getBottom());

        int[] texts = {R.id.help_aim, R.id.help_dont, R.id.help_how, R.id.help_m1, R.id.help_m2, R.id.help_m3,
                R.id.help_m4, R.id.help_m5};
        // Starting at -1 lets a first text at the very top pass; each next text must start
        // strictly lower.
        int top = -1;
        for (int id : texts) {
            TextView tv = howto.findViewById(id);
            assertTrue(shown(howto, id));
            // Index 0 of getCompoundDrawables is the left drawable.
            assertNotNull(tv.getCompoundDrawables()[0]);
            assertTrue(tv.getTop() > top);
            top = tv.getTop();
        }
        assertEquals(howto.getString(R.string.help_aim_text),
                ((TextView) howto.findViewById(R.id.help_aim)).getText().toString());

        howto.findViewById(R.id.howto_back).performClick();
        assertTrue(howto.isFinishing());
    }
}
