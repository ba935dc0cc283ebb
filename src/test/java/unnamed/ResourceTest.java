/*
 * Checks that LimitedInputStream.openResource resolves "." and ".." inside a path but returns null
 * for a path climbing above the root, a name without its extension, or a name without a leading
 * slash. It also checks that FixedMath's loaded tables give the expected sines, cosines, roots,
 * angles and unit vectors.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ResourceTest {
    @Test
    public void openResourceNormalisesPathsAndFindsOnlyIndexedFiles() {
        assertNotNull(LimitedInputStream.openResource(GameCanvas.class, "/fixedmath.bin"));
        assertNotNull(LimitedInputStream.openResource(GameCanvas.class, "/./fixedmath.bin"));
        assertNotNull(LimitedInputStream.openResource(GameCanvas.class, "/menu/../fixedmath.bin"));
        assertNull(LimitedInputStream.openResource(GameCanvas.class, "/../fixedmath.bin"));
        assertNull(LimitedInputStream.openResource(GameCanvas.class, "/fixedmath"));
        // a bare name is taken relative to the class's package
        assertNull(LimitedInputStream.openResource(GameCanvas.class, "fixedmath.bin"));
    }

    @Test
    public void fixedMathTablesGiveSinSqrtAndAngles() {
        FixedMath.loadTables();
        // In these results 256 stands for 1.0: sin 30 = 128 is 0.5, and cos 180 = -256 is -1.
        assertEquals(128, FixedMath.sin(30));
        assertEquals(-256, FixedMath.cos(180));
        assertEquals(256, FixedMath.sqrt(65536));
        assertEquals(0, FixedMath.angleOf(256, 0));
        assertEquals(64, FixedMath.angleOf(0, 256));
        int[] v = {300, 400};
        FixedMath.normalize(v);
        // (300, 400) has length 500; normalising must scale it to length 256, within 3, and keep
        // the 3:4 ratio, so v[0] * 256 / v[1] = 192.
        assertEquals(256, Math.sqrt(v[0] * v[0] + v[1] * v[1]), 3);
        assertEquals(3 * 256 / 4, v[0] * 256 / v[1]);
    }
}
