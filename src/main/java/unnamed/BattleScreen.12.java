package unnamed;

import java.util.Vector;

/**
 * Gameplay state of a stage: the camera unit, the unit lists and the
 * lookups into the level tables.
 */
public final class BattleScreen
{
    /* gameplay state owned by this screen */
    public static int currentIndex;
    public static boolean finished;
    public int attackTimer;
    public int animStep;
    public boolean hasFocus;
    public int lastCount;
    public int lastHeight;
    public static int startTime;
    public static int flags;
    public static int flagBits;
    public static int mode;
    public static int bufferSize;
    public static int countdown;
    public static int flags2;
    public static int gameMode;
    public static int currentIndex3;
    public int endIndex;
    public static int cursor;
    public static int counterValue;
    public static GameMenu[] entries3;
    public static boolean dirty;
    public static boolean ready;
    public static int moveState;
    public static GameMenu[] unitTypes;
    public static int savedX;
    public static int lastIndex;
    /* live entities of the current stage */
    public RewardCounter camera;
    public int cachedC;
    public int anchorX;
    private boolean paused;
    public int baseSpeed;
    public boolean retryRequested;
    public int ammo;
    public int healthValue;
    public static Vector listeners;
    public Walker[] blocks;
    public int adjustX;
    public boolean attackRequested;
    public Walker[] effects;
    public Walker[] pickups;
    public Racer inventory;
    /* layout of the gauge drawn by drawGauge */
    public static int areaW;
    public static int areaH;
    public static int baseY;
    public static int baseX;
    public static int iconSize;

    public final void loadUnits(GameMenu menu) {
        // first pass: count the routes the world still knows
        int count = 0;
        for (int i = 0; i < menu.numRoutes; i++) {
            if (MiniMap.world.findEntityOffset(menu.routes[i]) == -1) {
                menu.routes[i] = -1;
            } else {
                count++;
            }
        }
        this.blocks = new Walker[count];
        if (count != 0) {
            int index = 0;
            for (int i = 0; i < menu.numRoutes; i++) {
                if (menu.routes[i] != -1) {
                    if (menu.unitKind == 2) {
                        this.blocks[index] = new Walker(2);
                    } else {
                        this.blocks[index] = new Walker(5);
                    }
                    this.blocks[index].setStart(menu.spawnPoints[i][0], menu.spawnPoints[i][1], menu.spawnDirections[i]);
                    registerWalker(this.blocks[index]);
                    this.assignTarget(this.blocks[index], menu.routes[i]);
                    switch (getCurrentValue()) {
                        case 0:
                            this.blocks[index].setRoute(-1, menu.routes[i], 0, false);
                            this.blocks[index].cornerOffsetX(1);
                            this.blocks[index].finishMode = true;
                            break;
                        case 1:
                        case 11:
                            this.blocks[index].setRoute(-1, menu.routes[i], 0, false);
                            this.blocks[index].cornerOffsetX(0);
                            this.blocks[index].showHealth = true;
                            this.blocks[index].maxHealth = menu.unitHealth;
                            this.blocks[index].eliminated = true;
                            break;
                        case 2:
                            this.blocks[index].setRoute(-1, menu.routes[i], 0, false);
                            this.blocks[index].cornerOffsetX(1);
                            this.blocks[index].followsPlayer = true;
                            this.blocks[index].maxPathIndex = getCurrent().focusSlot;
                            break;
                        case 3:
                            this.blocks[index].setRoute(-1, menu.routes[i], 0, false);
                            if (menu.laneMode == 2) {
                                this.blocks[index].cornerOffsetX(0);
                            } else if (menu.laneMode == 1) {
                                this.blocks[index].cornerOffsetX(1);
                            }
                            this.blocks[index].showHealth = true;
                            this.blocks[index].maxHealth = menu.unitHealth;
                            break;
                        case 4:
                            this.blocks[index].setRoute(-11, -1, 0, true);
                            this.blocks[index].cornerOffsetX(3);
                            break;
                        case 5:
                            this.blocks[index].trackCheck = true;
                            break;
                        case 6:
                            this.blocks[index].setRoute(-1, menu.routes[i], 0, false);
                            this.blocks[index].cornerOffsetX(1);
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
        int speed = menu.defaultSpeed;
        switch (entityRoute) {
            case -12:
                speed = menu.secondSpeed;
                break;
            case -13:
                speed = menu.thirdSpeed;
                break;
        }
        walker.setSpeed(speed);
        walker.setRoute(entityRoute, entityTarget, 0, routeFlag);
        walker.cornerOffsetX(3);
        registerWalker(walker);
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
                this.effects[trackIdx].unitCount = unit;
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
                        this.effects[trackIdx].x = x;
                        this.effects[trackIdx].y = this.effects[trackIdx].getCenterY() + (modifier * 3 * 64 * 1024);
                    }
                }
                this.effects[trackIdx].setRoute(route, targetIdx, param, false);
                if (route != -1) {
                    this.effects[trackIdx].cornerOffsetX(3);
                }
                registerWalker(this.effects[trackIdx]);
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
                	int worldTargetX = MiniMap.pixelToLocalX(this.effects[i].getCenterX());
                	int worldTargetY = MiniMap.pixelToLocalY(this.effects[i].getCenterY());
                    okToRemove = world.isOutOfView(worldTargetX, worldTargetY);
                    if (((this.flags & 0x40) != 0) && (!(this.effects[i].isApproaching(racer))) && (!(this.effects[i].isOnScreen()))) {
                        okToRemove = true;
                    }
                    if (okToRemove) {
                        world.setSpriteFlag(this.effects[i].unitCount, false);
                        this.effects[i].setRoute(-1, -1, 0, false);
                        removeWalker(this.effects[i]);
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

        player = GameCanvas.battle.camera;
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
            GameCanvas.drawBar(GameCanvas.getString(slot), xLeft, yBar, endX, 1, w, 0, endX - headW, xBar);
            GameCanvas.drawBarValue(headPic, w2, 0);
        } else {
            GameCanvas.drawLabel(GameCanvas.getString(slot), baseX, baseY + (areaH >> 2), iconSize, 2000);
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
            this.pickups[0].setStart(menu.barPercents[0], menu.barPercents[1], 0);
            for (int i = 0; i < this.pickups.length; i++) {
                if (i != 0) {
                    this.pickups[i].setFollow(this.pickups[0], 0);
                }
                if (this.getCurrentValue() == 0) {
                    this.pickups[i].eliminated = true;
                }
            }
            if (this.getCurrentValue() == 9) {
                int track = MiniMap.findTrack(getCurrent().cursor);
                queueMove(true, 0, 40, MiniMap.tilePixelX(track, 0), MiniMap.tilePixelY(track, 0), 0);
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
                this.effects[i].setStart(obj[index * 2], obj[(index * 2) + 1], -1);
            } else {
                this.effects[i].setFollow(this.effects[index * 2], -1);
            }
        }
    }

    public final void onKeyPressed(int key) {
        if (key == 9464) {
            this.retryRequested = true;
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
            this.camera.done = !this.camera.done;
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
                    this.camera.spare = 1;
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
                        this.camera.spare++;
                    }
                }
                for (int i = 0; i < this.blocks.length; i++) {
                    int walkerPath = this.blocks[i].pathIndex;
                    if (walkerPath >= 0) {
                        this.blocks[i].spare = 1;
                        if ((this.blocks[i].lapCount < this.camera.lapCount) || ((this.blocks[i].lapCount == this.camera.lapCount) && ((heroPath < 0) || (walkerPath < heroPath) || ((heroPath == walkerPath) && (this.camera.segmentDistance < this.blocks[i].segmentDistance))))) {
                            this.blocks[i].spare++;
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
                            this.blocks[i].spare++;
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
     * @param returnPressed if true the fade level is set to zero
     */
    public final void leaveStage(boolean returnPressed) {
        if (gameMode == 1) {
            counterValue = baseSpeed;
        }
        GameCanvas.clearScreen();
        GameCanvas.fadeLevel = returnPressed ? 0X0000 : 0X0221;
        boolean playHiscore = (this.getCurrentValue() == 1) || (this.getCurrentValue() == 0);
        if ((mode == 12) && playHiscore) {
            GameCanvas.redrawPending = true;
        }
        GameCanvas.inputPad.reset();
        GameCanvas.setState(5);
        GameCanvas.setPaintMode(0, 1, true);
    }

    /**
     * Starts a fresh stage: clears the remaining state and rebuilds
     * the units from the current level data.
     */
    public final void startStage() {
        GameCanvas.clearScreen();
        this.retryRequested = false;
        this.attackRequested = false;
        this.ammo = 0;
        this.healthValue = 0;
        clearState();
        MiniMap.world.refreshSpriteFlags();
        GameMenu menu = getCurrent();
        prepareLevel(menu);
        this.initSlots(menu);
        this.loadUnits(menu);
        if (gameMode == 2 || (gameMode == 3 && this.getCurrentValue() == 11)) {
            this.allocateUnits(6);
        }
        GameCanvas.setTimer(42, 1000);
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
                return GameCanvas.getString(308);
            case 3:
                return GameCanvas.getString(303);
            case 4:
                return GameCanvas.getString(304);
            case 5:
                switch (sel.rowsPerView) {
                    case 1:
                        return GameCanvas.getString(306);
                    case 2:
                        return GameCanvas.getString(307);
                    default:
                        return null;
                }
            case 6:
                return GameCanvas.getString(305);
            case 8:
                return (GameCanvas.getString(301) + "\n")
                        + (GameCanvas.getString(53) + "\n")
                        + (GameCanvas.formatValue(sel.maxLabelWidth, true, true));
            case 9:
                return (GameCanvas.getString(302) + "\n")
                        + (GameCanvas.getString(53) + "\n")
                        + (GameCanvas.formatValue(sel.maxLabelWidth, true, true));
            case 10:
                return (GameCanvas.getString(300) + "\n")
                        + (GameCanvas.getString(53) + "\n")
                        + (GameCanvas.formatValue(sel.maxLabelWidth, true, true));
            case 11:
                return (GameCanvas.getString(54) + "\n")
                        + (GameCanvas.getString(53) + "\n")
                        + (GameCanvas.formatValue(sel.maxLabelWidth, true, true));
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
                    return bonusTable[moveState][4];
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
        if ((gameMode == 3) && ((moveState >= 0) && (moveState < bonusTable.length))) {
            return bonusTable[moveState][0];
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
            return bonusTable[moveState][1];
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
            return unitTypes[bonusTable[moveState][3]];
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

}
