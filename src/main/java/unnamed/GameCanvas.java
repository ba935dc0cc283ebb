/*
 * Runs the whole game on one canvas. A thread calls frame() about every framePeriod ms for as long
 * as host is set, holding the menu object's lock, which paint also takes. Key callbacks on the
 * event thread only set bits under keyLock. Each frame snapshots those bits, advances a game clock
 * that is scaled during a race, applies any state change deferred through changeState or setMode,
 * then hands control to the menu, the step-by-step race loader, the intro text or the battle.
 * Static fields hold screen metrics, text, overlays, sound and an eight-slot cache of car sprites
 * that other classes use directly.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.ToneControl;

import com.iplay.ff42d.FF42D;

/**
 * The game canvas and engine: metrics and text, the game clock, game-action input, sound,
 * message boxes, the state machine (menu, race loading, intro, race) and resource loading.
 */
public class GameCanvas
    extends Canvas
    implements Runnable {

    // states of the frame loop; 5, 6 and 7 are transitions only
    private static final int RACE = 0;
    private static final int MENU = 1;
    private static final int LOADING = 2;
    private static final int INTRO = 3;
    private static final int SLOTS = 8;

    /**
     * sizeChanged fills these; messageAreaBottom leaves one text line plus 4 pixels at the bottom.
     */
    public static int screenWidth, screenHeight, centerX, centerY, fontHeight, viewHeight, messageAreaBottom;
    public static String language = "EN";
    public static String[] textTable;
    public static boolean languageSelectable;
    public static Image logo;
    /**
     * Set each frame: 1 in the menu state, 0 otherwise.
     */
    public static int tickPhase;
    public static boolean touchMode, pauseRequest, scrolling;
    public static int lastKeyCode, upKeyCode, downKeyCode, scrollPos, scrollLimit;
    public static final int noKeyCode = 0, keyClear = -8;
    public static int musicFlags;
    public static boolean soundOn;
    /**
     * framePeriod is the target length of one loop pass in ms; timeScale is the race clock speed
     * per mille, so 1000 is real time.
     */
    public static int framePeriod = 42, timeScale = 1000;
    public static Object messageBox;
    public static boolean gameActive, pausedInIntro, interruptPending, remapScreens, quickStart, showIntro, offerScoreSubmit;
    public static boolean firstShopVisit = true;
    /**
     * profileState stays -1 until enter(7) sets it to 0; startApp reads -1 as "no profile yet".
     */
    public static int resumeScreen, returnScreen, profileState = -1, afterRaceScreen, selectedColor, retryCount, credits;
    public static String extraLink;
    public static FF42D host;
    public static GameMenu menu;
    public static Storage storage;
    public static BattleScreen currentBattle;
    /**
     * These per-slot arrays are indexed by the slot number allocSlot returns, and releaseSlot
     * clears them.
     */
    public static SpriteSheet[] sprites = new SpriteSheet[SLOTS];
    public static int[] frameWidths = new int[SLOTS], frameHeights = new int[SLOTS], frameStride = new int[SLOTS],
        rotations = new int[SLOTS], layerCounts = new int[SLOTS];
    public static int[][] cornerX = new int[SLOTS][], cornerY = new int[SLOTS][], angleTable = new int[SLOTS][];

    private static final Font font = Font.getDefaultFont();
    private static final Object keyLock = new Object();
    /**
     * pendingState -1 means no change is waiting; any other value is applied by enter() at the
     * start of the next frame.
     */
    private static int state = MENU, pendingState = -1;
    /**
     * time is the game clock in ms, delta its step in the last frame, and scaleRest the leftover
     * of real ms times timeScale that has not yet made a whole game ms.
     */
    private static int time, delta, frames, scaleRest, loadPercent;
    private static long lastTick;
    private static boolean frozen, clockRunning = true, interrupted;
    /**
     * latched and held are written by the key callbacks; pressed, down and repeated are the
     * per-frame copies read by the game. Bit n stands for action n.
     */
    private static int latched, held, pressed, down, repeated, keyCodeLatch;
    /**
     * Next auto-repeat time for each action 1..7.
     */
    private static long[] repeatAt = new long[8];
    private static int cheatCode;
    private static boolean cheatPending;
    /**
     * Text ids for the soft key labels; 1000 or a negative value shows no label.
     */
    private static int softLeft = 1000, softRight = 1000;
    private static String[] introLines;
    private static int msgX, msgY, msgW, msgEnd, msgTextX, msgTextW, msgAlign, msgTextY, msgMaxLines, tickerX;
    private static int portraitFrame = -1, portraitX, portraitY;
    private static int fadeStart, fadeLength;
    private static Player music;
    private static long soundUntil;
    private static int soundPriority;
    /**
     * A key is sheet * 8 + pal + 1, and -1 marks a free slot; for example sheet 2 with palette 3
     * gives 20. findFallbackSlot recovers the sheet as (key - 1) / 8, which only works while pal
     * is below 8.
     */
    private static int[] slotKeys = {-1, -1, -1, -1, -1, -1, -1, -1};

    public GameCanvas() {
        setFullScreenMode(true);
        sizeChanged(getWidth(), getHeight());
        upKeyCode = getKeyCode(UP);
        downKeyCode = getKeyCode(DOWN);
        // Read in two-character codes; if any code has a .txt resource, the language choice is
        // offered.
        String others = "DEESFRIT";
        for (int i = 0; i < others.length(); i += 2) {
            if (resourceExists(others.substring(i, i + 2) + ".txt")) {
                languageSelectable = true;
            }
        }
        // Starts the frame clock here so the first frame does not measure time since the epoch.
        lastTick = System.currentTimeMillis();
    }

    protected void sizeChanged(int w, int h) {
        screenWidth = w;
        screenHeight = h;
        centerX = w / 2;
        centerY = h / 2;
        fontHeight = font.getHeight();
        viewHeight = h;
        messageAreaBottom = h - fontHeight - 4;
    }

    // ---- frame loop and state machine ----

    public void run() {
        while (host != null) {
            long start = System.currentTimeMillis();
            // Copied to a local so lock and unlock use the same object even if the menu field
            // changes during the frame.
            GameMenu m = menu;
            if (m != null) {
                try {
                    synchronized (m) {
                        frame(start);
                    }
                } catch (Throwable t) {
                    // An exception only loses this frame; the loop carries on.
                    t.printStackTrace();
                }
            }
            repaint();
            serviceRepaints();
            long rest = framePeriod - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 5 ? rest : 5);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static void frame(long now) {
        int real = (int) (now - lastTick);
        lastTick = now;
        // A stall longer than 250 ms, such as time spent hidden, advances the clock by at most 250
        // ms.
        if (real > 250) {
            real = 250;
        }
        // Taken as one snapshot under the callbacks' lock so a key event cannot land between these
        // assignments. latched is cleared, but held keeps the keys still down.
        synchronized (keyLock) {
            pressed = latched;
            latched = 0;
            down = held;
            lastKeyCode = keyCodeLatch;
            keyCodeLatch = noKeyCode;
        }
        repeated = 0;
        // A fresh press repeats at once, then 400 ms later, then every 100 ms while held: for a
        // press at 0 the repeats come at 0, 400, 500 and 600.
        for (int a = 1; a < 8; a++) {
            if ((pressed & (1 << a)) != 0) {
                repeatAt[a] = now + 400;
                repeated |= 1 << a;
            } else if ((down & (1 << a)) != 0 && now >= repeatAt[a]) {
                repeatAt[a] = now + 100;
                repeated |= 1 << a;
            }
        }
        // the game clock: scaled by timeScale in a race, stopped while inactive or while the race is paused
        int d = real;
        if (state == RACE) {
            // Fractions are carried over. With real 42 and timeScale 71, 2982 gives d = 2 with 982
            // left; the next frame has 3964, which gives d = 3 with 964 left. While clockRunning
            // is false the race clock adds nothing.
            scaleRest += clockRunning ? real * timeScale : 0;
            d = scaleRest / 1000;
            scaleRest -= d * 1000;
        } else if (state == MENU && gameActive) {
            // In the menu during an active game, which is the pause menu, the clock stands still.
            d = 0;
        }
        time += d;
        delta = d;
        frames++;

        // A change requested during the last frame takes effect before this frame's input and
        // update.
        if (pendingState != -1) {
            int s = pendingState;
            pendingState = -1;
            enter(s);
        }
        // hideNotify sets interrupted, and it waits here until loading ends. A race or intro opens
        // the pause menu; any menu screen but 13 is entered again.
        if (interrupted && state != LOADING) {
            interrupted = false;
            if (state == RACE || state == INTRO) {
                openPause(state == INTRO);
            } else if (menu.screenId != 13) {
                menu.goScreen(menu.screenId);
            }
        }
        tickPhase = state == MENU ? 1 : 0;
        switch (state) {
            case MENU:
                if (GameMenu.confirming) {
                    // While GameMenu.confirming is set, every frame sends the menu to screen 505
                    // before its input is handled.
                    menu.goScreen(505);
                }
                menu.handleInput();
                break;
            case LOADING:
                // runStep does one part of the loading per frame and returns true when done, so
                // the progress bar gets painted between steps.
                if (currentBattle.runStep()) {
                    // showIntro: the objective is shown before the race starts
                    String intro = showIntro ? BattleScreen.getBriefingText() : null;
                    if (intro != null) {
                        introLines = wrapText(intro, 5, screenWidth);
                    }
                    enter(intro != null ? INTRO : RACE);
                }
                break;
            case INTRO:
                // Back (action 2) pauses; OK or fire (1 or 7) starts the race.
                if (wasPressed(2)) {
                    openPause(true);
                } else if (wasPressed(1) || wasPressed(7)) {
                    enter(RACE);
                }
                break;
            case RACE:
                BattleScreen battle = currentBattle;
                battle.handleInput();
                // The battle's input may have asked for a state change; update is then skipped for
                // this frame.
                if (pendingState != -1) {
                    break;
                }
                if (pauseRequest) {
                    pauseRequest = false;
                    openPause(false);
                    break;
                }
                battle.update();
                // Digits collected in keyPressed are handed to the battle after its update.
                if (cheatPending) {
                    cheatPending = false;
                    battle.onCheatCode(cheatCode);
                }
                break;
        }
    }

    private static void enter(int s) {
        switch (s) {
            case RACE:
            case INTRO:
                state = s;
                // Entering RACE restores the timing that openPause saved; the intro instead shows
                // text 34 on the left soft key and nothing on the right.
                if (s == RACE) {
                    currentBattle.restoreTiming();
                } else {
                    setSoftKeys(34, 1000);
                }
                // Cleared so the key that caused the change is not seen again by the new state.
                resetInput();
                break;
            case LOADING:
                // The menu's assets and every sprite slot are released first so the race loader
                // starts with an empty slot cache; loadPercent 0 starts the bar empty.
                menu.release();
                releaseAllSlots();
                gameActive = true;
                clearOverlays();
                loadPercent = 0;
                state = LOADING;
                break;
            // State 5 returns from a race to the menu; the battle is reset and dropped.
            case 5:
                gameActive = false;
                pausedInIntro = false;
                state = MENU;
                if (currentBattle != null) {
                    currentBattle.reset();
                    currentBattle = null;
                }
                // race results (money, unlocked levels and cars, records) are kept at once
                storage.save();
                resetInput();
                // Reloads the menu assets that entering LOADING released.
                menu.loadAssets();
                returnScreen = 0;
                // The submit screen is offered only when submission was requested and
                // NetworkTask.operatorType is non-zero; the flag is cleared either way.
                if (offerScoreSubmit && NetworkTask.operatorType != 0) {
                    // offer to submit the score; 562 returns to the result screen
                    returnScreen = afterRaceScreen;
                    menu.goScreen(56);
                } else {
                    menu.goScreen(afterRaceScreen);
                }
                offerScoreSubmit = false;
                break;
            case 6:
                // State 6 quits: destroyApp saves and clears host, which also ends the frame loop.
                FF42D midlet = host;
                midlet.destroyApp(true);
                midlet.notifyDestroyed();
                break;
            case 7:
                // State 7 sets profileState to 0 and opens screen 1.
                profileState = 0;
                menu.goScreen(1);
                break;
        }
    }

    /**
     * Timing is saved only when leaving a running race; entering RACE later restores it.
     * pausedInIntro records where the pause started, and music stops while paused.
     */
    private static void openPause(boolean fromIntro) {
        if (state == RACE) {
            currentBattle.saveTiming();
        }
        pausedInIntro = fromIntro;
        state = MENU;
        stopSound();
        resetInput();
        menu.goScreen(0);
    }

    /**
     * Deferred until the next frame starts; a second call in the same frame overwrites the first.
     */
    public static void changeState(int s) {
        pendingState = s;
    }

    /**
     * Same deferred mechanism as changeState.
     */
    public static void setMode(int m) {
        pendingState = m;
    }

    /** now = write at once; otherwise the save when the race ends (enter(5)) keeps it */
    public static void saveProgress(boolean now) {
        if (now) {
            storage.save();
        }
    }

    public static int remapScreen(int screen) {
        return screen;
    }

    public static int getCurrentScore() {
        return credits;
    }

    /**
     * Runs under the same menu lock as frame(), so it never draws a half-updated state. state only
     * ever holds MENU, RACE, LOADING or INTRO, so the last branch draws loading or intro.
     */
    protected void paint(Graphics g) {
        GameMenu m = menu;
        if (m == null) {
            return;
        }
        synchronized (m) {
            g.setClip(0, 0, screenWidth, screenHeight);
            if (state == MENU) {
                m.paint(g);
            } else if (state == RACE) {
                currentBattle.drawScreen(g);
            } else {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (state == LOADING) {
                    // The bar is three quarters of the screen wide. At 240 pixels: w = 180, x =
                    // 30, and 50% fills 177 * 50 / 100 = 88 pixels.
                    int w = screenWidth * 3 / 4;
                    int x = (screenWidth - w) / 2;
                    int y = centerY - fontHeight / 2;
                    g.setColor(0xffffff);
                    g.drawRect(x, y, w, fontHeight);
                    g.fillRect(x + 2, y + 2, (w - 3) * loadPercent / 100, fontHeight - 3);
                } else {
                    // Lines are fontHeight + 3 apart and the block is centred vertically; 5 lines
                    // with fontHeight 15 take 90 pixels.
                    int y = (screenHeight - introLines.length * (fontHeight + 3)) / 2;
                    for (int i = 0; i < introLines.length; i++) {
                        drawString(g, introLines[i], 5, y, 1);
                        y += fontHeight + 3;
                    }
                    drawSoftKeys(g);
                }
            }
        }
    }

    /**
     * pauseApp also calls this. frame() consumes interrupted, while interruptPending is left for
     * other code to read.
     */
    public void hideNotify() {
        interruptPending = true;
        interrupted = true;
    }

    public void showNotify() {
        // Restarts the clock so the time spent hidden is not counted.
        resetClock();
    }

    // ---- input ----

    protected void keyPressed(int code) {
        // Called on the event thread, so it only sets bits under keyLock; frame() reads them.
        int a = action(code);
        synchronized (keyLock) {
            keyCodeLatch = code;
            if (a != 0) {
                latched |= 1 << a;
                held |= 1 << a;
            }
        }
        if (state == RACE && code >= KEY_NUM0 && code <= KEY_NUM9) {
            // Keeps the last four digits typed in a race: 1, 2, 3, 4, 5 gives 2345, and each digit
            // passes the current code to the battle.
            cheatCode = (cheatCode * 10 + code - KEY_NUM0) % 10000;
            cheatPending = true;
        }
    }

    /**
     * Only held is cleared. A latched press stays latched, so a press and release within one frame
     * still counts as pressed.
     */
    protected void keyReleased(int code) {
        int a = action(code);
        synchronized (keyLock) {
            held &= ~(1 << a);
        }
    }

    // 1 = left soft key / OK, 2 = right soft key / back, 3-6 = left, right, up, down, 7 = fire
    private int action(int code) {
        // -6 and -7 are the codes taken as the left and right soft keys.
        if (code == -6) {
            return 1;
        }
        if (code == -7) {
            return 2;
        }
        if (code >= KEY_NUM0 && code <= KEY_NUM9) {
            // digits steer only in a race; in the menus they are text input
            if (state != RACE && state != INTRO) {
                return 0;
            }
            switch (code) {
                case KEY_NUM2: return 5;
                case KEY_NUM4: return 3;
                case KEY_NUM5: return 7;
                case KEY_NUM6: return 4;
                case KEY_NUM8: return 6;
            }
            return 0;
        }
        int ga = 0;
        // getGameAction throws IllegalArgumentException for a code that is not a valid key, which
        // gives action 0.
        try {
            ga = getGameAction(code);
        } catch (IllegalArgumentException e) {
            return 0;
        }
        switch (ga) {
            case LEFT: return 3;
            case RIGHT: return 4;
            case UP: return 5;
            case DOWN: return 6;
            case FIRE: return 7;
        }
        return 0;
    }

    /**
     * True only in the frame after a fresh press.
     */
    public static boolean wasPressed(int a) {
        return (pressed & (1 << a)) != 0;
    }

    /**
     * True while the key is down, as of this frame's snapshot.
     */
    public static boolean isHeld(int a) {
        return (down & (1 << a)) != 0;
    }

    /**
     * Either a fresh press or a key still down.
     */
    public static boolean isTapped(int a) {
        return ((pressed | down) & (1 << a)) != 0;
    }

    /**
     * True on a fresh press and on each auto-repeat step.
     */
    public static boolean isRepeated(int a) {
        return (repeated & (1 << a)) != 0;
    }

    /**
     * Also clears held, so a key that is still down counts only after it is pressed again.
     */
    public static void resetInput() {
        synchronized (keyLock) {
            latched = held = pressed = down = repeated = 0;
            lastKeyCode = keyCodeLatch = noKeyCode;
        }
    }

    // ---- clocks and the (frame period, time scale) pair ----

    public static int getTime() {
        return time;
    }

    public static int getDelta() {
        return delta;
    }

    public static int getFrameCount() {
        return frames;
    }

    /**
     * Percent 0..100, drawn as the loading bar by paint.
     */
    public static void setLoadProgress(int percent) {
        loadPercent = percent;
    }

    /** periodMs = frame period in ms, speedPerMille = game speed per mille (71 = slow motion after the finish) */
    public static void setFrameTiming(int periodMs, int speedPerMille) {
        framePeriod = periodMs;
        timeScale = speedPerMille;
    }

    /** restarts the frame clock after a pause: the time spent paused is not counted as a frame */
    public static void resetClock() {
        lastTick = System.currentTimeMillis();
        scaleRest = 0;
    }

    public static void setFrozen(boolean b) {
        // frozen only affects what isPaused reports; the clock is controlled by clockRunning.
        frozen = b;
    }

    public static void setClockRunning(boolean b) {
        // false stops the race clock (delta 0) while frames go on.
        clockRunning = b;
    }

    public static boolean isPaused() {
        return frozen;
    }

    // ---- text ----

    public static String getText(int id) {
        // Ids from 999 up are passed to menu.buildMessage. If it returns 999, the text it composed
        // in GameMenu.message is used; otherwise its result is looked up as an ordinary id. Ids
        // out of range or without text give "".
        if (id >= 999 && menu != null) {
            id = menu.buildMessage(id);
            if (id == 999) {
                return GameMenu.message;
            }
        }
        if (textTable == null || id < 0 || id >= textTable.length || textTable[id] == null) {
            return "";
        }
        return textTable[id];
    }

    /** Reads /LANG.txt (UTF-8, one "id=text" per line, "\n" for a line break) into textTable. */
    public static void loadLanguage(String lang, String[] table) {
        String s;
        try {
            s = new String(readAll(LimitedInputStream.openResource(GameCanvas.class, "/" + lang + ".txt")), "UTF-8");
        } catch (Throwable t) {
            return;
        }
        if (s.length() > 0 && s.charAt(0) == '\uFEFF') {
            s = s.substring(1);
        }
        int max = -1;
        for (int pass = 0; pass < 2; pass++) {
            int pos = 0;
            while (pos < s.length()) {
                int end = s.indexOf('\n', pos);
                if (end < 0) {
                    end = s.length();
                }
                String line = s.substring(pos, end);
                pos = end + 1;
                int eq = line.indexOf('=');
                int id;
                try {
                    // A line without '=' parses "" and throws, so blank and non-numeric lines are
                    // skipped, as are negative ids.
                    id = Integer.parseInt(line.substring(0, eq < 0 ? 0 : eq).trim());
                } catch (NumberFormatException e) {
                    continue;
                }
                if (id < 0) {
                    continue;
                }
                if (pass == 0) {
                    max = id > max ? id : max;
                    continue;
                }
                StringBuffer text = new StringBuffer();
                for (int i = eq + 1; i < line.length(); i++) {
                    char c = line.charAt(i);
                    // A backslash followed by n becomes a line break, and carriage returns are
                    // dropped so CRLF files read the same.
                    if (c == '\\' && i + 1 < line.length() && line.charAt(i + 1) == 'n') {
                        c = '\n';
                        i++;
                    } else if (c == '\r') {
                        continue;
                    }
                    text.append(c);
                }
                // For a repeated id, the later line wins.
                table[id] = text.toString();
            }
            if (pass == 0) {
                // The given table is reused if it is long enough; with max 120 and a table of 100
                // a new array of 121 is made. Either way every entry is cleared.
                if (table == null || table.length <= max) {
                    table = new String[max + 1];
                }
                for (int i = 0; i < table.length; i++) {
                    table[i] = null;
                }
            }
        }
        textTable = table;
    }

    /** Word-wraps s into lines of at most width - 2 * margin pixels; '\n' breaks a line. */
    public static String[] wrapText(String s, int margin, int width) {
        Vector lines = new Vector();
        int max = width - 2 * margin;
        int start = 0;
        while (s != null && start <= s.length()) {
            int nl = s.indexOf('\n', start);
            if (nl < 0) {
                nl = s.length();
            }
            int pos = start;
            do {
                int end = pos;
                int space = -1;
                // Extends end while the text from pos to end, inclusive, still fits, and remembers
                // the last space seen.
                while (end < nl && font.substringWidth(s, pos, end - pos + 1) <= max) {
                    if (s.charAt(end) == ' ') {
                        space = end;
                    }
                    end++;
                }
                // If the line overflowed, it breaks at the last space after pos, else where it
                // overflowed, else after one character so it always advances. With max 50 and
                // 10-pixel characters, "aa bb cc" gives "aa" and "bb cc".
                if (end < nl) {
                    end = space > pos ? space : (end > pos ? end : pos + 1);
                }
                lines.addElement(s.substring(pos, end));
                pos = end;
                // Spaces at the break are skipped so the next line does not start with them.
                while (pos < nl && s.charAt(pos) == ' ') {
                    pos++;
                }
            } while (pos < nl);
            start = nl + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public static int stringWidth(String s) {
        return font.stringWidth(s);
    }

    public static int drawChar(Graphics g, char c, int x, int y) {
        if (g != null) {
            g.setFont(font);
            g.setColor(0xffffff);
            g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
        }
        return font.charWidth(c);
    }

    /** Text with its top at y; anchor 1 = centred on the screen, 4 = left edge at x, 8 = right edge at x. */
    public static void drawString(Graphics g, String s, int x, int y, int anchor) {
        // Anchor 1 ignores x, anchor 8 right-aligns, and any other value is left-aligned.
        int a = Graphics.LEFT;
        if ((anchor & 1) != 0) {
            x = screenWidth >> 1;
            a = Graphics.HCENTER;
        } else if ((anchor & 8) != 0) {
            a = Graphics.RIGHT;
        }
        text(g, s, x, y, a);
    }

    public static void drawString(Graphics g, String s, int x, int y) {
        drawString(g, s, x, y, 4);
    }

    private static void text(Graphics g, String s, int x, int y, int anchor) {
        g.setFont(font);
        g.setColor(0xffffff);
        g.drawString(s, x, y, anchor | Graphics.TOP);
    }

    /** "m:ss.cc": withMinutes adds the minutes, withHundredths the hundredths. */
    public static String formatTime(int ms, boolean withMinutes, boolean withHundredths) {
        // Negative times show as zero. 83456 ms gives "1:23.45" with both flags and "83.45"
        // without minutes; hundredths below 10 get a leading zero, so 5 shows as ".05".
        if (ms < 0) {
            ms = 0;
        }
        StringBuffer out = new StringBuffer();
        int s = ms / 1000;
        if (withMinutes) {
            out.append(s / 60).append(':');
            s %= 60;
            if (s < 10) {
                out.append('0');
            }
        }
        out.append(s);
        if (withHundredths) {
            int c = ms % 1000 / 10;
            out.append(c < 10 ? ".0" : ".").append(c);
        }
        return out.toString();
    }

    public static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
        if (img != null) {
            g.drawRegion(img, sx, sy, w, h, transform, x, y, anchor);
        }
    }

    public static void setClip(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    public static void setSoftKeys(int left, int right) {
        softLeft = left;
        softRight = right;
    }

    public static void drawSoftKeys(Graphics g) {
        int y = screenHeight - fontHeight - 1;
        // 1000 or a negative id leaves that side empty.
        if (softLeft >= 0 && softLeft != 1000) {
            text(g, getText(softLeft), 2, y, Graphics.LEFT);
        }
        if (softRight >= 0 && softRight != 1000) {
            text(g, getText(softRight), screenWidth - 2, y, Graphics.RIGHT);
        }
    }

    // ---- messages, banners and the fade ----

    /** A news-ticker line at y that stays until resetMessageBox(); updateMessageBox() scrolls it. */
    public static void showTicker(String t, int x, int y, int w) {
        // A String in messageBox marks a ticker, and line breaks are flattened into one line. It
        // starts at the right edge, since tickerX = w.
        messageBox = t.replace('\n', ' ');
        msgX = x;
        msgY = y;
        msgW = w;
        tickerX = w;
        msgEnd = -1;
    }

    public static void showMessage(String t, int x, int y, int w, int ms) {
        // The text is centred over the full box width.
        showTextBox(t, x, y, w, 1, 0, 0, w, ms);
    }

    /** A timed box of width w centred on cx. */
    public static void showBanner(String t, int cx, int y, int w, int ms) {
        showMessage(t, cx - w / 2, y, w, ms);
    }

    /** A timed box at (x, y, w): the text goes in [x + tx, x + tx + tw] (align = 1: centred), textY pixels lower. */
    public static void showTextBox(String t, int x, int y, int w, int align, int tx, int textY, int tw, int ms) {
        // Wraps with a 3-pixel margin inside tw and clears any portrait. The box ends on the game
        // clock, so its time stops in the pause menu and follows the race speed.
        String[] lines = wrapText(t, 3, tw);
        msgX = x;
        msgY = y;
        msgW = w;
        msgAlign = align;
        msgTextX = tx;
        msgTextY = textY;
        msgTextW = tw;
        msgEnd = time + ms;
        portraitFrame = -1;
        // Lines that fit between y and the bottom less 6 pixels: with height 320, y 200 and
        // fontHeight 15, (320 - 200 - 6) / 18 gives 6. More lines than that turn on scrolling.
        msgMaxLines = (screenHeight - y - 6) / (fontHeight + 3);
        if (msgMaxLines < 1) {
            msgMaxLines = 1;
        }
        scrolling = lines.length > msgMaxLines;
        scrollLimit = 98 + lines.length - msgMaxLines;
        scrollPos = 0;
        messageBox = lines;
    }

    /** The portrait (frame of GameMenu.portraits) of the current box, at (x, y) inside it. */
    public static void setBoxPortrait(int frame, int x, int y) {
        portraitFrame = frame;
        portraitX = x;
        portraitY = y;
    }

    public static boolean isMessageActive() {
        return messageBox != null;
    }

    public static void updateMessageBox() {
        if (messageBox instanceof String) {
            // Moves fontHeight * 4 pixels per second of game time plus 1 per frame: fontHeight 15
            // and delta 42 give 2 + 1 = 3 pixels. It restarts at the right edge once it has fully
            // left on the left.
            tickerX -= fontHeight * 4 * delta / 1000 + 1;
            if (tickerX < -stringWidth((String) messageBox)) {
                tickerX = msgW;
            }
        } else if (messageBox != null && time >= msgEnd) {
            messageBox = null;
        }
    }

    public static void resetMessageBox() {
        messageBox = null;
    }

    public static void drawMessageBox(Graphics g) {
        // Read once so both branches use the same object.
        Object box = messageBox;
        if (box instanceof String) {
            g.setClip(msgX, msgY, msgW, fontHeight + 1);
            text(g, (String) box, msgX + tickerX, msgY, Graphics.LEFT);
            g.setClip(0, 0, screenWidth, screenHeight);
        } else if (box != null) {
            String[] lines = (String[]) box;
            // The first visible line is clamped so the window stays inside the text: with 10
            // lines, 6 visible and scrollPos 7, the first line is 4.
            int count = lines.length < msgMaxLines ? lines.length : msgMaxLines;
            int first = scrolling ? scrollPos : 0;
            if (first + count > lines.length) {
                first = lines.length - count;
            }
            int h = count * (fontHeight + 3) + 4;
            SpriteSheet faces = GameMenu.portraits;
            // The box grows to fit a portrait taller than the text.
            if (portraitFrame >= 0 && faces != null && faces.getHeight(portraitFrame) + 4 > h) {
                h = faces.getHeight(portraitFrame) + 4;
            }
            g.setColor(0);
            g.fillRect(msgX, msgY - 2, msgW, h);
            g.setColor(0xffffff);
            g.drawRect(msgX, msgY - 2, msgW - 1, h - 1);
            if (portraitFrame >= 0 && faces != null) {
                faces.drawFrameAligned(g, portraitFrame, msgX + portraitX, msgY - 2 + portraitY, 0);
            }
            for (int i = 0; i < count; i++) {
                int y = msgY + msgTextY + i * (fontHeight + 3);
                if (msgAlign == 1) {
                    text(g, lines[first + i], msgX + msgTextX + msgTextW / 2, y, Graphics.HCENTER);
                } else {
                    text(g, lines[first + i], msgX + msgTextX + 3, y, Graphics.LEFT);
                }
            }
        }
    }

    /** Drops messages, banners, the fade and a pending freeze (level start and leave). */
    public static void clearOverlays() {
        // Also sets clockRunning back to true so the race clock runs again.
        messageBox = null;
        scrolling = false;
        fadeLength = 0;
        frozen = false;
        clockRunning = true;
    }

    /** A fade to black and back over ms. */
    public static void startFade(int ms) {
        fadeStart = time;
        fadeLength = ms;
    }

    public static boolean isFading() {
        // With fadeLength 0 this is always false.
        return time - fadeStart < fadeLength;
    }

    public static void paintOverlay(Graphics g) {
        drawMessageBox(g);
    }

    public static void paintFade(Graphics g) {
        if (isFading()) {
            // The fade has 16 steps: level rises 1..8 and falls back to 1, blacking out that many
            // rows of every 8. With a length of 800, at 300 ms p = 6 and 7 of 8 rows are black; at
            // p = 8 the screen is fully black.
            int p = (time - fadeStart) * 16 / fadeLength;
            int level = p < 8 ? p + 1 : 16 - p;
            g.setColor(0);
            for (int y = 0; y < screenHeight; y++) {
                if ((y & 7) < level) {
                    g.fillRect(0, y, screenWidth, 1);
                }
            }
        }
    }

    // ---- sound ----

    /**
     * Id 0 = music (a tone sequence, looped if loop), 1 = countdown, 2 = go, 3 = click, 4 = boost, 5 = counter full.
     * The low 4 bits of arg are a priority: a sound does not cut a higher one still playing.
     */
    public static boolean playSound(int id, int arg, boolean loop) {
        // A sound is refused while sound is off, or while an earlier tone of higher priority is
        // still within its length. Music sets no such window, and an id beyond the tables fails in
        // the catch and returns false.
        long now = System.currentTimeMillis();
        int priority = arg & 15;
        if (!soundOn || now < soundUntil && priority < soundPriority) {
            return false;
        }
        try {
            if (id == 0) {
                stopSound();
                Player p = Manager.createPlayer(Manager.TONE_DEVICE_LOCATOR);
                if (p == null) {
                    return false;
                }
                music = p; // closed by the next stopSound, also when realizing it fails
                p.realize();
                ((ToneControl) p.getControl("ToneControl")).setSequence(new byte[] {
                    ToneControl.VERSION, 1, ToneControl.TEMPO, 30,
                    60, 8, 64, 8, 67, 8, 72, 16, 67, 8, 64, 8, 62, 8, 60, 16, ToneControl.SILENCE, 16});
                // A loop count of -1 repeats the tune until stopSound closes it.
                p.setLoopCount(loop ? -1 : 1);
                p.start();
                return true;
            }
            // Indexed by id; entry 0 is unused because id 0 is music.
            int[] notes = {0, 69, 81, 76, 57, 84};
            int[] lengths = {0, 150, 400, 30, 250, 300};
            Manager.playTone(notes[id], lengths[id], 80);
            // Records the tone's end and priority for the check above.
            soundUntil = now + lengths[id];
            soundPriority = priority;
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    public static void stopSound() {
        // The field is cleared before close, so a failing close still leaves no player behind;
        // errors are ignored.
        Player p = music;
        music = null;
        if (p != null) {
            try {
                p.close();
            } catch (Throwable t) {
            }
        }
    }

    // ---- resources ----

    public static DataInputStream openStream(String name) {
        // A null from openResource gives null here.
        InputStream in = LimitedInputStream.openResource(GameCanvas.class, "/" + name);
        return in == null ? null : new DataInputStream(in);
    }

    public static Image loadImage(String name) {
        try {
            return LimitedInputStream.loadImage("/" + name);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Opens the resource only to see if it exists, then closes it; any error counts as missing.
     */
    public static boolean resourceExists(String name) {
        try {
            InputStream in = LimitedInputStream.openResource(GameCanvas.class, "/" + name);
            if (in != null) {
                in.close();
                return true;
            }
        } catch (Throwable t) {
        }
        return false;
    }

    /** The PNG with the data of its PLTE chunk replaced by the .pal file (raw RGB triplets). */
    public static Image loadPaletteImage(String png, String pal) {
        try {
            byte[] img = readAll(LimitedInputStream.openResource(GameCanvas.class, "/" + png));
            byte[] rgb = readAll(LimitedInputStream.openResource(GameCanvas.class, "/" + pal));
            int pos = 8;
            while (pos + 12 <= img.length) {
                int len = getInt(img, pos);
                if (img[pos + 4] == 'P' && img[pos + 5] == 'L' && img[pos + 6] == 'T' && img[pos + 7] == 'E') {
                    byte[] out = new byte[img.length - len + rgb.length];
                    System.arraycopy(img, 0, out, 0, pos + 8);
                    putInt(out, pos, rgb.length);
                    System.arraycopy(rgb, 0, out, pos + 8, rgb.length);
                    // The CRC-32 that PNG uses: start from all ones, over the type and data bytes,
                    // with the reflected polynomial and a final complement.
                    int crc = -1;
                    for (int i = pos + 4; i < pos + 8 + rgb.length; i++) {
                        crc ^= out[i] & 0xff;
                        for (int k = 0; k < 8; k++) {
                            crc = (crc >>> 1) ^ (0xedb88320 & -(crc & 1));
                        }
                    }
                    putInt(out, pos + 8 + rgb.length, ~crc);
                    System.arraycopy(img, pos + 12 + len, out, pos + 12 + rgb.length, img.length - pos - 12 - len);
                    img = out;
                    break;
                }
                pos += len + 12;
            }
            return Image.createImage(img, 0, img.length);
        } catch (Throwable t) {
            return null;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        // A missing resource becomes an IOException, so callers' catch blocks treat it as a failed
        // load. The stream is always closed.
        if (in == null) {
            throw new IOException();
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static int getInt(byte[] b, int pos) {
        // Big-endian, as PNG stores its lengths and CRCs.
        return (b[pos] & 0xff) << 24 | (b[pos + 1] & 0xff) << 16 | (b[pos + 2] & 0xff) << 8 | b[pos + 3] & 0xff;
    }

    private static void putInt(byte[] b, int pos, int v) {
        b[pos] = (byte) (v >> 24);
        b[pos + 1] = (byte) (v >> 16);
        b[pos + 2] = (byte) (v >> 8);
        b[pos + 3] = (byte) v;
    }

    // ---- car sprite slots, keyed by (sheet, palette) ----

    public static int findSlot(int sheet, int pal) {
        // A slot that is reserved but has no sprite loaded yet is not found.
        for (int i = 0; i < SLOTS; i++) {
            if (slotKeys[i] == sheet * 8 + pal + 1 && sprites[i] != null) {
                return i;
            }
        }
        return -1;
    }

    public static int allocSlot(int sheet, int pal) {
        // Takes the first free slot, or returns -1 when all 8 are taken; the caller loads the
        // sprite afterwards.
        for (int i = 0; i < SLOTS; i++) {
            if (slotKeys[i] == -1) {
                slotKeys[i] = sheet * 8 + pal + 1;
                layerCounts[i] = 0;
                return i;
            }
        }
        return -1;
    }

    public static void releaseSlot(int slot) {
        slotKeys[slot] = -1;
        sprites[slot] = null;
        cornerX[slot] = null;
        cornerY[slot] = null;
        angleTable[slot] = null;
    }

    /** With the cache full: a loaded slot of the same sheet in another colour, else any loaded slot. */
    public static int findFallbackSlot(int sheet) {
        int any = -1;
        for (int i = 0; i < SLOTS; i++) {
            if (sprites[i] != null) {
                // (key - 1) / 8 gives the sheet back: key 20 gives 19 / 8 = 2.
                if ((slotKeys[i] - 1) / 8 == sheet) {
                    return i;
                }
                if (any == -1) {
                    any = i;
                }
            }
        }
        return any;
    }

    public static void releaseAllSlots() {
        for (int i = 0; i < SLOTS; i++) {
            releaseSlot(i);
        }
    }

    public static void enterSelection() {
        // Entering and leaving the selection both empty the slot cache.
        releaseAllSlots();
    }

    public static void exitSelection() {
        releaseAllSlots();
    }

    /** 0..n-1, shuffled if shuffle. */
    public static int[] allocIndices(int n, boolean shuffle) {
        int[] order = new int[n];
        for (int i = 0; i < n; i++) {
            order[i] = i;
        }
        // Walks from the end and swaps each position i with index randomBelow(i + 1). With n 0 or
        // 1, nothing is swapped.
        for (int i = n - 1; shuffle && i > 0; i--) {
            int j = FixedMath.randomBelow(i + 1);
            int t = order[i];
            order[i] = order[j];
            order[j] = t;
        }
        return order;
    }
}
