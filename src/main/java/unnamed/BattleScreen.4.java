package unnamed;

public final class BattleScreen {
    public static int mode;
    public static int flags2;

    public static final int[] codeTable2 = readIntArray(3,
            "");

}
