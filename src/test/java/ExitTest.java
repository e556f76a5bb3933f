/*
 * Checks that choosing the fifth main-menu item, four DOWN presses below the top, stops the game
 * loop and clears the MIDlet instance.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ExitTest {

    @Test
    public void exitStopsTheLoopAndEndsTheMidlet() {
        HeadlessPhone.start();
        for (int i = 0; i < 4; i++) {
            HeadlessPhone.press(HeadlessPhone.DOWN);
        }
        HeadlessPhone.press(HeadlessPhone.FIRE);
        assertFalse(MainCanvas.running);
        assertNull(MIDAct.instance);
    }
}
