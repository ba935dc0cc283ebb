package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A lap race of the first city (tier 1, map "la") driven with the arrow keys, as a player does. */
public class LapRaceTest {
    @Test
    public void rivalsWhoFinishTheirLapsFirstBeatThePlayer() throws Exception {
        Emulator.startAtMainMenu();
        BattleScreen.careerLevels[BattleScreen.levelTable[6][3]].focusSlot = 1; // one lap is enough for the rule
        assertEquals(11, Emulator.startCareerLevel(6));
        BattleScreen race = GameCanvas.currentBattle;
        // viewBottom is the race's path id; findTrack turns it into the track whose waypoints are
        // read below.
        int track = MiniMap.findTrack(BattleScreen.getCurrent().viewBottom);
        int last = MiniMap.pointCount(track) - 1;
        // Each driveTo returns once the car has passed waypoint i, so the car reaches the last
        // waypoint in order.
        for (int i = 0; i < last; i++) {
            driveTo(MiniMap.pathPointX(track, i), MiniMap.pathPointY(track, i), i);
        }
        // the player holds back before the line, off the rivals' way, until every rival is through
        driveTo(MiniMap.pathPointX(track, last) + 20 * 65536, MiniMap.pathPointY(track, last) - 3 * 65536, last);
        Emulator.hold(Emulator.DOWN);
        // Brakes for at most 100 frames, until the speed is no longer positive.
        for (int i = 0; i < 100 && race.playerCar.speed > 0; i++) {
            Emulator.waitFrames(1);
        }
        Emulator.release(Emulator.DOWN);
        // pathIndex −1 marks a racer through the line (see RaceRulesTest). The wait lasts at most
        // 5000 frames.
        for (int i = 0; i < 5000 && !allThrough(race.opponents); i++) {
            Emulator.waitFrames(1);
        }
        assertTrue("every rival crossed the line", allThrough(race.opponents));
        assertEquals("the race waits for the player", 11, BattleScreen.raceState);
        driveTo(MiniMap.pathPointX(track, last), MiniMap.pathPointY(track, last), last);
        assertEquals("You lose!", 13, Emulator.waitForMode(13, 100));
    }

    private static boolean allThrough(Walker[] rivals) {
        for (int i = 0; i < rivals.length; i++) {
            if (rivals[i].pathIndex != -1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Holds Up and steers with Left/Right towards the point, as the rivals steer (Walker.approachTarget), until the
     * player is past the given waypoint or within a unit of the point.
     */
    private static void driveTo(int x, int y, int waypoint) {
        Actor car = GameCanvas.currentBattle.playerCar;
        int steer = 0;
        Emulator.hold(Emulator.UP);
        // Stops after 3000 frames, when the waypoint is passed, when the race leaves mode 11, or
        // when the car is close enough.
        for (int i = 0; i < 3000 && car.pathIndex == waypoint && BattleScreen.raceState == 11
                && FixedMath.lengthSquared(x - car.getCenterX(), y - car.getCenterY()) > 65536; i++) {
            int angle = Walker.angleToPoint(car.getCenterX(), car.getCenterY(), x, y, car.heading[0], car.heading[1]);
            // A dead zone of ±7 angle units leaves the car straight instead of switching keys
            // every frame. A positive angle means the point lies to the left.
            int key = angle > 7 ? Emulator.LEFT : angle < -7 ? Emulator.RIGHT : 0;
            // Keys change only when the direction changes, and the old key is released first, so
            // Left and Right are never held together.
            if (key != steer) {
                if (steer != 0) {
                    Emulator.release(steer);
                }
                if (key != 0) {
                    Emulator.hold(key);
                }
                steer = key;
            }
            Emulator.waitFrames(1);
        }
        // All keys are let go, so the next drive or the braking starts with none held.
        if (steer != 0) {
            Emulator.release(steer);
        }
        Emulator.release(Emulator.UP);
    }
}
