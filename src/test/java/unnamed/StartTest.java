/*
 * Follows a first start: screen 11 comes first, FIRE leads to screen 1, and SOFT_LEFT plus leaving
 * the community prompt reach screen 0 with English texts.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void firstRunAsksLanguageThenSoundThenShowsMainMenu() throws Exception {
        Emulator.start();
        assertEquals(11, Emulator.screen());
        Emulator.press(Emulator.FIRE);
        assertEquals(1, Emulator.screen());
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.leaveCommunityPrompt();
        assertEquals(0, Emulator.screen());
        assertEquals("Quick race", GameCanvas.getText(2));
    }
}
