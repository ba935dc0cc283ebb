package unnamed;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: runs the MIDlet com.iplay.ff42d.FF42D in MicroEmulator without a window, the way
 * the README's start command does (same JAD), and presses the device's keys.
 */
public final class Emulator {
    /**
     * Device key codes sent straight to keyPressed; digit keys are sent as their characters
     * instead, as in WIN and LOSE.
     */
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    /** The cheat codes (BattleScreen.onCheatCode) that win and lose a race. */
    public static final int[] WIN = {'9', '4', '6', '4'}, LOSE = {'3', '3', '8', '4'};

    /** URLs the game handed to platformRequest. */
    public static final Vector links = new Vector();

    /**
     * Non-null once start has run. It makes start run only once, so every test class in the JVM
     * drives the same MIDlet and shares its static state.
     */
    private static Common common;

    private Emulator() {
    }

    /** Starts the game once per test JVM; later calls return at once. */
    public static synchronized void start() throws Exception {
        if (common != null) {
            return;
        }
        // A context with no window: NoUiDisplayComponent stands in for the screen, and the J2SE
        // device parts still handle fonts, input and the display.
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                // Resources are read through the running MIDlet's class, so "/name" paths resolve
                // against the class path the game was loaded from.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            // Each URL is kept so tests can check it. Returning false tells the MIDlet it need not
            // exit for the request to be served.
            public boolean platformRequest(String url) {
                links.addElement(url);
                return false;
            }
        };
        common = new Common(context);
        List params = new ArrayList();
        // Record stores live in memory: each test JVM starts with none, and within the JVM they
        // outlast exitGame and startAgain.
        params.add("--rms");
        params.add("memory");
        // The game classes come from the system class loader, the same one the tests use. That is
        // why tests can read and set fields such as BattleScreen.cash directly.
        params.add("--appclassloader");
        params.add("system");
        params.add("com.iplay.ff42d.FF42D");
        params.add("--propertiesjad");
        params.add("ff42d.jad");
        DeviceEntry device = new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false);
        common.initParams(params, device, J2SEDevice.class);
        common.initMIDlet(true);
        // Lets the first frames run before any key is sent.
        waitFrames(5);
    }

    /** Ends the MIDlet the way a player does: Exit, Yes. */
    public static void exitGame() throws Exception {
        // Item 6 of the current list is taken as Exit. The left soft key then answers Yes and is
        // never released.
        pick(6);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(SOFT_LEFT);
        // Waits at most 4 s (200 × 20 ms) for the game to clear GameCanvas.host, then a further
        // 200 ms.
        for (int i = 0; i < 200 && GameCanvas.host != null; i++) {
            Thread.sleep(20);
        }
        Thread.sleep(200);
    }

    /**
     * Starts the MIDlet again after {@link #exitGame()}. What the game kept in memory (the proxy record stores, the
     * level and challenge tables) is dropped first, as in a new process; MicroEmulator's record store stays.
     */
    public static void startAgain() throws Exception {
        // The stores and tables are dropped before initMIDlet, because the new MIDlet reads them
        // as it starts.
        forgetProxyStores();
        BattleScreen.careerLevels = null;
        BattleScreen.challengeLevels = null;
        common.initMIDlet(true);
        waitFrames(5);
    }

    /** Drops the proxy record stores kept in memory, so that the next open reads them again from RMS. */
    public static void forgetProxyStores() throws Exception {
        // The field names must match the private fields of ProxyRecordStore, or getDeclaredField
        // throws NoSuchFieldException. Both the cache and its flag are reset.
        java.lang.reflect.Field stores = ProxyRecordStore.class.getDeclaredField("stores");
        stores.setAccessible(true);
        ((java.util.Hashtable) stores.get(null)).clear();
        java.lang.reflect.Field initialized = ProxyRecordStore.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.setBoolean(null, false);
    }

    /** Starts the game and answers the first-run prompts: English, sound on. */
    public static void startAtMainMenu() throws Exception {
        start();
        // FIRE takes the first language, English; the left soft key then answers the sound prompt
        // with yes.
        press(FIRE);
        press(SOFT_LEFT);
        leaveCommunityPrompt();
    }

    /**
     * With OPERATORCOMMUNITY in the JAD the game looks up the nickname after the sound prompt (screen 52); this
     * answers its prompt with "Later" (60, no server) or "Play offline" (46, 47), which leads to the main menu.
     */
    public static void leaveCommunityPrompt() {
        // Polls for at most 100 frames while the nickname lookup (52) is still shown.
        for (int i = 0; i < 100 && screen() == 52; i++) {
            waitFrames(1);
        }
        if (screen() == 60) {
            press(SOFT_LEFT);
        } else if (screen() == 46 || screen() == 47) {
            choose(1);
        }
    }

    /** Presses DOWN n times on the current list, then FIRE. */
    public static void choose(int n) {
        for (int i = 0; i < n; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Presses and releases one key, each held for a few frames. */
    public static void press(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        // Press and release each stay for three frames, so the game's frame loop sees both.
        waitFrames(3);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        waitFrames(3);
    }

    /** Holds a key down until {@link #release(int)}. */
    public static void hold(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
    }

    public static void release(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
    }

    /** Waits at most maxFrames frames for the race (BattleScreen.raceState) to reach mode; returns the race state then. */
    public static int waitForMode(int mode, int maxFrames) {
        for (int i = 0; i < maxFrames && BattleScreen.raceState != mode; i++) {
            waitFrames(1);
        }
        return BattleScreen.raceState;
    }

    /** From the main menu: Quick race, then past the objective and the start hint until the cars drive (mode 11). */
    public static void startQuickRace() {
        // Cleared so that the waits below never see the final state of an earlier race.
        BattleScreen.raceState = -1;
        choose(0);
        pastObjective();
    }

    /** Goes past the race's objective and the start hint; returns the mode then (11 when the cars drive). */
    public static int pastObjective() {
        waitForMode(9, 500);
        // At most five presses: one clears the objective, another the start hint.
        for (int i = 0; i < 5 && BattleScreen.raceState == 9; i++) {
            press(SOFT_LEFT);
        }
        return waitForMode(11, 500);
    }

    /**
     * From the main menu: starts the career level in this row of the level table the way GameMenu does for a level
     * chosen from a list, and goes past its objective; returns the mode then (11 when the cars drive).
     */
    public static int startCareerLevel(int row) {
        // Held so these fields change together, as the tests do whenever they write game state.
        synchronized (GameCanvas.menu) {
            BattleScreen.gameMode = 2;
            BattleScreen.careerRow = row;
            GameCanvas.currentBattle = new BattleScreen(2, BattleScreen.getMapByte());
            GameCanvas.showIntro = false;
            GameCanvas.changeState(2);
        }
        return pastObjective();
    }

    /** Goes to the top of the current list, then {@link #choose(int)}. */
    public static void pick(int n) {
        // At most ten UP presses, so a selection deeper than index 10 is not brought back to the
        // top.
        for (int i = 0; i < 10 && GameCanvas.menu.selectedIndex > 0; i++) {
            press(UP);
        }
        choose(n);
    }

    /**
     * Waits until the race a menu command started drives (past its objective, or the tutorial's script), types the
     * cheat code and returns the mode the race ends in: 12 won, 13 lost, 14 busted.
     */
    public static int finishRace(int[] code) {
        // Mode 1 also counts as driving, for the tutorial's script; mode 9 is the objective and is
        // cleared with the left soft key.
        for (int i = 0; i < 1000 && BattleScreen.raceState != 11 && BattleScreen.raceState != 1; i++) {
            if (BattleScreen.raceState == 9) {
                press(SOFT_LEFT);
            }
            waitFrames(1);
        }
        // Modes 12 and up are results. The code is typed again every 100 frames, at most five
        // times.
        for (int i = 0; i < 500 && BattleScreen.raceState < 12; i++) {
            if (i % 100 == 0) {
                press(code); // typed again if the race was still loading
            }
            waitFrames(1);
        }
        return BattleScreen.raceState;
    }

    /** Presses the keys in order. */
    public static void press(int[] keyCodes) {
        for (int i = 0; i < keyCodes.length; i++) {
            press(keyCodes[i]);
        }
    }

    public static void waitFrames(int n) {
        // Counts frames the game draws. The 5 s wall-clock cap returns quietly when frames stop,
        // as when paused or exited, so callers must check the state themselves.
        int until = GameCanvas.getFrameCount() + n;
        long deadline = System.currentTimeMillis() + 5000;
        while (GameCanvas.getFrameCount() < until && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early without restoring the interrupt flag.
                return;
            }
        }
    }

    /** The menu screen now shown. */
    public static int screen() {
        return GameCanvas.menu.screenId;
    }
}
