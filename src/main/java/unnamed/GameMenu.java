/*
 * Runs the game's menu screens, and also serves as a plain record of one level's setup, depending
 * on which constructor built it. In menu mode, the no-argument constructor packs every screen into
 * rows, one int array per screen id. It stages each screen with setLeftSoftKey, setRightSoftKey,
 * setScreenInfo and addItem, then commits it with endRow. goScreen treats ids below 500 as screens
 * and ids above 500 as commands for handleCommand, so any soft key or list item can lead to either
 * through one packed target. handleInput reads keys and fires those targets, while paint draws the
 * current screen from the same row; goScreen rebuilds the state-dependent screens in place by
 * resetting rowCount to their slot. In level mode, addOpponent and the set* methods store
 * opponents, police, goal and prize in the same fields.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMenu
{

    /**
     * Text ids of the four car names, indexed by car number; the length of this array also sets
     * how many cars the car picker cycles through.
     */
    public static final int[] carNameIds = {159, 160, 162, 163};
    /**
     * Whether each car, with the same index as carNameIds, may be chosen; command 509 clears all
     * of them.
     */
    public static final boolean[] unlockedCars = new boolean[4];

    /**
     * Sprite sheet for the paint picker; loadAssets creates it and loadPaintPreview swaps in a
     * recoloured image on every cursor move.
     */
    private static SpriteSheet paintPreview;
    /**
     * Actor showing the car under the car picker's cursor; showCarPreview replaces it whenever the
     * cursor moves.
     */
    private static Actor carPreview;
    /**
     * Level type of the last career event started by handleCommand; command 546 reads it again
     * after the race to choose where to go next.
     */
    private static int startedLevelType;
    /**
     * Number of paint palettes, matching the five file names in loadPaintPreview; goScreen uses it
     * as the paint picker's cursor range.
     */
    private static int paintColorCount = 5;
    /**
     * Arrow frames for scrolling and side switching; the field stays null if loading fails, and
     * both draw helpers then draw nothing.
     */
    private static SpriteSheet arrowSprites;

    /**
     * The default police setup (this field, defaultSecondPolicePreset and defaultPoliceCar) is
     * copied into a level by applyDefaultPolice.
     */
    public static int defaultFirstPolicePreset;
    /**
     * Set when the player picks offline play; while it is true, buildStartMenu leaves out the
     * community entry.
     */
    public static boolean playOffline;
    public static int defaultSecondPolicePreset;
    /**
     * Portrait frames, loaded once by loadAssets; paint places them by half-cell coordinates.
     */
    public static SpriteSheet portraits;
    /**
     * When false, choosing a tier (524) or winning certain career races moves straight on to the
     * next tier race instead of opening the race list, screen 21.
     */
    public static boolean hasSaved;
    /**
     * Two-step guard for command 505: the first call only sets it, and the second call leaves the
     * stage and clears it.
     */
    public static boolean confirming;
    /**
     * Time at which goScreen last opened a screen; screen 1 answers itself once 10000 getTime
     * units have passed since then.
     */
    public static int lastInputTime;
    /**
     * Text built by buildMessage for labels whose content is computed at run time.
     */
    public static String message;
    public static int[] defaultPoliceCar;

    private Image newscaster;

    /**
     * Slot that the next endRow fills; goScreen sets it back to a screen id before rebuilding that
     * screen.
     */
    public int rowCount;
    public boolean sendingMode;
    public int charsPerLine;
    public int maxLabelWidth;
    /**
     * Level type in level mode; on the high score screen, the number of score entries per page.
     */
    public int itemsPerPage;
    /**
     * Number of items staged in rowData since the last endRow; in level mode, the map mask.
     */
    public int itemCount;
    /**
     * First wrapped message line shown, or the high score page; goScreen resets it to 0 on every
     * screen change. Start path in level mode.
     */
    public int pageIndex;
    public int rowHeight;
    public int pendingSelect;
    /**
     * Number of positions the left and right keys cycle cursor through; goScreen sets it to 0
     * except on the car and paint pickers. Police limit in level mode.
     */
    public int itemTotal;
    public int screenCenterX;
    /**
     * Menu mode: one array per screen id, holding the left soft key, right soft key, title text
     * id, message text id and flag bits, then one packed entry per list item. Level mode: up to
     * five opponent car specs.
     */
    public int[][] rows;
    public int topMargin;
    /**
     * Staging buffer for the row being built: 25 ints in menu mode (five header fields plus up to
     * 20 items), or five opponent presets in level mode. endRow does not clear its header fields.
     */
    public int[] rowData;
    /**
     * Menu mode: the price of each car, indexed by car number. Level mode: the route of each
     * opponent.
     */
    public int[] rowTargets;
    /**
     * Last action handled by handleCommand, after any rewrite to 555; command 505 reads it on a
     * later call. In level mode it counts opponents.
     */
    public int lastCommand;
    /**
     * Menu mode: three stat-bar percentages per car, indexed as car * 3 + stat. Level mode: the
     * police car spec given to setPolice.
     */
    public int[] barPercents;
    public int textX;
    public int viewTop;
    public int viewHeight;
    public int viewBottom;
    /**
     * Highlighted list item. Several commands read it to tell apart items that share one target.
     * Time limit in level mode.
     */
    public int selectedIndex;
    /**
     * Current screen; when it is -1, paint and handleInput return at once. In level mode it holds
     * the prize, which buildMessage shows.
     */
    public int screenId;
    public int focusSlot;
    /**
     * Number of list items on the current screen, taken from getCount by goScreen; opponent health
     * in level mode.
     */
    public int visibleCount;
    public int cursorX;
    public int pageCount;
    public int rowsPerView;
    /**
     * Horizontal selector moved by the left and right keys within 0..itemTotal-1: the car on
     * screen 36, the paint on 37, and the start point on the start menu for command 513. Police
     * start path in level mode.
     */
    public int cursor;
    /**
     * Message lines wrapped to screen width by wrapMessage, or the version line on the high score
     * screen; null means nothing to draw.
     */
    public String[] wrappedLines;

    /**
     * Cuts s to exactly width characters ending in "...". For example, "Longplayer1" with width 8
     * becomes "Longp...". Strings of width characters or fewer come back unchanged. width must be
     * at least 3, because setLength throws on a negative length.
     */
    public static String ellipsize(String s, int width)
    {
        if (s.length() > width)
        {
            StringBuffer shortened = new StringBuffer(s);
            shortened.setLength(width - 3);
            shortened.append("...");
            return shortened.toString();
        }
        else
        {
            return s;
        }
    }

    /**
     * Stores a level's police setup in fields that menu mode uses for other things, and always
     * returns true.
     */
    public final boolean setPolice(int[] policeCar, int firstPreset, int secondPreset, int thirdPreset)
    {
        barPercents = policeCar;
        textX = firstPreset;
        viewTop = secondPreset;
        viewHeight = thirdPreset;
        return true;
    }

    /**
     * Menu geometry: a top margin of 1/40 of the screen height and a list view from 3/20 to 17/20
     * of the height. charsPerLine is the screen width divided by the value drawChar returns for
     * 'W' with no Graphics; ellipsize limits for names are taken from it.
     */
    public GameMenu(boolean flag1, boolean flag2)
    {
        this(false);
        topMargin = GameCanvas.screenHeight / 40;
        screenCenterX = GameCanvas.centerX;
        layout(GameCanvas.screenHeight * 3 / 20, GameCanvas.screenHeight * 17 / 20);
        charsPerLine = GameCanvas.screenWidth / GameCanvas.drawChar(null, 'W', 0, 0);
    }

    /**
     * Affects only levels whose goal setter runs after this call, since applyDefaultPolice copies
     * the values at that time.
     */
    public static void setDefaultPolice(int[] policeCar, int firstPreset, int secondPreset)
    {
        defaultPoliceCar = policeCar;
        defaultFirstPolicePreset = firstPreset;
        defaultSecondPolicePreset = secondPreset;
    }

    /**
     * Drops the logo and the shop previews so they can be collected; arrows and portraits stay
     * cached, and loadAssets loads the logo again.
     */
    public void release()
    {
        GameCanvas.logo = null;
        paintPreview = null;
        carPreview = null;
    }

    /**
     * Recolours bs.png with one of five palettes; color must be 0..4, the range the paint picker
     * cycles. paintPreview must already exist, which loadAssets ensures before any goScreen(37).
     */
    private static void loadPaintPreview(int color)
    {
        String[] names = new String[5];
        names[0] = "bs_b.pal";
        names[1] = "bs_g.pal";
        names[2] = "bs_r.pal";
        names[3] = "bs_s.pal";
        names[4] = "bs_y.pal";
        Image image = GameCanvas.loadPaletteImage("bs.png", names[color]);
        paintPreview.image = image;
    }

    /**
     * Called at the end of each goal setter, so a level gets the default police unless setPolice
     * runs later; -1 fills the third preset.
     */
    private static void applyDefaultPolice(GameMenu menu)
    {
        if (defaultPoliceCar != null)
        {
            menu.setPolice(defaultPoliceCar, defaultFirstPolicePreset, defaultSecondPolicePreset, -1);
        }
    }

    /**
     * True when item x of the current screen targets 551, the sound entry of the options screen;
     * handleInput toggles sound for it instead of firing the target.
     */
    public boolean isSoundToggle(int x)
    {
        if (getTarget(-1, x) == 551)
        {
            return true;
        }
        return false;
    }

    /**
     * Adds one opponent in level mode, counting with lastCommand; the sixth and later calls store
     * nothing and return false.
     */
    public final boolean addOpponent(int[] carSpec, int preset, int route)
    {
        if (lastCommand < 5)
        {
            rows[lastCommand] = carSpec;
            rowData[lastCommand] = preset;
            rowTargets[lastCommand] = route;
            lastCommand++;
            return true;
        }
        return false;
    }

    /**
     * Copies the header and the staged items into slot rowCount, sized 5 + itemCount, then
     * advances rowCount and empties the item list. The header stays in rowData, so a screen that
     * skips a setter inherits the previous screen's value.
     */
    public void endRow()
    {
        rows[rowCount] = new int[5 + itemCount];
        System.arraycopy(rowData, 0, rows[rowCount], 0, rows[rowCount].length);
        rowCount++;
        itemCount = 0;
    }

    /**
     * Packs a list entry as label + target * 10000; for example, label 44 with target 502 becomes
     * 5020044. Labels must stay below 10000 so that getLabelId and getTarget can split the value
     * again.
     */
    public void addItem(int label, int target)
    {
        rowData[5 + itemCount] = label + target * 10000;
        itemCount++;
    }

    /**
     * Header slot 1, packed like addItem; handleInput fires this target when key 2 is pressed.
     */
    public void setRightSoftKey(int label, int target)
    {
        rowData[1] = label + target * 10000;
    }

    /**
     * Header slot 0, packed like addItem. getTarget returns it for index -1 and for any item index
     * past the list, and goScreen shows its label as the first soft key.
     */
    public void setLeftSoftKey(int label, int target)
    {
        rowData[0] = label + target * 10000;
    }

    /**
     * Header slots 2 to 4: title text id (-1 for none), message text id (-1 for none), and the
     * flag bits that paint and handleInput test with hasFlag.
     */
    public void setScreenInfo(int titleId, int messageId, int screenFlags)
    {
        rowData[2] = titleId;
        rowData[3] = messageId;
        rowData[4] = screenFlags;
    }

    /**
     * Chained to the menu-geometry constructor; the flags are not read.
     */
    public GameMenu(boolean flag1, boolean flag2, boolean flag3)
    {
        this(false, false);
    }

    /**
     * Base of every menu constructor: a 25-int staging buffer and no selection.
     */
    public GameMenu(boolean flag)
    {
        rows = null;
        rowData = new int[25];
        selectedIndex = -1;
    }

    /**
     * Level mode: records where police start, then applies the default police.
     */
    public final void setPoliceStart(int policeStartPath)
    {
        cursor = policeStartPath;
        applyDefaultPolice(this);
    }

    /**
     * Lap race goal: path, lap count in focusSlot and prize in screenId.
     */
    public final void setLapRace(int lapPath, int laps, int prize)
    {
        viewBottom = lapPath;
        focusSlot = laps;
        screenId = prize;
        applyDefaultPolice(this);
    }

    /**
     * Takedown goal: loss mode, opponent health, time limit and prize, stored in fields that menu
     * mode uses for other things.
     */
    public final void setTakedownGoal(int loseMode, int opponentHealth, int timeLimit,
        int prize)
    {
        cursorX = loseMode;
        visibleCount = opponentHealth;
        selectedIndex = timeLimit;
        screenId = prize;
        applyDefaultPolice(this);
    }

    /**
     * Checkpoint goal; like the other goal setters, it puts the prize in screenId and the time
     * limit in selectedIndex.
     */
    public final void setCheckpoints(int checkpointMode, int checkpointPath, int timeLimit, int prize)
    {
        rowsPerView = checkpointMode;
        viewBottom = checkpointPath;
        selectedIndex = timeLimit;
        screenId = prize;
        applyDefaultPolice(this);
    }

    public final void setSurviveGoal(int goalMode, int targetPath, int timeLimit, int prize)
    {
        pageCount = goalMode;
        viewBottom = targetPath;
        selectedIndex = timeLimit;
        screenId = prize;
        applyDefaultPolice(this);
    }

    public final void setFinishGoal(int goalPath, int prize)
    {
        viewBottom = goalPath;
        screenId = prize;
        applyDefaultPolice(this);
    }

    /**
     * Replaces the -1 that the level constructor puts in rowHeight.
     */
    public final void setPlayerCar(int playerCar, int preset)
    {
        rowHeight = playerCar;
        pendingSelect = preset;
    }

    /**
     * Sets the text view and how many lines fit in it. On a 160-pixel screen with fontHeight 11,
     * top 24 and bottom 136 give viewHeight 112, rowHeight 14 and rowsPerView 8. goScreen calls
     * this on every screen change.
     */
    public void layout(int top, int bottom)
    {
        this.viewTop = top;
        this.viewBottom = bottom;
        viewHeight = this.viewBottom - this.viewTop;
        rowHeight = GameCanvas.fontHeight + 3;
        rowsPerView = viewHeight / rowHeight;
    }

    // Entries are packed as text id + target * 10000; this returns the target part.
    public int getTarget(int screenIndex, int index)
    {
        // -1 stands for the current screen; every accessor below follows this rule.
        if (screenIndex == -1)
        {
            screenIndex = screenId;
        }
        int i = 0;
        // -1 picks the left soft key slot and -2 the right one. An item index past the list falls
        // back to slot 0, so a select on an empty list fires the left soft key target.
        switch (index)
        {
        case -1:
            i = 0;
            break;

        default:
            if (index < rows[screenIndex].length - 5)
            {
                i = 5 + index;
            }
            break;

        case -2:
            i = 1;
            break;
        }
        // Integer division drops the label part: 5020044 / 10000 = 502.
        return rows[screenIndex][i] / 10000;
    }

    // Returns the text id part of a packed entry.
    public int getLabelId(int screenIndex, int i)
    {
        if (screenIndex == -1)
        {
            screenIndex = screenId;
        }
        int j = 0;
        // No range check here, so callers must keep i below getCount.
        switch (i)
        {
        case -1:
            j = 0;
            break;

        case -2:
            j = 1;
            break;

        default:
            j = 5 + i;
            break;
        }
        // 5020044 % 10000 = 44.
        return rows[screenIndex][j] % 10000;
    }

    /**
     * Tests the flag word in header slot 4; mask may combine bits, and any one of them being set
     * gives true.
     */
    public boolean hasFlag(int screenIndex, int mask)
    {
        if (screenIndex == -1)
        {
            screenIndex = screenId;
        }
        if ((rows[screenIndex][4] & mask) == 0)
        {
            return false;
        }
        return true;
    }

    /**
     * Number of items on a screen: the row length minus the five header fields.
     */
    public int getCount(int screenIndex)
    {
        if (screenIndex == -1)
        {
            screenIndex = screenId;
        }
        return rows[screenIndex].length - 5;
    }

    public int getTitleId(int screenIndex)
    {
        if (screenIndex == -1)
        {
            screenIndex = screenId;
        }
        return rows[screenIndex][2];
    }

    public int getMessageId(int screenIndex)
    {
        if (screenIndex == -1)
        {
            screenIndex = screenId;
        }
        return rows[screenIndex][3];
    }

    /**
     * Draws a list label with anchor 1 at x 0, or, under flag 128, with anchor 4 at textX, which
     * goScreen centres on the widest label. Returns fontHeight + 5, the row step paint adds after
     * each item.
     */
    public int drawText(Graphics g, String s, int y)
    {
        int align = 0;
        int anchor = 1;
        if (hasFlag(-1, 128) == true)
        {
            align = textX;
            anchor = 4;
        }
        GameCanvas.drawString(g, s, align, y, anchor);
        return GameCanvas.fontHeight + 5;
    }

    /**
     * Null lines are skipped without moving y. Lines are fontHeight + 3 apart, matching rowHeight
     * from layout, and the return value is the y below the last line drawn.
     */
    public static int drawLines(Graphics g, String[] lines, int x, int y, int anchor)
    {
        if (lines != null)
        {
            for (int i = 0; i < lines.length; i++)
            {
                if (lines[i] != null)
                {
                    GameCanvas.drawString(g, lines[i], x, y, anchor);
                    y = y + GameCanvas.fontHeight + 3;
                }
            }
        }
        return y;
    }

    /**
     * Pass -1 for y1 or y2 to leave out that arrow, and -1 for x to centre on the screen. Each
     * frame is centred on its point: frame 1 at y1 and frame 2 at y2.
     */
    public static void drawScrollBars(Graphics g, int y1, int y2, int x)
    {
        if (arrowSprites != null)
        {
            if (x == -1)
            {
                x = GameCanvas.screenWidth >> 1;
            }
            int arrowX = x - (arrowSprites.getWidth(1) >> 1);
            if (y1 != -1)
            {
                int upArrowY = y1 - (arrowSprites.getHeight(1) >> 1);
                arrowSprites.drawFrame(g, 1, arrowX, upArrowY, false);
            }
            if (y2 != -1)
            {
                int downArrowY = y2 - (arrowSprites.getHeight(2) >> 1);
                arrowSprites.drawFrame(g, 2, arrowX, downArrowY, false);
            }
        }
    }

    /**
     * Frame 3 goes at x = offset and frame 0 the same distance from the right edge; both are
     * centred on y, where -1 means mid-screen.
     */
    public static void drawSideArrows(Graphics g, int offset, int y)
    {
        if (arrowSprites != null)
        {
            if (y == -1)
            {
                y = GameCanvas.screenHeight >> 1;
            }
            int arrowY = y - (arrowSprites.getHeight(0) >> 1);
            arrowSprites.drawFrame(g, 3, offset, arrowY, false);
            arrowSprites.drawFrame(g, 0, GameCanvas.screenWidth - offset - arrowSprites.getWidth(0), arrowY, false);
        }
    }

    /**
     * The logo and portraits are cached in statics and loaded only when missing; the paint preview
     * and newscaster are reloaded on every call. Only the arrow and paint-preview loads are
     * guarded, and a failure there leaves that field null.
     */
    public void loadAssets()
    {
        if (arrowSprites == null)
        {
            try
            {
                Image arrowsImage = GameCanvas.loadImage("arrows.png");
                arrowSprites = new SpriteSheet();
                arrowSprites.image = arrowsImage;
                arrowSprites.loadHeader("arrows.dat");
                arrowSprites.shiftOffsets(0, 0);
                arrowSprites.applyOffsetX = false;
            }
            catch (Throwable throwable)
            {
                arrowSprites = null;
            }
        }
        if (GameCanvas.logo == null)
        {
            GameCanvas.logo = GameCanvas.loadImage("logo.png");
        }
        if (portraits == null)
        {
            portraits = new SpriteSheet();
            portraits.image = GameCanvas.loadImage("portraits.png");
            portraits.loadHeader("portraits.dat");
            portraits.shiftOffsets(portraits.cellWidth / 2, portraits.cellHeight / 2);
        }
        try
        {
            paintPreview = new SpriteSheet();
            // The preview starts in the colour currently in use.
            loadPaintPreview(GameCanvas.selectedColor);
            paintPreview.loadHeader("bs.dat");
        }
        catch (Throwable throwable1)
        {
            paintPreview = null;
        }
        newscaster = GameCanvas.loadImage("newscaster.png");
    }

    /**
     * Reloads the actor for the car at cursor and sets the left soft key label. The label is 296
     * when that car is unlocked but not the one in use, and 1000 otherwise. cursor must be a car
     * index 0..3 because it indexes unlockedCars.
     */
    private void showCarPreview()
    {
        // The old actor is dropped and a collection requested before the new one loads, so both
        // are not held at once.
        carPreview = null;
        System.gc();
        carPreview = new Actor();
        carPreview.loadFrame(cursor, -1, -1);
        int leftKeyText = 1000;
        if (unlockedCars[cursor] && BattleScreen.selectedCar != cursor)
        {
            leftKeyText = 296;
        }
        GameCanvas.setSoftKeys(leftKeyText, 35);
    }

    /**
     * Runs a command id above 500. The blocks are tested one after another, so a block may rewrite
     * action and let a later block run, as 506 and 511 do by becoming 555. Most blocks end in
     * goScreen, which may call back here with another command.
     */
    public void handleCommand(int action)
    {
        if (action == 501)
        {
            GameCanvas.changeState(6);
        }
        if (action == 502)
        {
            GameCanvas.setMode(3);
            GameCanvas.pausedInIntro = false;
        }
        if (action == 504)
        {
            GameCanvas.setMode(0);
            GameCanvas.playSound(0, 1, true);
        }
        if (action == 503)
        {
            GameCanvas.currentBattle.startStage();
            GameCanvas.setMode(0);
            GameCanvas.playSound(0, 1, true);
        }
        // 548 and 549 both open the confirmation on screen 10, whose left key is 505; sendingMode
        // records which one was chosen. Choosing 549 while raceState is 12 or 13 leaves the stage
        // at once.
        if (action == 548 || action == 549)
        {
            boolean activate;
            if (action != 548)
            {
                activate = false;
            }
            else
            {
                activate = true;
            }
            sendingMode = activate;
            if (action == 549 && BattleScreen.raceState == 13 || action == 549 && BattleScreen.raceState == 12)
            {
                GameCanvas.setMode(0);
                GameCanvas.currentBattle.leaveStage(false);
            }
            goScreen(10);
        }

        // The first call only arms confirming. The second copies the city row back into careerRow,
        // restores the saved heat and saves. It then leaves the stage with restart true if the
        // previous command was 548, if sendingMode is set, or if screen 5 is showing.
        if (action == 505)
        {
            if (confirming)
            {
                BattleScreen.careerRow = BattleScreen.careerCityRow;
                BattleScreen.heatLevel = GameCanvas.currentBattle.savedHeat;
                GameCanvas.saveProgress(true);

                BattleScreen battle = GameCanvas.currentBattle;
                boolean restart = false;
                if (lastCommand == 548 || sendingMode || screenId == 5)
                {
                    restart = true;
                }
                battle.leaveStage(restart);

                confirming = false;
                sendingMode = false;
            }
            else
            {
                confirming = true;
            }
        }
        // 506 turns sound on and starts it, 511 leaves it off; both save, then continue as 555.
        if (action == 506 || action == 511)
        {
            GameCanvas.soundOn = false;
            if (action == 506)
            {
                GameCanvas.soundOn = true;
                GameCanvas.playSound(0, 1, true);
            }
            action = 555;
            GameCanvas.storage.save();
        }
        // 555 moves past the sound choice. In quickStart mode it goes offline into command 531.
        // Otherwise it opens the start menu, or, when an operator is set, loads the saved
        // nickname.
        if (action == 555)
        {
            if (!GameCanvas.quickStart)
            {
                if (NetworkTask.operatorType != 0)
                {
                    NetworkTask.loadSavedName();
                }
                else
                {
                    goScreen(0);
                }
            }
            else
            {
                playOffline = true;
                goScreen(531);
            }
        }

        // selectedIndex is the row picked on screen 11, whose five items match these locale codes
        // in order. A profileState of -1 leads to changeState(7) instead of the options screen.
        if (action == 507)
        {
            String[] locales = new String[5];
            locales[0] = "EN";
            locales[1] = "DE";
            locales[2] = "ES";
            locales[3] = "FR";
            locales[4] = "IT";
            GameCanvas.language = locales[selectedIndex];
            GameCanvas.loadLanguage(GameCanvas.language, GameCanvas.textTable);
            NetworkTask.setup(GameCanvas.host, locales[selectedIndex]);
            GameCanvas.storage.save();

            if (GameCanvas.profileState == -1)
            {
                GameCanvas.changeState(7);
            }
            else
            {
                goScreen(2);
            }
        }
        if (action == 508)
        {
            GameCanvas.host.openLink(GameCanvas.extraLink);
            goScreen(0);
        }
        // Quick race: mode 1, with the row found by findQuickRaceRow; a battle with intro starts
        // only when getKind returns 0.
        if (action == 531)
        {
            BattleScreen.gameMode = 1;
            BattleScreen.quickRaceRow = BattleScreen.findQuickRaceRow();
            if (BattleScreen.getKind() == 0)
            {
                GameCanvas.currentBattle = new BattleScreen(1, BattleScreen.getMapByte());
                GameCanvas.showIntro = true;
                GameCanvas.changeState(2);
            }
        }
        // Career entry opens the city menu 18, or, when careerRow and careerCityRow are both 0,
        // passes 526 to goScreen, which runs it as the main-event command.
        if (action == 530)
        {
            BattleScreen.gameMode = 2;
            int resultScreen = 18;
            if (BattleScreen.careerRow == 0 && BattleScreen.careerCityRow == 0)
            {
                resultScreen = 526;
            }
            goScreen(resultScreen);
        }
        // The first shop visit shows screen 34 once; later visits go straight to the paint picker,
        // 37.
        if (action == 550)
        {
            if (GameCanvas.firstShopVisit)
            {
                goScreen(34);
                GameCanvas.firstShopVisit = false;
            }
            else
            {
                goScreen(37);
            }
        }
        // Purchase: the price comes from rowTargets for the selected car, heat is zeroed, and the
        // pending paint becomes both the saved and the displayed colour. Command 543 has already
        // checked the cash.
        if (action == 542)
        {
            BattleScreen.cash -= rowTargets[BattleScreen.selectedCar];
            BattleScreen.heatLevel *= 0;
            BattleScreen.selectedPaint = pendingSelect;
            GameCanvas.selectedColor = pendingSelect;
            pendingSelect = -1;
            GameCanvas.storage.save();
            goScreen(37);
        }
        // Price check: car 2 costs 2500, so with 2000 cash the player gets screen 39, and with
        // 3000 the confirmation screen 38.
        if (action == 543)
        {
            pendingSelect = cursor;
            int resultScreen = 38;
            if (rowTargets[BattleScreen.selectedCar] > BattleScreen.cash)
            {
                resultScreen = 39;
            }
            goScreen(resultScreen);
        }
        if (action == 540)
        {
            GameCanvas.enterSelection();
            goScreen(36);
        }

        if (action == 541)
        {
            GameCanvas.exitSelection();
            goScreen(35);
        }

        // Choosing works only for an unlocked car. Its preset follows the car, paint returns to
        // -1, and goScreen(36) reopens the picker on it.
        if (action == 538)
        {
            focusSlot = cursor;
            if (unlockedCars[focusSlot])
            {
                BattleScreen.selectedCar = focusSlot;
                BattleScreen.selectedCarPreset = focusSlot;
                BattleScreen.selectedPaint = -1;
                GameCanvas.storage.save();
                goScreen(36);
            }
        }

        // Starts the main event from quickStart, or from the start menu's cursor; the row found
        // becomes careerRow.
        if (action == 513)
        {
            if (GameCanvas.quickStart)
            {
                BattleScreen.gameMode = 2;
                BattleScreen.careerRow = BattleScreen.findMainEventStart(0, true);
            }
            if (screenId == 0)
            {
                BattleScreen.gameMode = 2;
                BattleScreen.careerRow = BattleScreen.findMainEventStart(cursor, true);
            }
            if (BattleScreen.getKind() == 0)
            {
                GameCanvas.currentBattle = new BattleScreen(2, BattleScreen.getMapByte());
                GameCanvas.changeState(2);
            }
        }
        // Each of these picks a careerRow and starts it. 528 and 529 use the picked row plus one,
        // because the find helpers count from 1. Level types 0 and 1 start without an intro. Kind
        // 2 opens briefing screen 19 instead of a race.
        if (action == 523 || action == 525 || action == 526 || action == 528 || action == 529)
        {
            BattleScreen.gameMode = 2;
            int state;
            if (action == 523)
            {
                state = BattleScreen.findNextOpenJob();
                BattleScreen.careerRow = state;
            }
            else if (action == 526)
            {
                state = BattleScreen.findMainEventStart(-1, false);
                BattleScreen.careerRow = state;
            }
            else if (action == 525)
            {
                state = BattleScreen.findNextTierRace();
                BattleScreen.careerRow = state;
            }
            else if (action == 528)
            {
                state = BattleScreen.findNthJob(selectedIndex + 1);
                BattleScreen.careerRow = state;
            }
            else if (action == 529)
            {
                state = BattleScreen.findNthTierRaceStart(selectedIndex + 1);
                BattleScreen.careerRow = state;
            }

            if (BattleScreen.getKind() == 0)
            {
                GameCanvas.currentBattle = new BattleScreen(2, BattleScreen.getMapByte());
                startedLevelType = BattleScreen.getLevelType();

                boolean withIntro = false;
                if (startedLevelType != 1 && startedLevelType != 0)
                {
                    withIntro = true;
                }
                GameCanvas.showIntro = withIntro;
                GameCanvas.changeState(2);
            }
            else if (BattleScreen.getKind() != 1 && BattleScreen.getKind() == 2)
            {
                goScreen(19);
            }
        }
        // The picked row becomes the tier. Without hasSaved the next tier race starts at once;
        // otherwise the race list, screen 21, opens.
        if (action == 524)
        {
            BattleScreen.setTier(selectedIndex);
            if (hasSaved == false)
            {
                handleCommand(525);
            }
            else
            {
                goScreen(21);
            }
        }
        // Continues after a race. raceState 12 routes by mode and level type; 13 and 14 go to
        // their own screens, with level type 6 getting 31 instead of 30. Any other state returns
        // to the mode's menu.
        if (action == 545)
        {
            int resultScreen;
            if (BattleScreen.raceState == 12)
            {
                if (BattleScreen.gameMode == 1)
                {
                    goScreen(28);
                }
                else if (BattleScreen.gameMode == 3)
                {
                    goScreen(32);
                }
                else
                {
                    int result = BattleScreen.getLevelType();
                    if (result == 2)
                    {
                        goScreen(26);
                    }
                    else if (result == 0 || result == 1)
                    {
                        handleCommand(546);
                    }
                    else
                    {
                        resultScreen = 546;
                        // The last tier race of the city shows screen 27 first, unless its win
                        // portrait is 15; otherwise command 546 follows.
                        if (BattleScreen.careerRow == BattleScreen.findNthTierRace(BattleScreen.countTierRaces()) && BattleScreen.getWinPortrait() != 15)
                        {
                            resultScreen = 27;
                        }
                        goScreen(resultScreen);
                    }
                }
            }
            else if (BattleScreen.raceState == 13)
            {
                if (BattleScreen.gameMode != 3)
                {
                    resultScreen = 29;
                }
                else
                {
                    resultScreen = 33;
                }
                goScreen(resultScreen);
            }
            else if (BattleScreen.raceState == 14)
            {
                resultScreen = 30;
                if (BattleScreen.getCurrent() != null && BattleScreen.getCurrent().itemsPerPage == 6)
                {
                    resultScreen = 31;
                }
                goScreen(resultScreen);
            }
            else
            {
                switch (BattleScreen.gameMode)
                {
                    case 1:
                        goScreen(0);
                        break;

                    case 2:
                        goScreen(18);
                        break;

                    case 3:
                        goScreen(22);
                        break;

                    default:
                        break;
                }
            }
        }

        // After a career win, a pending dialog row opens the briefing. Level types 3 to 6 move on
        // to the next tier race, or to the race list when hasSaved is set, and other types return
        // to the city menu. Without a win, it goes to the start menu when both career rows are 0.
        if (action == 546)
        {
            switch (BattleScreen.gameMode)
            {
                case 1:
                    goScreen(0);
                    break;

                case 2:
                    if (BattleScreen.raceState == 12)
                    {
                        if (BattleScreen.findNextDialog() == -1)
                        {
                            if (startedLevelType != 3 && startedLevelType != 5 && startedLevelType != 4 && startedLevelType != 6)
                            {
                                goScreen(18);
                                break;
                            }
                            if (hasSaved == false)
                            {
                                if (BattleScreen.findNextTierRace() == -1)
                                {
                                    goScreen(18);
                                    break;
                                }
                                goScreen(525);
                                break;
                            }
                            goScreen(21);
                            break;
                        }
                        BattleScreen.careerRow = BattleScreen.findNextDialog();
                        goScreen(19);
                        break;
                    }
                    if (BattleScreen.careerRow == 0 && BattleScreen.careerCityRow == 0)
                    {
                        goScreen(0);
                        break;
                    }
                    goScreen(18);
                    break;

                case 3:
                    goScreen(22);
                    break;

                default:
                    break;
            }
        }
        if (action == 527)
        {
            goScreen(35);
        }
        // Challenge start: 532 and 533 take the first challenge of kinds 0 and 1, and 534 and 535
        // take the picked row plus one of kinds 2 and 3. 536 keeps challengeRow, so the same
        // challenge runs again.
        if (action == 532 || action == 533 || action == 534 || action == 535 || action == 536)
        {
            BattleScreen.gameMode = 3;
            switch (action)
            {
                case 532:
                    BattleScreen.challengeRow = BattleScreen.findNthChallenge(1, 0);
                    break;

                case 533:
                    BattleScreen.challengeRow = BattleScreen.findNthChallenge(1, 1);
                    break;

                case 534:
                    BattleScreen.challengeRow = BattleScreen.findNthChallenge(selectedIndex + 1, 2);
                    break;

                case 535:
                    BattleScreen.challengeRow = BattleScreen.findNthChallenge(selectedIndex + 1, 3);
                    break;

                default:
                    break;
            }

            if (BattleScreen.getKind() == 0)
            {
                GameCanvas.currentBattle = new BattleScreen(3, BattleScreen.getMapByte());
                GameCanvas.showIntro = true;
                GameCanvas.changeState(2);
            }
        }
        // Zeroes maxLabelWidth on each loaded challenge level, saves, and returns to screen 25.
        if (action == 547)
        {
            for (int i = 0; i < BattleScreen.challengeLevels.length; i++)
            {
                if (BattleScreen.challengeLevels[i] != null)
                {
                    BattleScreen.challengeLevels[i].maxLabelWidth = 0;
                }
            }

            GameCanvas.storage.save();
            goScreen(25);
        }
        // Resets career and challenge progress, cash, heat, car and paint choices and unlocks to
        // their starting values, then saves before returning to the start menu.
        if (action == 509)
        {
            for (int i = 0; i < BattleScreen.careerLevels.length; i++)
            {
                if (BattleScreen.careerLevels[i] != null)
                {
                    BattleScreen.careerLevels[i].sendingMode = false;
                }
            }
            BattleScreen.careerRow = 0;
            BattleScreen.careerCityRow = 0;
            BattleScreen.cash = 0;
            BattleScreen.heatLevel = 0;
            BattleScreen.tutorialStep = 0;
            BattleScreen.selectedCarPreset = 0;
            BattleScreen.selectedCar = 0;
            BattleScreen.selectedPaint = -1;
            for (int i = 0; i < unlockedCars.length; i++)
            {
                unlockedCars[i] = false;
            }
            for (int i = 0; i < BattleScreen.challengeLevels.length; i++)
            {
                BattleScreen.challengeLevels[i].sendingMode = false;
                BattleScreen.challengeLevels[i].maxLabelWidth = 0;
            }
            BattleScreen.challengeRow = 0;
            BattleScreen.challengeCityRow = 0;
            hasSaved = false;

            GameCanvas.storage.save();
            goScreen(0);
        }
        if (action == 552)
        {
            NetworkTask.startRegister();
        }
        if (action == 557)
        {
            NetworkTask.startFetchHighScores();
        }
        if (action == 556)
        {
            playOffline = true;
            goScreen(0);
        }
        if (action == 553)
        {
            playOffline = false;
            goScreen(0);
        }
        if (action == 554)
        {
            cursorX = selectedIndex;
            NetworkTask.startRate(cursorX);
        }
        if (action == 559)
        {
            NetworkTask.startRecommend();
        }
        if (action == 560)
        {
            NetworkTask.openLobby();
        }

        // Opens screen 48 when operatorType is 2 and screen 55 otherwise, the same choice
        // wrapMessage makes for screen 49.
        if (action == 564)
        {
            int targetScreen;
            if (NetworkTask.operatorType == 2)
            {
                targetScreen = 1;
            }
            else
            {
                targetScreen = 0;
            }

            int state;
            if (targetScreen == 0)
            {
                state = 55;
            }
            else
            {
                state = 48;
            }
            goScreen(state);
        }
        if (action == 561)
        {
            NetworkTask.startSubmitScore();
        }
        // 563 keeps the current score for a later submit and then acts as 562, returning to
        // GameCanvas.returnScreen.
        int next;
        if (action == 563)
        {
            next = 562;
            NetworkTask.cachedScore = NetworkTask.score;
            NetworkTask.pendingSubmit = true;
            GameCanvas.storage.save();
        }
        else
        {
            next = action;
        }
        if (next == 562)
        {
            goScreen(GameCanvas.returnScreen);
        }
        if (next == 565)
        {
            GameCanvas.setMode(0);
        }
        if (next == 522)
        {
            goScreen(GameCanvas.resumeScreen);
        }
        // Recorded after any rewrite, so 506 and 511 are remembered as 555.
        lastCommand = action;
    }

    /**
     * Level mode: keeps the level type, map mask, start path and police limit in menu fields, and
     * allocates room for five opponents. A type 2 level starts with focusSlot, the lap count
     * field, at 1, and rowHeight, the player car field, at -1.
     */
    public GameMenu(int levelType, int mapMask, int startPath, int maxPolice)
    {
        rowHeight = -1;
        itemsPerPage = levelType;
        itemCount = mapMask;
        pageIndex = startPath;
        if (itemsPerPage == 2)
        {
            focusSlot = 1;
        }
        itemTotal = maxPolice;
        rows = new int[5][];
        rowData = new int[5];
        rowTargets = new int[5];
    }

    /**
     * Screen 25 has only a title and message 1013, which buildMessage expands into the best-time
     * list.
     */
    public void buildRecordsMenu()
    {
        setLeftSoftKey(49, 40);
        setRightSoftKey(35, 22);
        setScreenInfo(BattleScreen.getChallengeCityTitle(), 1013, 8192);
        endRow();
    }

    /**
     * The first entry is always present; the second and third appear once challenges 1 and 2 of
     * kind 3 are won. All entries target 535, which reads selectedIndex + 1.
     */
    public void buildPursuitMenu()
    {
        setLeftSoftKey(34, 0);
        setRightSoftKey(35, 22);
        setScreenInfo(BattleScreen.getChallengeCityTitle(), -1, 8192);
        addItem(1010, 535);

        if (BattleScreen.isNthChallengeWon(1, 3) == true)
        {
            addItem(1011, 535);
        }
        if (BattleScreen.isNthChallengeWon(2, 3) == true)
        {
            addItem(1012, 535);
        }
        endRow();
    }

    /**
     * Adds one item, label 166 with target 529, per tier race: 3 races give 3 items.
     * countTierRaces is called again on each pass of the loop.
     */
    public void buildRaceListMenu()
    {
        setLeftSoftKey(34, 0);
        setRightSoftKey(35, 18);
        setScreenInfo(BattleScreen.getCityTitle(), -1, 8192);

        int k = 1;
        while (k <= BattleScreen.countTierRaces())
        {
            k++;
            addItem(166, 529);
        }
        endRow();
    }

    /**
     * One named item per hot lap, all targeting 534, which reads selectedIndex + 1.
     */
    public void buildHotLapsMenu()
    {
        setLeftSoftKey(34, 0);
        setRightSoftKey(35, 22);
        setScreenInfo(BattleScreen.getChallengeCityTitle(), -1, 8192);

        for (int k = 1; k <= BattleScreen.countHotLaps(); k++)
        {
            addItem(BattleScreen.getNthHotLapName(k), 534);
        }

        endRow();
    }

    /**
     * The header is set after the items; this works because endRow copies all of rowData at once.
     */
    public void buildJobListMenu()
    {
        setLeftSoftKey(34, 0);
        setRightSoftKey(35, 18);
        for (int k = 1; k <= BattleScreen.countJobs(); k++)
        {
            addItem(BattleScreen.getNthJobName(k), 528);
        }
        setScreenInfo(BattleScreen.getCityTitle(), -1, 8192);
        endRow();
    }

    /**
     * The left key's target follows the dialog type: 546 continues after a result, 526 starts the
     * main event, and 525 the next tier race. Other types keep whatever left key rowData already
     * held. Target 500 makes the right key do nothing.
     */
    public void buildBriefingMenu()
    {
        switch (BattleScreen.getDialogType())
        {
            case 4:
            case 6:
            case 2:
                setLeftSoftKey(34, 546);
                break;

            case 1:
            case 5:
                setLeftSoftKey(34, 526);
                break;

            case 3:
                setLeftSoftKey(34, 525);
                break;

            default:
                break;
        }
        setRightSoftKey(1000, 500);
        setScreenInfo(-1, BattleScreen.getDialogTextId(), 0);
        endRow();
    }

    /**
     * Menu mode: sets prices and stat bars, then builds every screen in order, so each screen id
     * equals the order of its endRow counting from 0. Screen 0 is the start menu, 1 the sound
     * choice, 2 the options, 18 to 25 the state-dependent screens, and 43 onward the community
     * screens.
     */
    public GameMenu()
    {
        this(false, false, false);

        pendingSelect = -1;
        focusSlot = -1;

        rowTargets = new int[4];
        rowTargets[0] = 100;
        rowTargets[1] = 500;
        rowTargets[2] = 2500;
        rowTargets[3] = 6000;

        barPercents = new int[12];
        barPercents[0] = 20;
        barPercents[1] = 80;
        barPercents[2] = 40;
        barPercents[3] = 40;
        barPercents[4] = 60;
        barPercents[5] = 60;
        barPercents[6] = 80;
        barPercents[7] = 60;
        barPercents[8] = 100;
        barPercents[9] = 100;
        barPercents[10] = 100;
        barPercents[11] = 100;

        sendingMode = false;
        // Room for 65 screens; the calls below fill 63.
        rows = new int[65][];
        buildStartMenu();

        // Screen 1: the left key 506 turns sound on and the right key 511 leaves it off;
        // handleInput answers by itself after a timeout.
        setLeftSoftKey(29, 506);
        setRightSoftKey(30, 511);
        setScreenInfo(0, 1, 256);
        endRow();

        // Screen 2: language appears only outside a game and when selectable, then the sound
        // toggle (551), then screen 14 only outside a game.
        setLeftSoftKey(33, 0);
        setRightSoftKey(35, 0);
        setScreenInfo(31, -1, 0);
        if (GameCanvas.gameActive == false && GameCanvas.languageSelectable != false)
        {
            addItem(4, 11);
        }
        addItem(36, 551);
        if (GameCanvas.gameActive == false)
        {
            addItem(39, 14);
        }
        endRow();

        // Screen 3 lists screens 15, 7, 8 and 9.
        setLeftSoftKey(34, 0);
        setRightSoftKey(35, 0);
        setScreenInfo(89, -1, 0);
        addItem(90, 15);
        addItem(91, 7);
        addItem(92, 8);
        addItem(93, 9);
        endRow();

        buildPauseMenu();

        // Screen 5: the pause menu used when paused in the intro.
        setLeftSoftKey(34, 0);
        setRightSoftKey(1000, 500);
        setScreenInfo(43, -1, 0);
        addItem(44, 502);
        addItem(31, 2);
        addItem(45, 505);
        endRow();

        setLeftSoftKey(29, 501);
        setRightSoftKey(30, 0);
        setScreenInfo(32, 40, 256);
        endRow();

        setLeftSoftKey(34, 3);
        setRightSoftKey(1000, 500);
        setScreenInfo(91, 96, 2);
        endRow();

        setLeftSoftKey(34, 3);
        setRightSoftKey(1000, 500);
        setScreenInfo(92, 97, 2);
        endRow();

        setLeftSoftKey(34, 3);
        setRightSoftKey(1000, 500);
        setScreenInfo(93, 98, 2);
        endRow();

        // Screen 10: the confirmation opened by 548 and 549; its left key runs 505.
        setLeftSoftKey(29, 505);
        setRightSoftKey(30, 4);
        setScreenInfo(32, 48, 256);
        endRow();

        // Screen 11: five languages, all targeting 507, which reads selectedIndex.
        setLeftSoftKey(34, 0);
        setRightSoftKey(1000, 500);
        setScreenInfo(4, -1, 0);
        addItem(5, 507);
        addItem(6, 507);
        addItem(7, 507);
        addItem(8, 507);
        addItem(9, 507);
        endRow();

        setLeftSoftKey(29, 508);
        setRightSoftKey(30, 0);
        setScreenInfo(3, 99, 256);
        endRow();

        // Screen 13: shown by goScreen while an interrupt is pending; its left key, 522, reopens
        // the saved screen.
        setLeftSoftKey(34, 522);
        setRightSoftKey(1000, 500);
        setScreenInfo(-1, 70, 0);
        endRow();

        // Screen 14: confirmation that runs the full reset, 509.
        setLeftSoftKey(29, 509);
        setRightSoftKey(30, 2);
        setScreenInfo(39, 10, 256);
        endRow();

        setLeftSoftKey(34, 3);
        setRightSoftKey(1000, 500);
        setScreenInfo(90, 297, 2);
        endRow();
        // The second call fills slot 16 with the same header again, since rowData is unchanged.
        endRow();

        // Screen 17: flag 2048 lets only the left key, 503, fire; that command restarts the stage.
        setLeftSoftKey(29, 503);
        setRightSoftKey(30, 0);
        setScreenInfo(46, 299, 2048);
        endRow();

        // Screens 18 to 25 depend on career and challenge state; goScreen rebuilds each one in its
        // slot when it opens.
        buildCityMenu();
        buildBriefingMenu();
        buildJobListMenu();
        buildRaceListMenu();
        buildChallengeMenu();
        buildHotLapsMenu();
        buildPursuitMenu();
        buildRecordsMenu();

        // Screens 26 to 31: result messages whose left key, 546, continues; buildMessage expands
        // 1017 and 1018.
        setLeftSoftKey(34, 546);
        setRightSoftKey(1000, 500);
        setScreenInfo(-1, 1017, 8192);
        endRow();

        setLeftSoftKey(34, 546);
        setRightSoftKey(1000, 500);
        setScreenInfo(-1, 1018, 8192);
        endRow();

        setLeftSoftKey(34, 546);
        setRightSoftKey(1000, 500);
        setScreenInfo(-1, 310, 8192);
        endRow();

        setLeftSoftKey(34, 546);
        setRightSoftKey(1000, 500);
        setScreenInfo(-1, 67, 8192);
        endRow();
        setLeftSoftKey(34, 546);
        setRightSoftKey(1000, 500);
        setScreenInfo(-1, 68, 8192);
        endRow();
        setLeftSoftKey(34, 546);
        setRightSoftKey(1000, 500);
        setScreenInfo(-1, 69, 8192);
        endRow();

        // Screens 32 and 33: challenge results with retry (536), the challenge menu and the start
        // menu.
        setLeftSoftKey(34, 0);
        setRightSoftKey(1000, 500);
        setScreenInfo(51, 1014, 8192);
        addItem(71, 536);
        addItem(88, 22);
        addItem(45, 0);
        endRow();

        setLeftSoftKey(34, 0);
        setRightSoftKey(1000, 500);
        setScreenInfo(52, 1016, 8192);
        addItem(71, 536);
        addItem(88, 22);
        addItem(45, 0);
        endRow();

        // Screen 34: message shown on the first shop visit, leading to the paint picker.
        setLeftSoftKey(34, 37);
        setRightSoftKey(1000, 500);
        setScreenInfo(285, 288, 0);
        endRow();

        // Screen 35: the shop, with the car picker (540) and the paint picker (550).
        setLeftSoftKey(34, 0);
        setRightSoftKey(35, 18);
        setScreenInfo(-1, -1, 0);
        addItem(284, 540);
        addItem(285, 550);
        endRow();

        // Screens 36 and 37: car and paint pickers. Flags 68 turn on the logo and make the paging
        // keys act per press; the left keys 538 and 543 make the choice.
        setLeftSoftKey(34, 538);
        setRightSoftKey(35, 541);
        setScreenInfo(-1, -1, 68);
        endRow();

        setLeftSoftKey(34, 543);
        setRightSoftKey(35, 35);
        setScreenInfo(-1, -1, 68);
        endRow();

        // Screens 38 and 39: the purchase confirmation and the message for too little cash.
        setLeftSoftKey(29, 542);
        setRightSoftKey(30, 37);
        setScreenInfo(-1, 289, 0);
        endRow();

        setLeftSoftKey(34, 37);
        setRightSoftKey(1000, 500);
        setScreenInfo(-1, 290, 0);
        endRow();

        // Screen 40: confirmation for command 547.
        setLeftSoftKey(29, 547);
        setRightSoftKey(30, 25);
        setScreenInfo(-1, 50, 0);
        endRow();

        // Slot 41 gets screen 40's header again, with no items.
        endRow();

        setLeftSoftKey(34, 0);
        setRightSoftKey(35, 2);
        setScreenInfo(-1, -1, 0);
        endRow();

        // Screen 43: operator 1 gets entries for both 559 and 560, and operator 3 only 559.
        boolean flag = false;
        if (NetworkTask.operatorType == 1)
        {
            flag = true;
        }
        boolean flag1 = false;
        if (NetworkTask.operatorType == 3)
        {
            flag1 = true;
        }

        setLeftSoftKey(34, 0);
        setRightSoftKey(35, 0);
        setScreenInfo(1001, -1, 0);
        addItem(1004, 557);
        addItem(101, 564);
        if (flag || flag1)
        {
            int msgId;
            if (flag)
            {
                msgId = 131;
            }
            else
            {
                msgId = 132;
            }
            addItem(msgId, 559);
        }
        if (flag)
        {
            addItem(133, 560);
        }
        endRow();

        // Screen 44: the high score table drawn by paint from NetworkTask data; flags 96 stop list
        // moves and make paging act per press.
        setLeftSoftKey(1000, 500);
        setRightSoftKey(35, 43);
        setScreenInfo(-1, -1, 96);
        endRow();

        // Screen 45: nickname and password entry; the left key, 552, starts registration.
        setLeftSoftKey(33, 552);
        setRightSoftKey(35, 46);
        setScreenInfo(113, -1, 256);
        endRow();

        setLeftSoftKey(33, 0);
        setRightSoftKey(1000, 500);
        setScreenInfo(109, -1, 0);
        addItem(1002, 45);
        addItem(112, 556);
        endRow();

        setLeftSoftKey(33, 0);
        setRightSoftKey(1000, 500);
        setScreenInfo(110, -1, 0);
        addItem(1020, 553);
        addItem(112, 556);
        endRow();

        // Screen 48: five rating items, all targeting 554, which reads selectedIndex.
        setLeftSoftKey(33, 0);
        setRightSoftKey(35, 43);
        setScreenInfo(151, -1, 1152);
        addItem(106, 554);
        addItem(105, 554);
        addItem(104, 554);
        addItem(103, 554);
        addItem(102, 554);
        endRow();

        // Screen 49: wrapMessage appends the chosen rating to this message.
        setLeftSoftKey(34, 43);
        setRightSoftKey(35, 564);
        setScreenInfo(151, 107, 0);
        endRow();

        setLeftSoftKey(34, 0);
        setRightSoftKey(1000, 500);
        setScreenInfo(1001, 118, 0);
        endRow();

        setLeftSoftKey(34, 43);
        setRightSoftKey(1000, 500);
        setScreenInfo(1001, 119, 0);
        endRow();

        setLeftSoftKey(1000, 500);
        setRightSoftKey(1000, 500);
        setScreenInfo(1001, 120, 0);
        endRow();

        setLeftSoftKey(71, 45);
        setRightSoftKey(1000, 500);
        setScreenInfo(1001, 1005, 0);
        endRow();

        setLeftSoftKey(122, 556);
        setRightSoftKey(71, 45);
        setScreenInfo(1001, 121, 0);
        endRow();

        // Screen 55: ten rating items; goScreen preselects the sixth when operatorType is 3.
        setLeftSoftKey(33, 0);
        setRightSoftKey(35, 43);
        setScreenInfo(151, -1, 1152);
        addItem(143, 554);
        addItem(142, 554);
        addItem(141, 554);
        addItem(140, 554);
        addItem(139, 554);
        addItem(138, 554);
        addItem(137, 554);
        addItem(136, 554);
        addItem(135, 554);
        addItem(134, 554);
        endRow();

        // Screen 56: submit the score (561) or return (562).
        setLeftSoftKey(29, 561);
        setRightSoftKey(30, 562);
        setScreenInfo(1001, 144, 0);
        endRow();

        setLeftSoftKey(34, 562);
        setRightSoftKey(1000, 500);
        setScreenInfo(1001, 1003, 0);
        endRow();

        setLeftSoftKey(34, 563);
        setRightSoftKey(71, 561);
        setScreenInfo(1001, 119, 0);
        endRow();

        // Screen 59: wrapMessage appends the friend list to this message.
        setLeftSoftKey(34, 43);
        setRightSoftKey(1000, 500);
        setScreenInfo(1001, 145, 0);
        endRow();

        setLeftSoftKey(122, 556);
        setRightSoftKey(71, 555);
        setScreenInfo(1001, 149, 0);
        endRow();

        setLeftSoftKey(34, 0);
        setRightSoftKey(1000, 500);
        setScreenInfo(1001, 1005, 0);
        endRow();

        setLeftSoftKey(34, 563);
        setRightSoftKey(1000, 500);
        setScreenInfo(1001, 119, 0);
        endRow();
    }

    /**
     * Start menu, slot 0. The link entry appears only when extraLink exists; the community entry
     * appears when it is enabled and the player is not offline.
     */
    public void buildStartMenu()
    {
        int visible = 0;
        if (NetworkTask.communityEnabled && playOffline == false)
        {
            visible = 1;
        }
        setLeftSoftKey(34, 0);
        setRightSoftKey(32, 6);
        setScreenInfo(-1, -1, 4);
        addItem(2, 531);
        addItem(87, 530);
        addItem(88, 22);
        addItem(31, 2);
        if (GameCanvas.extraLink != null)
        {
            addItem(3, 12);
        }
        addItem(89, 3);
        if (visible != 0)
        {
            addItem(1001, 43);
        }
        addItem(32, 6);
        endRow();
    }

    /**
     * Pause menu, slot 4. In career mode, entry 549 appears when bit 0x80 of mapByte is set or its
     * low four bits are not 1; entry 548 always ends the list.
     */
    public void buildPauseMenu()
    {
        setLeftSoftKey(34, 0);
        setRightSoftKey(35, 504);
        setScreenInfo(43, -1, 0);
        addItem(44, 504);
        addItem(46, 17);
        addItem(31, 2);
        addItem(89, 3);
        if (BattleScreen.gameMode == 2)
        {
            boolean flag = false;
            if ((BattleScreen.mapByte & 0x80) != 0)
            {
                flag = true;
            }
            boolean flag1 = false;
            if ((BattleScreen.mapByte & 0xf) == 1)
            {
                flag1 = true;
            }
            if (flag || !flag1)
            {
                addItem(298, 549);
            }
        }
        addItem(45, 548);
        endRow();
    }

    /**
     * Challenge city menu. Items 532, 533 and 23 need the city's last tier done, item 24 needs its
     * main event won, and 25 appears when either holds. Otherwise a single item and the left key
     * both target 500, which does nothing.
     */
    public void buildChallengeMenu()
    {
        setLeftSoftKey(34, 0);
        setRightSoftKey(35, 0);
        int kind = BattleScreen.getChallengeCityTitle();
        setScreenInfo(kind, -1, 8192);
        if (BattleScreen.isChallengeCityOpen())
        {
            boolean allLocked = true;
            if (BattleScreen.isLastTierDone(kind))
            {
                addItem(156, 532);
                addItem(155, 533);
                allLocked = false;
                addItem(154, 23);
            }
            if (BattleScreen.isMainEventWon(kind))
            {
                allLocked = false;
                addItem(12, 24);
            }
            if (allLocked == false)
            {
                addItem(13, 25);
            }
            else
            {
                addItem(19, 500);
                setLeftSoftKey(1000, 500);
            }
        }
        else
        {
            addItem(19, 500);
            setLeftSoftKey(1000, 500);
        }
        endRow();
    }

    /**
     * City menu. The first entry targets 523 while jobs are below 100% and screen 20 after that.
     * Tier 2 appears once tier 1 is complete in a two-tier city, and the main-event entry appears
     * once cash reaches the city's requirement, with label 18 when the title is 58.
     */
    public void buildCityMenu()
    {
        setLeftSoftKey(34, 0);
        setRightSoftKey(35, 0);
        int kind = BattleScreen.getCityTitle();
        setScreenInfo(kind, -1, 8192);
        if (BattleScreen.isCityOpen())
        {
            int target = 20;
            if (BattleScreen.getJobsPercentDone() < 100)
            {
                target = 523;
            }
            addItem(1007, target);
            addItem(1008, 524);
            if (BattleScreen.getTierPercentDone(1) == 100 && BattleScreen.getTierCount() == 2)
            {
                addItem(1009, 524);
            }
            addItem(167, 527);
            if (BattleScreen.cash >= BattleScreen.getCityMoneyNeeded())
            {
                if (kind == 58)
                {
                    addItem(18, 526);
                }
                else
                {
                    addItem(168, 526);
                }
            }
        }
        else
        {
            addItem(19, 500);
            setLeftSoftKey(1000, 500);
        }
        endRow();
    }

    /**
     * Turns virtual text ids into real ones. Ids whose text must be computed fill the static
     * message and become 999, and 1001 to 1005 map to operator-specific ids or server messages.
     * Any other id comes back unchanged.
     */
    public int buildMessage(int id)
    {
        int msgId = id;
        switch (id)
        {
            case 1007:
                // For example, with jobs at 40% this is the text of 164 followed by " (40%)".
                message = (new StringBuffer()).append(GameCanvas.getText(164)).append(" (").append(BattleScreen.getJobsPercentDone()).append("%)").toString();
                msgId = 999;
                break;

            case 1008:
                message = (new StringBuffer()).append(GameCanvas.getText(165)).append(" 1").append(" (").append(BattleScreen.getTierPercentDone(1)).append("%)").toString();
                msgId = 999;
                break;

            case 1009:
                message = (new StringBuffer()).append(GameCanvas.getText(165)).append(" 2").append(" (").append(BattleScreen.getTierPercentDone(2)).append("%)").toString();
                msgId = 999;
                break;

            case 1017:
                // Shows the prize of the current level, which the level setters keep in screenId.
                message = (new StringBuffer()).append(GameCanvas.getText(310)).append("\n").append(GameCanvas.getText(311)).append("\n").append("$").append(BattleScreen.getCurrent().screenId).toString();
                msgId = 999;
                break;

            case 1018:
                // Finds the city's last tier race, reads its level index from column 3 of
                // levelTable, and shows that level's prize.
                id = BattleScreen.findNthTierRace(BattleScreen.countTierRaces());
                id = BattleScreen.levelTable[id][3];
                id = BattleScreen.careerLevels[id].screenId;
                message = (new StringBuffer()).append(GameCanvas.getText(310)).append("\n").append(GameCanvas.getText(311)).append("\n").append("$").append(id).toString();
                msgId = 999;
                break;

            case 1019:
                id = BattleScreen.findNthTierRace(BattleScreen.countTierRaces());
                id = BattleScreen.levelTable[id][3];
                id = BattleScreen.careerLevels[id].screenId;
                message = (new StringBuffer()).append(GameCanvas.getText(311)).append("\n").append("$").append(id).toString();
                msgId = 999;
                break;

            case 1010:
                message = (new StringBuffer()).append("1 ").append(GameCanvas.getText(16)).toString();
                msgId = 999;
                break;

            case 1011:
                message = (new StringBuffer()).append("2 ").append(GameCanvas.getText(17)).toString();
                msgId = 999;
                break;

            case 1012:
                message = (new StringBuffer()).append("3 ").append(GameCanvas.getText(17)).toString();
                msgId = 999;
                break;

            case 1014:
            case 1016:
                message = (new StringBuffer()).append(GameCanvas.getText(14)).append(" ").append(GameCanvas.formatTime(BattleScreen.elapsedTime, true, true)).append("\n").append(GameCanvas.getText(15)).append(" ").append(GameCanvas.formatTime(BattleScreen.limitTime, true, true)).toString();
                msgId = 999;
                break;

            case 1013:
                String sep = ": ";
                // French uses a no-break space before the colon.
                if (GameCanvas.language.equals("FR") == true)
                {
                    sep = "\u00a0: ";
                }
                message = (new StringBuffer()).append(GameCanvas.getText(156)).append("\n").append(GameCanvas.formatTime(BattleScreen.getNthChallengeBestTime(1, 0), true, true)).append("\n").toString();
                message = (new StringBuffer()).append(message).append("\n").append(GameCanvas.getText(155)).append("\n").append(GameCanvas.formatTime(BattleScreen.getNthChallengeBestTime(1, 1), true, true)).append("\n").toString();
                message = (new StringBuffer()).append(message).append("\n").append(GameCanvas.getText(154)).append("\n").toString();
                // One line per hot lap, giving its name and best time.
                for (int track = 1; track <= BattleScreen.countHotLaps(); track++)
                {
                    message = (new StringBuffer()).append(message).append(GameCanvas.getText(BattleScreen.getNthHotLapName(track))).append(sep).append(GameCanvas.formatTime(BattleScreen.getNthChallengeBestTime(track, 2), true, true)).append("\n").toString();
                }

                message = (new StringBuffer()).append(message).append("\n").append(GameCanvas.getText(12)).append("\n").append("1 ").append(GameCanvas.getText(16)).append(sep).append(GameCanvas.formatTime(BattleScreen.getNthChallengeBestTime(1, 3), true, true)).append("\n").append("2 ").append(GameCanvas.getText(17)).append(sep).append(GameCanvas.formatTime(BattleScreen.getNthChallengeBestTime(2, 3), true, true)).append("\n").append("3 ").append(GameCanvas.getText(17)).append(sep).append(GameCanvas.formatTime(BattleScreen.getNthChallengeBestTime(3, 3), true, true)).toString();
                msgId = 999;
                break;

            default:
                break;
        }
        if (msgId == 1020)
        {
            // The nickname is cut to half a line by ellipsize.
            message = (new StringBuffer()).append(GameCanvas.getText(111)).append(" ").append(ellipsize(NetworkTask.nickname, charsPerLine / 2)).toString();
            msgId = 999;
        }
        if (msgId == 1001)
        {
            if (NetworkTask.operatorType == 2)
            {
                msgId = 100;
            }
            if (NetworkTask.operatorType == 1)
            {
                msgId = 127;
            }
            if (NetworkTask.operatorType == 3)
            {
                msgId = 128;
            }
        }
        if (msgId == 1002)
        {
            if (NetworkTask.operatorType == 2)
            {
                msgId = 115;
            }
            if (NetworkTask.operatorType == 1)
            {
                msgId = 147;
            }
            if (NetworkTask.operatorType == 3)
            {
                msgId = 148;
            }
        }
        // Operator 1 gets fixed text 118; other operators show the server's submit message.
        if (msgId == 1003)
        {
            msgId = 118;
            if (NetworkTask.operatorType != 1)
            {
                message = NetworkTask.submitMessage.toString();
                msgId = 999;
            }
        }
        if (msgId == 1004)
        {
            msgId = 129;
            if (NetworkTask.operatorType == 2)
            {
                msgId = 72;
            }
        }
        // Shows the server's registration message when it is not empty, and fixed text 121
        // otherwise.
        if (msgId == 1005)
        {
            if (NetworkTask.registerMessage != null && NetworkTask.registerMessage.length() > 0)
            {
                message = NetworkTask.registerMessage.toString();
                msgId = 999;
            }
            else
            {
                msgId = 121;
            }
        }
        return msgId;
    }

    /**
     * Wraps the current screen's message to the screen width and works out how far it can scroll.
     * A missing or empty text leaves wrappedLines null, which drawWrapped treats as nothing to
     * draw. Screens 49 and 59 get extra text appended first.
     */
    public synchronized void wrapMessage()
    {
        wrappedLines = null;
        String text = GameCanvas.getText(getMessageId(-1));
        if (text == null || text.length() == 0)
        {
            return;
        }
        if (screenId == 49)
        {
            int ratingScreen = 55;
            if (NetworkTask.operatorType == 2)
            {
                ratingScreen = 48;
            }

            text += "\n\n";
            // cursorX holds the rating given to command 554; its label is read from the same
            // rating screen that command 564 opens.
            text += GameCanvas.getText(getLabelId(ratingScreen, cursorX));
            text += "\n\n";
            text += GameCanvas.getText(152);
        }
        if (screenId == 59)
        {
            text += "\n\n";
            int count = NetworkTask.friendList.size();
            if (count == 0)
            {
                text += "";
                text += GameCanvas.getText(146);
            }
            else
            {
                for (int j = 0; j < count; j++)
                {
                    text += "";
                    text += NetworkTask.friendList.elementAt(j);
                    if (j < count - 1)
                    {
                        text += ",";
                    }
                }
            }
        }
        wrappedLines = GameCanvas.wrapText(text, 5, GameCanvas.screenWidth);
        // Scrolling moves one line per step, so pageCount counts starting lines: 12 lines with
        // rowsPerView 8 give 5 positions, pageIndex 0 to 4.
        pageCount = 1;
        if (wrappedLines.length > rowsPerView)
        {
            pageCount = (wrappedLines.length - rowsPerView) + 1;
        }
    }

    /**
     * Draws rowsPerView lines from pageIndex, or all lines when they fit, centred in the view;
     * arrows show when there is text above or below. Flag 2 switches to anchor 4. Returns the y
     * below the last line, where paint starts the list.
     */
    public synchronized int drawWrapped(Graphics g)
    {
        if (wrappedLines == null)
        {
            return 0;
        }

        int alignment = 1;
        if (hasFlag(-1, 2) == true)
        {
            alignment = 4;
        }
        int y = viewTop;
        boolean scrollable = wrappedLines.length > rowsPerView;
        int page = pageIndex;
        int count = wrappedLines.length;
        if (scrollable)
        {
            count = rowsPerView;
        }
        if (scrollable && page != 0)
        {
            drawScrollBars(g, (GameCanvas.screenHeight * 35) / 40, -1, -1);
        }
        // Centres the block: with viewHeight 112, rowHeight 14 and 5 lines, y moves down (112 -
        // 70) / 2 = 21.
        y += (viewHeight - (rowHeight * count)) / 2;
        for (int i = page; i < page + count; i++)
        {
            if (wrappedLines[i] == null)
            {
                continue;
            }
            GameCanvas.drawString(g, wrappedLines[i], 5, y, alignment);
            y = y + (GameCanvas.fontHeight + 3);
        }

        if (scrollable && page != wrappedLines.length - rowsPerView)
        {
            drawScrollBars(g, -1, (GameCanvas.screenHeight * 37) / 40, -1);
        }
        return y;
    }

    /**
     * Draws the current screen from its row: black background, logo or title, screen-specific
     * panels, the wrapped message, the list with its highlight, and the soft keys last.
     */
    public void paint(Graphics g)
    {
        int highlightRow = selectedIndex;
        int item = 0;
        int listCenterY = GameCanvas.screenHeight >> 1;
        int drawY = 1;
        if (screenId == -1)
        {
            return;
        }

        boolean hasImage = false;
        if (GameCanvas.logo != null && hasFlag(-1, 4) == true)
        {
            hasImage = true;
        }

        // Top of the content area: just below the logo when it is shown, otherwise below the title
        // line.
        int contentY = topMargin * 2 + GameCanvas.fontHeight;
        if (hasImage)
        {
            contentY = (GameCanvas.logo.getHeight() * 110) / 100 + 1;
        }
        else
        {
            drawY = GameCanvas.screenHeight / 8;
        }

        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        // Side arrows on the screens where the left and right keys switch city or challenge city.
        if (screenId == 18 || screenId == 22 || screenId == 41 || screenId == 25)
        {
            int offset = GameCanvas.screenWidth / 20;
            drawSideArrows(g, offset, GameCanvas.screenHeight / 4);
        }
        if (screenId == 36 || screenId == 37)
        {
            // Shop layout: one line under the header and one a line and a half above the bottom,
            // with the label row a further line and a half higher.
            int baseY = GameCanvas.screenHeight - (GameCanvas.fontHeight * 3) / 2;
            g.setColor(0xffffff);
            g.drawLine(0, contentY, GameCanvas.screenWidth, contentY);
            g.drawLine(0, baseY, GameCanvas.screenWidth, baseY);
            int labelY = baseY - (GameCanvas.fontHeight * 3) / 2;

            if (screenId == 37)
            {
                int headerY = contentY + GameCanvas.fontHeight / 2;
                GameCanvas.drawString(g, "$" +
                                 rowTargets[BattleScreen.selectedCar], GameCanvas.screenWidth, headerY, 8);
                GameCanvas.drawString(g, "$" +
                                 BattleScreen.cash, GameCanvas.screenWidth,
                             labelY, 8);

                // The paint card is centred between the two lines, and the side arrows sit halfway
                // between the card and the screen edges.
                int cardY = contentY + (((baseY - contentY) - paintPreview.getHeight(0)) / 2);
                int cardX = GameCanvas.centerX - paintPreview.getWidth(0) / 2;
                paintPreview.drawFrame(g, 0, cardX, cardY, false);
                drawSideArrows(g, cardX / 2, contentY + ((baseY - contentY) / 2));

                String headerText = GameCanvas.getText(carNameIds[BattleScreen.selectedCar]);
                GameCanvas.drawString(g, headerText, GameCanvas.fontHeight / 2, headerY);
            }

            if (screenId == 36)
            {
                int sectionY = contentY + 1;
                int sectionH = labelY - sectionY;

                int shownCar = cursor;
                g.setColor(0);
                // Bands are percentages of the area between header and labels: the name band
                // starts at 8% and is 23% tall, and the stats start at 40% and are 57% tall. On
                // screens 128 pixels high or less, the stats reach down to the bottom line.
                int portraitY = sectionY + (sectionH * 8) / 100;
                g.fillRect(0, portraitY, GameCanvas.screenWidth, (sectionH * 28) / 100);

                int statsY = sectionY + (sectionH * 40) / 100;
                g.fillRect(0, statsY, GameCanvas.screenWidth, labelY - statsY);

                int statsH = (sectionH * 57) / 100;
                g.setColor(5073016);
                int imageH = (sectionH * 23) / 100;
                g.fillRect(0, portraitY, GameCanvas.screenWidth, imageH);
                if (GameCanvas.screenHeight <= 128)
                {
                    statsH = (baseY - 1) - statsY;
                }

                int carNameId = 19;
                g.setColor(3099226);
                g.fillRect(0, statsY, GameCanvas.screenWidth, statsH);

                int nameY = portraitY + imageH / 2 - GameCanvas.fontHeight / 2;
                // Locked cars show text 19 in place of their name.
                if (unlockedCars[shownCar])
                {
                    carNameId = carNameIds[shownCar];
                }
                GameCanvas.drawString(g, GameCanvas.getText(carNameId), (GameCanvas.screenWidth * 3) / 10, nameY);

                carPreview.draw(g, (GameCanvas.screenWidth * 2) / 10, portraitY + imageH / 2);
                drawSideArrows(g, 5, portraitY + imageH / 2);

                int[] graphLabels = new int[4];
                graphLabels[0] = 294;
                graphLabels[1] = 293;
                graphLabels[2] = 291;
                graphLabels[3] = 292;

                int[] graphColors = new int[6];
                graphColors[0] = 14614569;
                graphColors[1] = 9830424;
                graphColors[2] = 6261445;
                graphColors[3] = 3294101;
                graphColors[4] = 7914608;
                graphColors[5] = 29988;

                int widestLabel = 0;
                for (int i = 0; i < graphLabels.length; i++)
                {
                    int width = GameCanvas.stringWidth(GameCanvas.getText(graphLabels[i]));
                    if (widestLabel < width)
                    {
                        widestLabel = width;
                    }
                }
                int graphX = widestLabel + GameCanvas.fontHeight * 2;

                for (int row = 0; row < graphLabels.length; row++)
                {
                    String graphLabel = GameCanvas.getText(graphLabels[row]);
                    // Rows are evenly spaced, row r sitting statsH * (r + 1) / 5 below statsY. Row
                    // 0 draws no bar and shows text 295 only for the car in use.
                    int rowY = statsY + statsH * (row + 1) / (graphLabels.length + 1);
                    if (row == 0)
                    {
                        if (unlockedCars[shownCar] && shownCar == BattleScreen.selectedCar)
                        {
                            GameCanvas.drawString(g, GameCanvas.getText(295), GameCanvas.screenWidth / 2, rowY - GameCanvas.fontHeight / 2, 1);
                        }
                        continue;
                    }

                    GameCanvas.drawString(g, graphLabel, GameCanvas.fontHeight / 2, rowY - GameCanvas.fontHeight / 2);
                    int graphY = rowY - GameCanvas.fontHeight / 2;
                    int graphW = GameCanvas.screenWidth * 19 / 20 - graphX;
                    int graphH = GameCanvas.fontHeight;
                    int fillW = graphW - 3;

                    g.setColor(0xffffff);
                    g.drawRect(graphX, graphY, graphW, graphH);

                    // Colours come in pairs per stat: the value colour at 2 * (row - 1) and its
                    // background right after it.
                    int colorOffset = (row - 1) * 2;
                    g.setColor(graphColors[colorOffset + 1]);
                    g.fillRect(graphX + 2, graphY + 2, fillW, graphH - 3);

                    // For example, car 1 in row 2 reads barPercents[4] = 60, so with fillW 100 the
                    // value bar is 60 pixels wide.
                    int valueWidth = (fillW * barPercents[shownCar * 3 + (row - 1)]) / 100;
                    g.setColor(graphColors[colorOffset]);
                    g.fillRect(graphX + 2, graphY + 2, valueWidth, graphH - 3);
                }
            }
        }

        int listCount = visibleCount;
        int rowStep = GameCanvas.fontHeight + 5;

        if (hasImage)
        {
            g.drawImage(GameCanvas.logo, (GameCanvas.screenWidth - GameCanvas.logo.getWidth()) / 2, drawY, 0);
            drawY += GameCanvas.logo.getHeight();
            // With a logo, the list is centred between the logo's bottom and 9/10 of the screen
            // height.
            listCenterY = drawY + ((GameCanvas.screenHeight * 9) / 10 - drawY) / 2;
        }
        else if (getTitleId(-1) != -1)
        {
            GameCanvas.drawString(g, GameCanvas.getText(getTitleId(-1)), 0, topMargin, 1);
        }

        boolean messageShown = false;
        if (screenId == 18)
        {
            if (BattleScreen.isCityOpen())
            {
                GameCanvas.drawString(g, (new StringBuffer()).append("$").append(BattleScreen.cash).append("/").append("$").append(
                                     BattleScreen.getCityMoneyNeeded()).toString(), 0, drawY, 1);
            }
        }
        else
        {
            boolean showPortraits = false;
            int mainPortrait = 0;
            int rivalPortrait = 15;
            // Result and dialog screens show portraits; a rivalPortrait of 15 means none.
            if (screenId == 28 || screenId == 26 || screenId == 27)
            {
                mainPortrait = BattleScreen.getWinPortrait();
                showPortraits = true;
            }
            else if (screenId == 29)
            {
                mainPortrait = BattleScreen.getNextIndex();
                showPortraits = true;
            }
            else if (screenId == 30 || screenId == 31)
            {
                mainPortrait = 2;
                showPortraits = true;
            }
            else if (screenId == 19)
            {
                int stage = BattleScreen.getDialogType();
                // Dialog types 1 to 4 show two portraits from the nibbles. Other types show the
                // newscaster and the message box, and setting messageShown skips the list.
                if (stage != 1 && stage != 2 && stage != 3 && stage != 4)
                {
                    if (newscaster != null)
                    {
                        int rectX = GameCanvas.centerX - newscaster.getWidth() / 2;
                        int rectY = GameCanvas.centerY - newscaster.getHeight() / 2;
                        g.drawImage(newscaster, rectX, rectY, 0);
                    }
                    messageShown = true;
                    GameCanvas.drawMessageBox(g);
                }
                else
                {
                    mainPortrait = BattleScreen.getLowNibble();
                    rivalPortrait = BattleScreen.getHighNibble();
                    showPortraits = true;
                }
            }

            if (showPortraits)
            {
                int yc = portraits.cellHeight / 2;
                int x1 = portraits.cellWidth / 2;
                // Portrait 0 stands on the left with the rival on the right; any other main
                // portrait swaps the sides. Frame 11 is drawn in the middle only when there is a
                // rival.
                if (mainPortrait == 0)
                {
                    portraits.drawFrame(g, mainPortrait, x1, yc, false);
                    if (rivalPortrait != 15)
                    {
                        portraits.drawFrame(g, rivalPortrait, GameCanvas.screenWidth - x1, yc, false);
                    }
                }
                else
                {
                    portraits.drawFrame(g, mainPortrait, GameCanvas.screenWidth - x1, yc, false);
                    if (rivalPortrait != 15)
                    {
                        portraits.drawFrame(g, rivalPortrait, x1, yc, false);
                    }
                }
                if (rivalPortrait != 15)
                {
                    portraits.drawFrame(g, 11, GameCanvas.centerX, yc, false);
                }
            }
        }
        if (NetworkTask.operatorType != 0)
        {
            if (screenId == 45)
            {
                // The input box is ten 'W' widths wide and centred. While a buffer has fewer than
                // ten characters, an underscore (char 95) is appended when cursorBlink is below 8,
                // and a space (char 32) otherwise.
                int inputW = GameCanvas.drawChar(null, 'W', 0, 0) * 10;
                int inputX = (GameCanvas.screenWidth - inputW) / 2;
                int inputH = (GameCanvas.fontHeight * 16) / 8;
                int inputHalfH = (GameCanvas.fontHeight * 6) / 2;
                int inputY = GameCanvas.screenHeight / 2 - inputHalfH;
                int marginY = (inputH - GameCanvas.fontHeight) / 2;

                String input = NetworkTask.registerNameBuffer.toString();
                String nick = NetworkTask.passwordBuffer.toString();

                String nicknameTitle = GameCanvas.getText(114);
                String passwordTitle = GameCanvas.getText(117);

                GameCanvas.drawString(g, nicknameTitle, screenCenterX, inputY, 1);
                inputY += (GameCanvas.fontHeight * 3) / 2;

                if (NetworkTask.nicknameFocused)
                {
                    g.setColor(0);
                    g.drawRect(inputX, inputY, inputW, inputH);
                    if (input.length() < 10)
                    {
                        int charCode = 32;
                        if (NetworkTask.cursorBlink < 8)
                        {
                            charCode = 95;
                        }
                        input += (char) charCode;
                    }
                }
                GameCanvas.drawString(g, input, screenCenterX, inputY + marginY, 1);

                // Operator 2 has no password field.
                if (NetworkTask.operatorType != 2)
                {
                    inputY += GameCanvas.fontHeight * 3;
                    GameCanvas.drawString(g, passwordTitle, screenCenterX, inputY, 1);
                    inputY += (GameCanvas.fontHeight * 3) / 2;

                    if (!NetworkTask.nicknameFocused)
                    {
                        g.setColor(0);
                        g.drawRect(inputX, inputY, inputW, inputH);
                        if (nick.length() < 10)
                        {
                            String ch = " ";
                            if (NetworkTask.cursorBlink < 8)
                            {
                                ch = "_";
                            }
                            nick += ch;
                        }
                    }
                    GameCanvas.drawString(g, nick, screenCenterX, inputY + marginY, 1);
                }
            }
            if (screenId == 44)
            {
                int columnX = GameCanvas.centerX;
                int lineH = NetworkTask.scoreLineHeight;
                // Subtraction binds tighter than >>, so this is (height - itemsPerPage * lineH) /
                // 2, which centres the list.
                int lineY = GameCanvas.screenHeight - itemsPerPage * lineH >> 1;
                if (NetworkTask.scoreEntryCount >= 1)
                {
                    if (NetworkTask.scoreEntryCount > itemsPerPage)
                    {
                        int up = (GameCanvas.screenHeight * 35) / 40;
                        int down = (GameCanvas.screenHeight * 37) / 40;
                        if (pageIndex == 0)
                        {
                            up = -1;
                        }
                        if (pageIndex == pageCount - 1)
                        {
                            down = -1;
                        }
                        drawScrollBars(g, up, down, -1);
                    }

                    drawLines(g, wrappedLines, 5, topMargin, 1);

                    // Entries for this page, capped at ten and at the number parsed. Each entry
                    // puts rank and name on one line, the score half a line below, and the next
                    // entry a full lineH down.
                    int start = itemsPerPage * pageIndex;
                    int end = start + itemsPerPage;
                    if (end > 10)
                    {
                        end = 10;
                    }
                    if (end > NetworkTask.scoreParser.count)
                    {
                        end = NetworkTask.scoreParser.count;
                    }
                    for (int idx = start; idx < end; idx++)
                    {
                        GameCanvas.drawString(g, "" + (idx + 1) + ". ", 10, lineY, 4);
                        GameCanvas.drawString(g, ellipsize(NetworkTask.scoreParser.names[idx], charsPerLine * 5 / 8) + ":",
                                     columnX, lineY, 1);
                        int scoreY = lineY + lineH / 2;
                        lineY = scoreY + lineH / 2;
                        GameCanvas.drawString(g, "" + NetworkTask.scoreParser.scores[idx], columnX, scoreY, 1);
                    }
                }
                else
                {
                    drawLines(g, GameCanvas.wrapText(GameCanvas.getText(123), 5, GameCanvas.screenWidth), 5, GameCanvas.screenHeight >> 1, 1);
                }
            }
        }
        if (!messageShown)
        {
            if (visibleCount != 0)
            {
                // List height is the number of rows times rowStep, minus the trailing gap. Above
                // 60% of the screen, only the rows that fit are drawn, and the window follows the
                // selection. For example, 8 items with rowStep 16 on a 160-pixel screen allow 6
                // rows; with selectedIndex 7, items 2 to 7 are drawn and the bar sits on the sixth
                // row.
                int listH = visibleCount * rowStep - 5;
                int maxListH = (GameCanvas.screenHeight * 6) / 10;

                if (listH > maxListH)
                {
                    listCount = maxListH / rowStep;
                    listH = listCount * rowStep - 5;

                    if (selectedIndex != visibleCount - 1)
                    {
                        drawScrollBars(g, -1, (GameCanvas.screenHeight * 9) / 10, -1);
                    }
                    if (selectedIndex >= listCount)
                    {
                        highlightRow = listCount - 1;
                        item = selectedIndex - listCount + 1;
                        listCount += item;
                        drawScrollBars(g, (GameCanvas.screenHeight * 35) / 40, -1, -1);
                    }
                }
                drawY = listCenterY - listH / 2;
            }

            // A screen with a message draws it first, and the list starts one row below it instead
            // of at the centred position.
            if (getMessageId(-1) != -1)
            {
                drawY = rowStep + drawWrapped(g);
            }

            if (listCount != 0)
            {
                int highlightH = GameCanvas.fontHeight + 4;
                // Flag 4096 hides the highlight. Otherwise a white band is drawn with a black fill
                // over it that starts a quarter line lower, leaving a white top edge above the
                // selected row.
                if (hasFlag(-1, 4096) == false)
                {
                    int barH = GameCanvas.fontHeight / 4;
                    g.setColor(0xffffff);
                    int barY = drawY + highlightRow * rowStep - 2;
                    g.fillRect(-1, barY - 1, GameCanvas.screenWidth + 1, highlightH + barH);
                    g.setColor(0);
                    g.fillRect(-1, (barY - 1) + barH, GameCanvas.screenWidth + 1, highlightH - barH);
                }

                while (item < listCount)
                {
                    String label = GameCanvas.getText(getLabelId(-1, item));
                    int step;
                    // The sound entry shows its label followed by text 37 or 38, chosen by the
                    // current sound setting.
                    if (isSoundToggle(item) == true)
                    {
                        String lockedLabel = GameCanvas.getText(getLabelId(-1, item));
                        if (getTarget(-1, item) == 551)
                        {
                            lockedLabel = (new StringBuffer()).append(lockedLabel).append(" ").append(GameCanvas.getText(37 + (GameCanvas.soundOn ? 1 : 0))).toString();
                        }
                        step = drawText(g, lockedLabel, drawY);
                    }
                    else
                    {
                        step = drawText(g, label, drawY);
                    }
                    item++;
                    drawY += step;
                }
            }
        }

        GameCanvas.drawSoftKeys(g);
    }

    /**
     * Reads keys for the current screen: vertical selection, firing targets, the right soft key,
     * the horizontal cursor and paging. Then, on ticks with tickPhase 1, it runs per-screen
     * updates using the direction the cursor moved in this same call; a move made on another tick
     * phase triggers none of them.
     */
    public void handleInput()
    {
        int direction = 0;
        if (screenId == -1)
        {
            return;
        }
        if (visibleCount > 0 && hasFlag(-1, 32) == false)
        {
            boolean moveUp;
            int downKey;
            // Flag 4096 lays the list out horizontally, so keys 3 and 4 move the selection.
            if (hasFlag(-1, 4096) == false)
            {
                moveUp = GameCanvas.wasPressed(5);
                downKey = 6;
            }
            else
            {
                moveUp = GameCanvas.wasPressed(3);
                downKey = 4;
            }
            boolean moveDown = GameCanvas.wasPressed(downKey);
            // Flag 8 swaps the two keys, and flag 16 stops at the ends instead of wrapping; with 3
            // items and wrapping, moving back from 0 goes to 2.
            boolean reversed = hasFlag(-1, 8);
            boolean wrap = hasFlag(-1, 16) == false;
            if (!reversed && moveUp || reversed && moveDown)
            {
                selectedIndex--;
                if (selectedIndex < 0)
                {
                    if (wrap)
                    {
                        selectedIndex = visibleCount - 1;
                    }
                    else
                    {
                        selectedIndex = 0;
                    }
                }
            }
            else if (!reversed && moveDown || reversed && moveUp)
            {
                selectedIndex++;
                if (selectedIndex == visibleCount)
                {
                    if (wrap)
                    {
                        selectedIndex = 0;
                    }
                    else
                    {
                        selectedIndex = visibleCount - 1;
                    }
                }
            }
        }

        // On the sound entry, keys 1 and 7 toggle sound. During a battle it tries playSound(3,
        // ...) and falls back to sound 0.
        if (getCount(-1) > 0 && isSoundToggle(selectedIndex) == true)
        {
            if ((GameCanvas.wasPressed(1) || GameCanvas.wasPressed(7)) && getTarget(-1, selectedIndex) == 551)
            {
                GameCanvas.soundOn = !GameCanvas.soundOn;
                if (GameCanvas.soundOn)
                {
                    if (GameCanvas.currentBattle != null)
                    {
                        if (!GameCanvas.playSound(3, 2 | GameCanvas.musicFlags, false))
                        {
                            GameCanvas.playSound(0, 1, false);
                        }
                    }
                    else
                    {
                        GameCanvas.playSound(0, 1, true);
                    }
                }
                else
                {
                    GameCanvas.stopSound();
                }
            }
        }
        else
        {
            // Normal screens fire the selected item's target on key 7 or 1. Screens with flag 256
            // or 2048 fire only the left soft key, and only on key 1.
            if (hasFlag(-1, 256) == false && hasFlag(-1, 2048) == false)
            {
                if (GameCanvas.wasPressed(7) || GameCanvas.wasPressed(1))
                {
                    goScreen(getTarget(-1, selectedIndex));
                }
            }
            else if (GameCanvas.wasPressed(1))
            {
                goScreen(getTarget(-1, -1));
            }
        }
        if (GameCanvas.wasPressed(2))
        {
            // Leaving the options screen saves the settings first.
            if (screenId == 2)
            {
                GameCanvas.storage.save();
            }
            goScreen(getTarget(-1, -2));
        }
        // Flag 2048 turns off cursor and paging keys. The cursor wraps through 0..itemTotal-1, so
        // with 4 cars, right from 3 goes to 0.
        if (hasFlag(-1, 2048) == false)
        {
            if (GameCanvas.wasPressed(3))
            {
                cursor--;
                direction = -1;
                if (cursor < 0)
                {
                    cursor = itemTotal - 1;
                }
            }
            if (GameCanvas.wasPressed(4))
            {
                cursor++;
                direction = 1;
                if (cursor >= itemTotal)
                {
                    cursor = 0;
                }
            }
            boolean pageUp;
            boolean pageDown;
            // Without flag 64, paging steps while a key is held (or on key repeat in touch mode);
            // with it, paging steps once per press. pageIndex is clamped at both ends.
            if (hasFlag(-1, 64) == false)
            {
                if (!GameCanvas.touchMode)
                {
                    pageUp = GameCanvas.isHeld(5);
                    pageDown = GameCanvas.isHeld(6);
                }
                else
                {
                    pageUp = GameCanvas.isRepeated(5);
                    pageDown = GameCanvas.isRepeated(6);
                }
            }
            else
            {
                pageUp = GameCanvas.wasPressed(5);
                pageDown = GameCanvas.wasPressed(6);
            }
            if (pageUp)
            {
                pageIndex--;
                if (pageIndex < 0)
                {
                    pageIndex = 0;
                }
            }
            if (pageDown)
            {
                pageIndex++;
                if (pageIndex >= pageCount)
                {
                    pageIndex = pageCount - 1;
                }
            }
        }
        if (GameCanvas.tickPhase == 1)
        {
            if (NetworkTask.operatorType != 0 && screenId == 45)
            {
                if (NetworkTask.nicknameFocused && GameCanvas.getTime() > NetworkTask.charCommitTime)
                {
                    NetworkTask.appendNewChar = true;
                    NetworkTask.charIndex = -1;
                }
                // cursorBlink counts up and restarts at 0 after passing 8; paint shows the
                // underscore while it is below 8.
                if (NetworkTask.cursorBlink++ > 8)
                {
                    NetworkTask.cursorBlink = 0;
                }
                // Up or down moves focus between nickname and password where a password field
                // exists. lastKeyCode is then cleared so the key is handled only once.
                if (NetworkTask.operatorType != 2 && (GameCanvas.lastKeyCode == GameCanvas.upKeyCode || GameCanvas.lastKeyCode == GameCanvas.downKeyCode))
                {
                    NetworkTask.nicknameFocused = !NetworkTask.nicknameFocused;
                }
                StringBuffer buffer;
                if (NetworkTask.nicknameFocused)
                {
                    buffer = NetworkTask.registerNameBuffer;
                }
                else
                {
                    buffer = NetworkTask.passwordBuffer;
                }
                NetworkTask.handleKey(buffer);
                GameCanvas.lastKeyCode = GameCanvas.noKeyCode;
            }
            // Screen 1 answers itself after 10000 getTime units, keeping the current sound
            // setting.
            if (screenId == 1 && GameCanvas.getTime() - lastInputTime > 10000)
            {
                int nextCommand;
                if (GameCanvas.soundOn)
                {
                    nextCommand = 506;
                }
                else
                {
                    nextCommand = 511;
                }
                goScreen(nextCommand);
            }

            // On the city menu, a cursor move seeks the next or previous city and rebuilds the
            // screen when one is found.
            if (screenId == 18 && (direction > 0 ? BattleScreen.seekNextCity(true) : (direction < 0 && BattleScreen.seekPrevCity(true))))
            {
                goScreen(18);
            }
            if (screenId == 19)
            {
                int stage = BattleScreen.getDialogType();
                // Dialog types 5 and 6 run the message as a ticker halfway between the newscaster
                // image and messageAreaBottom; it is started once and then advanced on later
                // ticks.
                if (stage == 5 || stage == 6)
                {
                    if (GameCanvas.messageBox == null)
                    {
                        String text = GameCanvas.getText(getMessageId(-1));
                        int mbLineY;
                        if (newscaster != null)
                        {
                            int nsy = GameCanvas.centerY + newscaster.getHeight() / 2;
                            mbLineY = nsy + (GameCanvas.messageAreaBottom - nsy) / 2;
                        }
                        else
                        {
                            mbLineY = GameCanvas.screenHeight / 2;
                        }
                        GameCanvas.showTicker(text, 0, mbLineY - GameCanvas.fontHeight / 2, GameCanvas.screenWidth);
                    }
                    else
                    {
                        GameCanvas.updateMessageBox();
                    }
                }
            }
            if (screenId == 22 && (direction > 0 ? BattleScreen.seekNextChallengeCity() : (direction < 0 && BattleScreen.seekPrevChallengeCity())))
            {
                goScreen(22);
            }

            if (screenId == 25 && (direction > 0 ? BattleScreen.seekNextChallengeCity() : (direction < 0 && BattleScreen.seekPrevChallengeCity())))
            {
                goScreen(25);
            }
            // The pickers follow the cursor: pendingSelect or focusSlot takes the new position,
            // and the preview reloads.
            if (screenId == 37 && direction != 0)
            {
                pendingSelect = cursor;
                loadPaintPreview(cursor);
            }
            if (screenId == 36 && direction != 0)
            {
                focusSlot = cursor;
                showCarPreview();
            }
        }
    }

    /**
     * Routes an id: 500 does nothing, ids above 500 are commands for handleCommand, and lower ids
     * open that screen. Opening resets paging, selection and cursor, rebuilds state-dependent
     * screens, refreshes the soft keys and wraps the message. A sound plays for every id except 1
     * and 500.
     */
    public synchronized void goScreen(int nextScreen)
    {
        if (nextScreen == 500)
        {
            return;
        }
        // A pending interrupt diverts any screen to 13 and stores the wanted one in resumeScreen,
        // which command 522 reopens.
        if (nextScreen < 500)
        {
            if (!GameCanvas.interruptPending)
            {
                if (GameCanvas.remapScreens && !GameCanvas.gameActive)
                {
                    nextScreen = GameCanvas.remapScreen(nextScreen);
                }
            }
            else
            {
                GameCanvas.resumeScreen = nextScreen;
                GameCanvas.interruptPending = false;
                nextScreen = 13;
            }
        }
        if (nextScreen < 500)
        {
            pageIndex = 0;
            int screen = nextScreen;
            // Screen 0 during a game means the pause menu: 4, or 5 when paused in the intro.
            if (screen == 0)
            {
                if (GameCanvas.gameActive == true)
                {
                    if (!GameCanvas.pausedInIntro)
                    {
                        screen = 4;
                    }
                    else
                    {
                        screen = 5;
                    }
                }
            }

            layout(GameCanvas.screenHeight * 3 / 20, GameCanvas.screenHeight * 17 / 20);
            // Screen 4 is rebuilt because its career entry depends on mapByte; each rebuild sets
            // rowCount to the slot so endRow overwrites it.
            if (screen == 4)
            {
                rowCount = 4;
                buildPauseMenu();
            }
            switch (screen)
            {
            default:
                break;

            case 21:
                rowCount = 21;
                buildRaceListMenu();
                break;

            case 23:
                rowCount = 23;
                buildHotLapsMenu();
                break;

            case 24:
                rowCount = 24;
                buildPursuitMenu();
                break;

            case 18:
                BattleScreen.careerRow = BattleScreen.careerCityRow;
                rowCount = 18;
                buildCityMenu();
                break;

            case 25:
                rowCount = 25;
                buildRecordsMenu();
                break;

            case 22:
                rowCount = 22;
                buildChallengeMenu();
                break;

            case 20:
                rowCount = 20;
                buildJobListMenu();
                break;
            }
            if (screen == 19)
            {
                GameCanvas.resetMessageBox();
                rowCount = 19;
                buildBriefingMenu();
            }
            if (screen == 0)
            {
                cursor = 0;
                rowCount = 0;
                buildStartMenu();
            }

            lastInputTime = GameCanvas.getTime();
            selectedIndex = 0;
            screenId = screen;
            visibleCount = getCount(-1);
            GameCanvas.setSoftKeys(getLabelId(-1, -1), getLabelId(-1, -2));
            cursor = 0;
            itemTotal = 0;
            // Flag 1024 measures the widest label; rating screens 55 and 48 use it to centre their
            // left-aligned column through textX.
            if (hasFlag(-1, 1024) == true)
            {
                maxLabelWidth = 0;
                int count = getCount(screen);
                for (int i = 0; i < count; i++)
                {
                    int width = GameCanvas.stringWidth(GameCanvas.getText(getLabelId(screen, i)));
                    if (width > maxLabelWidth)
                    {
                        maxLabelWidth = width;
                    }
                }
            }

            if (screen == 55 || screen == 48)
            {
                textX = (GameCanvas.screenWidth - maxLabelWidth) / 2;
                if (screen == 55 && NetworkTask.operatorType == 3)
                {
                    selectedIndex = 5;
                }
            }

            // High score paging: fontHeight 11 gives lines of 28 and a 160-pixel screen a list of
            // 106, so 3 entries fit per page and 10 entries take 4 pages.
            if (screen == 44)
            {
                NetworkTask.scoreLineHeight = (3 + GameCanvas.fontHeight)
                                       * 2;
                NetworkTask.scoreListHeight = GameCanvas.screenHeight * 2 / 3;
                itemsPerPage = NetworkTask.scoreListHeight / NetworkTask.scoreLineHeight;
                pageCount = NetworkTask.scoreEntryCount / itemsPerPage;
                if (NetworkTask.scoreEntryCount % itemsPerPage != 0)
                {
                    pageCount++;
                }

                String insetText = (new StringBuffer()).append(GameCanvas.getText(125)).append(" ").append(NetworkTask.scoreParser.version).toString();
                // A score list version below 1 shows text 126 instead of the version line.
                if (NetworkTask.scoreParser.version < 1)
                {
                    insetText = GameCanvas.getText(126);
                }
                wrappedLines = GameCanvas.wrapText(insetText, 5, GameCanvas.screenWidth);
            }
            // The paint picker starts on the pending paint if one was chosen, and otherwise on the
            // colour in use.
            if (screenId == 37)
            {
                itemTotal = paintColorCount;
                int selection;
                if (pendingSelect != -1)
                {
                    selection = pendingSelect;
                }
                else
                {
                    selection = GameCanvas.selectedColor;
                }
                cursor = selection;
                loadPaintPreview(cursor);
            }
            // The car picker starts on focusSlot, or on the selected car when focusSlot is -1.
            if (screenId == 36)
            {
                itemTotal = carNameIds.length;
                int selection;
                if (focusSlot == -1)
                {
                    selection = BattleScreen.selectedCar;
                }
                else
                {
                    selection = focusSlot;
                }
                cursor = selection;
                showCarPreview();
            }
            // Wrapping runs after screenId and the layout are set, because wrapMessage reads both.
            if (getMessageId(-1) != -1)
            {
                wrapMessage();
            }
        }
        else
        {
            handleCommand(nextScreen);
        }
        if (nextScreen != 1)
        {
            GameCanvas.playSound(3, 2 | GameCanvas.musicFlags, false);
        }
    }
}
