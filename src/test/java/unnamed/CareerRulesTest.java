package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The level and challenge table rules that the career and challenge menus rest on. */
public class CareerRulesTest {
    private static final int LOS_ANGELES = 2, SANTA_FE = 11; // rows of the city markers

    @Before
    public void newCareer() {
        BattleScreen.entries3 = null;
        BattleScreen.unitTypes = null;
        BattleScreen.initTables();
        BattleScreen.cursor = 0;
        BattleScreen.currentIndex3 = 0;
        BattleScreen.lastIndex = 0;
        BattleScreen.anchorIndex = 0;
        BattleScreen.setLevel(0);
    }

    private static void solve(int row) {
        BattleScreen.entries3[BattleScreen.levelTable[row][3]].sendingMode = true;
    }

    @Test
    public void levelLookup() {
        assertEquals("a new career starts with the tutorial", 0, BattleScreen.findSegmentStart(0, true));
        assertEquals("quick race: the first job of the first city", 3, BattleScreen.findStartIndex());
        BattleScreen.lastIndex = 3;
        assertEquals("then the job after the last one", 4, BattleScreen.findStartIndex());

        BattleScreen.cursor = LOS_ANGELES;
        assertEquals(4, BattleScreen.countZeroLevel());
        assertEquals(4, BattleScreen.findNthZeroLevel(2));
        assertEquals("the job list shows names", 180, BattleScreen.getNthZeroValue(2));
        assertEquals(3, BattleScreen.findNextOpen());
        solve(3);
        assertEquals(4, BattleScreen.findNextOpen());
        BattleScreen.setLevel(1);
        assertEquals(2, BattleScreen.countSameLevel());
        assertEquals(7, BattleScreen.findNthSameLevel(2));
        assertEquals(6, BattleScreen.nextJumpIndex());
        solve(6);
        assertEquals("the next tier race", 7, BattleScreen.nextJumpIndex());
        assertEquals("the main event starts with its newscaster", 9, BattleScreen.findSegmentStart(-1, false));
    }

    @Test
    public void percentDone() {
        BattleScreen.cursor = LOS_ANGELES;
        assertEquals(0, BattleScreen.getPercentDone());
        solve(3);
        assertEquals(25, BattleScreen.getPercentDone());
        assertEquals(1, BattleScreen.getLastCount());
        assertEquals(0, BattleScreen.getCompletionPercent(1));
        solve(7);
        assertEquals(50, BattleScreen.getCompletionPercent(1));
        assertEquals("no tier 2 in the first city", -1, BattleScreen.getCompletionPercent(2));
        BattleScreen.cursor = SANTA_FE;
        assertEquals(2, BattleScreen.getLastCount());
        assertEquals(0, BattleScreen.getPercentDone());
    }

    @Test
    public void unlocking() {
        BattleScreen.cursor = SANTA_FE;
        assertFalse("closed until the main event before it is won", BattleScreen.isComplete());
        assertEquals(SANTA_FE, BattleScreen.cursor);
        solve(0);
        solve(10);
        assertTrue(BattleScreen.isComplete());

        BattleScreen.cursor = LOS_ANGELES;
        assertFalse("challenges open with the last tier done", BattleScreen.isComplete(55));
        solve(6);
        solve(7);
        assertTrue(BattleScreen.isComplete(55));
        assertFalse("pursuits open with the main event won", BattleScreen.isTriggeredLater(56));
        assertTrue(BattleScreen.isTriggeredLater(55));
        assertEquals(LOS_ANGELES, BattleScreen.cursor);
    }

    @Test
    public void challengeLookup() {
        assertEquals(1, BattleScreen.findNthAxMatching(1, 0));
        assertEquals(4, BattleScreen.findNthAxMatching(2, 2));
        assertEquals("two hot laps in the first city", -1, BattleScreen.findNthAxMatching(3, 2));
        assertEquals(204, BattleScreen.getNthAxValue(2));
        assertFalse(BattleScreen.isNthAxFlagged(1, 3));
        BattleScreen.unitTypes[0].sendingMode = true;
        assertTrue("one car won opens two cars", BattleScreen.isNthAxFlagged(1, 3));

        assertTrue(BattleScreen.seekNextMarkerAx());
        assertEquals(8, BattleScreen.anchorIndex);
        assertEquals(13, BattleScreen.findNthAxMatching(3, 2));
        BattleScreen.anchorIndex = 26;
        assertTrue(BattleScreen.seekNextMarkerAx());
        assertEquals("from the last city back to the first", 0, BattleScreen.anchorIndex);
        assertTrue(BattleScreen.seekPrevMarkerAx());
        assertEquals(26, BattleScreen.anchorIndex);
    }
}
