/*
 * Launches the MIDlet in the headless host and checks the state once the logo ends: at least 80
 * logo frames, a 240×320 canvas, screenState 2 and menu screen 3 with its stage built.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void theMidletStartsInTheHostAndPlaysTheLogoToTheMenu() {
        MainCanvas canvas = HeadlessPhone.start();
        assertTrue(canvas.logoFrame >= 80);
        assertEquals(240, canvas.getWidth());
        assertEquals(320, canvas.getHeight());
        assertEquals(2, MainCanvas.screenState);
        assertEquals(3, GameMenu.screen);
        assertNotNull(MainCanvas.stage);
    }
}
