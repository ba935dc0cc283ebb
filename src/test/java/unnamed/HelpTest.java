/*
 * Walks the help menu: from the main menu's sixth entry, screen 3, each of the first four topics
 * opens its own page and the left soft key returns to the list. Then the main menu's fifth entry,
 * screen 12, must hand a link to platformRequest, which Emulator records in links.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpTest {
    @Test
    public void eachHelpTopicShowsItsPageAndMoreGamesHandsOnTheLink() throws Exception {
        Emulator.startAtMainMenu();
        Emulator.choose(5);
        assertEquals(3, Emulator.screen());
        // choose(i) presses DOWN i times, so topic i is reached only if the list comes back with
        // its first entry selected.
        int[] pages = {15, 7, 8, 9};
        for (int i = 0; i < pages.length; i++) {
            Emulator.choose(i);
            assertEquals(pages[i], Emulator.screen());
            Emulator.press(Emulator.SOFT_LEFT);
            assertEquals(3, Emulator.screen());
        }

        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(0, Emulator.screen());
        Emulator.choose(4);
        assertEquals(12, Emulator.screen());
        Emulator.press(Emulator.SOFT_LEFT);
        assertTrue(Emulator.links.contains("http://localhost/more-games"));
    }
}
