package unnamed;

public final class BattleScreen {
    public static int mode;
    public static int flags2;
    // Static table built from three int arrays when the class loads
    public static final int[][] codeTable = {readIntArray(9,
            ""),
            readIntArray(35,
            ""),
            readIntArray(6,
            "")};
}
