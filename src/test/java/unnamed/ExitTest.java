/*
 * Starts at the main menu, opens the exit prompt (screen 6) with the right soft key and confirms
 * with the left, then checks that the MIDlet ended by GameCanvas.host becoming null.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitAskedAndConfirmedEndsTheMidlet() throws Exception {
        Emulator.startAtMainMenu();
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(6, Emulator.screen());
        org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Emulator.SOFT_LEFT);
        // Polls up to 100 times 20 ms, about two seconds, for the shutdown to finish.
        for (int i = 0; i < 100 && GameCanvas.host != null; i++) {
            Thread.sleep(20);
        }
        assertNull(GameCanvas.host);
    }
}
