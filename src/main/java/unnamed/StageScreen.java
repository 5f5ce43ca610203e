/*
 * Runs a stage as a per-frame state machine: isReady advances the stage clock, branches on the
 * shared screen mode and, in play, moves the ball by the tilt, tests it against every level cell
 * and decides between a clear, a fall and running out of time. go keeps screenMode and
 * Levels.phase equal and restarts the per-mode timer that most transitions wait on. A level loads
 * in two steps: load marks it pending, then isReady queues its assets and, once the loader is
 * ready, start and reset lay it out for the current player. clear, fail and nextTurn write results
 * into stageRows and pass the turn on until every slot is played, while menu and leave handle the
 * pause, results and end-of-game choices.
 */
package unnamed;

/**
 * A stage being played. GameScreen runs it through isReady once a frame in state 9; WorldMap
 * draws it. Inside, positions are 12-bit fixed-point pixels and speeds fixed-point pixels a
 * second; the arrow keys tilt the floor. A run is the levels of slots, each played in turn by
 * every player of stageRows.
 */
public final class StageScreen {
    /** A point in 12-bit fixed-point world coordinates. */
    public static final class Cell {
        public int x;
        public int y;

        /**
         * Takes whole pixels and shifts them into fixed point, so 3 becomes 12288; pixel values
         * beyond about ±524287 overflow the shift.
         */
        public Cell(int px, int py) {
            this.x = px << 12;
            this.y = py << 12;
        }
    }

    /** Per player: 0 the player's character, 1 the score, 5 the best time. */
    public static int[][] stageRows = new int[1][6];
    /**
     * Shared by every instance and mirrored into Levels.phase by go; 3 is play, 9 the pause menu,
     * 13 the wait after a fall or time-out.
     */
    private static int screenMode;
    private final GameScreen game;
    public WorldMap world;
    public boolean exiting;
    public boolean visible;
    /** The levels of the run. */
    public int[] slots;
    public int stageKind;
    public int playerType;
    /** The player whose turn it is. */
    public int player;
    public int levelIndex;
    public int levelNum;
    /** The level's aim: 1 all the fruit, 3 beat the clock, else the goal. */
    public int variant;
    /** Set on the ready screen, where the level's aim is shown. */
    public boolean hasRoute;
    /** Set when the last world is cleared: the bonus levels come next. */
    public boolean bonusFlag;
    /**
     * carX and carY are the ball's drawn pixel position, lifted during a hop; tileX and tileY
     * follow it except after a crash or in mode 10, where the keys move them.
     */
    public int carX;
    public int carY;
    public int tileX;
    public int tileY;
    /** The ball's roll, 0 to 359 degrees. */
    public int heading;
    /** How far a fall has gone, 0 to 4096. */
    public int fallProgress;
    /** The stage clock at the last knock. */
    public int lastKnock;
    public boolean crashed;
    public boolean stopped;
    public boolean finished;
    public int hideTimer = -1;
    /** The stage clock in milliseconds; it stands while paused. */
    public int elapsedTicks;
    public int[] idleTicks = new int[0];
    /** The pad under the player, the last checkpoint, and the ball of the best run's player. */
    public int padCell = -1;
    public int checkpoint = -1;
    public int ghostPlayer = -1;
    public int activePath = -1;
    /** Time left in milliseconds. */
    public int timeLeft;
    /** Progress towards the goal, in percent. */
    public int progress;
    public int maxProgress = 100;
    /** Balls left. */
    public int balls;
    /** Fruit taken and fruit in the level. */
    public int fruit;
    public int fruitTotal;
    /** Results: fruit multiplier and points, time points and points a second left, balls, total. */
    public int fruitMultiplier;
    public int fruitPoints;
    public int timePoints;
    public int pointsPerSecond = 100;
    public int bonusBalls;
    public int total;
    /** Clear time against the record and the target; distance rolled, pixels times 1000. */
    public int vsBest;
    public int vsTarget;
    public int distanceRolled;
    /** The run time in milliseconds; the best run's last sample and its positions. */
    public int routeTime = 1;
    public int ghostLast;
    public short[] ghostX;
    public short[] ghostY;
    public int[] menuIds = new int[0];
    public int menuCount;
    public int menuCursor;
    public int menuType;
    public int pauseMenuType;
    int runPos;
    /**
     * The level waiting to load, -1 when none; while it is set, isReady does nothing but drive the
     * loading.
     */
    private int pending = -1;
    private boolean queued;
    /**
     * Set once a level has been tried, so the next attempt skips mode 1.
     */
    private boolean retry;
    private boolean hurried;
    private int posX;
    private int posY;
    /**
     * Velocity in fixed-point pixels a second.
     */
    private int vx;
    private int vy;
    /**
     * Milliseconds left of a hop; a spring sets 800.
     */
    private int air;
    /**
     * The d[2] bits of the path ridden last frame, read for friction at the start of the next.
     */
    private int flags;
    private int facing = 1;
    private int modeStart;
    private int pausedMode;
    private int pausedStart;
    private int touchTime;
    private int startCell;
    private int goalCell;
    private int fruitRun;
    private int bestRun;
    private int samples;
    private short[] runX = new short[400];
    private short[] runY = new short[400];

    public StageScreen(GameScreen game) {
        this.game = game;
    }

    public static int mode() {
        return screenMode;
    }

    /** A new stage starts from its first screen, not where the last one ended. */
    public void begin() {
        screenMode = Levels.phase = 0;
    }

    /** Starts the run: its players from the menu picks, its levels from slots or the world. */
    public void setLevel(int level) {
        // Kinds above 1 take one row per pick on the menu stack, each with that pick as its
        // character; kinds 0 and 1 get a single row with playerType.
        int n = this.stageKind > 1 ? MenuScreen.selectionStack.length : 1;
        stageRows = new int[n][6];
        for (int p = 0; p < n; ++p) {
            stageRows[p][0] = this.stageKind > 1 ? MenuScreen.selectionStack[p] : this.playerType;
        }
        // With no slots given, kind 2 runs from level through each following level with the same
        // levelDefs[][0]; other kinds play the one level. If levels 16 to 20 share
        // levelDefs[15][0] and 21 does not, level 15 gives slots 15 to 20.
        if (this.slots == null) {
            int end = level + 1;
            while (this.stageKind == 2 && end < Levels.levelDefs.length && Levels.levelDefs[end][0] == Levels.levelDefs[level][0]) {
                ++end;
            }
            this.slots = new int[end - level];
            for (int i = 0; i < this.slots.length; ++i) {
                this.slots[i] = level + i;
            }
        }
        // Kinds 2 and 4 pass the turn on a fall and kind 3 retries; only kinds 0 and 1 lose balls.
        this.balls = this.stageKind > 1 ? 1 : 3;
        this.load(this.slots[0]);
    }

    /** The play modes take no options. */
    public void applyOptions(int[] options) {
    }

    /** Runs one frame of the stage; false once the stage is left. */
    public boolean isReady() {
        // Frame time is held to 0..100 ms, so a stall moves the ball and the timers by at most 100
        // ms in one frame.
        int dt = (int) Math.max(0, Math.min(GameCanvas.lastFrameMillis, 100));
        // press carries keys only when inputMode is 1; k is the held state used for tilt and free
        // look.
        int press = GameCanvas.inputMode == 1 ? GameCanvas.key : 0;
        int k = GameCanvas.key;
        // While a level is pending nothing else runs and the clock stands. At loader state 2 one
        // frame queues the assets and a later frame at state 2 starts the level; a non-zero
        // queueLoad result leaves queued false, so the request is made again.
        if (this.pending >= 0) {
            if (GameCanvas.loader.state == 2) {
                if (this.queued) {
                    this.start();
                } else {
                    int level = this.pending;
                    // Fifteen levels per world: level 17 gives world type 2 and scenery row 1.
                    GameScreen.worldType = level / 15 + 1;
                    // One map id, two scenery ids, then one character sprite per player row.
                    long[] ids = new long[3 + stageRows.length];
                    ids[0] = DataTables.levelMaps[level];
                    System.arraycopy(GameScreen.worldScenery[level / 15], 0, ids, 1, 2);
                    for (int p = 0; p < stageRows.length; ++p) {
                        ids[3 + p] = DataTables.characterSprites[stageRows[p][0]];
                    }
                    this.queued = GameCanvas.loader.queueLoad(ids) == 0;
                }
            }
            return !this.exiting;
        }
        int m = screenMode;
        if (m != 9) {
            this.elapsedTicks += dt;
        }
        int t = this.totalTime();
        // Counts the four direction bits held; any held one counts as activity for idleTime.
        Keys.heldCount = (k & 1) + (k >> 1 & 1) + (k >> 2 & 1) + (k >> 3 & 1);
        if (Keys.heldCount != 0) {
            this.touchTime = this.elapsedTicks;
        }
        // The pause key opens the pause menu from every mode but the pause menu itself, where menu
        // takes it instead.
        if ((press & 512) != 0 && m != 9) {
            this.pauseStage();
        } else {
            switch (m) {
                case 0:
                    // A retry skips mode 1 and goes straight to the ready screen.
                    if (t > 400) {
                        this.go(this.retry ? 2 : 1);
                    }
                    break;
                case 1:
                    if ((press & 272) != 0) {
                        this.go(2);
                    }
                    break;
                case 2:
                    // Key 256 opens the free look of mode 10; otherwise play starts after two
                    // seconds.
                    if ((press & 256) != 0) {
                        this.go(10);
                    } else if (t > 2000) {
                        this.go(3);
                        this.world.setPhase(42);
                        this.game.refreshMusic();
                    }
                    break;
                case 3:
                    this.play(k, dt);
                    break;
                case 4:
                    // Two seconds after a clear, kind 3 passes the turn at once and other kinds
                    // show the results in mode 6.
                    if (t > 2000) {
                        this.finished = true;
                        if (this.stageKind == 3) {
                            this.nextTurn();
                        } else {
                            this.go(6);
                        }
                    }
                    break;
                case 5:
                    // Mode 5 runs only after a fall with balls left, since load's mode 5 is held
                    // by the pending check until start switches to 0. Kind 3 also drops the
                    // checkpoint, so each retry begins at the start cell.
                    if (t > 400) {
                        this.retry = true;
                        if (this.stageKind == 3) {
                            this.checkpoint = -1;
                        }
                        this.reset();
                        this.go(0);
                    }
                    break;
                case 6:
                    if (this.stageKind == 3) {
                        this.menu(press);
                    } else if ((press & 272) != 0) {
                        int next = this.levelIndex + 1;
                        this.bonusFlag = Levels.world == 2;
                        // A press before 4500 ms moves modeStart back so the results jump to their
                        // end; the next press moves on, to mode 12 when the next level is in this
                        // world, else 11.
                        if (t < 4500) {
                            this.modeStart = this.elapsedTicks - 4500;
                        } else if (this.stageKind > 1) {
                            this.nextTurn();
                        } else {
                            this.go(next < Levels.levelDefs.length && Levels.levelDefs[next][0] == Levels.world ? 12 : 11);
                        }
                    }
                    break;
                case 10:
                    // Free look moves 8 px a frame per held key, x kept between the map bounds
                    // shifted by a quarter of the view width, y between 0 and maxY.
                    int q = this.world.width >> 2;
                    this.tileX = Math.max(WorldMap.minX + q, Math.min(WorldMap.maxX + q, this.tileX + ((k >> 3 & 1) - (k >> 2 & 1)) * 8));
                    this.tileY = Math.max(0, Math.min(WorldMap.maxY, this.tileY + ((k >> 1 & 1) - (k & 1)) * 8));
                    if ((press & 272) != 0) {
                        this.go(2);
                    }
                    break;
                case 13:
                    if (this.crashed) {
                        // The drop step grows with t, so the ball falls faster each frame;
                        // fallProgress reaches 4096 at about 1366 ms.
                        this.posY += (t * dt << 12) / 4000;
                        this.fallProgress = Math.min(4096, t * 3);
                    }
                    if (t > 2000) {
                        if (this.stageKind == 2 || this.stageKind == 4) {
                            this.nextTurn();
                        } else {
                            // Out of balls goes to mode 14, where menu item 2 can restart the run.
                            this.go(this.balls > 0 ? 5 : 14);
                        }
                    }
                    break;
                default:
                    this.menu(press);
            }
        }
        this.carX = this.posX >> 12;
        // The lift is a parabola over air: 0 at 800 and at 0, peaking at 400*400/4000 = 40 px when
        // air is 400.
        this.carY = (this.posY >> 12) - this.air * (800 - this.air) / 4000;
        // The camera stays where a crash happened while the ball falls.
        if (!this.crashed && screenMode != 10) {
            this.tileX = this.carX;
            this.tileY = this.carY;
        }
        this.world.setTurn(this.speedLevel());
        return !this.exiting;
    }

    /** Opens the pause menu, unless it is open or a level is loading. */
    public void pauseStage() {
        if (screenMode != 9 && this.pending < 0) {
            // Saving the mode and its start lets menu item 11 resume with totalTime unchanged, as
            // the clock stands in mode 9.
            this.pausedMode = screenMode;
            this.pausedStart = this.modeStart;
            this.go(9);
            this.game.pauseMusic();
        }
    }

    public int nextIndex(int cell) {
        // Types 1, 2, 5 and 20 keep a linked cell index in their first data value; other types
        // give -1.
        int t = Levels.types()[cell];
        return t == 1 || t == 2 || t == 5 || t == 20 ? Levels.cellData(cell)[0] : -1;
    }

    public int direction() {
        return this.facing;
    }

    public int speedLevel() {
        // Both speed components summed, in whole pixels a second.
        return Math.abs(this.vx) + Math.abs(this.vy) >> 12;
    }

    /** Milliseconds since a direction key was last held or the player last changed pads. */
    public int idleTime() {
        return this.elapsedTicks - this.touchTime;
    }

    /** Milliseconds in the current screen mode. */
    public int totalTime() {
        return this.elapsedTicks - this.modeStart;
    }

    public int tipIndex() {
        return this.levelIndex;
    }

    private void go(int mode) {
        // Each mode change restarts totalTime and the menu cursor. The pause keeps velocity and
        // hop so play resumes as it was; any other mode stops the ball.
        screenMode = Levels.phase = mode;
        this.modeStart = this.elapsedTicks;
        this.menuCursor = this.pauseMenuType = Hud.fadeStep = 0;
        if (mode != 9) {
            this.vx = this.vy = this.air = 0;
            this.hasRoute = mode == 2;
        }
        if (mode == 2) {
            this.world.setPhase(this.stageKind > 1 ? 51 : 41);
        }
    }

    private void load(int level) {
        // levelIndex is set now so reset, run from start, lays out this level.
        this.levelIndex = this.pending = level;
        this.queued = this.retry = false;
        this.checkpoint = -1;
        this.go(5);
    }

    /** Sets up a loaded level for the player whose turn it is. */
    private void start() {
        int level = this.pending;
        // Clearing pending first lets the next isReady run the stage instead of the loader.
        this.pending = -1;
        Levels.musicMode = Levels.world = Levels.levelDefs[level][0];
        this.variant = Levels.levelDefs[level][3];
        this.levelNum = level % 15 + 1;
        // Each turn plays with its own player's character and score.
        this.playerType = stageRows[this.player][0];
        Levels.score = stageRows[this.player][1];
        this.world.loadAssets();
        GameScreen.playStageMusic();
        this.visible = true;
        this.reset();
        this.go(0);
    }

    /** Lays the level out afresh and puts the ball on the last checkpoint or the start. */
    private void reset() {
        // If several cells have type 1 or 4, the last of each becomes the start or the goal.
        Levels.loadMap(this.levelIndex);
        int[] types = Levels.types();
        this.world.initSequence();
        WorldMap.computeBounds(types, Levels.cells());
        this.idleTicks = new int[types.length];
        this.fruit = this.fruitTotal = this.distanceRolled = this.samples = 0;
        this.routeTime = 1;
        for (int i = 0; i < types.length; ++i) {
            if (types[i] == 1) {
                this.startCell = i;
            } else if (types[i] == 3) {
                ++this.fruitTotal;
            } else if (types[i] == 4) {
                this.goalCell = i;
            }
        }
        // A checkpoint, set by a type 6 pad, replaces the start as the place to respawn until it
        // is cleared.
        Cell c = Levels.cells()[this.checkpoint < 0 ? this.startCell : this.checkpoint];
        this.posX = c.x;
        this.posY = c.y;
        // levelDefs[][1] is the limit in seconds: 90 gives 90000 ms.
        this.timeLeft = Levels.levelDefs[this.levelIndex][1] * 1000;
        this.hurried = this.finished = this.stopped = this.crashed = false;
        this.padCell = -1;
        // With -1000 the first knock is never held back by the 500 ms spacing.
        this.lastKnock = -1000;
    }

    /** One frame of play: the tilt, the cells under the ball, the clock. */
    private void play(int k, int dt) {
        // Friction factor: bit 16 gives 1, else bit 2 gives 6, else 3. Speed settles where push
        // equals friction, at 983040/f: 240 px/s for f 1, 80 for 3, 40 for 6.
        int f = (this.flags & 16) != 0 ? 1 : (this.flags & 2) != 0 ? 6 : 3;
        // Bit 3 pushes +x and bit 2 -x; bit 1 pushes +y and bit 0 -y.
        this.vx += (((k >> 3 & 1) - (k >> 2 & 1)) * 983040 - this.vx * f) / 1000 * dt;
        this.vy += (((k >> 1 & 1) - (k & 1)) * 983040 - this.vy * f) / 1000 * dt;
        // Velocity is per second, so vx/1000*dt is the fixed-point move for dt milliseconds.
        this.posX += this.vx / 1000 * dt;
        this.posY += this.vy / 1000 * dt;
        // rolled is pixels times 1000 this frame: at 80 px/s over 50 ms it is 4000, which turns
        // the heading 13 degrees (4000/300); moving left adds 359 mod 360 instead, turning it
        // backwards.
        int rolled = (Math.abs(this.vx) + Math.abs(this.vy)) * dt >> 12;
        this.distanceRolled += rolled;
        this.heading = (this.heading + rolled / 300 * (this.vx < 0 ? 359 : 1)) % 360;
        // Facing changes only above about 4.9 px/s, so slow drift does not flip it.
        if (Math.abs(this.vx) > 20000) {
            this.facing = this.vx < 0 ? -1 : 1;
        }
        int[] types = Levels.types();
        Cell[] cells = Levels.cells();
        int px = this.posX >> 12;
        int py = this.posY >> 12;
        int ground = -1;
        int slot = -1;
        boolean goal = false;
        // Rebuilt from the cells every frame; riding no path leaves no flags for the next frame.
        this.flags = 0;
        for (int i = 0; i < types.length; ++i) {
            Cell c = cells[i];
            int[] d = Levels.cellData(i);
            int t = types[i];
            // s is where this cell's run of points starts in Keys.slots.
            int s = Keys.indexOf(i);
            // Type 5, and type 2 with bit 128, link straight to the cell in d[0].
            int link = t == 5 || t == 2 && (d[2] & 128) != 0 ? d[0] : -1;
            // Passing c twice measures distance to the cell's point: under 200 means within about
            // 14 px.
            boolean on = dist2(px, py, c, c) < 200;
            // A type 2 path with bit 64 stops carrying the ball once it was first touched more
            // than a second ago.
            if (t == 2 && (d[2] & 64) != 0 && Keys.pressTimes[i] != 0 && this.elapsedTicks - Keys.pressTimes[i] > 1000) {
                continue;
            }
            // With bit 8, a type 2 path links to the next type 2 cell whose d[2] has the same bits
            // above the low eight.
            for (int j = i + 1; t == 2 && (d[2] & 8) != 0 && j < types.length; ++j) {
                if (types[j] == 2 && Levels.cellData(j)[2] >> 8 == d[2] >> 8) {
                    link = j;
                    break;
                }
            }
            // A link or segment holds the ball within 170, about 13 px, of the line between its
            // points.
            boolean path = link >= 0 && dist2(px, py, c, cells[link]) < 170;
            int segments = t == 2 || t == 18 || t == 20 ? Levels.segmentCount(i) : 0;
            for (int j = 0; j < segments; ++j) {
                path |= dist2(px, py, Keys.slots[s + j], Keys.slots[s + j + 1]) < 170;
            }
            // Type 16 is ground along a horizontal span from its first point, as long as the sum
            // of d[0] to d[4], for a ball within 12 px of the row 4 px below that point.
            if (t == 16) {
                int x = Keys.slots[s].x >> 12;
                path = px > x && px < x + d[0] + d[1] + d[2] + d[3] + d[4] && Math.abs(py - (Keys.slots[s].y >> 12) - 4) < 12;
            }
            // Pads are ground too: 1 start, 4 goal, 6 and 11 nodes, 19 the spring.
            if (path || on && (0x80852 >> t & 1) != 0) {
                ground = i;
            }
            // The first touch time recorded here starts the bit-64 countdown above.
            if (path && t == 2) {
                this.flags = d[2];
                this.activePath = i;
                if (Keys.pressTimes[i] == 0) {
                    Keys.pressTimes[i] = this.elapsedTicks;
                }
            } else if (path && t == 18) {
                // Type 18 carries the ball along x at d[0] px/s; a type 11 pad flips the sign of
                // every one.
                this.posX += (d[0] << 12) / 1000 * dt;
            } else if (on && t == 3 && Levels.visibleFlags()[i]) {
                Levels.visibleFlags()[i] = false;
                Keys.pressTimes[i] = this.elapsedTicks;
                this.world.addSideMarkers();
                this.game.addTotal(1, 1);
                // In kinds 0 and 1 every 20th fruit gives a ball; reset does not clear fruitRun,
                // so the count carries over levels and retries.
                if (this.stageKind < 2 && ++this.fruitRun % 20 == 0) {
                    ++this.balls;
                    this.game.addTotal(7, 1);
                    this.world.setPhase(49);
                    this.world.drawCenteredIcon(px, py - 30);
                    this.jingle(3);
                }
                // Taking the last fruit also wins the level when variant is 1.
                if (++this.fruit == this.fruitTotal) {
                    this.world.setPhase(52);
                    this.jingle(5);
                    goal |= this.variant == 1;
                }
            } else if (on && t == 4) {
                goal = true;
            } else if (t == 15 && dist2(px, py, c, c) < 400 && this.elapsedTicks - this.lastKnock > 500) {
                this.vx = (px - (c.x >> 12)) * 40960;
                this.vy = (py - (c.y >> 12)) * 40960;
                this.lastKnock = this.elapsedTicks;
                this.world.addOverheadMarker();
                this.jingle(4);
            }
            // Pads that act when the ball comes onto them: 6, 11 and 19, and the sign 12.
            if (on && (0x81840 >> t & 1) != 0) {
                slot = i;
            }
        }
        // Pads act once, on arrival, when the pad under the ball changes; staying on one does
        // nothing more. Any change, leaving a pad included, counts as activity for idleTime.
        if (slot != this.padCell) {
            this.touchTime = this.elapsedTicks;
            this.padCell = slot;
            int[] d = slot < 0 ? null : Levels.cellData(slot);
            switch (slot < 0 ? 0 : types[slot]) {
                case 6:
                    this.checkpoint = slot;
                    this.world.drawCursor();
                    break;
                case 11:
                    for (int i = 0; i < types.length; ++i) {
                        if (types[i] == 18) {
                            Levels.cellData(i)[0] *= -1;
                        }
                    }
                    this.world.drawCursor();
                    break;
                case 12:
                    // Type 12 adds (d[0]+1)*60 px/s along d[1]: 0 is +x, 1 -x, 2 +y, 3 -y.
                    int push = (d[0] + 1) * 245760;
                    this.vx += d[1] < 2 ? (1 - 2 * d[1]) * push : 0;
                    this.vy += d[1] > 1 ? (5 - 2 * d[1]) * push : 0;
                    this.world.addMarker(px, py - 10);
                    break;
                case 19:
                    // A spring starts an 800 ms hop, during which missing ground is no fall.
                    this.air = 800;
                    this.game.addTotal(6, 1);
                    this.world.drawTarget();
                    this.jingle(4);
            }
        }
        Cell g = cells[this.goalCell];
        // Uses the ratio of straight-line distances: halfway from start to goal gives sqrt(0.25) =
        // 0.5, so 50; farther away than the start gives 0. Math.max(1, ...) keeps a goal on the
        // start from dividing by zero.
        this.progress = Math.max(0, 100 - (int) (100 * Math.sqrt((double) dist2(px, py, g, g) / Math.max(1, dist2(cells[this.startCell].x >> 12, cells[this.startCell].y >> 12, g, g)))));
        this.routeTime += dt;
        this.game.addTotal(0, dt);
        // One position sample every 250 ms of run time, at most 400 (100 s); a best run in kind 3
        // turns them into the ghost.
        while (this.samples < 400 && this.routeTime >= (this.samples + 1) * 250) {
            this.runX[this.samples] = (short) px;
            this.runY[this.samples++] = (short) py;
        }
        // The warning comes once per attempt, when under 10 s remain; kind 3 has no clock.
        if (this.stageKind != 3 && this.timeLeft < 10000 && !this.hurried) {
            this.hurried = true;
            this.world.setPhase(50);
            this.world.addOverheadMarker();
        }
        // air runs down before the ground check, so a hop ends the frame it reaches 0.
        this.air = Math.max(0, this.air - dt);
        // A goal this frame wins even with no ground; the clock runs down only when neither a goal
        // nor a fall happened.
        if (goal) {
            this.clear();
        } else if (ground < 0 && this.air == 0) {
            this.crashed = true;
            this.game.addTotal(8, 1);
            this.fail(45);
        } else if (this.stageKind != 3 && (this.timeLeft -= dt) <= 0) {
            this.timeLeft = 0;
            this.stopped = true;
            this.fail(44);
        }
    }

    /** The squared distance in pixels from (px, py) to the segment from a to b. */
    private static int dist2(int px, int py, Cell a, Cell b) {
        int ax = a.x >> 12;
        int ay = a.y >> 12;
        int dx = (b.x >> 12) - ax;
        int dy = (b.y >> 12) - ay;
        int l = dx * dx + dy * dy;
        // t is the projection along the segment in 10-bit fixed point, held to its ends. For
        // a=(0,0), b=(10,0) and p=(5,3): l is 100, t 512, the nearest point (5,0), and the result
        // 9.
        int t = l == 0 ? 0 : Math.max(0, Math.min(1024, ((px - ax) * dx + (py - ay) * dy << 10) / l));
        dx = px - ax - (dx * t >> 10);
        dy = py - ay - (dy * t >> 10);
        return dx * dx + dy * dy;
    }

    /** A jingle; the world's tune comes back after the short ones. */
    private void jingle(int n) {
        this.game.playEffect(n);
        // Jingles 3 to 5 set musicWanted; 1 and 2 clear it.
        this.game.musicWanted = n > 2;
    }

    private void fail(int text) {
        this.world.setPhase(text);
        this.jingle(1);
        this.go(13);
        if (this.stageKind < 2) {
            --this.balls;
        }
    }

    /** The goal: the results, the record, the stars and the totals. */
    private void clear() {
        int level = this.levelIndex;
        int time = this.routeTime;
        int best = this.game.levelScores[level];
        // A negative vsBest means faster than the record. routeTime starts at 1, so a stored time
        // is never 0, the value read as no record.
        this.vsBest = best == 0 ? 0 : time - best;
        this.vsTarget = time - Levels.board.starThresholds[level];
        this.world.setPhase(best != 0 && time < best ? 53 : 43);
        if (best == 0 || time < best) {
            this.game.levelScores[level] = time;
        }
        this.jingle(2);
        this.go(4);
        this.game.addTotal(3, 1);
        // Bonus levels add their time to total 5, other levels to total 2.
        this.game.addTotal(GameScreen.isBonusLevel(level) ? 5 : 2, time);
        if (this.stageKind == 3) {
            stageRows[this.player][5] = time;
            // The fastest clear of the run becomes the ghost; its sample arrays are handed over
            // and new ones made so the next run writes elsewhere.
            if (this.ghostX == null || time < this.bestRun) {
                this.bestRun = time;
                this.ghostX = this.runX;
                this.ghostY = this.runY;
                this.runX = new short[400];
                this.runY = new short[400];
                this.ghostLast = this.samples - 1;
                this.ghostPlayer = this.player;
            }
        } else {
            // Example: 10 of 10 fruit gives 2000, 23.5 s left gives 2300 (whole seconds only), 2
            // balls give 2000, so 6300 in all; world 3 pays nothing for balls.
            this.fruitMultiplier = this.fruit == this.fruitTotal ? 2 : 1;
            this.fruitPoints = this.fruit * 100 * this.fruitMultiplier;
            this.timePoints = this.timeLeft / 1000 * 100;
            this.bonusBalls = Levels.world == 3 ? 0 : this.balls;
            this.total = this.fruitPoints + this.timePoints + this.bonusBalls * 1000;
            Levels.score = stageRows[this.player][1] += this.total;
            // Stars are 1 plus quarters of the limit left, at most 3: with a 60 s limit, 20 s left
            // gives 80000/60000 = 1, so 2 stars, and 30 s or more gives 3.
            this.game.raiseStars(1 + Math.min(2, this.timeLeft * 4 / (Levels.levelDefs[level][1] * 1000)), level);
        }
        this.game.saveData();
    }

    /** The next player's turn, or the next level of the run, or the run's end. */
    private void nextTurn() {
        // Every player takes a turn on a level before the run moves on to the next slot.
        if (++this.player == stageRows.length) {
            this.player = 0;
            ++this.runPos;
        }
        if (this.runPos < this.slots.length) {
            this.load(this.slots[this.runPos]);
        } else {
            // At the run's end routeTime shows the best time; kind 3 shows the results, others go
            // to mode 15.
            this.routeTime = this.bestRun;
            this.go(this.stageKind == 3 ? 6 : 15);
        }
    }

    /** Moves the cursor of the menu WorldMap shows and acts on the chosen item. */
    private void menu(int press) {
        int n = this.menuIds.length;
        if (n == 0) {
            return;
        }
        // The pause key chooses the first item, as if selected with the cursor at 0.
        if ((press & 512) != 0) {
            this.menuCursor = 0;
            press = 16;
        }
        if ((press & 3) != 0) {
            // Bit 0 moves up and bit 1 down, wrapping: with 3 items, up from 0 goes to 2.
            this.menuCursor = (this.menuCursor + ((press & 1) != 0 ? n - 1 : 1)) % n;
        }
        if ((press & 272) == 0) {
            return;
        }
        // The modulo keeps the cursor inside the list if it has grown shorter.
        switch (this.menuIds[this.menuCursor % n]) {
            case 2:
                // Outside mode 14, reached with no balls left, item 2 leaves; in mode 14 it clears
                // the score, gives 3 balls and falls through to restart the level from its start.
                if (screenMode != 14) {
                    this.leave();
                    break;
                }
                stageRows[0][1] = Levels.score = 0;
                this.balls = 3;
            case 40:
                this.checkpoint = -1;
                this.reset();
                this.go(0);
                break;
            case 3:
                if (screenMode == 9) {
                    this.pauseMenuType = 0;
                } else {
                    this.leave();
                }
                break;
            case 11:
                // Restores the mode and its start, so timers go on from where they paused.
                screenMode = Levels.phase = this.pausedMode;
                this.modeStart = this.pausedStart;
                this.game.refreshMusic();
                break;
            case 16:
                this.pauseMenuType = 1;
                this.menuCursor = 0;
                break;
            case 141:
                break;
            case 151:
            case 152:
                GameScreen.setSoundOn(!GameScreen.soundOn);
                this.game.saveData();
                break;
            case 165:
                // Loads the next level index, which may belong to the next world.
                this.load(this.levelIndex + 1);
                break;
            default:
                this.leave();
        }
    }

    /** Leaves the stage; a score for the top table opens name entry in the menus. */
    private void leave() {
        // Takes the highest score among players, the first on ties, and offers it to the world's
        // top table.
        int p = 0;
        for (int r = 0; r < stageRows.length; ++r) {
            if (stageRows[r][1] > stageRows[p][1]) {
                p = r;
            }
        }
        if (this.game.qualifiesForTop(Levels.world, stageRows[p][1])) {
            ResourceLoader.selectedStage = Levels.world;
            ResourceLoader.resultCode = stageRows[p][1];
            MenuScreen.playMode = p;
            this.game.menu.inputBuffer = null;
            this.game.menu.changeState(-26);
        }
        // isReady returns false at the end of this frame.
        this.exiting = true;
    }
}
