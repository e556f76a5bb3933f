/*
 * Checks both ways out of the story screen, 16. The right soft key goes back to menu screen 3.
 * After key 5 opens the story again, the left soft key starts level one and the stage is released.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class StoryTest {

    @Test
    public void theStoryGoesBackToTheMenuOrStartsLevelOne() {
        HeadlessPhone.start();
        HeadlessPhone.press(HeadlessPhone.FIRE);
        assertEquals(16, GameMenu.screen);
        HeadlessPhone.press(HeadlessPhone.RIGHT_SOFT);
        assertEquals(3, GameMenu.screen);
        HeadlessPhone.press(HeadlessPhone.KEY_5);
        HeadlessPhone.press(HeadlessPhone.LEFT_SOFT);
        HeadlessPhone.waitForLevel(1);
        assertNull(MainCanvas.stage);
        assertEquals(0, MainCanvas.player.getVariant(0));
    }
}
