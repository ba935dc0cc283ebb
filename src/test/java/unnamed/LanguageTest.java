/*
 * Checks the language setting two ways. Through the options menu, choosing the second language
 * must switch texts at once and be written to storage. Reading each language's text resource
 * straight from the classpath, every id in the English file must exist in every other language.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.Hashtable;

import org.junit.Test;

public class LanguageTest {
    @Test
    public void optionsLanguageSwitchesEveryTextAndIsSaved() throws Exception {
        Emulator.startAtMainMenu();
        Emulator.choose(3);
        assertEquals(2, Emulator.screen());
        Emulator.choose(0);
        assertEquals(11, Emulator.screen());
        Emulator.choose(1);
        assertEquals(2, Emulator.screen());
        assertEquals("DE", GameCanvas.language);
        assertEquals("Optionen", GameCanvas.getText(31));
        assertEquals("Ja", GameCanvas.getText(29));

        // what the next start reads back
        GameCanvas.language = "EN";
        // Setting English first means the DE read back can only come from what Storage.load
        // restores.
        new Storage().load();
        assertEquals("DE", GameCanvas.language);
        assertEquals(0, GameCanvas.profileState);
    }

    @Test
    public void everyLanguageHasEveryEnglishText() throws Exception {
        Hashtable english = ids("EN");
        String[] others = {"DE", "ES", "FR", "IT"};
        for (int i = 0; i < others.length; i++) {
            Hashtable other = ids(others[i]);
            for (java.util.Enumeration e = english.keys(); e.hasMoreElements();) {
                Object id = e.nextElement();
                assertTrue(others[i] + " lacks text " + id, other.containsKey(id));
            }
        }
    }

    /**
     * Reads the whole resource as UTF-8 and maps each line's id, the text before the first '=', to
     * the whole line; every line must have a non-empty id and a non-empty text after the '='.
     */
    private static Hashtable ids(String lang) throws Exception {
        InputStream in = LimitedInputStream.openResource(GameCanvas.class, "/" + lang + ".txt");
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        for (int b = in.read(); b != -1; b = in.read()) {
            bytes.write(b);
        }
        // split drops trailing empty strings, so a final newline adds no line, but a blank line in
        // the middle fails the check below; a '\r' before '\n' stays at the end of the line.
        String[] lines = new String(bytes.toByteArray(), "UTF-8").split("\n");
        Hashtable table = new Hashtable();
        for (int i = 0; i < lines.length; i++) {
            int eq = lines[i].indexOf('=');
            assertTrue(lang + " line " + (i + 1), eq > 0 && eq < lines[i].length() - 1);
            table.put(lines[i].substring(0, eq), lines[i]);
        }
        return table;
    }
}
