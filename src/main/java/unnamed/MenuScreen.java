/*
 * Runs the menu screens: handleKey acts on action codes, advanceSelection moves the cursor each
 * tick, and drawBackground, drawItems and drawOverlay paint the current row of
 * BaseScreen.frameTable. Each frame row is read by position: element 0 is the menu type, 2, 3 and
 * 5 are line indices for the header and captions, 8 is the entry count, 9 is a layout code that
 * picks both the input handling and the drawing, and entries follow from index 11 as triples.
 * BaseScreen.selection is shared by input and drawing. Multi-pick menus keep their picks in
 * selectionStack and stackPos, and paged text keeps its position in frameIndex, pageIndex and
 * historyStack. init must run before any drawing, and changeState must run before drawSlot because
 * it rebuilds navOptions.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class MenuScreen extends BaseScreen {
    /**
     * Set by advanceSelection on every tick whose code is not -8. drawBackground sets it to
     * whether the code is not -8 whenever frame[2] is non-zero, and draws the frame[3] line only
     * while it is true.
     */
    public boolean redrawNeeded = true;
    /**
     * prevSelection is the stage picked on the stage list and feeds GameScreen.findStart.
     * selectedRow is an absolute level index (stage start plus step). pendingItem is set from the
     * -25 menu and passed to startStage.
     */
    private int prevSelection = -1, selectedRow = -1, pendingItem = -1;
    /**
     * lastTickTime is reset on each real state change and on each stack step, and drives the ring
     * radius in drawPage. scrollDir is -1 after a forward move, 1 after a backward move and 0 when
     * idle. scrollStartTime marks the last move for the easing and the input delay.
     */
    private int lastTickTime, scrollDir, scrollStartTime;
    /**
     * Lazily allocated with 7 bytes by drawTyping. Index bufferLength always holds the character
     * under the cursor, or 0 when entry 37 is selected.
     */
    public byte[] inputBuffer;
    /**
     * keyStreak counts how many stepMasks entries have matched in a row. menuScroll is the value
     * drawBox last returned. frameIndex is the current text frame (its text is texts[frameIndex +
     * 1]), lastFrame is the first frame and frameLimit is the end of the range.
     */
    private int bufferLength = 0, keyStreak = 0, menuScroll, pageIndex, frameIndex, frameLimit, lastFrame;
    /**
     * Holds one pick per step of a multi-pick menu. It is sized to stackDepth when such a menu is
     * entered through -40, -31 or -9.
     */
    public static int[] selectionStack;
    /**
     * stackDepth is the number of picks needed. itemCount is the entry count that advanceSelection
     * worked out for this tick and that drawPage reuses. historyDepth is the number of used
     * historyStack entries.
     */
    private int stackDepth, itemCount = 0, historyDepth;
    public int stackPos;
    public boolean savedSoundOn;
    public int soundMode, scrollOffset;
    /**
     * findGroup returns the position of the first group that contains a value, and drawSlot uses
     * that position as an icon frame. For example, 160 is in {82, 160}, so it maps to 4. A value
     * found in no group maps to 0, the same as 64.
     */
    private static final int[][] codeGroups = {{64}, {65}, {66}, {67}, {82, 160}, {81, 161}, {155}, {156}, {157}, {158, 162}, {113}, {28}, {103}, {2, 23}, {3, 22}, {29}, {31}, {123}, {18}, {6}, {19, 74}, {12}, {122, 83}, {27}, {32}, {33}, {34}, {47}, {36, 37}};
    /**
     * Maps a list position to a step offset from a stage's start level. Position 10 gives step 5,
     * and steps 11 to 14 follow at positions 11 to 14. indexOfStep does the reverse lookup.
     */
    public static final int[] advanceSteps = {0, 1, 2, 3, 4, 6, 7, 8, 9, 10, 5, 11, 12, 13, 14};
    /**
     * Read by stepFor when big is true. Entry 0 (11) is also the start level used when stage 3 is
     * opened with the -19 code.
     */
    public static final int[] selectionRows = {11, 12, 13, 14, 26, 27, 28, 29, 41, 42, 43, 44};
    /** Options that the challenge, time attack and party modes start with. */
    public static final int[] defaultOptions = {};
    /**
     * updateKeyStreak checks each key against these bits in order. After all nine entries match in
     * a row, demoMode is switched on.
     */
    public static final int[] stepMasks = {1, 1, 2, 2, 4, 8, 4, 8, 256};
    private static final int[] slotOffsets = {3182808, 6340752, 16293936, 15757376, 14698616, 11026528};
    /**
     * One caption line index for each of the eight rows of the totals list in drawScroll. It is
     * indexed by the same row number as itemCodes.
     */
    public static final int[] digitKeys = {105, 107, 166, 106, 108, 167, 168, 169};
    /**
     * Each value picks the gameState.stageTotals slot shown on that row. Its length of 8 sets the
     * largest scrollOffset: 8 - 5 = 3.
     */
    public static final int[] itemCodes = {0, 2, 5, 1, 3, 8, 6, 7};
    /**
     * Each row uses the same layout that this class reads from frameTable rows. Element 0 is the
     * menu id, 8 is the number of entries and 9 is the code. From index 11 come count triples,
     * whose first value goes through findGroup and whose second value is the action code handed to
     * handleKey by -27. Row 0, for example, has count 7 followed by 21 values.
     */
    public static final int[][] transitions = {
        {-16, 1, 16, 7, -27, 6, -8, 0, 7, -9, 2, 27, -28, 0, 28, -23, 0, 19, -21, 0, 12, -4, 0, 18, -17, 0, 6, -8, 0, 174, -11, 0},
        {-28, 1, 46, 7, -27, 5, -16, 0, 4, -9, 2, 29, -25, 0, 31, -37, 0, 123, -20, 0, 74, -22, 0},
        {-23, 1, 104, 0, -12, 5, -16, 0, 5, -6, 2, 32, -23, 0, 33, -23, 0, 34, -23, 0, 37, -23, 0, 103, -23, 0},
        {-21, 1, 19, 0, -12, 5, -32, 0, 0, -8, 2},
        {-4, 1, 12, 114, -12, 5, -32, 0, 0, -8, 2},
        {-17, 1, 18, 7, -16, 5, -16, 0, 0, -1, 2},
        {-8, 1, 55, 7, -27, 5, -16, 0, 2, -9, 2, 3, -16, 0, 2, -34, 0},
        {-26, 1, 61, 7, -26, 122, -30, 0, 0, -7, 2},
        {-38, 1, 109, 4, -38, 5, -17, 0, 2, -9, 2, 3, -17, 0, 2, -38, 0},
        {-24, 1, 111, 4, -17, 5, -17, 0, 4, -2, 2, 155, -24, 0, 156, -24, 0, 157, -24, 0, 158, -24, 0},
        {-35, 1, 112, 4, -17, 5, -17, 0, 4, -2, 2, 155, -35, 0, 156, -35, 0, 157, -35, 0, 158, -35, 0},
        {-25, 1, 115, 7, -29, 5, -28, 0, 4, -5, 2, 116, -29, 0, 117, -29, 0, 118, -29, 0, 119, -29, 0},
        {-29, 1, 39, 7, -33, 5, -25, 0, 3, -4, 2, 32, -33, 0, 33, -33, 0, 34, -33, 0},
        {-33, 1, 40, 7, -10, 5, -29, 0, 0, -3, 2},
        {-13, 1, 164, 7, -27, 5, -33, 0, 2, -9, 2, 2, -13, 0, 3, -33, 0},
        {-22, 1, 63, 7, -27, 5, -28, 0, 4, -9, 2, 64, -31, 0, 65, -31, 0, 66, -31, 0, 67, -31, 0},
        {-31, 1, 115, 7, -27, 5, -22, 0, 4, -5, 2, 116, -15, 0, 117, -15, 0, 118, -15, 0, 119, -15, 0},
        {-37, 1, 63, 7, -9, 5, -28, 0, 4, -9, 2, 64, -9, 0, 65, -9, 0, 66, -9, 0, 67, -9, 0},
        {-5, 1, 39, 7, -19, 5, -9, 0, 4, -4, 2, 32, -19, 0, 33, -19, 0, 34, -19, 0, 37, -19, 0},
        {-6, 1, 75, 76, -19, 6, -16, 0, 2, -9, 2, 76, -19, 0, 77, -5, 0},
        {-9, 1, 115, 7, -5, 5, -37, 0, 4, -5, 2, 116, -5, 0, 117, -5, 0, 118, -5, 0, 119, -5, 0},
        {-40, 1, 115, 7, -36, 5, -20, 0, 4, -5, 2, 116, -36, 0, 117, -36, 0, 118, -36, 0, 119, -36, 0},
        {-20, 1, 63, 7, -40, 5, -28, 0, 4, -9, 2, 64, -40, 0, 65, -40, 0, 66, -40, 0, 67, -40, 0},
        {-14, 1, 113, 4, -14, 5, -17, 0, 2, -2, 2, 23, -14, 0, 22, -14, 0},
        {-2, 1, 81, 4, -2, 5, -17, 0, 4, -2, 2, 3, -2, 0, 2, -2, 0, 157, -2, 0, 158, -2, 0},
        {-7, 1, 160, 4, -7, 5, -17, 0, 2, -2, 2, 82, -7, 0, 161, -7, 0},
        {-3, 1, 18, 7, -27, 5, -16, 0, 4, -1, 2, 160, -7, 0, 81, -2, 0, 83, -38, 0, 113, -14, 0},
        {-39, 1, 18, 7, -27, 5, -16, 0, 3, -1, 2, 81, -2, 0, 83, -38, 0, 113, -14, 0},
        {-18, 1, 18, 7, -27, 5, -16, 0, 4, -1, 2, 82, -24, 0, 81, -35, 0, 83, -38, 0, 113, -14, 0},
        {-36, 1, 39, 7, -1, 5, -40, 0, 3, -4, 2, 32, -1, 0, 33, -1, 0, 34, -1, 0},
        {-1, 1, 40, 7, -10, 5, -36, 0, 0, -3, 2},
        {-11, 1, 14, 7, -27, 5, -16, 0, 2, -9, 2, 3, -16, 0, 2, -11, 0}
    };

    /**
     * One icon group per entry of the current frame row, rebuilt by changeState. drawSlot reads it
     * only for indexes below its length.
     */
    private int[] navOptions;
    /**
     * Each entry stores the pageIndex and frameIndex that were current before a forward step in
     * handleStep. A backward step restores them in reverse order.
     */
    private int[][] historyStack = new int[64][2]; // [page][index]
    /**
     * Set when stage 3 is started with the -19 code, which uses the first selectionRows entry as
     * its start.
     */
    public static boolean ignoreCarry;
    /**
     * Set by the constructor. It is static so that the static helpers canSelect and notifyChange
     * can use it.
     */
    public static GameScreen gameState;
    public static int playMode;
    private Sprite titleText;
    private Sprite iconImages;
    private Sprite paintOverlay;
    private Image headerImage;
    private Image iconSheet;
    /**
     * Both values are copied from GameScreen when this class is initialised. lastSoundOption is
     * later compared in the -2 case to detect an actual change of option.
     */
    public static boolean wasSoundOn = GameScreen.soundOn;
    public static int lastSoundOption = GameScreen.soundOption;
    private static final int[] arcScales = {20, 110};
    private static final int[] arcSteps = {115, 115};
    private static final int[] arcStart = {0, 1};
    private static final int[] bonusColors = {0x94CAFC, 0x000000, 0xFFFFFF, 0xFF0000};

    public MenuScreen(GameScreen game) {
        gameState = game;
    }

    /**
     * Ticks since the last state change or stack step. drawPage halves this value to get the ring
     * radius, so the slots spread outward after each change.
     */
    private int ticksSinceLast() {
        return GameScreen.animTick - lastTickTime;
    }

    private int idleTicks() {
        // The absolute value keeps a backwards jump of animTick from producing a negative delay.
        int dt = Math.abs(GameScreen.animTick - scrollStartTime);
        // After more than 1000 ticks the timer restarts at 0. For example, a gap of 1001 returns
        // 0, so the next move again waits for the 100- or 250-tick delay.
        if (dt > 1000) { scrollStartTime = GameScreen.animTick; dt = 0; }
        return dt;
    }

    /**
     * Must run before any draw call. The draw methods use sprites, titleText, paintOverlay,
     * iconImages, headerImage and iconSheet without null checks.
     */
    public final void init() {
        // Slot 0 is used for text, values, boxes and caption lines. Slot 1 is used only for the
        // header line in drawBackground.
        BaseScreen.sprites = new Sprite[2];
        BaseScreen.sprites[0] = DrawUtil.cursorSprite;
        BaseScreen.sprites[1] = DrawUtil.arrowSprite;
        lastTickTime = GameScreen.animTick;
        titleText = new Sprite();
        titleText.init(GameCanvas.loader.getImage(DataTables.menuResources[1]), 2);
        paintOverlay = new Sprite();
        paintOverlay.init(GameCanvas.loader.getImage(DataTables.menuResources[6]), 4);
        iconImages = GameCanvas.loader.getSprite(DataTables.menuResources[5]);
        headerImage = GameCanvas.loader.getImage(DataTables.menuResources[3]);
        iconSheet = GameCanvas.loader.getImage(DataTables.menuResources[4]);
        ResourceLoader.initAll();
    }

    private static int[] currentFrameRow() {
        return BaseScreen.frameTable[BaseScreen.screenIndex];
    }

    private static int itemCodeAt(int index) {
        // Reads one value from the current entry's triple, which starts at element 11 + 3 *
        // selection. For example, with selection 2 and index 1 it reads element 18.
        return currentFrameRow()[11 + 3 * BaseScreen.selection + index];
    }

    /**
     * A step can be entered if it is a bonus step while the bonus is open (except 14), a
     * plain step below 11 other than 5, a completed step 5 or 14, or anything in demo mode.
     */
    private static boolean canSelect(int step, int item) {
        // The bonus and open flags need no completion check. The done flag needs isLevelDone for
        // step 5, and for step 14 it needs both an open bonus and isLevelDone. demoMode lets any
        // step through.
        boolean bonus = step >= 11 && !gameState.isBonusLocked() && step != 14;
        boolean open = step < 11 && step != 5;
        boolean done = ((step == 5 && gameState.isLevelDone(item)) || (step == 14 && !gameState.isBonusLocked()))
                && gameState.isLevelDone(item);
        return bonus || open || done || gameState.demoMode;
    }

    /**
     * Most codes are also state ids, so the default is to switch to the state named by the key.
     * The codes listed in the cases add side effects first, or replace the switch.
     */
    public final void handleKey(int key) {
        int menuType = currentFrameRow()[0];
        int code = currentFrameRow()[9];
        // On code -5 screens each action plays a sound picked by the current entry, except for the
        // four back codes.
        if (code == -5 && key != -28 && key != -37 && key != -20 && key != -22) {
            GameScreen.playSound(BaseScreen.selection + 1);
        }
        switch (key) {
            case -26: {
                // Each confirm moves the cursor on by one character. The sixth confirm, or any
                // confirm with entry 37 (end) selected, caps the length at 5, switches to -23,
                // submits the name with the score, puts the stage back into selection and saves.
                bufferLength++;
                if (bufferLength < 6 && BaseScreen.selection != 37) {
                    break;
                }
                bufferLength = 5;
                changeState(-23);
                gameState.addScore(ResourceLoader.selectedStage, ResourceLoader.resultCode, inputBuffer);
                BaseScreen.selection = ResourceLoader.selectedStage;
                gameState.saveData();
                break;
            }
            case -19: {
                prevSelection = BaseScreen.selection;
                // Only acts for a stage that is not locked. Stage 3 starts at the first bonus
                // row and sets ignoreCarry instead of using its normal start.
                if (!gameState.isLocked(prevSelection)) {
                    int stageStart = GameScreen.findStart(prevSelection);
                    if (BaseScreen.selection == 3) {
                        stageStart = selectionRows[0];
                        ignoreCarry = true;
                    }
                    // The selection is cleared before the stage starts, so the menu reopens at its
                    // first entry.
                    BaseScreen.selection = 0;
                    gameState.startStage(stageStart, selectionStack[0], 2);
                }
                break;
            }
            case -17: {
                // Undoes a live preview. For -7 it restores the sound flag saved on entry and
                // pauses or resumes the music. For -2 it restores the saved soundMode. Both then
                // return to the -3 menu.
                if (menuType == -7) {
                    GameScreen.soundOn = savedSoundOn;
                    if (!GameScreen.soundOn) {
                        gameState.pauseMusic();
                    } else {
                        gameState.refreshMusic();
                    }
                } else if (menuType != -14 && menuType == -2) {
                    gameState.setSoundMode(soundMode);
                }
                goDefault();
                break;
            }
            case -13:
                BaseScreen.selection = 0;
                // Starts the level saved by -10 with the item picked on -25, using start mode 1.
                gameState.startStage(selectedRow, pendingItem, 1);
                break;
            case -11:
                // Only entry 1 of the -11 menu leaves the application. It returns at once, without
                // any state change.
                if (menuType == -11 && BaseScreen.selection == 1) {
                    gameState.app.exitToURL(GameCanvas.exitUrl);
                    return;
                }
                changeState(key);
                break;
            case -38:
                // The first -38 opens the -38 menu. A second -38 from inside that menu clears and
                // saves the data, then returns to -3.
                if (menuType == -38) {
                    gameState.resetData();
                    gameState.saveData();
                    goDefault();
                    break;
                }
                changeState(key);
                break;
            case -37:
            case -22:
            case -20:
                // While input is locked, all three back codes are ignored.
                if (GameCanvas.lockedInput) {
                    return;
                }
                // On multi-pick menus, back removes one pick. For example, stackPos 1 becomes 0
                // and the selection shows selectionStack[0]. Going below 0 leaves the menu with
                // stackPos and selection reset to 0.
                if (menuType == -40 || menuType == -9 || menuType == -31) {
                    stackPos--;
                    if (stackPos < 0) {
                        changeState(key);
                        stackPos = 0;
                        BaseScreen.selection = 0;
                    } else {
                        lastTickTime = GameScreen.animTick;
                        BaseScreen.selection = selectionStack[stackPos];
                    }
                } else {
                    // -22 changes state only when the party mode is open. The other two
                    // codes always change state.
                    if (key == -22 && !gameState.isPartyLocked() || key != -22) {
                        changeState(key);
                    }
                }
                break;
            case -36:
            case -15:
            case -5: {
                // The pick is stored at stackPos unless the menu type is -1, and then stackPos
                // moves on. With stackDepth 2, the first confirm moves stackPos from 0 to 1. The
                // second confirm reaches 2, which equals the depth, so all picks are complete.
                if (menuType != -1) {
                    selectionStack[stackPos] = BaseScreen.selection;
                }
                stackPos++;
                if (stackPos == stackDepth) {
                    // When the picks are complete, -15 starts stage 0 with the first pick and mode
                    // 4. Any other code switches state and steps stackPos back, so that it indexes
                    // the last pick.
                    if (key != -15) {
                        changeState(key);
                        stackPos--;
                        // If the state did not change, the last pick is shown again instead of
                        // entry 0.
                        if (menuType == key) {
                            BaseScreen.selection = selectionStack[stackPos];
                            return;
                        }
                        BaseScreen.selection = 0;
                        return;
                    }
                    stackPos = 0;
                    gameState.startStage(0, selectionStack[0], 4);
                }
                lastTickTime = GameScreen.animTick;
                BaseScreen.selection = 0;
                break;
            }
            case -40:
            case -31:
            case -9:
                // Coming back from a -36 or -5 menu restores the stored pick. From any other menu
                // this starts a new sequence of selection + 1 picks. For example, selection 2 asks
                // for three picks.
                if (menuType == -36 || menuType == -5) {
                    changeState(key);
                    BaseScreen.selection = selectionStack[stackPos];
                    return;
                }
                stackDepth = BaseScreen.selection + 1;
                selectionStack = new int[stackDepth];
                changeState(key);
                prevSelection = 0;
                selectedRow = 0;
                break;
            case -2: {
                // Confirming inside the -2 menu applies the mode and restarts the music if a
                // non-zero option is on and no player is running. It then stops or restarts the
                // music when the option differs from the last committed one.
                if (menuType == -2) {
                    gameState.setSoundMode(BaseScreen.selection);
                    if (GameScreen.soundOn && GameScreen.soundOption != 0) {
                        if (MusicPlayer.player == null) {
                            gameState.refreshMusic();
                        } else if (MusicPlayer.player.getState() != Player.STARTED) {
                            gameState.refreshMusic();
                        }
                    }
                    if (BaseScreen.selection == 0 && lastSoundOption != GameScreen.soundOption) {
                        MusicPlayer.stop();
                    } else if (BaseScreen.selection == 1 && lastSoundOption != GameScreen.soundOption) {
                        gameState.refreshMusic();
                    }
                    lastSoundOption = GameScreen.soundOption;
                    goDefault();
                    break;
                }
                // Entering the -2 menu saves the current option for -17 to restore, and preselects
                // it capped at 1, because the menu has two entries.
                changeState(key);
                soundMode = GameScreen.soundOption;
                BaseScreen.selection = GameScreen.soundOption;
                if (BaseScreen.selection > 1) {
                    BaseScreen.selection = 1;
                }
                break;
            }
            case -34:
                gameState.quit();
                break;
            case -33:
            case -1:
                // Leaving the -13 menu goes back and reselects the list position of selectedRow.
                // Otherwise the stage under the cursor is remembered and opened only if it is
                // unlocked.
                if (menuType == -13) { changeState(key); BaseScreen.selection = indexOfStep(selectedRow, prevSelection); return; }
                prevSelection = BaseScreen.selection;
                if (!gameState.isLocked(prevSelection)) {
                    DrawUtil.showLevelPanel(BaseScreen.screenWidth, BaseScreen.screenHeight, prevSelection, false);
                    changeState(key);
                }
                break;
            case -30: {
                // Clears the current character and moves back one, never below 0.
                inputBuffer[bufferLength] = 0;
                bufferLength--;
                if (bufferLength < 0) {
                    bufferLength = 0;
                }
                break;
            }
            case -29: {
                // While input is locked, the -25 menu goes on only for selection 0 or less. Every
                // other menu switches state and returns.
                if (GameCanvas.lockedInput) {
                    if (menuType == -25) {
                        if (BaseScreen.selection <= 0) {
                            pendingItem = BaseScreen.selection;
                            changeState(key);
                        }
                        return;
                    }
                    changeState(key);
                    return;
                }
                if (menuType == -25) {
                    pendingItem = BaseScreen.selection;
                }
                changeState(key);
                break;
            }
            case -27: {
                // Runs the second value of the selected entry's triple as a new action. This lets
                // table entries act like action codes.
                handleKey(itemCodeAt(1));
                return;
            }
            case -4:
                // Sets the text frame range for paging and clears its position before the paging
                // state opens.
                frameIndex = lastFrame = 222; frameLimit = 223; resetPaging();
                changeState(key);
                break;
            case -10: {
                try {
                    ResourceLoader.resultCode = 0;
                    // The list position becomes a step, and the step becomes an absolute level.
                    // For example, stage start s and selection 10 give step 5, so selectedRow is s
                    // + 5.
                    int step = stepFor(BaseScreen.selection, false);
                    selectedRow = GameScreen.findStart(prevSelection) + step;
                    // While input is locked, steps 3 and above are refused.
                    boolean seized = (GameCanvas.lockedInput && step >= 3);
                    if (seized) {
                        break;
                    }
                    // Outside the -1 menu, a completed level first opens the -13 menu. -13 later
                    // starts it with mode 1.
                    if (gameState.isLevelDone(selectedRow) && menuType != -1) {
                        changeState(-13);
                        break;
                    }
                    if (canSelect(step, selectedRow)) {
                        BaseScreen.selection = 0;
                        // The -1 menu starts with the first stack pick and mode 3. The others
                        // start with pendingItem and mode 0.
                        if (menuType == -1) {
                            gameState.startStage(selectedRow, selectionStack[0], 3);
                            break;
                        }
                        gameState.startStage(selectedRow, pendingItem, 0);
                    }
                } catch (Throwable ex) {
                    // Any error is printed and the handler ends without a state change.
                    ex.printStackTrace();
                }
                break;
            }
            case -7: {
                if (menuType == -7) {
                    wasSoundOn = GameScreen.soundOn;
                    // Entry 0 means sound on. wasSoundOn keeps the old value, so music is restarted
                    // only on a real off-to-on change.
                    GameScreen.setSoundOn(BaseScreen.selection == 0);
                    gameState.saveData();
                    if (!GameScreen.soundOn) {
                        gameState.pauseMusic();
                    } else if (GameScreen.soundOn != wasSoundOn) {
                        gameState.refreshMusic();
                    }
                    goDefault();
                    break;
                }
                // Entering the -7 menu saves the flag so that -17 can undo the previews, and
                // preselects entry 0 when sound is on.
                changeState(key);
                savedSoundOn = GameScreen.soundOn;
                BaseScreen.selection = GameScreen.soundOn ? 0 : 1;
                break;
            }
            case -21:
                // Same as -4, but with a different text frame range.
                frameIndex = lastFrame = 226; frameLimit = 240; resetPaging();
                changeState(key);
                break;
            default:
                changeState(key);
                break;
        }
    }

    private void goDefault() {
        // -3 is the state that the settings and reset actions return to.
        changeState(-3);
    }

    private void resetPaging() {
        // Moves back to the first frame and page and empties the back history.
        frameIndex = lastFrame;
        historyDepth = pageIndex = menuScroll = 0;
    }

    public final void changeState(int stateId) {
        int menuType = currentFrameRow()[0];
        // The selection and the ring timer are reset only on a real change. Re-entering the same
        // state keeps the cursor.
        if (menuType != stateId) {
            lastTickTime = GameScreen.animTick;
            BaseScreen.selection = 0;
        }
        super.changeState(stateId);
        int[] list = currentFrameRow();
        // Reopening the -26 entry screen with a buffer already present puts the cursor on entry 37
        // (end).
        if (stateId == -26 && inputBuffer != null) {
            BaseScreen.selection = 37;
        }
        int len = list[8];
        navOptions = new int[len];
        // Takes the first value of each entry triple and stores its icon group. For example, an
        // entry starting with 160 gets group 4.
        for (int i = 0; i < len; i++) {
            int val = list[11 + i * 3];
            navOptions[i] = findGroup(val);
        }
    }

    /**
     * Per-tick cursor handling. It returns true when nothing moved: no entries, input still
     * delayed, key 256 or 512 held, or no direction key. It returns false after a move or a paging
     * step.
     */
    public final boolean advanceSelection(int key, int[] frame) {
        updateKeyStreak(key);
        if (GameCanvas.pendingTicks > 0 || gameState.resumed) {
            gameState.resumed = false;
        }
        itemCount = frame[8];
        int code = frame[9];
        int menuType = frame[0];
        if (code != -8) {
            redrawNeeded = true;
        }

        // Some codes replace the row's entry count. -7 uses 38 character slots, -5 uses 4, -2 uses
        // 2, and -1 uses one fewer than the row gives.
        switch (code) {
            case -7: itemCount = 38; break;
            case -5: itemCount = 4; break;
            case -6:
                // Only entry 4 of a -6 screen scrolls, using keys 1 and 2. The offset is clamped
                // to 0..3, so that five of the eight rows stay visible.
                if (BaseScreen.selection == 4) {
                    if (GameCanvas.inputMode == 1) {
                        if (GameScreen.isKeyHeld(1) && !GameScreen.isKeyHeld(5) && !GameScreen.isKeyHeld(9)) {
                            scrollOffset--;
                        } else if (GameScreen.isKeyHeld(2) && !GameScreen.isKeyHeld(6) && !GameScreen.isKeyHeld(10)) {
                            scrollOffset++;
                        }
                    }
                    if (scrollOffset < 0) {
                        scrollOffset = 0;
                    } else if (scrollOffset > itemCodes.length - 5) {
                        scrollOffset = itemCodes.length - 5;
                    }
                } else {
                    scrollOffset = 0;
                }
                break;
            case -3:
                // On the -33 and -1 level lists the count is the 15 advanceSteps positions.
                if (menuType == -33 || menuType == -1) {
                    itemCount = advanceSteps.length;
                } else if (GameCanvas.inputMode == 1) {
                    if (GameScreen.isKeyHeld(1)) {
                        selectedRow--;
                    } else if (GameScreen.isKeyHeld(2)) {
                        selectedRow++;
                    }
                }
                break;
            case -2: itemCount = 2; break;
            case -8: handleStep(); return false;
            case -1: itemCount--; break;
            default: break;
        }

        // Without skipAllowed the last entry of the -16 menu is hidden. drawRow and drawSlot hide
        // the same entry.
        if (menuType == -16 && !GameCanvas.skipAllowed) {
            itemCount--;
        }
        if (itemCount == 0) {
            return true;
        }
        // A move needs more than 100 idle ticks. With inputMode 1 that is enough, while inputMode
        // 0 needs more than 250. Any other inputMode never moves.
        if ((GameCanvas.inputMode != 1 && !(idleTicks() > 250 && GameCanvas.inputMode == 0)) || idleTicks() <= 100) {
            return true;
        }
        if (GameScreen.isKeyHeld(256)) {
            return true;
        }
        if (GameScreen.isKeyHeld(512)) {
            return true;
        }

        int prev = BaseScreen.selection;
        // Key 8 without 9 or 10 moves forward. The -26 entry screen wraps to 0. Other menus stop
        // at the last entry, and stopping starts no scroll animation.
        if (GameScreen.isKeyHeld(8) && !GameScreen.isKeyHeld(10) && !GameScreen.isKeyHeld(9)) {
            BaseScreen.selection++;
            if (menuType == -26) {
                if (BaseScreen.selection > itemCount - 1) {
                    BaseScreen.selection = 0;
                }
                scrollDir = -1;
                scrollStartTime = GameScreen.animTick;
            } else if (BaseScreen.selection > itemCount - 1) {
                BaseScreen.selection = itemCount - 1;
            } else {
                scrollDir = -1;
                scrollStartTime = GameScreen.animTick;
            }
            // Clearing inputMode means the next move needs the longer 250-tick delay, unless
            // inputMode becomes 1 again.
            GameCanvas.inputMode = 0;
        } else {
            // Key 4 without 5 or 6 moves back. Without it the scroll direction is cleared and
            // nothing moves.
            if (!GameScreen.isKeyHeld(4) || GameScreen.isKeyHeld(6) || GameScreen.isKeyHeld(5)) {
                scrollDir = 0;
                scrollStartTime = GameScreen.animTick;
                return true;
            }
            BaseScreen.selection--;
            if (menuType == -26) {
                if (BaseScreen.selection < 0) {
                    BaseScreen.selection = itemCount - 1;
                }
                scrollStartTime = GameScreen.animTick;
                scrollDir = 1;
            } else if (BaseScreen.selection < 0) {
                BaseScreen.selection = 0;
            } else {
                scrollDir = 1;
                scrollStartTime = GameScreen.animTick;
            }
            GameCanvas.inputMode = 0;
        }
        // The sound menus apply the highlighted option at once as a preview. -17 can undo it.
        notifyChange(menuType);
        if (BaseScreen.selection != prev) {
            if (menuType == -7) {
                if (!GameScreen.soundOn) {
                    gameState.pauseMusic();
                } else {
                    gameState.refreshMusic();
                }
            }
            GameScreen.playSound(5);
        }
        return false;
    }

    private static void notifyChange(int menuType) {
        switch (menuType) {
            case -7: GameScreen.setSoundOn(BaseScreen.selection == 0); break;
            case -2: gameState.setSoundMode(BaseScreen.selection); break;
            default: break;
        }
    }

    /**
     * Pages through text frames. Key 512 leaves to -16. Key 8 goes forward a page, or to the next
     * frame at page 0. Key 4 pops the last position from historyStack.
     */
    private void handleStep() {
        if (GameScreen.isKeyHeld(512)) {
            changeState(-16);
            GameCanvas.inputMode = 0;
            return;
        }
        TextItem f = ResourceLoader.texts[frameIndex + 1];
        if (GameCanvas.inputMode == 1 && idleTicks() > 100) {
            if (GameScreen.isKeyHeld(8) && !GameScreen.isKeyHeld(10) && !GameScreen.isKeyHeld(9)) {
                scrollStartTime = GameScreen.animTick;
                // History is pushed only while a later frame pair exists.
                if (frameIndex < frameLimit - 2) {
                    historyStack[historyDepth][0] = pageIndex;
                    historyStack[historyDepth][1] = frameIndex;
                    historyDepth++;
                }
                // While menuScroll is not the last page (f.length() - 1), it becomes the next
                // pageIndex. On the last page, the next frame pair starts at page 0 if it is still
                // below frameLimit.
                if (menuScroll != f.length() - 1) {
                    pageIndex = menuScroll;
                }
                if (f.length() - 1 == menuScroll && frameIndex + 2 < frameLimit) {
                    frameIndex += 2;
                    pageIndex = 0;
                }
                f = ResourceLoader.texts[frameIndex + 1];
                // drawBox is called with a null Graphics to refresh menuScroll for the new page.
                menuScroll = BaseScreen.sprites[0].drawBox(null, 20, 53, gameState.width() - 40, 260, f.data, pageIndex);
            } else if (GameScreen.isKeyHeld(4) && !GameScreen.isKeyHeld(5) && !GameScreen.isKeyHeld(6)) {
                scrollStartTime = GameScreen.animTick;
                if (historyDepth > 0) {
                    historyDepth--;
                    pageIndex = historyStack[historyDepth][0];
                    frameIndex = historyStack[historyDepth][1];
                }
            }
        }
        GameCanvas.inputMode = 0;
    }

    // entering the key sequence in stepMasks switches on demo mode
    private void updateKeyStreak(int key) {
        // Only runs outside demo mode with inputMode 1. Once demoMode is set, keyStreak is never
        // used again, so index 9 is never read.
        if (GameCanvas.lockedInput) {
            return;
        }
        if (!gameState.demoMode && GameCanvas.inputMode == 1) {
            if ((key & stepMasks[keyStreak]) > 0) {
                keyStreak++;
                if (keyStreak > stepMasks.length - 1) {
                    gameState.demoMode = true;
                }
            } else {
                keyStreak = 0;
            }
        }
    }

    private static int findGroup(int val) {
        // Returns the first group in table order. A value that appears in no group gives 0.
        for (int i = 0; i < codeGroups.length; i++) {
            for (int j = 0; j < codeGroups[i].length; j++) {
                if (codeGroups[i][j] == val) {
                    return i;
                }
            }
        }
        return 0;
    }

    public final void drawOverlay() {
        if (graphics == null) {
            return;
        }
        try {
            // DrawUtil.oscillate(0, 250, 1) plus 500 is passed to paint along with the frame
            // count. Errors are printed and drawing goes on.
            int seed = DrawUtil.oscillate(0, 250, 1) + 500;
            DrawUtil.mapInfo.advance((int) GameCanvas.lastFrameMillis);
            DrawUtil.mapInfo.paint(graphics, gameState.frameCount, seed);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    public final void drawBackground() {
        int[] frame = currentFrameRow();
        int code = frame[9];
        int idleMode = frame[2];
        if (idleMode != 0) {
            // Anchor 17 is TOP | HCENTER in MIDP Graphics, so the image is centred at the top of
            // the screen.
            graphics.drawImage(iconSheet, BaseScreen.screenWidth >> 1, 2, 17);
            // The paging screen shows the current text frame as its header line. Other screens
            // show the line from frame[2].
            int arcIndex = code == -8 ? frameIndex : idleMode;
            redrawNeeded = code != -8;
            BaseScreen.sprites[1].alignment = 1;
            BaseScreen.sprites[1].drawLine(graphics, BaseScreen.screenWidth >> 1, 15, arcIndex);
        }
        idleMode = frame[3];
        if (idleMode != 0 && redrawNeeded) {
            BaseScreen.sprites[0].alignment = 0;
            BaseScreen.sprites[0].drawLine(graphics, slotX(), slotY(), idleMode);
        }
        idleMode = frame[5];
        if (idleMode != 0) {
            BaseScreen.sprites[0].alignment = 0;
            BaseScreen.sprites[0].drawLine(graphics, slotXAlt(idleMode), slotY(), idleMode);
        }
    }

    /**
     * Draws the entries according to frame[9], with the same codes that advanceSelection uses. A
     * demo caption is then added at the bottom.
     */
    public final void drawItems() {
        int[] frame = currentFrameRow();
        int code = frame[9];
        int menuType = frame[0];

        switch (code) {
            case -8: drawPaging(); break;
            case -7: drawTyping(); break;
            case -6: {
                drawPage(frame[8], ResourceLoader.texts[BaseScreen.frameOf(0)].data, BaseScreen.selection, 110, 60);
                drawScroll();
                break;
            }
            case -5: {
                drawLabel(4, ResourceLoader.texts[BaseScreen.frameOf(0)].data, BaseScreen.selection);
                if (menuType == -9 || menuType == -40 || menuType == -31) {
                    Sprite spr = BaseScreen.sprites[0];
                    int ay = spr.drawLine(graphics, gameState.width() >> 1, 180, 124 + stackPos);
                    spr.drawLine(graphics, gameState.width() >> 1, ay, 128);
                }
                break;
            }
            case -4: {
                drawRow(frame);
                if (gameState.isLocked(BaseScreen.selection)) {
                    BaseScreen.sprites[0].drawLine(graphics, BaseScreen.screenWidth >> 1, 180, 172);
                } else if (menuType == -29) {
                    int ay = BaseScreen.sprites[0].drawLine(graphics, BaseScreen.screenWidth >> 1, 180, 102);
                    BaseScreen.sprites[0].drawValue(graphics, BaseScreen.screenWidth >> 1, ay, gameState.sumStars(BaseScreen.selection), 7);
                }
                break;
            }
            case -3: drawFrame(); break;
            case -2: drawLabel(2, ResourceLoader.texts[BaseScreen.frameOf(0)].data, BaseScreen.selection); break;
            case -1: drawLabel(frame[8] - 1, ResourceLoader.texts[BaseScreen.frameOf(0)].data, BaseScreen.selection); break;
            default:
                drawRow(frame);
                if (menuType == -28) {
                    int[] glyph = {170, 171, 171, gameState.isPartyLocked() ? 172 : 171};
                    BaseScreen.sprites[0].drawLine(graphics, BaseScreen.screenWidth >> 1, 180, glyph[BaseScreen.selection]);
                }
                break;
        }
        if (gameState.demoMode) {
            BaseScreen.sprites[0].alignment = 1;
            BaseScreen.sprites[0].drawLine(graphics, gameState.width() >> 1, gameState.height() - 20, 129);
        }
    }

    private void drawPaging() {
        TextItem f = ResourceLoader.texts[frameIndex + 1];
        try {
            menuScroll = BaseScreen.sprites[0].drawBox(graphics, 20, 53, gameState.width() - 40, 260, f.data, pageIndex);
        } catch (Throwable ignored) {
        }
        // The back arrow shows when past the first frame, or past the first page of it.
        if (frameIndex > lastFrame || (frameIndex == lastFrame && pageIndex != 0)) {
            DrawUtil.drawArrow(graphics, 10, gameState.height() / 2, 0, 9);
        }
        int total = f.length();
        // The forward arrow shows while a later frame pair exists, or while pages remain in the
        // last frame.
        if (frameIndex + 2 < frameLimit || (frameIndex + 2 == lastFrame && menuScroll <= total - 1) || (frameIndex + 2 == frameLimit && menuScroll < total - 1)) {
            DrawUtil.drawArrow(graphics, gameState.width() - 10, gameState.height() / 2, 0, 8);
        }
    }

    private static int stepFor(int idx, boolean big) {
        return big ? selectionRows[idx] : advanceSteps[idx];
    }

    /**
     * Turns an absolute level back into a list position, or -1 if no position matches. For
     * example, start + 5 gives relative step 5, which is position 10.
     */
    private static int indexOfStep(int step, int page) {
        int rel = step - GameScreen.findStart(page);
        for (int i = 0; i < advanceSteps.length; i++) {
            if (advanceSteps[i] == rel) {
                return i;
            }
        }
        return -1;
    }

    private void drawFrame() {
        int[] fr = currentFrameRow();
        int menuType = fr[0];
        Sprite spr = BaseScreen.sprites[0];
        if (menuType == -33 || menuType == -1) {
            int step = stepFor(BaseScreen.selection, false);
            int level = step;
            if (menuType == -33 || menuType == -1) {
                level += GameScreen.findStart(prevSelection);
            }
            // The description text for a level is at 177 + level.
            TextItem f = ResourceLoader.texts[177 + level];
            drawPage(itemCount, f.data, BaseScreen.selection, 110, 60);
            spr.alignment = 1;
            boolean locked = (BaseScreen.selection > 10 && gameState.isBonusLocked())
                    || ((step == 5 || step == 14) && !gameState.isLevelDone(level) && !gameState.demoMode)
                    || (GameCanvas.lockedInput && step >= 3);
            if (locked) {
                int ay = spr.drawLine(graphics, BaseScreen.screenWidth >> 1, 180, 172);
                if (step == 5 || GameCanvas.lockedInput) {
                    return;
                }
                spr.drawLine(graphics, BaseScreen.screenWidth >> 1, ay, 36);
                return;
            }
            // The -33 menu shows the level's stars. The other menu shows its best score, or fixed
            // placeholder text when the score is 0.
            if (menuType == -33) {
                int ay = spr.drawLine(graphics, BaseScreen.screenWidth >> 1, 180, 176);
                spr.drawValue(graphics, BaseScreen.screenWidth >> 1, ay, gameState.levelStars[level], 6);
            } else if (gameState.levelScores[level] == 0) {
                spr.drawText(graphics, BaseScreen.screenWidth >> 1, 180, new byte[]{45, 45, 58, 45, 45, 46, 45, 45, 0});
            } else {
                DrawUtil.drawIconAt(spr, graphics, BaseScreen.screenWidth >> 1, 180, gameState.levelScores[level]);
            }
        }
    }

    private void drawTyping() {
        if (inputBuffer == null) {
            inputBuffer = new byte[7];
            bufferLength = 0;
        }
        // The buffer gets the highlighted character as a live preview at the cursor, or 0 when
        // entry 37 (end) is highlighted.
        inputBuffer[bufferLength] = BaseScreen.selection != 37 ? charFor(BaseScreen.selection) : 0;
        drawLabel(38, inputBuffer, BaseScreen.selection);
        Sprite spr = BaseScreen.sprites[0];
        int ay = spr.drawLine(graphics, BaseScreen.screenCenterX, 180, 124 + playMode);
        spr.drawLine(graphics, BaseScreen.screenCenterX, ay, 61);
    }

    private static byte charFor(int idx) {
        int code = 0;
        // 0 to 25 map to A to Z (65 + idx), 26 to 35 map to 0 to 9 (48 + idx - 26), and anything
        // else maps to a space. For example, idx 27 gives 49, which is '1'.
        if (idx < 26) {
            code = idx + 65;
        } else if (idx < 36) {
            code = idx + 48 - 26;
        } else {
            code = 32;
        }
        return (byte) code;
    }

    private void drawScroll() {
        Sprite spr = BaseScreen.sprites[0];
        spr.alignment = 0;
        // Entries other than 4 list that column's names and scores, right-aligned with 6 digits.
        // drawValue returns the y for the next row.
        if (BaseScreen.selection != 4) {
            int col = BaseScreen.selection;
            int y = 180;
            for (int i = 0; i < gameState.topScores[col].length; i++) {
                spr.alignment = 0;
                spr.drawText(graphics, 40, y, gameState.topNames[col][i]);
                spr.alignment = 2;
                y = spr.drawValue(graphics, gameState.width() - 40, y, gameState.topScores[col][i], 6);
            }
            return;
        }
        int y = 180;
        // Entry 4 shows five total rows starting at scrollOffset. The first three rows use
        // drawTextAt, the rest use 5-digit values. With offset 3, rows 3 to 7 are shown and the
        // down arrow is hidden, because 3 + 5 = 8.
        for (int i = scrollOffset; i < scrollOffset + 5; i++) {
            spr.alignment = 0;
            spr.drawLine(graphics, 10, y, digitKeys[i]);
            spr.alignment = 2;
            if (i < 3) {
                y = DrawUtil.drawTextAt(spr, graphics, gameState.width() - 10, y, gameState.stageTotals[itemCodes[i]]);
            } else {
                y = spr.drawValue(graphics, gameState.width() - 10, y, gameState.stageTotals[itemCodes[i]], 5);
            }
        }
        if (scrollOffset != 0) {
            DrawUtil.drawArrow(graphics, BaseScreen.screenWidth >> 1, 160, 0, 10);
        }
        if (scrollOffset + 5 != itemCodes.length) {
            DrawUtil.drawArrow(graphics, BaseScreen.screenWidth >> 1, y + 1, 0, 11);
        }
    }

    /**
     * Draws one ring slot: the title sprite, then an icon chosen by screen type. An index of -1,
     * or the hidden sixth entry of the -16 menu, gets only the title.
     */
    private void drawSlot(int x, int y, boolean center, int idx) {
        int[] fr = currentFrameRow();
        int code = fr[9];
        int menuType = fr[0];
        titleText.draw(graphics, x, y, center ? 1 : 0);
        if (idx == -1 || (menuType == -16 && !GameCanvas.skipAllowed && idx == 6)) {
            return;
        }
        if (code == -5) {
            // The centred slot gets a vertical offset from DrawUtil.oscillate(0, 6, 20). Other
            // slots are raised by 5.
            int jy = center ? DrawUtil.oscillate(0, 6, 20) : -5;
            int mode = idx;
            paintOverlay.draw(graphics, x, y + jy, mode);
            if (GameCanvas.lockedInput && idx >= 1) {
                drawMarker(x, y, false, -1);
            }
            return;
        }
        if (menuType == -33 || menuType == -1) {
            int step;
            // Steps 5 and 14 use icon 27 and other bonus steps use icon 28. Plain steps use the
            // stage icon 24 + prevSelection plus the position number idx + 1.
            if ((step = stepFor(idx, false)) == 5 || step == 14) {
                iconImages.draw(graphics, x, y, 27);
            } else if (step >= 11) {
                iconImages.draw(graphics, x, y, 28);
            } else {
                iconImages.draw(graphics, x, y, 24 + prevSelection);
                drawMarker(x, y, true, idx + 1);
            }
            int level = GameScreen.findStart(prevSelection) + stepFor(idx, false);
            if (!gameState.isLevelDone(level) || (GameCanvas.lockedInput && idx >= 3)) {
                // Unfinished or locked levels get a lock marker under the same rules as drawFrame.
                // On -33, finished levels get the -2 mark.
                if ((gameState.isBonusLocked() && idx > 10 && step != 14) || ((step == 5 || step == 14) && !gameState.isLevelDone(level) && !gameState.demoMode) || (GameCanvas.lockedInput && idx >= 3)) {
                    drawMarker(x, y, false, -1);
                }
            } else if (menuType == -33) {
                drawMarker(x, y, false, -2);
            }
            return;
        }
        int val = 0;
        if (navOptions.length <= 0 || idx >= navOptions.length) {
            BaseScreen.sprites[0].alignment = 1;
            if (idx != 37) {
                BaseScreen.sprites[0].drawText(graphics, x, y - 5, new byte[]{charFor(idx), 0});
            } else {
                BaseScreen.sprites[0].drawLine(graphics, x, y - 5, 4);
            }
            return;
        }
        val = navOptions[idx];
        iconImages.draw(graphics, x, y, val);
        boolean lockIcon = GameCanvas.lockedInput && (val == 17 || val == 16);
        // Groups 24 to 26 are stage entries and get the stage number. A marker follows only when
        // that stage is locked.
        if (val >= 24 && val <= 26) {
            drawMarker(x, y, true, val - 24 + 1);
            if (!gameState.isLocked(val - 24)) {
                return;
            }
        } else {
            if (menuType == -16) {
                return;
            }
            // Group 20 gets a lock marker while party mode is locked. Groups 16 and 17 get one
            // while input is locked, and group 28 while the bonus is locked.
            if ((val == 20 && gameState.isPartyLocked()) || lockIcon) {
                drawMarker(x, y, false, -1);
            }
            if ((val != 28 || !gameState.isBonusLocked()) && !lockIcon) {
                return;
            }
        }
        drawMarker(x, y, false, -1);
    }

    private void drawMarker(int x, int y, boolean rightSide, int which) {
        // true shifts the mark 14 left, false 14 right. which of 0 or more draws that number, -1
        // draws arrow 12 ten pixels lower, and -2 draws arrow 13.
        int dx = rightSide ? -14 : 14;
        if (which >= 0) {
            BaseScreen.sprites[0].drawValue(graphics, x + dx, y - 5, which, 0);
        } else if (which == -1) {
            DrawUtil.drawArrow(graphics, x + dx, y - 5 + 10, 0, 12);
        } else if (which == -2) {
            DrawUtil.drawArrow(graphics, x + dx, y - 5, 0, 13);
        }
    }

    private void drawRow(int[] fr) {
        if (fr[8] > 0) {
            int count = fr[8];
            int menuType = fr[0];
            if (!GameCanvas.skipAllowed && menuType == -16) {
                // Matches the hidden last entry of -16 in advanceSelection.
                count--;
            }
            drawLabel(count, ResourceLoader.texts[BaseScreen.frameOf(0)].data, BaseScreen.selection);
        }
    }

    private void drawLabel(int count, byte[] label, int idx) {
        drawPage(count, label, idx, 110, 60);
    }

    /**
     * Places five slots, from idx - 2 to idx + 2, on a circle centred at half the width and the
     * full screen height. The radius grows by one per two ticks up to 210. For example, 100 ticks
     * give a radius of 50.
     */
    private void drawPage(int count, byte[] label, int idx, int arcOffset, int labelY) {
        if (count <= 0) {
            return;
        }
        drawHeader(arcOffset);
        int[] fr = currentFrameRow();
        int menuType = fr[0];
        // Neighbouring slots are 1838 units apart in the units passed to MathUtil.fixedSin and
        // fixedCos.
        int angle = (idx + 1) * 1838;
        int offset;
        if (idleTicks() < 100 && scrollDir != 0) {
            // In the first 100 ticks after a move, part of one spacing is added against the move
            // direction. The fraction scales to 4096 because - binds before <<. For example, idle
            // 50 gives (50 << 12) / 100 = 2048.
            int eased = MathUtil.fixedScale(1838, (100 - idleTicks() << 12) / 100) * -scrollDir;
            offset = eased - angle;
        } else {
            offset = -angle;
        }
        int screenMid = gameState.height();
        int r = Math.min(ticksSinceLast() / 2, 210);
        int start = idx - 2;
        int base = offset - 6434 + 1838 * start;
        for (int t = start; t < start + 5; t++) {
            // Products are shifted right by 12, so the sine and cosine are used as values scaled
            // by 4096.
            int x = (MathUtil.fixedSin(base += 1838) * r >> 12) + (gameState.width() >> 1);
            int y = (MathUtil.fixedCos(base) * r >> 12) + screenMid;
            // Normal menus blank positions outside 0..count-1 with -1. The -26 entry screen
            // instead wraps -1 to 37 and -2 to 36, and positions past itemCount wrap back by
            // itemCount.
            int slot = t % count;
            if (menuType != -26) {
                slot = t % count;
                if (t >= count || t < 0) {
                    slot = -1;
                }
            } else {
                if (t == -1) slot = 37;
                else if (t > itemCount) slot = t - itemCount;
                else if (t == -2) slot = 36;
            }
            drawSlot(x, y, t % count == idx, slot);
        }
        // Arrows show only when no scroll animation is running. The entry screen always shows
        // both, because it wraps.
        if (scrollDir == 0) {
            if (idx < count - 1 || menuType == -26) {
                DrawUtil.drawArrow(graphics, (gameState.width() >> 1) + 35, 110, 0, 8);
            }
            if (idx > 0 || menuType == -26) {
                DrawUtil.drawArrow(graphics, (gameState.width() >> 1) - 35, 110, 0, 9);
            }
        }
        BaseScreen.sprites[0].alignment = 1;
        BaseScreen.sprites[0].drawText(graphics, gameState.width() >> 1, labelY, label);
    }

    private void drawHeader(int yOffset) {
        // Anchor 20 is TOP | LEFT in MIDP Graphics, so the header's top edge is 30 above yOffset.
        graphics.drawImage(headerImage, 0, yOffset - 30, 20);
    }
}
