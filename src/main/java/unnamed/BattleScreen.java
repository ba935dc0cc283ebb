package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public final class BattleScreen {
    public static int raceState;
    public static int selectedCarPreset;
    // packed row data shared by the readIntArray tables: a count char, then one char per value
    private static final String packedTables = "\u0002\u0001\u0000\u0002\u0000\u0002\u0002\u0005\u0002\u0002\u0003\u0004\u0002\u0000\u0001\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0004\u0000\u0000\u0001\u0001\u0002\u0001\u0002\u0004\u0000\u0002\u0005\u0000\u0002\u0002\u0005\u0004\u0001\u0003\u0000\u0004\u0002\u0003\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0006\u0000\u0000\u0001\u0001\u0005\u0002\u0000\u0002\u0000\u0002\u0005\u0001\u0000\u0000\u0000\u0002\u0002\u0000\u0000\u0000\u0000\u0000\u0004\u0000\u0001\u0001\u0000\u0004\u0000\u0000\u0002\u0001\u0004\u0005\u0005\u0000\u0003\u0004\u0000\u0004\u0001\u0002\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0002\u0000\u0003";
    // Static table built from three int arrays when the class loads
    public static final int[][] losAngelesRaceCars = {readIntArray(9,
            packedTables),
            readIntArray(35,
            packedTables),
            readIntArray(6,
            packedTables)};

    public static final int[][] entries = {readIntArray(27,
            packedTables), readIntArray(43, packedTables), readIntArray(6,
            packedTables)
    };

    public static final int[][] missionCars;

    static {
        missionCars = new int[][]{BattleScreen.readIntArray(12, packedTables), BattleScreen.readIntArray(0, packedTables), BattleScreen.readIntArray(43, packedTables), BattleScreen.readIntArray(139, packedTables), BattleScreen.readIntArray(6, packedTables), BattleScreen.readIntArray(27, packedTables), BattleScreen.readIntArray(75, packedTables), BattleScreen.readIntArray(8, packedTables)};
    }

    public static final int[] takedownCar = readIntArray(3,
            packedTables);

	// Integer tables built once when the class loads.
	public static final int[][] interiorTrafficCars = new int[][]{
		readIntArray(93, packedTables),
		readIntArray(30, packedTables),
		readIntArray(38, packedTables),
		readIntArray(98, packedTables),
		readIntArray(88, packedTables)
	};

    public static final int isoTrafficCars[][] = {
        readIntArray(65, packedTables),
        readIntArray(22, packedTables),
        readIntArray(73, packedTables),
        readIntArray(103, packedTables)
    };

    public static final int[][] losAngelesPursuitCars = {
        readIntArray(81, packedTables),
        readIntArray(81, packedTables),
        readIntArray(6, packedTables),
    };

    // Integer tables decoded from packed strings at class load
    public static final int[][] miamiRaceCars = {readIntArray(9,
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
    public static int viewMidX;
    public static int viewMidY;
    public static int bannerWidth;
    public static int hudHeight;
    public static boolean heatMaxed;
    public static int startTime;
    public static int finishTime;
    public static int spawnFlags;
    public static int mapByte;
    public static int countdown;
    public static int tutorialStep;
    public static boolean hitHintPending;
    public static int mode2;
    public static int tutorialLine;
    public static int selectedCar;
    public static int selectedPaint;
    public static int gameMode;
    public static int careerRow;
    public static int careerCityRow;
    public static int mode3;
    public static int currentTier;
    public static GameMenu[] careerLevels;
    public static boolean quickRaceHintSeen;
    public static boolean lapRaceHintSeen;
    public static boolean missionHintSeen;
    public static int cash;
    public static int heatLevel;
    public static GameMenu[] challengeLevels;
    public int savedHeat;
    public static int challengeRow;
    public static int challengeCityRow;
    public static int mode4;
    public static Vector colliders;
    public static int stageCarPreset;
    private boolean heatPaused;
    private int lastTickTime;
    private SpriteSheet arrowAnim;
    private AnimationPlayer arrowSign;
    public SpriteSheet dashSprite;
    public boolean showViewPos;
    public boolean scrolling;
    public boolean forceLose;
    public int loadStep;
    public int savedFrameTime;
    public int savedTimeScale;
    public Actor playerCar;
    public boolean policeSpawnPending;
    public Walker[] opponents;
    public Walker[] trafficCars;
    public Walker[] policeCars;
    public int policeEntryX;
    public int policeEntryY;
    public int activeCarCount;
    public int activeTrafficCount;
    public Racer followedCar;
    public int policeCount;
    public int policeLimit;
    public int lastSpawnX;
    public int lastSpawnY;

    public static int quickRaceRow;
    public static int limitTime;
    public static int elapsedTime;
    public static int lastQuickRaceRow;
    public static int pendingValue;
    public static int storedValue;

    public static int getDefaultFrameTime() {
        return 42;
    }

    public static int getLevelType() {
        switch (getKind()) {
            case 0: return getCurrent().itemsPerPage;
            default: return -1;
        }
    }

    public static int getLowNibble() {
        return levelTable[careerRow][0] == 2 ? levelTable[careerRow][3] & 0xF : -1;
    }

    public static int getHighNibble() {
        return levelTable[careerRow][0] == 2 ? (levelTable[careerRow][3] & 0xF0) >> 4 : -1;
    }

    public static int getDialogType() {
        return levelTable[careerRow][0] == 2 ? levelTable[careerRow][1] : -1;
    }

    public static int getDialogTextId() {
        return levelTable[careerRow][0] == 2 ? levelTable[careerRow][2] : -1;
    }

    public static int findNextDialog() {
        return careerRow != levelTable.length - 1 && levelTable[careerRow + 1][0] == 2 && (levelTable[careerRow + 1][1] == 2 || levelTable[careerRow + 1][1] == 4 || levelTable[careerRow + 1][1] == 6) ? careerRow + 1 : -1;
    }

    public static int findNextTierRace() {
        int start = findNthTierRaceStart(1),
                first = BattleScreen.findNthTierRace(countTierRaces()),
                last = -1;
        for (int i = first + 1; i < levelTable.length && levelTable[i][0] == 2 && levelTable[i][1] == 4; i++) {
            last = i;
        }
        if (last == -1) {
            last = first;
        }
        if (careerRow == levelTable.length - 1 || careerRow == last) {
            return -1;
        }
        if (careerRow >= start && careerRow < last) {
            return careerRow + 1;
        }
        int percent = getTierPercentDone(currentTier);
        switch (percent) {
            case 100:
                return start;
            default:
                for (int i = 1; i <= countTierRaces(); i++) {
                    int index = findNthTierRace(i);
                    if (!careerLevels[levelTable[index][3]].sendingMode) {
                        return findNthTierRaceStart(i);
                    }
                }
                return -1;
        }
    }

    public static boolean isCityOpen() {
        boolean done = false;
        if (BattleScreen.seekPrevCity(false)) {
            int index = -1;
            int i = careerCityRow + 1;
            while (true) {
                if (i < levelTable.length) {
                    if (levelTable[i][0] == 0 && levelTable[i][2] == -1) {
                        if (!careerLevels[levelTable[i][3]].sendingMode) {
                            // step back over the kind 1 / kind 5 entries directly before it
                            for (int j = i - 1; j >= 0 && levelTable[j][0] == 2 && (levelTable[j][1] == 1 || levelTable[j][1] == 5); j--) {
                                index = j;
                            }
                            if (index != -1) {
                                if (careerRow >= index && careerRow < i) {
                                    index = careerRow + 1;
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
                done = true;
            }
            BattleScreen.seekNextCity(false);
            return done;
        }
        return true;
    }

    public static int findQuickRaceRow() {
        int mark = 0;
        for (int i = 0; i < levelTable.length; i++) {
            switch (levelTable[i][0]) {
                case 0:
                    if (levelTable[i][2] != -1) {
                        break;
                    }
                    if (!careerLevels[levelTable[i][3]].sendingMode) {
                        i = levelTable.length;
                        break;
                    }
                    mark = i;
                    break;
                default:
            }
        }
        int markerRow = -1;
        for (int i = mark; i < levelTable.length; i++) {
            switch (levelTable[i][0]) {
                case 3:
                    markerRow = i;
                    i = levelTable.length;
                    break;
                default:
            }
        }
        if (markerRow == -1) {
            // no marker after it, fall back to the last marker before it
            for (int i = mark; i >= 0; i--) {
                if (levelTable[i][0] == 3) {
                    markerRow = i;
                    break;
                }
            }
        }
        int start = markerRow + 1, last = start;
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
        if (lastQuickRaceRow + 1 > start && lastQuickRaceRow + 1 <= last) {
            return lastQuickRaceRow + 1;
        }
        return start;
    }

    public static int getJobsPercentDone() {
        int solved = 0, total = 0, i = careerCityRow + 1;
        while (i < levelTable.length) {
            switch (levelTable[i][0]) {
                case 0:
                    if (levelTable[i][2] != 0) {
                        i++;
                        break;
                    }
                    total++;
                    if (careerLevels[levelTable[i][3]].sendingMode) {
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
        if (total == 0) {
            return -1;
        }
        return 100 * solved / total;
    }

    public static int findNextOpenJob() {
        int i = careerCityRow + 1;
        while (i < levelTable.length) {
            switch (levelTable[i][0]) {
                case 0:
                    if (levelTable[i][2] == 0 && !careerLevels[levelTable[i][3]].sendingMode) {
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

    public static int getTierCount() {
        int count = 0;
        int i = careerCityRow + 1;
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

    public static int countTierRaces() {
        int total = 0;
        int i = careerCityRow + 1;
        while (i < levelTable.length) {
            switch (levelTable[i][0]) {
                case 0:
                    if (levelTable[i][2] == currentTier) {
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

    public static int countJobs() {
        int total = 0;
        int i = careerCityRow + 1;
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

    public static int countHotLaps() {
        int total = 0;
        int i = challengeCityRow + 1;
        while (i < challengeTable.length) {
            switch (challengeTable[i][0]) {
                case 0:
                    if (challengeTable[i][2] == 2) {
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

    public static boolean seekNextChallengeCity() {
        int i = challengeCityRow + 1;
        while (i < challengeTable.length) {
            switch (challengeTable[i][0]) {
                case 3:
                    challengeCityRow = i;
                    return true;
                default:
                    i++;
            }
        }
        i = 0;
        while (i < challengeTable.length) {
            switch (challengeTable[i][0]) {
                case 3:
                    challengeCityRow = i;
                    return true;
                default:
                    i++;
            }
        }
        return false;
    }

    public static boolean seekPrevChallengeCity() {
        int i = challengeCityRow - 1;
        while (i >= 0) {
            switch (challengeTable[i][0]) {
                case 3:
                    challengeCityRow = i;
                    return true;
                default:
                    i--;
            }
        }
        for (i = challengeTable.length - 1; i >= 0; i--) {
            switch (challengeTable[i][0]) {
                case 3:
                    challengeCityRow = i;
                    return true;
            }
        }
        return false;
    }

    public static boolean seekPrevCity(boolean wrap) {
        int i = careerCityRow - 1;
        while (i >= 0) {
            switch (levelTable[i][0]) {
                case 3:
                    careerCityRow = i;
                    return true;
                default:
                    i--;
            }
        }
        if (wrap) {
            for (i = levelTable.length - 1; i >= 0; i--) {
                switch (levelTable[i][0]) {
                    case 3:
                        careerCityRow = i;
                        return true;
                }
            }
        }
        return false;
    }

    public static boolean seekNextCity(boolean wrap) {
        int i = careerCityRow + 1;
        while (i < levelTable.length) {
            switch (levelTable[i][0]) {
                case 3:
                    careerCityRow = i;
                    return true;
                default:
                    i++;
            }
        }
        if (wrap) {
            for (i = 0; i < levelTable.length; i++) {
                switch (levelTable[i][0]) {
                    case 3:
                        careerCityRow = i;
                        return true;
                }
            }
        }
        return false;
    }

    private static boolean seekCity(int titleId) {
        for (int i = 0; i < levelTable.length; i++) {
            if (levelTable[i][0] == 3 && levelTable[i][1] == titleId) {
                careerCityRow = i;
                return true;
            }
        }
        return false;
    }

    public static int findNthTierRace(int n) {
        int count = 0;
        int i = careerCityRow + 1;
        while (i < levelTable.length) {
            switch (levelTable[i][0]) {
                case 0:
                    if (levelTable[i][2] == currentTier) {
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

    public static int findNthJob(int n) {
        int count = 0;
        int i = careerCityRow + 1;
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

    public static int getNthJobName(int n) {
        int count = 0;
        int i = careerCityRow + 1;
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

    public static int getNthHotLapName(int n) {
        int count = 0;
        int i = challengeCityRow + 1;
        while (i < challengeTable.length) {
            switch (challengeTable[i][0]) {
                case 0:
                    if (challengeTable[i][2] == 2) {
                        count++;
                        if (count == n) {
                            return challengeTable[i][4];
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

    public static int getNthChallengeBestTime(int n, int kind) {
        int count = 0;
        int i = challengeCityRow + 1;
        while (i < challengeTable.length) {
            switch (challengeTable[i][0]) {
                case 0:
                    if (challengeTable[i][2] != kind) {
                        i++;
                        break;
                    }
                    count++;
                    if (count == n) {
                        return challengeLevels[challengeTable[i][3]].maxLabelWidth;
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

    public static boolean isNthChallengeWon(int n, int kind) {
        int count = 0;
        int i = challengeCityRow + 1;
        while (i < challengeTable.length) {
            switch (challengeTable[i][0]) {
                case 0:
                    if (challengeTable[i][2] != kind) {
                        i++;
                        break;
                    }
                    count++;
                    if (count != n) {
                        i++;
                        break;
                    }
                    return challengeLevels[challengeTable[i][3]].sendingMode;
                case 3:
                    return false;
                default:
                    i++;
            }
        }
        return false;
    }

    public static int findNthChallenge(int n, int kind) {
        int count = 0;
        int i = challengeCityRow + 1;
        while (i < challengeTable.length) {
            switch (challengeTable[i][0]) {
                case 0:
                    if (challengeTable[i][2] != kind) {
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

    public static int findMainEventStart(int skipCount, boolean skipIntro) {
        int result = -1, i = 0;
        if (skipCount == -1) {
            i = careerCityRow;
        }
        while (i < levelTable.length) {
            switch (levelTable[i][0]) {
                case 0:
                    if (levelTable[i][2] == -1) {
                        if (skipCount <= 0) {
                            if (!skipIntro) {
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
                                if (careerRow >= result && careerRow < i) {
                                    result = careerRow + 1;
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

    public final void updateCars(int delta) {
        if (policeCars != null) {
            for (int i = 0; i < policeCars.length; i++) {
                if (policeCars[i].hasTarget()) {
                    if ((mapByte & 0x80) == 0 && !policeCars[i].isNear(playerCar, 30 << 16)) {
                        int playerX = playerCar.getCenterX();
                        int dx = playerX - policeEntryX;
                        int playerY = playerCar.getCenterY();
                        int dy = playerY - policeEntryY;
                        Racer police = policeCars[i];
                        if (policeEntryX > 0 && policeEntryY > 0
                                && !MiniMap.isVisible(policeEntryX, policeEntryY, 15)) {
                            police.placeAt(policeEntryX, policeEntryY, dx, dy);
                            policeEntryX = 0;
                            policeEntryY = 0;
                        }
                    }
                    policeCars[i].update(delta);
                    activeCarCount++;
                } else if (policeCars[i].releaseRequested
                        && trySpawnPolice()) {
                    policeCars[i].releaseRequested = false;
                }
            }
        }
        if (policeSpawnPending && trySpawnPolice()) {
            policeSpawnPending = false;
        }
        if (opponents != null) {
            for (int i = 0; i < opponents.length; i++) {
                if (opponents[i].hasTarget()) {
                    opponents[i].update(delta);
                    activeCarCount++;
                }
            }
        }
    }

    // intro script rows: {step id, argument}; a zero id closes the current intro stage
    private static final int[][] tutorialScript = {{170, 1}, {171, 1}, {0, 0}, {172, -2}, {0, 0}, {173, 1}, {174, 1}, {0, 0}};

    public boolean forceWin;
    

    
    public final void update()
    {
        activeCarCount = 0;
        if (raceState != 12 && raceState != 13 && raceState != 14 && raceState != 9)
            GameCanvas.updateMessageBox();

        if ((raceState == 11 || raceState == 12 || raceState == 13 || raceState == 14) && !GameCanvas.isPaused())
        {
            int timeValue = GameCanvas.getDelta();
            MiniMap.refresh();
            playerCar.update(timeValue);
            updateCars(timeValue);
            updateTraffic(playerCar, timeValue);
            rankRacers();
            MiniMap.follow(followedCar != null ? followedCar : playerCar, false);
            if (arrowSign != null)
                arrowSign.advance(false);
        }

        if ((gameMode == 1 || gameMode == 2) && !heatPaused)
        {
            int stageMapByte = getMapByte();
            if ((stageMapByte & 0x80) != 0)
            {
                int time = GameCanvas.getTime();
                if (lastTickTime != -1)
                {
                    int delay;
                    int carHitHeat;
                    int wallHitHeat;
                    switch (stageMapByte)
                    {
                        case 129:
                            delay = 5000; carHitHeat = 1; wallHitHeat = 1; break;
                        case 130:
                            delay = 4000; carHitHeat = 2; wallHitHeat = 2; break;
                        case 131:
                            delay = 3000; carHitHeat = 2; wallHitHeat = 2; break;
                        case 132:
                            delay = 2000; carHitHeat = 1; wallHitHeat = 1; break;
                        default:
                            delay = 0; carHitHeat = 0; wallHitHeat = 0; break ;
                    }

                    if (time - lastTickTime >= delay)
                    {
                        heatLevel++;
                        lastTickTime = time;
                    }

                    if (playerCar.hitCar)
                        heatLevel += carHitHeat;
                    if (playerCar.hitWall)
                        heatLevel += wallHitHeat;

                    if (heatLevel > 100)
                        heatLevel = 100;

                    if (!heatMaxed && heatLevel == 100)
                    {
                        GameCanvas.playSound(5, 1 | GameCanvas.musicFlags, false);
                        policeLimit = getCurrent().itemTotal;
                        if (policeLimit > getCurrent().itemTotal)
                            policeLimit = getCurrent().itemTotal;
                        heatMaxed = true;
                        if (getLevelType() == 2)
                            policeSpawnPending = true;
                    }
                }
                else
                {
                    lastTickTime = time;
                }
            }
        }

        if (raceState == 9) {
        	int hintLevelType = getLevelType();
            if ((BattleScreen.gameMode == 1 && !quickRaceHintSeen) || (BattleScreen.gameMode == 2 && 
            		hintLevelType == 2 && !lapRaceHintSeen) || (BattleScreen.gameMode == 2 && (hintLevelType == 3 || 
            				hintLevelType == 5 || hintLevelType == 4 || hintLevelType == 6) && !missionHintSeen)) {
	            if (!GameCanvas.isMessageActive())
	            {
	                GameCanvas.setFrameTiming(34, 1000);
	                String text = GameCanvas.getText(308);
	                int border = areaW - 10;
	                String[] fragments = GameCanvas.wrapText(text, 5, border + 5);
	                int messageY = (GameCanvas.screenHeight - ((fragments.length * (GameCanvas.fontHeight + 3)) - 3)) / 2;
	                if (text != null)
	                    GameCanvas.showMessage(text, 5, messageY, border, 1000);
	            }
            }
            else
            {
                raceState = 10;
            }
        }
        else if (raceState == 10)
        {
            if (getLevelType() == 2)
            {
                int viewMode = getCurrent().viewBottom;
                playerCar.trackProgress(viewMode);
                for (int index = 0; index < opponents.length; index++)
                    opponents[index].trackProgress(viewMode);
                rankRacers();
            }
            if (arrowSign != null)
                arrowSign.advance(false);

            if (!GameCanvas.isMessageActive())
            {
                countdown--;
                if (countdown >= 0)
                {
                    int levelType = getLevelType();

                    if (levelType != 2 && levelType != 8 && levelType != 9 && levelType != 10)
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
                    raceState = 11;
                    restartClock();
                }
            }
        }
        else if (raceState == 11)
        {
        	if (!GameCanvas.isPaused() && raceState == 11)
        	{
        	    rules:
        	    {
        		switch (gameMode)
        		{
        			case 1:
        			    break;
        			case 2:
        			{
                        int current = getLevelType();
                        if (current == 0)
                        {
                            if (!playerCar.passedLine && !forceWin)
                            {
                                if (playerCar.wrecked || forceLose)
                                {
                                    restoreHeat();
                                    endRace(14, 84);
                                }
                            }
                            else
                            {
                                seekNextCity(false);
                                heatLevel = 0;
                                endRace(12, 85);
                            }
                            break rules;
                        }
                        if (current == 1)
                        {
                            if (opponents != null)
                            {
                                boolean flagged = false;
                                boolean allReady = true;
                                for (int index = 0; index < opponents.length; index++)
                                {
                                    if (opponents[index].passedLine)
                                        flagged = true;
                                    if (!opponents[index].wrecked)
                                        allReady = false;
                                }
                                if (allReady || forceWin)
                                    endRace(12, 82);
                                else if (flagged || forceLose)
                                    endRace(13, 83);
                            }
                            break rules;
                        }
                        break;
        			}
        			case 3:
        			{
                        int levelType = getLevelType();
                        GameMenu menu = getCurrent();
                        if (levelType == 11)
                        {
                            if (opponents != null)
                            {
                                boolean anyFinished = false;
                                boolean allOut = true;
                                for (int index = 0; index < opponents.length; index++)
                                {
                                    if (opponents[index].passedLine)
                                        anyFinished = true;
                                    if (!opponents[index].wrecked)
                                        allOut = false;
                                }

                                if (!allOut && !forceWin)
                                {
                                    if (anyFinished || forceLose)
                                        endRace(13, 52);
                                }
                                else
                                {
                                    int elapsed = GameCanvas.getTime() - startTime;
                                    elapsedTime = elapsed;
                                    limitTime = menu.maxLabelWidth;
                                    if (elapsed >= menu.maxLabelWidth && menu.maxLabelWidth != 0 && !forceWin)
                                    {
                                        endRace(13, 52);
                                    }
                                    else
                                    {
                                        menu.maxLabelWidth = elapsed;
                                        endRace(12, 51);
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

                int levelType = getLevelType();
                switch (levelType)
                {
                    case 2:
                        if (playerCar.pathIndex != -1 && !forceWin)
                        {
                            if (forceLose)
                                endRace(13, 83);
                            else if (playerCar.wrecked)
                            {
                                restoreHeat();
                                endRace(14, 84);
                            }
                        }
                        else if (playerCar.racePosition != 1 && !forceWin)
                            endRace(13, 83);
                        else
                            endRace(12, 82);
                        break;
                    case 8:
                        if (playerCar.goalMet || forceWin)
                        {
                            GameMenu menu = getCurrent();
                            int elapsed = GameCanvas.getTime() - startTime;
                            elapsedTime = elapsed;
                            limitTime = menu.maxLabelWidth;
                            if (elapsed >= menu.maxLabelWidth && menu.maxLabelWidth != 0 && !forceWin)
                            {
                                endRace(13, 52);
                            }
                            else
                            {
                                endRace(12, 51);
                                menu.maxLabelWidth = elapsed;
                            }
                        }
                        else
                        if (forceLose)
                            endRace(13, 52);
                        break;
                    case 9:
                    {
                        int elapsed = GameCanvas.getTime() - startTime;
                        // police cars are released one by one at these times
                        int[] releaseTimes = new int[] { 0, 30000, 60000 };
                        int count = releaseTimes.length;
                        if (policeCars.length < count)
                            count = policeCars.length;
                        for (int j = 0; j < count; j++)
                        {
                            if (!policeCars[j].hasTarget() && elapsed >= releaseTimes[j])
                            {
                                policeCars[j].releaseRequested = true;
                                break;
                            }
                        }
                        if (playerCar.wrecked || forceWin)
                        {
                            GameMenu menu = getCurrent();
                            elapsedTime = elapsed;
                            limitTime = menu.maxLabelWidth;
                            if (elapsed <= menu.maxLabelWidth && menu.maxLabelWidth != 0 && !forceWin)
                            {
                                endRace(13, 52);
                            }
                            else
                            {
                                endRace(12, 51);
                                menu.maxLabelWidth = elapsed;
                            }
                        }
                        else if (forceLose)
                            endRace(13, 52);
                        break;
                    }
                    case 10:
                        if (playerCar.pathIndex == -1 || forceWin)
                        {
                            GameMenu menu = getCurrent();
                            elapsedTime = playerCar.bestLapTime;
                            limitTime = menu.maxLabelWidth;
                            if (playerCar.bestLapTime >= menu.maxLabelWidth && menu.maxLabelWidth != 0 && !forceWin)
                            {
                                endRace(13, 52);
                            }
                            else
                            {
                                endRace(12, 51);
                                menu.maxLabelWidth = playerCar.bestLapTime;
                            }
                        }
                        else if (forceLose)
                            endRace(13, 52);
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
                            if (GameCanvas.getTime() - startTime > getCurrent().selectedIndex || forceWin)
                            {
                                next = 12;
                                msg = 86;
                            }
                            else
                            {
                                if (!playerCar.wrecked && !forceLose)
                                    break;
                                if (getLosePortrait() != 2)
                                {
                                    next = 13;
                                    msg = 83;
                                }
                                else
                                {
                                    msg = 84;
                                    restoreHeat();
                                    next = 14;
                                }
                            }
                        }
                        else if (playerCar.pitDone || forceWin)
                        {
                            msg = 86;
                            next = 12;
                        }
                        else
                        {
                            if (!playerCar.wrecked && !forceLose)
                                break;
                            if (getLosePortrait() != 2)
                            {
                                msg = 83;
                                next = 13;
                            }
                            else
                            {
                                msg = 84;
                                restoreHeat();
                                next = 14;
                            }
                        }
                        endRace(next, msg);
                        break;
                    }
                    case 5:
                    {
                        int elapsed = GameCanvas.getTime() - startTime;
                        if (!playerCar.goalMet && !forceWin)
                        {
                            if (elapsed <= getCurrent().selectedIndex && !forceLose)
                                break;
                            if (getLosePortrait() == 2)
                            {
                                restoreHeat();
                                endRace(14, 84);
                            }
                            else
                                endRace(13, 325);
                        }
                        else
                            endRace(12, 86);
                        break;
                    }
                    case 6:
                        if (!playerCar.finished && !forceWin)
                        {
                            if (opponents != null)
                            {
                                for (int index = 0; index < opponents.length; index++)
                                {
                                    if (opponents[index].finished || forceLose)
                                    {
                                        if (getLosePortrait() == 2)
                                        {
                                            restoreHeat();
                                            endRace(14, 83);
                                        }
                                        else
                                            endRace(13, 83);
                                        break;
                                    }
                                }
                            }
                        }
                        else
                            endRace(12, 86);
                        break;
                    case 3:
                        if (opponents != null)
                        {
                            boolean allOut = true;
                            for (int index = 0; index < opponents.length; index++)
                            {
                                if (!opponents[index].wrecked)
                                {
                                    allOut = false;
                                    break;
                                }
                            }
                            if (allOut || forceWin)
                                endRace(12, 86);
                            GameMenu menu = getCurrent();
                            if (menu.cursorX == 2)
                            {
                                boolean allDone = true;
                                for (int index = 0; index < opponents.length; index++)
                                {
                                    if (opponents[index].state != 1)
                                    {
                                        allDone = false;
                                        break;
                                    }
                                }
                                if (allDone || forceLose)
                                {
                                    if (getLosePortrait() == 2)
                                    {
                                        restoreHeat();
                                        endRace(14, 84);
                                    }
                                    else
                                        endRace(13, 83);
                                }
                            }
                            else if (menu.cursorX == 1 && (GameCanvas.getTime() - startTime > getCurrent().selectedIndex || forceLose))
                            {
                                if (getLosePortrait() == 2)
                                {
                                    restoreHeat();
                                    endRace(14, 84);
                                }
                                else
                                    endRace(13, 325);
                            }
                        }
                        break;
                }
        	    }
        	}
        }
        else if (raceState == 12)
        {
            hitHintPending = false;
            if (getLevelType() != 0)
                playerCar.applyBrake(GameCanvas.getDelta());
        }
        else if (raceState == 13 || raceState == 14)
        {
            playerCar.applyBrake(GameCanvas.getDelta());
        }
        else if (raceState == 15)
        {
            startStage();
        }

        if (raceState == 1)
        {
            int delta = GameCanvas.getDelta();
            MiniMap.refresh();
            switch (tutorialStep)
            {
                case 0:
                    tutorialStep = 2;
                    tutorialLine = 0;
                    break;

                case 1:
                    if (!GameCanvas.isMessageActive())
                    {
                        initLevel();
                        tutorialStep = 2;
                        tutorialLine = 0;
                        playerCar.reset();
                        placeOnPath(playerCar, getCurrent().pageIndex);
                        playerCar.resetTrail();
                        playerCar.swapFrame(opponents[0], 2);

                        if (opponents != null)
                        {
                            GameCanvas.startFade(1000);
                            for (int index = 0; index < opponents.length; index++)
                            {
                                opponents[index].reset();
                                opponents[index].passedLine = false;
                                placeOnPath(opponents[index], getCurrent().rowTargets[index]);
                            }
                        }
                    }
                    else
                    {
                        playerCar.applyBrake(delta);
                    }
                    playerCar.update(delta);
                    updateCars(delta);
                    updateTraffic(playerCar, delta);
                    MiniMap.follow(playerCar, false);
                    break;

                case 2:
                case 5:
                case 7:
                    if (!GameCanvas.isMessageActive() && !GameCanvas.isFading())
                    {
                        int textId = tutorialScript[tutorialLine][0];
                        int portrait = tutorialScript[tutorialLine][1];
                        if (textId == 0)
                        {
                            if (tutorialStep == 2)
                            {
                                playerCar.resetTrail();
                                playerCar.clampSteer(0);
                                playerCar.invulnerable = false;
                                tutorialStep = 3;
                            }
                            if (tutorialStep == 7)
                            {
                                if ((policeCars != null) && (policeCars.length > 2))
                                {
                                    policeCars[1].setRoute(-1, -1, 0, false);
                                    policeCars[2].setRoute(-1, -1, 0, false);
                                }
                                placeOnPath(playerCar, 89);
                                spawnFlags = 258;
                                MiniMap.world.updateView(false, true);
                                spawnFlags = 4;
                                MiniMap.world.updateView(true, true);
                                spawnFlags = 70;
                                playerCar.swapFrame(opponents[0], 0);
                                playerCar.resetTrail();
                                tutorialStep = 8;
                            }
                            if (tutorialStep == 5)
                            {
                                tutorialStep = 7;
                                if ((policeCars != null) && (policeCars.length > 2))
                                {
                                    tutorialStep = 6;
                                    MiniMap.centerOn(52, 0);
                                    playerCar.reset();
                                    placeOnPath(playerCar, 12);
                                    policeCars[1].setRoute(-1, 13, 0, false);
                                    policeCars[2].setRoute(-1, 14, 0, false);
                                    opponents[0].setRoute(-1, -1, 0, false);
                                }
                            }
                        }
                        else
                        {
                            showPortraitBanner(textId, portrait);
                        }
                        tutorialLine++;
                    }
                    playerCar.updateTrail();
                    if ((policeCars != null) && (policeCars.length > 2))
                    {
                        policeCars[1].updateTrail();
                        policeCars[2].updateTrail();
                    }
                    opponents[0].updateTrail();
                    break;

                case 3:
                    playerCar.update(delta);
                    updateCars(delta);
                    updateTraffic(playerCar, delta);
                    MiniMap.follow(playerCar, false);
                    if (playerCar.passedLine)
                    {
                        tutorialStep = 5;
                        if ((opponents != null) && (opponents.length > 0))
                        {
                            tutorialStep = 4;
                            MiniMap.centerOn(51, 0);
                            placeOnPath(opponents[0], 11);
                            opponents[0].setRoute(-1, 11, 0, false);
                            opponents[0].clampSteer(3600);
                        }
                        break;
                    }
                    if (opponents != null)
                    {
                        for (int index = 0; index < opponents.length; index++)
                        {
                            if (opponents[index].passedLine)
                            {
                                showPortraitBanner(67, 2);
                                tutorialStep = 1;
                            }
                        }
                    }
                    break;

                case 4:
                    if (opponents != null)
                    {
                        playerCar.applyBrake(delta);
                        opponents[0].clampSteer(3600);
                        opponents[0].applyBrake(delta);
                        playerCar.update(delta);
                        updateCars(delta);
                        if (!opponents[0].hitCar)
                            break;
                    }
                    GameCanvas.startFade(1000);
                    tutorialStep = 5;
                    break;

                case 6:
                    playerCar.invulnerable = true;
                    opponents[0].clampSteer(0);
                    opponents[0].locked = false;
                    playerCar.update(delta);
                    updateCars(delta);
                    if ((policeCars[1].speed < 10) && (policeCars[2].speed < 10))
                    {
                        GameCanvas.startFade(1000);
                        tutorialStep = 7;
                    }
                    break;

                case 8:
                    if (MiniMap.advanceTrack())
                    {
                        raceState = 11;
                        tutorialStep = 9;
                        hitHintPending = true;
                        playerCar.passedLine = false;
                    }
                    break;

                default:
                    raceState = 11;
                    playerCar.passedLine = false;
                    break;
            }

            if (forceWin)
                raceState = 11;
        }

        if (raceState == 5)
        {
            MiniMap.refresh();
            updateTraffic(playerCar, 0);
            if (MiniMap.advanceTrack())
                raceState = 11;
        }
        MiniMap.drawMinimap(playerCar, policeCars, opponents);
    }

    private void initLevel()
    {
        savedHeat = heatLevel;
        switch (gameMode)
        {
            case 2:
                if (getLevelType() == 2)
                    heatLevel += 15;
                break;
                
            case 1:
                heatLevel = 0;
                break;
        }

        heatMaxed = false;
        GameCanvas.clearOverlays();
        GameCanvas.stopSound();
        playerCar.resetTrail();
        if (opponents != null)
        {
            for (int i = 0; i < opponents.length; i++)
                opponents[i].resetTrail();
        }
        MiniMap.follow(playerCar, true);
        raceState = 11;

        boolean fullGameLevel = (mapByte & 0x80) != 0;
        
        if (gameMode == 2 && !fullGameLevel && careerRow == 0)
        {
            MiniMap.resetTrack();
            raceState = 1;
            tutorialStep = 0;
            playerCar.swapFrame(opponents[0], 2);
            tutorialLine = 0;
        }

        if (fullGameLevel)
        {
            countdown = 4;
            raceState = 9;
            spawnFlags = 8;
            spawnFlags |= 2;
            MiniMap.world.updateView(true, true);

            if (getCurrent().itemTotal != 2)
                spawnFlags |= 4;
        }
        else
        {
            int newFlags;
            if (raceState != 1)
            {
                spawnFlags = 258;
                MiniMap.world.updateView(false, true);
                spawnFlags = 4;
                MiniMap.world.updateView(true, true);
                newFlags = 70;
            }
            else
            {
                newFlags = 0;
            }
            spawnFlags = newFlags;
        }

        GameCanvas.resetInput();
        restartClock();
        lastTickTime = -1;
        spawnFlags |= 0x30;
        MiniMap.getWorld().clearHistory();
    }

    private void endRace(int newState, int msgIndex)
    {
        if (newState == 12)
        {
            int goalAnim = (gameMode == 2 ? 1000 : 71);
            GameCanvas.setFrameTiming(34, goalAnim);
            if ((mapByte & 0x80) == 0)
            {
                // credit bonus for the time left below the limit
                int[] timeLimits = new int[] { 120000, 240000, 480000, 960000, 1920000 };
                int cityIndex = (mapByte & 15) - 1;
                int raceTime = GameCanvas.getTime() - startTime;
                if (raceTime <= timeLimits[cityIndex])
                    GameCanvas.credits += (timeLimits[cityIndex] - raceTime) * (9 - (playerCar.firstHits + playerCar.secondHits + playerCar.thirdHits)) / 100;
            }
            GameMenu menu = getCurrent();
            switch (gameMode)
            {
                case 1:
                    lastQuickRaceRow = quickRaceRow;
                    break;
                    
                case 2:
                    menu.sendingMode = true;
                    cash += menu.screenId;
                    if (heatLevel > 75)
                        heatLevel = 75;
                    break;
                    
                case 3:
                    menu.sendingMode = true;
                    break;
            }
            this.raceState = newState;
        }
        else if (newState == 13 || newState == 14)
        {
            GameCanvas.setFrameTiming(34, 71);
            this.raceState = newState;
        }
        finishTime = GameCanvas.getTime();

        GameCanvas.showBanner(GameCanvas.getText(msgIndex), viewMidX, baseY + (areaH >> 2), bannerWidth, 7000);

        boolean simpleRules = getLevelType() == 1 || getLevelType() == 0;
        if (!simpleRules)
        {
            if (policeCars != null)
            {
                for (int i = 0; i < policeCars.length; i++)
                {
                    policeCars[i].state = 1;
                    policeCars[i].setRoute(-15, -1, 0, false);
                }
            }
            if (((getLevelType() == 4)) && (opponents != null))
            {
                for (int i = 0; i < opponents.length; i++)
                {
                    opponents[i].state = 1;
                    opponents[i].setRoute(-15, -1, 0, false);
                }
            }
        }
    }

    public static final int[][] presetTable = {{0, -1, 6}, {1, -1, 7}, {2, -1, 8}, {3, -1, 9}, {0, -1, 0}};
    public static int state;
    public static int tick;
    public static int timer;

    public final void createPlayerCar(GameMenu menu) {
        this.playerCar = new Actor();
        stageCarPreset = selectedCarPreset;
        if ((mapByte & 0x80) != 0) {
            stageCarPreset += 6;
        }
        if (gameMode == 2) {
            if (menu.rowHeight != -1) {
                if (menu.rowHeight < GameMenu.unlockedCars.length) {
                    // a track is only taken over the first time it is seen
                    if (!GameMenu.unlockedCars[menu.rowHeight]) {
                        GameMenu.unlockedCars[menu.rowHeight] = true;
                        selectedCar = menu.rowHeight;
                        selectedPaint = -1;
                        selectedCarPreset = menu.pendingSelect;
                        stageCarPreset = menu.pendingSelect;
                        if ((mapByte & 0x80) != 0) {
                            stageCarPreset += 6;
                        }
                    }
                    this.playerCar.loadFrame(selectedCar, selectedPaint, stageCarPreset);
                } else {
                    stageCarPreset = menu.pendingSelect;
                    this.playerCar.loadFrame(menu.rowHeight, -1, menu.pendingSelect);
                }
            } else {
                this.playerCar.loadFrame(selectedCar, selectedPaint, stageCarPreset);
            }
        } else if (gameMode == 3 && getLevelType() == 11) {
            stageCarPreset = 2;
            this.playerCar.loadFrame(4, -1, 2);
        } else if (gameMode == 1 || gameMode == 3) {
            int preset = (mapByte & 0xf) - 1;
            stageCarPreset = presetTable[preset][2];
            this.playerCar.loadFrame(presetTable[preset][0], presetTable[preset][1], presetTable[preset][2]);
        }
        placeOnPath(this.playerCar, menu.pageIndex);
        addCollider(this.playerCar);
        switch (getLevelType()) {
            case 0:
                this.playerCar.finishLineMode = true;
                return;
            case 2:
                this.playerCar.lapMode = true;
                this.playerCar.maxLaps = menu.focusSlot;
                return;
            case 4:
                if (getCurrent().pageCount == 2) {
                    this.playerCar.pitStop = true;
                    return;
                }
                break;
            case 5:
            case 8:
                this.playerCar.trackCheck = true;
                break;
            case 6:
                this.playerCar.finishMode = true;
                return;
            case 10:
                this.playerCar.lapMode = true;
                this.playerCar.maxLaps = 3;
                return;
            default:
                break;
        }
    }

    public final boolean runStep() {
        System.gc();
        GameMenu cur = getCurrent();
        boolean result = false;
        switch (loadStep) {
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
                MiniMap.loadMap(mapByte, getKind() == 0 ?
                        getCurrent().itemCount : -1);
                GameCanvas.setLoadProgress(20);
                break;
            case 5:
                GameCanvas.resetInput();
                createPlayerCar(cur);
                GameCanvas.setLoadProgress(40);
                break;
            case 7:
                this.dashSprite = new SpriteSheet();
                this.dashSprite.image = GameCanvas.loadImage("dash.png");
                this.dashSprite.loadHeader("dash.dat");
                if ((mapByte & 0x80) != 0) {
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
                createPolice(cur);
                GameCanvas.setLoadProgress(60);
                break;
            case 11:
                if ((gameMode == 1 || gameMode == 2 ||
                        gameMode == 3) && cur != null) {
                    createOpponents(cur);
                }
                GameCanvas.setLoadProgress(70);
                break;
            case 13:
                if (gameMode == 2 || gameMode == 3 && getLevelType() != 10) {
                    createTraffic(6);
                }
                GameCanvas.setLoadProgress(80);
                break;
            case 15:
                hudHeight = this.dashSprite.getHeight(16);
                areaW = GameCanvas.screenWidth;
                areaH = GameCanvas.screenHeight - hudHeight;
                centerX = areaW >> 1;
                centerY = areaH >> 1;
                baseY = hudHeight;
                bottomY = baseY + areaH;
                viewMidX = centerX;
                viewMidY = baseY + centerY;
                bannerWidth = areaW - (areaW >> 3);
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
        this.loadStep++;
        return result;
    }

    public final void handleInput() {
        if (raceState == 12 || raceState == 13 || raceState == 14) {
            if (GameCanvas.wasPressed(1)) {
                leaveStage(false);
                return;
            }
            if (GameCanvas.wasPressed(2)) {
                if (gameMode == 2 && raceState == 12) {
                    return;
                }
                raceState = 15;
                return;
            }
        }
        if (raceState == 9) {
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
                    if (getLevelType() != 2) {
                        missionHintSeen = true;
                    } else {
                        lapRaceHintSeen = true;
                    }
                } else {
                    quickRaceHintSeen = true;
                }
                raceState = 10;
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
        if (raceState == 11 || raceState == 1 && tutorialStep == 3) {
            int elapsed = GameCanvas.getDelta();
            if (!MiniMap.locked) {
                if (GameCanvas.isHeld(6)) {
                    this.playerCar.brake(elapsed);
                }
                if (GameCanvas.isTapped(3)) {
                    this.playerCar.steerLeft(elapsed);
                }
                if (GameCanvas.isTapped(4)) {
                    this.playerCar.steerRight(elapsed);
                }
                if (GameCanvas.isHeld(5)) {
                    this.playerCar.accelerate(elapsed, true);
                }
                if (GameCanvas.wasPressed(7) && this.playerCar.tryBoost()) {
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
        int levelType = getLevelType();
        if (levelType == 5 || levelType == 8) {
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
                        if (this.playerCar.collected != null &&
                                !this.playerCar.collected[0]) {
                            x = MiniMap.tileToScreenX(id, 0);
                            y = MiniMap.tileToScreenY(id, 0);
                            this.arrowAnim.drawFrame(graphics, 0, x, y, false);
                            this.arrowSign.setPosition(x, y);
                            this.arrowSign.paintFrame(graphics);
                        }
                        break;
                    case 2:
                        if (this.playerCar.collected != null) {
                            offset = 0;
                            while (offset < count) {
                                if (!this.playerCar.collected[offset]) {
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
                        if (this.playerCar.collected != null) {
                            for (offset = 0; offset < count; ++offset) {
                                if (!this.playerCar.collected[offset]) {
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
                        if (this.playerCar.collected != null) {
                            offset = 0;
                            while (offset < count) {
                                if (!this.playerCar.collected[offset]) {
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
        if (this.arrowAnim != null && getLevelType() == 6) {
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
        if (getLevelType() == 3 && getCurrent().cursorX == 2) {
            for (int i = 0; i < this.opponents.length; i++) {
                int id = MiniMap.world.findEntityOffset(this.opponents[i].routeId);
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
        if (this.arrowAnim != null && getLevelType() == 4) {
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
        if (this.trafficCars != null) {
            for (int i = 0; i < this.trafficCars.length; i++) {
                if (this.trafficCars[i].hasTarget()) {
                    this.trafficCars[i].drawWithTrail(graphics);
                }
            }
        }
        if (this.policeCars != null) {
            for (int i = 0; i < this.policeCars.length; i++) {
                if (this.policeCars[i].hasTarget()) {
                    this.policeCars[i].drawWithTrail(graphics);
                }
            }
        }
        if (this.opponents != null) {
            for (int i = 0; i < this.opponents.length; i++) {
                if (this.opponents[i].hasTarget()) {
                    this.opponents[i].drawWithTrail(graphics);
                }
            }
        }
        MiniMap.world.drawCollected(graphics);
        this.playerCar.drawWithTrail(graphics);
        if (raceState == 10 && this.arrowSign != null) {
            this.arrowSign.setPosition(MiniMap.toViewX(this.playerCar.getCenterX()),
                    MiniMap.toViewY(this.playerCar.getCenterY()));
            this.arrowSign.paintFrame(graphics);
        }
        boolean mapVisible = raceState == 11 || raceState == 10;
        MiniMap.drawMap(graphics, mapVisible);
        int speed = this.playerCar.speed;
        if (speed < 0) {
            speed = 0;
        }
        if (this.dashSprite != null) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, hudHeight);
            int bgHeight = this.dashSprite.getHeight(0);
            int bgWidth = this.dashSprite.getWidth(0);
            int spriteHeight = this.dashSprite.getHeight(16);
            int spriteWidth = this.dashSprite.getWidth(16);
            int spriteX = (GameCanvas.screenWidth - spriteWidth) / 2;
            int spriteY = spriteHeight / 2;
            int radius = bgHeight / 2;
            this.dashSprite.drawFrame(graphics, 0,
                    spriteX - bgWidth / 2 - this.dashSprite.offsetX[0],
                    0 - this.dashSprite.offsetY[0], false);
            // speed dial: start mark, end mark and needle
            int centerX = spriteX - this.dashSprite.offsetX[0] / 2;
            int angle = 225 - speed * 265 / this.playerCar.boostTopSpeed;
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
            this.dashSprite.drawFrame(graphics, 16, comboX, spriteHeight / 2 - spriteHeight / 2, false);
            int statusW = 90 * spriteWidth / 100;
            int statusX = GameCanvas.screenWidth - statusW;
            int slotW = this.dashSprite.getWidth(1);
            int slotH = this.dashSprite.getHeight(1);
            int slotSpacing = (statusW - 5 * slotW) / 6;
            int slotX = statusX + slotSpacing + slotW / 2;
            int slotY = 40 * spriteHeight / 100;
            int comboFrame;
            if (this.playerCar.boostCharges == 3) {
                comboFrame = 4;
            } else if (this.playerCar.boostCharges == 2) {
                comboFrame = 3;
            } else if (this.playerCar.boostCharges == 1) {
                comboFrame = 2;
            } else {
                comboFrame = 1;
            }
            this.dashSprite.drawFrame(graphics, comboFrame,
                    slotX - slotW / 2, slotY - slotH / 2, false);
            slotX += slotSpacing + slotW;
            comboFrame = this.playerCar.boostCharges <= 0 ? 5 : 6;
            this.dashSprite.drawFrame(graphics, comboFrame,
                    slotX - slotW / 2, slotY - slotH / 2, false);
            comboFrame = 7 + blinkAtMax(this.playerCar.firstHits);
            slotX += slotSpacing + slotW;
            this.dashSprite.drawFrame(graphics, comboFrame,
                    slotX - slotW / 2, slotY - slotH / 2, false);
            comboFrame = 10 + blinkAtMax(this.playerCar.secondHits);
            slotX += slotSpacing + slotW;
            this.dashSprite.drawFrame(graphics, comboFrame,
                    slotX - slotW / 2, slotY - slotH / 2, false);
            comboFrame = 13 + blinkAtMax(this.playerCar.thirdHits);
            slotX += slotSpacing + slotW;
            this.dashSprite.drawFrame(graphics, comboFrame,
                    slotX - slotW / 2, slotY - slotH / 2, false);
            int levelValue = getLevelType();
            if (raceState != 1 && (levelValue == 0 || levelValue == 1 || levelValue == 11)) {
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
                    if ((levelValue == 11 || levelValue == 1) && this.opponents != null) {
                        for (int i = 0; i < this.opponents.length; i++) {
                            if (!this.opponents[i].wrecked) {
                                int pct = (int) ((long) 100 * (this.opponents[i].getCenterY() - trackTopPlayer)
                                        / (trackTopEnemy - trackTopPlayer));
                                int markerY = barY + pct * barLength / 100 - 2;
                                graphics.setColor(16711680);
                                graphics.fillRect(markerX, markerY, 5, 5);
                                graphics.setColor(0);
                                graphics.drawRect(markerX, markerY, 5, 5);
                            }
                        }
                    }
                    int playerY = this.playerCar.getCenterY();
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
                    graphics.setColor(0);
                    graphics.drawRect(markerX, markerY, 5, 5);
                }
            }
        }
        int value2 = getLevelType();
        GameMenu cur = getCurrent();
        int remaining = GameCanvas.getTime() - startTime;
        if (raceState == 10 || raceState == 9) {
            remaining = 0;
        } else if (raceState == 12 || raceState == 13 || raceState == 14) {
            remaining = finishTime - startTime;
        }
        if (value2 != 5 && value2 != 3 && value2 != 4) {
            if (value2 == 8 || value2 == 10 ||
                    value2 == 9 || value2 == 11) {
                GameCanvas.drawString(graphics, GameCanvas.formatTime(remaining, true, true), 0, baseY, 4);
                if (value2 == 10) {
                    int best = cur.maxLabelWidth;
                    if (best == 0 || this.playerCar.bestLapTime != 0 && this.playerCar.bestLapTime < best) {
                        best = this.playerCar.bestLapTime;
                    }
                    if (best != 0) {
                        GameCanvas.drawString(graphics, GameCanvas.formatTime(best, true, true), 0,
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
            GameCanvas.drawString(graphics, GameCanvas.formatTime(countdownVal, true, true), 0, baseY, 4);
        }
        int value3 = getLevelType();
        if (value3 == 2 || value3 == 10) {
            GameCanvas.drawString(graphics,
                    new StringBuffer().append(GameCanvas.getText(329)).append(" ").append(this.playerCar.lapCount)
                            .append("/").append(this.playerCar.maxLaps).toString(),
                    GameCanvas.screenWidth, baseY, 8);
            if (value3 == 2) {
                int totalUnits = this.opponents.length + 1;
                GameCanvas.drawString(graphics,
                        new StringBuffer().append(GameCanvas.getText(328)).append(" ").append(this.playerCar.racePosition)
                                .append("/").append(totalUnits).toString(),
                        GameCanvas.screenWidth, baseY + GameCanvas.fontHeight * 6 / 4, 8);
            }
            if (this.playerCar.wrongWay) {
                int maxDisplayChars = GameCanvas.screenWidth / 20;
                GameMenu.drawLines(graphics,
                        GameCanvas.wrapText(GameCanvas.getText(327), maxDisplayChars, GameCanvas.screenWidth),
                        0, viewMidY, 1);
            }
        }
        int value4 = getLevelType();
        if (value4 == 5 || value4 == 8) {
            GameMenu current = getCurrent();
            if (current.rowsPerView == 2) {
                if (this.playerCar.collected != null) {
                    int total = this.playerCar.collected.length;
                    int found = 0;
                    for (int i = 0; i < total; i++) {
                        if (this.playerCar.collected[i]) {
                            found++;
                        }
                    }
                    String text = new StringBuffer().append(found).append("/").append(total).toString();
                    GameCanvas.drawString(graphics, text, GameCanvas.screenWidth, baseY, 8);
                }
            } else if (current.rowsPerView == 3) {
                if (this.playerCar.collected != null) {
                    int total = this.playerCar.collected.length;
                    int found = 0;
                    for (int i = 0; i < total; i++) {
                        if (this.playerCar.collected[i]) {
                            found++;
                        }
                    }
                    String text = new StringBuffer().append(found).append("/").append(total).toString();
                    GameCanvas.drawString(graphics, text, GameCanvas.screenWidth, baseY, 8);
                }
            } else if (this.playerCar.collected != null) {
                int found = 0;
                int total = this.playerCar.collected.length;
                for (int i = 0; i < total; i++) {
                    if (this.playerCar.collected[i]) {
                        found++;
                    }
                }
                String text = new StringBuffer().append(found).append("/").append(total).toString();
                GameCanvas.drawString(graphics, text, GameCanvas.screenWidth, baseY, 8);
            }
        }
        if (this.showViewPos) {
            String text = new StringBuffer().append(MiniMap.viewCenterX).append(",").append(MiniMap.viewCenterY).toString();
            GameCanvas.drawString(graphics, text, 0, GameCanvas.viewHeight - GameCanvas.fontHeight - 2);
        }
        GameCanvas.paintOverlay(graphics);
        GameCanvas.paintFade(graphics);
    }

    public final void createOpponents(GameMenu menu) {
        // first pass: count the routes the world still knows
        int count = 0;
        for (int i = 0; i < menu.lastCommand; i++) {
            if (MiniMap.world.findEntityOffset(menu.rowTargets[i]) == -1) {
                menu.rowTargets[i] = -1;
            } else {
                count++;
            }
        }
        this.opponents = new Walker[count];
        if (count != 0) {
            int index = 0;
            for (int i = 0; i < menu.lastCommand; i++) {
                if (menu.rowTargets[i] != -1) {
                    if (menu.itemTotal == 2) {
                        this.opponents[index] = new Walker(2);
                    } else {
                        this.opponents[index] = new Walker(5);
                    }
                    this.opponents[index].loadFrame(menu.rows[i][0], menu.rows[i][1], menu.rowData[i]);
                    addCollider(this.opponents[index]);
                    this.placeOnPath(this.opponents[index], menu.rowTargets[i]);
                    switch (getLevelType()) {
                        case 0:
                            this.opponents[index].setRoute(-1, menu.rowTargets[i], 0, false);
                            this.opponents[index].setRouteMode(1);
                            this.opponents[index].finishMode = true;
                            break;
                        case 1:
                        case 11:
                            this.opponents[index].setRoute(-1, menu.rowTargets[i], 0, false);
                            this.opponents[index].setRouteMode(0);
                            this.opponents[index].showHealth = true;
                            this.opponents[index].maxHealth = menu.visibleCount;
                            this.opponents[index].finishLineMode = true;
                            break;
                        case 2:
                            this.opponents[index].setRoute(-1, menu.rowTargets[i], 0, false);
                            this.opponents[index].setRouteMode(1);
                            this.opponents[index].lapMode = true;
                            this.opponents[index].maxLaps = getCurrent().focusSlot;
                            break;
                        case 3:
                            this.opponents[index].setRoute(-1, menu.rowTargets[i], 0, false);
                            if (menu.cursorX == 2) {
                                this.opponents[index].setRouteMode(0);
                            } else if (menu.cursorX == 1) {
                                this.opponents[index].setRouteMode(1);
                            }
                            this.opponents[index].showHealth = true;
                            this.opponents[index].maxHealth = menu.visibleCount;
                            break;
                        case 4:
                            this.opponents[index].setRoute(-11, -1, 0, true);
                            this.opponents[index].setRouteMode(3);
                            break;
                        case 5:
                            this.opponents[index].trackCheck = true;
                            break;
                        case 6:
                            this.opponents[index].setRoute(-1, menu.rowTargets[i], 0, false);
                            this.opponents[index].setRouteMode(1);
                            this.opponents[index].finishMode = true;
                            break;
                    }
                    index++;
                }
            }
        }
    }

    /**
     * Sends the police car at the given index to the given position.
     * The route depends on the move kind, or on the police count when no target is used.
     * Always returns true.
     */
    public final boolean dispatchPolice(boolean useTarget, int index, int moveKind, int x, int y, int target) {
        boolean routeFlag = false;
        int entityRoute;
        int entityTarget;
        int targetSlot;
        Walker walker = this.policeCars[index];
        walker.placeAt(x, y, this.playerCar.heading[0], this.playerCar.heading[1]);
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
            if ((mapByte & 128) != 0) {
                routeFlag = true;
                switch (this.policeCount) {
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
                switch (this.policeCount) {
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
        addCollider(walker);
        this.policeCount++;
        if (this.policeCount >= 3) {
            this.policeCount = 3;
        }
        if (this.policeLimit < this.policeCount) {
            this.policeLimit = this.policeCount;
        }
        return true;
    }

    /**
     * Places an order at the given position.
     * Special kinds, or any kind while the police count is below its limit, go to a free police car
     * through dispatchPolice; other kinds take a free traffic car.
     * Returns whether an order was placed.
     */
    public final boolean spawnCar(int kind, int x, int y, int targetIdx, int param, int objectIndex) {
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
        int belowPoliceLimit = 0;
        if (this.policeCount < this.policeLimit) {
            belowPoliceLimit = 1;
        }
        int policeEnabled = 0;
        if ((spawnFlags & 2) != 0) {
            policeEnabled = 1;
        }
        int canDispatch = 0;
        if ((this.policeCars != null) && (policeEnabled != 0)) {
            canDispatch = 1;
        }
        int trafficEnabled = 0;
        int freeSlot = -1;
        if (canDispatch != 0) {
            for (int i = 0; i < this.policeCars.length; i++) {
                if (!this.policeCars[i].hasTarget()) {
                    freeSlot = i;
                    break;
                }
            }
        }
        if (((isSpecial) || (belowPoliceLimit != 0)) && (freeSlot != -1)) {
            return dispatchPolice(isSpecial, freeSlot, kind, x, y, targetIdx);
        }
        if ((isSpecial) || (x == 0) || (y == 0)) {
            return false;
        }
        boolean spawned = false;
        if ((this.trafficCars != null) && ((spawnFlags & 4) != 0)) {
            trafficEnabled = 1;
        }
        freeSlot = -1;
        if ((this.trafficCars != null) && (this.activeCarCount < 6)) {
            for (int i = 0; i < this.trafficCars.length; i++) {
                if (!this.trafficCars[i].hasTarget()) {
                    freeSlot = i;
                    break;
                }
            }
        }
        if ((freeSlot != -1) && (trafficEnabled != 0)) {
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
            if (freeSlot != -1) {
                this.trafficCars[freeSlot].mapObjectIndex = objectIndex;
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
                        this.trafficCars[freeSlot].placeAt(x, y, 0, modifier);
                        this.trafficCars[freeSlot].targetX = x;
                        this.trafficCars[freeSlot].targetY = this.trafficCars[freeSlot].getCenterY() + (modifier * 3 * 64 * 1024);
                    }
                }
                this.trafficCars[freeSlot].setRoute(route, targetIdx, param, false);
                if (route != -1) {
                    this.trafficCars[freeSlot].setRouteMode(3);
                }
                addCollider(this.trafficCars[freeSlot]);
                spawned = true;
            }
        }
        if ((mapByte & 128) != 0) {
            return spawned;
        }
        boolean spawnCheck = false;
        if ((lastSpawnX != -1) && (lastSpawnY != -1)) {
            spawnCheck = true;
        }
        if (spawnCheck) {
            if (MiniMap.isVisible(lastSpawnX, lastSpawnY, 0xf)) {
                return spawned;
            } else {
                policeEntryX = lastSpawnX;
                policeEntryY = lastSpawnY;
            }
        }
        lastSpawnX = x;
        lastSpawnY = y;
        return spawned;
    }

    public final void updateTraffic(Racer player, int delta) {
        boolean okToRemove;
        
        Walker.tickCycle();
        this.activeTrafficCount = 0;
        if (this.trafficCars != null) {
        	TileMap world = MiniMap.getWorld();
            for (int i = 0; i < this.trafficCars.length; i++) {
                if (this.trafficCars[i].hasTarget()) {
                	int worldTargetX = MiniMap.divRatioX(this.trafficCars[i].getCenterX());
                	int worldTargetY = MiniMap.divRatioY(this.trafficCars[i].getCenterY());
                    okToRemove = world.isFarFromView(worldTargetX, worldTargetY);
                    if (((spawnFlags & 0x40) != 0) && (!(this.trafficCars[i].isAheadOf(player))) && (!(this.trafficCars[i].isOnScreen()))) {
                        okToRemove = true;
                    }
                    if (okToRemove) {
                        world.markObject(this.trafficCars[i].mapObjectIndex, false);
                        this.trafficCars[i].setRoute(-1, -1, 0, false);
                        removeCollider(this.trafficCars[i]);
                    }
                    if (!okToRemove) {
                        ++this.activeTrafficCount;
                        ++this.activeCarCount;
                        if (delta != 0) {
                            this.trafficCars[i].update(delta);
                        }
                    }
                }
            }
        }
    }

    public final void handleSpawnEvents(byte[] objectData, int eventCount, int[] events) {
        int[] playerHeading;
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

        player = GameCanvas.currentBattle.playerCar;
        px = player.getCenterX();
        py = player.getCenterY();
        tmp = new int[2];
        playerHeading = player.heading;
        needOrder = false;
        if (this.trafficCars != null) {
            if (eventCount > (this.trafficCars.length - this.activeTrafficCount)) {
                needOrder = true;
            }
        }
        int[] order = null;
        if (needOrder) {
        	order = GameCanvas.allocIndices(events.length / 4, needOrder);
        }
        for (n = 0; n < eventCount; n++) {
        	int idx;
        	if (needOrder) {
        		idx = order[n];
        	} else {
        		idx = n;
        	}
        	idx = idx * 4;
            hx = events[idx + 0];
            hy = events[idx + 1];
            tx = MiniMap.mulRatioX(hx);
            ty = MiniMap.mulRatioY(hy);
            events[idx + 3] = 0;
            onSight = false;
            if (((spawnFlags & 0x10) != 0) && (MiniMap.isVisible(tx, ty, 0xf))) {
                onSight = true;
            }
            if (onSight) {
                continue;
            }
            behindPlayer = false;
            if ((spawnFlags & 0x20) != 0) {
                tmp[0] = tx - px;
                tmp[1] = ty - py;
                FixedMath.normalize(tmp);
                if (FixedMath.dot(playerHeading, tmp) >= 0) {
                    behindPlayer = true;
                }
            } else {
                behindPlayer = true;
            }
            if (behindPlayer) {
            	int off = events[idx + 2];
                if (spawnCar(objectData[off + 2] & 0xFF, tx, ty, objectData[off + 3] & 0xFF, objectData[off + 4] & 0xFF, off)) {
                	events[idx + 3] =  1;
                }
            }
        }
    }

    private static void showPortraitBanner(int textId, int portrait) {
        int absValue = portrait;
        if (absValue < 0) {
            absValue = -absValue;
        }
        int bannerX = areaW >> 5;
        int bannerW = areaW - (bannerX << 1);
        int bannerY = baseY + (areaH >> 4);
        int duration = 2000;
        int portraitFrame = absValue - 1;
        if ((GameMenu.portraits != null) && (portrait != 0)) {
        	int portraitW = GameMenu.portraits.getWidth(portraitFrame) + 1;
            int textOffset = 0;
            int portraitX = 0;
            if (portrait < 0) {
                portraitX = bannerW - portraitW;
            } else {
                textOffset = portraitW;
            }
            GameCanvas.showTextBox(GameCanvas.getText(textId), bannerX, bannerY, bannerW, 1, textOffset, 0, bannerW - portraitW, duration);
            GameCanvas.setBoxPortrait(portraitFrame, portraitX, 0);
        } else {
            GameCanvas.showBanner(GameCanvas.getText(textId), viewMidX, baseY + (areaH >> 2), bannerWidth, 2000);
        }
    }

    public final void createPolice(GameMenu menu) {
    	if (menu.barPercents != null) {
            this.policeCars = new Walker[3];
            for (int i = 0; i < this.policeCars.length; i++) {
                this.policeCars[i] = new Walker(4);
            }
        }
        if (this.policeCars != null) {
            this.policeCars[0].loadFrame(menu.barPercents[0], menu.barPercents[1], 0);
            for (int i = 0; i < this.policeCars.length; i++) {
                if (i != 0) {
                    this.policeCars[i].copyFrame(this.policeCars[0], 0);
                }
                if (this.getLevelType() == 0) {
                    this.policeCars[i].finishLineMode = true;
                }
            }
            if (this.getLevelType() == 9) {
                int track = MiniMap.findTrack(getCurrent().cursor);
                dispatchPolice(true, 0, 40, MiniMap.pathPointX(track, 0), MiniMap.pathPointY(track, 0), 0);
            }
        }
    }

    public final void createTraffic(int count) {
        if (count <= 0) {
            return;
        }
        int cityIndex = 0;
        int[][] trafficTable = null;
        if ((mapByte & 128) == 0) {
            cityIndex = (mapByte & 0xF) - 1;
            trafficTable = interiorTrafficCars;
        } else {
            cityIndex = (mapByte & 0xF) - 1;
            trafficTable = isoTrafficCars;
        }
        int[] carPairs = trafficTable[cityIndex];
        this.trafficCars = new Walker[count];
        for (int i = 0; i < this.trafficCars.length; i++) {
            this.trafficCars[i] = new Walker(3);
            int pairCount = carPairs.length / 2;
            int index = i % pairCount;
            if (i < pairCount) {
                this.trafficCars[i].loadFrame(carPairs[index * 2], carPairs[(index * 2) + 1], -1);
            } else {
                this.trafficCars[i].copyFrame(this.trafficCars[index], -1);
            }
        }
    }

    public final void onCheatCode(int key) {
        if (key == 9464) {
            this.forceWin = true;
        }
        if (key == 3384) {
            this.forceLose = true;
        }
        if (key == 6272) {
            this.showViewPos = !this.showViewPos;
        }
        if (key == 2677) {
            heatLevel = 100;
        }
        if (key == 3739) {
            this.heatPaused = !this.heatPaused;
        }
        if ((key == 4278) && (this.playerCar != null)) {
            this.playerCar.invulnerable = !this.playerCar.invulnerable;
        }
        if (key == 6226) {
            MiniMap.locked = !MiniMap.locked;
        }
        if (key == 7226) {
            followNextCar(this.opponents);
        }
        if (key == 9999) {
            followNextCar(this.policeCars);
        }
        if (key == 7777) {
            followNextCar(this.trafficCars);
        }
    }

    /**
     * Recalculates the positions of the player car and the opponents.
     * Units are compared by lap count, then by path index, then by segment distance.
     */
    public final void rankRacers() {
        switch (this.getLevelType()) {
            case 2:
                int heroPath = this.playerCar.pathIndex;
                if (heroPath >= 0) {
                    this.playerCar.racePosition = 1;
                    for (int i = 0; i < this.opponents.length; i++) {
                        if (this.playerCar.lapCount >= this.opponents[i].lapCount) {
                            if (this.playerCar.lapCount != this.opponents[i].lapCount) {
                                continue;
                            }
                            int walkerPath = this.opponents[i].pathIndex;
                            if ((walkerPath >= 0) && (heroPath >= walkerPath) && ((walkerPath != heroPath) || (this.opponents[i].segmentDistance >= this.playerCar.segmentDistance))) {
                                continue;
                            }
                        }
                        this.playerCar.racePosition++;
                    }
                }
                for (int i = 0; i < this.opponents.length; i++) {
                    int walkerPath = this.opponents[i].pathIndex;
                    if (walkerPath >= 0) {
                        this.opponents[i].racePosition = 1;
                        if ((this.opponents[i].lapCount < this.playerCar.lapCount) || ((this.opponents[i].lapCount == this.playerCar.lapCount) && ((heroPath < 0) || (walkerPath < heroPath) || ((heroPath == walkerPath) && (this.playerCar.segmentDistance < this.opponents[i].segmentDistance))))) {
                            this.opponents[i].racePosition++;
                        }
                        for (int j = 0; j < this.opponents.length; j++) {
                            if (i == j) {
                                continue;
                            }
                            if (this.opponents[i].lapCount >= this.opponents[j].lapCount) {
                                if (this.opponents[i].lapCount != this.opponents[j].lapCount) {
                                    continue;
                                }
                                int otherPath = this.opponents[j].pathIndex;
                                if ((otherPath >= 0) && ((walkerPath >= otherPath) && ((otherPath != walkerPath) || (this.opponents[j].segmentDistance >= this.opponents[i].segmentDistance)))) {
                                    continue;
                                }
                            }
                            this.opponents[i].racePosition++;
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    private void followNextCar(Walker[] list) {
        int start = 0;
        if (list == null) {
            this.followedCar = null;
            return;
        }
        if (this.followedCar != null) {
            for (int i = 0; i < list.length; i++) {
                if (list[i] == this.followedCar) {
                    start = i + 1;
                }
            }
        }
        this.followedCar = null;
        for (int i = start; i < list.length; i++) {
            if (list[i].hasTarget()) {
                this.followedCar = list[i];
                break;
            }
        }
    }

    public final void recallPolice() {
        if (this.policeCars == null) {
            return;
        }
        for (int i = 0; i < this.policeCars.length; i++) {
            if (this.policeCars[i].hasTarget()) {
                this.policeCars[i].setRoute(-14, -1, 0, false);
                break;
            }
        }
    }

    public final void releaseCars() {
        this.playerCar = null;
        if (this.policeCars != null) {
            for (int i = 0; i < this.policeCars.length; i++) {
                this.policeCars[i] = null;
            }
            this.policeCars = null;
        }
        if (this.opponents != null) {
            this.opponents = null;
        }
        if (this.trafficCars != null) {
            for (int i = 0; i < this.trafficCars.length; i++) {
                this.trafficCars[i] = null;
            }
            this.trafficCars = null;
        }
        colliders = null;
    }

    /**
     * Leaves the current stage and hands control back to the canvas.
     * @param returnPressed if true the menu reopens at the main menu (0), else at the race result (command 545)
     */
    public final void leaveStage(boolean returnPressed) {
        if (gameMode == 1) {
            heatLevel = savedHeat;
        }
        GameCanvas.clearOverlays();
        GameCanvas.afterRaceScreen = returnPressed ? 0 : 545;
        boolean playHiscore = (this.getLevelType() == 1) || (this.getLevelType() == 0);
        if ((raceState == 12) && playHiscore) {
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
        this.forceWin = false;
        this.forceLose = false;
        this.policeCount = 0;
        this.policeLimit = 0;
        releaseCars();
        MiniMap.world.refreshSpriteFlags();
        GameMenu menu = getCurrent();
        createPlayerCar(menu);
        this.createPolice(menu);
        this.createOpponents(menu);
        if (gameMode == 2 || (gameMode == 3 && this.getLevelType() != 10)) {
            this.createTraffic(6);
        }
        GameCanvas.setFrameTiming(42, 1000);
        heatLevel = savedHeat;
        this.initLevel();
        if (raceState == 1) {
            tutorialStep = 1;
        }
        savedFrameTime = 42;
        savedTimeScale = 1000;
    }

    public static String getBriefingText() {
        int levelType = getLevelType();
        GameMenu level = getCurrent();
        switch (levelType) {
            case 2:
                return GameCanvas.getText(308);
            case 3:
                return GameCanvas.getText(303);
            case 4:
                return GameCanvas.getText(304);
            case 5:
                switch (level.rowsPerView) {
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
                        + (GameCanvas.formatTime(level.maxLabelWidth, true, true));
            case 9:
                return (GameCanvas.getText(302) + "\n")
                        + (GameCanvas.getText(53) + "\n")
                        + (GameCanvas.formatTime(level.maxLabelWidth, true, true));
            case 10:
                return (GameCanvas.getText(300) + "\n")
                        + (GameCanvas.getText(53) + "\n")
                        + (GameCanvas.formatTime(level.maxLabelWidth, true, true));
            case 11:
                return (GameCanvas.getText(54) + "\n")
                        + (GameCanvas.getText(53) + "\n")
                        + (GameCanvas.formatTime(level.maxLabelWidth, true, true));
            default:
                return null;
        }
    }

    public static int getStageTitleId() {
        int levelType = getLevelType();
        switch (gameMode) {
            case 1:
                return levelTable[quickRaceRow][4];
            case 2:
                if (levelType == 2) {
                    return levelTable[careerRow][4];
                }
                return getCityTitle();
            case 3:
                if (levelType == 10) {
                    return challengeTable[challengeRow][4];
                }
                return getChallengeCityTitle();
            default:
                break;
        }
        return -1;
    }

    public static int getKind() {
        if ((gameMode == 1) && ((quickRaceRow >= 0) && (quickRaceRow < levelTable.length))) {
            return levelTable[quickRaceRow][0];
        }
        if ((gameMode == 2) && ((careerRow >= 0) && (careerRow < levelTable.length))) {
            return levelTable[careerRow][0];
        }
        if ((gameMode == 3) && ((challengeRow >= 0) && (challengeRow < challengeTable.length))) {
            return challengeTable[challengeRow][0];
        }
        return -1;
    }

    public static int getMapByte() {
        if ((gameMode == 1) && (getKind() == 0)) {
            return levelTable[quickRaceRow][1];
        }
        if ((gameMode == 2) && (getKind() == 0)) {
            return levelTable[careerRow][1];
        }
        if ((gameMode == 3) && (getKind() == 0)) {
            return challengeTable[challengeRow][1];
        }
        return -1;
    }

    public static GameMenu getCurrent() {
        if ((gameMode == 1) && (getKind() == 0)) {
            return careerLevels[levelTable[quickRaceRow][3]];
        }
        if ((gameMode == 2) && (getKind() == 0)) {
            return careerLevels[levelTable[careerRow][3]];
        }
        if ((gameMode == 3) && (getKind() == 0)) {
            return challengeLevels[challengeTable[challengeRow][3]];
        }
        return null;
    }

    public static int getWinPortrait() {
        int[][] table = null;
        int index = 0;
        if (gameMode == 1) {
            table = levelTable;
            index = quickRaceRow;
        } else {
            table = levelTable;
            index = careerRow;
        }
        return table[index][5] & 0xF;
    }

    public static int getLosePortrait() {
        int[][] table = null;
        int index = 0;
        if (gameMode == 1) {
            table = levelTable;
            index = quickRaceRow;
        } else {
            table = levelTable;
            index = careerRow;
        }
        return (table[index][5] & 0xF0) >> 4;
    }

    
    public static final int[][] batonRougePursuitCars = {{2, 0}, {5, 4}, {1, 1}};
    public static final int[][] miamiPursuitCars = {{3, 2}, {2, 3}, {5, 0}};
    // opponent cars {sheet, palette} of the races careerLevels[10..12] and [20..22], and of the pursuits challengeLevels[3..5]
    public static final int[][] santaFeRaceCars = {{1, 2}, {3, 0}, {5, 2}};
    public static final int[][] batonRougeRaceCars = {{2, 1}, {0, 4}, {5, 3}};
    public static final int[][] santaFePursuitCars = {{0, 3}, {1, 4}, {3, 1}};
    // level steps, one row per step:
    //   {3, title text id, money needed for the main event, 0, 0, 0}           city (episode) marker
    //   {0, map byte, group (-1 main event, 0 job, 1/2 tier), careerLevels index, name text id, portrait flags}   level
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
    //   {0, map byte, kind (0 checkpoint run, 1 police escape, 2 hot lap, 3 pursuit), challengeLevels index, name text id, 0}
    public static final int[][] challengeTable = {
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
    
    public final boolean trySpawnPolice() {
      for (int index = MiniMap.pointCount(-2) - 1; index >= 0; --index) {
         int tileX = MiniMap.pathPointX(-2, index);
         int tileY = MiniMap.pathPointY(-2, index);
         if (!MiniMap.isVisible(tileX, tileY, 15)) {
            this.spawnCar(40, tileX, tileY, 0, 0, 0);
            return true;
         }
      }

      return false;
   }

    // Walks back over the directly preceding steps of kind 2/3 and returns the earliest of them.
    public static int findNthTierRaceStart(int n) {
        int nth = findNthTierRace(n);
        int start = -1;

        for(int row = nth - 1; row >= 0 && levelTable[row][0] == 2 && levelTable[row][1] == 3; --row) {
           start = row;
        }

        return start != -1?start:nth;
     }

    public static boolean isMainEventWon(int cityTitle) {
        int savedCursor = careerCityRow;
        seekCity(cityTitle);
        int row = careerCityRow + 1;
  
        boolean found = false;
  
        while(true) {
           if(row < levelTable.length) {
              if(levelTable[row][0] != 0 || levelTable[row][2] != -1 || !careerLevels[levelTable[row][3]].sendingMode) {
                 ++row;
                 continue;
              }
  
              found = true;
           }
  
           careerCityRow = savedCursor;
           return found;
        }
     }

    public static int getTierPercentDone(int tier) {
        if(tier <= getTierCount()) {
           int row = careerCityRow + 1;
           int done = 0;
           int total = 0;
   
           while(true) {
              if(row < levelTable.length) {
                 if(levelTable[row][0] == 0 && levelTable[row][2] == tier) {
                    ++total;
                    int entryIndex = levelTable[row][3];
                    if(careerLevels[entryIndex].sendingMode) {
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

    public static boolean placeOnPath(Racer racer, int entityId) {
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

    public static boolean isLastTierDone(int cityTitle) {
        boolean complete = false;
        int savedCursor = careerCityRow;
        seekCity(cityTitle);
        if(getTierPercentDone(getTierCount()) == 100) {
           complete = true;
        }
  
        careerCityRow = savedCursor;
        return complete;
     }

    private static int blinkAtMax(int count) {
        if(count == 3) {
           if(GameCanvas.getTime() % 333 * 2 >= 333) {
              count = 2;
           } else {
              count = 0;
           }
        }
  
        return count;
     }

    public static boolean removeCollider(Racer racer) {
        return colliders != null?colliders.removeElement(racer):false;
     }

    public static void addCollider(Racer racer) {
        if(colliders == null) {
           colliders = new Vector();
        }
  
        if(!colliders.contains(racer)) {
           colliders.addElement(racer);
        }
     }

    public static void initTables() {
        if (careerLevels == null) {
            careerLevels = new GameMenu[40];
            int[] rowKey = {2, -1};
            int[] highlightKey = {4, -1};
            careerLevels[0] = new GameMenu(0, 5, 99, 3);
            careerLevels[0].setPlayerCar(0, 0);
            careerLevels[0].addOpponent(rowKey, 1, 2);
            careerLevels[0].setFinishGoal(2, 0);
            careerLevels[0].setPolice(highlightKey, 0, 1, 2);
            careerLevels[1] = new GameMenu(0, 5, 99, 3);
            careerLevels[1].setPlayerCar(1, 1);
            careerLevels[1].setPolice(highlightKey, 0, 1, 2);
            careerLevels[2] = new GameMenu(0, 5, 99, 3);
            careerLevels[2].setPlayerCar(6, 1);
            careerLevels[2].setPolice(highlightKey, 3, 4, 5);
            careerLevels[3] = new GameMenu(0, 5, 99, 3);
            careerLevels[3].setPlayerCar(3, 3);
            careerLevels[3].setPolice(highlightKey, 6, 7, 8);
            careerLevels[4] = new GameMenu(1, 3, 99, 3);
            careerLevels[4].setPlayerCar(4, 2);
            careerLevels[4].addOpponent(takedownCar, 0, 160);
            careerLevels[4].visibleCount = 20;
            GameMenu.setDefaultPolice(highlightKey, 12, 13);
            careerLevels[5] = new GameMenu(2, 3, 99, 1);
            careerLevels[5].addOpponent(losAngelesRaceCars[0], 1, 101);
            careerLevels[5].addOpponent(losAngelesRaceCars[1], 2, 102);
            careerLevels[5].addOpponent(losAngelesRaceCars[2], 3, 103);
            careerLevels[5].setLapRace(100, 3, 200);
            careerLevels[6] = new GameMenu(2, 5, 99, 1);
            careerLevels[6].addOpponent(losAngelesRaceCars[0], 1, 101);
            careerLevels[6].addOpponent(losAngelesRaceCars[1], 2, 102);
            careerLevels[6].addOpponent(losAngelesRaceCars[2], 3, 103);
            careerLevels[6].setLapRace(100, 3, 250);
            careerLevels[7] = new GameMenu(6, 97, 121, 1);
            careerLevels[7].setFinishGoal(120, 0);
            careerLevels[7].addOpponent(missionCars[0], 13, 122);
            careerLevels[7].addOpponent(missionCars[0], 14, 123);
            careerLevels[8] = new GameMenu(5, 97, 126, 2);
            careerLevels[8].setCheckpoints(2, 125, 90000, 0);
            careerLevels[9] = new GameMenu(3, 97, 130, 2);
            careerLevels[9].addOpponent(missionCars[1], 15, 132);
            careerLevels[9].setTakedownGoal(1, 6, 120000, 175);
            GameMenu.setDefaultPolice(highlightKey, 14, 15);
            careerLevels[10] = new GameMenu(2, 3, 99, 1);
            careerLevels[10].addOpponent(santaFeRaceCars[0], 4, 101);
            careerLevels[10].addOpponent(santaFeRaceCars[1], 5, 102);
            careerLevels[10].addOpponent(santaFeRaceCars[2], 6, 103);
            careerLevels[10].setLapRace(100, 3, 1000);
            careerLevels[11] = new GameMenu(2, 5, 99, 1);
            careerLevels[11].addOpponent(santaFeRaceCars[0], 4, 101);
            careerLevels[11].addOpponent(santaFeRaceCars[1], 5, 102);
            careerLevels[11].addOpponent(santaFeRaceCars[2], 6, 103);
            careerLevels[11].setLapRace(100, 3, 1200);
            careerLevels[12] = new GameMenu(2, 9, 99, 1);
            careerLevels[12].addOpponent(santaFeRaceCars[0], 4, 101);
            careerLevels[12].addOpponent(santaFeRaceCars[1], 5, 102);
            careerLevels[12].addOpponent(santaFeRaceCars[2], 6, 103);
            careerLevels[12].setLapRace(100, 3, 1300);
            careerLevels[13] = new GameMenu(5, 97, 126, 2);
            careerLevels[13].setCheckpoints(1, 125, 31000, 0);
            careerLevels[14] = new GameMenu(6, 97, 121, 2);
            careerLevels[14].setFinishGoal(120, 0);
            careerLevels[14].addOpponent(missionCars[2], 16, 122);
            careerLevels[15] = new GameMenu(4, 97, 135, 2);
            careerLevels[15].addOpponent(missionCars[2], 17, 136);
            careerLevels[15].setSurviveGoal(1, -1, 80000, 1000);
            careerLevels[16] = new GameMenu(5, 161, 126, 2);
            careerLevels[16].setCheckpoints(1, 125, 30000, 0);
            careerLevels[17] = new GameMenu(6, 161, 121, 2);
            careerLevels[17].setFinishGoal(120, 0);
            careerLevels[17].addOpponent(missionCars[3], 18, 122);
            careerLevels[17].addOpponent(missionCars[3], 18, 123);
            careerLevels[18] = new GameMenu(3, 161, 130, 2);
            careerLevels[18].addOpponent(missionCars[3], 19, 132);
            careerLevels[18].setTakedownGoal(1, 9, 85000, 0);
            careerLevels[18].setPlayerCar(6, 7);
            careerLevels[19] = new GameMenu(5, 161, 133, 2);
            careerLevels[19].setCheckpoints(1, 134, 30000, 1200);
            careerLevels[19].setPlayerCar(6, 7);
            GameMenu.setDefaultPolice(highlightKey, 16, 17);
            careerLevels[20] = new GameMenu(2, 3, 99, 1);
            careerLevels[20].setPlayerCar(2, 2);
            careerLevels[20].addOpponent(batonRougeRaceCars[0], 7, 101);
            careerLevels[20].addOpponent(batonRougeRaceCars[1], 8, 102);
            careerLevels[20].addOpponent(batonRougeRaceCars[2], 9, 103);
            careerLevels[20].setLapRace(100, 3, 5000);
            careerLevels[21] = new GameMenu(2, 5, 99, 1);
            careerLevels[21].addOpponent(batonRougeRaceCars[0], 7, 101);
            careerLevels[21].addOpponent(batonRougeRaceCars[1], 8, 102);
            careerLevels[21].addOpponent(batonRougeRaceCars[2], 9, 103);
            careerLevels[21].setLapRace(100, 3, 5200);
            careerLevels[22] = new GameMenu(2, 9, 99, 1);
            careerLevels[22].addOpponent(batonRougeRaceCars[0], 7, 101);
            careerLevels[22].addOpponent(batonRougeRaceCars[1], 8, 102);
            careerLevels[22].addOpponent(batonRougeRaceCars[2], 9, 103);
            careerLevels[22].setLapRace(100, 3, 5300);
            careerLevels[23] = new GameMenu(5, 97, 126, 2);
            careerLevels[23].setPlayerCar(2, 2);
            careerLevels[23].setCheckpoints(1, 125, 28000, 0);
            careerLevels[24] = new GameMenu(4, 97, 135, 2);
            careerLevels[24].addOpponent(missionCars[3], 20, 136);
            careerLevels[24].setSurviveGoal(1, -1, 120000, 0);
            careerLevels[25] = new GameMenu(6, 97, 121, 2);
            careerLevels[25].setFinishGoal(120, 4500);
            careerLevels[25].addOpponent(missionCars[3], 21, 122);
            careerLevels[25].addOpponent(missionCars[3], 21, 123);
            careerLevels[25].addOpponent(missionCars[3], 21, 124);
            careerLevels[26] = new GameMenu(5, 161, 126, 2);
            careerLevels[26].setCheckpoints(1, 125, 30000, 0);
            careerLevels[27] = new GameMenu(4, 161, 135, 2);
            careerLevels[27].addOpponent(missionCars[5], 22, 136);
            careerLevels[27].setSurviveGoal(1, -1, 90000, 0);
            careerLevels[28] = new GameMenu(3, 161, 130, 2);
            careerLevels[28].addOpponent(missionCars[5], 23, 132);
            careerLevels[28].setTakedownGoal(1, 11, 140000, 0);
            careerLevels[28].setPlayerCar(6, 7);
            careerLevels[29] = new GameMenu(5, 161, 133, 2);
            careerLevels[29].setCheckpoints(1, 134, 28000, 0);
            careerLevels[30] = new GameMenu(3, 161, 137, 2);
            careerLevels[30].addOpponent(missionCars[5], 24, 139);
            careerLevels[30].setTakedownGoal(1, 11, 130000, 5500);
            GameMenu.setDefaultPolice(highlightKey, 18, 19);
            careerLevels[31] = new GameMenu(2, 3, 99, 1);
            careerLevels[31].setPlayerCar(3, 3);
            careerLevels[31].addOpponent(miamiRaceCars[0], 10, 101);
            careerLevels[31].addOpponent(miamiRaceCars[1], 11, 102);
            careerLevels[31].addOpponent(miamiRaceCars[2], 12, 103);
            careerLevels[31].setLapRace(100, 3, 6000);
            careerLevels[32] = new GameMenu(2, 5, 99, 1);
            careerLevels[32].addOpponent(miamiRaceCars[0], 10, 101);
            careerLevels[32].addOpponent(miamiRaceCars[1], 11, 102);
            careerLevels[32].addOpponent(miamiRaceCars[2], 12, 103);
            careerLevels[32].setLapRace(100, 3, 6000);
            careerLevels[33] = new GameMenu(2, 9, 99, 1);
            careerLevels[33].addOpponent(miamiRaceCars[0], 10, 101);
            careerLevels[33].addOpponent(miamiRaceCars[1], 11, 102);
            careerLevels[33].addOpponent(miamiRaceCars[2], 12, 103);
            careerLevels[33].setLapRace(100, 3, 6000);
            careerLevels[34] = new GameMenu(2, 17, 99, 1);
            careerLevels[34].addOpponent(miamiRaceCars[0], 10, 101);
            careerLevels[34].addOpponent(miamiRaceCars[1], 11, 102);
            careerLevels[34].addOpponent(miamiRaceCars[2], 12, 103);
            careerLevels[34].setLapRace(100, 3, 6000);
            careerLevels[35] = new GameMenu(5, 97, 126, 2);
            careerLevels[35].setPlayerCar(3, 3);
            careerLevels[35].setCheckpoints(1, 125, 30000, 0);
            careerLevels[36] = new GameMenu(3, 97, 130, 2);
            careerLevels[36].addOpponent(missionCars[1], 25, 132);
            careerLevels[36].setTakedownGoal(1, 13, 180000, 0);
            careerLevels[37] = new GameMenu(4, 97, 135, 2);
            careerLevels[37].addOpponent(missionCars[6], 26, 136);
            careerLevels[37].setSurviveGoal(1, -1, 90000, 0);
            careerLevels[38] = new GameMenu(5, 97, 133, 2);
            careerLevels[38].setCheckpoints(1, 134, 35000, 0);
            careerLevels[39] = new GameMenu(6, 97, 121, 2);
            careerLevels[39].setFinishGoal(120, 90000);
            careerLevels[39].addOpponent(missionCars[1], 27, 122);
            careerLevels[39].addOpponent(missionCars[6], 28, 123);
            careerLevels[39].addOpponent(missionCars[7], 29, 124);
        }

        if (challengeLevels == null) {
            challengeLevels = new GameMenu[32];
            int[] highlightKey = {4, -1};
            challengeLevels[0] = new GameMenu(11, 3, 99, 3);
            challengeLevels[0].setPlayerCar(4, 2);
            challengeLevels[0].addOpponent(losAngelesPursuitCars[0], 33, 160);
            challengeLevels[0].visibleCount = 6;
            challengeLevels[1] = new GameMenu(11, 3, 99, 3);
            challengeLevels[1].setPlayerCar(4, 2);
            challengeLevels[1].addOpponent(losAngelesPursuitCars[0], 33, 160);
            challengeLevels[1].addOpponent(losAngelesPursuitCars[1], 34, 161);
            challengeLevels[1].visibleCount = 6;
            challengeLevels[2] = new GameMenu(11, 3, 99, 3);
            challengeLevels[2].setPlayerCar(4, 2);
            challengeLevels[2].addOpponent(losAngelesPursuitCars[0], 33, 160);
            challengeLevels[2].addOpponent(losAngelesPursuitCars[1], 34, 161);
            challengeLevels[2].addOpponent(losAngelesPursuitCars[2], 35, 162);
            challengeLevels[2].visibleCount = 6;
            challengeLevels[3] = new GameMenu(11, 3, 99, 3);
            challengeLevels[3].setPlayerCar(4, 2);
            challengeLevels[3].addOpponent(santaFePursuitCars[0], 36, 160);
            challengeLevels[3].visibleCount = 10;
            challengeLevels[4] = new GameMenu(11, 3, 99, 3);
            challengeLevels[4].setPlayerCar(4, 2);
            challengeLevels[4].addOpponent(santaFePursuitCars[0], 36, 160);
            challengeLevels[4].addOpponent(santaFePursuitCars[1], 37, 161);
            challengeLevels[4].visibleCount = 10;
            challengeLevels[5] = new GameMenu(11, 3, 99, 3);
            challengeLevels[5].setPlayerCar(4, 2);
            challengeLevels[5].addOpponent(santaFePursuitCars[0], 36, 160);
            challengeLevels[5].addOpponent(santaFePursuitCars[1], 37, 161);
            challengeLevels[5].addOpponent(santaFePursuitCars[2], 38, 162);
            challengeLevels[5].visibleCount = 10;
            challengeLevels[6] = new GameMenu(11, 3, 99, 3);
            challengeLevels[6].setPlayerCar(4, 2);
            challengeLevels[6].addOpponent(batonRougePursuitCars[0], 39, 160);
            challengeLevels[6].visibleCount = 15;
            challengeLevels[7] = new GameMenu(11, 3, 99, 3);
            challengeLevels[7].setPlayerCar(4, 2);
            challengeLevels[7].addOpponent(batonRougePursuitCars[0], 39, 160);
            challengeLevels[7].addOpponent(batonRougePursuitCars[1], 40, 161);
            challengeLevels[7].visibleCount = 15;
            challengeLevels[8] = new GameMenu(11, 3, 99, 3);
            challengeLevels[8].setPlayerCar(4, 2);
            challengeLevels[8].addOpponent(batonRougePursuitCars[0], 39, 160);
            challengeLevels[8].addOpponent(batonRougePursuitCars[1], 40, 161);
            challengeLevels[8].addOpponent(batonRougePursuitCars[2], 41, 162);
            challengeLevels[8].visibleCount = 15;
            challengeLevels[9] = new GameMenu(11, 3, 99, 3);
            challengeLevels[9].setPlayerCar(4, 2);
            challengeLevels[9].addOpponent(miamiPursuitCars[0], 42, 160);
            challengeLevels[9].visibleCount = 15;
            challengeLevels[10] = new GameMenu(11, 3, 99, 3);
            challengeLevels[10].setPlayerCar(4, 2);
            challengeLevels[10].addOpponent(miamiPursuitCars[0], 42, 160);
            challengeLevels[10].addOpponent(miamiPursuitCars[1], 43, 161);
            challengeLevels[10].visibleCount = 15;
            challengeLevels[11] = new GameMenu(11, 3, 99, 3);
            challengeLevels[11].setPlayerCar(4, 2);
            challengeLevels[11].addOpponent(miamiPursuitCars[0], 42, 160);
            challengeLevels[11].addOpponent(miamiPursuitCars[1], 43, 161);
            challengeLevels[11].addOpponent(miamiPursuitCars[2], 44, 162);
            challengeLevels[11].visibleCount = 15;
            GameMenu.setDefaultPolice(highlightKey, 20, -1);
            challengeLevels[12] = new GameMenu(8, 161, 155, 0);
            challengeLevels[12].viewBottom = 156;
            challengeLevels[13] = new GameMenu(9, 161, 151, 3);
            challengeLevels[13].setPoliceStart(152);
            challengeLevels[14] = new GameMenu(10, 3, 101, 0);
            challengeLevels[14].viewBottom = 100;
            challengeLevels[15] = new GameMenu(10, 5, 101, 0);
            challengeLevels[15].viewBottom = 100;
            GameMenu.setDefaultPolice(highlightKey, 21, -1);
            challengeLevels[16] = new GameMenu(8, 161, 155, 0);
            challengeLevels[16].viewBottom = 156;
            challengeLevels[17] = new GameMenu(9, 161, 151, 3);
            challengeLevels[17].setPoliceStart(152);
            challengeLevels[18] = new GameMenu(10, 3, 101, 0);
            challengeLevels[18].viewBottom = 100;
            challengeLevels[19] = new GameMenu(10, 5, 101, 0);
            challengeLevels[19].viewBottom = 100;
            challengeLevels[20] = new GameMenu(10, 5, 101, 0);
            challengeLevels[20].viewBottom = 100;
            GameMenu.setDefaultPolice(highlightKey, 22, -1);
            challengeLevels[21] = new GameMenu(8, 161, 155, 0);
            challengeLevels[21].viewBottom = 156;
            challengeLevels[22] = new GameMenu(9, 161, 151, 3);
            challengeLevels[22].setPoliceStart(152);
            challengeLevels[23] = new GameMenu(10, 3, 101, 0);
            challengeLevels[23].viewBottom = 100;
            challengeLevels[24] = new GameMenu(10, 5, 101, 0);
            challengeLevels[24].viewBottom = 100;
            challengeLevels[25] = new GameMenu(10, 5, 101, 0);
            challengeLevels[25].viewBottom = 100;
            GameMenu.setDefaultPolice(highlightKey, 23, -1);
            challengeLevels[26] = new GameMenu(8, 161, 155, 0);
            challengeLevels[26].viewBottom = 156;
            challengeLevels[27] = new GameMenu(9, 161, 151, 3);
            challengeLevels[27].setPoliceStart(152);
            challengeLevels[28] = new GameMenu(10, 3, 101, 0);
            challengeLevels[28].viewBottom = 100;
            challengeLevels[29] = new GameMenu(10, 5, 101, 0);
            challengeLevels[29].viewBottom = 100;
            challengeLevels[30] = new GameMenu(10, 5, 101, 0);
            challengeLevels[30].viewBottom = 100;
            challengeLevels[31] = new GameMenu(10, 5, 101, 0);
            challengeLevels[31].viewBottom = 100;
        }
    }
    
    public static void unlockAllLevels() {
        if(careerRow == 0) {
           seekNextCity(false);
        }
  
        int row;
        for(row = 0; row < levelTable.length; ++row) {
           if(levelTable[row][0] == 0) {
              careerLevels[levelTable[row][3]].sendingMode = true;
           } else if(levelTable[row][0] == 3) {
              cash = levelTable[row][2];
           }
        }
  
        for(row = 0; row < challengeTable.length; ++row) {
           if(challengeTable[row][0] == 0) {
              challengeLevels[challengeTable[row][3]].sendingMode = true;
           }
        }
  
     }

    public static void unlockAllCars() {
        for(int index = 0; index < GameMenu.unlockedCars.length; ++index) {
           GameMenu.unlockedCars[index] = true;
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

    public static void showHint(int textId, int portrait) {
        showPortraitBanner(textId, portrait);
        GameCanvas.setFrozen(true);
        GameCanvas.setFrameTiming(34, 1000);
        GameCanvas.setClockRunning(false);
     }

    public BattleScreen(int newGameMode, int newMapByte) {
        this();
        this.savedFrameTime = 42;
        this.savedTimeScale = 1000;
        stageCarPreset = -1;
        gameMode = newGameMode;
        mapByte = newMapByte;
        new MiniMap();
     }

    public final void saveTiming() {
        this.savedFrameTime = GameCanvas.framePeriod;
        this.savedTimeScale = GameCanvas.timeScale;
     }

    public final void restoreTiming() {
        GameCanvas.setFrameTiming(this.savedFrameTime, this.savedTimeScale);
        GameCanvas.resetClock();
     }

    private void restoreHeat() {
        heatLevel = this.savedHeat;
     }

    public static void setTier(int tier) {
        currentTier = tier;
     }

    public BattleScreen(boolean unused) {}

    public BattleScreen() {
        this(false);
        this.lastSpawnX = -1;
        this.lastSpawnY = -1;
        this.policeEntryX = -1;
        this.policeEntryY = -1;
     }

    public final boolean reset() {
        this.dashSprite = null;
        MiniMap.reset();
        this.releaseCars();
        GameCanvas.releaseAllSlots();
        System.gc();
        return true;
     }

    public static boolean isChallengeCityOpen() {
        int savedCursor = careerCityRow;
        seekCity(getChallengeCityTitle());
        boolean complete = isCityOpen();
        careerCityRow = savedCursor;
        return complete;
     }

    public static int getCityTitle() {
        return levelTable[careerCityRow][1];
     }

    public static int getCityMoneyNeeded() {
        return levelTable[careerCityRow][2];
     }

    public static int getChallengeCityTitle() {
        return challengeTable[challengeCityRow][1];
     }

    public static int getNextIndex() {
        return getLosePortrait();
     }

    public static int getDefaultTimeScale() {
        return 1000;
     }

    public static void restartClock() {
        startTime = GameCanvas.getTime();
     }

    public static void addCash() {
        cash += 1000;
     }
    
}
