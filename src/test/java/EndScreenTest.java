/*
 * Drives a game to its end screen through HeadlessPhone and checks what the high-score table in
 * the "diyu" record store holds afterwards. Each test starts a new level one and forces a loss or
 * a win by writing the game's static fields. It then waits for screen 6 and presses keys as a
 * player would. All three tests share one launched MIDlet and one record store, so one test's
 * changes to the table stay for the next.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** 最后一条命用完后的结束画面：破纪录时输入名字存进 "diyu" */
public class EndScreenTest {

    @BeforeClass
    public static void start() {
        HeadlessPhone.start();
    }

    /** 新游戏里带着 score 分丢掉最后一条命，等结束画面 */
    private static void loseTheLastLifeWith(int score) {
        // Zero lives, energy 1 and an NPC that attacks make the next hit the last one, so the game
        // moves to the end screen instead of bringing the hero back.
        HeadlessPhone.newGame();
        GameUtil.unusedCounter = score;
        MainCanvas.player.lives = 0;
        HeadlessPhone.oneNpcBeside(20, false);
        MainCanvas.player.energyBar = 1;
        // Also waits until the menu stage exists and loading is over, so the keys that follow
        // reach a fully built screen.
        HeadlessPhone.waitFor("the end screen shows", () -> GameMenu.screen == 6 && MainCanvas.stage != null
                && !MainCanvas.loading, 20000);
        // A loss leaves unusedByte2 at 0; the win test below expects 1 there.
        assertEquals(0, GameUtil.unusedByte2);
    }

    private static String[] ranking() throws Exception {
        RecordStore store = RecordStore.openRecordStore("diyu", false);
        String[] records = new String[store.getNumRecords()];
        for (int i = 0; i < records.length; i++) {
            // RMS record ids start at 1, so slot i holds record i + 1. Each record reads back as
            // one string: the name letters, then the zero-padded score.
            records[i] = new String(store.getRecord(i + 1));
        }
        store.closeRecordStore();
        return records;
    }

    @Test
    public void aRecordScoreAndItsNameLandAtTheirPlace() throws Exception {
        loseTheLastLifeWith(75000);
        assertTrue(GameUtil.newHighScore);
        // This key sequence moves over and changes the three name letters until they read ABC,
        // which the ranking checks below expect.
        int[] keys = { HeadlessPhone.RIGHT, HeadlessPhone.DOWN, HeadlessPhone.RIGHT, HeadlessPhone.DOWN,
                HeadlessPhone.DOWN, HeadlessPhone.DOWN, HeadlessPhone.UP, HeadlessPhone.RIGHT, HeadlessPhone.UP,
                HeadlessPhone.DOWN, HeadlessPhone.LEFT, HeadlessPhone.LEFT };
        for (int key : keys) {
            HeadlessPhone.press(key);
        }
        // The right soft key takes the entered name and moves on to the ranking, screen 7.
        HeadlessPhone.press(HeadlessPhone.RIGHT_SOFT);
        assertEquals(7, GameMenu.screen);
        String[] records = ranking();
        assertEquals(10, records.length);
        // 75000 lies below 80000 and above 70000, so it becomes the fourth record (index 3). The
        // table keeps ten entries, so one entry drops off its end.
        assertEquals("AAA080000", records[2]);
        assertEquals("ABC075000", records[3]);
        assertEquals("AAA070000", records[4]);
        assertEquals("AAA020000", records[9]);
        HeadlessPhone.press(HeadlessPhone.RIGHT_SOFT);
        assertEquals(3, GameMenu.screen);
    }

    @Test
    public void aScoreBelowTheTableLeavesItAsItWas() throws Exception {
        loseTheLastLifeWith(0);
        // A first pass at score 0 goes through the end screen and back to the menu, so the
        // snapshot is the table as it stands between games.
        HeadlessPhone.press(HeadlessPhone.RIGHT_SOFT);
        String[] before = ranking();
        loseTheLastLifeWith(5000);
        // 5000 is expected to fall below every entry, so no name is asked for and the table must
        // stay exactly as before.
        assertFalse(GameUtil.newHighScore);
        HeadlessPhone.press(HeadlessPhone.RIGHT_SOFT);
        assertEquals(3, GameMenu.screen);
        assertArrayEquals(before, ranking());
    }

    @Test
    public void afterLevelFiveTheEndScreenShowsTheWinText() {
        HeadlessPhone.newGame();
        GameUtil.musicType = 5;
        MainCanvas.levelCleared = true;
        HeadlessPhone.waitFor("the end screen shows", () -> GameMenu.screen == 6 && MainCanvas.stage != null
                && !MainCanvas.loading, 20000);
        assertEquals(1, GameUtil.unusedByte2);
        HeadlessPhone.press(HeadlessPhone.RIGHT_SOFT);
        assertEquals(3, GameMenu.screen);
    }
}
