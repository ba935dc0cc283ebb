/*
 * Application lifecycle: the first startApp loads tables, saved data, language text, network setup
 * and the menu, shows the canvas and starts its frame thread, while later calls only bring the
 * canvas back to the display. pauseApp passes to the canvas's hideNotify. destroyApp saves once
 * and clears GameCanvas.host, which ends the frame loop.
 */
package com.iplay.ff42d;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;

import unnamed.BattleScreen;
import unnamed.FixedMath;
import unnamed.GameCanvas;
import unnamed.GameMenu;
import unnamed.NetworkTask;
import unnamed.Storage;

public class FF42D
    extends FixedMath {

    private GameCanvas canvas;

    protected void startApp() {
        if (canvas != null) {
            // resumed after pauseApp: the canvas shows the "paused" screen (setting it again would hide it once more)
            if (Display.getDisplay(this).getCurrent() != canvas) {
                Display.getDisplay(this).setCurrent(canvas);
            }
            return;
        }
        GameCanvas.host = this;
        loadTables();
        BattleScreen.initTables();
        canvas = new GameCanvas();
        GameCanvas.storage = new Storage();
        GameCanvas.storage.load();
        GameCanvas.loadLanguage(GameCanvas.language, GameCanvas.textTable);
        GameCanvas.extraLink = getAppProperty("MORE-GAMES-URL");
        NetworkTask.initialize(this);
        GameCanvas.menu = new GameMenu();
        GameCanvas.menu.loadAssets();
        Display.getDisplay(this).setCurrent(canvas);
        // Screen 11 opens only while no profile exists yet and another language file was found;
        // every other start opens screen 1.
        GameCanvas.menu.goScreen(GameCanvas.profileState == -1 && GameCanvas.languageSelectable ? 11 : 1);
        new Thread(canvas).start();
    }

    protected void pauseApp() {
        if (canvas != null) {
            canvas.hideNotify();
        }
    }

    /** Saves and stops the frame loop (it runs while GameCanvas.host is set). */
    public void destroyApp(boolean unconditional) {
        // The null check makes repeated calls save only once, since the first call clears host.
        if (GameCanvas.host != null) {
            GameCanvas.storage.save();
            GameCanvas.host = null;
        }
    }

    public void openLink(String url) {
        try {
            // A true result means the platform wants the application to exit before it serves the
            // request, so it saves and quits; if no handler exists the exception is ignored and
            // the game keeps running.
            if (platformRequest(url)) {
                destroyApp(true);
                notifyDestroyed();
            }
        } catch (ConnectionNotFoundException e) {
        }
    }
}
