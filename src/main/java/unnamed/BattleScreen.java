package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public final class BattleScreen {
    public static int mode;
    public static int flags2;
    // packed row data shared by the readIntArray tables: a count char, then one char per value
    private static final String packedTables = "\u0002\u0001\u0000\u0002\u0000\u0002\u0002\u0005\u0002\u0002\u0003\u0004\u0002\u0000\u0001\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0004\u0000\u0000\u0001\u0001\u0002\u0001\u0002\u0004\u0000\u0002\u0005\u0000\u0002\u0002\u0005\u0004\u0001\u0003\u0000\u0004\u0002\u0003\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0006\u0000\u0000\u0001\u0001\u0005\u0002\u0000\u0002\u0000\u0002\u0005\u0001\u0000\u0000\u0000\u0002\u0002\u0000\u0000\u0000\u0000\u0000\u0004\u0000\u0001\u0001\u0000\u0004\u0000\u0000\u0002\u0001\u0004\u0005\u0005\u0000\u0003\u0004\u0000\u0004\u0001\u0002\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0002\u0000\u0003";
    // Static table built from three int arrays when the class loads
    public static final int[][] codeTable = {readIntArray(9,
            packedTables),
            readIntArray(35,
            packedTables),
            readIntArray(6,
            packedTables)};

    public static final int[][] entries = {readIntArray(27,
            packedTables), readIntArray(43, packedTables), readIntArray(6,
            packedTables)
    };

    public static final int[][] entries2;

    static {
        entries2 = new int[][]{BattleScreen.readIntArray(12, packedTables), BattleScreen.readIntArray(0, packedTables), BattleScreen.readIntArray(43, packedTables), BattleScreen.readIntArray(139, packedTables), BattleScreen.readIntArray(6, packedTables), BattleScreen.readIntArray(27, packedTables), BattleScreen.readIntArray(75, packedTables), BattleScreen.readIntArray(8, packedTables)};
    }

    public static final int[] codeTable2 = readIntArray(3,
            packedTables);

	// Integer tables built once when the class loads.
	public static final int[][] codeTables2 = new int[][]{
		readIntArray(93, packedTables),
		readIntArray(30, packedTables),
		readIntArray(38, packedTables),
		readIntArray(98, packedTables),
		readIntArray(88, packedTables)
	};

    public static final int lookupTables[][] = {
        readIntArray(65, packedTables),
        readIntArray(22, packedTables),
        readIntArray(73, packedTables),
        readIntArray(103, packedTables)
    };

    public static final int[][] codeTable3 = {
        readIntArray(81, packedTables),
        readIntArray(81, packedTables),
        readIntArray(6, packedTables),
    };

    // Integer tables decoded from packed strings at class load
    public static final int[][] frameTables = {readIntArray(9,
            packedTables),
            readIntArray(27,
            packedTables),
            readIntArray(9,
            packedTables)};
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
    public static int countdown;
    public static int bufferSize;
    public static boolean paused2;
    public static int mode2;
    public static int colorCount;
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
    public int baseSpeed;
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
    public Actor camera;
    public boolean active;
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

    public static int savedX;
    public static int limitTime;
    public static int elapsedTime;
    public static int lastIndex;
    public static int pendingValue;
    public static int storedValue;

    public static int getBaseValue() {
        return 42;
    }

    public static int getCurrentValue() {
        switch (getKind()) {
            case 0: return getCurrent().itemsPerPage;
            default: return -1;
        }
    }

    public static int getLowNibble() {
        return levelTable[currentIndex3][0] == 2 ? levelTable[currentIndex3][3] & 0xF : -1;
    }

    public static int getHighNibble() {
        return levelTable[currentIndex3][0] == 2 ? (levelTable[currentIndex3][3] & 0xF0) >> 4 : -1;
    }

    public static int getFirstArg() {
        return levelTable[currentIndex3][0] == 2 ? levelTable[currentIndex3][1] : -1;
    }

    public static int getSecondArg() {
        return levelTable[currentIndex3][0] == 2 ? levelTable[currentIndex3][2] : -1;
    }

    public static int nextSameIndex() {
        return currentIndex3 != levelTable.length - 1 && levelTable[currentIndex3 + 1][0] == 2 && (levelTable[currentIndex3 + 1][1] == 2 || levelTable[currentIndex3 + 1][1] == 4 || levelTable[currentIndex3 + 1][1] == 6) ? currentIndex3 + 1 : -1;
    }

    public static int nextJumpIndex() {
        int start = firstStartIndex(1),
                first = BattleScreen.findNthSameLevel(countSameLevel()),
                last = -1;
        for (int i = first + 1; i < levelTable.length && levelTable[i][0] == 2 && levelTable[i][1] == 4; i++) {
            last = i;
        }
        if (last == -1) {
            last = first;
        }
        if (currentIndex3 == levelTable.length - 1 || currentIndex3 == last) {
            return -1;
        }
        if (currentIndex3 >= start && currentIndex3 < last) {
            return currentIndex3 + 1;
        }
        int r = getCompletionPercent(currentLevel);
        switch (r) {
            case 100:
                return start;
            default:
                for (int i = 1; i <= countSameLevel(); i++) {
                    int index = findNthSameLevel(i);
                    if (!entries3[levelTable[index][3]].sendingMode) {
                        return firstStartIndex(i);
                    }
                }
                return -1;
        }
    }

    public static boolean isComplete() {
        boolean b = false;
        if (BattleScreen.seekPrevMarker(false)) {
            int index = -1;
            int i = cursor + 1;
            while (true) {
                if (i < levelTable.length) {
                    if (levelTable[i][0] == 0 && levelTable[i][2] == -1) {
                        if (!entries3[levelTable[i][3]].sendingMode) {
                            // step back over the kind 1 / kind 5 entries directly before it
                            for (int j = i - 1; j >= 0 && levelTable[j][0] == 2 && (levelTable[j][1] == 1 || levelTable[j][1] == 5); j--) {
                                index = j;
                            }
                            if (index != -1) {
                                if (currentIndex3 >= index && currentIndex3 < i) {
                                    index = currentIndex3 + 1;
                                }
                                break;
                            }
                            index = i;
                            break;
                        }
                        i++;
                        continue;
                    }
                    if (levelTable[i][0] != 3) {
                        i++;
                        continue;
                    }
                }
                index = -1;
                break;
            }
            if (index == -1) {
                b = true;
            }
            BattleScreen.seekNextMarker(false);
            return b;
        }
        return true;
    }

    public static int findStartIndex() {
        int mark = 0;
        for (int i = 0; i < levelTable.length; i++) {
            switch (levelTable[i][0]) {
                case 0:
                    if (levelTable[i][2] != -1) {
                        break;
                    }
                    if (!entries3[levelTable[i][3]].sendingMode) {
                        i = levelTable.length;
                        break;
                    }
                    mark = i;
                    break;
                default:
            }
        }
        int start_index = -1;
        for (int i = mark; i < levelTable.length; i++) {
            switch (levelTable[i][0]) {
                case 3:
                    start_index = i;
                    i = levelTable.length;
                    break;
                default:
            }
        }
        if (start_index == -1) {
            // no marker after it, fall back to the last marker before it
            for (int i = mark; i >= 0; i--) {
                if (levelTable[i][0] == 3) {
                    start_index = i;
                    break;
                }
            }
        }
        int start = start_index + 1, last = start;
        int i = start;
        while (i < levelTable.length) {
            switch (levelTable[i][0]) {
                case 0:
                    if (levelTable[i][2] != 0) {
                        i = levelTable.length;
                    } else {
                        last = i;
                        i++;
                    }
                    break;
                default:
                    i = levelTable.length;
            }
        }
        if (lastIndex + 1 > start && lastIndex + 1 <= last) {
            return lastIndex + 1;
        }
        return start;
    }

    public static int getPercentDone() {
        int solved = 0, getpa = 0, i = cursor + 1;
        while (i < levelTable.length) {
            switch (levelTable[i][0]) {
                case 0:
                    if (levelTable[i][2] != 0) {
                        i++;
                        break;
                    }
                    getpa++;
                    if (entries3[levelTable[i][3]].sendingMode) {
                        solved++;
                    }
                    i++;
                    break;
                case 3:
                    i = levelTable.length;
                    break;
                default:
                    i++;
            }
        }
        if (getpa == 0) {
            return -1;
        }
        return 100 * solved / getpa;
    }

    public static int findNextOpen() {
        int i = cursor + 1;
        while (i < levelTable.length) {
            switch (levelTable[i][0]) {
                case 0:
                    if (levelTable[i][2] == 0 && !entries3[levelTable[i][3]].sendingMode) {
                        return i;
                    }
                    i++;
                    break;
                case 3:
                    return -1;
                default:
                    i++;
            }
        }
        return -1;
    }

    public static int getLastCount() {
        int count = 0;
        int i = cursor + 1;
        while (i < levelTable.length) {
            switch (levelTable[i][0]) {
                case 0:
                    if (levelTable[i][2] >= 1) {
                        count = levelTable[i][2];
                        i++;
                        break;
                    }
                    i++;
                    break;
                case 3:
                    return count;
                default:
                    i++;
            }
        }
        return count;
    }

    public static int countSameLevel() {
        int total = 0;
        int i = cursor + 1;
        while (i < levelTable.length) {
            switch (levelTable[i][0]) {
                case 0:
                    if (levelTable[i][2] == currentLevel) {
                        total++;
                        i++;
                        break;
                    }
                    i++;
                    break;
                case 3:
                    return total;
                default:
                    i++;
            }
        }
        return total;
    }

    public static int countZeroLevel() {
        int total = 0;
        int i = cursor + 1;
        while (i < levelTable.length) {
            switch (levelTable[i][0]) {
                case 0:
                    if (levelTable[i][2] != 0) {
                        i++;
                        break;
                    }
                    total++;
                    i++;
                    break;
                case 3:
                    return total;
                default:
                    i++;
            }
        }
        return total;
    }

    public static int countAxLeft() {
        int total = 0;
        int i = anchorIndex + 1;
        while (i < unitTable.length) {
            switch (unitTable[i][0]) {
                case 0:
                    if (unitTable[i][2] == 2) {
                        total++;
                        i++;
                        break;
                    }
                    i++;
                    break;
                case 3:
                    return total;
                default:
                    i++;
            }
        }
        return total;
    }

    public static boolean seekNextMarkerAx() {
        int i = anchorIndex + 1;
        while (i < unitTable.length) {
            switch (unitTable[i][0]) {
                case 3:
                    anchorIndex = i;
                    return true;
                default:
                    i++;
            }
        }
        i = 0;
        while (i < unitTable.length) {
            switch (unitTable[i][0]) {
                case 3:
                    anchorIndex = i;
                    return true;
                default:
                    i++;
            }
        }
        return false;
    }

    public static boolean seekPrevMarkerAx() {
        int i = anchorIndex - 1;
        while (i >= 0) {
            switch (unitTable[i][0]) {
                case 3:
                    anchorIndex = i;
                    return true;
                default:
                    i--;
            }
        }
        for (i = unitTable.length - 1; i >= 0; i--) {
            switch (unitTable[i][0]) {
                case 3:
                    anchorIndex = i;
                    return true;
            }
        }
        return false;
    }

    public static boolean seekPrevMarker(boolean wrap) {
        int i = cursor - 1;
        while (i >= 0) {
            switch (levelTable[i][0]) {
                case 3:
                    cursor = i;
                    return true;
                default:
                    i--;
            }
        }
        if (wrap) {
            for (i = levelTable.length - 1; i >= 0; i--) {
                switch (levelTable[i][0]) {
                    case 3:
                        cursor = i;
                        return true;
                }
            }
        }
        return false;
    }

    public static boolean seekNextMarker(boolean wrap) {
        int i = cursor + 1;
        while (i < levelTable.length) {
            switch (levelTable[i][0]) {
                case 3:
                    cursor = i;
                    return true;
                default:
                    i++;
            }
        }
        if (wrap) {
            for (i = 0; i < levelTable.length; i++) {
                switch (levelTable[i][0]) {
                    case 3:
                        cursor = i;
                        return true;
                }
            }
        }
        return false;
    }

    private static boolean seekMarkerOfType(int type) {
        for (int i = 0; i < levelTable.length; i++) {
            if (levelTable[i][0] == 3 && levelTable[i][1] == type) {
                cursor = i;
                return true;
            }
        }
        return false;
    }

    public static int findNthSameLevel(int n) {
        int count = 0;
        int i = cursor + 1;
        while (i < levelTable.length) {
            switch (levelTable[i][0]) {
                case 0:
                    if (levelTable[i][2] == currentLevel) {
                        count++;
                        if (count == n) {
                            return i;
                        }
                        i++;
                        break;
                    }
                    i++;
                    break;
                case 3:
                    return -1;
                default:
                    i++;
            }
        }
        return -1;
    }

    public static int findNthZeroLevel(int n) {
        int count = 0;
        int i = cursor + 1;
        while (i < levelTable.length) {
            switch (levelTable[i][0]) {
                case 0:
                    if (levelTable[i][2] != 0) {
                        i++;
                        break;
                    }
                    count++;
                    if (count == n) {
                        return i;
                    }
                    i++;
                    break;
                case 3:
                    return -1;
                default:
                    i++;
            }
        }
        return -1;
    }

    public static int getNthZeroValue(int n) {
        int count = 0;
        int i = cursor + 1;
        while (i < levelTable.length) {
            switch (levelTable[i][0]) {
                case 0:
                    if (levelTable[i][2] != 0) {
                        i++;
                        break;
                    }
                    count++;
                    if (count == n) {
                        return levelTable[i][4];
                    }
                    i++;
                    break;
                case 3:
                    return -1;
                default:
                    i++;
            }
        }
        return -1;
    }

    public static int getNthAxValue(int n) {
        int count = 0;
        int i = anchorIndex + 1;
        while (i < unitTable.length) {
            switch (unitTable[i][0]) {
                case 0:
                    if (unitTable[i][2] == 2) {
                        count++;
                        if (count == n) {
                            return unitTable[i][4];
                        }
                        i++;
                        break;
                    }
                    i++;
                    break;
                case 3:
                    return -1;
                default:
                    i++;
            }
        }
        return -1;
    }

    public static int getNthAxBValue(int n, int subcat) {
        int count = 0;
        int i = anchorIndex + 1;
        while (i < unitTable.length) {
            switch (unitTable[i][0]) {
                case 0:
                    if (unitTable[i][2] != subcat) {
                        i++;
                        break;
                    }
                    count++;
                    if (count == n) {
                        return unitTypes[unitTable[i][3]].maxLabelWidth;
                    }
                    i++;
                    break;
                case 3:
                    return -1;
                default:
                    i++;
            }
        }
        return -1;
    }

    public static boolean isNthAxFlagged(int n, int subcat) {
        int count = 0;
        int i = anchorIndex + 1;
        while (i < unitTable.length) {
            switch (unitTable[i][0]) {
                case 0:
                    if (unitTable[i][2] != subcat) {
                        i++;
                        break;
                    }
                    count++;
                    if (count != n) {
                        i++;
                        break;
                    }
                    return unitTypes[unitTable[i][3]].sendingMode;
                case 3:
                    return false;
                default:
                    i++;
            }
        }
        return false;
    }

    public static int findNthAxMatching(int n, int subcat) {
        int count = 0;
        int i = anchorIndex + 1;
        while (i < unitTable.length) {
            switch (unitTable[i][0]) {
                case 0:
                    if (unitTable[i][2] != subcat) {
                        i++;
                        break;
                    }
                    count++;
                    if (count == n) {
                        return i;
                    }
                    i++;
                    break;
                case 3:
                    return -1;
                default:
                    i++;
            }
        }
        return -1;
    }

    public static int findSegmentStart(int skipCount, boolean forward) {
        int result = -1, i = 0;
        if (skipCount == -1) {
            i = cursor;
        }
        while (i < levelTable.length) {
            switch (levelTable[i][0]) {
                case 0:
                    if (levelTable[i][2] == -1) {
                        if (skipCount <= 0) {
                            if (!forward) {
                                int j = i - 1;
                                while (j >= 0 && levelTable[j][0] == 2) {
                                    switch (levelTable[j][1]) {
                                        case 1:
                                        case 5:
                                            result = j;
                                            j--;
                                            break;
                                        default:
                                            j = -1;
                                    }
                                }
                            }
                            if (result != -1) {
                                if (currentIndex3 >= result && currentIndex3 < i) {
                                    result = currentIndex3 + 1;
                                }
                            } else {
                                result = i;
                            }
                            return result;
                        }
                        skipCount--;
                    }
                default:
                    i++;
            }
        }
        return -1;
    }

    public final void updateSprites(int alt) {
        if (pickups != null) {
            for (int i = 0; i < pickups.length; i++) {
                if (pickups[i].hasTarget()) {
                    if ((flagBits & 0x80) == 0 && !pickups[i].isNear(camera, 30 << 16)) {
                        int tx = camera.getCenterX();
                        int dx = tx - cachedC;
                        int cr = camera.getCenterY();
                        int dy = cr - anchorX;
                        Racer e = pickups[i];
                        if (cachedC > 0 && anchorX > 0
                                && !MiniMap.isVisible(cachedC, anchorX, 15)) {
                            e.placeAt(cachedC, anchorX, dx, dy);
                            cachedC = 0;
                            anchorX = 0;
                        }
                    }
                    pickups[i].update(alt);
                    adjustX++;
                } else if (pickups[i].releaseRequested
                        && hasPendingTarget()) {
                    pickups[i].releaseRequested = false;
                }
            }
        }
        if (active && hasPendingTarget()) {
            active = false;
        }
        if (blocks != null) {
            for (int i = 0; i < blocks.length; i++) {
                if (blocks[i].hasTarget()) {
                    blocks[i].update(alt);
                    adjustX++;
                }
            }
        }
    }

    // intro script rows: {step id, argument}; a zero id closes the current intro stage
    private static final int[][] stepTable2 = {{170, 1}, {171, 1}, {0, 0}, {172, -2}, {0, 0}, {173, 1}, {174, 1}, {0, 0}};












    public boolean forced;
    

    
    public final void update()
    {
        adjustX = 0;
        if (mode != 12 && mode != 13 && mode != 14 && mode != 9)
            GameCanvas.updateMessageBox();

        if ((mode == 11 || mode == 12 || mode == 13 || mode == 14) && !GameCanvas.isPaused())
        {
            int timeValue = GameCanvas.getDelta();
            MiniMap.refresh();
            camera.update(timeValue);
            updateSprites(timeValue);
            refreshTargets(camera, timeValue);
            rankUnits();
            MiniMap.follow(inventory != null ? inventory : camera, false);
            if (arrowSign != null)
                arrowSign.advance(false);
        }

        if ((gameMode == 1 || gameMode == 2) && !paused)
        {
            int flags = getSub();
            if ((flags & 0x80) != 0)
            {
                int time = GameCanvas.getTime();
                if (lastTickTime != -1)
                {
                    int delay;
                    int val1;
                    int val2;
                    switch (flags)
                    {
                        case 129:
                            delay = 5000; val1 = 1; val2 = 1; break;
                        case 130:
                            delay = 4000; val1 = 2; val2 = 2; break;
                        case 131:
                            delay = 3000; val1 = 2; val2 = 2; break;
                        case 132:
                            delay = 2000; val1 = 1; val2 = 1; break;
                        default:
                            delay = 0; val1 = 0; val2 = 0; break ;
                    }

                    if (time - lastTickTime >= delay)
                    {
                        counterValue++;
                        lastTickTime = time;
                    }

                    if (camera.hitCar)
                        counterValue += val1;
                    if (camera.hitWall)
                        counterValue += val2;

                    if (counterValue > 100)
                        counterValue = 100;

                    if (!finished && counterValue == 100)
                    {
                        GameCanvas.playSound(5, 1 | GameCanvas.musicFlags, false);
                        healthValue = (getCurrent().itemTotal - healthValue) + healthValue;
                        if (healthValue > getCurrent().itemTotal)
                            healthValue = getCurrent().itemTotal;
                        finished = true;
                        if (getCurrentValue() == 2)
                            active = true;
                    }
                }
                else
                {
                    lastTickTime = time;
                }
            }
        }

        if (mode == 9) {
        	int gameMode = getCurrentValue();
            if ((BattleScreen.gameMode == 1 && !dirty) || (BattleScreen.gameMode == 2 && 
            		gameMode == 2 && !ready) || (BattleScreen.gameMode == 2 && (gameMode == 3 || 
            				gameMode == 5 || gameMode == 4 || gameMode == 6) && !exitRequested)) {
	            if (!GameCanvas.isMessageActive())
	            {
	                GameCanvas.setFrameTiming(34, 1000);
	                String text = GameCanvas.getText(308);
	                int border = areaW - 10;
	                String[] fragments = GameCanvas.wrapText(text, 5, border + 5);
	                int centerY = (GameCanvas.screenHeight - ((fragments.length * (GameCanvas.fontHeight + 3)) - 3)) / 2;
	                if (text != null)
	                    GameCanvas.showMessage(text, 5, centerY, border, 1000);
	            }
            }
            else
            {
                mode = 10;
            }
        }
        else if (mode == 10)
        {
            if (getCurrentValue() == 2)
            {
                int viewMode = getCurrent().viewBottom;
                camera.trackProgress(viewMode);
                for (int index = 0; index < blocks.length; index++)
                    blocks[index].trackProgress(viewMode);
                rankUnits();
            }
            if (arrowSign != null)
                arrowSign.advance(false);

            if (!GameCanvas.isMessageActive())
            {
                countdown--;
                if (countdown >= 0)
                {
                    int state = getCurrentValue();

                    if (state != 2 && state != 8 && state != 9 && state != 10)
                        countdown = 0;

                    int x = areaW >> 4;
                    int width = areaW - (x << 1);
                    int y = baseY + (areaH >> 4);
                    String s;
                    if (countdown > 0)
                    {
                        s = "" + countdown;
                        GameCanvas.playSound(1, countdown + 1 | GameCanvas.musicFlags, false);
                    }
                    else
                    {
                        s = GameCanvas.getText(326);
                        GameCanvas.playSound(2, 1 | GameCanvas.musicFlags, false);
                    }
                    GameCanvas.showMessage(s, x, y, width, 1000);
                }
                else
                {
                    mode = 11;
                    captureSeed();
                }
            }
        }
        else if (mode == 11)
        {
        	if (!GameCanvas.isPaused() && mode == 11)
        	{
        	    rules:
        	    {
        		switch (gameMode)
        		{
        			case 1:
        			    break;
        			case 2:
        			{
                        int current = getCurrentValue();
                        if (current == 0)
                        {
                            if (!camera.passedLine && !forced)
                            {
                                if (camera.wrecked || attackRequested)
                                {
                                    syncCounter();
                                    enterState(14, 84);
                                }
                            }
                            else
                            {
                                seekNextMarker(false);
                                counterValue = 0;
                                enterState(12, 85);
                            }
                            break rules;
                        }
                        if (current == 1)
                        {
                            if (blocks != null)
                            {
                                boolean flagged = false;
                                boolean allReady = true;
                                for (int index = 0; index < blocks.length; index++)
                                {
                                    if (blocks[index].passedLine)
                                        flagged = true;
                                    if (!blocks[index].wrecked)
                                        allReady = false;
                                }
                                if (allReady || forced)
                                    enterState(12, 82);
                                else if (flagged || attackRequested)
                                    enterState(13, 83);
                            }
                            break rules;
                        }
                        break;
        			}
        			case 3:
        			{
                        int state = getCurrentValue();
                        GameMenu menu = getCurrent();
                        if (state == 11)
                        {
                            if (blocks != null)
                            {
                                boolean anyFinished = false;
                                boolean allOut = true;
                                for (int index = 0; index < blocks.length; index++)
                                {
                                    if (blocks[index].passedLine)
                                        anyFinished = true;
                                    if (!blocks[index].wrecked)
                                        allOut = false;
                                }

                                if (!allOut && !forced)
                                {
                                    if (anyFinished || attackRequested)
                                        enterState(13, 52);
                                }
                                else
                                {
                                    int elapsed = GameCanvas.getTime() - startTime;
                                    elapsedTime = elapsed;
                                    limitTime = menu.maxLabelWidth;
                                    if (elapsed >= menu.maxLabelWidth && menu.maxLabelWidth != 0 && !forced)
                                    {
                                        enterState(13, 52);
                                    }
                                    else
                                    {
                                        menu.maxLabelWidth = elapsed;
                                        enterState(12, 51);
                                    }
                                }
                            }
                            break rules;
                        }
                        break;
        			}
        			default:
        			    break rules;
        		}

                int state = getCurrentValue();
                switch (state)
                {
                    case 2:
                        if (camera.pathIndex != -1 && !forced)
                        {
                            if (attackRequested)
                                enterState(13, 83);
                            else if (camera.wrecked)
                            {
                                syncCounter();
                                enterState(14, 84);
                            }
                        }
                        else if (camera.racePosition != 1 && !forced)
                            enterState(13, 83);
                        else
                            enterState(12, 82);
                        break;
                    case 8:
                        if (camera.goalMet || forced)
                        {
                            GameMenu menu = getCurrent();
                            int elapsed = GameCanvas.getTime() - startTime;
                            elapsedTime = elapsed;
                            limitTime = menu.maxLabelWidth;
                            if (elapsed >= menu.maxLabelWidth && menu.maxLabelWidth != 0 && !forced)
                            {
                                enterState(13, 52);
                            }
                            else
                            {
                                enterState(12, 51);
                                menu.maxLabelWidth = elapsed;
                            }
                        }
                        else
                        if (attackRequested)
                            enterState(13, 52);
                        break;
                    case 9:
                    {
                        int elapsed = GameCanvas.getTime() - startTime;
                        // pickups are released one by one at these times
                        int[] releaseTimes = new int[] { 0, 30000, 60000 };
                        int count = releaseTimes.length;
                        if (pickups.length < count)
                            count = pickups.length;
                        for (int j = 0; j < count; j++)
                        {
                            if (!pickups[j].hasTarget() && elapsed >= releaseTimes[j])
                            {
                                pickups[j].releaseRequested = true;
                                break;
                            }
                        }
                        if (camera.wrecked || forced)
                        {
                            GameMenu menu = getCurrent();
                            elapsedTime = elapsed;
                            limitTime = menu.maxLabelWidth;
                            if (elapsed <= menu.maxLabelWidth && menu.maxLabelWidth != 0 && !forced)
                            {
                                enterState(13, 52);
                            }
                            else
                            {
                                enterState(12, 51);
                                menu.maxLabelWidth = elapsed;
                            }
                        }
                        else if (attackRequested)
                            enterState(13, 52);
                        break;
                    }
                    case 10:
                        if (camera.pathIndex == -1 || forced)
                        {
                            GameMenu menu = getCurrent();
                            elapsedTime = camera.bestLapTime;
                            limitTime = menu.maxLabelWidth;
                            if (camera.bestLapTime >= menu.maxLabelWidth && menu.maxLabelWidth != 0 && !forced)
                            {
                                enterState(13, 52);
                            }
                            else
                            {
                                enterState(12, 51);
                                menu.maxLabelWidth = camera.bestLapTime;
                            }
                        }
                        else if (attackRequested)
                            enterState(13, 52);
                        break;
                    case 4:
                    {
                        GameMenu menu = getCurrent();
                        int next;
                        int msg;
                        if (menu.pageCount != 2)
                        {
                            if (menu.pageCount != 1)
                                break;
                            if (GameCanvas.getTime() - startTime > getCurrent().selectedIndex || forced)
                            {
                                next = 12;
                                msg = 86;
                            }
                            else
                            {
                                if (!camera.wrecked && !attackRequested)
                                    break;
                                if (getFlagsHigh() != 2)
                                {
                                    next = 13;
                                    msg = 83;
                                }
                                else
                                {
                                    msg = 84;
                                    syncCounter();
                                    next = 14;
                                }
                            }
                        }
                        else if (camera.pitDone || forced)
                        {
                            msg = 86;
                            next = 12;
                        }
                        else
                        {
                            if (!camera.wrecked && !attackRequested)
                                break;
                            if (getFlagsHigh() != 2)
                            {
                                msg = 83;
                                next = 13;
                            }
                            else
                            {
                                msg = 84;
                                syncCounter();
                                next = 14;
                            }
                        }
                        enterState(next, msg);
                        break;
                    }
                    case 5:
                    {
                        int elapsed = GameCanvas.getTime() - startTime;
                        if (!camera.goalMet && !forced)
                        {
                            if (elapsed <= getCurrent().selectedIndex && !attackRequested)
                                break;
                            if (getFlagsHigh() == 2)
                            {
                                syncCounter();
                                enterState(14, 84);
                            }
                            else
                                enterState(13, 325);
                        }
                        else
                            enterState(12, 86);
                        break;
                    }
                    case 6:
                        if (!camera.finished && !forced)
                        {
                            if (blocks != null)
                            {
                                for (int index = 0; index < blocks.length; index++)
                                {
                                    if (blocks[index].finished || attackRequested)
                                    {
                                        if (getFlagsHigh() == 2)
                                        {
                                            syncCounter();
                                            enterState(14, 83);
                                        }
                                        else
                                            enterState(13, 83);
                                        break;
                                    }
                                }
                            }
                        }
                        else
                            enterState(12, 86);
                        break;
                    case 3:
                        if (blocks != null)
                        {
                            boolean allOut = true;
                            for (int index = 0; index < blocks.length; index++)
                            {
                                if (!blocks[index].wrecked)
                                {
                                    allOut = false;
                                    break;
                                }
                            }
                            if (allOut || forced)
                                enterState(12, 86);
                            GameMenu menu = getCurrent();
                            if (menu.cursorX == 2)
                            {
                                boolean allDone = true;
                                for (int index = 0; index < blocks.length; index++)
                                {
                                    if (blocks[index].state != 1)
                                    {
                                        allDone = false;
                                        break;
                                    }
                                }
                                if (allDone || attackRequested)
                                {
                                    if (getFlagsHigh() == 2)
                                    {
                                        syncCounter();
                                        enterState(14, 84);
                                    }
                                    else
                                        enterState(13, 83);
                                }
                            }
                            else if (menu.cursorX == 1 && (GameCanvas.getTime() - startTime > getCurrent().selectedIndex || attackRequested))
                            {
                                if (getFlagsHigh() == 2)
                                {
                                    syncCounter();
                                    enterState(14, 84);
                                }
                                else
                                    enterState(13, 325);
                            }
                        }
                        break;
                }
        	    }
        	}
        }
        else if (mode == 12)
        {
            paused2 = false;
            if (getCurrentValue() != 0)
                camera.applyBrake(GameCanvas.getDelta());
        }
        else if (mode == 13 || mode == 14)
        {
            camera.applyBrake(GameCanvas.getDelta());
        }
        else if (mode == 15)
        {
            startStage();
        }

        if (mode == 1)
        {
            int s25 = GameCanvas.getDelta();
            MiniMap.refresh();
            switch (bufferSize)
            {
                case 0:
                    bufferSize = 2;
                    colorCount = 0;
                    break;

                case 1:
                    if (!GameCanvas.isMessageActive())
                    {
                        initLevel();
                        bufferSize = 2;
                        colorCount = 0;
                        camera.reset();
                        drawPath(camera, getCurrent().pageIndex);
                        camera.resetTrail();
                        camera.swapFrame(blocks[0], 2);

                        if (blocks != null)
                        {
                            GameCanvas.startFade(1000);
                            for (int index = 0; index < blocks.length; index++)
                            {
                                blocks[index].reset();
                                blocks[index].passedLine = false;
                                drawPath(blocks[index], getCurrent().rowTargets[index]);
                            }
                        }
                    }
                    else
                    {
                        camera.applyBrake(s25);
                    }
                    camera.update(s25);
                    updateSprites(s25);
                    refreshTargets(camera, s25);
                    MiniMap.follow(camera, false);
                    break;

                case 2:
                case 5:
                case 7:
                    if (!GameCanvas.isMessageActive() && !GameCanvas.isFading())
                    {
                        int v = stepTable2[colorCount][0];
                        int kr = stepTable2[colorCount][1];
                        if (v == 0)
                        {
                            if (bufferSize == 2)
                            {
                                camera.resetTrail();
                                camera.clampSteer(0);
                                camera.invulnerable = false;
                                bufferSize = 3;
                            }
                            if (bufferSize == 7)
                            {
                                if ((pickups != null) && (pickups.length > 2))
                                {
                                    pickups[1].setRoute(-1, -1, 0, false);
                                    pickups[2].setRoute(-1, -1, 0, false);
                                }
                                drawPath(camera, 89);
                                flags = 258;
                                MiniMap.world.updateView(false, true);
                                flags = 4;
                                MiniMap.world.updateView(true, true);
                                flags = 70;
                                camera.swapFrame(blocks[0], 0);
                                camera.resetTrail();
                                bufferSize = 8;
                            }
                            if (bufferSize == 5)
                            {
                                bufferSize = 7;
                                if ((pickups != null) && (pickups.length > 2))
                                {
                                    bufferSize = 6;
                                    MiniMap.centerOn(52, 0);
                                    camera.reset();
                                    drawPath(camera, 12);
                                    pickups[1].setRoute(-1, 13, 0, false);
                                    pickups[2].setRoute(-1, 14, 0, false);
                                    blocks[0].setRoute(-1, -1, 0, false);
                                }
                            }
                        }
                        else
                        {
                            drawGauge(v, kr);
                        }
                        colorCount++;
                    }
                    camera.updateTrail();
                    if ((pickups != null) && (pickups.length > 2))
                    {
                        pickups[1].updateTrail();
                        pickups[2].updateTrail();
                    }
                    blocks[0].updateTrail();
                    break;

                case 3:
                    camera.update(s25);
                    updateSprites(s25);
                    refreshTargets(camera, s25);
                    MiniMap.follow(camera, false);
                    if (camera.passedLine)
                    {
                        bufferSize = 5;
                        if ((blocks != null) && (blocks.length > 0))
                        {
                            bufferSize = 4;
                            MiniMap.centerOn(51, 0);
                            drawPath(blocks[0], 11);
                            blocks[0].setRoute(-1, 11, 0, false);
                            blocks[0].clampSteer(3600);
                        }
                        break;
                    }
                    if (blocks != null)
                    {
                        for (int index = 0; index < blocks.length; index++)
                        {
                            if (blocks[index].passedLine)
                            {
                                drawGauge(67, 2);
                                bufferSize = 1;
                            }
                        }
                    }
                    break;

                case 4:
                    if (blocks != null)
                    {
                        camera.applyBrake(s25);
                        blocks[0].clampSteer(3600);
                        blocks[0].applyBrake(s25);
                        camera.update(s25);
                        updateSprites(s25);
                        if (!blocks[0].hitCar)
                            break;
                    }
                    GameCanvas.startFade(1000);
                    bufferSize = 5;
                    break;

                case 6:
                    camera.invulnerable = true;
                    blocks[0].clampSteer(0);
                    blocks[0].locked = false;
                    camera.update(s25);
                    updateSprites(s25);
                    if ((pickups[1].speed < 10) && (pickups[2].speed < 10))
                    {
                        GameCanvas.startFade(1000);
                        bufferSize = 7;
                    }
                    break;

                case 8:
                    if (MiniMap.advanceTrack())
                    {
                        mode = 11;
                        bufferSize = 9;
                        paused2 = true;
                        camera.passedLine = false;
                    }
                    break;

                default:
                    mode = 11;
                    camera.passedLine = false;
                    break;
            }

            if (forced)
                mode = 11;
        }

        if (mode == 5)
        {
            MiniMap.refresh();
            refreshTargets(camera, 0);
            if (MiniMap.advanceTrack())
                mode = 11;
        }
        MiniMap.drawMinimap(camera, pickups, blocks);
    }

    private void initLevel()
    {
        baseSpeed = counterValue;
        switch (gameMode)
        {
            case 2:
                if (getCurrentValue() == 2)
                    counterValue += 15;
                break;
                
            case 1:
                counterValue = 0;
                break;
        }

        finished = false;
        GameCanvas.clearOverlays();
        GameCanvas.stopSound();
        camera.resetTrail();
        if (blocks != null)
        {
            for (int i1 = 0; i1 < blocks.length; i1++)
                blocks[i1].resetTrail();
        }
        MiniMap.follow(camera, true);
        mode = 11;

        boolean fullGameLevel = (flagBits & 0x80) != 0;
        
        if (gameMode == 2 && !fullGameLevel && currentIndex3 == 0)
        {
            MiniMap.resetTrack();
            mode = 1;
            bufferSize = 0;
            camera.swapFrame(blocks[0], 2);
            colorCount = 0;
        }

        if (fullGameLevel)
        {
            countdown = 4;
            mode = 9;
            flags = 8;
            flags |= 2;
            MiniMap.world.updateView(true, true);

            if (getCurrent().itemTotal != 2)
                flags |= 4;
        }
        else
        {
            int newFlags;
            if (mode != 1)
            {
                flags = 258;
                MiniMap.world.updateView(false, true);
                flags = 4;
                MiniMap.world.updateView(true, true);
                newFlags = 70;
            }
            else
            {
                newFlags = 0;
            }
            flags = newFlags;
        }

        GameCanvas.resetInput();
        captureSeed();
        lastTickTime = -1;
        flags |= 0x30;
        MiniMap.getWorld().clearHistory();
    }

    private void enterState(int mode, int msgIndex)
    {
        if (mode == 12)
        {
            int goalAnim = (gameMode == 2 ? 1000 : 71);
            GameCanvas.setFrameTiming(34, goalAnim);
            if ((flagBits & 0x80) == 0)
            {
                // credit bonus for the time left below the limit
                int[] tbl = new int[] { 120000, 240000, 480000, 960000, 1920000 };
                int idx = (flagBits & 15) - 1;
                int x = GameCanvas.getTime() - startTime;
                if (x <= tbl[idx])
                    GameCanvas.credits += (tbl[idx] - x) * (9 - (camera.firstHits + camera.secondHits + camera.thirdHits)) / 100;
            }
            GameMenu menu = getCurrent();
            switch (gameMode)
            {
                case 1:
                    lastIndex = savedX;
                    break;
                    
                case 2:
                    menu.sendingMode = true;
                    bonus += menu.screenId;
                    if (counterValue > 75)
                        counterValue = 75;
                    break;
                    
                case 3:
                    menu.sendingMode = true;
                    break;
            }
            this.mode = mode;
        }
        else if (mode == 13 || mode == 14)
        {
            GameCanvas.setFrameTiming(34, 71);
            this.mode = mode;
        }
        lastEventTime = GameCanvas.getTime();

        GameCanvas.showBanner(GameCanvas.getText(msgIndex), baseX, baseY + (areaH >> 2), iconSize, 7000);

        boolean simpleRules = getCurrentValue() == 1 || getCurrentValue() == 0;
        if (!simpleRules)
        {
            if (pickups != null)
            {
                for (int i4 = 0; i4 < pickups.length; i4++)
                {
                    pickups[i4].state = 1;
                    pickups[i4].setRoute(-15, -1, 0, false);
                }
            }
            if (((getCurrentValue() == 4)) && (blocks != null))
            {
                for (int i4 = 0; i4 < blocks.length; i4++)
                {
                    blocks[i4].state = 1;
                    blocks[i4].setRoute(-15, -1, 0, false);
                }
            }
        }
    }

    public static final int[][] presetTable = {{0, -1, 6}, {1, -1, 7}, {2, -1, 8}, {3, -1, 9}, {0, -1, 0}};
    public static int state;
    public static int tick;
    public static int timer;

    public final void prepareLevel(GameMenu menu) {
        this.camera = new Actor();
        alertTimer = flags2;
        if ((flagBits & 0x80) != 0) {
            alertTimer += 6;
        }
        if (gameMode == 2) {
            if (menu.rowHeight != -1) {
                if (menu.rowHeight < GameMenu.visitedFlags.length) {
                    // a track is only taken over the first time it is seen
                    if (!GameMenu.visitedFlags[menu.rowHeight]) {
                        GameMenu.visitedFlags[menu.rowHeight] = true;
                        currentIndex2 = menu.rowHeight;
                        currentSubIndex = -1;
                        flags2 = menu.pendingSelect;
                        alertTimer = menu.pendingSelect;
                        if ((flagBits & 0x80) != 0) {
                            alertTimer += 6;
                        }
                    }
                    this.camera.loadFrame(currentIndex2, currentSubIndex, alertTimer);
                } else {
                    alertTimer = menu.pendingSelect;
                    this.camera.loadFrame(menu.rowHeight, -1, menu.pendingSelect);
                }
            } else {
                this.camera.loadFrame(currentIndex2, currentSubIndex, alertTimer);
            }
        } else if (gameMode == 3 && getCurrentValue() == 11) {
            alertTimer = 2;
            this.camera.loadFrame(4, -1, 2);
        } else if (gameMode == 1 || gameMode == 3) {
            int preset = (flagBits & 0xf) - 1;
            alertTimer = presetTable[preset][2];
            this.camera.loadFrame(presetTable[preset][0], presetTable[preset][1], presetTable[preset][2]);
        }
        drawPath(this.camera, menu.pageIndex);
        addListener(this.camera);
        switch (getCurrentValue()) {
            case 0:
                this.camera.finishLineMode = true;
                return;
            case 2:
                this.camera.lapMode = true;
                this.camera.maxLaps = menu.focusSlot;
                return;
            case 4:
                if (getCurrent().pageCount == 2) {
                    this.camera.pitStop = true;
                    return;
                }
                break;
            case 5:
            case 8:
                this.camera.trackCheck = true;
                break;
            case 6:
                this.camera.finishMode = true;
                return;
            case 10:
                this.camera.lapMode = true;
                this.camera.maxLaps = 3;
                return;
            default:
                break;
        }
    }

    public final boolean runStep() {
        System.gc();
        GameMenu cur = getCurrent();
        boolean result = false;
        switch (stepCounter) {
            case 0:
                GameCanvas.setLoadProgress(0);
                break;
            case 1:
                GameCanvas.setLoadProgress(5);
                break;
            case 2:
                GameCanvas.setLoadProgress(15);
                break;
            case 3:
                MiniMap.loadMap(flagBits, getKind() == 0 ?
                        getCurrent().itemCount : -1);
                GameCanvas.setLoadProgress(20);
                break;
            case 5:
                GameCanvas.resetInput();
                prepareLevel(cur);
                GameCanvas.setLoadProgress(40);
                break;
            case 7:
                this.backgroundSprite = new SpriteSheet();
                this.backgroundSprite.image = GameCanvas.loadImage("dash.png");
                this.backgroundSprite.loadHeader("dash.dat");
                if ((flagBits & 0x80) != 0) {
                    this.arrowAnim = new SpriteSheet();
                    this.arrowAnim.load("arrowsign.ani", "arrowsign.png", "arrowsign.dat");
                    this.arrowAnim.shiftOffsets(this.arrowAnim.cellWidth / 2,
                            this.arrowAnim.cellHeight);
                    this.arrowSign = new AnimationPlayer(this.arrowAnim);
                    this.arrowSign.setAnimation("arrow");
                }
                GameCanvas.setLoadProgress(50);
                break;
            case 9:
                initSlots(cur);
                GameCanvas.setLoadProgress(60);
                break;
            case 11:
                if ((gameMode == 1 || gameMode == 2 ||
                        gameMode == 3) && cur != null) {
                    loadUnits(cur);
                }
                GameCanvas.setLoadProgress(70);
                break;
            case 13:
                if (gameMode == 2 || gameMode == 3 && getCurrentValue() != 10) {
                    allocateUnits(6);
                }
                GameCanvas.setLoadProgress(80);
                break;
            case 15:
                currentIndex = this.backgroundSprite.getHeight(16);
                areaW = GameCanvas.screenWidth;
                areaH = GameCanvas.screenHeight - 0 - currentIndex;
                centerX = areaW >> 1;
                centerY = areaH >> 1;
                baseY = currentIndex;
                bottomY = baseY + areaH;
                baseX = 0 + centerX;
                indexOffset = baseY + centerY;
                iconSize = areaW - (areaW >> 3);
                GameCanvas.setLoadProgress(90);
                break;
            case 17:
                MiniMap.buildMinimap(cur);
                initLevel();
                GameCanvas.setLoadProgress(100);
                break;
            case 19:
                result = true;
                break;
            default:
                break;
        }
        System.gc();
        this.stepCounter++;
        return result;
    }

    public final void handleInput() {
        if (mode == 12 || mode == 13 || mode == 14) {
            if (GameCanvas.wasPressed(1)) {
                leaveStage(false);
                return;
            }
            if (GameCanvas.wasPressed(2)) {
                if (gameMode == 2 && mode == 12) {
                    return;
                }
                mode = 15;
                return;
            }
        }
        if (mode == 9) {
            if (GameCanvas.wasPressed(6) && GameCanvas.scrolling &&
                    GameCanvas.scrollLimit - 100 + 2 > GameCanvas.scrollPos) {
                GameCanvas.scrollPos++;
            }
            if (GameCanvas.wasPressed(5) && GameCanvas.scrolling &&
                    GameCanvas.scrollPos > 0) {
                GameCanvas.scrollPos--;
            }
            if (GameCanvas.wasPressed(1)) {
                GameCanvas.setFrameTiming(42, 1000);
                GameCanvas.setFrozen(false);
                if (gameMode != 1) {
                    if (getCurrentValue() != 2) {
                        exitRequested = true;
                    } else {
                        ready = true;
                    }
                } else {
                    dirty = true;
                }
                mode = 10;
                return;
            }
        }
        if (GameCanvas.wasPressed(1)) {
            if (GameCanvas.isPaused()) {
                GameCanvas.setFrameTiming(42, 1000);
                GameCanvas.setFrozen(false);
                GameCanvas.setClockRunning(true);
            } else {
                GameCanvas.pauseRequest = true;
            }
        }
        if (mode == 11 || mode == 1 && bufferSize == 3) {
            int elapsed = GameCanvas.getDelta();
            if (!MiniMap.locked) {
                if (GameCanvas.isHeld(6)) {
                    this.camera.brake(elapsed);
                }
                if (GameCanvas.isTapped(3)) {
                    this.camera.steerLeft(elapsed);
                }
                if (GameCanvas.isTapped(4)) {
                    this.camera.steerRight(elapsed);
                }
                if (GameCanvas.isHeld(5)) {
                    this.camera.accelerate(elapsed, true);
                }
                if (GameCanvas.wasPressed(7) && this.camera.tryBoost()) {
                    GameCanvas.playSound(4, 2 | GameCanvas.musicFlags, false);
                    return;
                }
            } else {
                // free look: the keys scroll the map instead of steering
                int step = 5 * elapsed / 50;
                if (GameCanvas.isHeld(6)) {
                    MiniMap.savedY += step;
                }
                if (GameCanvas.isTapped(3)) {
                    MiniMap.savedX -= step;
                }
                if (GameCanvas.isTapped(4)) {
                    MiniMap.savedX += step;
                }
                if (GameCanvas.isHeld(5)) {
                    MiniMap.savedY -= step;
                    return;
                }
            }
        }
    }

    public final void drawScreen(Graphics graphics) {
        graphics.setColor(0);
        MiniMap.paintWorld(graphics);
        int value = getCurrentValue();
        if (value == 5 || value == 8) {
            GameMenu cur = getCurrent();
            int id = MiniMap.world.findEntityOffset(cur.viewBottom);
            if (id != -1 && this.arrowAnim != null) {
                int count = MiniMap.world.getPointCount(id);
                graphics.setColor(16711680);
                int offset;
                int x;
                int y;
                switch (cur.rowsPerView) {
                    case 1:
                        if (this.camera.collected != null &&
                                !this.camera.collected[0]) {
                            x = MiniMap.tileToScreenX(id, 0);
                            y = MiniMap.tileToScreenY(id, 0);
                            this.arrowAnim.drawFrame(graphics, 0, x, y, false);
                            this.arrowSign.setPosition(x, y);
                            this.arrowSign.paintFrame(graphics);
                        }
                        break;
                    case 2:
                        if (this.camera.collected != null) {
                            offset = 0;
                            while (offset < count) {
                                if (!this.camera.collected[offset]) {
                                    x = MiniMap.tileToScreenX(id, offset);
                                    y = MiniMap.tileToScreenY(id, offset);
                                    this.arrowAnim.drawFrame(graphics, 0, x, y, false);
                                    this.arrowSign.setPosition(x, y);
                                    this.arrowSign.paintFrame(graphics);
                                    break;
                                }
                                ++offset;
                            }
                        }
                        break;
                    case 3:
                        if (this.camera.collected != null) {
                            for (offset = 0; offset < count; ++offset) {
                                if (!this.camera.collected[offset]) {
                                    x = MiniMap.tileToScreenX(id, offset);
                                    y = MiniMap.tileToScreenY(id, offset);
                                    this.arrowAnim.drawFrame(graphics, 0, x, y, false);
                                    this.arrowSign.setPosition(x, y);
                                    this.arrowSign.paintFrame(graphics);
                                }
                            }
                        }
                        break;
                    default:
                        if (this.camera.collected != null) {
                            offset = 0;
                            while (offset < count) {
                                if (!this.camera.collected[offset]) {
                                    x = MiniMap.tileToScreenX(id, offset);
                                    y = MiniMap.tileToScreenY(id, offset);
                                    this.arrowAnim.drawFrame(graphics, 0, x, y, false);
                                    this.arrowSign.setPosition(x, y);
                                    this.arrowSign.paintFrame(graphics);
                                    break;
                                }
                                ++offset;
                            }
                        }
                        break;
                }
            }
        }
        if (this.arrowAnim != null && getCurrentValue() == 6) {
            GameMenu cur = getCurrent();
            int id = MiniMap.world.findEntityOffset(cur.viewBottom);
            if (id != -1) {
                int count = MiniMap.world.getPointCount(id);
                graphics.setColor(16711680);
                for (int i = 0; i < count; i++) {
                    int x = MiniMap.tileToScreenX(id, i);
                    int y = MiniMap.tileToScreenY(id, i);
                    this.arrowAnim.drawFrame(graphics, 0, x, y, false);
                    this.arrowSign.setPosition(x, y);
                    this.arrowSign.paintFrame(graphics);
                }
            }
        }
        if (getCurrentValue() == 3 && getCurrent().cursorX == 2) {
            for (int i = 0; i < this.blocks.length; i++) {
                int id = MiniMap.world.findEntityOffset(this.blocks[i].routeId);
                if (id != -1 && this.arrowAnim != null) {
                    int count = MiniMap.world.getPointCount(id);
                    graphics.setColor(16711680);
                    int x = MiniMap.tileToScreenX(id, count - 1);
                    int y = MiniMap.tileToScreenY(id, count - 1);
                    this.arrowAnim.drawFrame(graphics, 0, x, y, false);
                    this.arrowSign.setPosition(x, y);
                    this.arrowSign.paintFrame(graphics);
                }
            }
        }
        if (this.arrowAnim != null && getCurrentValue() == 4) {
            GameMenu cur = getCurrent();
            if (getCurrent().pageCount == 2) {
                int id = MiniMap.world.findEntityOffset(cur.viewBottom);
                if (id != -1) {
                    graphics.setColor(16711680);
                    int x = MiniMap.tileToScreenX(id, 0);
                    int y = MiniMap.tileToScreenY(id, 0);
                    this.arrowAnim.drawFrame(graphics, 0, x, y, false);
                    this.arrowSign.setPosition(x, y);
                    this.arrowSign.paintFrame(graphics);
                }
            }
        }
        if (this.effects != null) {
            for (int i = 0; i < this.effects.length; i++) {
                if (this.effects[i].hasTarget()) {
                    this.effects[i].drawWithTrail(graphics);
                }
            }
        }
        if (this.pickups != null) {
            for (int i = 0; i < this.pickups.length; i++) {
                if (this.pickups[i].hasTarget()) {
                    this.pickups[i].drawWithTrail(graphics);
                }
            }
        }
        if (this.blocks != null) {
            for (int i = 0; i < this.blocks.length; i++) {
                if (this.blocks[i].hasTarget()) {
                    this.blocks[i].drawWithTrail(graphics);
                }
            }
        }
        MiniMap.world.drawCollected(graphics);
        this.camera.drawWithTrail(graphics);
        if (mode == 10 && this.arrowSign != null) {
            this.arrowSign.setPosition(MiniMap.toViewX(this.camera.getCenterX()),
                    MiniMap.toViewY(this.camera.getCenterY()));
            this.arrowSign.paintFrame(graphics);
        }
        boolean mapVisible = mode == 11 || mode == 10;
        MiniMap.drawMap(graphics, mapVisible);
        int speed = this.camera.speed;
        if (speed < 0) {
            speed = 0;
        }
        if (this.backgroundSprite != null) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, currentIndex);
            int bgHeight = this.backgroundSprite.getHeight(0);
            int bgWidth = this.backgroundSprite.getWidth(0);
            int spriteHeight = this.backgroundSprite.getHeight(16);
            int spriteWidth = this.backgroundSprite.getWidth(16);
            int spriteX = (GameCanvas.screenWidth - spriteWidth) / 2;
            int spriteY = spriteHeight / 2;
            int radius = bgHeight / 2;
            this.backgroundSprite.drawFrame(graphics, 0,
                    spriteX - bgWidth / 2 - this.backgroundSprite.offsetX[0],
                    0 - this.backgroundSprite.offsetY[0], false);
            // speed dial: start mark, end mark and needle
            int centerX = spriteX - this.backgroundSprite.offsetX[0] / 2;
            int angle = 225 - speed * 265 / this.camera.boostTopSpeed;
            int startX = FixedMath.cos(225) * radius / 256 + centerX;
            int startY = spriteY - FixedMath.sin(225) * radius / 256;
            graphics.setColor(255);
            graphics.drawLine(centerX, spriteY, startX, startY);
            int endX = FixedMath.cos(-40) * radius / 256 + centerX;
            int endY = spriteY - FixedMath.sin(-40) * radius / 256;
            graphics.setColor(16711680);
            graphics.drawLine(centerX, spriteY, endX, endY);
            int needleX = FixedMath.cos(angle) * radius / 256 + centerX;
            int needleY = spriteY - FixedMath.sin(angle) * radius / 256;
            graphics.setColor(16777215);
            graphics.drawLine(centerX, spriteY, needleX, needleY);
            int comboX = GameCanvas.screenWidth - spriteWidth / 2 - spriteWidth / 2;
            this.backgroundSprite.drawFrame(graphics, 16, comboX, spriteHeight / 2 - spriteHeight / 2, false);
            int statusW = 90 * spriteWidth / 100;
            int statusX = GameCanvas.screenWidth - statusW;
            int slotW = this.backgroundSprite.getWidth(1);
            int slotH = this.backgroundSprite.getHeight(1);
            int slotSpacing = (statusW - 5 * slotW) / 6;
            int slotX = statusX + slotSpacing + slotW / 2;
            int slotY = 40 * spriteHeight / 100;
            int comboFrame;
            if (this.camera.boostCharges == 3) {
                comboFrame = 4;
            } else if (this.camera.boostCharges == 2) {
                comboFrame = 3;
            } else if (this.camera.boostCharges == 1) {
                comboFrame = 2;
            } else {
                comboFrame = 1;
            }
            this.backgroundSprite.drawFrame(graphics, comboFrame,
                    slotX - slotW / 2, slotY - slotH / 2, false);
            slotX += slotSpacing + slotW;
            comboFrame = this.camera.boostCharges <= 0 ? 5 : 6;
            this.backgroundSprite.drawFrame(graphics, comboFrame,
                    slotX - slotW / 2, slotY - slotH / 2, false);
            comboFrame = 7 + randomizeKind(this.camera.firstHits);
            slotX += slotSpacing + slotW;
            this.backgroundSprite.drawFrame(graphics, comboFrame,
                    slotX - slotW / 2, slotY - slotH / 2, false);
            comboFrame = 10 + randomizeKind(this.camera.secondHits);
            slotX += slotSpacing + slotW;
            this.backgroundSprite.drawFrame(graphics, comboFrame,
                    slotX - slotW / 2, slotY - slotH / 2, false);
            comboFrame = 13 + randomizeKind(this.camera.thirdHits);
            slotX += slotSpacing + slotW;
            this.backgroundSprite.drawFrame(graphics, comboFrame,
                    slotX - slotW / 2, slotY - slotH / 2, false);
            int levelValue = getCurrentValue();
            if (mode != 1 && (levelValue == 0 || levelValue == 1 || levelValue == 11)) {
                int trackEnemy = MiniMap.findTrack(99);
                int trackPlayer = MiniMap.findTrack(98);
                if (trackEnemy != -1 && trackPlayer != -1) {
                    // progress bar between the two track ends
                    int trackTopEnemy = MiniMap.pathPointY(trackEnemy, 0);
                    int trackTopPlayer = MiniMap.pathPointY(trackPlayer, 0);
                    int barX = areaW - 5;
                    int barY = baseY + 5;
                    int barBottom = bottomY - 5;
                    int barLength = barBottom - barY;
                    int markerX = barX - 2;
                    graphics.setColor(0);
                    graphics.drawLine(barX, barY, barX, barBottom);
                    graphics.fillRect(markerX, barY - 2, 5, 5);
                    graphics.fillRect(markerX, barBottom - 2, 5, 5);
                    if ((levelValue == 11 || levelValue == 1) && this.blocks != null) {
                        for (int i = 0; i < this.blocks.length; i++) {
                            if (!this.blocks[i].wrecked) {
                                int pct = (int) ((long) 100 * (this.blocks[i].getCenterY() - trackTopPlayer)
                                        / (trackTopEnemy - trackTopPlayer));
                                int markOffset = pct * barLength / 100;
                                int markerY = barY + pct * barLength / 100 - 2;
                                graphics.setColor(16711680);
                                graphics.fillRect(markerX, markerY, 5, 5);
                                graphics.setColor(0);
                                graphics.drawRect(markerX, markerY, 5, 5);
                            }
                        }
                    }
                    int playerY = this.camera.getCenterY();
                    int playerPct;
                    if (playerY > trackTopPlayer) {
                        playerPct = (int) ((long) 100 * (playerY - trackTopPlayer)
                                / (trackTopEnemy - trackTopPlayer));
                    } else {
                        playerPct = 0;
                    }
                    graphics.setColor(16777215);
                    int markerY = barY + playerPct * barLength / 100 - 2;
                    graphics.fillRect(markerX, markerY, 5, 5);
                    int markOffset = playerPct * barLength / 100;
                    graphics.setColor(0);
                    graphics.drawRect(markerX, markerY, 5, 5);
                }
            }
        }
        int value2 = getCurrentValue();
        GameMenu cur = getCurrent();
        int remaining = GameCanvas.getTime() - startTime;
        if (mode == 10 || mode == 9) {
            remaining = 0;
        } else if (mode == 12 || mode == 13 || mode == 14) {
            remaining = lastEventTime - startTime;
        }
        if (value2 != 5 && value2 != 3 && value2 != 4) {
            if (value2 == 8 || value2 == 10 ||
                    value2 == 9 || value2 == 11) {
                GameCanvas.drawString(graphics, GameCanvas.formatTime(remaining, true, true), 0 + 0, baseY, 4);
                if (value2 == 10) {
                    int best = cur.maxLabelWidth;
                    if (best == 0 || this.camera.bestLapTime != 0 && this.camera.bestLapTime < best) {
                        best = this.camera.bestLapTime;
                    }
                    if (best != 0) {
                        GameCanvas.drawString(graphics, GameCanvas.formatTime(best, true, true), 0 + 0,
                                baseY + GameCanvas.fontHeight * 6 / 4, 4);
                    }
                }
            }
        } else if ((value2 != 3 || cur.cursorX != 2) &&
                (value2 != 4 || cur.pageCount != 2)) {
            int countdownVal = cur.selectedIndex - remaining;
            if (countdownVal < 0) {
                countdownVal = 0;
            }
            GameCanvas.drawString(graphics, GameCanvas.formatTime(countdownVal, true, true), 0 + 0, baseY, 4);
        }
        int value3 = getCurrentValue();
        if (value3 == 2 || value3 == 10) {
            GameCanvas.drawString(graphics,
                    new StringBuffer().append(GameCanvas.getText(329)).append(" ").append(this.camera.lapCount)
                            .append("/").append(this.camera.maxLaps).toString(),
                    GameCanvas.screenWidth, baseY, 8);
            if (value3 == 2) {
                int totalUnits = this.blocks.length + 1;
                GameCanvas.drawString(graphics,
                        new StringBuffer().append(GameCanvas.getText(328)).append(" ").append(this.camera.racePosition)
                                .append("/").append(totalUnits).toString(),
                        GameCanvas.screenWidth, baseY + GameCanvas.fontHeight * 6 / 4, 8);
            }
            if (this.camera.wrongWay) {
                int maxDisplayChars = GameCanvas.screenWidth / 20;
                GameMenu.drawLines(graphics,
                        GameCanvas.wrapText(GameCanvas.getText(327), maxDisplayChars, GameCanvas.screenWidth),
                        0, indexOffset, 1);
            }
        }
        int value4 = getCurrentValue();
        if (value4 == 5 || value4 == 8) {
            GameMenu current = getCurrent();
            if (current.rowsPerView == 2) {
                if (this.camera.collected != null) {
                    int total = this.camera.collected.length;
                    int found = 0;
                    for (int i = 0; i < total; i++) {
                        if (this.camera.collected[i]) {
                            found++;
                        }
                    }
                    String text = new StringBuffer().append(found).append("/").append(total).toString();
                    GameCanvas.drawString(graphics, text, GameCanvas.screenWidth, baseY, 8);
                }
            } else if (current.rowsPerView == 3) {
                if (this.camera.collected != null) {
                    int total = this.camera.collected.length;
                    int found = 0;
                    for (int i = 0; i < total; i++) {
                        if (this.camera.collected[i]) {
                            found++;
                        }
                    }
                    String text = new StringBuffer().append(found).append("/").append(total).toString();
                    GameCanvas.drawString(graphics, text, GameCanvas.screenWidth, baseY, 8);
                }
            } else if (this.camera.collected != null) {
                int found = 0;
                int total = this.camera.collected.length;
                for (int i = 0; i < total; i++) {
                    if (this.camera.collected[i]) {
                        found++;
                    }
                }
                String text = new StringBuffer().append(found).append("/").append(total).toString();
                GameCanvas.drawString(graphics, text, GameCanvas.screenWidth, baseY, 8);
            }
        }
        if (this.hasFocus) {
            String text = new StringBuffer().append(MiniMap.viewCenterX).append(",").append(MiniMap.viewCenterY).toString();
            GameCanvas.drawString(graphics, text, 0, GameCanvas.viewHeight - GameCanvas.fontHeight - 2);
        }
        GameCanvas.paintOverlay(graphics);
        GameCanvas.paintFade(graphics);
    }

    /* gameplay state owned by this screen */
    /* live entities of the current stage */
    /* layout of the gauge drawn by drawGauge */

    public final void loadUnits(GameMenu menu) {
        // first pass: count the routes the world still knows
        int count = 0;
        for (int i = 0; i < menu.lastCommand; i++) {
            if (MiniMap.world.findEntityOffset(menu.rowTargets[i]) == -1) {
                menu.rowTargets[i] = -1;
            } else {
                count++;
            }
        }
        this.blocks = new Walker[count];
        if (count != 0) {
            int index = 0;
            for (int i = 0; i < menu.lastCommand; i++) {
                if (menu.rowTargets[i] != -1) {
                    if (menu.itemTotal == 2) {
                        this.blocks[index] = new Walker(2);
                    } else {
                        this.blocks[index] = new Walker(5);
                    }
                    this.blocks[index].loadFrame(menu.rows[i][0], menu.rows[i][1], menu.rowData[i]);
                    addListener(this.blocks[index]);
                    this.drawPath(this.blocks[index], menu.rowTargets[i]);
                    switch (getCurrentValue()) {
                        case 0:
                            this.blocks[index].setRoute(-1, menu.rowTargets[i], 0, false);
                            this.blocks[index].setRouteMode(1);
                            this.blocks[index].finishMode = true;
                            break;
                        case 1:
                        case 11:
                            this.blocks[index].setRoute(-1, menu.rowTargets[i], 0, false);
                            this.blocks[index].setRouteMode(0);
                            this.blocks[index].showHealth = true;
                            this.blocks[index].maxHealth = menu.visibleCount;
                            this.blocks[index].finishLineMode = true;
                            break;
                        case 2:
                            this.blocks[index].setRoute(-1, menu.rowTargets[i], 0, false);
                            this.blocks[index].setRouteMode(1);
                            this.blocks[index].lapMode = true;
                            this.blocks[index].maxLaps = getCurrent().focusSlot;
                            break;
                        case 3:
                            this.blocks[index].setRoute(-1, menu.rowTargets[i], 0, false);
                            if (menu.cursorX == 2) {
                                this.blocks[index].setRouteMode(0);
                            } else if (menu.cursorX == 1) {
                                this.blocks[index].setRouteMode(1);
                            }
                            this.blocks[index].showHealth = true;
                            this.blocks[index].maxHealth = menu.visibleCount;
                            break;
                        case 4:
                            this.blocks[index].setRoute(-11, -1, 0, true);
                            this.blocks[index].setRouteMode(3);
                            break;
                        case 5:
                            this.blocks[index].trackCheck = true;
                            break;
                        case 6:
                            this.blocks[index].setRoute(-1, menu.rowTargets[i], 0, false);
                            this.blocks[index].setRouteMode(1);
                            this.blocks[index].finishMode = true;
                            break;
                    }
                    index++;
                }
            }
        }
    }

    /**
     * Sends the pickup at the given index to the given position.
     * The route depends on the move kind, or on the ammo count when no target is used.
     * Always returns true.
     */
    public final boolean queueMove(boolean useTarget, int index, int moveKind, int x, int y, int target) {
        boolean routeFlag = false;
        int entityRoute;
        int entityTarget;
        int targetSlot;
        Walker walker = this.pickups[index];
        walker.placeAt(x, y, this.camera.heading[0], this.camera.heading[1]);
        if (useTarget) {
            targetSlot = MiniMap.findTrack(target);
            if (targetSlot != -1) {
                entityTarget = target;
            } else {
                entityTarget = -1;
            }
        } else {
            entityTarget = -1;
        }
        entityRoute = -11;
        if (useTarget) {
            if ((moveKind == 15) || (moveKind == 12)) {
                entityRoute = -12;
            }
            if ((moveKind == 16) || (moveKind == 13)) {
                entityRoute = -13;
            }
            switch (moveKind) {
                case 40:
                    entityRoute = -11;
                    routeFlag = true;
                    break;
                case 41:
                    routeFlag = true;
                    entityRoute = -12;
                    break;
            }
        } else {
            if ((this.flagBits & 128) != 0) {
                routeFlag = true;
                switch (this.ammo) {
                    case 1:
                        entityRoute = -12;
                        break;
                    case 2:
                        entityRoute = -11;
                        break;
                    default:
                        break;
                }
            } else {
                switch (this.ammo) {
                    case 1:
                        entityRoute = -12;
                        break;
                    case 2:
                        entityRoute = -13;
                        break;
                    default:
                        break;
                }
            }
        }
        GameMenu menu = getCurrent();
        int speed = menu.textX;
        switch (entityRoute) {
            case -12:
                speed = menu.viewTop;
                break;
            case -13:
                speed = menu.viewHeight;
                break;
        }
        walker.configure(speed);
        walker.setRoute(entityRoute, entityTarget, 0, routeFlag);
        walker.setRouteMode(3);
        addListener(walker);
        this.ammo++;
        if (this.ammo >= 3) {
            this.ammo = 3;
        }
        if (this.healthValue < this.ammo) {
            this.healthValue = this.ammo;
        }
        return true;
    }

    /**
     * Places an order at the given position.
     * Special kinds, or any kind while the ammo is below its peak, go to a free pickup
     * through queueMove; other kinds take a free effect slot.
     * Returns whether an order was placed.
     */
    public final boolean queueOrder(int kind, int x, int y, int targetIdx, int param, int unit) {
        boolean isSpecial;
        switch (kind) {
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 40:
            case 41:
                isSpecial = true;
                break;
            default:
                isSpecial = false;
                break;
        }
        int leftHealth = 0;
        if (this.ammo < this.healthValue) {
            leftHealth = 1;
        }
        int spawnFound = 0;
        if ((this.flags & 2) != 0) {
            spawnFound = 1;
        }
        int pickupIndex = 0;
        if ((this.pickups != null) && (spawnFound != 0)) {
            pickupIndex = 1;
        }
        int spawnIndex = 0;
        int trackIdx = -1;
        if (pickupIndex != 0) {
            for (int i = 0; i < this.pickups.length; i++) {
                if (!this.pickups[i].hasTarget()) {
                    trackIdx = i;
                    break;
                }
            }
        }
        if (((isSpecial) || (leftHealth != 0)) && (trackIdx != -1)) {
            return queueMove(isSpecial, trackIdx, kind, x, y, targetIdx);
        }
        if ((isSpecial) || (x == 0) || (y == 0)) {
            return false;
        }
        boolean retVal = false;
        if ((this.effects != null) && ((this.flags & 4) != 0)) {
            spawnIndex = 1;
        }
        trackIdx = -1;
        if ((this.effects != null) && (this.adjustX < 6)) {
            for (int i = 0; i < this.effects.length; i++) {
                if (!this.effects[i].hasTarget()) {
                    trackIdx = i;
                    break;
                }
            }
        }
        if ((trackIdx != -1) && (spawnIndex != 0)) {
            int trackpoint = MiniMap.findTrack(targetIdx);
            int route = -1;
            if ((targetIdx == 0) || (trackpoint == -1)) {
                targetIdx = -1;
            }
            switch (kind) {
                case 9:
                    route = -2;
                    break;
                case 10:
                    route = -3;
                    break;
            }
            if (trackIdx != -1) {
                this.effects[trackIdx].mapObjectIndex = unit;
                if (route != -1) {
                    int modifier = 0;
                    switch (route) {
                        case -2:
                            modifier = 1;
                            break;
                        case -3:
                            modifier = -1;
                            break;
                    }
                    if (targetIdx == -1) {
                        this.effects[trackIdx].placeAt(x, y, 0, modifier);
                        this.effects[trackIdx].targetX = x;
                        this.effects[trackIdx].targetY = this.effects[trackIdx].getCenterY() + (modifier * 3 * 64 * 1024);
                    }
                }
                this.effects[trackIdx].setRoute(route, targetIdx, param, false);
                if (route != -1) {
                    this.effects[trackIdx].setRouteMode(3);
                }
                addListener(this.effects[trackIdx]);
                retVal = true;
            }
        }
        if ((this.flagBits & 128) != 0) {
            return retVal;
        }
        boolean spawnCheck = false;
        if ((attackTimer != -1) && (animStep != -1)) {
            spawnCheck = true;
        }
        if (spawnCheck) {
            if (MiniMap.isVisible(attackTimer, animStep, 0xf)) {
                return retVal;
            } else {
                cachedC = attackTimer;
                anchorX = animStep;
            }
        }
        attackTimer = x;
        animStep = y;
        return retVal;
    }

    public final void refreshTargets(Racer racer, int arg) {
        boolean okToRemove;
        
        Walker.tickCycle();
        this.endIndex = 0;
        if (this.effects != null) {
        	TileMap world = MiniMap.getWorld();
            for (int i = 0; i < this.effects.length; i++) {
                if (this.effects[i].hasTarget()) {
                	int worldTargetX = MiniMap.divRatioX(this.effects[i].getCenterX());
                	int worldTargetY = MiniMap.divRatioY(this.effects[i].getCenterY());
                    okToRemove = world.isFarFromView(worldTargetX, worldTargetY);
                    if (((this.flags & 0x40) != 0) && (!(this.effects[i].isAheadOf(racer))) && (!(this.effects[i].isOnScreen()))) {
                        okToRemove = true;
                    }
                    if (okToRemove) {
                        world.markObject(this.effects[i].mapObjectIndex, false);
                        this.effects[i].setRoute(-1, -1, 0, false);
                        removeListener(this.effects[i]);
                    }
                    if (!okToRemove) {
                        ++this.endIndex;
                        ++this.adjustX;
                        if (arg != 0) {
                            this.effects[i].update(arg);
                        }
                    }
                }
            }
        }
    }

    public final void resolveHits(byte[] data, int count, int[] hits) {
        Racer world;
        int[] ds;
        Racer player;
        int px;
        int py;
        int[] tmp;
        boolean needOrder;
        int n;
        int hx;
        int hy;
        int tx;
        int ty;
        boolean onSight;
        boolean behindPlayer;

        player = GameCanvas.currentBattle.camera;
        px = player.getCenterX();
        py = player.getCenterY();
        world = player;
        tmp = new int[2];
        ds = world.heading;
        needOrder = false;
        if (this.effects != null) {
            if (count > (this.effects.length - this.endIndex)) {
                needOrder = true;
            }
        }
        int[] order = null;
        if (needOrder) {
        	order = GameCanvas.allocIndices(hits.length / 4, needOrder);
        }
        for (n = 0; n < count; n++) {
        	int idx;
        	if (needOrder) {
        		idx = order[n];
        	} else {
        		idx = n;
        	}
        	idx = idx * 4;
            hx = hits[idx + 0];
            hy = hits[idx + 1];
            tx = MiniMap.mulRatioX(hx);
            ty = MiniMap.mulRatioY(hy);
            hits[idx + 3] = 0;
            onSight = false;
            if (((this.flags & 0x10) != 0) && (MiniMap.isVisible(tx, ty, 0xf))) {
                onSight = true;
            }
            if (onSight) {
                continue;
            }
            behindPlayer = false;
            if ((this.flags & 0x20) != 0) {
                tmp[0] = tx - px;
                tmp[1] = ty - py;
                FixedMath.normalize(tmp);
                if (FixedMath.dot(ds, tmp) >= 0) {
                    behindPlayer = true;
                }
            } else {
                behindPlayer = true;
            }
            if (behindPlayer) {
            	int off = hits[idx + 2];
                if (queueOrder(data[off + 2] & 0xFF, tx, ty, data[off + 3] & 0xFF, data[off + 4] & 0xFF, off)) {
                	hits[idx + 3] =  1;
                }
            }
        }
    }

    private static void drawGauge(int slot, int value) {
        int absValue = value;
        if (absValue < 0) {
            absValue = -absValue;
        }
        int xLeft = areaW >> 5;
        int endX = areaW - (xLeft << 1);
        int yBar = baseY + (areaH >> 4) - 0;
        int xBar = 2000;
        int headPic = absValue - 1;
        if ((GameMenu.portraits != null) && (value != 0)) {
        	int headW = GameMenu.portraits.getWidth(headPic) + 1;
            int w = 0;
            int w2 = 0;
            if (value < 0) {
                w2 = endX - headW;
            } else {
                w = headW;
            }
            GameCanvas.showTextBox(GameCanvas.getText(slot), xLeft, yBar, endX, 1, w, 0, endX - headW, xBar);
            GameCanvas.setBoxPortrait(headPic, w2, 0);
        } else {
            GameCanvas.showBanner(GameCanvas.getText(slot), baseX, baseY + (areaH >> 2), iconSize, 2000);
        }
    }

    public final void initSlots(GameMenu menu) {
    	if (menu.barPercents != null) {
            this.pickups = new Walker[3];
            for (int i = 0; i < this.pickups.length; i++) {
                this.pickups[i] = new Walker(4);
            }
        }
        if (this.pickups != null) {
            this.pickups[0].loadFrame(menu.barPercents[0], menu.barPercents[1], 0);
            for (int i = 0; i < this.pickups.length; i++) {
                if (i != 0) {
                    this.pickups[i].copyFrame(this.pickups[0], 0);
                }
                if (this.getCurrentValue() == 0) {
                    this.pickups[i].finishLineMode = true;
                }
            }
            if (this.getCurrentValue() == 9) {
                int track = MiniMap.findTrack(getCurrent().cursor);
                queueMove(true, 0, 40, MiniMap.pathPointX(track, 0), MiniMap.pathPointY(track, 0), 0);
            }
        }
    }

    public final void allocateUnits(int count) {
        if (count <= 0) {
            return;
        }
        int refIdx = 0;
        int[][] ref = null;
        if ((this.flagBits & 128) == 0) {
            refIdx = (this.flagBits & 0xF) - 1;
            ref = codeTables2;
        } else {
            refIdx = (this.flagBits & 0xF) - 1;
            ref = lookupTables;
        }
        int[] obj = ref[refIdx];
        this.effects = new Walker[count];
        for (int i = 0; i < this.effects.length; i++) {
            this.effects[i] = new Walker(3);
            int value = obj.length / 2;
            int index = i % value;
            if (i < value) {
                this.effects[i].loadFrame(obj[index * 2], obj[(index * 2) + 1], -1);
            } else {
                this.effects[i].copyFrame(this.effects[index], -1);
            }
        }
    }

    public final void onKeyPressed(int key) {
        if (key == 9464) {
            this.forced = true;
        }
        if (key == 3384) {
            this.attackRequested = true;
        }
        if (key == 6272) {
            this.hasFocus = !this.hasFocus;
        }
        if (key == 2677) {
            counterValue = 100;
        }
        if (key == 3739) {
            this.paused = !this.paused;
        }
        if ((key == 4278) && (this.camera != null)) {
            this.camera.invulnerable = !this.camera.invulnerable;
        }
        if (key == 6226) {
            MiniMap.locked = !MiniMap.locked;
        }
        if (key == 7226) {
            selectFirst(this.blocks);
        }
        if (key == 9999) {
            selectFirst(this.pickups);
        }
        if (key == 7777) {
            selectFirst(this.effects);
        }
    }

    /**
     * Recalculates the positions of the camera unit and the other units.
     * Units are compared by lap count, then by path index, then by segment distance.
     */
    public final void rankUnits() {
        switch (this.getCurrentValue()) {
            case 2:
                int heroPath = this.camera.pathIndex;
                if (heroPath >= 0) {
                    this.camera.racePosition = 1;
                    for (int i = 0; i < this.blocks.length; i++) {
                        if (this.camera.lapCount >= this.blocks[i].lapCount) {
                            if (this.camera.lapCount != this.blocks[i].lapCount) {
                                continue;
                            }
                            int walkerPath = this.blocks[i].pathIndex;
                            if ((walkerPath >= 0) && (heroPath >= walkerPath) && ((walkerPath != heroPath) || (this.blocks[i].segmentDistance >= this.camera.segmentDistance))) {
                                continue;
                            }
                        }
                        this.camera.racePosition++;
                    }
                }
                for (int i = 0; i < this.blocks.length; i++) {
                    int walkerPath = this.blocks[i].pathIndex;
                    if (walkerPath >= 0) {
                        this.blocks[i].racePosition = 1;
                        if ((this.blocks[i].lapCount < this.camera.lapCount) || ((this.blocks[i].lapCount == this.camera.lapCount) && ((heroPath < 0) || (walkerPath < heroPath) || ((heroPath == walkerPath) && (this.camera.segmentDistance < this.blocks[i].segmentDistance))))) {
                            this.blocks[i].racePosition++;
                        }
                        for (int j = 0; j < this.blocks.length; j++) {
                            if (i == j) {
                                continue;
                            }
                            if (this.blocks[i].lapCount >= this.blocks[j].lapCount) {
                                if (this.blocks[i].lapCount != this.blocks[j].lapCount) {
                                    continue;
                                }
                                int walkerPath2 = this.blocks[j].pathIndex;
                                if ((walkerPath2 >= 0) && ((walkerPath >= walkerPath2) && ((walkerPath2 != walkerPath) || (this.blocks[j].segmentDistance >= this.blocks[i].segmentDistance)))) {
                                    continue;
                                }
                            }
                            this.blocks[i].racePosition++;
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    private void selectFirst(Walker[] list) {
        int start = 0;
        if (list == null) {
            this.inventory = null;
            return;
        }
        if (this.inventory != null) {
            for (int i = 0; i < list.length; i++) {
                if (list[i] == this.inventory) {
                    start = i + 1;
                }
            }
        }
        this.inventory = null;
        for (int i = start; i < list.length; i++) {
            if (list[i].hasTarget()) {
                this.inventory = list[i];
                break;
            }
        }
    }

    public final void retreatFirst() {
        if (this.pickups == null) {
            return;
        }
        for (int i = 0; i < this.pickups.length; i++) {
            if (this.pickups[i].hasTarget()) {
                this.pickups[i].setRoute(-14, -1, 0, false);
                break;
            }
        }
    }

    public final void clearState() {
        this.camera = null;
        if (this.pickups != null) {
            for (int i = 0; i < this.pickups.length; i++) {
                this.pickups[i] = null;
            }
            this.pickups = null;
        }
        if (this.blocks != null) {
            this.blocks = null;
        }
        if (this.effects != null) {
            for (int i = 0; i < this.effects.length; i++) {
                this.effects[i] = null;
            }
            this.effects = null;
        }
        listeners = null;
    }

    /**
     * Leaves the current stage and hands control back to the canvas.
     * @param returnPressed if true the menu reopens at the main menu (0), else at the race result (command 545)
     */
    public final void leaveStage(boolean returnPressed) {
        if (gameMode == 1) {
            counterValue = baseSpeed;
        }
        GameCanvas.clearOverlays();
        GameCanvas.afterRaceScreen = returnPressed ? 0X0000 : 0X0221;
        boolean playHiscore = (this.getCurrentValue() == 1) || (this.getCurrentValue() == 0);
        if ((mode == 12) && playHiscore) {
            GameCanvas.offerScoreSubmit = true;
        }
        GameCanvas.resetInput();
        GameCanvas.changeState(5);
        GameCanvas.playSound(0, 1, true);
    }

    /**
     * Starts a fresh stage: clears the remaining state and rebuilds
     * the units from the current level data.
     */
    public final void startStage() {
        GameCanvas.clearOverlays();
        this.forced = false;
        this.attackRequested = false;
        this.ammo = 0;
        this.healthValue = 0;
        clearState();
        MiniMap.world.refreshSpriteFlags();
        GameMenu menu = getCurrent();
        prepareLevel(menu);
        this.initSlots(menu);
        this.loadUnits(menu);
        if (gameMode == 2 || (gameMode == 3 && this.getCurrentValue() != 10)) {
            this.allocateUnits(6);
        }
        GameCanvas.setFrameTiming(42, 1000);
        counterValue = baseSpeed;
        this.initLevel();
        if (mode == 1) {
            bufferSize = 1;
        }
        lastCount = 42;
        lastHeight = 1000;
    }

    public static String getStatusText() {
        int kind = getCurrentValue();
        GameMenu sel = getCurrent();
        switch (kind) {
            case 2:
                return GameCanvas.getText(308);
            case 3:
                return GameCanvas.getText(303);
            case 4:
                return GameCanvas.getText(304);
            case 5:
                switch (sel.rowsPerView) {
                    case 1:
                        return GameCanvas.getText(306);
                    case 2:
                        return GameCanvas.getText(307);
                    default:
                        return null;
                }
            case 6:
                return GameCanvas.getText(305);
            case 8:
                return (GameCanvas.getText(301) + "\n")
                        + (GameCanvas.getText(53) + "\n")
                        + (GameCanvas.formatTime(sel.maxLabelWidth, true, true));
            case 9:
                return (GameCanvas.getText(302) + "\n")
                        + (GameCanvas.getText(53) + "\n")
                        + (GameCanvas.formatTime(sel.maxLabelWidth, true, true));
            case 10:
                return (GameCanvas.getText(300) + "\n")
                        + (GameCanvas.getText(53) + "\n")
                        + (GameCanvas.formatTime(sel.maxLabelWidth, true, true));
            case 11:
                return (GameCanvas.getText(54) + "\n")
                        + (GameCanvas.getText(53) + "\n")
                        + (GameCanvas.formatTime(sel.maxLabelWidth, true, true));
            default:
                return null;
        }
    }

    public static int getNextIndex2() {
        int kind = getCurrentValue();
        switch (gameMode) {
            case 1:
                return levelTable[savedX][4];
            case 2:
                if (kind == 2) {
                    return levelTable[currentIndex3][4];
                }
                return getCurrentKind();
            case 3:
                if (kind == 10) {
                    return unitTable[moveState][4];
                }
                return getSecondaryKind();
            default:
                break;
        }
        return -1;
    }

    public static int getKind() {
        if ((gameMode == 1) && ((savedX >= 0) && (savedX < levelTable.length))) {
            return levelTable[savedX][0];
        }
        if ((gameMode == 2) && ((currentIndex3 >= 0) && (currentIndex3 < levelTable.length))) {
            return levelTable[currentIndex3][0];
        }
        if ((gameMode == 3) && ((moveState >= 0) && (moveState < unitTable.length))) {
            return unitTable[moveState][0];
        }
        return -1;
    }

    public static int getSub() {
        if ((gameMode == 1) && (getKind() == 0)) {
            return levelTable[savedX][1];
        }
        if ((gameMode == 2) && (getKind() == 0)) {
            return levelTable[currentIndex3][1];
        }
        if ((gameMode == 3) && (getKind() == 0)) {
            return unitTable[moveState][1];
        }
        return -1;
    }

    public static GameMenu getCurrent() {
        if ((gameMode == 1) && (getKind() == 0)) {
            return entries3[levelTable[savedX][3]];
        }
        if ((gameMode == 2) && (getKind() == 0)) {
            return entries3[levelTable[currentIndex3][3]];
        }
        if ((gameMode == 3) && (getKind() == 0)) {
            return unitTypes[unitTable[moveState][3]];
        }
        return null;
    }

    public static int getFlags() {
        int[][] table = null;
        int index = 0;
        if (gameMode == 1) {
            table = levelTable;
            index = savedX;
        } else {
            table = levelTable;
            index = currentIndex3;
        }
        return table[index][5] & 0xF;
    }

    public static int getFlagsHigh() {
        int[][] table = null;
        int index = 0;
        if (gameMode == 1) {
            table = levelTable;
            index = savedX;
        } else {
            table = levelTable;
            index = currentIndex3;
        }
        return (table[index][5] & 0xF0) >> 4;
    }

    
    public static final int[][] tableA = {{2, 0}, {5, 4}, {1, 1}};
    public static final int[][] tableB = {{3, 2}, {2, 3}, {5, 0}};
    // opponent cars {sheet, palette} of the races entries3[10..12] and [20..22], and of the pursuits unitTypes[3..5]
    public static final int[][] lookupTable = {{1, 2}, {3, 0}, {5, 2}};
    public static final int[][] codeTables = {{2, 1}, {0, 4}, {5, 3}};
    public static final int[][] tierTable = {{0, 3}, {1, 4}, {3, 1}};
    // level steps, one row per step:
    //   {3, title text id, money needed for the main event, 0, 0, 0}           city (episode) marker
    //   {0, map byte, group (-1 main event, 0 job, 1/2 tier), entries3 index, name text id, portrait flags}   level
    //   {2, dialog type, text id, portraits (low nibble left, high nibble right, 15 none), 0, 0}   dialog
    public static final int[][] levelTable = {
        {0, 0x01, -1, 0, 0, 0},
        {2, 2, 175, 0xF0, 0, 0},
        {3, 55, 400, 0, 0, 0},
        {0, 0x81, 0, 7, 181, 0},
        {0, 0x81, 0, 8, 180, 0},
        {0, 0x81, 0, 9, 182, 0},
        {0, 0x81, 1, 5, 0, 0},
        {0, 0x81, 1, 6, 0, 0},
        {0, 0x81, 0, 4, 183, 0},
        {2, 5, 176, 0xFF, 0, 0},
        {0, 0x81, -1, 1, 0, 0},
        {3, 56, 3000, 0, 0, 0},
        {0, 0x82, 0, 13, 184, 0},
        {0, 0x82, 0, 14, 185, 0},
        {0, 0x82, 0, 15, 186, 0},
        {0, 0x82, 1, 10, 0, 0},
        {0, 0x82, 1, 11, 0, 0},
        {0, 0x82, 2, 12, 0, 0},
        {0, 0x82, 0, 16, 187, 0},
        {0, 0x82, 0, 17, 188, 0},
        {0, 0x82, 0, 18, 189, 0},
        {0, 0x82, 0, 19, 190, 0},
        {2, 5, 177, 0xFF, 0, 0},
        {0, 0x82, -1, 2, 0, 0},
        {3, 57, 15000, 0, 0, 0},
        {0, 0x83, 0, 23, 191, 0},
        {0, 0x83, 0, 24, 192, 0},
        {0, 0x83, 0, 25, 193, 0},
        {0, 0x83, 1, 20, 0, 0},
        {0, 0x83, 1, 21, 0, 0},
        {0, 0x83, 2, 22, 0, 0},
        {0, 0x83, 0, 26, 194, 0},
        {0, 0x83, 0, 27, 195, 0},
        {0, 0x83, 0, 28, 196, 0},
        {0, 0x83, 0, 29, 197, 0},
        {0, 0x83, 0, 30, 198, 0},
        {2, 5, 178, 0xFF, 0, 0},
        {0, 0x83, -1, 3, 0, 0},
        {3, 58, 20000, 0, 0, 0},
        {0, 0x84, 0, 35, 199, 0},
        {0, 0x84, 0, 36, 200, 0},
        {0, 0x84, 0, 37, 201, 0},
        {0, 0x84, 1, 31, 0, 0},
        {0, 0x84, 1, 32, 0, 0},
        {0, 0x84, 2, 33, 0, 0},
        {0, 0x84, 2, 34, 0, 0},
        {0, 0x84, 0, 38, 202, 0},
        {2, 5, 179, 0xFF, 0, 0},
        {0, 0x84, -1, 39, 0, 0},
        {2, 6, 207, 0xFF, 0, 0}
    };
    // challenges, one row per step:
    //   {3, title text id of the city marker it belongs to, 0, 0, 0, 0}   group marker
    //   {0, map byte, kind (0 checkpoint run, 1 police escape, 2 hot lap, 3 pursuit), unitTypes index, name text id, 0}
    public static final int[][] unitTable = {
        {3, 55, 0, 0, 0, 0},
        {0, 0x81, 0, 12, 0, 0},
        {0, 0x81, 1, 13, 0, 0},
        {0, 0x81, 2, 14, 203, 0},
        {0, 0x81, 2, 15, 204, 0},
        {0, 0x81, 3, 0, 0, 0},
        {0, 0x81, 3, 1, 0, 0},
        {0, 0x81, 3, 2, 0, 0},
        {3, 56, 0, 0, 0, 0},
        {0, 0x82, 0, 16, 0, 0},
        {0, 0x82, 1, 17, 0, 0},
        {0, 0x82, 2, 18, 203, 0},
        {0, 0x82, 2, 19, 204, 0},
        {0, 0x82, 2, 20, 205, 0},
        {0, 0x82, 3, 3, 0, 0},
        {0, 0x82, 3, 4, 0, 0},
        {0, 0x82, 3, 5, 0, 0},
        {3, 57, 0, 0, 0, 0},
        {0, 0x83, 0, 21, 0, 0},
        {0, 0x83, 1, 22, 0, 0},
        {0, 0x83, 2, 23, 203, 0},
        {0, 0x83, 2, 24, 204, 0},
        {0, 0x83, 2, 25, 205, 0},
        {0, 0x83, 3, 6, 0, 0},
        {0, 0x83, 3, 7, 0, 0},
        {0, 0x83, 3, 8, 0, 0},
        {3, 58, 0, 0, 0, 0},
        {0, 0x84, 0, 26, 0, 0},
        {0, 0x84, 1, 27, 0, 0},
        {0, 0x84, 2, 28, 203, 0},
        {0, 0x84, 2, 29, 204, 0},
        {0, 0x84, 2, 30, 205, 0},
        {0, 0x84, 2, 31, 206, 0},
        {0, 0x84, 3, 9, 0, 0},
        {0, 0x84, 3, 10, 0, 0},
        {0, 0x84, 3, 11, 0, 0}
    };
    
    public final boolean hasPendingTarget() {
      for (int index = MiniMap.pointCount(-2) - 1; index >= 0; --index) {
         int tileX = MiniMap.pathPointX(-2, index);
         int tileY = MiniMap.pathPointY(-2, index);
         if (!MiniMap.isVisible(tileX, tileY, 15)) {
            this.queueOrder(40, tileX, tileY, 0, 0, 0);
            return true;
         }
      }

      return false;
   }

    // Walks back over the directly preceding steps of kind 2/3 and returns the earliest of them.
    public static int firstStartIndex(int level) {
        int nth = findNthSameLevel(level);
        int start = -1;

        for(int row = nth - 1; row >= 0 && levelTable[row][0] == 2 && levelTable[row][1] == 3; --row) {
           start = row;
        }

        return start != -1?start:nth;
     }

    public static boolean isTriggeredLater(int kind) {
        int savedCursor = cursor;
        seekMarkerOfType(kind);
        int row = cursor + 1;
  
        boolean found = false;
  
        while(true) {
           if(row < levelTable.length) {
              if(levelTable[row][0] != 0 || levelTable[row][2] != -1 || !entries3[levelTable[row][3]].sendingMode) {
                 ++row;
                 continue;
              }
  
              found = true;
           }
  
           cursor = savedCursor;
           return found;
        }
     }

    public static int getCompletionPercent(int level) {
        if(level <= getLastCount()) {
           int row = cursor + 1;
           int done = 0;
           int total = 0;
   
           while(true) {
              if(row < levelTable.length) {
                 if(levelTable[row][0] == 0 && levelTable[row][2] == level) {
                    ++total;
                    int entryIndex = levelTable[row][3];
                    if(entries3[entryIndex].sendingMode) {
                       ++done;
                    }
                    ++row;
                    continue;
                 } else {
                    if(levelTable[row][0] != 3) {
                       ++row;
                       continue;
                    }
   
                    return 100 * done / total;
                 }
              }
   
              return 100 * done / total;
           }
        } else {
           return -1;
        }
     }

    public static boolean drawPath(Racer racer, int entityId) {
        TileMap world = MiniMap.getWorld();
        int offset = world.findEntityOffset(entityId);
        if(offset != -1) {
           int startX = world.getCellPixelX(offset, 0);
           int startY = world.getCellPixelY(offset, 0);
           int endX = world.getCellPixelX(offset, 1);
           int endY = world.getCellPixelY(offset, 1);
           int dirX = endX - startX;
           int dirY = endY - startY;
           int[] direction = new int[]{dirX, dirY};
           FixedMath.normalize(direction);
           dirX = direction[0];
           dirY = direction[1];
           racer.placeAt(MiniMap.mulRatioX(startX), MiniMap.mulRatioY(startY), dirX, dirY);
        }
  
        return offset != -1;
     }

    public static boolean isComplete(int kind) {
        boolean complete = false;
        int savedCursor = cursor;
        seekMarkerOfType(kind);
        if(getCompletionPercent(getLastCount()) == 100) {
           complete = true;
        }
  
        cursor = savedCursor;
        return complete;
     }

    private static int randomizeKind(int kind) {
        if(kind == 3) {
           if(GameCanvas.getTime() % 333 * 2 >= 333) {
              kind = 2;
           } else {
              kind = 0;
           }
        }
  
        return kind;
     }

    public static boolean removeListener(Racer racer) {
        return listeners != null?listeners.removeElement(racer):false;
     }

    public static void addListener(Racer racer) {
        if(listeners == null) {
           listeners = new Vector();
        }
  
        if(!listeners.contains(racer)) {
           listeners.addElement(racer);
        }
     }

    public static void initTables() {
        if (entries3 == null) {
            entries3 = new GameMenu[40];
            int[] rowKey = {2, -1};
            int[] highlightKey = {4, -1};
            entries3[0] = new GameMenu(0, 5, 99, 3);
            entries3[0].setLabelSpan(0, 0);
            entries3[0].addRow(rowKey, 1, 2);
            entries3[0].setVerticalRange(2, 0);
            entries3[0].setHighlight(highlightKey, 0, 1, 2);
            entries3[1] = new GameMenu(0, 5, 99, 3);
            entries3[1].setLabelSpan(1, 1);
            entries3[1].setHighlight(highlightKey, 0, 1, 2);
            entries3[2] = new GameMenu(0, 5, 99, 3);
            entries3[2].setLabelSpan(6, 1);
            entries3[2].setHighlight(highlightKey, 3, 4, 5);
            entries3[3] = new GameMenu(0, 5, 99, 3);
            entries3[3].setLabelSpan(3, 3);
            entries3[3].setHighlight(highlightKey, 6, 7, 8);
            entries3[4] = new GameMenu(1, 3, 99, 3);
            entries3[4].setLabelSpan(4, 2);
            entries3[4].addRow(codeTable2, 0, 160);
            entries3[4].visibleCount = 20;
            GameMenu.setHighlightData(highlightKey, 12, 13);
            entries3[5] = new GameMenu(2, 3, 99, 1);
            entries3[5].addRow(codeTable[0], 1, 101);
            entries3[5].addRow(codeTable[1], 2, 102);
            entries3[5].addRow(codeTable[2], 3, 103);
            entries3[5].setBounds(100, 3, 200);
            entries3[6] = new GameMenu(2, 5, 99, 1);
            entries3[6].addRow(codeTable[0], 1, 101);
            entries3[6].addRow(codeTable[1], 2, 102);
            entries3[6].addRow(codeTable[2], 3, 103);
            entries3[6].setBounds(100, 3, 250);
            entries3[7] = new GameMenu(6, 97, 121, 1);
            entries3[7].setVerticalRange(120, 0);
            entries3[7].addRow(entries2[0], 13, 122);
            entries3[7].addRow(entries2[0], 14, 123);
            entries3[8] = new GameMenu(5, 97, 126, 2);
            entries3[8].setX(2, 125, 90000, 0);
            entries3[9] = new GameMenu(3, 97, 130, 2);
            entries3[9].addRow(entries2[1], 15, 132);
            entries3[9].setHighlightRect(1, 6, 120000, 175);
            GameMenu.setHighlightData(highlightKey, 14, 15);
            entries3[10] = new GameMenu(2, 3, 99, 1);
            entries3[10].addRow(lookupTable[0], 4, 101);
            entries3[10].addRow(lookupTable[1], 5, 102);
            entries3[10].addRow(lookupTable[2], 6, 103);
            entries3[10].setBounds(100, 3, 1000);
            entries3[11] = new GameMenu(2, 5, 99, 1);
            entries3[11].addRow(lookupTable[0], 4, 101);
            entries3[11].addRow(lookupTable[1], 5, 102);
            entries3[11].addRow(lookupTable[2], 6, 103);
            entries3[11].setBounds(100, 3, 1200);
            entries3[12] = new GameMenu(2, 9, 99, 1);
            entries3[12].addRow(lookupTable[0], 4, 101);
            entries3[12].addRow(lookupTable[1], 5, 102);
            entries3[12].addRow(lookupTable[2], 6, 103);
            entries3[12].setBounds(100, 3, 1300);
            entries3[13] = new GameMenu(5, 97, 126, 2);
            entries3[13].setX(1, 125, 31000, 0);
            entries3[14] = new GameMenu(6, 97, 121, 2);
            entries3[14].setVerticalRange(120, 0);
            entries3[14].addRow(entries2[2], 16, 122);
            entries3[15] = new GameMenu(4, 97, 135, 2);
            entries3[15].addRow(entries2[2], 17, 136);
            entries3[15].setW(1, -1, 80000, 1000);
            entries3[16] = new GameMenu(5, 161, 126, 2);
            entries3[16].setX(1, 125, 30000, 0);
            entries3[17] = new GameMenu(6, 161, 121, 2);
            entries3[17].setVerticalRange(120, 0);
            entries3[17].addRow(entries2[3], 18, 122);
            entries3[17].addRow(entries2[3], 18, 123);
            entries3[18] = new GameMenu(3, 161, 130, 2);
            entries3[18].addRow(entries2[3], 19, 132);
            entries3[18].setHighlightRect(1, 9, 85000, 0);
            entries3[18].setLabelSpan(6, 7);
            entries3[19] = new GameMenu(5, 161, 133, 2);
            entries3[19].setX(1, 134, 30000, 1200);
            entries3[19].setLabelSpan(6, 7);
            GameMenu.setHighlightData(highlightKey, 16, 17);
            entries3[20] = new GameMenu(2, 3, 99, 1);
            entries3[20].setLabelSpan(2, 2);
            entries3[20].addRow(codeTables[0], 7, 101);
            entries3[20].addRow(codeTables[1], 8, 102);
            entries3[20].addRow(codeTables[2], 9, 103);
            entries3[20].setBounds(100, 3, 5000);
            entries3[21] = new GameMenu(2, 5, 99, 1);
            entries3[21].addRow(codeTables[0], 7, 101);
            entries3[21].addRow(codeTables[1], 8, 102);
            entries3[21].addRow(codeTables[2], 9, 103);
            entries3[21].setBounds(100, 3, 5200);
            entries3[22] = new GameMenu(2, 9, 99, 1);
            entries3[22].addRow(codeTables[0], 7, 101);
            entries3[22].addRow(codeTables[1], 8, 102);
            entries3[22].addRow(codeTables[2], 9, 103);
            entries3[22].setBounds(100, 3, 5300);
            entries3[23] = new GameMenu(5, 97, 126, 2);
            entries3[23].setLabelSpan(2, 2);
            entries3[23].setX(1, 125, 28000, 0);
            entries3[24] = new GameMenu(4, 97, 135, 2);
            entries3[24].addRow(entries2[3], 20, 136);
            entries3[24].setW(1, -1, 120000, 0);
            entries3[25] = new GameMenu(6, 97, 121, 2);
            entries3[25].setVerticalRange(120, 4500);
            entries3[25].addRow(entries2[3], 21, 122);
            entries3[25].addRow(entries2[3], 21, 123);
            entries3[25].addRow(entries2[3], 21, 124);
            entries3[26] = new GameMenu(5, 161, 126, 2);
            entries3[26].setX(1, 125, 30000, 0);
            entries3[27] = new GameMenu(4, 161, 135, 2);
            entries3[27].addRow(entries2[5], 22, 136);
            entries3[27].setW(1, -1, 90000, 0);
            entries3[28] = new GameMenu(3, 161, 130, 2);
            entries3[28].addRow(entries2[5], 23, 132);
            entries3[28].setHighlightRect(1, 11, 140000, 0);
            entries3[28].setLabelSpan(6, 7);
            entries3[29] = new GameMenu(5, 161, 133, 2);
            entries3[29].setX(1, 134, 28000, 0);
            entries3[30] = new GameMenu(3, 161, 137, 2);
            entries3[30].addRow(entries2[5], 24, 139);
            entries3[30].setHighlightRect(1, 11, 130000, 5500);
            GameMenu.setHighlightData(highlightKey, 18, 19);
            entries3[31] = new GameMenu(2, 3, 99, 1);
            entries3[31].setLabelSpan(3, 3);
            entries3[31].addRow(frameTables[0], 10, 101);
            entries3[31].addRow(frameTables[1], 11, 102);
            entries3[31].addRow(frameTables[2], 12, 103);
            entries3[31].setBounds(100, 3, 6000);
            entries3[32] = new GameMenu(2, 5, 99, 1);
            entries3[32].addRow(frameTables[0], 10, 101);
            entries3[32].addRow(frameTables[1], 11, 102);
            entries3[32].addRow(frameTables[2], 12, 103);
            entries3[32].setBounds(100, 3, 6000);
            entries3[33] = new GameMenu(2, 9, 99, 1);
            entries3[33].addRow(frameTables[0], 10, 101);
            entries3[33].addRow(frameTables[1], 11, 102);
            entries3[33].addRow(frameTables[2], 12, 103);
            entries3[33].setBounds(100, 3, 6000);
            entries3[34] = new GameMenu(2, 17, 99, 1);
            entries3[34].addRow(frameTables[0], 10, 101);
            entries3[34].addRow(frameTables[1], 11, 102);
            entries3[34].addRow(frameTables[2], 12, 103);
            entries3[34].setBounds(100, 3, 6000);
            entries3[35] = new GameMenu(5, 97, 126, 2);
            entries3[35].setLabelSpan(3, 3);
            entries3[35].setX(1, 125, 30000, 0);
            entries3[36] = new GameMenu(3, 97, 130, 2);
            entries3[36].addRow(entries2[1], 25, 132);
            entries3[36].setHighlightRect(1, 13, 180000, 0);
            entries3[37] = new GameMenu(4, 97, 135, 2);
            entries3[37].addRow(entries2[6], 26, 136);
            entries3[37].setW(1, -1, 90000, 0);
            entries3[38] = new GameMenu(5, 97, 133, 2);
            entries3[38].setX(1, 134, 35000, 0);
            entries3[39] = new GameMenu(6, 97, 121, 2);
            entries3[39].setVerticalRange(120, 90000);
            entries3[39].addRow(entries2[1], 27, 122);
            entries3[39].addRow(entries2[6], 28, 123);
            entries3[39].addRow(entries2[7], 29, 124);
        }

        if (unitTypes == null) {
            unitTypes = new GameMenu[32];
            int[] highlightKey = {4, -1};
            unitTypes[0] = new GameMenu(11, 3, 99, 3);
            unitTypes[0].setLabelSpan(4, 2);
            unitTypes[0].addRow(codeTable3[0], 33, 160);
            unitTypes[0].visibleCount = 6;
            unitTypes[1] = new GameMenu(11, 3, 99, 3);
            unitTypes[1].setLabelSpan(4, 2);
            unitTypes[1].addRow(codeTable3[0], 33, 160);
            unitTypes[1].addRow(codeTable3[1], 34, 161);
            unitTypes[1].visibleCount = 6;
            unitTypes[2] = new GameMenu(11, 3, 99, 3);
            unitTypes[2].setLabelSpan(4, 2);
            unitTypes[2].addRow(codeTable3[0], 33, 160);
            unitTypes[2].addRow(codeTable3[1], 34, 161);
            unitTypes[2].addRow(codeTable3[2], 35, 162);
            unitTypes[2].visibleCount = 6;
            unitTypes[3] = new GameMenu(11, 3, 99, 3);
            unitTypes[3].setLabelSpan(4, 2);
            unitTypes[3].addRow(tierTable[0], 36, 160);
            unitTypes[3].visibleCount = 10;
            unitTypes[4] = new GameMenu(11, 3, 99, 3);
            unitTypes[4].setLabelSpan(4, 2);
            unitTypes[4].addRow(tierTable[0], 36, 160);
            unitTypes[4].addRow(tierTable[1], 37, 161);
            unitTypes[4].visibleCount = 10;
            unitTypes[5] = new GameMenu(11, 3, 99, 3);
            unitTypes[5].setLabelSpan(4, 2);
            unitTypes[5].addRow(tierTable[0], 36, 160);
            unitTypes[5].addRow(tierTable[1], 37, 161);
            unitTypes[5].addRow(tierTable[2], 38, 162);
            unitTypes[5].visibleCount = 10;
            unitTypes[6] = new GameMenu(11, 3, 99, 3);
            unitTypes[6].setLabelSpan(4, 2);
            unitTypes[6].addRow(tableA[0], 39, 160);
            unitTypes[6].visibleCount = 15;
            unitTypes[7] = new GameMenu(11, 3, 99, 3);
            unitTypes[7].setLabelSpan(4, 2);
            unitTypes[7].addRow(tableA[0], 39, 160);
            unitTypes[7].addRow(tableA[1], 40, 161);
            unitTypes[7].visibleCount = 15;
            unitTypes[8] = new GameMenu(11, 3, 99, 3);
            unitTypes[8].setLabelSpan(4, 2);
            unitTypes[8].addRow(tableA[0], 39, 160);
            unitTypes[8].addRow(tableA[1], 40, 161);
            unitTypes[8].addRow(tableA[2], 41, 162);
            unitTypes[8].visibleCount = 15;
            unitTypes[9] = new GameMenu(11, 3, 99, 3);
            unitTypes[9].setLabelSpan(4, 2);
            unitTypes[9].addRow(tableB[0], 42, 160);
            unitTypes[9].visibleCount = 15;
            unitTypes[10] = new GameMenu(11, 3, 99, 3);
            unitTypes[10].setLabelSpan(4, 2);
            unitTypes[10].addRow(tableB[0], 42, 160);
            unitTypes[10].addRow(tableB[1], 43, 161);
            unitTypes[10].visibleCount = 15;
            unitTypes[11] = new GameMenu(11, 3, 99, 3);
            unitTypes[11].setLabelSpan(4, 2);
            unitTypes[11].addRow(tableB[0], 42, 160);
            unitTypes[11].addRow(tableB[1], 43, 161);
            unitTypes[11].addRow(tableB[2], 44, 162);
            unitTypes[11].visibleCount = 15;
            GameMenu.setHighlightData(highlightKey, 20, -1);
            unitTypes[12] = new GameMenu(8, 161, 155, 0);
            unitTypes[12].viewBottom = 156;
            unitTypes[13] = new GameMenu(9, 161, 151, 3);
            unitTypes[13].setCursor(152);
            unitTypes[14] = new GameMenu(10, 3, 101, 0);
            unitTypes[14].viewBottom = 100;
            unitTypes[15] = new GameMenu(10, 5, 101, 0);
            unitTypes[15].viewBottom = 100;
            GameMenu.setHighlightData(highlightKey, 21, -1);
            unitTypes[16] = new GameMenu(8, 161, 155, 0);
            unitTypes[16].viewBottom = 156;
            unitTypes[17] = new GameMenu(9, 161, 151, 3);
            unitTypes[17].setCursor(152);
            unitTypes[18] = new GameMenu(10, 3, 101, 0);
            unitTypes[18].viewBottom = 100;
            unitTypes[19] = new GameMenu(10, 5, 101, 0);
            unitTypes[19].viewBottom = 100;
            unitTypes[20] = new GameMenu(10, 5, 101, 0);
            unitTypes[20].viewBottom = 100;
            GameMenu.setHighlightData(highlightKey, 22, -1);
            unitTypes[21] = new GameMenu(8, 161, 155, 0);
            unitTypes[21].viewBottom = 156;
            unitTypes[22] = new GameMenu(9, 161, 151, 3);
            unitTypes[22].setCursor(152);
            unitTypes[23] = new GameMenu(10, 3, 101, 0);
            unitTypes[23].viewBottom = 100;
            unitTypes[24] = new GameMenu(10, 5, 101, 0);
            unitTypes[24].viewBottom = 100;
            unitTypes[25] = new GameMenu(10, 5, 101, 0);
            unitTypes[25].viewBottom = 100;
            GameMenu.setHighlightData(highlightKey, 23, -1);
            unitTypes[26] = new GameMenu(8, 161, 155, 0);
            unitTypes[26].viewBottom = 156;
            unitTypes[27] = new GameMenu(9, 161, 151, 3);
            unitTypes[27].setCursor(152);
            unitTypes[28] = new GameMenu(10, 3, 101, 0);
            unitTypes[28].viewBottom = 100;
            unitTypes[29] = new GameMenu(10, 5, 101, 0);
            unitTypes[29].viewBottom = 100;
            unitTypes[30] = new GameMenu(10, 5, 101, 0);
            unitTypes[30].viewBottom = 100;
            unitTypes[31] = new GameMenu(10, 5, 101, 0);
            unitTypes[31].viewBottom = 100;
        }
    }
    
    public static void activateEntries() {
        if(currentIndex3 == 0) {
           seekNextMarker(false);
        }
  
        int row;
        for(row = 0; row < levelTable.length; ++row) {
           if(levelTable[row][0] == 0) {
              entries3[levelTable[row][3]].sendingMode = true;
           } else if(levelTable[row][0] == 3) {
              bonus = levelTable[row][2];
           }
        }
  
        for(row = 0; row < unitTable.length; ++row) {
           if(unitTable[row][0] == 0) {
              unitTypes[unitTable[row][3]].sendingMode = true;
           }
        }
  
     }

    public static void resetFlags() {
        for(int index = 0; index < GameMenu.visitedFlags.length; ++index) {
           GameMenu.visitedFlags[index] = true;
        }
  
     }

    // The char at offset holds the count; each following char is one value, with chars above 0x7FFF standing for negatives.
    public static int[] readIntArray(int offset, String data) {
        int count = data.charAt(offset);
        int[] values = new int[count];
        int pos = offset + 1;
  
        for(int index = 0; index < count; ++index) {
           int value = data.charAt(pos++);
           if(value > '\u7fff') {
              value = '\u7fff' - value;
           }
  
           values[index] = value;
        }
  
        return values;
     }

    public static void startLevel(int first, int second) {
        drawGauge(first, second);
        GameCanvas.setFrozen(true);
        GameCanvas.setFrameTiming(34, 1000);
        GameCanvas.setClockRunning(false);
     }

    public BattleScreen(int newGameMode, int newFlagBits) {
        this();
        this.lastCount = 42;
        this.lastHeight = 1000;
        alertTimer = -1;
        gameMode = newGameMode;
        flagBits = newFlagBits;
        new MiniMap();
     }

    public final void loadSettings() {
        this.lastCount = GameCanvas.framePeriod;
        this.lastHeight = GameCanvas.timeScale;
     }

    public final void applySettings() {
        GameCanvas.setFrameTiming(this.lastCount, this.lastHeight);
        GameCanvas.resetClock();
     }

    private void syncCounter() {
        counterValue = this.baseSpeed;
     }

    public static void setLevel(int level) {
        currentLevel = level;
     }

    public BattleScreen(boolean unused) {}

    public BattleScreen() {
        this(false);
        this.attackTimer = -1;
        this.animStep = -1;
        this.cachedC = -1;
        this.anchorX = -1;
     }

    public final boolean reset() {
        this.backgroundSprite = null;
        MiniMap.reset();
        this.clearState();
        GameCanvas.releaseAllSlots();
        System.gc();
        return true;
     }

    public static boolean checkCurrent() {
        int savedCursor = cursor;
        seekMarkerOfType(getSecondaryKind());
        boolean complete = isComplete();
        cursor = savedCursor;
        return complete;
     }

    public static int getCurrentKind() {
        return levelTable[cursor][1];
     }

    public static int getCurrentValue2() {
        return levelTable[cursor][2];
     }

    public static int getSecondaryKind() {
        return unitTable[anchorIndex][1];
     }

    public static int getNextIndex() {
        return getFlagsHigh();
     }

    public static int getLimit2() {
        return 1000;
     }

    public static void captureSeed() {
        startTime = GameCanvas.getTime();
     }

    public static void addBonus() {
        bonus += 1000;
     }
    
}
