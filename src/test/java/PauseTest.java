/*
 * Opens the in-game pause menu of a new level one and checks two of its items. Turning the sound
 * off is written to the "MusicType" record store on resume and kept into the next level. Ending
 * the game tears the level down and goes back to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** 游戏中的暂停菜单：任务提示 / 声音 / 帮助 / 结束 */
public class PauseTest {

    @BeforeClass
    public static void start() {
        HeadlessPhone.start();
    }

    @Test
    public void soundOffIsStoredOnResumeAndTheNextLevelPlaysNoMusic() throws Exception {
        HeadlessPhone.newGame();
        // hideNotify pauses the level as when the phone takes the screen away: screenState becomes
        // 5 and the music stops.
        HeadlessPhone.canvas.hideNotify();
        assertEquals(5, MainCanvas.screenState);
        assertFalse(GameUtil.musicPlaying);
        while (MainCanvas.menuCursor != 1) {
            HeadlessPhone.press(HeadlessPhone.DOWN);
        }
        // Key 5 on item 1 switches the sound off.
        HeadlessPhone.press(HeadlessPhone.KEY_5);
        assertFalse(GameUtil.musicOn);
        // Resuming writes the setting: afterwards, record 1 of "MusicType" holds "N".
        HeadlessPhone.press(HeadlessPhone.RIGHT_SOFT);
        assertEquals(4, MainCanvas.screenState);
        RecordStore store = RecordStore.openRecordStore("MusicType", false);
        assertEquals("N", new String(store.getRecord(1)));
        store.closeRecordStore();
        assertFalse(GameUtil.musicPlaying);

        // Setting levelCleared lets the game load level 2 by itself, where musicOn must still be
        // false.
        MainCanvas.levelCleared = true;
        HeadlessPhone.waitForLevel(2);
        assertFalse(GameUtil.musicOn);
        assertFalse(GameUtil.musicPlaying);
    }

    @Test
    public void endReturnsToTheMainMenu() {
        HeadlessPhone.newGame();
        HeadlessPhone.press(HeadlessPhone.LEFT_SOFT);
        assertEquals(5, MainCanvas.screenState);
        while (MainCanvas.menuCursor != 3) {
            HeadlessPhone.press(HeadlessPhone.UP);
        }
        HeadlessPhone.press(HeadlessPhone.FIRE);
        HeadlessPhone.waitFor("the main menu loads", () -> MainCanvas.stage != null && !MainCanvas.loading, 20000);
        assertEquals(2, MainCanvas.screenState);
        assertEquals(3, GameMenu.screen);
        assertNull(MainCanvas.player);
        assertNull(MainCanvas.heroes);
        assertNotNull(MainCanvas.stage);
    }
}
