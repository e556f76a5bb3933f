/*
 * Loads each of the five levels by calling MainCanvas's private startLevel directly, with the game
 * loop stopped. For each level it checks what the call printed and where it put the hero and the
 * first three NPCs. GameUtil.musicType picks the level before each call.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import app.sprite.SpriteBank;
import app.sprite.TileMap;

public class ResourcesTest {

    @Test
    public void everyLevelLoadsWithTheHeroAndFirstNpcsStandingOnTheFloor() throws Exception {
        HeadlessPhone.start();
        // The loop is stopped first, so startLevel runs only on the test thread.
        HeadlessPhone.stopLoop();
        PrintStream out = System.out;
        // One buffer collects the output of every level, so text printed by an earlier level also
        // shows up in the later checks.
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        for (int level = 1; level <= 5; level++) {
            GameUtil.musicType = (byte) level;
            System.setOut(new PrintStream(log, true));
            try {
                HeadlessPhone.call("startLevel");
            } finally {
                // finally restores System.out even when startLevel throws.
                System.setOut(out);
            }
            String printed = log.toString();
            // (?s) lets the dot match line breaks, so a matching word on any printed line fails
            // the test.
            assertFalse("level " + level + ": " + printed, printed.matches("(?s).*(Err|err|Not Found).*"));
            assertEquals(level, GameUtil.musicType);
            assertNotNull(MainCanvas.player.topImage);
            assertNotNull(MainCanvas.player.goImage);
            // 20 rows of 16 pixels: 320.
            assertEquals(20 * 16, TileMap.getMapHeight());
            assertTrue(MainCanvas.effects.getCapacity() > 0);
            assertStandsOnFloor(MainCanvas.player, 0);
            for (int i = 0; i < 3; i++) {
                assertTrue(MainCanvas.heroes.getSpriteTypeId(i) < 20);
                assertStandsOnFloor(MainCanvas.heroes, i);
                // getY2 must equal the feet line computed from y and the body box.
                assertEquals(MainCanvas.heroes.getY(i) + MainCanvas.heroes.getBodyY(i)
                        + MainCanvas.heroes.getBodyHeight(i), MainCanvas.heroes.getY2(i));
            }
        }
    }

    private static void assertStandsOnFloor(SpriteBank sprites, int i) {
        assertFalse(sprites.isFree(i));
        assertEquals(0, sprites.getVariant(i));
        // The feet are the bottom of the body box, y + bodyY + bodyHeight. They must lie from row
        // 10 (160) down to the map's bottom.
        int feet = sprites.getY(i) + sprites.getBodyY(i) + sprites.getBodyHeight(i);
        assertTrue("feet at " + feet, feet >= 10 * 16 && feet < TileMap.getMapHeight());
        // tileAt must return 0 at both the left and the right end of the feet line.
        assertEquals(0, TileMap.tileAt(sprites.getX(i) + sprites.getBodyX(i), feet));
        assertEquals(0, TileMap.tileAt(sprites.getX(i) + sprites.getBodyX(i) + sprites.getBodyWidth(i), feet));
    }
}
