package unnamed;

public final class BattleScreen {

    public static int areaW;
    public static int areaH;
    public static int centerX;
    public static int centerY;
    public static int baseX;
    public static int baseY;
    public static int indexOffset;
    public static int bufferSize;
    public static int flagBits;
    public static int countdown;
    public static int currentIndex2;
    public static boolean paused2;
    public static int flags2;
    public static int counterValue;
    public static int savedX;
    public static int currentIndex3;
    public static int cursor;
    public static int currentLevel;
    public static int moveState;
    public static GameMenu[] entries3;
    public static boolean ready;
    public static boolean dirty;
    public static boolean exitRequested;
    public static int limitTime;
    public static int anchorIndex;
    public static GameMenu[] unitEntries;
    public static int elapsedTime;
    public static int lastIndex;
    public static int pendingValue;
    public static int storedValue;
    public SpriteSheet backgroundSprite;
    public int lastCount;
    public Actor camera;
    public boolean active;
    public Walker[] blocks;
    public Walker[] pickups;
    public int adjustX;
    public int cachedC;
    public int anchorX;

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
        return ao[currentIndex3][0] == 2 ? ao[currentIndex3][3] & 0xF : -1;
    }

    public static int getHighNibble() {
        return ao[currentIndex3][0] == 2 ? (ao[currentIndex3][3] & 0xF0) >> 4 : -1;
    }

    public static int getFirstArg() {
        return ao[currentIndex3][0] == 2 ? ao[currentIndex3][1] : -1;
    }

    public static int getSecondArg() {
        return ao[currentIndex3][0] == 2 ? ao[currentIndex3][2] : -1;
    }

    public static int nextSameIndex() {
        return currentIndex3 != ao.length - 1 && ao[currentIndex3 + 1][0] == 2 && (ao[currentIndex3 + 1][1] == 2 || ao[currentIndex3 + 1][1] == 4 || ao[currentIndex3 + 1][1] == 6) ? currentIndex3 + 1 : -1;
    }

    public static int nextJumpIndex() {
        int start = firstStartIndex(1),
                first = BattleScreen.findNthSameLevel(countSameLevel()),
                last = -1;
        for (int i = first + 1; i < ao.length && ao[i][0] == 2 && ao[i][1] == 4; i++) {
            last = i;
        }
        if (last == -1) {
            last = first;
        }
        if (currentIndex3 == ao.length - 1 || currentIndex3 == last) {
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
                    if (!entries3[ao[index][3]].solved) {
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
                if (i < ao.length) {
                    if (ao[i][0] == 0 && ao[i][2] == -1) {
                        if (!entries3[ao[i][3]].solved) {
                            // step back over the kind 1 / kind 5 entries directly before it
                            for (int j = i - 1; j >= 0 && ao[j][0] == 2 && (ao[j][1] == 1 || ao[j][1] == 5); j--) {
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
                    if (ao[i][0] != 3) {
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
        for (int i = 0; i < ao.length; i++) {
            switch (ao[i][0]) {
                case 0:
                    if (ao[i][2] != -1) {
                        break;
                    }
                    if (!entries3[ao[i][3]].solved) {
                        i = ao.length;
                        break;
                    }
                    mark = i;
                    break;
                default:
            }
        }
        int start_index = -1;
        for (int i = mark; i < ao.length; i++) {
            switch (ao[i][0]) {
                case 3:
                    start_index = i;
                    i = ao.length;
                    break;
                default:
            }
        }
        if (start_index == -1) {
            // no marker after it, fall back to the last marker before it
            for (int i = mark; i >= 0; i--) {
                if (ao[i][0] == 3) {
                    start_index = i;
                    break;
                }
            }
        }
        int start = start_index + 1, last = start;
        int i = start;
        while (i < ao.length) {
            switch (ao[i][0]) {
                case 0:
                    if (ao[i][2] != 0) {
                        i = ao.length;
                    } else {
                        last = i;
                        i++;
                    }
                    break;
                default:
                    i = ao.length;
            }
        }
        if (lastIndex + 1 > start && lastIndex + 1 <= last) {
            return lastIndex + 1;
        }
        return start;
    }

    public static int getPercentDone() {
        int solved = 0, getpa = 0, i = cursor + 1;
        while (i < ao.length) {
            switch (ao[i][0]) {
                case 0:
                    if (ao[i][2] != 0) {
                        i++;
                        break;
                    }
                    getpa++;
                    if (entries3[ao[i][3]].solved) {
                        solved++;
                    }
                    i++;
                    break;
                case 3:
                    i = ao.length;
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
        while (i < ao.length) {
            switch (ao[i][0]) {
                case 0:
                    if (ao[i][2] == 0 && !entries3[ao[i][3]].solved) {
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
        while (i < ao.length) {
            switch (ao[i][0]) {
                case 0:
                    if (ao[i][2] >= 1) {
                        count = ao[i][2];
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
        while (i < ao.length) {
            switch (ao[i][0]) {
                case 0:
                    if (ao[i][2] == currentLevel) {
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
        while (i < ao.length) {
            switch (ao[i][0]) {
                case 0:
                    if (ao[i][2] != 0) {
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
        while (i < ax.length) {
            switch (ax[i][0]) {
                case 0:
                    if (ax[i][2] == 2) {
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
        while (i < ax.length) {
            switch (ax[i][0]) {
                case 3:
                    anchorIndex = i;
                    return true;
                default:
                    i++;
            }
        }
        i = 0;
        while (i < ax.length) {
            switch (ax[i][0]) {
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
            switch (ax[i][0]) {
                case 3:
                    anchorIndex = i;
                    return true;
                default:
                    i--;
            }
        }
        for (i = ax.length - 1; i >= 0; i--) {
            switch (ax[i][0]) {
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
            switch (ao[i][0]) {
                case 3:
                    cursor = i;
                    return true;
                default:
                    i--;
            }
        }
        if (wrap) {
            for (i = ao.length - 1; i >= 0; i--) {
                switch (ao[i][0]) {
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
        while (i < ao.length) {
            switch (ao[i][0]) {
                case 3:
                    cursor = i;
                    return true;
                default:
                    i++;
            }
        }
        if (wrap) {
            for (i = 0; i < ao.length; i++) {
                switch (ao[i][0]) {
                    case 3:
                        cursor = i;
                        return true;
                }
            }
        }
        return false;
    }

    private static boolean seekMarkerOfType(int type) {
        for (int i = 0; i < ao.length; i++) {
            if (ao[i][0] == 3 && ao[i][1] == type) {
                cursor = i;
                return true;
            }
        }
        return false;
    }

    public static int findNthSameLevel(int n) {
        int count = 0;
        int i = cursor + 1;
        while (i < ao.length) {
            switch (ao[i][0]) {
                case 0:
                    if (ao[i][2] == currentLevel) {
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
        while (i < ao.length) {
            switch (ao[i][0]) {
                case 0:
                    if (ao[i][2] != 0) {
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
        while (i < ao.length) {
            switch (ao[i][0]) {
                case 0:
                    if (ao[i][2] != 0) {
                        i++;
                        break;
                    }
                    count++;
                    if (count == n) {
                        return ao[i][4];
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
        while (i < ax.length) {
            switch (ax[i][0]) {
                case 0:
                    if (ax[i][2] == 2) {
                        count++;
                        if (count == n) {
                            return ax[i][4];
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
        while (i < ax.length) {
            switch (ax[i][0]) {
                case 0:
                    if (ax[i][2] != subcat) {
                        i++;
                        break;
                    }
                    count++;
                    if (count == n) {
                        return unitEntries[ax[i][3]].rewardValue;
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
        while (i < ax.length) {
            switch (ax[i][0]) {
                case 0:
                    if (ax[i][2] != subcat) {
                        i++;
                        break;
                    }
                    count++;
                    if (count != n) {
                        i++;
                        break;
                    }
                    return unitEntries[ax[i][3]].solved;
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
        while (i < ax.length) {
            switch (ax[i][0]) {
                case 0:
                    if (ax[i][2] != subcat) {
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
        while (i < ao.length) {
            switch (ao[i][0]) {
                case 0:
                    if (ao[i][2] == -1) {
                        if (skipCount <= 0) {
                            if (!forward) {
                                int j = i - 1;
                                while (j >= 0 && ao[j][0] == 2) {
                                    switch (ao[j][1]) {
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
                                && !Collision.isBlocked(cachedC, anchorX, 15)) {
                            e.placeAt(cachedC, anchorX, dx, dy);
                            cachedC = 0;
                            anchorX = 0;
                        }
                    }
                    pickups[i].update(alt);
                    adjustX++;
                } else if (pickups[i].flagged
                        && hasPendingTarget()) {
                    pickups[i].flagged = false;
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

}
