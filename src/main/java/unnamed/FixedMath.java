package unnamed;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.midlet.MIDlet;

public abstract class FixedMath
    extends MIDlet {

    private static final short[] sqrtTable;
    private static final String SQRT_TABLE = "\u0100\u0000\u0010\u0016\u001b\u0020\u0023\u0027\u002a\u002d\u0030\u0032\u0035\u0037\u0039\u003b\u003d\u0040\u0041\u0043\u0045\u0047\u0049\u004b\u004c\u004e\u0050\u0051\u0053\u0054\u0056\u0057\u0059\u005a\u005b\u005d\u005e\u0060\u0061\u0062\u0063\u0065\u0066\u0067\u0068\u006a\u006b\u006c\u006d\u006e\u0070\u0071\u0072\u0073\u0074\u0075\u0076\u0077\u0078\u0079\u007a\u007b\u007c\u007d\u007e\u0080\u0080\u0081\u0082\u0083\u0084\u0085\u0086\u0087\u0088\u0089\u008a\u008b\u008c\u008d\u008e\u008f\u0090\u0090\u0091\u0092\u0093\u0094\u0095\u0096\u0096\u0097\u0098\u0099\u009a\u009b\u009b\u009c\u009d\u009e\u009f\u00a0\u00a0\u00a1\u00a2\u00a3\u00a3\u00a4\u00a5\u00a6\u00a7\u00a7\u00a8\u00a9\u00aa\u00aa\u00ab\u00ac\u00ad\u00ad\u00ae\u00af\u00b0\u00b0\u00b1\u00b2\u00b2\u00b3\u00b4\u00b5\u00b5\u00b6\u00b7\u00b7\u00b8\u00b9\u00b9\u00ba\u00bb\u00bb\u00bc\u00bd\u00bd\u00be\u00bf\u00c0\u00c0\u00c1\u00c1\u00c2\u00c3\u00c3\u00c4\u00c5\u00c5\u00c6\u00c7\u00c7\u00c8\u00c9\u00c9\u00ca\u00cb\u00cb\u00cc\u00cc\u00cd\u00ce\u00ce\u00cf\u00d0\u00d0\u00d1\u00d1\u00d2\u00d3\u00d3\u00d4\u00d4\u00d5\u00d6\u00d6\u00d7\u00d7\u00d8\u00d9\u00d9\u00da\u00da\u00db\u00db\u00dc\u00dd\u00dd\u00de\u00de\u00df\u00e0\u00e0\u00e1\u00e1\u00e2\u00e2\u00e3\u00e3\u00e4\u00e5\u00e5\u00e6\u00e6\u00e7\u00e7\u00e8\u00e8\u00e9\u00ea\u00ea\u00eb\u00eb\u00ec\u00ec\u00ed\u00ed\u00ee\u00ee\u00ef\u00f0\u00f0\u00f1\u00f1\u00f2\u00f2\u00f3\u00f3\u00f4\u00f4\u00f5\u00f5\u00f6\u00f6\u00f7\u00f7\u00f8\u00f8\u00f9\u00f9\u00fa\u00fa\u00fb\u00fb\u00fc\u00fc\u00fd\u00fd\u00fe\u00fe\u00ff";
    private static byte[] normTable;
    public static Random random;
    public static short[] sinTable;

    public static final int nextRandom() {
        return random.nextInt();
    }

    public static final int cos(int angle) {
        return FixedMath.sin(angle + 90);
    }

    public static final int clamp(int value, int min, int max) {
        if (value < min) {
            value = min;
        }
        if (value <= max) {
            return value;
        }
        return max;
    }

    public static final int sign(int value) {
        if (value >= 0) {
            if (value > 0) {
                return 1;
            }
            return 0;
        }
        return -1;
    }

    public static final int randomBelow(int bound) {
        if (bound > 1) {
            return Math.abs(random.nextInt() % bound);
        }
        return 0;
    }

    public static final int log2(int value) {
        int result = 0;
        int rest = value;
        while (rest > 1) {
            rest >>= 1;
            ++result;
        }
        return result;
    }

    public static final int angleDiff(int from, int to) {
        if (Math.abs(to - from) > 128) {
            if (to <= from) {
                to += 256;
            } else {
                from += 256;
            }
        }
        return to - from;
    }

    public static final void loadTables() {
        try {
            DataInputStream in = GameCanvas.openStream("fixedmath.bin");
            try {
                int count = in.readShort();
                sinTable = new short[count];
                for (int i = 0; i < count; ++i) {
                    sinTable[i] = (short) (in.readByte() & 0xFF);
                }
                count = in.readShort();
                normTable = new byte[count];
                for (int i = 0; i < count; ++i) {
                    normTable[i] = in.readByte();
                }
            } finally {
                try {
                    in.close();
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable e) {
            // load errors are ignored
        }
    }

    // Scales a 2D vector to a length of about 256.
    public static final void normalize(int[] vec) {
        int axis;
        int minor;
        int absX = Math.abs(vec[0]);
        int absY = Math.abs(vec[1]);
        if (vec[0] == 0 && vec[1] == 0) {
            return;
        }
        if (absX <= absY) {
            vec[0] = vec[0] * 256 / absY;
            vec[1] = vec[1] < 0 ? -256 : 256;
            axis = 0;
            minor = vec[0];
        } else {
            vec[1] = vec[1] * 256 / absX;
            vec[0] = vec[0] >= 0 ? 256 : -256;
            axis = 1;
            minor = vec[1];
        }
        int factor = 256 + (minor * vec[axis] >> 8);
        factor = factor >= 256 ? factor : 256;
        if (factor > 512) {
            factor = 512;
        }
        factor = 256 + normTable[factor - 256];
        vec[0] = 256 * vec[0] / factor;
        vec[1] = 256 * vec[1] / factor;
    }

    // Angle of (x, y) on a circle of 256 steps.
    public static final int angleOf(int vx, int vy) {
        int absVy = vy < 0 ? -vy : vy;
        if (absVy == 0) {
            absVy = 1;
        }
        int angle = vx < 0 ? 24576 - (8192 * ((vx + absVy << 8) / (absVy - vx)) >> 8) : 8192 - (8192 * ((vx - absVy << 8) / (vx + absVy)) >> 8);
        angle >>= 8;
        return vy < 0 ? 256 - angle : angle;
    }

    // Sine of an angle in degrees, scaled by 256.
    public static final int sin(int angle) {
        boolean negative = false;
        if (angle < 0) {
            negative = true;
            angle = -angle;
        }
        if (angle > 360) {
            angle %= 360;
        }
        if (angle > 180) {
            angle -= 180;
            negative = !negative;
        }
        if (angle > 90) {
            angle = 180 - angle;
        }
        short value = 256;
        if (angle < 88) {
            value = sinTable[angle];
        }
        return negative ? -value : value;
    }

    // Square root from a lookup table, picked by the magnitude of the input; -1 for negative input.
    public static final int sqrt(int value) {
        if (value < 65536) {
            if (value >= 256) {
                if (value < 4096) {
                    if (value >= 1024) {
                        return sqrtTable[value >> 4] >> 2;
                    }
                    return sqrtTable[value >> 2] >> 3;
                }
                if (value >= 16384) {
                    return sqrtTable[value >> 8];
                }
                return sqrtTable[value >> 6] >> 1;
            }
            if (value >= 0) {
                return sqrtTable[value] >> 4;
            }
            return -1;
        }
        if (value < 16777216) {
            if (value >= 1048576) {
                if (value < 4194304) {
                    return sqrtTable[value >> 14] << 3;
                }
                return sqrtTable[value >> 16] << 4;
            }
            if (value < 262144) {
                return sqrtTable[value >> 10] << 1;
            }
            return sqrtTable[value >> 12] << 2;
        }
        if (value < 268435456) {
            if (value >= 67108864) {
                return sqrtTable[value >> 20] << 6;
            }
            return sqrtTable[value >> 18] << 5;
        }
        if (value >= 1073741824) {
            return sqrtTable[value >> 24] << 8;
        }
        return sqrtTable[value >> 22] << 7;
    }

    public static final int abs(int value) {
        if (value < 0) {
            return -value;
        }
        return value;
    }

    public static final int square(int value) {
        long l = value;
        return (int) (l * l >> 16);
    }

    public static final int lengthSquared(int x, int y) {
        long wideX = x;
        long wideY = y;
        return (int) (wideX * wideX + wideY * wideY >> 16);
    }

    public static final int dot(int[] vec, int[] other) {
        long wideX = vec[0];
        long wideY = vec[1];
        return (int) (wideX * other[0] + wideY * other[1]);
    }

    public static final void set(int[] target, int[] source) {
        target[0] = source[0];
        target[1] = source[1];
    }

    public static final void divide(int[] vec, int divisor) {
        vec[0] = vec[0] / divisor;
        vec[1] = vec[1] / divisor;
    }

    public static final void scale(int[] vec, int factor) {
        vec[0] = vec[0] * factor;
        vec[1] = vec[1] * factor;
    }

    public static final void subtract(int[] vec, int[] other) {
        vec[0] = vec[0] - other[0];
        vec[1] = vec[1] - other[1];
    }

    public static final void add(int[] vec, int[] other) {
        vec[0] = vec[0] + other[0];
        vec[1] = vec[1] + other[1];
    }

    static {
        random = new Random();
        // the table is packed into a string: its length first, then the entries
        short[] table = new short[SQRT_TABLE.charAt(0)];
        for (int i = 0; i < table.length; ++i) {
            table[i] = (short) SQRT_TABLE.charAt(i + 1);
        }
        sqrtTable = table;
    }
}
