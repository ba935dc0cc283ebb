package unnamed;

public final class BattleScreen {
    public static int mode;

    public static int flags2;
    public static final int[][] codeTable3 = {
        readIntArray(81, ""),
        readIntArray(81, ""),
        readIntArray(6, ""),
    };

}
