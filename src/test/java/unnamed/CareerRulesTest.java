/*
 * Checks BattleScreen's static lookups over its level and challenge tables: the rows of jobs, tier
 * races and main events, percentages done, city and mode unlocking, and challenge lookup with city
 * cycling. Each test starts from rebuilt tables with every cursor at 0 and tier 0. It then marks
 * rows done through solve and checks how the answers move. All this state is static, so the tests
 * rely on the @Before reset rather than on any order among themselves.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The level and challenge table rules that the career and challenge menus rest on. */
public class CareerRulesTest {
    /**
     * Row indexes of two city markers in levelTable; assigning one to careerCityRow selects that
     * city.
     */
    private static final int LOS_ANGELES = 2, SANTA_FE = 11; // rows of the city markers

    @Before
    public void newCareer() {
        // Both arrays are cleared before initTables, then the cursors and tier are reset, so
        // completion marks from an earlier test do not carry into this one.
        BattleScreen.careerLevels = null;
        BattleScreen.challengeLevels = null;
        BattleScreen.initTables();
        BattleScreen.careerCityRow = 0;
        BattleScreen.careerRow = 0;
        BattleScreen.lastQuickRaceRow = 0;
        BattleScreen.challengeCityRow = 0;
        BattleScreen.setTier(0);
    }

    /**
     * Marks a level row done: column 3 of a levelTable row is the index of its entry in
     * careerLevels.
     */
    private static void solve(int row) {
        BattleScreen.careerLevels[BattleScreen.levelTable[row][3]].sendingMode = true;
    }

    @Test
    public void levelLookup() {
        assertEquals("a new career starts with the tutorial", 0, BattleScreen.findMainEventStart(0, true));
        assertEquals("quick race: the first job of the first city", 3, BattleScreen.findQuickRaceRow());
        BattleScreen.lastQuickRaceRow = 3;
        assertEquals("then the job after the last one", 4, BattleScreen.findQuickRaceRow());

        BattleScreen.careerCityRow = LOS_ANGELES;
        // Los Angeles has four jobs, and the second is at row 4, with the first at row 3.
        assertEquals(4, BattleScreen.countJobs());
        assertEquals(4, BattleScreen.findNthJob(2));
        assertEquals("the job list shows names", 180, BattleScreen.getNthJobName(2));
        // With nothing done, the next open job is the first one, row 3; solving it moves the
        // answer to row 4.
        assertEquals(3, BattleScreen.findNextOpenJob());
        solve(3);
        assertEquals(4, BattleScreen.findNextOpenJob());
        // Tier 1 holds rows 6 and 7; once 6 is solved, 7 becomes the next tier race.
        BattleScreen.setTier(1);
        assertEquals(2, BattleScreen.countTierRaces());
        assertEquals(7, BattleScreen.findNthTierRace(2));
        assertEquals(6, BattleScreen.findNextTierRace());
        solve(6);
        assertEquals("the next tier race", 7, BattleScreen.findNextTierRace());
        assertEquals("the main event starts with its newscaster", 9, BattleScreen.findMainEventStart(-1, false));
    }

    @Test
    public void percentDone() {
        BattleScreen.careerCityRow = LOS_ANGELES;
        assertEquals(0, BattleScreen.getJobsPercentDone());
        solve(3);
        // One of four jobs done gives 25; one of tier 1's two races gives 50.
        assertEquals(25, BattleScreen.getJobsPercentDone());
        assertEquals(1, BattleScreen.getTierCount());
        assertEquals(0, BattleScreen.getTierPercentDone(1));
        solve(7);
        assertEquals(50, BattleScreen.getTierPercentDone(1));
        assertEquals("no tier 2 in the first city", -1, BattleScreen.getTierPercentDone(2));
        BattleScreen.careerCityRow = SANTA_FE;
        // Santa Fe's counts are its own: its jobs stay at 0 after the Los Angeles job was solved.
        assertEquals(2, BattleScreen.getTierCount());
        assertEquals(0, BattleScreen.getJobsPercentDone());
    }

    @Test
    public void unlocking() {
        BattleScreen.careerCityRow = SANTA_FE;
        assertFalse("closed until the main event before it is won", BattleScreen.isCityOpen());
        assertEquals(SANTA_FE, BattleScreen.careerCityRow);
        // Santa Fe opens once row 0 (where a new career starts) and row 10, the main event before
        // it, are both done.
        solve(0);
        solve(10);
        assertTrue(BattleScreen.isCityOpen());

        BattleScreen.careerCityRow = LOS_ANGELES;
        // 55 is the value CareerTest expects getCityTitle to give for Los Angeles. Tier 1 is the
        // only tier there, so solving both of its races, rows 6 and 7, makes the last tier done.
        assertFalse("challenges open with the last tier done", BattleScreen.isLastTierDone(55));
        solve(6);
        solve(7);
        assertTrue(BattleScreen.isLastTierDone(55));
        assertFalse("pursuits open with the main event won", BattleScreen.isMainEventWon(56));
        // Row 10, solved above, makes the main event won for 55 but not for 56.
        assertTrue(BattleScreen.isMainEventWon(55));
        // None of these checks moves the career cursor.
        assertEquals(LOS_ANGELES, BattleScreen.careerCityRow);
    }

    @Test
    public void challengeLookup() {
        assertEquals(1, BattleScreen.findNthChallenge(1, 0));
        assertEquals(4, BattleScreen.findNthChallenge(2, 2));
        assertEquals("two hot laps in the first city", -1, BattleScreen.findNthChallenge(3, 2));
        assertEquals(204, BattleScreen.getNthHotLapName(2));
        assertFalse(BattleScreen.isNthChallengeWon(1, 3));
        // Marking challengeLevels[0] is what turns isNthChallengeWon(1, 3) from false to true.
        BattleScreen.challengeLevels[0].sendingMode = true;
        assertTrue("one car won opens two cars", BattleScreen.isNthChallengeWon(1, 3));

        // Challenge cities sit at rows 0, 8, and so on up to 26. Next moves 0 to 8 and wraps 26 to
        // 0, and previous wraps 0 back to 26.
        assertTrue(BattleScreen.seekNextChallengeCity());
        assertEquals(8, BattleScreen.challengeCityRow);
        // The lookup that found nothing in the first city finds row 13 in the second.
        assertEquals(13, BattleScreen.findNthChallenge(3, 2));
        BattleScreen.challengeCityRow = 26;
        assertTrue(BattleScreen.seekNextChallengeCity());
        assertEquals("from the last city back to the first", 0, BattleScreen.challengeCityRow);
        assertTrue(BattleScreen.seekPrevChallengeCity());
        assertEquals(26, BattleScreen.challengeCityRow);
    }
}
