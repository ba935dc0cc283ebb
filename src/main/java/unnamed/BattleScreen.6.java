package unnamed;

public final class BattleScreen
{

    public static int mode;

    public static int flags2;

    public static final int lookupTables[][] = {
        readIntArray(65, ""),
        readIntArray(22, ""),
        readIntArray(73, ""),
        readIntArray(103, "")
    };
}
