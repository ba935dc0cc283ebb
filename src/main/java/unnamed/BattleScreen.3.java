package unnamed;

public final class BattleScreen {
    public static int mode;
    public static int flags2;
    public static final int[][] entries2;

    static {
        entries2 = new int[][]{BattleScreen.readIntArray(12, ""), BattleScreen.readIntArray(0, ""), BattleScreen.readIntArray(43, ""), BattleScreen.readIntArray(139, ""), BattleScreen.readIntArray(6, ""), BattleScreen.readIntArray(27, ""), BattleScreen.readIntArray(75, ""), BattleScreen.readIntArray(8, "")};
    }
}
