/*
 * Walks the five-item main menu of one launched MIDlet. open moves the cursor from the top to an
 * item and selects it with key 5. back leaves with the right soft key and expects screen 3 again.
 * The tests check the cursor limits, the help text scroll, the ranking store and the about screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** 主菜单和它打开的画面；每个测试从主菜单开始，回到主菜单结束 */
public class MenuTest {

    @BeforeClass
    public static void start() {
        HeadlessPhone.start();
    }

    private static void open(int item, int screen) {
        // Five UP presses put the cursor on item 0 from anywhere, because UP stops at the top
        // rather than wrapping. The seven UP presses below also end at 0.
        for (int i = 0; i < 5; i++) {
            HeadlessPhone.press(HeadlessPhone.UP);
        }
        for (int i = 0; i < item; i++) {
            HeadlessPhone.press(HeadlessPhone.DOWN);
        }
        assertEquals(item, MainCanvas.stage.cursor);
        HeadlessPhone.press(HeadlessPhone.KEY_5);
        assertEquals(screen, GameMenu.screen);
    }

    private static void back() {
        HeadlessPhone.press(HeadlessPhone.RIGHT_SOFT);
        assertEquals(3, GameMenu.screen);
    }

    @Test
    public void upAndDownMoveTheCursorOverTheFiveItems() {
        open(0, 16);
        back();
        for (int i = 0; i < 7; i++) {
            // Key 8 moves down and stops at item 4, so seven presses from 0 land there without
            // wrapping.
            HeadlessPhone.press(56); // 8
        }
        assertEquals(4, MainCanvas.stage.cursor);
        HeadlessPhone.press(50); // 2
        assertEquals(3, MainCanvas.stage.cursor);
        for (int i = 0; i < 7; i++) {
            HeadlessPhone.press(HeadlessPhone.UP);
        }
        assertEquals(0, MainCanvas.stage.cursor);
    }

    @Test
    public void helpScrollsTheControlsText() throws Exception {
        open(1, 9);
        // textScroll is private in GameMenu, so it is read by reflection from the stage instance.
        // After ten frames, about 550 ms, it must have grown.
        java.lang.reflect.Field scroll = GameMenu.class.getDeclaredField("textScroll");
        scroll.setAccessible(true);
        int before = scroll.getInt(MainCanvas.stage);
        HeadlessPhone.frames(10);
        assertTrue(scroll.getInt(MainCanvas.stage) > before);
        back();
    }

    @Test
    public void rankingShowsTheTenRecordsOfDiyu() throws Exception {
        open(2, 7);
        RecordStore store = RecordStore.openRecordStore("diyu", false);
        assertEquals(10, store.getNumRecords());
        // The three checked entries fit a table that drops 10000 per place: record n holds 110000
        // − 10000·n, giving 1 → 100000, 6 → 50000 and 10 → 10000.
        assertEquals("AAA100000", new String(store.getRecord(1)));
        assertEquals("AAA050000", new String(store.getRecord(6)));
        assertEquals("AAA010000", new String(store.getRecord(10)));
        store.closeRecordStore();
        back();
    }

    @Test
    public void aboutShowsAndGoesBack() {
        open(3, 10);
        // Two frames let the about screen run before it is left.
        HeadlessPhone.frames(2);
        back();
    }
}
