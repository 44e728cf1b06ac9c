/*
 * Checks UiLayout.forWindow against the 400 dp height and 280 dp width lines, and sameAs.
 */
package org.peldetec.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UiLayoutTest {
    @Test public void layoutFollowsWindowAndTextSize() {
        // A phone in portrait at density 2: 360 x 600 dp.
        UiLayout ordinary = UiLayout.forWindow(720, 1200, 2f, 2f);
        assertEquals(4, ordinary.paddingDp); assertEquals(4, ordinary.chatPaddingDp);
        assertEquals(2, ordinary.gapDp); assertEquals(2, ordinary.inputLines);
        assertTrue(ordinary.showStatus); assertFalse(ordinary.stackedComposer);

        // 1200 x 600 px is 600 x 300 dp: short but wide.
        UiLayout short_ = UiLayout.forWindow(1200, 600, 2f, 2f);
        assertFalse(short_.showStatus); assertEquals(1, short_.inputLines);
        assertTrue(short_.paddingDp < 4 && short_.chatPaddingDp < 4 && short_.gapDp < 2);
        assertFalse(short_.stackedComposer);

        // 500 / 2 = 250 dp, under 280.
        assertTrue(UiLayout.forWindow(500, 1200, 2f, 2f).stackedComposer);
        // Font scale 2.6 / 2 = 1.3, and 360 / 1.3 is about 277 dp, under 280; 600 dp high still
        // shows the status.
        UiLayout largeText = UiLayout.forWindow(720, 1200, 2f, 2.6f);
        assertTrue(largeText.stackedComposer && largeText.showStatus);

        // 650 dp high lands in the same policy, so the layouts compare equal.
        assertTrue(ordinary.sameAs(UiLayout.forWindow(720, 1300, 2f, 2f)));
        assertFalse(ordinary.sameAs(largeText));
        assertFalse(ordinary.sameAs(null));
    }
}
