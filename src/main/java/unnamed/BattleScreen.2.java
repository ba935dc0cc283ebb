package unnamed;

public final class BattleScreen {
    public static int mode;
    public static int flags2;
    public static final int[][] entries = {readIntArray(27,
            ""), readIntArray(43, ""), readIntArray(6,
            "")
    };
}
