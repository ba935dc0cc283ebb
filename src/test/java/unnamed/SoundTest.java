/*
 * Walks the first-run prompts and leaves sound off after SOFT_RIGHT on screen 1. It then picks
 * menu entry 3 and item 1 to reach screen 2, where sound reads on and FIRE turns it off.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundTest {
    @Test
    public void firstRunPromptAndOptionsToggleSound() throws Exception {
        Emulator.start();
        Emulator.press(Emulator.FIRE);
        assertEquals(1, Emulator.screen());
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.leaveCommunityPrompt();
        assertEquals(0, Emulator.screen());
        assertFalse(GameCanvas.soundOn);

        Emulator.choose(3);
        Emulator.choose(1);
        assertEquals(2, Emulator.screen());
        assertTrue(GameCanvas.soundOn);
        Emulator.press(Emulator.FIRE);
        assertFalse(GameCanvas.soundOn);
    }
}
