package unnamed;

import javax.microedition.lcdui.Graphics;

final public class Actor extends Racer {

    public int hitCount;
    public int missCount;
    public int comboCount;
    public boolean done;

    public Actor() {
        super(1, true, true, true);
        placing = 0;
    }

    public final void drawTrail(Graphics g) {
        super.drawTrail(g);
    }

    public final void update(int ticks) {
        super.update(ticks);
        if (MiniMap.world.historyEnabled)
            MiniMap.world.recordHistory(this);
        updateFrameOffset(true);
    }

    public final void onHit(Racer other) {
        int level = BattleScreen.getCurrentValue();
        if (other.kind != 4) {
            if (other.kind != 5)
                return;
            else if (level == 3 || level == 11 || level == 1)
                return;
        }
        if (BattleScreen.paused2) {
            BattleScreen.startLevel(324, -1);
            BattleScreen.paused2 = false;
        }
        if (!stunned && !done) {
            // the three counters fill up one after another
            if (hitCount >= 3) {
                if (missCount >= 3) {
                    if (comboCount < 3)
                        comboCount++;
                    else
                        ready = true;
                } else {
                    missCount++;
                }
            } else {
                hitCount++;
            }
            startStun(1000);
        }
    }

    public final void reset() {
        super.reset();
        hitCount = 0;
        missCount = 0;
        comboCount = 0;
        boostCharges = 3;
        done = false;
        if ((BattleScreen.flagBits & 128) == 0)
            clampSpeed(speedCap * 80 / 100);
    }
}
