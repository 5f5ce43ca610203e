/*
 * Runs the game's top-level flow as a numbered state machine held in GameCanvas.state: updateLogic
 * advances it once per tick and render draws the screen for the current state. Loads work by
 * queuing flattened resource-id lists on GameCanvas.loader, showing a loading state (5 or 14) and
 * switching to the saved nextState when the loader's state reaches 2. A suspend or resume sets
 * paused and, in menu states, readyToSwitch; together these make render show a resume panel and
 * updateLogic wait for a key. Progress (stage totals, four high-score tables, per-level scores and
 * stars, sound settings) is kept in fields here and written to a single RMS record by saveData,
 * then read back by loadData in the same field order. World level ranges come from
 * Levels.levelDefs and drive the lock checks that choose which world's scenery the menu loads.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import monkey.Monkey;

public final class GameScreen extends GameCanvas {
    /**
     * Groups queued for the menu screens; enterLoading copies these and appends one world's
     * scenery after them.
     */
    public static final long[][] menuGroups =
            new long[][]{DataTables.menuResources, DataTables.secondWorldScenery};
    /**
     * Resource ids that beginLoad leaves in the loader queue; it removes every other queued id
     * before starting a new load.
     */
    public static final long[][] residentGroups = new long[][]{DataTables.bootResources};
    /**
     * Default name stored in the seeded high-score entries; its seven bytes match the fixed
     * seven-byte name width that loadData and saveData use.
     */
    public static final byte[] flagBytes = { (byte)65, (byte)73, 65, 73, (byte)0, (byte)0, (byte)0 };
    /**
     * Seeded into every high-score table by resetData; because the values descend, each insert
     * lands one rank below the previous one.
     */
    public static final int[] scoreThresholds = { 300000, 200000, 100000, 50000, 25000, 10000 };
    public Monkey app;
    public MenuScreen menu;
    private WorldMap world;
    private StageScreen stage;
    public int frameCount;
    /**
     * State entered when the loader reports state 2; set by beginLoad and read in states 5 and 14.
     */
    private int nextState;
    public boolean musicWanted;
    /**
     * Indexed [table][rank]: four tables of six ranks, highest score at rank 0, as kept by
     * addScore.
     */
    public int[][] topScores;
    /**
     * Names parallel to topScores, one seven-byte row per rank.
     */
    public byte[][][] topNames;
    /**
     * Indexed by level and sized to DataTables.levelMaps, like levelStars.
     */
    public int[] levelScores;
    public int[] levelStars;
    public int[] stageTotals;
    /**
     * Clock truncated to int each tick; drawTitle divides it by 300 to blink the title prompt.
     */
    public static int animTick;
    public static long lastTime;
    public boolean demoMode;
    /**
     * Last flattened id list passed to the loader by beginLoad; state 15 queues it again.
     */
    public long[] loadList;
    /**
     * Loading state (5 or 14) that beginLoad entered; state 15 switches back to it.
     */
    public int loadState;
    /**
     * 0 turns sound off; loadData keeps a stored value above 1 in MenuScreen.lastSoundOption but
     * plays it as 1.
     */
    public static int soundOption;
    public static boolean soundOn = true;
    public static int worldType;
    public Image logo;
    public Image tileImage;
    public Image backgroundImage;
    public boolean paused;
    public static int usedMemory;
    public static int peakMemory;
    /**
     * Set when a resume lands in state 7 or 8; while it and paused are both true, render shows
     * drawPanel and updateLogic waits for a key.
     */
    public boolean readyToSwitch;
    public int suspendCount = 0;
    public int resumeCount = 0;
    public boolean resumed;
    /**
     * Indexed by world 0 to 2; enterLoading appends one of these to the menu groups.
     */
    public static final long[][] worldScenery =
            new long[][]{DataTables.firstWorldScenery, DataTables.secondWorldScenery, DataTables.thirdWorldScenery};
    /**
     * Frames counted in states 8 and 9 while music has finished and is still wanted; each 20th one
     * calls refreshMusic.
     */
    public int idleTicks = 0;
    /**
     * Raises the blinking title prompt by this many pixels.
     */
    public static int offsetY = 0;

    /**
     * Only stores the MIDlet and two flags; the menu, saved data and resources are created by
     * initGame when updateLogic runs in state 0.
     */
    public GameScreen(Monkey app) {
        this.demoMode = false;
        this.musicWanted = true;
        this.app = app;
    }

    /**
     * Ignored in state 5. Only the first call while not paused counts; state 9 pauses the stage
     * itself and keeps music state, while every other state stops the music.
     */
    public final void suspend() {
        if (GameCanvas.state == 5) {
            return;
        } else {
            try {
                if (!this.paused) {
                    this.paused = true;
                    ++this.suspendCount;
                    if (GameCanvas.state == 9) {
                        this.stage.pauseStage();
                    } else if (GameCanvas.state == 5) {
                        this.stage.exiting = true;
                    }

                    if (GameCanvas.state != 9) {
                        this.pauseMusic();
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Ignored in state 5. In states 7 and 8 paused stays true and readyToSwitch is set, so the
     * player sees the panel and must press a key; other states unpause directly.
     */
    public final void resume() {
        if (GameCanvas.state == 5) {
            return;
        } else {
            try {
                if (this.paused) {
                    ++this.resumeCount;
                    if (GameCanvas.state != 8 && GameCanvas.state != 7) {
                        this.paused = false;
                    } else {
                        this.readyToSwitch = true;
                    }
                }

                // Runs even when nothing was paused, so every resume outside state 5 waits half a
                // second before resumed is set.
                Timing.sleep(500);
            } catch (Throwable e) {
                e.printStackTrace();
            }

            resumed = true;
        }
    }

    /**
     * Sets GameCanvas.loader to null, so any later call through the loader would throw; quit is
     * the only caller here.
     */
    private static void releaseMedia() {
        if (GameCanvas.loader != null) {
            GameCanvas.loader.release();
            GameCanvas.loader = null;
        }
    }

    public final void quit() {
        // Media is released and data saved before quitApp, so the record is written before the
        // MIDlet ends.
        releaseMedia();
        this.saveData();
        this.app.quitApp();
    }

    /**
     * Every state change starts the curtain effect, which render draws over the screen until
     * DrawUtil reports it open.
     */
    private void setState(int newState) {
        GameCanvas.state = newState;
        DrawUtil.startCurtain();
    }

    /**
     * Returns true when this tick must be skipped. State 9 clears both pause flags so gameplay
     * never waits here; otherwise a paused, readyToSwitch screen waits until key mask 256 or 16 is
     * held, then clears input and restarts menu music.
     */
    private boolean handleTransition() {
        if (GameCanvas.state == 9) {
            this.paused = false;
            this.readyToSwitch = false;
            return false;
        } else if (this.paused && this.readyToSwitch) {
            if (isKeyHeld(256) || isKeyHeld(16)) {
                this.paused = false;
                GameCanvas.clearInput();
                this.resetAudio();
            }

            return true;
        } else {
            return false;
        }
    }

    public final void updateLogic() {
        try {
            lastTime = GameCanvas.timeMillis;
            // Casting the long clock keeps only its low 32 bits; a negative result is raised by
            // Integer.MAX_VALUE, so int -5 becomes 2147483642.
            animTick = (int)GameCanvas.timeMillis;
            if (animTick < 0) {
                animTick += Integer.MAX_VALUE;
            }

            if (this.handleTransition()) {
                return;
            }

            // Startup runs 0, 2, 4, 3, 6 (the last three advance inside render), then loading 14
            // leads to 7 (title) and 8 (menu); startStage loads through state 5 into 9 (gameplay).
            switch (GameCanvas.state) {
                case 0:
                    this.initGame();
                    this.setState(2);
                    break;
                case 2:
                    GameCanvas.flush(true);
                    this.setState(4);
                    break;
                case 3:
                case 4:
                case 6:
                case 10:
                case 11:
                case 12:
                case 13:
                default:
                    GameCanvas.flush(true);
                    break;
                case 5:
                    // Waits for the loader to reach state 2, then enters the state saved by
                    // beginLoad (9 after startStage).
                    if (GameCanvas.loader.state == 2) {
                        this.setState(this.nextState);
                        DrawUtil.startCurtain();
                    }
                    break;
                case 7:
                    // Any key leaves the title; its background is dropped from the loader and the
                    // field, so drawTitle would fetch it again.
                    if (GameCanvas.key != 0) {
                        this.setState(8);
                        GameCanvas.loader.removeEntry(DataTables.menuResources[2]);
                        this.backgroundImage = null;
                        GameCanvas.clearInput();
                    }
                    break;
                case 8:
                    this.menu.select(GameCanvas.key);
                    break;
                case 9:
                    // Re-links world and stage and sizes the world to the screen on every tick, so
                    // a changed screen size is picked up.
                    this.world.width = GameCanvas.screenWidth;
                    this.world.height = GameCanvas.screenHeight;
                    this.world.gameState = this.stage;
                    this.stage.world = this.world;
                    this.restartIfNeeded();
                    break;
                case 14:
                    GameCanvas.inputEnabled = true;
                    // After the menu load, the target state is entered first and then initLevel
                    // runs; readyToSwitch stays false unless paused is also set, since
                    // handleTransition checks both.
                    if (GameCanvas.loader.state == 2) {
                        this.setState(this.nextState);
                        this.initLevel();
                        this.readyToSwitch = true;
                    }
                    break;
                case 15:
                    // Waits for the curtain to open before returning to the loading state and
                    // queuing loadList again.
                    if (DrawUtil.isCurtainOpen()) {
                        this.setState(this.loadState);
                        GameCanvas.loader.queueLoad(this.loadList);
                    }

                    GameCanvas.inputEnabled = true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Set even when a state threw, so a frame is still painted after every tick.
        GameCanvas.repaintReady = true;
        Timing.sleep(5);
    }

    /**
     * Resets menu and music; with no map chosen it opens the level panel on the highest unlocked
     * world.
     */
    private void initLevel() {
        this.menu.init();
        this.resetAudio();
        if (DrawUtil.mapInfo == null) {
            int world;
            // Walks down from world 2 while isLocked holds; since world 0 is never locked this
            // always ends at 0 or above.
            for (world = 2; this.isLocked(world); --world) {
                ;
            }

            DrawUtil.showLevelPanel(this.width(), this.height(), world, true);
        }
    }

    /**
     * fromStart comes from state 6 and leads to the title (7); a reload from gameplay goes
     * straight to the menu (8) and keeps the current map's world.
     */
    private void enterLoading(boolean fromStart) {
        // One extra slot at the end holds the world's scenery.
        long[][] groups = new long[GameScreen.menuGroups.length + 1][];
        int nextState = 8;
        if (fromStart) {
            nextState = 7;
        }

        for (int i = 0; i < GameScreen.menuGroups.length; ++i) {
            groups[i] = GameScreen.menuGroups[i];
        }

        int world;
        // A map already chosen on a reload keeps its world; otherwise the highest unlocked world
        // is used.
        if (!fromStart && DrawUtil.mapInfo != null) {
            world = DrawUtil.mapInfo.index;
        } else {
            // Same descending search as initLevel; the result indexes worldScenery, so it must stay
            // within 0..2.
            for (world = 2; this.isLocked(world); --world) {
                ;
            }
        }

        groups[GameScreen.menuGroups.length] = GameScreen.worldScenery[world];
        this.beginLoad(groups, nextState, 14);
    }

    /**
     * Stops music and drops the stage and world before loading. Entering loadState starts the
     * curtain, then non-resident ids are removed and the flattened groups are queued.
     */
    private void beginLoad(long[][] groups, int nextState, int loadState) {
        this.pauseMusic();
        if (this.stage != null) {
            this.stage = null;
        }

        if (this.world != null) {
            this.world = null;
        }

        // nextState is the state entered once the loader reaches phase 2, in states 5 and 14.
        this.nextState = nextState;
        this.loadState = loadState;
        this.setState(this.loadState);
        long[] queued = GameCanvas.loader.loadQueue;

        // Drop every queued entry that is not one of the resident resources
        for (int index = 0; index < queued.length; ++index) {
            boolean remove = true;

            for (int group = 0; group < GameScreen.residentGroups.length; ++group) {
                for (int entry = 0; entry < GameScreen.residentGroups[group].length; ++entry) {
                    if (GameScreen.residentGroups[group][entry] == queued[index]) {
                        remove = false;
                        break;
                    }
                }
            }

            if (remove) {
                GameCanvas.loader.removeEntry(queued[index]);
            }
        }

        // Stored so state 15 can queue the same list again.
        this.loadList = flatten(groups);
        DrawUtil.startCurtain();
        GameCanvas.loader.queueLoad(this.loadList);
    }

    /**
     * Concatenates groups in order and skips null groups: {{1,2}, null, {3}} gives {1,2,3}; an
     * empty input gives an empty array.
     */
    private static long[] flatten(long[][] groups) {
        int total = 0;

        int group;
        int entry;
        int pos;
        for (group = 0; group < groups.length; ++group) {
            if (groups[group] != null) {
                total += groups[group].length;
            }
        }

        long[] result = new long[total];
        pos = 0;

        for (group = 0; group < groups.length; ++group) {
            if (groups[group] != null) {
                for (entry = 0; entry < groups[group].length; ++entry) {
                    result[pos] = groups[group][entry];
                    ++pos;
                }
            }
        }

        return result;
    }

    /**
     * Called each tick in state 9; when the stage reports not ready, progress is saved and the
     * menu is loaded again through state 14.
     */
    private void restartIfNeeded() {
        if (!this.stage.isReady()) {
            this.saveData();
            this.enterLoading(false);
        }

    }

    private void drawWorld(Graphics g) {
        this.world.paint(g);
    }

    /**
     * Forwards raw key codes to the menu, whatever the current state.
     */
    public final void onKey(int keyCode) {
        this.menu.handleKey(keyCode);
    }

    /**
     * Draws the current state's screen and also drives some transitions: states 3, 4 and 6 read
     * menu results here rather than in updateLogic. Any exception in drawing is swallowed.
     */
    public final void render(Graphics g) {
        // Outside the menu and gameplay the idle counter resets, so the restart check starts fresh
        // each time.
        if (GameCanvas.state != 8 && GameCanvas.state != 9) {
            this.idleTicks = 0;
        } else if (MusicPlayer.isFinished() && !this.paused && this.musicWanted) {
            ++this.idleTicks;
            if (this.idleTicks % 20 == 0) {
                this.refreshMusic();
            }
        }

        try {
            ++this.frameCount;
            // While waiting for a key after resume, only the pause panel is drawn and the curtain
            // is skipped.
            if (this.paused && this.readyToSwitch && g != null) {
                this.drawPanel(g);
                return;
            }

            switch (GameCanvas.state) {
                case 0:
                case 1:
                default:
                    break;
                case 2:
                    break;
                case 3:
                    this.menu.graphics = g;
                    GameCanvas.inputEnabled = true;
                    int result;
                    // A result of 0 turns sound off; any other result only raises an off option to
                    // 1, so a first-run value of 2 is kept.
                    if ((result = this.menu.pollResult(GameCanvas.key)) != -1) {
                        if (result == 0) {
                            MenuScreen.lastSoundOption = 0;
                            GameScreen.soundOption = 0;
                        } else if (GameScreen.soundOption == 0) {
                            MenuScreen.lastSoundOption = 1;
                            GameScreen.soundOption = 1;
                        }

                        this.setState(6);
                    }
                    break;
                case 4:
                    this.menu.graphics = g;
                    GameCanvas.inputEnabled = true;
                    // Choice 0 asks the canvas to exit, 1 sets the text layout and moves to state
                    // 3, and other results keep this screen.
                    switch (this.menu.choose(31, GameCanvas.key)) {
                        case 0:
                            GameCanvas.exitRequested = true;
                        case 2:
                        default:
                            break;
                        case 1:
                            ResourceLoader.setTextLayout(252, 223, 224, 223);
                            this.setState(3);
                    }
                    break;
                case 5:
                case 14:
                    // Both loading states share one progress screen; the curtain check below skips
                    // them.
                    this.drawLoading(g, GameCanvas.loader.getProgress());
                    break;
                case 6:
                    this.menu.graphics = g;
                    // Waits on the splash images with two white backgrounds, then starts the first
                    // menu load.
                    if (this.menu.waitFor(DataTables.splashImages, new int[]{16777215, 16777215}, 2)) {
                        this.enterLoading(true);
                    }
                    break;
                case 7:
                    this.drawTitle(g);
                    break;
                case 8:
                case 10:
                case 11:
                    this.menu.draw(g);
                    break;
                case 9:
                    this.drawWorld(g);
                    break;
                case 15:
                    GameCanvas.inputEnabled = true;
                    g.setColor(16777215);
                    g.fillRect(0, 0, this.width(), this.height());
            }

            // The curtain covers the screen while it is still opening, and always in state 6, but
            // never on the loading screens.
            if ((!DrawUtil.isCurtainOpen() || GameCanvas.state == 6)
                && GameCanvas.state != 5
                && GameCanvas.state != 14) {
                DrawUtil.drawCurtain(g, true);
            }

        } catch (Throwable e) {
        }
    }

    /**
     * Draws the resume panel. Returns early when the fonts or texts needed below are not loaded
     * yet, leaving the last frame on screen.
     */
    private void drawPanel(Graphics g) {
        try {
            if (g == null
                || DrawUtil.sprite == null
                || DrawUtil.textRenderer == null
                || ResourceLoader.texts == null) {
                return;
            }

            g.setColor(16777215);
            g.fillRect(0, 0, this.width(), this.height());
            if (this.logo != null) {
                // Anchor 3 is HCENTER|VCENTER, so the logo is centred at half width and a quarter
                // of the height.
                g.drawImage(this.logo, this.width() >> 1, this.height() >> 2, 3);
            }

            DrawUtil.sprite.alignment = 0;
            DrawUtil.sprite.drawLine(g, 5, this.height() - 20, 7);
            int[] lines;
            (lines = new int[1])[0] = 11;
            // Height is one sprite line plus 20 px of padding, later grown by the wrapped text
            // height plus 4.
            int panelHeight = 0 + DrawUtil.sprite.lineHeight * lines.length + 20;
            int margin = 7;
            int panelX = 7;
            // Example: a 240 px screen gives a 226 px panel at x 7 and a 216 px inner area, drawn
            // 1 px narrower for the border.
            int panelWidth = this.width() - margin * 2;
            int innerWidth = panelWidth - 10;
            int textHeight = WorldMap.findLineCount(DrawUtil.textRenderer, 79, innerWidth - 1);
            panelHeight += textHeight + 4;
            g.setColor(6834208);
            g.fillRoundRect(panelX, this.height() >> 1, panelWidth, panelHeight, 20, 20);
            g.setColor(11042880);
            g.drawRoundRect(panelX + 5, (this.height() >> 1) + 5, innerWidth - 1, panelHeight - 10 - 1, 15, 15);
            // The text starts 20 px below the panel top; the arrows and the key line go 4 px below
            // the text.
            int y = (this.height() >> 1) + 20;
            TextItem text = ResourceLoader.texts[79];
            DrawUtil.textRenderer.alignment = 1;
            DrawUtil.textRenderer.drawBox(g, panelX + 5, y, innerWidth - 1, textHeight, text.data, 0);
            y += 4 + textHeight;
            DrawUtil.sprite.alignment = 1;
            DrawUtil.drawArrow(g, 27, y, 0, 8);
            // Arrows sit 27 px from each edge, mirroring the left one at x 27.
            DrawUtil.drawArrow(g, this.width() - 7 - 20, y, 0, 9);
            DrawUtil.sprite.drawLine(g, this.width() >> 1, y, lines[0]);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Samples heap in use as total minus free and keeps the highest value seen in peakMemory.
     */
    private static void updateMemory() {
        GameScreen.usedMemory =
                (int)(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
        if (GameScreen.usedMemory > GameScreen.peakMemory) {
            GameScreen.peakMemory = GameScreen.usedMemory;
        }

    }

    private void drawLoading(Graphics g, int progress) {
        g.setColor(16777215);
        g.fillRect(0, 0, this.width(), this.height());
        // The bar is shifted by 25 percent: progress 50 on a 240 px screen gives 75 percent, a 180
        // px bar, and progress 75 or more fills the width.
        progress += 25;
        int barWidth = this.width() * progress / 100;

        int x;
        // One-pixel columns, each coloured by blendColor with its x position.
        for (x = 0; x < barWidth; ++x) {
            g.setColor(DrawUtil.blendColor(13755638, 5217472, x));
            g.fillRect(x, this.height() / 2, 1, 16);
        }

        if (this.tileImage == null) {
            this.tileImage = GameCanvas.loader.getImage(DataTables.bootResources[6]);
        }

        // Tiles run while x minus the tile width is below the screen width, so the last tile may
        // start past the right edge; 64 px tiles on 240 px are drawn at 0 to 256.
        for (x = 0; x - this.tileImage.getWidth() < this.width();
                x += this.tileImage.getWidth()) {
            g.drawImage(this.tileImage, x, this.height() / 2, 20);
        }

        if (this.logo == null) {
            this.logo = GameCanvas.loader.getImage(DataTables.bootResources[5]);
        }

        if (this.logo != null) {
            g.drawImage(this.logo, this.width() >> 1, this.height() >> 2, 3);
        }

        if (ResourceLoader.texts != null) {
            TextItem text = ResourceLoader.texts[9];
            // Without the sprite font the label falls back to the system font, anchored
            // HCENTER|TOP.
            if (DrawUtil.sprite == null) {
                g.drawString(text.toString(), this.width() >> 1, (this.height() >> 1) + 25, 17);
                return;
            }

            DrawUtil.sprite.alignment = 1;
            DrawUtil.sprite.drawLine(g, this.width() >> 1, (this.height() >> 1) + 25, 9);
        }

    }

    /**
     * Fetches the title background and logo lazily from the loader and caches them in fields.
     */
    private void drawTitle(Graphics g) {
        if (this.backgroundImage == null) {
            this.backgroundImage = GameCanvas.loader.getImage(DataTables.menuResources[2]);
        }

        if (this.logo == null) {
            this.logo = GameCanvas.loader.getImage(DataTables.bootResources[5]);
        }

        // Nothing is drawn until both images load; the logo is anchored HCENTER|BOTTOM at a fixed
        // point.
        if (this.backgroundImage != null && this.logo != null) {
            g.drawImage(this.backgroundImage, 0, 0, 20);
            g.drawImage(this.logo, 125, 268, 33);
        }

        Sprite sprite;
        (sprite = DrawUtil.sprite).alignment = 1;
        // Blinks: the prompt shows for 300 ms, then hides for 300 ms.
        if (animTick / 300 % 2 == 0) {
            sprite.drawLine(g, this.width() >> 1, this.height() - 20 - offsetY, 96);
        }
    }

    /**
     * Runs once in state 0. Saved data is read before resources and fonts load, then the menu
     * opens; any failure is printed and startup still goes on to state 2.
     */
    private void initGame() {
        try {
            updateMemory();
            this.menu = new MenuScreen(this);
            this.loadData();
            GameScreen.loadResources();
            DrawUtil.loadFonts();
            this.menu.open(this, 3, MenuScreen.transitions);
            this.menu.setOffset(-16);
            this.menu.handleKey(-16);
            Display.getDisplay(this.app);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the resource package, queues one fixed id followed by the splash images and boot
     * resources, and pumps the loader once per queued id before loading level definitions.
     */
    private static void loadResources() throws Exception {
        ResourceLoader.setResourcePaths("/", "");
        GameCanvas.loader.open(239098, 107, 262144, "data.spg");
        long[] ids;
        (ids = new long[DataTables.splashImages.length + 1 + DataTables.bootResources.length])[0] =
                -4294967296L;

        int i;
        for (i = 0; i < DataTables.splashImages.length; ++i) {
            ids[i + 1] = DataTables.splashImages[i];
        }

        for (i = 0; i < DataTables.bootResources.length; ++i) {
            ids[i + 1 + DataTables.splashImages.length] = DataTables.bootResources[i];
        }

        GameCanvas.loader.queueLoad(ids);

        for (i = 0; i < ids.length; ++i) {
            GameCanvas.loader.pump();
        }

        Levels.loadLevels();
    }

    /**
     * Fills 15 slots, five per world for three worlds, with distinct levels drawn from each
     * world's range; slots in world order, so slot 0 is a first-world level.
     */
    private int[] chooseRandomSlots() {
        int[] slots;
        int perWorld = (slots = new int[15]).length / 3;

        int start;
        for (start = 0; start < slots.length; ++start) {
            // Empty slots hold -1, so the duplicate check compares only against chosen levels and
            // never matches a valid index.
            slots[start] = -1;
        }

        int world = 0;

        while (world < 3) {
            start = findStart(world);
            int end = findEnd(world, start);
            int filled = 0;

            while (filled < perWorld) {
                int slot = world * perWorld + filled;

                // Retries until it draws a level not in any slot; this ends only if nextRandom can
                // return at least five distinct values for the world.
                while (true) {
                    boolean taken = false;
                    int candidate = Timing.nextRandom(start, end);

                    for (int i = 0; i < slots.length; ++i) {
                        if (slots[i] == candidate) {
                            taken = true;
                            break;
                        }
                    }

                    if (!taken) {
                        slots[slot] = candidate;
                        ++filled;
                        break;
                    }
                }
            }

            ++world;
        }

        return slots;
    }

    /**
     * Loads a stage and enters gameplay via state 5. Mode 4 replaces level with the first random
     * slot, modes 2 to 4 load every ball sprite and apply default options, and other modes load
     * only the first.
     */
    public final void startStage(int level, int stageIndex, int mode) {
        this.menu.stackPos = 0;
        long[] stageData = new long[]{DataTables.characterSprites[stageIndex]};
        int[] slots = null;
        if (mode == 4) {
            slots = this.chooseRandomSlots();
            level = slots[0];
        }

        long[] worldData = new long[0];
        // The level's world picks the scenery and worldType (world plus one); any other value
        // loads no scenery and leaves worldType unchanged.
        switch (Levels.levelDefs[level][0]) {
            case 0:
                GameScreen.worldType = 1;
                worldData = DataTables.firstWorldScenery;
                break;
            case 1:
                GameScreen.worldType = 2;
                worldData = DataTables.secondWorldScenery;
                break;
            case 2:
                GameScreen.worldType = 3;
                worldData = DataTables.thirdWorldScenery;
        }

        long[] levelData = new long[]{DataTables.levelMaps[level]};
        long[][] groups = new long[][]{stageData, DataTables.stageResources, new long[]{DataTables.ballSprites[0]}, worldData, levelData};
        if (mode == 2 || mode == 3 || mode == 4) {
            groups = new long[][]{stageData, DataTables.stageResources, DataTables.ballSprites, worldData, levelData};
        }

        this.beginLoad(groups, 9, 5);
        // Created after beginLoad, which clears both references.
        this.world = new WorldMap();
        this.stage = new StageScreen(this);
        this.stage.begin();
        this.stage.stageKind = mode;
        this.stage.playerType = stageIndex;
        if (mode == 4) {
            this.stage.slots = slots;
        } else if (mode == 2 && level == MenuScreen.selectionRows[0]) {
            this.stage.slots = MenuScreen.selectionRows;
        }

        this.stage.setLevel(level);
        if (mode == 2 || mode == 3 || mode == 4) {
            this.stage.applyOptions(MenuScreen.defaultOptions);
        }

    }

    /**
     * Clears all progress and seeds each of the four tables with the six default scores, highest
     * first.
     */
    public final void resetData() {
        this.stageTotals = new int[9];
        this.levelStars = new int[DataTables.levelMaps.length];
        this.levelScores = new int[DataTables.levelMaps.length];
        this.topScores = new int[4][6];
        this.topNames = new byte[4][6][7];

        for (int i = 0; i < scoreThresholds.length; ++i) {
            this.addScore(1, scoreThresholds[i], flagBytes);
            this.addScore(0, scoreThresholds[i], flagBytes);
            this.addScore(2, scoreThresholds[i], flagBytes);
            this.addScore(3, scoreThresholds[i], flagBytes);
        }

    }

    /**
     * A missing record resets progress and sets sound option 2 without saving. A short or
     * unreadable record throws, which resets and saves over it.
     */
    private void loadData() {
        byte[] data;
        if ((data = GameScreen.readRecord("smbtnt2")) == null) {
            this.resetData();
            MenuScreen.lastSoundOption = 2;
            GameScreen.soundOption = 2;
        } else {
            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(bytes);

            // Record layout: 9 stage totals, then per table and rank an int score and 7 name
            // bytes, then per level score and stars, then sound option and flag.
            try {
                this.stageTotals = new int[9];
                this.topScores = new int[4][6];
                this.topNames = new byte[4][6][7];
                this.levelScores = new int[DataTables.levelMaps.length];
                this.levelStars = new int[DataTables.levelMaps.length];

                int i;
                for (i = 0; i < this.stageTotals.length; ++i) {
                    this.stageTotals[i] = in.readInt();
                }

                for (i = 0; i < this.topScores.length; ++i) {
                    for (int rank = 0; rank < 6; ++rank) {
                        this.topScores[i][rank] = in.readInt();
                        in.read(this.topNames[i][rank], 0, 7);
                    }
                }

                for (i = 0; i < this.levelScores.length; ++i) {
                    this.levelScores[i] = in.readInt();
                    this.levelStars[i] = in.readInt();
                }

                // The stored value is kept in lastSoundOption as is, but soundOption is clamped to 1,
                // so a stored 2 (the first-run default) plays as 1.
                GameScreen.soundOption = in.readInt();
                MenuScreen.lastSoundOption = GameScreen.soundOption;
                if (GameScreen.soundOption > 1) {
                    GameScreen.soundOption = 1;
                }

                GameScreen.soundOn = in.readBoolean();
                MenuScreen.wasSoundOn = GameScreen.soundOn;
                in.close();
                bytes.close();
            } catch (Throwable e) {
                this.resetData();
                this.saveData();
            }
        }
    }

    /**
     * Writes the layout loadData reads; each name row must stay 7 bytes or later fields shift. Any
     * failure is ignored and nothing is written.
     */
    public final void saveData() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);

        try {
            int i;
            for (i = 0; i < this.stageTotals.length; ++i) {
                out.writeInt(this.stageTotals[i]);
            }

            for (i = 0; i < this.topScores.length; ++i) {
                for (int rank = 0; rank < 6; ++rank) {
                    out.writeInt(this.topScores[i][rank]);
                    out.write(this.topNames[i][rank]);
                }
            }

            for (i = 0; i < this.levelScores.length; ++i) {
                out.writeInt(this.levelScores[i]);
                out.writeInt(this.levelStars[i]);
            }

            out.writeInt(GameScreen.soundOption);
            out.writeBoolean(GameScreen.soundOn);
            GameScreen.writeRecord("smbtnt2", bytes.toByteArray());
            out.close();
            bytes.close();
        } catch (Throwable e) {
            ;
        }
    }

    private static byte[] readRecord(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            try {
                // Progress lives in record 1; any failure, including a missing store, yields null.
                byte[] record = store.getRecord(1);
                return record;
            } finally {
                store.closeRecordStore();
            }
        } catch (Throwable e) {
            return null;
        }
    }

    private static void writeRecord(String name, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);

            try {
                // setRecord fails when record 1 does not exist; addRecord then creates it, and a
                // new store numbers its first record 1.
                store.setRecord(1, data, 0, data.length);
            } catch (Throwable e) {
                store.addRecord(data, 0, data.length);
            } finally {
                store.closeRecordStore();
            }
        } catch (Throwable e) {
        }
    }

    /**
     * No range check; index must be below 9.
     */
    public final void addTotal(int index, int amount) {
        this.stageTotals[index] += amount;
    }

    /**
     * Same rank search as addScore: a score equal to an entry still qualifies, while one below the
     * sixth does not.
     */
    public final boolean qualifiesForTop(int table, int score) {
        int rank;
        for (rank = 0; rank < 6 && score < this.topScores[table][rank]; ++rank) {
            ;
        }

        return rank < 6;
    }

    public final int sumStars(int world) {
        int start = findStart(world);
        int end = this.endIndex(world);
        int total = 0;

        // The end from findEnd is inclusive.
        for (int i = start; i <= end; ++i) {
            total += this.levelStars[i];
        }

        return total;
    }

    /**
     * A level counts as bonus when it is one of the menu's selection rows.
     */
    public static boolean isBonusLevel(int level) {
        for (int i = 0; i < MenuScreen.selectionRows.length; ++i) {
            if (MenuScreen.selectionRows[i] == level) {
                return true;
            }
        }

        return false;
    }

    /**
     * Out-of-range levels report not done instead of throwing.
     */
    public final boolean isLevelDone(int level) {
        return level >= 0 && level < this.levelStars.length && this.levelStars[level] != 0;
    }

    /**
     * Keeps the best star count; returns true only when it rose.
     */
    public final boolean raiseStars(int stars, int level) {
        if (this.levelStars[level] < stars) {
            this.levelStars[level] = stars;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Demo mode without the cheat unlocks it; otherwise it stays locked while the bonus world is
     * locked or any level has no stars.
     */
    public final boolean isPartyLocked() {
        if (!GameCanvas.cheat && this.demoMode) {
            return false;
        } else if (this.isBonusLocked()) {
            return true;
        } else {
            for (int i = 0; i < this.levelStars.length; ++i) {
                if (!this.isLevelDone(i)) {
                    return true;
                }
            }

            return false;
        }
    }

    public final boolean isLocked(int world) {
        if (world != 0 && !this.demoMode) {
            if (GameCanvas.cheat && world > 0) {
                return true;
            } else {
                // A world stays locked while fewer than 8 levels of the previous world have stars,
                // per countStars; world 0 and demo mode are never locked.
                return this.countStars(world - 1) < 8;
            }
        } else {
            return false;
        }
    }

    /**
     * World 3 unlocks from the star count of world 2.
     */
    public final boolean isBonusLocked() {
        return this.isLocked(3);
    }

    /**
     * Counts levels with stars from the world's first index up to, not including, endIndex, capped
     * at the array length; the level five places after the first is skipped.
     */
    public final int countStars(int world) {
        int start = findStart(world);
        int end = this.endIndex(world);
        int count = 0;

        for (int i = start; i < Math.min(end, this.levelStars.length); ++i) {
            if (this.levelStars[i] != 0 && i - start != 5) {
                ++count;
            }
        }

        return count;
    }

    /**
     * Last level index of a world, from its first occurrence in the level definitions.
     */
    private int endIndex(int world) {
        return findEnd(world, findStart(world));
    }

    /**
     * Levels tagged 3 inside a world's run are counted as part of it; the run ends just before the
     * first level of another world.
     */
    private static int findEnd(int world, int start) {
        for (int i = start; i < Levels.levelDefs.length; ++i) {
            if (Levels.levelDefs[i][0] != world && Levels.levelDefs[i][0] != 3) {
                return i - 1;
            }
        }

        return Levels.levelDefs.length - 1;
    }

    /**
     * Returns -1 when no level belongs to the world.
     */
    public static int findStart(int world) {
        for (int i = 0; i < Levels.levelDefs.length; ++i) {
            if (Levels.levelDefs[i][0] == world) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Inserts score at its rank in new arrays: entries above stay, those below move down one and
     * the sixth is dropped. Example: inserting 150000 into the seeded table lands at rank 2 and
     * drops 10000. Returns false when the score is below all six.
     */
    public final boolean addScore(int table, int score, byte[] name) {
        int rank;
        for (rank = 0; rank < 6 && score < this.topScores[table][rank]; ++rank) {
            ;
        }

        if (rank >= 6) {
            return false;
        } else {
            int[] scores = new int[6];
            byte[][] names = new byte[6][7];

            int i;
            for (i = 0; i < rank; ++i) {
                scores[i] = this.topScores[table][i];
                names[i] = this.topNames[table][i];
            }

            for (i = rank; i < 5; ++i) {
                scores[i + 1] = this.topScores[table][i];
                names[i + 1] = this.topNames[table][i];
            }

            scores[rank] = score;
            // The name is copied into a fresh seven-byte row, so it must be at most 7 bytes;
            // shorter names leave zero bytes.
            System.arraycopy(name, 0, names[rank], 0, name.length);
            this.topScores[table] = scores;
            this.topNames[table] = names;
            return true;
        }
    }

    /**
     * Stage music track follows worldType as set by startStage.
     */
    public static void playStageMusic() {
        MusicPlayer.setTrack(1, GameScreen.worldType);
    }

    /**
     * Switches to the menu track and plays it, marking music as wanted so the render restart check
     * stays active.
     */
    private void resetAudio() {
        this.musicWanted = true;
        MusicPlayer.setTrack(0, 0);
        this.refreshMusic();
    }

    public final void setSoundMode(int mode) {
        GameScreen.soundOption = mode;
        this.saveData();
    }

    public static void playSound(int sound) {
        if (!GameScreen.soundOn && GameScreen.soundOption != 0) {
            MusicPlayer.play(sound);
        }
    }

    /**
     * Clears musicWanted so render does not restart background music when the effect ends.
     */
    public final void playEffect(int sound) {
        this.musicWanted = false;
        if (GameScreen.soundOption != 0) {
            MusicPlayer.play(sound);
        }
    }

    /**
     * Marks music wanted even when it cannot play; plays only with sound on, option nonzero and
     * not paused.
     */
    public final void refreshMusic() {
        this.musicWanted = true;
        if (GameScreen.soundOn && !this.paused && GameScreen.soundOption != 0) {
            int track = MusicPlayer.currentTrack;
            // In gameplay with music mode 3, track 104 replaces the current track.
            if (Levels.musicMode == 3 && GameCanvas.state == 9) {
                track = 104;
            }

            MusicPlayer.play(track);
        }
    }

    /**
     * Clearing musicWanted stops the render loop from restarting playback.
     */
    public final void pauseMusic() {
        this.musicWanted = false;
        MusicPlayer.stopPlayback();
    }

    /**
     * Turning sound off also stops anything playing; turning it on starts nothing.
     */
    public static void setSoundOn(boolean on) {
        GameScreen.soundOn = on;
        if (!on) {
            MusicPlayer.stop();
        }
    }

    /**
     * Tests the current key state against a mask through Keys.matches.
     */
    public static final boolean isKeyHeld(int mask) {
        return Keys.matches(GameCanvas.key, mask);
    }
}
