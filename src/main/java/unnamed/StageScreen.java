package unnamed;

/**
 * A stage being played. GameScreen runs it through isReady once a frame in state 9; WorldMap
 * draws it.
 */
public final class StageScreen {
    /** A point in 12-bit fixed-point world coordinates. */
    public static final class Cell {
        public int x;
        public int y;

        public Cell(int px, int py) {
            this.x = px << 12;
            this.y = py << 12;
        }
    }

    /** Per player: 0 the player's character, 1 the score, 5 the best time. */
    public static int[][] stageRows = new int[1][6];
    private static int screenMode;
    private static int screenState;
    private final GameScreen game;
    public WorldMap world;
    public boolean exiting;
    public boolean visible;
    public int[] slots;
    public int stageKind;
    public int playerType;
    public int worldIndex;
    public int levelIndex;
    public int levelNum;
    public int variant;
    public boolean hasRoute;
    public boolean bonusFlag;
    public int carX;
    public int carY;
    public int tileX;
    public int tileY;
    public int heading;
    public int progressX;
    public int trainDist;
    public int lastDist;
    public boolean crashed;
    public boolean stopped;
    public boolean finished;
    public int hideTimer = -1;
    public int elapsedTicks;
    public int[] idleTicks = new int[0];
    public int playerSlot = -1;
    public int selectedSlot = -1;
    public int targetSlot = -1;
    public int activePath = -1;
    public int score;
    public int coins;
    public int maxCoins = 1;
    public int timeLeft;
    public int bestScore;
    public int bestTime;
    public int maxSpeed;
    public int speedScore;
    public int distance;
    public int targetSpeed = 1;
    public int boostA;
    public int boostB;
    public int rank1;
    public int rank2;
    public int rank3;
    public int routeTime = 1;
    public int routeProgress;
    public short[] routeTimes;
    public short[] routeValues;
    public int[] menuIds = new int[0];
    public int menuCount;
    public int menuCursor;
    public int menuType;
    public int pauseMenuType;

    public StageScreen(GameScreen game) {
        this.game = game;
    }

    public static int mode() {
        return screenMode;
    }

    public static int state() {
        return screenState;
    }

    public void begin() {
        this.visible = true;
    }

    public void setLevel(int level) {
        this.levelIndex = level;
    }

    public void applyOptions(int[] options) {
    }

    /** Runs one frame of the stage; false once the stage is left. */
    public boolean isReady() {
        return true;
    }

    public void pauseStage() {
    }

    public int nextIndex(int cell) {
        return -1;
    }

    public int direction() {
        return 1;
    }

    public int speedLevel() {
        return 0;
    }

    public int idleTime() {
        return 0;
    }

    public int totalTime() {
        return this.elapsedTicks;
    }

    public int tipIndex() {
        return this.levelIndex;
    }
}
