/*
 * Player racer: each update it records itself into the world history when that is enabled, and it
 * takes damage in stages. Hits from kind 4 racers count, and so do kind 5 racers outside level
 * types 1, 3 and 11. Hits fill three counters to 3 each, and one more hit wrecks it. reset clears
 * the counters and restores boost charges.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final public class Actor extends Racer {

    public int firstHits;
    public int secondHits;
    public int thirdHits;
    public boolean invulnerable;

    public Actor() {
        super(1, true, true, true);
        finishLinePoint = 0;
    }

    public final void drawWithTrail(Graphics g) {
        super.drawWithTrail(g);
    }

    public final void update(int ticks) {
        super.update(ticks);
        if (MiniMap.world.historyEnabled)
            MiniMap.world.recordHistory(this);
        updateFrameOffset(true);
    }

    public final void onHit(Racer other) {
        int level = BattleScreen.getLevelType();
        if (other.kind != 4) {
            if (other.kind != 5)
                return;
            else if (level == 3 || level == 11 || level == 1)
                return;
        }
        // The hint shows on the first qualifying hit, even while stunned or invulnerable.
        if (BattleScreen.hitHintPending) {
            BattleScreen.showHint(324, -1);
            BattleScreen.hitHintPending = false;
        }
        // Each counted hit also stuns for 1000, so hits during a stun are ignored. After 9 counted
        // hits all three counters are 3, and the tenth sets wrecked.
        if (!stunned && !invulnerable) {
            // the three counters fill up one after another
            if (firstHits >= 3) {
                if (secondHits >= 3) {
                    if (thirdHits < 3)
                        thirdHits++;
                    else
                        wrecked = true;
                } else {
                    secondHits++;
                }
            } else {
                firstHits++;
            }
            startStun(1000);
        }
    }

    public final void reset() {
        super.reset();
        firstHits = 0;
        secondHits = 0;
        thirdHits = 0;
        boostCharges = 3;
        invulnerable = false;
        // When bit 128 of mapByte is clear, speed is clamped to 80% of speedCap: a cap of 200
        // gives 160.
        if ((BattleScreen.mapByte & 128) == 0)
            clampSpeed(speedCap * 80 / 100);
    }
}
