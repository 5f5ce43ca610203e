/*
 * Drives real stages on one booted GameScreen by pressing keys and watching StageScreen's static
 * mode. start launches a stage from the main menu and waits for mode 1, go fires into mode 3,
 * drive follows the level's route cell by cell with a speed controller built on steer, and fall
 * holds LEFT until mode 13. Each test ends back in state 8, which the next test's start requires.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/** Plays stages through StageScreen as GameScreen runs it, one MIDlet for all the tests. */
public class StageTest {
    /**
     * Set once in boot and used by every test.
     */
    static GameScreen game;

    @BeforeClass
    public static void boot() throws Exception {
        game = Host.boot();
    }

    /** Starts a stage from the main menu; returns it once it waits in its intro. */
    static StageScreen start(int level, int character, int mode, int... players) throws Exception {
        assertTrue(Host.reach(8, 10000));
        // The trailing arguments go into MenuScreen.selectionStack before startStage. In the
        // challenge test, the second value, 2, comes back as playerType once the turn passes.
        MenuScreen.selectionStack = players;
        game.startStage(level, character, mode);
        assertTrue(Host.reach(9, 10000));
        // The private stage field is read by reflection once state 9 is reached.
        Field f = GameScreen.class.getDeclaredField("stage");
        f.setAccessible(true);
        StageScreen stage = (StageScreen) f.get(game);
        assertTrue(waitMode(1, 10000));
        return stage;
    }

    /**
     * Polls the static mode every 10 ms until it matches or the time is up.
     */
    static boolean waitMode(int mode, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (StageScreen.mode() != mode && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        return StageScreen.mode() == mode;
    }

    /** From the intro into play. */
    static void go() throws Exception {
        Host.press(Host.FIRE);
        assertTrue(waitMode(3, 5000));
    }

    /** Steers along the route from the start to the goal with the arrow keys. */
    static void drive(StageScreen stage) throws Exception {
        // Scans for the start cell (type 1). The loop needs one to exist, which ResourceTest
        // checks for every level.
        int[] types = Levels.types();
        int cell = 0;
        while (types[cell] != 1) {
            ++cell;
        }
        int lastX = stage.carX;
        int lastY = stage.carY;
        int last = stage.elapsedTicks;
        // Follows nextIndex from the start until it gives -1 or the stage leaves mode 3. For each
        // cell, points 1 to segmentCount in Keys.slots after the cell's index are the targets.
        for (cell = stage.nextIndex(cell); cell != -1 && StageScreen.mode() == 3; cell = stage.nextIndex(cell)) {
            for (int p = 1; p <= Levels.segmentCount(cell); ++p) {
                StageScreen.Cell to = Keys.slots[Keys.indexOf(cell) + p];
                // Slot coordinates are shifted right by 12 to compare with carX and carY.
                int tx = to.x >> 12;
                int ty = to.y >> 12;
                // A target counts as reached within 6 of summed x and y distance.
                while (StageScreen.mode() == 3 && Math.abs(stage.carX - tx) + Math.abs(stage.carY - ty) > 6) {
                    // dt is the ticks since the last step, at least 1 so the speed division never
                    // divides by zero.
                    int dt = Math.max(1, stage.elapsedTicks - last);
                    // The wanted speed per axis is 40 times that axis's distance over the larger
                    // distance, with the divisor kept at least 10. For example, 100 right and 50
                    // down give 40 and 20, while 3 right gives 3*40/10 = 12.
                    int far = Math.max(10, Math.max(Math.abs(tx - stage.carX), Math.abs(ty - stage.carY)));
                    // The measured speed is the distance moved since the last step times 1000 over
                    // dt.
                    steer((stage.carX - lastX) * 1000 / dt, (tx - stage.carX) * 40 / far, Host.LEFT, Host.RIGHT);
                    steer((stage.carY - lastY) * 1000 / dt, (ty - stage.carY) * 40 / far, Host.UP, Host.DOWN);
                    lastX = stage.carX;
                    lastY = stage.carY;
                    last = stage.elapsedTicks;
                    Thread.sleep(30);
                }
            }
        }
        // Codes -4 to -1 (RIGHT, LEFT, DOWN, UP) are released so no arrow stays held into the next
        // mode.
        for (int key = -4; key < 0; ++key) {
            game.keyReleased(key);
        }
    }

    /** Holds the key that brings the speed near the wanted one, in pixels a second. */
    static void steer(int speed, int want, int less, int more) {
        // Both keys are released every step. One is pressed again only when the speed is more than
        // 8 off; for example, speed 10 against 40 presses more.
        game.keyReleased(less);
        game.keyReleased(more);
        if (Math.abs(speed - want) > 8) {
            game.keyPressed(speed < want ? more : less);
        }
    }

    /** Rolls off the route: the level is lost. */
    static void fall(int mode) throws Exception {
        // The key is released only after mode 13 is seen, then the caller's follow-up mode is
        // awaited.
        game.keyPressed(Host.LEFT);
        assertTrue(waitMode(13, 5000));
        game.keyReleased(Host.LEFT);
        assertTrue(waitMode(mode, 5000));
    }

    /** Picks the menu item with this text. */
    static void pick(StageScreen stage, int id) throws Exception {
        // Presses DOWN up to nine times until the item under the cursor, taken modulo the item
        // count, has the wanted id, with an empty list counting as no match. Fire is pressed in
        // either case.
        for (int i = 0; i < 9 && (stage.menuIds.length == 0 || stage.menuIds[stage.menuCursor % stage.menuIds.length] != id); ++i) {
            Host.press(Host.DOWN);
        }
        Host.press(Host.FIRE);
    }

    @Test
    public void clearsALevelByKeys() throws Exception {
        // Level 0, character 0, mode 0. The total in stageTotals[3] must rise by one on a clear.
        StageScreen stage = start(0, 0, 0);
        int goals = game.stageTotals[3];
        go();
        drive(stage);
        assertTrue(waitMode(6, 5000));
        assertTrue(game.levelStars[0] > 0);
        assertTrue(game.levelScores[0] > 0);
        assertEquals(goals + 1, game.stageTotals[3]);
        // Two fires move from mode 6 to mode 12, where item id 5 leads out.
        Host.press(Host.FIRE);
        Host.press(Host.FIRE);
        assertTrue(waitMode(12, 2000));
        pick(stage, 5);
        assertTrue(Host.reach(8, 10000));
    }

    @Test
    public void fallCostsABallAndPauseQuits() throws Exception {
        // Mode 1 with character 1. One fall leaves mode 2 with two balls, the right soft key gives
        // mode 9, and items 16 then 2 quit.
        StageScreen stage = start(0, 1, 1);
        go();
        fall(2);
        assertEquals(2, stage.balls);
        Host.press(Host.SOFT_RIGHT);
        assertEquals(9, StageScreen.mode());
        pick(stage, 16);
        pick(stage, 2);
        assertTrue(Host.reach(8, 10000));
    }

    @Test
    public void lastBallGivesTheContinueMenu() throws Exception {
        // balls is set to 1 before play, so the fall ends in mode 14, whose item 3 returns to the
        // menu.
        StageScreen stage = start(1, 0, 0);
        stage.balls = 1;
        go();
        fall(14);
        pick(stage, 3);
        assertTrue(Host.reach(8, 10000));
    }

    @Test
    public void challengeTakesTurnsToTheTable() throws Exception {
        // Mode 2 with players 0 and 2 builds 11 slots, and runPos is set to the last one. After
        // the first fall, the turn is with player 1 of type 2.
        StageScreen stage = start(0, 0, 2, 0, 2);
        assertEquals(11, stage.slots.length);
        stage.runPos = 10;
        go();
        fall(1);
        assertEquals(1, stage.player);
        assertEquals(2, stage.playerType);
        go();
        drive(stage);
        assertTrue(waitMode(6, 5000));
        assertTrue(StageScreen.stageRows[1][1] > 0);
        Host.press(Host.FIRE);
        Host.press(Host.FIRE);
        assertTrue(waitMode(15, 5000));
        pick(stage, 4);
        assertTrue(Host.reach(8, 10000));
    }

    @Test
    public void timeAttackKeepsTheBestRun() throws Exception {
        // Mode 3 on level 2 with character 3. After the clear, the ghost arrays are filled and
        // stageRows[0][5] equals the level's stored score.
        StageScreen stage = start(2, 3, 3, 3);
        go();
        drive(stage);
        assertTrue(waitMode(6, 8000));
        assertTrue(stage.ghostX != null && stage.ghostLast > 0);
        assertEquals(game.levelScores[2], StageScreen.stageRows[0][5]);
        pick(stage, 4);
        assertTrue(Host.reach(8, 10000));
    }

    @Test
    public void partyPlaysFifteenLevelsInTurn() throws Exception {
        // Mode 4 with players 1 and 0 builds 15 slots. From runPos 14, a second fall ends in mode
        // 15.
        StageScreen stage = start(0, 1, 4, 1, 0);
        assertEquals(15, stage.slots.length);
        stage.runPos = 14;
        go();
        fall(1);
        go();
        fall(15);
        pick(stage, 4);
        assertTrue(Host.reach(8, 10000));
    }

    @Test
    public void aTopScoreOpensNameEntry() throws Exception {
        StageScreen stage = start(3, 2, 0);
        // After 250000 is set and the stage is quit through the pause menu, the main menu opens on
        // row -26 with that score, stage 0 and play mode 0 in the statics.
        StageScreen.stageRows[0][1] = 250000;
        Host.press(Host.SOFT_RIGHT);
        pick(stage, 16);
        pick(stage, 2);
        assertTrue(Host.reach(8, 10000));
        assertEquals(-26, BaseScreen.frameTable[BaseScreen.screenIndex][0]);
        assertEquals(250000, ResourceLoader.resultCode);
        assertEquals(0, ResourceLoader.selectedStage);
        assertEquals(0, MenuScreen.playMode);
    }
}
