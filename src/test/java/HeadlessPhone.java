/*
 * Shared driver for the tests: start launches MicroEmulator's Headless host with the large device
 * and the MIDAct MIDlet, then keeps the MainCanvas it finds in canvas. The other helpers feed key
 * codes to that canvas, poll static game state with waitFor until a condition holds or a timeout
 * passes, or reach private members through reflection. Everything is static, so one launched
 * MIDlet serves every call within a test class.
 */
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * 在 MicroEmulator 的无窗口主机里启动 MIDAct（240x320 的大屏设备），
 * 用手机发出的键码驱动 MainCanvas 和它自己的游戏循环。
 */
public class HeadlessPhone {
    /**
     * keyPressed gets these negative codes for the arrow, select and soft keys. Digit keys use
     * their character codes, so KEY_5 is '5'.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    public static final int KEY_5 = 53, KEY_7 = 55, KEY_9 = 57;

    /**
     * Only start sets this. press and call use it, so they need start to have run first.
     */
    public static MainCanvas canvas;

    /** 启动 MIDlet，等 logo 播完、主菜单载入 */
    public static MainCanvas start() {
        Headless.main(new String[] { "--usesystemclassloader", "--device", "org/microemu/device/large/device.xml",
                "MIDAct" });
        // The instance is polled for, up to 10 seconds, rather than read straight after main.
        waitFor("the MIDlet starts", () -> MIDAct.instance != null, 10000);
        canvas = MIDAct.instance.gameScreen;
        waitFor("the logo ends and the menu loads", () -> !canvas.showingLogo && !MainCanvas.loading, 20000);
        return canvas;
    }

    /** 从主菜单：游戏开始 -> 剧情 -> 第一关 */
    public static PlayScreen startLevelOne() {
        press(FIRE);
        waitFor("the story shows", () -> GameMenu.screen == 16, 2000);
        press(FIRE);
        waitForLevel(1);
        return MainCanvas.player;
    }

    /** 从游戏中：暂停菜单的“结束”回到主菜单，再开始第一关 */
    public static PlayScreen newGame() {
        if (MainCanvas.player != null) {
            press(LEFT_SOFT);
            // Cursor 3 is the pause menu's end item; the loop presses DOWN until the cursor lands
            // there.
            while (MainCanvas.menuCursor != 3) {
                press(DOWN);
            }
            press(FIRE);
            waitFor("the main menu loads", () -> MainCanvas.stage != null && !MainCanvas.loading, 20000);
        }
        return startLevelOne();
    }

    public static void waitForLevel(int level) {
        // The level number is read from GameUtil.musicType. screenState 4 is the running level,
        // the state PauseTest sees after resuming.
        waitFor("level " + level + " loads", () -> GameUtil.musicType == level && MainCanvas.screenState == 4
                && !MainCanvas.loading && MainCanvas.player != null, 30000);
    }

    /** 只留下第一个敌人，站在主角旁边 dx 处，面向主角，脚对齐；calm 时它暂不出手 */
    public static void oneNpcBeside(int dx, boolean calm) {
        // Slots 1 and 2 are freed and slot 0 is re-initialised, leaving slot 0 as the only one of
        // the first three in use. Its x is the hero's x plus dx, and its feet line is copied from
        // the hero.
        MainCanvas.heroes.setFree(1, true);
        MainCanvas.heroes.setFree(2, true);
        MainCanvas.heroes.initSprite(0, 0, 0);
        MainCanvas.heroes.setPosition(0, MainCanvas.player.getX(0) + dx, MainCanvas.player.getY(0));
        MainCanvas.heroes.setFeetY(0, (short) MainCanvas.player.positions[0]);
        // The facing flag is dx > 0, so it flips with the side the NPC stands on.
        MainCanvas.heroes.setFacing(0, dx > 0);
        if (calm) {
            MainCanvas.heroes.advanceTimer(0, true);
        }
    }

    /** 停下游戏循环，测试自己调用 MainCanvas 的方法 */
    public static void stopLoop() throws Exception {
        MainCanvas.running = false;
        // gameThread is a private static field, hence get(null). join gives up after 5 seconds,
        // and the test goes on even if the thread still runs.
        java.lang.reflect.Field thread = MainCanvas.class.getDeclaredField("gameThread");
        thread.setAccessible(true);
        ((Thread) thread.get(null)).join(5000);
    }

    /** 调用 MainCanvas 自己的私有方法（如 startLevel） */
    public static void call(String method) throws Exception {
        // Only methods without parameters can be named. An exception thrown inside arrives wrapped
        // in InvocationTargetException.
        java.lang.reflect.Method m = MainCanvas.class.getDeclaredMethod(method);
        m.setAccessible(true);
        m.invoke(canvas);
    }

    /** 按下并松开一个键 */
    public static void press(int key) {
        // Release follows the press at once. A key held over several frames needs keyPressed and
        // keyReleased called separately, as PlayTest does for walking.
        canvas.keyPressed(key);
        canvas.keyReleased(key);
    }

    public static void waitFor(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        // Polls every 10 ms. With millis 2000 it fails a little over 2 seconds after the call,
        // through an AssertionError, so JUnit reports it as a failure naming what.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting until " + what);
            }
            sleep(10);
        }
    }

    /** 等游戏循环走过 n 帧（每帧 55 毫秒） */
    public static void frames(int n) {
        // This only sleeps: for n = 40 that is 2200 ms. How many frames the loop really runs in
        // that time is not checked.
        sleep(n * 55L);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
