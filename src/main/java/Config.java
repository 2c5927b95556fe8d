/**
 * Holds the game's tuning numbers as public static ints that other classes read directly, with no
 * setup call or accessor. None of the fields is final, so any class may reassign one while the
 * game runs, and every later read sees the new value. The constructor does nothing, and an
 * instance carries no state. LoadingCanvas reads the two progress-bar fields.
 */
public final class Config
{

    public static int spacingSmall = 4;
    public static int spacingMedium = 3;
    public static int iconSize = 4;
    public static int cellSize = 8;
    public static int startIndex = 0;
    public static int timerLimit = 55;
    public static int speedStep = 7;
    public static int maxLevel = 15;
    public static int healthBarOffset = 54;
    public static int screenDelay = 150;
    public static int borderWidth = 12;
    public static int scoreX = 82;
    public static int scoreY = 30;
    public static int resetValue = 0;
    /**
     * Full width of the loading bar in pixels. LoadingCanvas centres the bar and fills it in
     * proportion to a progress value out of 1000, so a progress of 500 fills 42 of the 84 pixels.
     */
    public static int progressBarWidth = 84;
    /**
     * Height of both the filled and the empty bar segment. The outline drawn around them is one
     * pixel larger on every side.
     */
    public static int progressBarHeight = 6;
    public static int maxEnergy = 100;
    public static int jumpHeight = 40;
    public static int buttonY = 79;
    public static int cooldownTicks = 20;
    public static int hitRadius = 35;
    public static int maxAmmo = 70;
    public static int ammoSpacing = 20;
    public static int turnDelay = 42;
    public static int lives = 3;
    public static int enemyCount = 6;
    public static int bossCount = 3;
    public static int pickupCount = 3;
    public static int textOffsetY = 38;
    public static int dashLength = 8;
    public static int playfieldBottom = 98;
    public static int rowCount = 4;
    public static int columnSpacing = 25;
    public static int panelHeight = 20;
    public static int panelWidth = 152;
    public static int headerHeight = 22;
    public static int footerWidth = 152;
    public static int minWidth = 44;
    public static int midpointX = 64;
    public static int maxWidth = 80;
    public static int gridStep = 16;
    public static int tickRate = 10;
    public static int scrollSpeed = 30;
    public static int scrollStep = 30;
    public static int pageCount = 2;
    public static int labelWidth = 34;
    public static int maxMoves = 6;
    public static int menuY = 54;
    public static int batchSize = 2;
    public static int frameCount = 8;
    public static int mapHeightTiles = 39;
    public static int mapWidthTiles = 32;
    public static int levelGroup = 2;
    public static int wallThickness = 7;
    public static int lineCount = 2;
    public static int barrierY = 66;
    public static int maxCombo = 11;
    public static int timeLimitSec = 70;
    public static int jumpTicks = 55;
    public static int defaultY = 80;
    public static int scoreBonus = 10;
    public static int waveDelay = 70;
    public static int spawnInterval = 80;
    public static int retryDelay = 60;
    public static int gemCount = 6;
    public static int timeoutMillis = 3000;

    public Config()
    {
    }
}
