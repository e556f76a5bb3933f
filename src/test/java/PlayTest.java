/*
 * Exercises the fighting, movement and level flow of level one, through keys and direct writes to
 * the hero and the sprite banks. Before each test, newGame leaves any running level through the
 * pause menu and starts level one again. The tests set up a scene with helpers such as
 * oneNpcBeside, then wait on the game loop. Slots with a type id below 20 are treated as NPCs, and
 * 30 as an energy box.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import app.sprite.TileMap;

/** 关卡中的玩法；每个测试从新游戏的第一关开始 */
public class PlayTest {
    /**
     * Both are refreshed before each test, so they point at the current level's hero and heroes
     * bank.
     */
    private PlayScreen hero;
    private NpcBehavior npcs;

    @BeforeClass
    public static void start() {
        HeadlessPhone.start();
    }

    @Before
    public void newGame() {
        hero = HeadlessPhone.newGame();
        npcs = MainCanvas.heroes;
    }

    @Test
    public void aLevelLoadsWithTheHeroHudNpcsAndMusic() {
        assertEquals(3, hero.lives);
        assertEquals(63, hero.energyBar);
        assertNotNull(hero.topImage);
        // 56 tiles of 16 pixels, 896 pixels wide.
        assertEquals(56 * 16, TileMap.getMapWidth());
        for (int i = 0; i < 3; i++) {
            assertTrue(npcs.getSpriteTypeId(i) < 20);
        }
        assertTrue(GameUtil.musicOn);
        assertEquals(Player.STARTED, GameUtil.musicPlayer.getState());
    }

    @Test
    public void theWallAboveTheFloorStopsTheHero() {
        // The calm NPC stands 90 pixels away, out of the walk. UP is held for 40 frames, about 2.2
        // s, and then the feet must stay put for 5 more.
        HeadlessPhone.oneNpcBeside(90, true);
        HeadlessPhone.canvas.keyPressed(HeadlessPhone.UP);
        HeadlessPhone.frames(40);
        int feet = hero.positions[0];
        HeadlessPhone.frames(5);
        HeadlessPhone.canvas.keyReleased(HeadlessPhone.UP);
        // 10 * 16 = 160 is the first floor row the level tests accept, so the feet must stop
        // between 160 and 182.
        assertTrue("feet at " + feet, feet >= 10 * 16 && feet < 182);
        assertEquals(feet, hero.positions[0]);
    }

    @Test
    public void aPunchLowersAnNpcsHpAndABeatenNpcAdds200() {
        HeadlessPhone.oneNpcBeside(20, true);
        // addHp adds a difference, so this sets hp to exactly 3. At hp 20 it adds −17.
        npcs.addHp(0, (short) (3 - npcs.getHp(0)));
        HeadlessPhone.press(HeadlessPhone.KEY_5);
        HeadlessPhone.waitFor("the punch lands", () -> npcs.getHp(0) <= 0, 2000);
        HeadlessPhone.waitFor("the NPC is gone", () -> npcs.isFree(0), 5000);
        // Beating the NPC counts 200 into unusedCounter and 30 into progress, both measured from
        // the new game.
        assertEquals(200, GameUtil.unusedCounter);
        assertEquals(30, hero.progress);
    }

    @Test
    public void attackingAgainAfterAHitChainsTheCombo() {
        HeadlessPhone.oneNpcBeside(20, true);
        HeadlessPhone.press(HeadlessPhone.KEY_5);
        // The first hit sets hero.stunned. Each further key 5 press then moves the hero's variant
        // on, to 12 and then 13.
        HeadlessPhone.waitFor("the punch lands", () -> hero.stunned, 1000);
        HeadlessPhone.press(HeadlessPhone.KEY_5);
        HeadlessPhone.waitFor("the combo follows", () -> hero.getVariant(0) == 12, 1000);
        HeadlessPhone.press(HeadlessPhone.KEY_5);
        HeadlessPhone.waitFor("the combo goes on", () -> hero.getVariant(0) == 13, 1000);
    }

    @Test
    public void aThrownItemFliesAndHurtsTheNpcItMeets() {
        HeadlessPhone.oneNpcBeside(60, true);
        // One item in hand; key 7 throws it and the count drops to 0.
        hero.itemCount = 1;
        HeadlessPhone.press(HeadlessPhone.KEY_7);
        HeadlessPhone.waitFor("the item flies", hero::hasActivePiece, 1000);
        assertEquals(0, hero.itemCount);
        // The hit leaves the NPC at hp 10 and in variant 6, the value the falling tests also wait
        // for.
        HeadlessPhone.waitFor("the item hits", () -> npcs.getHp(0) == 10, 2000);
        assertEquals(6, npcs.getVariant(0));
    }

    @Test
    public void theSpecialWithFullRageFellsEveryNpc() {
        // After key 9, the hero is in variant 8 and progress is back at 0.
        hero.progress = 318;
        HeadlessPhone.press(HeadlessPhone.KEY_9);
        assertEquals(8, hero.getVariant(0));
        assertEquals(0, hero.progress);
        HeadlessPhone.waitFor("the NPCs fall", () -> npcs.getVariant(0) == 6 && npcs.getVariant(1) == 6
                && npcs.getVariant(2) == 6, 4000);
    }

    @Test
    public void npcsThatEnterWhileTheSpecialPlaysKeepTheirFeetOnTheFloor() {
        hero.progress = 318;
        HeadlessPhone.press(HeadlessPhone.KEY_9);
        for (int i = 0; i < 3; i++) {
            // Freeing the three NPCs makes room for the next ones to enter while variant 8 still
            // plays.
            npcs.setFree(i, true);
        }
        // offset 1, an NPC present and the special still on together show that the new NPCs came
        // in during it.
        HeadlessPhone.waitFor("the next NPCs enter during the special", () -> hero.offset == 1 && firstNpc() >= 0
                && hero.getVariant(0) == 8, 2000);
        HeadlessPhone.waitFor("the special ends", () -> hero.getVariant(0) != 8, 5000);
        HeadlessPhone.frames(2);
        for (int i = 0; i < npcs.getCapacity(); i++) {
            if (!npcs.isFree(i) && npcs.getSpriteTypeId(i) < 20) {
                int feet = npcs.getY(i) + npcs.getBodyY(i) + npcs.getBodyHeight(i);
                // Each live NPC's feet must lie in rows 10 to 18, that is from 160 up to but not
                // including 304.
                assertTrue("feet at " + feet, feet >= 10 * 16 && feet < 19 * 16);
            }
        }
    }

    private int firstNpc() {
        // Returns the lowest live slot with an NPC type, or −1 when there is none.
        for (int i = 0; i < npcs.getCapacity(); i++) {
            if (!npcs.isFree(i) && npcs.getSpriteTypeId(i) < 20) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void anNpcBackingOffOrHitAtTheLevelsRightEndStaysInView() {
        oneNpcBesideTheHeroInTheLastSection(40);
        // hp is raised to 200 so that thirty punches leave it standing. Afterwards it must have
        // lost at least 30.
        npcs.addHp(0, (short) (200 - npcs.getHp(0)));
        npcs.initSprite(0, 5, 0);
        HeadlessPhone.frames(40);
        assertInView(0);
        for (int i = 0; i < 30; i++) {
            // Each round puts the NPC back on the hero's row and feet line, so every punch can
            // land.
            npcs.setPosition(0, npcs.getX(0), hero.getY(0));
            npcs.setFeetY(0, (short) hero.positions[0]);
            HeadlessPhone.press(HeadlessPhone.KEY_5);
            HeadlessPhone.frames(3);
        }
        assertInView(0);
        assertTrue("hp " + npcs.getHp(0), npcs.getHp(0) <= 170);
    }

    @Test
    public void anNpcWithItsFeetAtTheTopOfTheFloorInTheRightEndWallDoesNotStopTheGame() {
        oneNpcBesideTheHeroInTheLastSection(60);
        // setPosition takes the sprite's origin, so subtracting the body offsets puts the body's
        // left edge at x 820. It puts the feet at 10 * 16 + 2 = 162, two pixels past the floor's
        // top line.
        npcs.setPosition(0, 820 - npcs.getBodyX(0), 10 * 16 + 2 - npcs.getBodyY(0) - npcs.getBodyHeight(0));
        npcs.setFeetY(0, (short) (10 * 16 + 2));
        int x = hero.getX(0);
        HeadlessPhone.canvas.keyPressed(HeadlessPhone.LEFT);
        // The hero must move more than 10 pixels left within 2 seconds, which needs the loop to
        // keep running.
        HeadlessPhone.waitFor("the hero walks on", () -> hero.getX(0) < x - 10, 2000);
        HeadlessPhone.canvas.keyReleased(HeadlessPhone.LEFT);
    }

    @Test
    public void aSparkSpawnedIntoAFullBankIsLeftOut() {
        // The bank is filled with the pause menu open, and RIGHT_SOFT closes it at the end.
        HeadlessPhone.press(HeadlessPhone.LEFT_SOFT);
        // This makes one spawn more than there are slots: with capacity 8, that is 9 calls. The
        // last one must be dropped without error, and every slot must stay taken.
        for (int i = 0; i <= MainCanvas.bullets.getCapacity(); i++) {
            MainCanvas.bullets.spawnSprite(100, 200, (short) 35, (byte) 0, (byte) 0, false, (byte) 0, (byte) 0,
                    (byte) 0, (byte) 0);
        }
        for (int i = 0; i < MainCanvas.bullets.getCapacity(); i++) {
            assertFalse(MainCanvas.bullets.isFree(i));
        }
        HeadlessPhone.press(HeadlessPhone.RIGHT_SOFT);
    }

    /** 第一关最后一段（视野停在右端墙前），只留一个敌人在主角旁边 dx 处 */
    private void oneNpcBesideTheHeroInTheLastSection(int dx) {
        noMoreNpcsEnter();
        // offset 2, a view at x 577 and the hero at x 760 place the scene in the last section,
        // before the right-end wall.
        hero.offset = 2;
        TileMap.setPixelPosition(577, 0);
        hero.setPosition(0, 760, hero.getY(0));
        HeadlessPhone.oneNpcBeside(dx, true);
    }

    private void assertInView(int i) {
        // The body's right edge must not pass the view's right edge, which is pixelX plus the view
        // width.
        int right = npcs.getX(i) + npcs.getBodyX(i) + npcs.getBodyWidth(i);
        assertTrue("right edge at " + right, right <= TileMap.getPixelX() + TileMap.getViewWidth());
    }

    private static void noMoreNpcsEnter() {
        // Frees every monsters-bank slot with a type id below 20. The callers rely on this so that
        // no further NPCs come in.
        for (int i = 0; i < MainCanvas.monsters.getCapacity(); i++) {
            if (MainCanvas.monsters.getSpriteTypeId(i) < 20) {
                MainCanvas.monsters.setFree(i, true);
            }
        }
    }

    @Test
    public void walkingIntoAStandingNpcGrabsItAndTheAttackKeyThrowsIt() {
        HeadlessPhone.oneNpcBeside(40, true);
        HeadlessPhone.canvas.keyPressed(HeadlessPhone.RIGHT);
        // Walking right into the NPC 40 pixels away puts the hero in variant 6 and the held NPC in
        // variant 7. FIRE then throws it.
        HeadlessPhone.waitFor("the hero grabs the NPC", () -> hero.getVariant(0) == 6, 2000);
        HeadlessPhone.canvas.keyReleased(HeadlessPhone.RIGHT);
        assertEquals(7, npcs.getVariant(0));
        HeadlessPhone.press(HeadlessPhone.FIRE);
        HeadlessPhone.waitFor("the NPC is thrown", () -> npcs.getVariant(0) == 6, 1000);
        assertEquals(10, npcs.getHp(0));
        // hitBar keeps the last hit NPC's type id and its hp, here 10.
        assertEquals(npcs.getSpriteTypeId(0), GameUtil.hitBar[0]);
        assertEquals(10, GameUtil.hitBar[1]);
    }

    @Test
    public void anEnergyBoxIsPickedUpWithTheAttackKey() {
        // The calm NPC stands 90 pixels to the left, and the test then waits for a box of unit 0
        // to appear.
        HeadlessPhone.oneNpcBeside(-90, true);
        HeadlessPhone.waitFor("a box enters", () -> box(0) >= 0, 2000);
        int box = box(0);
        hero.energyBar = 30;
        // The hero's y is chosen so that its body bottom meets the box's body bottom: box y +
        // bodyY + bodyHeight − hero bodyY − hero bodyHeight.
        hero.setPosition(0, npcs.getX(box), npcs.getY(box) + npcs.getBodyY(box) + npcs.getBodyHeight(box)
                - hero.getBodyY(0) - hero.getBodyHeight(0));
        HeadlessPhone.frames(2);
        HeadlessPhone.press(HeadlessPhone.KEY_5);
        assertEquals(10, hero.getVariant(0));
        // The pickup raises energy from 30 to 55, a gain of 25.
        assertEquals(55, hero.energyBar);
        HeadlessPhone.waitFor("the box is gone", () -> npcs.isFree(box), 2000);
    }

    private int box(int unit) {
        for (int i = 0; i < npcs.getCapacity(); i++) {
            // Returns the lowest live box slot (type 30) of the given unit, or −1.
            if (!npcs.isFree(i) && npcs.getSpriteTypeId(i) == 30 && npcs.getUnit(i) == unit) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void atZeroEnergyTheHeroLosesALifeAndComesBack() {
        // An attacking NPC drains the last point. Losing a life refills energy to 63 and resets
        // the hero's variant.
        HeadlessPhone.oneNpcBeside(20, false);
        hero.energyBar = 1;
        HeadlessPhone.waitFor("a life is lost", () -> hero.lives == 2, 10000);
        assertEquals(63, hero.energyBar);
        assertEquals(0, hero.getVariant(0));
    }

    @Test
    public void theNextLevelLoadsAfterTheLastNpc() {
        noMoreNpcsEnter();
        for (int i = 0; i < 3; i++) {
            // addHp with minus the hp brings each of the three NPCs to 0, and initSprite puts each
            // in state 6.
            npcs.addHp(i, (short) -npcs.getHp(i));
            npcs.initSprite(i, 6, 0);
        }
        HeadlessPhone.waitForLevel(2);
        assertSame(hero, MainCanvas.player);
        // The same hero object carries over. 600 is 3 × 200 for the three beaten NPCs.
        assertEquals(600, GameUtil.unusedCounter);
        assertEquals(3, hero.lives);
    }
}
