/*
 * Starts one career lap race for the whole class and checks race rules against its live state: a
 * zone edge stops the car, laps count only with waypoints passed in order, ranking orders by lap,
 * then waypoint, then segment distance, and a rival behind gets a higher speed cap. All tests
 * share that race, so some of them reset the player's car afterwards. State is changed inside
 * synchronized (GameCanvas.menu) blocks, as Emulator does when it sets up a level.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules a race rests on, checked in a running lap race (a tier-1 race of the first city, map "la"). */
public class RaceRulesTest {
    private static final int UNIT = 65536; // one map unit: two tiles of the city maps

    /**
     * Runs once before all tests; row 6 must reach mode 11, cars driving, in a level of type 2.
     */
    @BeforeClass
    public static void startLapRace() throws Exception {
        Emulator.startAtMainMenu();
        assertEquals(11, Emulator.startCareerLevel(6));
        assertEquals(2, BattleScreen.getLevelType());
    }

    @Test
    public void aZoneEdgeStopsTheCar() {
        Racer car = GameCanvas.currentBattle.playerCar;
        TileMap map = MiniMap.getWorld();
        // Both probes are on row y = 20: x = 20 lies inside a building zone, x = 12 on the road.
        assertTrue("the building is a zone", map.findZoneAt(20 * UNIT, 20 * UNIT) != -1);
        assertEquals("the road is not", -1, map.findZoneAt(12 * UNIT, 20 * UNIT));
        synchronized (GameCanvas.menu) {
            car.placeAt(11 * UNIT + UNIT / 2, 20 * UNIT, 256, 0); // facing east, the building's west wall at x = 14
        }
        Emulator.hold(Emulator.UP);
        Emulator.waitFrames(80);
        Emulator.release(Emulator.UP);
        // After 80 frames of UP the car must have passed x = 13 yet stayed below 14, outside every
        // zone.
        assertTrue("the car drove", car.getCenterX() > 13 * UNIT);
        assertTrue("but not into the building", car.getCenterX() < 14 * UNIT);
        assertEquals(-1, map.findZoneAt(car.getCenterX(), car.getCenterY()));
    }

    @Test
    public void lapsCountOnlyWhenEveryWaypointIsPassedInOrder() {
        Racer car = GameCanvas.currentBattle.playerCar;
        int path = BattleScreen.getCurrent().viewBottom;
        int track = MiniMap.findTrack(path);
        int waypoints = MiniMap.pointCount(track);
        synchronized (GameCanvas.menu) {
            car.reset();
            placeOn(car, track, 2);
            car.trackProgress(path);
            assertEquals("a waypoint out of order does not count", 0, car.pathIndex);
            // One pass from waypoint 0 in order finishes a lap; the expected lapCount of 2 means
            // reset starts the count at 1, and pathIndex wraps to 0.
            for (int i = 0; i < waypoints; i++) {
                placeOn(car, track, i);
                car.trackProgress(path);
            }
            assertEquals("the next lap begins", 2, car.lapCount);
            assertEquals(0, car.pathIndex);
            // Setting lapCount to maxLaps makes this the last lap, so one more pass marks the car
            // as through, with pathIndex -1.
            car.lapCount = car.maxLaps;
            for (int i = 0; i < waypoints; i++) {
                placeOn(car, track, i);
                car.trackProgress(path);
            }
            assertEquals("after the last lap the car is through", -1, car.pathIndex);
            car.reset(); // the race goes on for the other rules
        }
    }

    @Test
    public void rankingGoesByLapThenWaypointThenDistance() {
        BattleScreen race = GameCanvas.currentBattle;
        Walker[] rivals = race.opponents;
        synchronized (GameCanvas.menu) {
            set(race.playerCar, 1, 1, 500);
            set(rivals[0], 1, 3, 900);
            set(rivals[1], 1, 2, 900);
            set(rivals[2], 1, 1, 100);
            // With lap and waypoint equal, the smaller segmentDistance ranks higher: rival 2 at
            // 100 is third, the player at 500 fourth. Rivals 0 and 1 are ahead on waypoint, 3 and
            // 2, so they rank first and second despite 900. Needs at least three opponents.
            race.rankRacers();
            assertEquals(4, race.playerCar.racePosition);
            assertEquals(1, rivals[0].racePosition);
            assertEquals(2, rivals[1].racePosition);
            assertEquals(3, rivals[2].racePosition);

            set(race.playerCar, 2, 0, 500);
            // Lap 2 beats rival 0's lap 1 even at waypoint 0 against waypoint 3, so the player
            // moves to first and rival 0 to second.
            race.rankRacers();
            assertEquals("a lap ahead leads", 1, race.playerCar.racePosition);
            assertEquals(2, rivals[0].racePosition);
            race.playerCar.reset();
        }
    }

    @Test
    public void aRivalBehindIsSpedUpByItsShareOfTheRange() {
        BattleScreen race = GameCanvas.currentBattle;
        Walker rival = race.opponents[0];
        synchronized (GameCanvas.menu) {
            // half the range (8 units in the first city) behind, on the player's waypoint: a quarter of the squared range
            rival.placeAt(race.playerCar.getCenterX(), race.playerCar.getCenterY() + 4 * UNIT + UNIT / 2, 0, -256);
            // Same segment and lap as the player, so only the distance between them sets the
            // catch-up.
            rival.segment = race.playerCar.segment;
            rival.lapCount = race.playerCar.lapCount;
            // update(0) must raise speedCap to maxSpeed plus 20 per cent of it; with a maxSpeed of
            // 1000 that is 1000 + 20 * 1000 / 100 = 1200.
            rival.update(0);
            assertEquals("25% of the 80% catch-up", rival.maxSpeed + 20 * rival.maxSpeed / 100, rival.speedCap);
        }
    }

    private static void placeOn(Racer car, int track, int waypoint) {
        // Puts the car half a unit south of the waypoint, at a larger y, heading (0, -256), which
        // is north.
        car.placeAt(MiniMap.pathPointX(track, waypoint), MiniMap.pathPointY(track, waypoint) + UNIT / 2, 0, -256);
    }

    /**
     * Sets only the three fields rankRacers compares, without going through trackProgress.
     */
    private static void set(Racer car, int lap, int waypoint, int distance) {
        car.lapCount = lap;
        car.pathIndex = waypoint;
        car.segmentDistance = distance;
    }
}
