/*
 * Runs the whole game on one full-screen canvas: a worker thread started by startGameThread
 * repaints about every 55 ms, and paint dispatches on the static screenState to draw the logo, the
 * loading bar, the menu, gameplay or one of the pause, story, controls and quit-confirm screens.
 * Loading is driven by the loading flag: once the logo is done, run clears running, builds either
 * a level (screenState 4) or the menu on the game thread, and those builders set running and
 * loading back. During gameplay drawGame steps the map, player and sprite banks each frame, and
 * updateEnemies moves waiting sprites from monsters into the active heroes pool, setting
 * levelCleared when none are left. Key presses become small action codes routed by screenState to
 * the menu, the player or the pause-screen logic here. Nearly all state is static and is read and
 * written directly by GameMenu, PlayScreen and GameUtil.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.sprite.CharacterSprites;
import app.sprite.SpriteBank;
import app.sprite.SpriteResources;
import app.sprite.TileMap;

/**
 * Implements Runnable so the same instance is both the drawing surface and the body of the game
 * thread; since the thread only calls repaint and serviceRepaints, all per-frame game logic runs
 * inside paint.
 */
public class MainCanvas extends FullCanvas
    implements Runnable {

    /**
     * Start of the current one-second window used to count frames for fps.
     */
    private static long fpsWindowStart;
    /**
     * Time the current frame began; run busy-waits until frameDelayMs has passed since this value.
     */
    private static long frameStartTime;
    /**
     * At 55 ms per frame the loop caps at about 18 frames per second (1000 / 55 is about 18.2); a
     * frame that already took longer is not delayed further.
     */
    private static long frameDelayMs = 55L;        //帧延迟
    public static boolean running = true;           // 线程运行标志
    private static Thread gameThread;      // 游戏线程
    /**
     * Frames counted in the current window; copied into fps and reset to zero once the window
     * reaches one second.
     */
    private static int frameCount = 0;
    private static int fps = 0;
    /**
     * Selects what paint draws and where keys go: 2 menu, 4 gameplay, 5 pause, 8 quit confirm, 11
     * controls text, 17 story text; it starts on the menu.
     */
    public static byte screenState = 2;
    private static byte defaultSpeed = 10;
    /**
     * While true, paint shows the loading bar and keys are ignored; run reacts to it by building
     * the level or the menu chosen by screenState.
     */
    public static boolean loading = true; // 加载状态标志
    /**
     * Raised step by step by startLevel and showMenu and reset to 0 when they finish; drawLoading
     * draws loadProgress * loadSteps / 3 bars.
     */
    public static byte loadProgress = (byte)0;
    public static byte loadSteps = (byte)10;
    /**
     * Effect sprites filled from the level's npc list and painted under the characters; rebuilt by
     * startLevel and nulled by showMenu.
     */
    public static SpriteBank effects;
    /**
     * Bullet pool, allocated with 40 slots in startLevel; drawGame spawns type 35 into it during
     * the player's variant-8 mode.
     */
    public static NpcBehavior bullets;
    /**
     * Active on-screen character pool, allocated with 5 slots; updateEnemies refills it from
     * monsters, and drawScene updates and draws its occupied slots.
     */
    public static NpcBehavior heroes;
    /**
     * Waiting sprites read from the level's npc list; a slot is freed once its sprite has been
     * copied into heroes.
     */
    public static NpcBehavior monsters; // 怪物
    /**
     * Third bank filled by map.loadSprites, painted right after bullets.
     */
    public static SpriteBank projectiles;
    /**
     * Level tile map, built at 240x320 in startLevel; drawGame, drawScene and drawSoftKeys read
     * its view size and so need it non-null.
     */
    public static TileMap map;   
    /**
     * Kept between levels and reset with restartRound; only rebuilt after showMenu sets it to
     * null.
     */
    public static PlayScreen player;
    /**
     * Non-null only while the menu is up, since startLevel releases and nulls it before building a
     * level.
     */
    public static GameMenu stage;
    /**
     * Page shown on the story and controls screens, clamped to 0..pageCount-1 by keyPressed and
     * reset to 0 whenever the pause menu is painted.
     */
    public static byte scrollRow;
    /**
     * Pause-menu row, 0..3 with wrap-around: story, sound toggle, controls, end.
     */
    public static byte menuCursor;
    /**
     * Page count of the text on screen, recomputed on every paint of the story or controls screen
     * and used by keyPressed as the scroll limit.
     */
    public static byte pageCount;
    /**
     * Quit-confirm choice, 0 or 1 with wrap-around; confirming 0 goes back to the menu.
     */
    public static byte toggleCursor;
    /**
     * When 1, leaving the story screen goes straight back to gameplay and sets it to 2; any other
     * value returns to the pause menu.
     */
    public static byte resumeFlag;
    /**
     * Paged by drawControlsText in rows of 10 characters, 12 rows per page.
     */
    public static String controlsText = "\u65b9\u5411\u952e\u4e0a\u6216\u6570\u5b57\u952e2\u5411\u4e0a\uff0c\u65b9\u5411\u952e\u4e0b\u6216\u6570\u5b57\u952e8\u5411\u4e0b\uff0c\u65b9\u5411\u952e\u5de6\u6216\u6570\u5b57\u952e4\u5411\u5de6\uff0c\u65b9\u5411\u952e\u53f3\u6216\u6570\u5b57\u952e6\u5411\u53f3\uff0c\u8fde\u7eed\u6309\u540c\u4e00\u65b9\u5411\u4e24\u6b21\u4e3a\u524d\u51b2\uff0c\u6570\u5b57\u952e5\u4e3a\u653b\u51fb\uff0c\u8fde\u7eed\u70b9\u51fb\u6709\u8fde\u51fb\u6280\u80fd\u51fa\u73b0\uff0c\u6839\u636e\u80fd\u91cf\u6761\u7684\u591a\u5c11\u6709\u4e0d\u540c\u8fde\u7eed\u6280\uff0c\u6570\u5b57\u952e7\u4f7f\u7528\u98de\u884c\u9053\u5177,\u80fd\u91cf\u6761\u6ee1\u6309\u6570\u5b57\u952e9\u4f1a\u6709\u5fc5\u6740\u6280\uff0c\u5de6\u8f6f\u952e\u4e3a\u786e\u8ba4\u6216\u6e38\u620f\u4e2d\u8c03\u51fa\u83dc\u5355\uff0c\u53f3\u8f6f\u952e\u4e3a\u8fd4\u56de\u6216\u53d6\u6d88.";
    /**
     * The story texts are chosen by GameUtil.musicType, 1 to 5, which is also the level number
     * startLevel loads.
     */
    public static String storyText1 = "\u5e03\u9c81\u987f\u4e0e\u7231\u5a03\u53bb\u8d85\u5e02\u91c7\u8d2d\u751f\u6d3b\u7528\u54c1\uff0c\u6240\u5728\u7684\u8d85\u5e02\u53d1\u751f\u52ab\u6848\u7231\u5a03\u7684\u94b1\u88ab\u6d17\u52ab\u4e00\u7a7a\uff0c\u5728\u8f66\u91cc\u7684\u5e03\u9c81\u987f\u542c\u5230\u7231\u5a03\u7684\u547c\u6551\uff0c\u8d76\u5230\u65f6\u52ab\u532a\u5df2\u7ecf\u79bb\u53bb\uff0c\u7231\u5a03\u867d\u6ca1\u6709\u53d7\u4f24,\u4f46\u53d7\u5230\u4e00\u5b9a\u7684\u60ca\u4e0b, \u5e03\u9c81\u5c6f\u5b89\u5c6f\u597d\u7231\u5a03,\u8ba9\u5979\u4e00\u4e2a\u4eba\u5728\u8f66\u91cc\u7b49\u5f85,\u81ea\u5df2\u671d\u52ab\u532a\u9003\u53bb\u7684\u65b9\u5411\u8ffd\u53bb\uff0c\u3002\u5e03\u9c81\u987f\u987a\u5229\u6293\u4f4f\u52ab\u532a\uff0c\u53d1\u73b0\u4ed6\u4eec\u53ea\u4e0d\u8fc7\u662f\u51e0\u4e2a\u6d41\u6d6a\u6c49\uff0c\u4e00\u4e2a\u964c\u751f\u4eba\u82b1\u94b1\u94b1\u96c7\u4ed6\u4eec\u53bb\u90a3\u91cc\u62a2\u52ab\uff0c\u56e0\u4e3a\u9965\u997f\u8fd9\u4e9b\u6d41\u6d6a\u6c49\u53ea\u597d\u542c\u4ece\u3002\u5e03\u9c81\u987f\u610f\u8bc6\u5230\u8fd9\u662f\u4e2a\u9677\u4e95\uff0c\u4e8e\u662f\u8fc5\u901f\u8d76\u56de\u8d85\u5e02\uff0c\u7231\u5a03\u5df2\u7ecf\u8fde\u4eba\u5e26\u8f66\u90fd\u4e0d\u89c1\u4e86\u3002\u5e03\u9c81\u987f\u8ba4\u4e3a\u662f\u9b54\u6258\u515a\u5e72\u7684\uff0c\u4e8e\u662f\u627e\u5230\u9b54\u6258\u515a\u7684\u5206\u4f1a\u6240\uff0c\u6293\u5230\u4e86\u9b54\u6258\u515a\u7684\u5c0f\u5934\u76ee\uff0c\u7528\u6076\u9b54\u7684\u624b\u6bb5\u903c\u95ee\u540e\u5f97\u77e5\uff0c\u6fc0\u8fdb\u7ec4\u7ec7\u8981\u62ff\u7231\u5a03\u6765\u63a7\u5236\u81ea\u5df2\uff0c\u5e76\u8981\u628a\u7231\u5a03\u5e26\u5230\u6d77\u5916\u7684\u57fa\u5730\u91cc\u53bb\u6d17\u8111\uff0c\u5e03\u9c81\u987f\u5fc5\u987b\u5728\u7231\u5a03\u6ca1\u88ab\u5e26\u51fa\u8fd9\u4e2a\u57ce\u5e02\u4e4b\u524d\u627e\u5230\u7231\u5a03\uff0c\u5e76\u628a\u5979\u6551\u56de\u6765.";
    public static String storyText2 = "\u5e03\u9c81\u987f\u6cbf\u8857\u533a\u4e00\u8def\u627e\u5bfb\uff0c\u628a\u51e0\u4e2a\u95f9\u4e8b\u7684\u5c0f\u6d41\u6c13\u75db\u63cd\u4e00\u987f\u540e\uff0c\u4ed6\u5f97\u77e5\u5728\u5730\u94c1\u7ad9\u67d0\u5904\u9b54\u6258\u515a\u6b63\u5728\u4e3e\u884c\u4e00\u4e2a\u5927\u578b\u7684\u796d\u7940\u6d3b\u52a8\uff0c\u4e8e\u662f\u4ed6\u524d\u5f80\u79bb\u8fd9\u8857\u533a\u6700\u8fd1\u7684\u5730\u94c1\u7ad9\uff0c\u5e0c\u671b\u80fd\u627e\u5230\u7231\u5a03\u7684\u4e0b\u843d\u3002";
    /**
     * Level 3 shows the same story text as level 2.
     */
    public static String storyText3 = storyText2;
    public static String storyText4 = "\u6405\u4e71\u4e86\u6469\u6258\u515a\u7684\u805a\u4f1a\uff0c\u5e76\u4e14\u6293\u4f4f\u4e86\u5728\u8fd9\u91cc\u8fdb\u884c\u796d\u7940\u6d3b\u52a8\u7684\u6469\u6258\u515a\u603b\u5934\u76ee\u3002\u89c1\u8bc6\u8fc7\u5e03\u9c81\u987f\u7684\u5f3a\u5927\u529b\u91cf\u540e\uff0c\u6469\u6258\u515a\u9996\u9886\u96f7\u7eb3\u8bc6\u8da3\u7684\u628a\u6240\u77e5\u9053\u7684\u4e1c\u897f\u5168\u90e8\u8bf4\u4e86\u51fa\u6765\uff0c\u4eba\u7c7b\u7684\u8f6f\u5f31\u5728\u751f\u6b7b\u5173\u5934\u8868\u73b0\u7684\u5c24\u4e3a\u7a81\u51fa\u3002\u6309\u7167\u96f7\u7eb3\u6240\u8bf4\uff0c\u7231\u5a03\u76ee\u524d\u88ab\u5173\u5728\u5e02\u4e2d\u5fc3\u7684\u5b9e\u9a8c\u5927\u53a6\u91cc\uff0c\u53ea\u8981\u5e0c\u5c14\u96c6\u56e2\u6d3e\u6765\u7684\u6838\u6f5c\u8247\u4e00\u5230\uff0c\u7231\u5a03\u5c31\u4f1a\u88ab\u8fd0\u79bb\u5fb7\u56fd\uff0c\u524d\u5f80\u4fc4\u56fd\u7684\u79d8\u5bc6\u57fa\u5730\u8fdb\u884c\u6d17\u8111\u3002\u4e8e\u662f\u5e03\u9c81\u987f\u95ef\u5165\u4e86\u56fd\u5bb6\u5b9e\u9a8c\u5927\u53a6\uff0c\u51c6\u5907\u5f3a\u884c\u6551\u8d70\u7231\u5a03\uff0c\u53ef\u662f\u8fd9\u91cc\u7684\u654c\u4eba\u683c\u5916\u7684\u5f3a\u608d\uff0c\u9ad8\u624b\u4e91\u96c6\u5373\u4f7f\u505a\u4e3a\u5730\u72f1\u4e4b\u738b\u7684\u5e03\u9c81\u987f\u4e5f\u5f97\u683c\u5916\u5c0f\u5fc3\u5e94\u4ed8\u3002";
    public static String storyText5 = "\u6446\u8131\u654c\u4eba\u7684\u7ea0\u7f20\uff0c\u867d\u7136\u6ca1\u6709\u6551\u51fa\u7231\u5a03\uff0c\u4f46\u7ebf\u7d22\u5e76\u6ca1\u6709\u65ad\u6389\uff0c\u53ea\u8981\u5728\u7231\u5a03\u8fd8\u6ca1\u88ab\u5e26\u51fa\u8fd9\u5ea7\u57ce\u5e02\u5c31\u8fd8\u6709\u673a\u4f1a\uff0c\u5e03\u9c81\u987f\u73b0\u5728\u9700\u8981\u505a\u7684\u5c31\u662f\u5c3d\u5feb\u8d76\u5f80\u7801\u5934\u3002\u6765\u5230\u7801\u5934\u540e\uff0c\u8fd9\u91cc\u5df2\u7ecf\u5c42\u5c42\u6212\u5907\uff0c\u65f6\u95f4\u7d27\u8feb\u53ea\u6709\u786c\u95ef\u3002\u5e03\u9c81\u987f\u4e00\u8fb9\u6218\u6597\u4e00\u8fb9\u7528\u4ed6\u90a3\u5f02\u4e8e\u5e38\u4eba\u7684\u55c5\u89c9\uff0c\u5bfb\u627e\u7740\u7231\u5a03\u7684\u8e2a\u8ff9\u3002\u7ec8\u4e8e\u4ed6\u53d1\u73b0\u4e86\u6838\u6f5c\u8247\u505c\u9760\u7684\u4f4d\u7f6e\uff0c\u5728\u9760\u8fd1\u7684\u8fc7\u7a0b\u4e2d\u4e5f\u53d1\u73b0\u4e86\u7231\u5a03\u6b63\u88ab\u4ed6\u4eec\u5f3a\u884c\u5e26\u5165\u8239\u4e2d\uff0c\u6b64\u65f6\u5e03\u9c81\u987f\u4e5f\u9677\u5165\u654c\u4eba\u7684\u5c42\u5c42\u5305\u56f4\u4e2d\u3002";

    /**
     * Returning to the foreground needs no work here: hideNotify has already moved gameplay to the
     * pause screen.
     */
    protected void showNotify() {
    }

    /**
     * Stops music when the canvas is hidden mid-game and switches to the pause menu, so play does
     * not go on unseen; other screens are left as they are.
     */
    protected void hideNotify() {
        if (this.screenState == 4) {
            GameUtil.stopMusic();
            this.screenState = 5;
        }
    }

    /**
     * Set to true by drawScene between the player pass and the front-row pass.
     */
    public static boolean hudDrawn = false;
    /**
     * Set by updateEnemies when no sprite is left to bring in; drawGame then moves on to the next
     * level or the end screen, and startLevel resets it.
     */
    public static boolean levelCleared = false;
    public static String message = "";
    /**
     * Blink counter for the player's goImage: 0 means off; once made nonzero it counts up each
     * frame and goes back to 0 after 30.
     */
    public static byte flashTimer = (byte)0;
    /**
     * Fixed to 240x320 by the constructor rather than read from the device; paint whites out
     * whatever lies beyond these bounds.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    /**
     * Splash images, loaded in the constructor and set to null when the logo sequence ends at
     * frame 80 so their memory can be reclaimed.
     */
    public Image logoImage;
    public Image boundingBoxImage;
    public Image titleImage;
    /**
     * Counts painted logo frames and decides which splash phase drawLogo shows.
     */
    public int logoFrame;
    
    /**
     * True until drawLogo reaches frame 80; while true, paint draws only the logo and run starts
     * no load.
     */
    boolean showingLogo = true;

    /**
     * Fixes the logical screen to 240x320 and loads the three splash images; if a load fails the
     * trace is printed and each image not yet loaded stays null.
     */
    public MainCanvas() {
        super();
        screenWidth = 240;
        screenHeight = 320;
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
        try {
            this.logoImage = Image.createImage("/logo.png");
            this.boundingBoxImage = Image.createImage("/bbox.png");
            this.titleImage = Image.createImage("/Logo_176.png");
        }
        catch(IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Draw priority is fixed: logo first, then the loading bar, then the screen chosen by
     * screenState; any other screenState paints nothing but the border.
     */
    public void paint(Graphics graphics) {
        if (this.showingLogo) {
            this.drawLogo(graphics);
            return;
        }
        if (this.loading) {
            this.drawLoading(graphics);
            return;
        }
        // Every screen but the menu and gameplay clears the view to black before drawing its text.
        switch (screenState) {
            case 2:
                MainCanvas.stage.render(graphics);
                break;
            case 8:
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, TileMap.getViewWidth(), TileMap.getViewHeight());
                this.drawQuitConfirm(graphics);
                break;
            case 17:
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, TileMap.getViewWidth(), TileMap.getViewHeight());
                this.drawStory(graphics);
                break;
            case 11:
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, TileMap.getViewWidth(), TileMap.getViewHeight());
                this.drawControlsText(graphics);
                break;
            case 5:
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, TileMap.getViewWidth(), TileMap.getViewHeight());
                this.drawPauseMenu(graphics);
                break;
            case 4:
                this.drawGame(graphics);
        }
        // Whites out the area right of and below the 240x320 logical screen, up to 500 pixels, for
        // displays larger than the logical size.
        graphics.setClip(0, 0, 500, 500);
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, screenHeight, 500, 500);
        graphics.fillRect(screenWidth, 0, 500, 500);
    }

    /**
     * Sets running before start so the new thread enters its loop; an exception while creating or
     * starting the thread is only printed.
     */
    public void startGameThread() {
        try {
            MainCanvas.gameThread = new Thread(this);
            MainCanvas.running = true;
            MainCanvas.gameThread.start();
        }
        catch(Exception ex) {
            System.out.println("start:" + ex.toString());
        }
    }

    /**
     * Per frame the loop handles a pending load, paints synchronously, waits out the rest of
     * frameDelayMs and updates the fps count.
     */
    public void run() {
        MainCanvas.fpsWindowStart = System.currentTimeMillis();
        while(MainCanvas.running) {
            MainCanvas.frameStartTime = System.currentTimeMillis();
            // A pending load after the logo: running is cleared, then startLevel or showMenu loads
            // on this thread and sets running and loading back before the loop condition is
            // checked again. screenState 4 asks for a level; anything else builds the menu.
            if (!this.showingLogo && this.loading) {
                MainCanvas.running = false;
                if (this.screenState == 4) {
                    this.startLevel();
                }
                else {
                    this.showMenu();
                }
            }
            // serviceRepaints blocks until paint has returned, so the game logic inside paint
            // finishes before the frame wait starts.
            this.repaint();
            this.serviceRepaints();
            // Busy-waits with yield rather than sleeping; a frame that starts at t waits until t +
            // 55 ms.
            while(System.currentTimeMillis() - MainCanvas.frameStartTime < MainCanvas.frameDelayMs) {
                Thread.yield();
            }
            // Example: if 18 frames were counted when the window reaches 1000 ms, fps becomes 18
            // and counting restarts; the frame that closes the window is not itself counted.
            if (System.currentTimeMillis() - MainCanvas.fpsWindowStart >= 1000L) { //帧数计算
                MainCanvas.fps = MainCanvas.frameCount;
                MainCanvas.frameCount = 0;
                MainCanvas.fpsWindowStart = System.currentTimeMillis();
            }
            else {
                ++MainCanvas.frameCount;
            }
        }
    }

    /**
     * Draws a black screen, a divider 20 px above the bottom and one 5x3 bar per step, each 6 px
     * further right and slightly redder than the last.
     */
    public void drawLoading(Graphics graphics) {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        graphics.setColor(173, 167, 255);
        graphics.drawLine(0, MainCanvas.screenHeight - 20, MainCanvas.screenWidth, MainCanvas.screenHeight - 20);
        graphics.setFont(GameUtil.smallFont);
        // Bars = loadProgress * loadSteps / 3: startLevel reaches 9 (30 bars, the last at x 174)
        // and showMenu 10 (33 bars, the last at x 192). At 0 nothing is drawn, not even the label,
        // which is redrawn on every pass.
        for(int i = 0; i < this.loadProgress * this.loadSteps / 3; ++i) {
            graphics.setColor(255, 200 - i * 6, 100 - i * 3);
            graphics.drawString("载入中.....", MainCanvas.screenWidth - 55, MainCanvas.screenHeight - 40, 0);
            graphics.fillRect(0 + i * 6, MainCanvas.screenHeight - 15, 5, 3);
        }
    }

    /**
     * Maps raw key codes to action codes, then routes by screenState. Directions: code -1 or key 2
     * gives 1 (up), -2 or 8 gives 2 (down), -3 or 4 gives 3 (left), -4 or 6 gives 4 (right); 5
     * gives 5, 7 gives 6, 9 gives 7, 1 gives 15, 0 gives 20, -6 gives 10, -5 gives 12 and -7 gives
     * 11. Unlisted keys give 0, which no local screen acts on but which is still passed to the
     * menu or player.
     */
    public void keyPressed(int i) {
        // All keys are dropped while loading, so nothing touches objects that are being released
        // or rebuilt.
        if (this.loading) {
            return;
        }
        else {
            byte action = 0;
            if (i == -1) {
                action = 1;
            }
            else if (i == -2) {
                action = 2;
            }
            else if (i == -3) {
                action = 3;
            }
            else if (i == -4) {
                action = 4;
            }
            else if (i == KEY_NUM7) {
                action = 6;
            }
            else if (i == KEY_NUM9) {
                action = 7;
            }
            else if (i == KEY_NUM5) {
                action = 5;
            }
            else if (i == -6) {
                action = 10;
            }
            else if (i == -5) {
                action = 12;
            }
            else if (i == -7) {
                action = 11;
            }
            else if (i == KEY_NUM1) {
                action = 15;
            }
            else if (i == KEY_NUM0) {
                action = 20;
            }
            else if (i == KEY_NUM2) {
                action = 1;
            }
            else if (i == KEY_NUM8) {
                action = 2;
            }
            else if (i == KEY_NUM4) {
                action = 3;
            }
            else if (i == KEY_NUM6) {
                action = 4;
            }
            switch (screenState) {
                case 2:
                    MainCanvas.stage.handleKey(action);
                    break;
                case 4:
                    MainCanvas.player.handleKey(action);
                    break;
                // Quit confirm: left and right toggle between the two choices; confirming 0 sets
                // loading with screenState 2 so run builds the menu, while confirming 1 or
                // pressing back returns to pause. It then reaches the shared break below.
                case 8:
                    if (action == 3) {
                        --MainCanvas.toggleCursor;
                        if (MainCanvas.toggleCursor < 0) {
                            MainCanvas.toggleCursor = (byte)1;
                        }
                    }
                    else if (action == 4) {
                        ++MainCanvas.toggleCursor;
                        if (MainCanvas.toggleCursor > 1) {
                            MainCanvas.toggleCursor = (byte)0;
                        }
                    }
                    else if (action == 5 || action == 10 || action == 12) {
                        // Same path as the pause menu's end row: GameMenu.screen is set to 3 for
                        // the menu that showMenu builds.
                        if (MainCanvas.toggleCursor == 0) {
                            this.loading = true;
                            screenState = 2;
                            GameMenu.screen = 3;
                            GameUtil.unusedCounter = 0;
                        }
                        else {
                            screenState = 5; //倒回暂停页面
                        }
                    }
                    else if (action == 11) {
                        screenState = 5; //倒回暂停页面
                    }
                case 3:
                case 6:
                case 7:
                case 9:
                case 10:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                default:
                    break;
                // Controls text: left and right page through it within 0..pageCount-1, and back
                // returns to pause. pageCount comes from the last paint, so the clamp matches what
                // is on screen.
                case 11:
                    if (action == 3) {
                        MainCanvas.scrollRow--;
                        if (MainCanvas.scrollRow < 0) {
                            MainCanvas.scrollRow = (byte)0;
                        }
                    }
                    if (action == 4) {
                        MainCanvas.scrollRow++;
                        if (MainCanvas.scrollRow > MainCanvas.pageCount - 1) {
                            MainCanvas.scrollRow = (byte)(MainCanvas.pageCount - 1);
                        }
                    }
                    if (action == 11) {
                        screenState = 5; //倒回暂停页面
                    }
                    break;
                // Story text: same paging as the controls screen; back resumes play directly when
                // resumeFlag is 1, else returns to pause.
                case 17:
                    if (action == 3) {
                        MainCanvas.scrollRow--;
                        if (MainCanvas.scrollRow < 0) {
                            MainCanvas.scrollRow = (byte)0;
                        }
                    }
                    if (action == 4) {
                        MainCanvas.scrollRow++;
                        if (MainCanvas.scrollRow > MainCanvas.pageCount - 1) {
                            MainCanvas.scrollRow = (byte)(MainCanvas.pageCount - 1);
                        }
                    }
                    if (action == 11) {
                        if (resumeFlag == 1) {
                            screenState = 4; //取消暂停返回游戏
                            resumeFlag = 2;
                        }
                        else {
                            screenState = 5; //倒回暂停页面
                        }
                    }
                    break;
                // Pause menu: up and down move the cursor over 4 rows with wrap-around, the
                // confirm keys act on the row, and back restarts music, saves the sound setting
                // and resumes play.
                case 5:
                    if (action == 2) {
                        MainCanvas.menuCursor++;
                        if (MainCanvas.menuCursor > 3) {
                            MainCanvas.menuCursor = (byte)0;
                        }
                    }
                    else if (action == 1) {
                        MainCanvas.menuCursor--;
                        if (MainCanvas.menuCursor < 0) {
                            MainCanvas.menuCursor = (byte)3;
                        }
                    }
                    else if (action == 5 || action == 10 || action == 12) {
                        switch (MainCanvas.menuCursor) {
                            case 0:
                                screenState = 17; //游戏剧情
                                break;
                            case 1:
                                // Only flips the flag here; playMusic and saveMusicSetting run
                                // later when back is pressed.
                                if (GameUtil.musicOn) {
                                    GameUtil.musicOn = false;
                                }
                                else {
                                    GameUtil.musicOn = true;
                                }
                                break;
                            case 2:
                                screenState = 11; //游戏操作说明
                                break;
                            // Ends the run: loading is set with screenState 2, so the next loop
                            // pass releases the level and builds the menu.
                            case 3:
                                this.loading = true;
                                screenState = 2;
                                GameMenu.screen = 3;
                                GameUtil.unusedCounter = 0;
                        }
                    }
                    else if (action == 11) {
                        GameUtil.playMusic();
                        GameUtil.saveMusicSetting();
                        screenState = 4; //继续游戏
                    }
            }
            return;
        }
    }

    /**
     * During play, releasing a direction key sends its own code to the player: left 8, right 9, up
     * 13, down 14; releases on other screens are ignored.
     */
    protected void keyReleased(int i) {
        if (this.loading) {
            return;
        }
        else {
            if (this.screenState == 4) {
                if (i == -3 || i == KEY_NUM4) {
                    MainCanvas.player.handleKey(8);
                }
                else if (i == -4 || i == KEY_NUM6) {
                    MainCanvas.player.handleKey(9);
                }
                else if (i == -1 || i == KEY_NUM2) {
                    MainCanvas.player.handleKey(13);
                }
                else if (i == -2 || i == KEY_NUM8) {
                    MainCanvas.player.handleKey(14);
                }

            }
            return;
        }
    }

    /**
     * One gameplay frame: on a cleared level it only sets up the next load; otherwise it steps the
     * map and player, runs the variant-8 shake and bullets, paints every layer, refills enemies
     * and blinks goImage.
     */
    public void drawGame(Graphics graphics) {
        // Nothing is drawn this frame. Level 5 is the last: it goes to menu page 6 and calls
        // checkCompetition; any other level raises musicType, so run, seeing loading with
        // screenState still 4, calls startLevel for the next level.
        if (levelCleared) {
            this.loading = true;
            if (GameUtil.musicType == 5) {
                screenState = 2;
                GameMenu.screen = 6;
                GameMenu.checkCompetition();
                GameUtil.unusedByte2 = 1;
            }
            else {
                GameUtil.musicType++;
            }
        }
        else {
            MainCanvas.map.applyPan();
            MainCanvas.player.playMove();
            int randX;
            int randY;
            // Variant 8 of player slot 0 is a timed mode driven by attackTimer, which is reset to
            // 0 on any frame the player is not in it.
            if (MainCanvas.player.getVariant(0) == 8) {
                // On every fifth tick (0, 5, 10, ...) five type-35 bullets are spawned at random
                // screen spots, turned into world coordinates by adding the map origin.
                if (MainCanvas.attackTimer % 5 == 0) {
                    for(int i = 0; i < 5; ++i) {
                        // Example: nextInt 1003 gives 1003 % 240 = 43, minus 15 is 28, abs 28; a
                        // result below 15 for x, or below 35 for y, is shifted by that margin.
                        randX = Math.abs(MainCanvas.player.random.nextInt() % MainCanvas.screenWidth - 15);
                        randY = Math.abs(MainCanvas.player.random.nextInt() % MainCanvas.screenHeight - 15);
                        if (randX < 15) {
                            randX += 15;
                        }
                        if (randY < 35) {
                            randY += 35;
                        }
                        System.out.println("x:" + randX + ",y:" + randY);
                        MainCanvas.bullets.spawnSprite(randX + MainCanvas.map.getPixelX(), randY + MainCanvas.map.getPixelY(), (short)35, (byte)0, (byte)0, false, (byte)0, (byte)0, (byte)0, (byte)0);
                    }
                }
                ++MainCanvas.attackTimer;
                // Shake: ticks 1 to 24 pan x by plus or minus 1 on alternate frames, 25 to 34 by
                // plus or minus 2, then x stops and y alternates by plus or minus 2 for as long as
                // the mode lasts.
                if (MainCanvas.attackTimer < 35) {
                    if (MainCanvas.attackTimer < 25) {
                        if (MainCanvas.attackTimer % 2 == 0) {
                            MainCanvas.map.setPanSpeedX(1);
                        }
                        else {
                            MainCanvas.map.setPanSpeedX(-1);
                        }
                    }
                    else if (MainCanvas.attackTimer % 2 == 0) {
                        MainCanvas.map.setPanSpeedX(2);
                    }
                    else {
                        MainCanvas.map.setPanSpeedX(-2);
                    }
                }
                else {
                    MainCanvas.map.setPanSpeedX(0);
                    if (MainCanvas.attackTimer % 2 == 0) {
                        MainCanvas.map.setPanSpeedY(2);
                    }
                    else {
                        MainCanvas.map.setPanSpeedY(-2);
                    }
                }
            }
            else {
                MainCanvas.attackTimer = 0;
            }
            // Paint order sets the layering: map, effects, then in variant 8 a black fill that
            // hides both, then characters, bullets, projectiles and the HUD on top.
            MainCanvas.map.paint(graphics); // 绘制TilesMap
            MainCanvas.effects.paintAll(graphics); // 绘制效果
            graphics.setColor(0, 255, 0);
            graphics.setClip(0, 0, MainCanvas.map.getViewWidth(), MainCanvas.map.getViewHeight());
            if (MainCanvas.player.getVariant(0) == 8) {
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, MainCanvas.map.getViewWidth(), MainCanvas.map.getViewHeight());
            }
            this.drawScene(graphics); //绘制角色等
            MainCanvas.bullets.paintAll(graphics); // 绘制子弹
            MainCanvas.projectiles.paintAll(graphics);
            MainCanvas.player.drawHud(graphics); // 绘制UI信息
            GameUtil.drawHitBar(graphics);
            // The refill runs after drawing, so sprites it brings in are first drawn on the next
            // frame.
            this.updateEnemies();
            GameUtil.unusedByte = (byte)0;
            graphics.setClip(0, 0, MainCanvas.map.getViewWidth(), MainCanvas.map.getViewHeight());
            // Blink: updateEnemies sets flashTimer to 1, this step makes it 2 in the same frame,
            // and goImage shows on the odd values 3, 5, ... 29 before 31 resets it to 0, 14
            // visible frames in all.
            if (MainCanvas.flashTimer != 0) {
                ++MainCanvas.flashTimer;
            }
            if (MainCanvas.flashTimer > 30) {
                MainCanvas.flashTimer = 0;
            }
            if (MainCanvas.flashTimer != 0 && MainCanvas.flashTimer % 2 == 1) {
                // goImage sits 10 px from the right edge of the view and is centered vertically.
                randX = MainCanvas.map.getViewWidth() - MainCanvas.player.goImage.getWidth() - 10;
                randY = (MainCanvas.map.getViewHeight() - MainCanvas.player.goImage.getHeight()) / 2;
                graphics.drawImage(MainCanvas.player.goImage, randX, randY, 0);
            }
        }
    }
    
    /**
     * Ticks spent in the player's variant-8 mode; shared by the bullet spawns and the shake.
     */
    public static int attackTimer = 0;

    /**
     * Moves waiting sprites from monsters into free heroes slots. Type ids below 20 are counted as
     * npcs and above 20 as enemies, 20 itself as neither, and at most 3 npcs may be active at
     * once. When a full scan brings nobody in and no npc is active, it either opens the next
     * stretch or, with nothing left waiting, clears the level.
     */
    public void updateEnemies() {
        byte object = 0;
        byte npcs = 0;
        byte enemies = 0;
        byte maxEnemies = 0;
        byte sum1 = 0;

        try {
            for(int i = 0; i < heroes.getCapacity(); ++i) {
                if (!heroes.isFree(i)) {
                    ++sum1;
                }

                if (heroes.getSpriteTypeId(i) > 20 && !heroes.isFree(i)) {
                    ++enemies;
                }

                if (!heroes.isFree(i) && heroes.getSpriteTypeId(i) < 20) {
                    ++npcs;
                }
            }

            // Nothing to do when every slot is taken or 3 npcs are already active.
            if (sum1 == heroes.getCapacity()) {
                return;
            }

            if (npcs >= 3) {
                return;
            }

            // Example: capacity 5 with 2 occupied, one of them an npc, leaves 3 free slots, but 3
            // + 1 > 3, so at most 2 are brought in this call.
            maxEnemies = (byte)(heroes.getCapacity() - sum1);
            if (maxEnemies + npcs > 3) {
                maxEnemies = (byte)(3 - npcs);
            }

            byte start2 = maxEnemies;

            // object counts waiting sprites with type below 20 up to the current index, so it is
            // complete only at the last index.
            for(int i = 0; i < monsters.getCapacity(); ++i) {
                if (!monsters.isFree(i) && monsters.getSpriteTypeId(i) < 20) {
                    ++object;
                }

                // Once the quota is used up the scan stops, so the end check below is skipped for
                // that call.
                if (maxEnemies <= 0) {
                    return;
                }

                // A waiting sprite comes in once its left edge (x + offsetX) is below the view
                // width plus offset * stride + 48; each offset step moves that line right by
                // stride. Example: view 240 and offset 0 give a limit of 288.
                if (!monsters.isFree(i) && monsters.getX(i) + monsters.getOffsetX(i) < MainCanvas.map.getViewWidth() + MainCanvas.player.offset * MainCanvas.player.stride + 48) {
                    heroes.spawnSprite(monsters.getX(i), monsters.getY(i), monsters.getSpriteTypeId(i), monsters.getUnit(i), (byte)0, false, (byte)0, (byte)0, (byte)0, (byte)0);
                    // In level 1 for type 5, or level 2 for type 6, a matching active sprite gets
                    // its hp set to 200 through addHp(200 - hp): level 1 stops at the first match,
                    // level 2 sets every match.
                    if (GameUtil.musicType == 1 && monsters.getSpriteTypeId(i) == 5 || GameUtil.musicType == 2 && monsters.getSpriteTypeId(i) == 6) {
                        for(int j = 0; j < heroes.getCapacity(); ++j) {
                            if (GameUtil.musicType == 1 && heroes.getSpriteTypeId(j) == 5) {
                                heroes.addHp(j, (short)(200 - heroes.getHp(j)));
                                break;
                            }

                            if (GameUtil.musicType == 2 && heroes.getSpriteTypeId(j) == 6) {
                                heroes.addHp(j, (short)(200 - heroes.getHp(j)));
                            }
                        }
                    }

                    // Freeing the source slot keeps the same sprite from being copied again on a
                    // later frame.
                    monsters.setFree(i, true);
                    --maxEnemies;
                }

                // End check at the last index only: nothing was brought in this call and no npc is
                // active.
                if (i == monsters.getCapacity() - 1 && maxEnemies == start2 && npcs == 0) {
                    // Waiting npcs remain but are out of reach, so the player is sent on: waiting
                    // is set, offset grows to widen the reach, and the go blink starts.
                    if (object > 0) {
                        MainCanvas.player.waiting = true;
                        ++MainCanvas.player.offset;
                        ++MainCanvas.flashTimer;
                    }
                    else {
                        MainCanvas.levelCleared = true;
                    }
                }
            }
        }
        catch (Exception exception) {
            System.out.println("sum:" + sum1 + ",object:" + enemies + ",npc:" + npcs);
        }
    }

    /**
     * Draws a 5-px-high black ellipse under sprite index table, 10 px wider than the sprite and
     * starting 5 px left of it, moved from world to screen by subtracting the map origin. Types 1
     * and 5 at hp 0 or below use the body bottom (y + bodyY + bodyHeight) instead of getY2.
     */
    public void drawShadow(Graphics graphics, NpcBehavior enemies, int table) {
        graphics.setClip(0, 0, MainCanvas.map.getViewWidth(), MainCanvas.map.getViewHeight());
        graphics.setColor(0, 0, 0);
        if ((enemies.getSpriteTypeId(table) == 1 || enemies.getSpriteTypeId(table) == 5) && enemies.getHp(table) <= 0) {
            graphics.fillArc(enemies.getX(table) + enemies.getOffsetX(table) - MainCanvas.map.getPixelX() - 5, enemies.getY(table) + enemies.getBodyY(table) + enemies.getBodyHeight(table) - MainCanvas.map.getPixelY() - 5, enemies.getSizeX(table) + 10, 5, 0, 360);
        }
        else {
            graphics.fillArc(enemies.getX(table) + enemies.getOffsetX(table) - MainCanvas.map.getPixelX() - 5, enemies.getY2(table) - MainCanvas.map.getPixelY() - 5, enemies.getSizeX(table) + 10, 5, 0, 360);
        }
    }

    /**
     * Draws the characters in depth order: active heroes whose getY2 is at or above the player's
     * positions[0] line are updated and drawn first, then the player slots, then the remaining
     * heroes plus those with variant 7, so sprites lower on screen overlap higher ones. A hero is
     * drawn only on even counter values, so it blinks on odd ones, and its shadow is drawn either
     * way.
     */
    private void drawScene(Graphics graphics) {
        try {
            GameUtil.unusedByte = (byte)0;
            // Called before objectOrder is walked, so both passes follow the order it leaves
            // there.
            GameUtil.sortObjectsByY();
            // Variant 8 backdrop: a 156-px column starting at the player's x - 85, made of strips
            // 7, 7, 7 and 4 px wide on each side around a 120-px center band at +25, with
            // playBottomImage placed at x - 45, y + 45.
            if (MainCanvas.player.getVariant(0) == 8) {
                graphics.setClip(0, 0, MainCanvas.map.getViewWidth(), MainCanvas.map.getViewHeight());
                graphics.setColor(226, 238, 254);
                graphics.fillRect(MainCanvas.map.relativeX(MainCanvas.player.getX(0) - 85) + 25, 0, 120, MainCanvas.screenHeight);
                graphics.setColor(55, 129, 216);
                graphics.fillRect(MainCanvas.map.relativeX(MainCanvas.player.getX(0) - 85), 0, 7, MainCanvas.screenHeight);
                graphics.fillRect(MainCanvas.map.relativeX(MainCanvas.player.getX(0) - 85) + 149, 0, 7, MainCanvas.screenHeight);
                graphics.setColor(112, 174, 249);
                graphics.fillRect(MainCanvas.map.relativeX(MainCanvas.player.getX(0) - 85) + 7, 0, 7, MainCanvas.screenHeight);
                graphics.fillRect(MainCanvas.map.relativeX(MainCanvas.player.getX(0) - 85) + 142, 0, 7, MainCanvas.screenHeight);
                graphics.setColor(125, 209, 255);
                graphics.fillRect(MainCanvas.map.relativeX(MainCanvas.player.getX(0) - 85) + 14, 0, 7, MainCanvas.screenHeight);
                graphics.fillRect(MainCanvas.map.relativeX(MainCanvas.player.getX(0) - 85) + 135, 0, 7, MainCanvas.screenHeight);
                graphics.setColor(187, 231, 255);
                graphics.fillRect(MainCanvas.map.relativeX(MainCanvas.player.getX(0) - 85) + 21, 0, 4, MainCanvas.screenHeight);
                graphics.fillRect(MainCanvas.map.relativeX(MainCanvas.player.getX(0) - 85) + 131, 0, 4, MainCanvas.screenHeight);
                graphics.drawImage(MainCanvas.player.playBottomImage, MainCanvas.map.relativeX(MainCanvas.player.getX(0) - 45), MainCanvas.map.relativeY(MainCanvas.player.getY(0) + 45), 0);
            }
            int enemies;
            for(enemies = 0; enemies < GameUtil.objectOrder.length; ++enemies) {
                if (!heroes.isFree(GameUtil.objectOrder[enemies]) && heroes.getY2(GameUtil.objectOrder[enemies]) <= MainCanvas.player.positions[0] && heroes.getVariant(GameUtil.objectOrder[enemies]) != 7) {
                    heroes.update(GameUtil.objectOrder[enemies]);
                    heroes.onUpdate(GameUtil.objectOrder[enemies]);
                    heroes.updateVisibility(GameUtil.objectOrder[enemies]);
                    // In variant 8 only type ids up to 20 are drawn, so higher ids stay hidden
                    // during that mode.
                    if (heroes.getCounter(GameUtil.objectOrder[enemies]) % 2 == 0 && (MainCanvas.player.getVariant(0) != 8 || heroes.getSpriteTypeId(GameUtil.objectOrder[enemies]) <= 20)) {
                        heroes.drawSprite(graphics, GameUtil.objectOrder[enemies]);
                    }

                    this.drawShadow(graphics, heroes, GameUtil.objectOrder[enemies]);
                    // unusedByte counts active heroes whose variant is 1 to 3; it is reset at the
                    // start of this method.
                    if (heroes.getVariant(GameUtil.objectOrder[enemies]) > 0 && heroes.getVariant(GameUtil.objectOrder[enemies]) < 4) {
                        ++GameUtil.unusedByte;
                    }
                }
            }

            // Player slot 0 is drawn with its shadow only on even ticks, so it blinks on odd ones;
            // other slots are drawn every frame with a narrower shadow at their positions entry.
            for(enemies = 0; enemies < MainCanvas.player.getCapacity(); ++enemies) {
                if (!MainCanvas.player.isFree(enemies)) {
                    MainCanvas.player.update(enemies);
                    MainCanvas.player.onUpdate(enemies);
                    if (MainCanvas.player.ticks % 2 == 0 && enemies == 0) {
                        MainCanvas.player.drawSprite(graphics, enemies);
                        graphics.setClip(0, 0, MainCanvas.map.getViewWidth(), MainCanvas.map.getViewHeight());
                        graphics.setColor(0, 0, 0);
                        graphics.fillArc(MainCanvas.player.getX(0) + MainCanvas.player.getOffsetX(0) - MainCanvas.map.getPixelX() - 5, MainCanvas.player.getY(0) + MainCanvas.player.getBodyY(0) + MainCanvas.player.getBodyHeight(0) - MainCanvas.map.getPixelY() - 5, MainCanvas.player.getSizeX(0) + 10, 5, 0, 360);
                    }
                    else if (enemies > 0) {
                        MainCanvas.player.drawSprite(graphics, enemies);
                        graphics.setClip(0, 0, MainCanvas.map.getViewWidth(), MainCanvas.map.getViewHeight());
                        graphics.setColor(0, 0, 0);
                        graphics.fillArc(MainCanvas.player.getX(enemies) + MainCanvas.player.getOffsetX(enemies) - MainCanvas.map.getPixelX(), MainCanvas.player.positions[enemies] - MainCanvas.map.getPixelY() - 5, MainCanvas.player.getSizeX(enemies), 5, 0, 360);
                    }
                }
            }

            // Marks that the player pass is done before the front-row pass begins.
            MainCanvas.hudDrawn = true;
            for(enemies = 0; enemies < GameUtil.objectOrder.length; ++enemies) {
                // Complement of the first pass: below the player's line, or variant 7, which is
                // always drawn in front.
                if (!heroes.isFree(GameUtil.objectOrder[enemies]) && (heroes.getY2(GameUtil.objectOrder[enemies]) > MainCanvas.player.positions[0] || heroes.getVariant(GameUtil.objectOrder[enemies]) == 7)) {
                    heroes.update(GameUtil.objectOrder[enemies]);
                    heroes.onUpdate(GameUtil.objectOrder[enemies]);
                    heroes.updateVisibility(GameUtil.objectOrder[enemies]);
                    if (heroes.getCounter(GameUtil.objectOrder[enemies]) % 2 == 0 && (MainCanvas.player.getVariant(0) != 8 || heroes.getSpriteTypeId(GameUtil.objectOrder[enemies]) <= 20)) {
                        heroes.drawSprite(graphics, GameUtil.objectOrder[enemies]);
                    }

                    this.drawShadow(graphics, heroes, GameUtil.objectOrder[enemies]);
                    if (heroes.getVariant(GameUtil.objectOrder[enemies]) > 0 && heroes.getVariant(GameUtil.objectOrder[enemies]) < 4) {
                        ++GameUtil.unusedByte;
                    }
                }
            }
        }
        catch (Exception ex) {
            System.out.println("playAct:" + MainCanvas.player.getVariant(0));
        }
    }


    /**
     * 启动所选关卡级，初始化所有资源，地图、精灵、音效、角色和背景等
     * 在每次新游戏关卡开始时，都会释放前一关的资源并重新加载新关卡内容
     */
    private void startLevel() {
        // Runs on the game thread with loading set, so meanwhile paint shows the bar and keys are
        // ignored; each repaint requests a bar frame after a progress step.
        this.repaint();
        // Coming from the menu means a new game: the menu is released and the run restarts at
        // level 1 (musicType 1).
        if (MainCanvas.stage != null) { //释放菜单资源
            MainCanvas.stage.releaseImages();
            MainCanvas.stage = null;
            GameUtil.musicType = 1;
            GameUtil.unusedByte2 = 0;
            GameUtil.unusedCounter = 0;
            System.gc();
        }

        GameUtil.stopMusic();
        // Coming from a finished level: hero data is stashed with true, then every bank and the
        // map are released, but player is kept, so the player sprite is not reloaded below.
        if (MainCanvas.player != null) { //释放上一关的精灵和地图
            CharacterSprites.stashHeroData(true);
            MainCanvas.heroes.release();
            MainCanvas.monsters.release();
            MainCanvas.effects.release();
            MainCanvas.projectiles.release();
            MainCanvas.bullets.release();
            MainCanvas.map.release();
            MainCanvas.heroes = null;
            MainCanvas.monsters = null;
            MainCanvas.effects = null;
            MainCanvas.projectiles = null;
            MainCanvas.bullets = null;
            MainCanvas.map = null;
            System.gc();
        }

        // Progress steps add up to 9 by the end: 2 + 1 + 2 + 2 + 1 + 1.
        MainCanvas.loadProgress = (byte)(MainCanvas.loadProgress + 2);
        this.repaint();
        // The counts match the slots filled below: 0 to 7 in level 1, 0 to 9 in levels 2 to 4 and
        // 0 to 11 in level 5, so adding a slot needs a larger count here.
        switch (GameUtil.musicType) { //根据不同关卡分配不同数量精灵
            case 1:
                CharacterSprites.allocateSprites(8);
                break;
            case 2:
                CharacterSprites.allocateSprites(10);
                break;
            case 3:
                CharacterSprites.allocateSprites(10);
                break;
            case 4:
                CharacterSprites.allocateSprites(10);
                break;
            case 5:
                CharacterSprites.allocateSprites(12);
        }

        MainCanvas.loadProgress = (byte)(MainCanvas.loadProgress + 1);
        this.repaint();
        // Slots 0 to 3 come from the shared archive; slot 0 and its extensions load only when
        // there is no player, that is on the first level after the menu.
        SpriteResources.loadArchive("hellboy.MID"); //加载主角和道具
        if (MainCanvas.player == null) {
            SpriteResources.loadSpriteExtensions("hellboy.exp");
            CharacterSprites.loadCharacterSprite("hellboy", 0);
        }

        CharacterSprites.loadCharacterSprite("daoju", 1);
        CharacterSprites.loadCharacterSprite("bullet1", 2);
        CharacterSprites.loadCharacterSprite("bao", 3);
        // Slots 4 and up hold the level's enemy set; the same name sits in different slots in
        // different levels, so slot numbers are not stable across levels.
        switch (GameUtil.musicType) { //根据不同关卡加载不同敌人
            case 1:
                CharacterSprites.loadCharacterSprite("jinv", 4);
                CharacterSprites.loadCharacterSprite("liumang", 5);
                CharacterSprites.loadCharacterSprite("shuaijiao", 6);
                CharacterSprites.loadCharacterSprite("wuti1", 7);
                break;
            case 2:
                CharacterSprites.loadCharacterSprite("jinv", 4);
                CharacterSprites.loadCharacterSprite("liumang", 5);
                CharacterSprites.loadCharacterSprite("nvrenzhe", 6);
                CharacterSprites.loadCharacterSprite("qigongshi", 7);
                CharacterSprites.loadCharacterSprite("heishoudang", 8);
                CharacterSprites.loadCharacterSprite("wuti2", 9);
                break;
            case 3:
                CharacterSprites.loadCharacterSprite("jinv", 4);
                CharacterSprites.loadCharacterSprite("liumang", 5);
                CharacterSprites.loadCharacterSprite("nvrenzhe", 6);
                CharacterSprites.loadCharacterSprite("qigongshi", 7);
                CharacterSprites.loadCharacterSprite("heishoudang", 8);
                CharacterSprites.loadCharacterSprite("wuti2", 9);
                break;
            case 4:
                CharacterSprites.loadCharacterSprite("jinv", 4);
                CharacterSprites.loadCharacterSprite("shuaijiao", 5);
                CharacterSprites.loadCharacterSprite("nvrenzhe", 6);
                CharacterSprites.loadCharacterSprite("qigongshi", 7);
                CharacterSprites.loadCharacterSprite("heishoudang", 8);
                CharacterSprites.loadCharacterSprite("wuti3", 9);
                break;
            case 5:
                CharacterSprites.loadCharacterSprite("muotuo", 4);
                CharacterSprites.loadCharacterSprite("shuaijiao", 5);
                CharacterSprites.loadCharacterSprite("nvrenzhe", 6);
                CharacterSprites.loadCharacterSprite("qigongshi", 7);
                CharacterSprites.loadCharacterSprite("heishoudang", 8);
                CharacterSprites.loadCharacterSprite("wuti4", 9);
                CharacterSprites.loadCharacterSprite("boss", 10);
                CharacterSprites.loadCharacterSprite("liumang", 11);
        }

        // Archive data is freed after the sprites are built and before the level archive is
        // opened.
        SpriteResources.freeResources();
        MainCanvas.loadProgress = (byte)(MainCanvas.loadProgress + 2);
        this.repaint();
        // Releases a map still held at this point before a new one is built.
        if (MainCanvas.map != null) {
            MainCanvas.map.release();
            MainCanvas.map = null;
            System.gc();
        }

        MainCanvas.loadProgress = (byte)(MainCanvas.loadProgress + 2);
        this.repaint();
        // heroes gets 5 slots and bullets 40; effects, monsters and projectiles are not allocated
        // here and are filled by map.loadSprites below.
        MainCanvas.effects = new SpriteBank(false);
        MainCanvas.heroes = new NpcBehavior(true);
        MainCanvas.monsters = new NpcBehavior(true);
        MainCanvas.projectiles = new SpriteBank(false);
        MainCanvas.heroes.allocate(5);
        MainCanvas.bullets = new NpcBehavior(true);
        MainCanvas.bullets.allocate(40);
        MainCanvas.map = new TileMap(MainCanvas.screenWidth, MainCanvas.screenHeight, 16);
        MainCanvas.loadProgress = (byte)(MainCanvas.loadProgress + 1);
        this.repaint();
        // Level files are named from the level number, for example level3.MID and level3.map for
        // musicType 3.
        SpriteResources.loadArchive("level" + GameUtil.musicType + ".MID"); //加载地图
        MainCanvas.map.loadMap("level" + GameUtil.musicType + ".map");
        MainCanvas.map.loadSprites("npc.obl", MainCanvas.effects, MainCanvas.monsters, MainCanvas.projectiles);
        SpriteResources.freeResources();
        MainCanvas.loadProgress = (byte)(MainCanvas.loadProgress + 1);
        this.repaint();
        // A kept player is reset for the new level instead of rebuilt.
        if (MainCanvas.player == null) { //初始化玩家
            MainCanvas.player = new PlayScreen(true);
        }
        else {
            MainCanvas.player.restartRound();
        }

        // Seeds the active pool from the first waiting sprites: for slots 0 to 2 a copy of
        // monsters 0 to 2 is spawned and that monster freed; for higher slots a copy of monsters i
        // - 3 is spawned and heroes slot i is then marked free, leaving those monsters waiting.
        for(int i = 0; i < MainCanvas.heroes.getCapacity(); ++i) {
            if (i > 2) {
                MainCanvas.heroes.spawnSprite(MainCanvas.monsters.getX(i - 3), MainCanvas.monsters.getY(i - 3), MainCanvas.monsters.getSpriteTypeId(i - 3), (byte)0, (byte)0, false, (byte)0, (byte)0, (byte)0, (byte)0);
                MainCanvas.heroes.setFree(i, true);
            }
            else {
                MainCanvas.heroes.spawnSprite(MainCanvas.monsters.getX(i), MainCanvas.monsters.getY(i), MainCanvas.monsters.getSpriteTypeId(i), (byte)0, (byte)0, false, (byte)0, (byte)0, (byte)0, (byte)0);
                MainCanvas.monsters.setFree(i, true);
            }
        }

        MainCanvas.heroes.recalcFeetY();

        for(int i = 0; i < effects.getCapacity(); ++i) { // 重置所有特效的翻转标志
            MainCanvas.effects.setFlipped(i, false);
        }

        // objectOrder must match the heroes capacity, since drawScene indexes heroes through it;
        // it starts as the identity 0..capacity-1.
        GameUtil.objectOrder = new short[heroes.getCapacity()]; //初始化对象的绘制顺序数组
        for (int i = 0; i < GameUtil.objectOrder.length; ++i) {
            GameUtil.objectOrder[i] = (short)i;
        }

        // Loading is cleared and running set so the loop continues into gameplay, and levelCleared
        // is reset for the new level.
        GameUtil.loadMusicSetting();
        GameUtil.playMusic();
        this.loading = false;
        MainCanvas.running = true;
        MainCanvas.levelCleared = false;
        System.gc();
        MainCanvas.loadProgress = (byte)0;
    }

    /**
     * Tears down any running level including the player, so the next startLevel reloads the player
     * sprite; hero data is stashed with false. Progress runs 5, 9, 10, with the menu built in
     * between.
     */
    private void showMenu() {
        this.repaint();
        GameUtil.stopMusic();
        if (MainCanvas.player != null) {
            MainCanvas.player.releaseImages();
            MainCanvas.player.release();
            MainCanvas.map.release();
            MainCanvas.heroes.release();
            MainCanvas.monsters.release();
            MainCanvas.effects.release();
            MainCanvas.projectiles.release();
            MainCanvas.bullets.release();
            MainCanvas.player = null;
            MainCanvas.heroes = null;
            MainCanvas.monsters = null;
            MainCanvas.effects = null;
            MainCanvas.projectiles = null;
            MainCanvas.bullets = null;
            MainCanvas.map = null;
            CharacterSprites.stashHeroData(false);
            System.gc();
        }

        MainCanvas.loadProgress = (byte)(MainCanvas.loadProgress + 5);
        this.repaint();
        MainCanvas.stage = new GameMenu();
        MainCanvas.loadProgress = (byte)(MainCanvas.loadProgress + 4);
        this.repaint();
        MainCanvas.loadProgress = (byte)(MainCanvas.loadProgress + 1);
        this.repaint();
        this.loading = false;
        MainCanvas.running = true;
        System.gc();
        MainCanvas.loadProgress = (byte)0;
    }

    /**
     * Rows are 30 px apart from y 70 and the highlight box follows menuCursor, so cursor 2 sits at
     * y 130. The x offset centers a 176-px layout on the 240-px screen: (240 - 176) / 2 = 32.
     */
    private void drawPauseMenu(Graphics graphics) { //绘制游戏暂停界面
        // Resetting here means the story and controls screens always open on their first page.
        MainCanvas.scrollRow = 0;

        graphics.setColor(216, 216, 216);
        graphics.setFont(GameUtil.smallFont);

        graphics.setColor(49, 50, 100); //当前选中暂停选项背景
        graphics.fillRect(35 + (MainCanvas.screenWidth - 176) / 2, 70 + MainCanvas.menuCursor * 30, 95, 30);

        // Each label is drawn as a single row of up to 8 characters, since startRow and endRow are
        // both 0.
        this.drawWrappedText(graphics, "游戏暂停 ", (byte)8, 43 + (MainCanvas.screenWidth - 176) / 2, 45, 0, 0);
        this.drawWrappedText(graphics, "任务提示 ", (byte)8, 43 + (MainCanvas.screenWidth - 176) / 2, 75, 0, 0);
        this.drawWrappedText(graphics, "声音： ", (byte)8, 43 + (MainCanvas.screenWidth - 176) / 2, 105, 0, 0);
        if (GameUtil.musicOn) {
            this.drawWrappedText(graphics, "开 ", (byte)8, 43 + (MainCanvas.screenWidth - 176) / 2 + 60, 105, 0, 0);
        }
        else {
            this.drawWrappedText(graphics, "关 ", (byte)8, 43 + (MainCanvas.screenWidth - 176) / 2 + 60, 105, 0, 0);
        }

        this.drawWrappedText(graphics, "帮  助 ", (byte) 8, 43 + (MainCanvas.screenWidth - 176) / 2, 135, 0, 0);
        this.drawWrappedText(graphics, "结  束 ", (byte)8, 43 + (MainCanvas.screenWidth - 176) / 2, 165, 0, 0);

        graphics.setColor(255, 255, 255);

        this.drawSoftKeys(graphics, (byte)0);
    }

    /**
     * Pages the controls text at 10 characters per row and 12 rows per page, 120 per page.
     * Example: 250 characters gives 250 / 10 / 12 = 2, and 2 * 120 < 250 rounds up to 3 pages.
     */
    private void drawControlsText(Graphics graphics) { //绘制控制界面
        int cellStartX = 20;
        int cellStartY = 20;
        int cellWidth = 10;
        int maxRows = 12;
        MainCanvas.pageCount = (byte)(MainCanvas.controlsText.length() / cellWidth / maxRows);
        if (MainCanvas.pageCount * cellWidth * maxRows < MainCanvas.controlsText.length()) {
            ++MainCanvas.pageCount;
        }

        graphics.setColor(216, 216, 216);
        // Rows scrollRow * 12 to scrollRow * 12 + 11 are drawn; an arrow shows only when an
        // earlier or later page exists.
        this.drawWrappedText(graphics, MainCanvas.controlsText, (byte)cellWidth, cellStartX, cellStartY, 0 + MainCanvas.scrollRow * maxRows, maxRows - 1 + MainCanvas.scrollRow * maxRows);
        if (MainCanvas.scrollRow != 0) {
            graphics.setColor(255, 255, 255);
            graphics.drawString("<", 0, MainCanvas.screenHeight / 2 - 10, 0);
        }

        if (MainCanvas.scrollRow < MainCanvas.pageCount - 1) {
            graphics.setColor(255, 255, 255);
            graphics.drawString(">", MainCanvas.screenWidth - 15, MainCanvas.screenHeight / 2 - 10, 0);
        }

        this.drawSoftKeys(graphics, (byte)1);
    }

    /**
     * The highlight box sits at x 41 or 91 by toggleCursor; the highlighted choice is drawn white
     * and the other grey, with menuTexts[6] always on the left and menuTexts[11] on the right,
     * under the prompt menuTexts[4].
     */
    private void drawQuitConfirm(Graphics graphics) { //绘制选择是否确定返回暂停
        graphics.setColor(49, 50, 100);
        graphics.fillRect(41 + MainCanvas.toggleCursor * 50, 87, 38, 22);
        if (MainCanvas.toggleCursor == 0) {
            graphics.setColor(216, 216, 216);
            graphics.drawString(GameUtil.menuTexts[11], 95, 88, 0);
            graphics.setColor(255, 255, 255);
            graphics.drawString(GameUtil.menuTexts[6], 45, 88, 0);
        }
        else {
            graphics.setColor(216, 216, 216);
            graphics.drawString(GameUtil.menuTexts[6], 45, 88, 0);
            graphics.setColor(255, 255, 255);
            graphics.drawString(GameUtil.menuTexts[11], 95, 88, 0);
        }

        graphics.setColor(216, 216, 216);
        graphics.drawString(GameUtil.menuTexts[4], 67, 60, 0);
    }

    /**
     * Same paging as the controls screen, with the text picked by level. A musicType outside 1 to
     * 5 leaves the length at 0, so pageCount is 0 and no text is drawn.
     */
    private void drawStory(Graphics graphics) { //绘制剧情界面
        graphics.setColor(216, 216, 216);
        graphics.setFont(GameUtil.smallFont);

        int cellStartX = 20;
        int cellStartY = 20;
        int cellWidth = 10;
        int maxRows = 12;
        int textLength = 0;
        switch (GameUtil.musicType) {
            case 1:
                textLength = MainCanvas.storyText1.length();
                break;
            case 2:
                textLength = MainCanvas.storyText2.length();
                break;
            case 3:
                textLength = MainCanvas.storyText3.length();
                break;
            case 4:
                textLength = MainCanvas.storyText4.length();
                break;
            case 5:
                textLength = MainCanvas.storyText5.length();
        }

        MainCanvas.pageCount = (byte)(textLength / cellWidth / maxRows);
        if (MainCanvas.pageCount * cellWidth * maxRows < textLength) {
            ++MainCanvas.pageCount;
        }

        switch (GameUtil.musicType) {
            case 1:
                this.drawWrappedText(graphics, MainCanvas.storyText1, (byte)cellWidth, cellStartX, cellStartY, 0 + MainCanvas.scrollRow * maxRows, maxRows - 1 + MainCanvas.scrollRow * maxRows);
                break;
            case 2:
                this.drawWrappedText(graphics, MainCanvas.storyText2, (byte)cellWidth, cellStartX, cellStartY, 0 + MainCanvas.scrollRow * maxRows, maxRows - 1 + MainCanvas.scrollRow * maxRows);
                break;
            case 3:
                this.drawWrappedText(graphics, MainCanvas.storyText3, (byte)cellWidth, cellStartX, cellStartY, 0 + MainCanvas.scrollRow * maxRows, maxRows - 1 + MainCanvas.scrollRow * maxRows);
                break;
            case 4:
                this.drawWrappedText(graphics, MainCanvas.storyText4, (byte)cellWidth, cellStartX, cellStartY, 0 + MainCanvas.scrollRow * maxRows, maxRows - 1 + MainCanvas.scrollRow * maxRows);
                break;
            case 5:
                this.drawWrappedText(graphics, MainCanvas.storyText5, (byte)cellWidth, cellStartX, cellStartY, 0 + MainCanvas.scrollRow * maxRows, maxRows - 1 + MainCanvas.scrollRow * maxRows);
        }

        if (MainCanvas.scrollRow != 0) { //显示左右翻页箭头
            graphics.setColor(255, 255, 255);
            graphics.drawString("<", 0, MainCanvas.screenHeight / 2 - 10, 0);
        }

        if (MainCanvas.scrollRow < MainCanvas.pageCount - 1) {
            graphics.setColor(255, 255, 255);
            graphics.drawString(">", MainCanvas.screenWidth - 15, MainCanvas.screenHeight / 2 - 10, 0);
        }

        this.drawSoftKeys(graphics, (byte)1);
    }

    /**
     * 装饰游戏界面
     * 左软键和右软键
     */
    private void drawSoftKeys(Graphics graphics, byte mode) { //左软键，右软键文本
        // Mode 0 draws both labels (menuTexts[6] left, menuTexts[5] right), 1 only the right, 2
        // only the left, and any other mode none. It reads the view size from map, so it relies on
        // a loaded level.
        graphics.setColor(255, 255, 255);
        graphics.setClip(0, 0, MainCanvas.map.getViewWidth(), MainCanvas.map.getViewHeight());
        switch (mode) {
            case 0:
                graphics.drawString(GameUtil.menuTexts[6], 5, MainCanvas.map.getViewHeight() - 25, 0);
                graphics.drawString(GameUtil.menuTexts[5], MainCanvas.map.getViewWidth() - 36 - 5, MainCanvas.map.getViewHeight() - 25, 0);
                break;
            case 1:
                graphics.drawString(GameUtil.menuTexts[5], MainCanvas.map.getViewWidth() - 36 - 5, MainCanvas.map.getViewHeight() - 25, 0);
                break;
            case 2:
                graphics.drawString(GameUtil.menuTexts[6], 5, MainCanvas.map.getViewHeight() - 25, 0);
        }

    }

    /**
     * Splits the text into rows of cellWidth characters and draws rows startRow to endRow, one
     * character per 20-px cell and 22 px per row, with startRow placed at startY. Example:
     * cellWidth 10, startRow 12 and endRow 23 draw characters 120 to 239 as page two. Any
     * exception is printed and ends the drawing.
     */
    private void drawWrappedText(Graphics graphics, String content, byte cellWidth, int startX, int startY, int startRow, int endRow) {
        try {
            graphics.setColor(216, 216, 216);
            graphics.setFont(GameUtil.smallFont);
            String rowText;

			/*
			* for 语句用于遍历文本内容，将文本按每行 cellWidth 字符分割成多行。
			* 由于每次循环遍历一行文本，因此 i 的递增是逐行进行的。
			* 每次循环递增表示处理下一行文本，直到文本末尾，循环退出。
			 */

            for(int i = startRow; i < content.length() / cellWidth + 1; ++i) {
                // The row index equal to length / cellWidth is the partial last row, cut at the
                // text length to stay in range; when the length is a multiple of cellWidth it is
                // empty.
                if (i == content.length() / cellWidth) {
                    rowText = content.substring(i * cellWidth, content.length());
                }
                else {
                    rowText = content.substring(i * cellWidth, cellWidth * (i + 1));
                }

                for(int j = 0; j < rowText.length(); ++j) {
                    graphics.drawString(rowText.substring(j, j + 1), startX + j * 20, startY + (i - startRow) * 22, 0);
                    GameUtil.drawPlaceholder(graphics, startX + j * 20, startY + (i - startRow) * 22, 0);
                }

                // The check comes after drawing, so endRow itself is drawn.
                if (i >= endRow) {
                    return;
                }
            }
        }
        catch(Exception ex) {
            System.out.println("text:" + ex.toString());
        }

    }

    /**
     * Clears to white and leaves the clip on the top-left quarter (centerX by centerY); callers
     * set their own clip before drawing.
     */
    private void clearCanvas(Graphics graphics) {
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        graphics.setClip(0, 0, MainCanvas.centerX, MainCanvas.centerY);
    }

    /**
     * Splash sequence, one step per paint: frames 1 to 39 show the top 116x60 of the logo and
     * under it a strip from row 60, 17 px high, that widens 4 px per frame (156 px at frame 39);
     * frames 40 to 49 reveal the title image through ten bands 10 px apart; from 50 the full title
     * shows. At 80 the images are dropped and showingLogo cleared, so the next run pass starts
     * loading.
     */
    public void drawLogo(Graphics graphics) {
        try {
            this.clearCanvas(graphics);
            ++this.logoFrame;
            if (this.logoFrame < 40) {
                drawImageClipped(graphics, this.logoImage, MainCanvas.centerX - 58, MainCanvas.centerY - 65, 0, 0, 116, 60);
                drawImageClipped(graphics, this.logoImage, MainCanvas.centerX - 58, MainCanvas.centerY + 5, 0, 60, this.logoFrame * 4, 17);
            }
            else {
                this.clearCanvas(graphics);
                if (this.logoFrame < 50) {
                    for(int i = 1; i < 11; ++i) {
                        // Band i ends at the image top + i * 10 and has height logoFrame - 40, so
                        // at frame 45 each band is 5 px tall and grows upward from its base line.
                        graphics.setClip((MainCanvas.screenWidth - this.titleImage.getWidth()) / 2, (MainCanvas.screenHeight - this.titleImage.getHeight()) / 2 + i * 10 - (this.logoFrame - 40), MainCanvas.screenWidth, this.logoFrame - 40);
                        graphics.drawImage(this.titleImage, (MainCanvas.screenWidth - this.titleImage.getWidth()) / 2, (MainCanvas.screenHeight - this.titleImage.getHeight()) / 2, 0);
                    }
                }
                else {
                    graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                    graphics.drawImage(this.titleImage, (MainCanvas.screenWidth - this.titleImage.getWidth()) / 2, (MainCanvas.screenHeight - this.titleImage.getHeight()) / 2, 0);
                }

                graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                // centerX >> 1 and centerY >> 1 halve the center, so the box is centered on (60,
                // 80).
                graphics.drawImage(this.boundingBoxImage, MainCanvas.centerX >> 1, MainCanvas.centerY >> 1, Graphics.HCENTER | Graphics.VCENTER);
            }

            // Dropping the references lets the collector reclaim the splash images; later paints
            // skip drawLogo because showingLogo is false.
            if (this.logoFrame >= 80) {
                this.logoImage = null;
                this.boundingBoxImage = null;
                this.titleImage = null;
                this.showingLogo = false;
                System.gc();
            }

            graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        }
        catch(Exception ex) {
            System.out.println("showLogo error");
        }
    }

    /**
     * Draws the region (clipX, clipY, clipW, clipH) of image at (x, y): the clip limits output to
     * clipW by clipH and the image is shifted back by clipX, clipY. Example: clipY 60 draws the
     * image at y - 60 so its row 60 lands on y. The clip is then reset to the full screen.
     */
    public static void drawImageClipped(Graphics graphics, Image image, int x, int y, int clipX, int clipY, int clipW, int clipH) {
        graphics.setClip(x, y, clipW, clipH);
        graphics.drawImage(image, x - clipX, y - clipY, 0);
        resetClip(graphics);
    }

    /**
     * Restores the full 240x320 logical clip after a clipped draw.
     */
    public static void resetClip(Graphics graphics) {
        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }
}
