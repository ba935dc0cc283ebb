package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BattleScreen {

    public static final int[][] presetTable;
    public static int viewWidth;
    public static int viewHeight;
    public static int sx;
    public static int dw;
    public static int MINIMAP_Y;
    public static int scriptPos;
    public static int loadX;
    public static int MINIMAP_INSET;
    public static int finalStat;
    public static int hudHeight;
    public static int exp;
    public static int expEnd;
    public static int dataMode;
    public static int mode;
    public static int buffer;
    public static int state;
    public static int baseRank;
    public static int routeIndex;
    public static int routeVariant;
    public static int gameMode;
    public static int tick;
    public static boolean raceOver;
    public static boolean canWheel;
    public static boolean stageOver;
    public static int timer;
    public static GameMenu[] menus;
    public static Vector queue;
    public static int rank;
    private SpriteSheet arrowAnim;
    private AnimationPlayer arrowSign;
    public SpriteSheet backgroundSprite;
    public boolean hasFocus;
    public boolean attackRequested;
    public int stepCounter;
    public int lastCount;
    public Player camera;
    public Walker[] blocks;
    public Walker[] effects;
    public Walker[] pickups;

    public final void prepareLevel(GameMenu menu) {
        this.camera = new Player();
        rank = baseRank;
        if ((dataMode & 0x80) != 0) {
            rank += 6;
        }
        if (gameMode == 2) {
            if (menu.trackId != -1) {
                if (menu.trackId < GameMenu.trackSeen.length) {
                    // a track is only taken over the first time it is seen
                    if (!GameMenu.trackSeen[menu.trackId]) {
                        GameMenu.trackSeen[menu.trackId] = true;
                        routeIndex = menu.trackId;
                        routeVariant = -1;
                        baseRank = menu.trackRank;
                        rank = menu.trackRank;
                        if ((dataMode & 0x80) != 0) {
                            rank += 6;
                        }
                    }
                    this.camera.assignRoute(routeIndex, routeVariant, rank);
                } else {
                    rank = menu.trackRank;
                    this.camera.assignRoute(menu.trackId, -1, menu.trackRank);
                }
            } else {
                this.camera.assignRoute(routeIndex, routeVariant, rank);
            }
        } else if (gameMode == 3 && getCurrentValue() == 11) {
            rank = 2;
            this.camera.assignRoute(4, -1, 2);
        } else if (gameMode == 1 || gameMode == 3) {
            int preset = (dataMode & 0xf) - 1;
            rank = presetTable[preset][2];
            this.camera.assignRoute(presetTable[preset][0], presetTable[preset][1], presetTable[preset][2]);
        }
        setupVehicle(this.camera, menu.vehicleType);
        placeVehicle(this.camera);
        switch (getCurrentValue()) {
            case 0:
                this.camera.freeMode = true;
                return;
            case 2:
                this.camera.lapMode = true;
                this.camera.maxPathIndex = menu.laps;
                return;
            case 4:
                if (getCurrent().pageCount == 2) {
                    this.camera.targetMode = true;
                    return;
                }
                break;
            case 5:
            case 8:
                this.camera.collectMode = true;
                break;
            case 6:
                this.camera.markerMode = true;
                return;
            case 10:
                this.camera.lapMode = true;
                this.camera.maxPathIndex = 3;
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
                GameCanvas.setDelay(0);
                break;
            case 1:
                GameCanvas.setDelay(5);
                break;
            case 2:
                GameCanvas.setDelay(15);
                break;
            case 3:
                MiniMap.loadMap(dataMode, getKind() == 0 ?
                        getCurrent().mapSize : -1);
                GameCanvas.setDelay(20);
                break;
            case 5:
                GameCanvas.resetInput();
                prepareLevel(cur);
                GameCanvas.setDelay(40);
                break;
            case 7:
                this.backgroundSprite = new SpriteSheet();
                this.backgroundSprite.image = GameCanvas.loadImage("dash.png");
                this.backgroundSprite.loadHeader("dash.dat");
                if ((dataMode & 0x80) != 0) {
                    this.arrowAnim = new SpriteSheet();
                    this.arrowAnim.load("arrowsign.ani", "arrowsign.png", "arrowsign.dat");
                    this.arrowAnim.shiftOffsets(this.arrowAnim.cols / 2,
                            this.arrowAnim.rows);
                    this.arrowSign = new AnimationPlayer(this.arrowAnim);
                    this.arrowSign.setAnimation("arrow");
                }
                GameCanvas.setDelay(50);
                break;
            case 9:
                initSlots(cur);
                GameCanvas.setDelay(60);
                break;
            case 11:
                if ((gameMode == 1 || gameMode == 2 ||
                        gameMode == 3) && cur != null) {
                    loadUnits(cur);
                }
                GameCanvas.setDelay(70);
                break;
            case 13:
                if (gameMode == 2 || gameMode == 3 && getCurrentValue() != 10) {
                    allocateUnits(6);
                }
                GameCanvas.setDelay(80);
                break;
            case 15:
                hudHeight = this.backgroundSprite.getHeight(16);
                viewWidth = GameCanvas.screenWidth;
                viewHeight = GameCanvas.screenHeight - 0 - hudHeight;
                sx = viewWidth >> 1;
                dw = viewHeight >> 1;
                MINIMAP_Y = hudHeight;
                scriptPos = MINIMAP_Y + viewHeight;
                loadX = 0 + sx;
                MINIMAP_INSET = MINIMAP_Y + dw;
                finalStat = viewWidth - (viewWidth >> 3);
                GameCanvas.setDelay(90);
                break;
            case 17:
                MiniMap.buildMinimap(cur);
                initLevel();
                GameCanvas.setDelay(100);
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
            if (GameCanvas.isPressed(1)) {
                leaveStage(false);
                return;
            }
            if (GameCanvas.isPressed(2)) {
                if (gameMode == 2 && mode == 12) {
                    return;
                }
                mode = 15;
                return;
            }
        }
        if (mode == 9) {
            if (GameCanvas.isPressed(6) && GameCanvas.scrolling &&
                    GameCanvas.scrollLimit - 100 + 2 > GameCanvas.scrollPos) {
                GameCanvas.scrollPos++;
            }
            if (GameCanvas.isPressed(5) && GameCanvas.scrolling &&
                    GameCanvas.scrollPos > 0) {
                GameCanvas.scrollPos--;
            }
            if (GameCanvas.isPressed(1)) {
                GameCanvas.playTone(42, 1000);
                GameCanvas.stopTone();
                if (gameMode != 1) {
                    if (getCurrentValue() != 2) {
                        stageOver = true;
                    } else {
                        canWheel = true;
                    }
                } else {
                    raceOver = true;
                }
                mode = 10;
                return;
            }
        }
        if (GameCanvas.isPressed(1)) {
            if (GameCanvas.isConfirmed()) {
                GameCanvas.playTone(42, 1000);
                GameCanvas.stopTone();
                GameCanvas.commit(true);
            } else {
                GameCanvas.exitRequest = true;
            }
        }
        if (mode == 11 || mode == 1 && buffer == 3) {
            int elapsed = GameCanvas.getFrameTime();
            if (!MiniMap.locked) {
                if (GameCanvas.isHeld(6)) {
                    this.camera.decelerate(elapsed);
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
                if (GameCanvas.isPressed(7) && this.camera.tryBoost()) {
                    GameCanvas.switchTo(4, 2 | GameCanvas.keyState, false);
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
            int id = MiniMap.world.findTrack(cur.viewBottom);
            if (id != -1 && this.arrowAnim != null) {
                int count = MiniMap.world.tileCount(id);
                graphics.setColor(16711680);
                int offset;
                int x;
                int y;
                switch (cur.rowsPerView) {
                    case 1:
                        if (this.camera.collected != null &&
                                !this.camera.collected[0]) {
                            x = MiniMap.tileToScreenY(id, 0);
                            y = MiniMap.tileToScreenX(id, 0);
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
                                    x = MiniMap.tileToScreenY(id, offset);
                                    y = MiniMap.tileToScreenX(id, offset);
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
                                    x = MiniMap.tileToScreenY(id, offset);
                                    y = MiniMap.tileToScreenX(id, offset);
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
                                    x = MiniMap.tileToScreenY(id, offset);
                                    y = MiniMap.tileToScreenX(id, offset);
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
            int id = MiniMap.world.findTrack(cur.viewBottom);
            if (id != -1) {
                int count = MiniMap.world.tileCount(id);
                graphics.setColor(16711680);
                for (int i = 0; i < count; i++) {
                    int x = MiniMap.tileToScreenY(id, i);
                    int y = MiniMap.tileToScreenX(id, i);
                    this.arrowAnim.drawFrame(graphics, 0, x, y, false);
                    this.arrowSign.setPosition(x, y);
                    this.arrowSign.paintFrame(graphics);
                }
            }
        }
        if (getCurrentValue() == 3 && getCurrent().goalType == 2) {
            for (int i = 0; i < this.blocks.length; i++) {
                int id = MiniMap.world.findTrack(this.blocks[i].routeId);
                if (id != -1 && this.arrowAnim != null) {
                    int count = MiniMap.world.tileCount(id);
                    graphics.setColor(16711680);
                    int x = MiniMap.tileToScreenY(id, count - 1);
                    int y = MiniMap.tileToScreenX(id, count - 1);
                    this.arrowAnim.drawFrame(graphics, 0, x, y, false);
                    this.arrowSign.setPosition(x, y);
                    this.arrowSign.paintFrame(graphics);
                }
            }
        }
        if (this.arrowAnim != null && getCurrentValue() == 4) {
            GameMenu cur = getCurrent();
            if (getCurrent().pageCount == 2) {
                int id = MiniMap.world.findTrack(cur.viewBottom);
                if (id != -1) {
                    graphics.setColor(16711680);
                    int x = MiniMap.tileToScreenY(id, 0);
                    int y = MiniMap.tileToScreenX(id, 0);
                    this.arrowAnim.drawFrame(graphics, 0, x, y, false);
                    this.arrowSign.setPosition(x, y);
                    this.arrowSign.paintFrame(graphics);
                }
            }
        }
        if (this.effects != null) {
            for (int i = 0; i < this.effects.length; i++) {
                if (this.effects[i].hasTarget()) {
                    this.effects[i].drawTrail(graphics);
                }
            }
        }
        if (this.pickups != null) {
            for (int i = 0; i < this.pickups.length; i++) {
                if (this.pickups[i].hasTarget()) {
                    this.pickups[i].drawTrail(graphics);
                }
            }
        }
        if (this.blocks != null) {
            for (int i = 0; i < this.blocks.length; i++) {
                if (this.blocks[i].hasTarget()) {
                    this.blocks[i].drawTrail(graphics);
                }
            }
        }
        MiniMap.world.paintWorld(graphics);
        this.camera.drawTrail(graphics);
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
            graphics.fillRect(0, 0, GameCanvas.screenWidth, hudHeight);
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
            comboFrame = 7 + randomizeKind(this.camera.crashed);
            slotX += slotSpacing + slotW;
            this.backgroundSprite.drawFrame(graphics, comboFrame,
                    slotX - slotW / 2, slotY - slotH / 2, false);
            comboFrame = 10 + randomizeKind(this.camera.slipping);
            slotX += slotSpacing + slotW;
            this.backgroundSprite.drawFrame(graphics, comboFrame,
                    slotX - slotW / 2, slotY - slotH / 2, false);
            comboFrame = 13 + randomizeKind(this.camera.comboCount);
            slotX += slotSpacing + slotW;
            this.backgroundSprite.drawFrame(graphics, comboFrame,
                    slotX - slotW / 2, slotY - slotH / 2, false);
            int levelValue = getCurrentValue();
            if (mode != 1 && (levelValue == 0 || levelValue == 1 || levelValue == 11)) {
                int trackEnemy = MiniMap.findTrack(99);
                int trackPlayer = MiniMap.findTrack(98);
                if (trackEnemy != -1 && trackPlayer != -1) {
                    // progress bar between the two track ends
                    int trackTopEnemy = MiniMap.tilePixelY(trackEnemy, 0);
                    int trackTopPlayer = MiniMap.tilePixelY(trackPlayer, 0);
                    int barX = viewWidth - 5;
                    int barY = MINIMAP_Y + 5;
                    int barBottom = scriptPos - 5;
                    int barLength = barBottom - barY;
                    int markerX = barX - 2;
                    graphics.setColor(0);
                    graphics.drawLine(barX, barY, barX, barBottom);
                    graphics.fillRect(markerX, barY - 2, 5, 5);
                    graphics.fillRect(markerX, barBottom - 2, 5, 5);
                    if ((levelValue == 11 || levelValue == 1) && this.blocks != null) {
                        for (int i = 0; i < this.blocks.length; i++) {
                            if (!this.blocks[i].disabled) {
                                int pct = (int) ((long) 100 * (this.blocks[i].getHealth() - trackTopPlayer)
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
        int remaining = GameCanvas.currentTime() - exp;
        if (mode == 10 || mode == 9) {
            remaining = 0;
        } else if (mode == 12 || mode == 13 || mode == 14) {
            remaining = expEnd - exp;
        }
        if (value2 != 5 && value2 != 3 && value2 != 4) {
            if (value2 == 8 || value2 == 10 ||
                    value2 == 9 || value2 == 11) {
                GameCanvas.drawText(graphics, GameCanvas.formatNumber(remaining, true, true), 0 + 0, MINIMAP_Y, 4);
                if (value2 == 10) {
                    int best = cur.maxLabelWidth;
                    if (best == 0 || this.camera.bestLapTime != 0 && this.camera.bestLapTime < best) {
                        best = this.camera.bestLapTime;
                    }
                    if (best != 0) {
                        GameCanvas.drawText(graphics, GameCanvas.formatNumber(best, true, true), 0 + 0,
                                MINIMAP_Y + GameCanvas.fontHeight * 6 / 4, 4);
                    }
                }
            }
        } else if ((value2 != 3 || cur.goalType != 2) &&
                (value2 != 4 || cur.pageCount != 2)) {
            int countdownVal = cur.selectedIndex - remaining;
            if (countdownVal < 0) {
                countdownVal = 0;
            }
            GameCanvas.drawText(graphics, GameCanvas.formatNumber(countdownVal, true, true), 0 + 0, MINIMAP_Y, 4);
        }
        int value3 = getCurrentValue();
        if (value3 == 2 || value3 == 10) {
            GameCanvas.drawText(graphics,
                    new StringBuffer().append(GameCanvas.getText(329)).append(" ").append(this.camera.lapCount)
                            .append("/").append(this.camera.maxPathIndex).toString(),
                    GameCanvas.screenWidth, MINIMAP_Y, 8);
            if (value3 == 2) {
                int totalUnits = this.blocks.length + 1;
                GameCanvas.drawText(graphics,
                        new StringBuffer().append(GameCanvas.getText(328)).append(" ").append(this.camera.spare)
                                .append("/").append(totalUnits).toString(),
                        GameCanvas.screenWidth, MINIMAP_Y + GameCanvas.fontHeight * 6 / 4, 8);
            }
            if (this.camera.turnRight) {
                int maxDisplayChars = GameCanvas.screenWidth / 20;
                GameMenu.drawLines(graphics,
                        GameCanvas.wrapText(GameCanvas.getText(327), maxDisplayChars, GameCanvas.screenWidth),
                        0, MINIMAP_INSET, 1);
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
                    GameCanvas.drawText(graphics, text, GameCanvas.screenWidth, MINIMAP_Y, 8);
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
                    GameCanvas.drawText(graphics, text, GameCanvas.screenWidth, MINIMAP_Y, 8);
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
                GameCanvas.drawText(graphics, text, GameCanvas.screenWidth, MINIMAP_Y, 8);
            }
        }
        if (this.hasFocus) {
            String text = new StringBuffer().append(MiniMap.viewX).append(",").append(MiniMap.viewY).toString();
            GameCanvas.drawHint(graphics, text, 0, GameCanvas.viewHeight - GameCanvas.fontHeight - 2);
        }
        GameCanvas.paintOverlay(graphics);
        GameCanvas.paintHud(graphics);
    }
}
