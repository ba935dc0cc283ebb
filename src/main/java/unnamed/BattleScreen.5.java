package unnamed;

public final class BattleScreen {
	public static int mode;

	public static int flags2;
	// Integer tables built once when the class loads.
	public static final int[][] codeTables2 = new int[][]{
		readIntArray(93, ""),
		readIntArray(30, ""),
		readIntArray(38, ""),
		readIntArray(98, ""),
		readIntArray(88, "")
	};
}
