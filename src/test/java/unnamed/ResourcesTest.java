/*
 * Checks the static key state in Resources: raw key codes mapped to logical keys, reads that
 * consume a press or leave it, the fire and confirm keys, and taps pressed and released within one
 * frame. The state is static, so keys and releases are cleared before every test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ResourcesTest {

    @BeforeClass
    public static void device() {
        TestDevice.init();
    }

    @Before
    public void reset() {
        Resources.clearKeys();
        Resources.clearReleased();
    }

    @Test
    public void rawKeyCodesMapToLogicalKeys() {
        // Pairs of raw code and logical key; an arrow code and a digit share a key, so -1 and 50
        // both give 0. A read with true consumes the press, so anyKeyPressed then being false
        // shows each code set only that key.
        int[][] codeToKey = {{-1, 0}, {50, 0}, {-2, 1}, {56, 1}, {-3, 2}, {52, 2}, {-4, 3}, {54, 3}, {-5, 4}, {53, 4},
            {-6, 9}, {-7, 10}, {48, 11}, {49, 12}, {51, 14}, {55, 18}, {57, 20}, {35, 21}, {42, 22}};
        for (int i = 0; i < codeToKey.length; i++) {
            Resources.keyPressed(codeToKey[i][0]);
            assertTrue("code " + codeToKey[i][0], Resources.isKeyPressed(codeToKey[i][1], true));
            assertFalse("code " + codeToKey[i][0] + " sets one key only", Resources.anyKeyPressed());
        }
    }

    @Test
    public void aPressIsConsumedOnceReadWithTrue() {
        Resources.keyPressed(-1);
        // A read with false leaves the press in place, and isUpPressed then consumes it.
        assertTrue(Resources.isKeyPressed(0, false));
        assertTrue(Resources.isUpPressed());
        assertFalse(Resources.isUpPressed());
        assertFalse(Resources.anyKeyPressed());
    }

    @Test
    public void fireIsNotTheLeftSoftKeyButConfirmIsEither() {
        // The left soft key (-6) is not fire, yet it confirms; fire (-5) confirms as well, and
        // each confirm read consumes it.
        Resources.keyPressed(-6);
        assertFalse(Resources.isFirePressed(true));
        assertTrue(Resources.isConfirmPressed());
        assertFalse(Resources.isConfirmPressed());
        Resources.keyPressed(-5);
        assertTrue(Resources.isConfirmPressed());
    }

    @Test
    public void aReleasedKeyCountsUntilTheFrameAfter() {
        Resources.keyPressed(-3);
        Resources.keyReleased(-3);
        // Pressed and released before a frame: the press still reads as held until clearReleased;
        // a second press before clearReleased keeps the key held after it.
        Resources.resetKeyHold();
        assertTrue("a tap shorter than a frame still counts", Resources.isKeyPressed(2, false));
        assertTrue(Resources.hasReleasedKey());
        assertEquals(2, Resources.releasedKey);
        Resources.clearReleased(); // the frame has read input
        assertFalse("the key went up: its press no longer counts", Resources.isLeftPressed());
        assertFalse(Resources.hasReleasedKey());
        Resources.keyPressed(-4);
        Resources.keyReleased(-4);
        Resources.resetKeyHold();
        Resources.keyPressed(-4); // down again before the frame
        Resources.clearReleased();
        assertTrue(Resources.isRightPressed());
    }
}
