package unnamed;

import java.util.Vector;

public final class BattleScreen {

    // Integer tables decoded from packed strings at class load
    public static final int[][] frameTables = {readIntArray(9,
            ""),
            readIntArray(27,
            ""),
            readIntArray(9,
            "")};
    public static int areaW;
    public static int areaH;
    public static int centerX;
    public static int centerY;
    public static int baseY;
    public static int bottomY;
    public static int baseX;
    public static int indexOffset;
    public static int iconSize;
    public static int currentIndex;
    public static boolean finished;
    public static int startTime;
    public static int lastEventTime;
    public static int flags;
    public static int flagBits;
    public static int mode;
    public static int countdown;
    public static int bufferSize;
    public static boolean paused2;
    public static int mode2;
    public static int colorCount;
    public static int flags2;
    public static int currentIndex2;
    public static int currentSubIndex;
    public static int gameMode;
    public static int currentIndex3;
    public static int cursor;
    public static int mode3;
    public static int currentLevel;
    public static GameMenu[] entries3;
    public static boolean dirty;
    public static boolean ready;
    public static boolean exitRequested;
    public static int bonus;
    public static int counterValue;
    public static GameMenu[] unitTypes;
    public static int baseSpeed;
    public static int moveState;
    public static int anchorIndex;
    public static int mode4;
    public static Vector listeners;
    public static int alertTimer;
    private boolean paused;
    private int lastTickTime;
    private SpriteSheet arrowAnim;
    private AnimationPlayer arrowSign;
    public SpriteSheet backgroundSprite;
    public boolean hasFocus;
    public boolean scrolling;
    public boolean attackRequested;
    public int stepCounter;
    public int lastCount;
    public int lastHeight;
    public RewardCounter camera;
    public boolean active;
    public int baseSpeed2;
    public Walker[] blocks;
    public Walker[] effects;
    public Walker[] pickups;
    public int cachedC;
    public int anchorX;
    public int adjustX;
    public int endIndex;
    public Racer inventory;
    public int ammo;
    public int healthValue;
    public int attackTimer;
    public int animStep;
}
