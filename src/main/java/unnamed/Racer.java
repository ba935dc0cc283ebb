/*
 * Simulates one vehicle on a tile track as two fixed-point axle points held a fixed distance
 * apart, and connects that body to sprite frames, collision, skid marks and course progress.
 * loadFrame finds or loads a sprite sheet and its per-rotation corner offsets into GameCanvas's
 * shared per-slot tables, then calls configure, which picks tuning by kind and allocates the trail
 * buffers. Each update(t) turns speed and steer into grip forces on both axles and integrates
 * them. It rebuilds heading and corners through updateTransform and runs sprite, zone, tile,
 * border and car collision tests; each test leaves a push-back in dx and dy for commitMove to
 * apply. It then recentres the steering, records skid segments and runs whichever progress check
 * is enabled, while drawWithTrail draws trail and sprite and sets the offscreen flag that later
 * updates read.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Subclasses can override onHit, reset, update and drawWithTrail; the final methods hold the
 * shared physics, collision and bookkeeping that those overrides build on.
 */
public abstract class Racer {

    /* ── Animation system ─────────────────────────────────────── */
    public int[][]  sheetFallbacks;
    /**
     * Indexed by the palette value that loadFrame resolves; a palette of -1 means the plain .png
     * is loaded with no .pal file.
     */
    public  String[] palSuffixes; // palette suffix by index
    /**
     * Indexed by sheet id, which is also the row index into sheetFallbacks; ids 1 and 6 name the
     * same base file.
     */
    public  String[] sheetNames;// image name without extension
    /**
     * Direction from rear axle to front axle after normalising. The code treats its length as 256:
     * the skew test in update expects two parallel unit vectors to dot to 65536, and the front
     * axle is placed 65536*heading/256 from the rear.
     */
    public int heading[]; // direction sprite is facing

    /* ── Collision helpers ────────────────────────────────────── */
    private boolean skidding;
    /**
     * Game time at which the stun ends; update clears stunned once the clock passes it. It is -1
     * after construction.
     */
    private int stunUntil;

    /**
     * Set in update when surface bits 1 or 2 (mask 6) are present under the car; clampSpeed then
     * trims the speed limit by 1%.
     */
    private boolean slipping; // on a slippery surface

    /**
     * Index into BattleScreen.colliders of the car hit this frame, or -1 when none was hit; only
     * the first overlapping car is recorded.
     */
    private int collidingIndex;   /* index of colliding racer */
    /**
     * Push-back displacement written by the collision routines and applied to both axles by
     * commitMove, which then zeroes it; update also zeroes it before its collision tests.
     */
    private int dx;
    private int dy; /* response displacement components */

    //trail
    private int[][] trailX = null; // trail segment X coords
    /**
     * Trail rows come in pairs: row i holds a segment's start and row i+1 its end. Column 0 is the
     * wheel at corner 5 (corners[10..11]) and column 1 the wheel at corner 4 (corners[8..9]).
     */
    private int[][] trailY = null; // trail segment Y coords
    /**
     * Only the even (start) rows are set by recordTrail and tested when drawing; fading sets an
     * entry false once its colour passes the threshold for its surface type.
     */
    private boolean[] trailActive = null; // per-segment visibility
    /**
     * RGB values, set from the surface type when recorded and then stepped toward a cut-off by
     * updateTrail every 200 ms.
     */
    private int[][] trailColor = null;  // per-segment RGB
    /**
     * Surface bits (surfaceFlags & 7) at record time; they decide the colour, the fade direction
     * and the colour of the connector line.
     */
    private int[] trailType = null; // surface type per segment
    /**
     * Limits recording to one segment pair per 200 ms of skidding.
     */
    private int lastTrailTime; // last time a trail segment was recorded
    /**
     * Always even, since it starts at 0, grows by 2 and goes back to 0 after passing 18, so the
     * buffer holds ten segment pairs.
     */
    private int trailIndex; // write index into trail buffer (0-18)
    private int lastFadeTime = 0;                     // last time the trail faded
    /**
     * Drawing is skipped until this is set; the first skid write also seeds prevTailX/Y from the
     * current wheel points, so the first segment has zero length.
     */
    private boolean trailHasData; // true after first trail write
    /**
     * Wheel positions where the next segment will start; they are refreshed every updateTrail call
     * except when recording is throttled.
     */
    private int[] prevTailX = null;  // previous frame X coords for trail
    private int[] prevTailY = null;  // previous frame Y coords for trail
    /**
     * Random offset so that cars using the alternate layer frames do not all flicker in step.
     */
    public int phase;
    /**
     * Set by configure: 21845 by default, 65536 for kind 4 presets, column 8 of the row for kinds
     * 2 and 5, and for kind 3 chosen by map flag 0x80.
     */
    public int arriveThreshold;
    /**
     * When set, update tests the finish line on path 98 at finishLinePoint instead of running lap
     * tracking.
     */
    public boolean finishLineMode;
    /**
     * Latched true by checkFinishLine once the centre Y is at or above the line point's Y; only
     * the constructor and reset clear it.
     */
    public boolean passedLine;
    /**
     * Waypoint index on path 98 used as the line's Y position when finishLineMode is set.
     */
    public int finishLinePoint;

    /**
     * Enables trackProgress in update; finishLineMode and raceState 1 take priority over it.
     */
    public boolean lapMode;
    /* ── Course / navigation ──────────────────────────────────── */
    public int segment; // current tile segment we're at
    /**
     * Becomes -1 after the final waypoint of the final lap; trackProgress then stops advancing it
     * and stops updating segmentDistance.
     */
    public int pathIndex; // next waypoint for navigation
    /**
     * Measured in map units (world coordinates divided by the map ratio), so it can be compared
     * with radius squared.
     */
    public int segmentDistance; // squared distance to the next waypoint
    /**
     * Set true when trackProgress finds the car near the previous waypoint and false when near the
     * next; left unchanged when neither is in range.
     */
    public boolean wrongWay;
    public int racePosition;
    /**
     * -1 by default, so lapCount < maxLaps never holds and the course ends after one pass.
     */
    public int maxLaps;
    /**
     * Starts at 1; it counts the lap in progress, not laps completed.
     */
    public int lapCount;
    /**
     * Turns on checkpoint collection in update; the layout of the current GameMenu decides whether
     * checkpoints must be taken in order.
     */
    public boolean trackCheck;
    /**
     * Set by the checkpoint logic in update: once the last ordered checkpoint is taken, or every
     * frame to whether all checkpoints are done in the any-order layout.
     */
    public boolean goalMet;
    /**
     * Allocated on first use in update with one flag per point of the path; reset sets it back to
     * null so it is rebuilt for the next path.
     */
    public boolean[] collected;
    public boolean finishMode;
    public boolean finished;
    /**
     * Makes update test waypoint 0 within goalRadius and set pitDone when reached.
     */
    public boolean pitStop;
    public boolean pitDone;
    /**
     * Shortest lap time in ms for level type 10; 0 means no lap has been timed yet.
     */
    public int bestLapTime;
    public boolean wrecked;
    /**
     * Cleared by update once the game time passes stunUntil.
     */
    public boolean  stunned;
    /* ── Physics parameters ───────────────────────────────────── */
    public int steerRate; // steering rate
    /**
     * Units per 256 ms; update pulls steer back toward zero by steerReturn*dt/256 each frame. With
     * 14080 and dt 50 that is 2750 per frame.
     */
    public int steerReturn; // rate at which the steering returns to center
    /**
     * In degrees times 256; the default 8960 allows 35 degrees either way.
     */
    public int maxSteer;
    /**
     * In degrees times 256; update passes steer/256 to FixedMath.sin/cos to aim the front axle's
     * target velocity.
     */
    public int steer; // current steer angle
    /**
     * configure sets 50 but update writes 65 at the start of every frame; it scales the drive
     * target and divides the force passed to applyForce.
     */
    public int turnFactor;
    /**
     * Added as accelRate*delta/25 per accelerate call; 140 with a 50 ms delta adds 280.
     */
    public int accelRate; // acceleration rate
    public int brakeRate;
    /**
     * Negative, so it is also the top reverse speed; clampSpeed raises anything at or below it to
     * this value.
     */
    public int minSpeed; // minimum speed
    public int maxSpeed; // natural top speed
    public int speed; // current speed
    /**
     * Normally equals maxSpeed; tryBoost raises it, and resetBoost or the end of the decay in
     * update sets it back.
     */
    public int speedCap; // dynamic speed cap (boost raises this)
    /**
     * configure zeroes it, so boosts are only available after other code grants charges.
     */
    public int boostCharges; // remaining charges (counts down to 0)
    /**
     * True from tryBoost until endBoost or resetBoost; while it is true, update accelerates kind 1
     * every frame.
     */
    public boolean boosting;
    /**
     * True while the raised cap decays back after a boost; accelerate does nothing during this
     * time.
     */
    public boolean boostEnded; // boost wearing off
    /**
     * Start of the current boost or decay phase; update compares it with the time limits for each
     * phase.
     */
    public int boostStartTime; // time when current boost/decay started
    /**
     * Top speed a boost would reach: 150% of maxSpeed with map flag 0x80 set, else 140%.
     */
    public int boostTopSpeed;
    /**
     * Tile attribute under the car centre, sampled in update only while on screen; the low three
     * bits select the trail type, and bits 1 and 2 mean slippery ground.
     */
    public int surfaceFlags;
    /* ── Collision response ───────────────────────────────────── */
    public boolean hitWall;
    public boolean hitCar;
    /**
     * Set to 6 after any wall or car hit and counted down once per update; while nonzero, the
     * doubled lateral grip for kind 1 is not applied.
     */
    public int bumpCooldown; // frames left after an impact
    public boolean hitPlayer;
    /**
     * Decides the extra separation impulse in car contacts: a car whose mass differs from the
     * other's uses its own mass as the factor.
     */
    public int mass; // mass for collision physics

    /* Computed World Coordinates (updated each frame) */
    public int[] corners;      /* 6 corner points as x,y pairs */
    /**
     * Copied from corners by updateCorners before recomputing, so the swept zone and tile tests
     * can see where each corner came from; commitMove leaves it alone.
     */
    public int[] prevCorners;  /* previous corners for collision detection */
    /**
     * Midpoint of corners 0 and 2, which can differ from the axle midpoint returned by getCenterX.
     */
    public int centerX;
    public int centerY;/* car center in world fixed-point */
    /**
     * Centre from the previous corners; the sprite and car collisions push away from it, so a car
     * that crossed an obstacle's centre is pushed back the way it came.
     */
    public int prevCenterX;
    public int prevCenterY; /* car center in world fixed-point (previous) */
    /**
     * Frame count of the last visible skid; drawWithTrail draws the connector to the wheels only
     * within three frames of it.
     */
    public int lastSkidFrame;
    /* ── Interaction state ────────────────────────────────────── */
    public boolean brakeApplied;
    /**
     * Percent of the leader's speed used as the cap in clampSpeed, e.g. 90 with a leader at 4000
     * gives 3600.
     */
    public int speedScale; // scaled follow speed
    /**
     * When non-null, clampSpeed caps speed from this racer's speed instead of speedCap.
     */
    public Racer leader;
    /**
     * While true, recordTrail stores new segments as inactive, so they are never drawn; update
     * clears it every frame.
     */
    public boolean justPlaced;
    /* ── Identity ─────────────────────────────────────────────── */
    public int kind;
    /**
     * Slot into GameCanvas's per-slot tables (sprite, frame size, corner offsets, angle table,
     * rotation count); swapFrame and copyFrame share slots between racers.
     */
    public int frameIndex; // sprite slot
    public TileMap track;
    /**
     * Other cars skip inactive racers in their contact tests.
     */
    public boolean active;
    /**
     * Row of the sprite sheet to draw and the block of six corner offsets to use; recomputed from
     * heading by findRotationFrame.
     */
    public int rotationFrame;
    /**
     * Set by updateFrameOffset and added as frameStride*frameOffset to the drawn row when the slot
     * has an extra layer.
     */
    public int frameOffset; // 0 = normal, 1-2 = alternate layer frame
    /**
     * Written by drawWithTrail; while true, update skips surface sampling and car contacts, and
     * updateTrail records nothing.
     */
    public boolean offscreen;
    public boolean hasTrail; // trail effect enabled
    /**
     * Grip multipliers on the correction toward the target velocity: A for the front axle, B for
     * the rear, Long along heading, Lat along the normal. update resets the rear pair to 6 and 8
     * every on-screen frame.
     */
    public int gripLongA;
    public int gripLatA;
    public int gripLongB;
    public int gripLatB;
    /* ── Physics ──────────────────────────────────────────────── */
    /* Entity state (position + velocity, updated each frame) */
    public int[] rearPos;      /* rear axle position */
    /**
     * Kept exactly 65536*heading/256 ahead of rearPos by updateAxes, so the wheelbase stays rigid.
     */
    public int[] frontPos;    /* front axle position */
    public int[] rearVel;      /* rear velocity vector */
    public int[] frontVel;    /* front velocity vector */
    /**
     * heading rotated a quarter turn, (hy, -hx); used to split velocities into lateral and forward
     * parts.
     */
    public int[] normal;      /* perpendicular to heading */
    /**
     * Once set, update calls accelerate every frame; braking, impacts that leave speed below 500,
     * and placeAt clear it.
     */
    public boolean throttleOn;
    /**
     * The shift applies after the addition, giving the axle midpoint rounded down; rear 0 and
     * front 65536 give 32768.
     */
    public final int getCenterX() {
        return frontPos[0] + rearPos[0] >> 1;
    }

    public final int getCenterY() {
        return frontPos[1] + rearPos[1] >> 1;
    }

    /* Returns squared distance from current map position to a waypoint */
    public final int distSqToLane(int lane, int waypoint) {
        // Both points are divided down to map units before squaring, which keeps the products
        // small; a centre at (10,10) and a waypoint at (13,14) give 9+16 = 25.
        int laneIdx = MiniMap.findTrack(lane);
        int tx = MiniMap.divRatioX(MiniMap.pathPointX(laneIdx, waypoint));
        int ty = MiniMap.divRatioY(MiniMap.pathPointY(laneIdx, waypoint));
        int cx = MiniMap.divRatioX(getCenterX());
        int cy = MiniMap.divRatioY(getCenterY());
        return ((cx - tx) * (cx - tx)) + ((cy - ty) * (cy - ty));
    }

    /**
     * Subtracts 2*t*n/256, which mirrors a velocity in a surface when t is its speed along the
     * unit normal n. Velocity (0,-100), normal (0,256) and t = -100 give (0,100).
     */
    public static void reflectVelocity(int[] pts, int t, int a, int b) {
        pts[0] -= (t * a) >> 7;
        pts[1] -= (t * b) >> 7;
    }

    /**
     * Returns true when the speed was cut, either to the limit or up to minSpeed, and false when
     * it was left as given. A speed at or below minSpeed is set to minSpeed, so reversing past the
     * floor also counts as clamped.
     */
    public final boolean clampSpeed(int vel) {
        speed = vel;
        if (speed > minSpeed) {
            int limit = speedCap;
            boolean clamped = false;
            // Following a leader replaces speedCap entirely, so boosts do not raise the limit of a
            // following car.
            if (leader != null) {
                limit = (leader.speed * speedScale) / 100;
            }
            /* slippery ground lowers the cap by 1% */
            if (slipping) {
                limit = (limit * 99) / 100;
            }

            if (speed > limit) {
                speed = limit;
                clamped = true;
            }
            return clamped;
        }
        // Also reached when speed equals minSpeed exactly, which still reports true.
        speed = minSpeed;
        return true;
    }

    /**
     * Bounds a new steer angle to plus or minus maxSteer, e.g. 12800 becomes 8960 with the default
     * limit.
     */
    public final void clampSteer(int steerAngle) {
        int cap  = maxSteer;
        if (steerAngle < -cap) steerAngle = -cap;
        else if (steerAngle > cap) steerAngle = cap;

        steer = steerAngle;
    }

    /**
     * Finds or builds a sprite slot for the sheet and palette, then configures tuning with the
     * preset. Missing sheet images step through sheetFallbacks until one exists or sheet 0 is
     * reached. Loading fills the slot's frame size, corner offsets and angle table; any failure
     * releases the slot. When no slot can be allocated, the fallback slot for the sheet is used
     * instead.
     */
    public final void loadFrame(int sheet, int palette, int preset) {
        // Sheet 6 always uses palette 5, whatever the caller asked for.
        if (sheet == 6) {
            palette = 5;
        }

        int[] resolved = new int[2];
        resolved[0] = sheet;
        resolved[1] = palette;
        // Sheet 0 is the end of the chain and is used even if its image is missing.
        while (resolved[0] != 0) {
            if (GameCanvas.resourceExists(sheetNames[resolved[0]] + ".png")) {
                break;
            }
            // The palette is read from the row of the sheet just moved to: starting from sheet 2,
            // the next sheet is 1 and the palette becomes sheetFallbacks[1][1] = 0. Reaching sheet
            // 0 this way gives palette -1.
            resolved[0] = sheetFallbacks[resolved[0]][0];
            resolved[1] = sheetFallbacks[resolved[0]][1];
        }

        // A slot already holding this sheet and palette is reused without reading any file.
        int slot = GameCanvas.findSlot(resolved[0], resolved[1]);
        if (slot == -1) {
            // A fresh slot has to be filled completely; until then its table entries are not
            // usable.
            slot = GameCanvas.allocSlot(resolved[0], resolved[1]);
            if (slot != -1) {
                int paletteIndex = resolved[1];
                String palFile = null;
                String baseName = sheetNames[resolved[0]];
                // Palette -1 means no .pal file, so the image loads as it is.
                if (paletteIndex != -1) {
                    palFile = baseName + palSuffixes[paletteIndex] + ".pal";
                }

                String sheetFile = baseName + ".png";
                String datFile = baseName + ".dat";
                String dtmFile = baseName + ".dtm";
                Image sheetImg;
                if (palFile != null) {
                    sheetImg = GameCanvas.loadPaletteImage(sheetFile, palFile);
                } else {
                    sheetImg = GameCanvas.loadImage(sheetFile);
                }

                // Tracks success across three stages (image, header, corner data); each stage runs
                // only if the one before it worked.
                boolean loadOk = true;
                if (sheetImg == null) {
                    loadOk = false;
                } else {
                    int frameWidth = 0;
                    int frameHeight = 0;
                    int frameCount = 0;
                    try {
                        GameCanvas.sprites[slot] = new SpriteSheet();
                        GameCanvas.sprites[slot].image = sheetImg;
                        // The .dat header gives the cell size, frame count and sheet height that
                        // the rest of the load depends on.
                        GameCanvas.sprites[slot].loadHeader(datFile);
                        frameWidth = GameCanvas.sprites[slot].cellWidth;
                        frameHeight = GameCanvas.sprites[slot].cellHeight;
                        GameCanvas.frameWidths[slot] = frameWidth;
                        GameCanvas.frameHeights[slot] = frameHeight;
                        // Moves each frame's draw offset by half a cell, so frames are drawn
                        // centred on the position passed to draw.
                        GameCanvas.sprites[slot].shiftOffsets(frameWidth >> 1, frameHeight >> 1);
                        frameCount = GameCanvas.sprites[slot].frameCount;
                        int altRows = GameCanvas.sprites[slot].sheetHeight;
                        GameCanvas.frameStride[slot] = frameCount;
                        GameCanvas.rotations[slot] = frameCount;
                        // More rows than frames means there is a second layer that draw overlays
                        // when frameOffset is nonzero.
                        if (altRows > frameCount) {
                            GameCanvas.layerCounts[slot] = 1;
                        }
                    } catch (Throwable t) {
                        GameCanvas.sprites[slot] = null;
                        loadOk = false;
                    }

                    if (loadOk) {
                        try {
                            DataInputStream dis = GameCanvas.openStream(dtmFile);
                            try {
                                // .dtm layout: one unsigned byte with the stored frame count, then
                                // for each frame a point count and that many unsigned x,y byte
                                // pairs. Extra stored frames beyond the sheet's frameCount are not
                                // read.
                                int storedFrames = dis.readByte() & 255;
                                int maxFrames = frameCount;
                                int readFrames = (storedFrames > maxFrames) ? maxFrames : storedFrames;
                                // Six corner slots per rotation frame; entries for frames or
                                // points not in the file stay 0.
                                int[] offsetsX = new int[maxFrames * 6];
                                int[] offsetsY = new int[maxFrames * 6];

                                // A frame with more than six points writes into the next frame's
                                // slots; a point past the end of the array throws and falls into
                                // the catch below.
                                for (int iter = 0; iter < readFrames; ++iter) {
                                    int pointCount = dis.readByte() & 255;
                                    for (int point = 0; point < pointCount; ++point) {
                                        offsetsX[iter * 6 + point] = dis.readByte() & 255;
                                        offsetsY[iter * 6 + point] = dis.readByte() & 255;
                                    }
                                }

                                // Converts cell pixel coordinates to offsets from the cell centre
                                // in world units, e.g. x 20 in a 32-wide cell becomes 4 before
                                // scaling. Entries left at 0 become the cell's top-left corner.
                                for (int iter = 0; iter < maxFrames * 6; ++iter) {
                                    int scaledX = offsetsX[iter] - (frameWidth >> 1);
                                    int scaledY = offsetsY[iter] - (frameHeight >> 1);
                                    offsetsX[iter] = MiniMap.mulRatioX(scaledX);
                                    offsetsY[iter] = MiniMap.mulRatioY(scaledY);
                                }

                                // Stored per slot, so every racer sharing the slot reads the same
                                // corner offsets.
                                GameCanvas.cornerX[slot] = offsetsX;
                                GameCanvas.cornerY[slot] = offsetsY;
                            } finally {
                                dis.close();
                            }
                        } catch (Throwable t) {
                            GameCanvas.sprites[slot] = null;
                            GameCanvas.cornerX[slot] = null;
                            GameCanvas.cornerY[slot] = null;
                            loadOk = false;
                        }

                        if (loadOk) {
                            // Only half a turn of cosines is stored; findRotationFrame mirrors the
                            // index for the other half.
                            int halfRotations = GameCanvas.rotations[slot] / 2;
                            GameCanvas.angleTable[slot] = new int[halfRotations];
                            // Half a step, so each entry sits midway between two frame directions.
                            // With 32 rotations: 360/32 = 11, (11+1)/2 = 6, and the angles are 6,
                            // 17, 28 and so on up to 16 entries.
                            int startAngle = (360 / GameCanvas.rotations[slot] + 1) / 2;

                            for (int iter = 0; iter < halfRotations; ++iter) {
                                int angle = startAngle + (iter * 360) / GameCanvas.rotations[slot];
                                GameCanvas.angleTable[slot][iter] = FixedMath.cos(angle);
                            }
                        }
                    }
                }

                // Returns the slot to the pool; the slot index is still assigned to frameIndex
                // below.
                if (!loadOk) {
                    GameCanvas.releaseSlot(slot);
                }
            } else {
                // When no slot can be allocated, the racer uses whatever slot the canvas assigns
                // to this sheet.
                slot = GameCanvas.findFallbackSlot(resolved[0]);
            }
        }

        // configure runs after the slot is chosen, so tuning and trail buffers are set whether the
        // load worked or not.
        frameIndex = slot;
        configure(preset);
    }

    /**
     * Picks the sprite row for the current heading by scanning the slot's cosine table for the
     * first entry at or below -heading[1]. Indexes run over half a turn and are mirrored when
     * heading[0] is negative. If no entry qualifies, the result is half the rotation count.
     */
    public final int findRotationFrame() {
        // Negated because the table is compared against how far the heading points toward negative
        // y.
        int sinVal = -heading[1];
        int limit = GameCanvas.rotations[frameIndex] / 2;
        int bestIdx = 0;
        while (bestIdx < limit) {
            if (GameCanvas.angleTable[frameIndex][bestIdx] <= sinVal) {
                break;
            }
            bestIdx++;
        }
        // Mirrored as rotations - index so the other half-turn gets its own rows; index 0 has no
        // mirror.
        if (heading[0] < 0 && bestIdx > 0) {
            bestIdx = GameCanvas.rotations[frameIndex] - bestIdx;
        }
        return bestIdx;
    }

    /**
     * Index before pos on the path, wrapping to the last point; with 10 points, prevSegment(0) is
     * 9.
     */
    public static int prevSegment(int lane, int pos) {
        int laneIdx = MiniMap.findTrack(lane);
        int cnt = MiniMap.pointCount(laneIdx);
        int prev = pos - 1;
        if (prev >= 0) {
            return prev;
        }
        return cnt - 1;
    }

    /**
     * Index after pos on the path, wrapping to 0; with 10 points, nextSegment(9) is 0.
     */
    public static int nextSegment(int lane, int pos) {
        int laneIdx = MiniMap.findTrack(lane);
        int cnt = MiniMap.pointCount(laneIdx);
        int next = pos + 1;
        if (next < cnt) {
            return next;
        }
        return 0;
    }

    /**
     * Six offsets per rotation frame, so corner c of frame r is at r*6 + c in the slot's table.
     */
    private final int cornerOffsetY(int cIdx) {
        return GameCanvas.cornerY[frameIndex][rotationFrame * 6 + cIdx];
    }

    private final int cornerOffsetX(int cIdx) {
        return GameCanvas.cornerX[frameIndex][rotationFrame * 6 + cIdx];
    }

    /**
     * Uses game time, so the stun lasts dur ms no matter how many frames pass.
     */
    public final void startStun(int dur) {
        stunUntil = GameCanvas.getTime() + dur;
        stunned = true;
    }

    /**
     * The flag is accepted but has no effect; the other constructors delegate here.
     */
    public Racer(boolean npcDefault) {
    }

    /**
     * Passing a null rival removes the speed-following cap in clampSpeed.
     */
    public final void setFollow(Racer rival, int scale) {
        speedScale = scale;
        leader = rival;
    }

    /**
     * Only this racer is reconfigured; the other keeps its tuning until configure is called on it.
     */
    public final void swapFrame(Racer other, int preset) {
        int tmp = frameIndex;
        frameIndex = other.frameIndex;
        other.frameIndex = tmp;
        configure(preset);
    }

    /**
     * Shares the slot; configure also reallocates this racer's trail buffers, clearing its skid
     * marks.
     */
    public final void copyFrame(Racer other, int preset) {
        frameIndex = other.frameIndex;
        configure(preset);
    }

    /**
     * Called by update on both cars of a contact, first on the other car and then on this one.
     */
    public void onHit(Racer other) {
    }

    /**
     * Based on axle midpoints (getCenterX/Y), not the corner-based centerX/centerY.
     */
    public final int[] vectorTo(Racer other) {
        return new int[]{ (other.getCenterX() - getCenterX()), (other.getCenterY() - getCenterY()) };
    }

    /**
     * Sets the axles 65536 apart along +x, with heading zero until updateTransform or placeAt
     * runs. Cars with a zero heading are skipped in car contacts.
     */
    public Racer() {
        this(false);
        active = true;
        rearPos = new int[]{0, 0};
        // Front axle one wheelbase ahead of the rear; updateAxes keeps this length.
        frontPos = new int[]{65536, 0};
        rearVel = new int[]{0, 0};
        frontVel = new int[]{0, 0};
        heading = new int[]{0, 0};
        normal = new int[]{0, 0};
        corners = new int[12];
        prevCorners = new int[12];
    }

    /**
     * Ends a boost at once, with no decay: the cap drops straight back to maxSpeed. Impacts and
     * normal braking use this, while brakeHard uses endBoost.
     */
    private void resetBoost() {
        boosting = false;
        boostEnded = false;
        speedCap = maxSpeed;
    }

    /**
     * Order matters: heading comes from the current axles, the normal from the heading, updateAxes
     * re-pins the front axle and fixes its velocity, the rotation frame picks the corner offsets,
     * and updateCorners stores the old corners before writing the new ones.
     */
    public final void updateTransform() {
        FixedMath.set(heading, frontPos);
        FixedMath.subtract(heading, rearPos);
        FixedMath.normalize(heading);
        normal[0] = heading[1];
        normal[1] = -heading[0];
        updateAxes();
        rotationFrame = findRotationFrame();
        updateCorners();
    }

    /**
     * Restores the rigid wheelbase and gives the front axle the rear's forward speed while keeping
     * its own sideways speed. Without this the axles could stretch apart or compress along the
     * heading.
     */
    private void updateAxes() {
        // Rebuilds frontPos as rearPos plus heading*65536/256, which is one wheelbase along the
        // heading.
        FixedMath.set(frontPos, heading);
        FixedMath.scale(frontPos, 65536);
        FixedMath.divide(frontPos, 256);
        FixedMath.add(frontPos, rearPos);
        // Forward speed of the rear axle; the divide by 256 removes the heading's length.
        int rearSpeed = FixedMath.dot(rearVel, heading) / 256;
        int[] rearForward = new int[2];
        FixedMath.set(rearForward, heading);
        FixedMath.scale(rearForward, rearSpeed);
        FixedMath.divide(rearForward, 256);
        int frontSpeed = FixedMath.dot(frontVel, heading) / 256;
        int[] frontForward = new int[2];
        FixedMath.set(frontForward, heading);
        FixedMath.scale(frontForward, frontSpeed);
        FixedMath.divide(frontForward, 256);
        // Sideways part of the front velocity, which is all of the front's own motion that is
        // kept.
        int[] frontLateral = new int[2];
        FixedMath.set(frontLateral, frontVel);
        FixedMath.subtract(frontLateral, frontForward);
        FixedMath.set(frontVel, rearForward);
        FixedMath.add(frontVel, frontLateral);
    }

    /**
     * Turns a local (lateral, longitudinal) vector into world space: index 0 goes along the normal
     * and index 1 along the heading, each rescaled by /256.
     */
    private final void localToWorld(int[] forceByAxis, int[] worldForce) {
        worldForce[0] = heading[0];
        worldForce[1] = heading[1];
        worldForce[0] = (worldForce[0] * forceByAxis[1]) / 256;
        worldForce[1] = (worldForce[1] * forceByAxis[1]) / 256;
        int[] normalForce = new int[]{ normal[0], normal[1] };
        normalForce[0] = (normalForce[0] * forceByAxis[0]) / 256;
        normalForce[1] = (normalForce[1] * forceByAxis[0]) / 256;
        worldForce[0] += normalForce[0];
        worldForce[1] += normalForce[1];
    }

    /**
     * Moves the car to a position and direction with no motion: velocities, steer, speed and
     * throttle are all reset.
     */
    public final void placeAt(int posX, int posY, int headingX, int headingY) {
        heading[0] = headingX;
        heading[1] = headingY;
        FixedMath.normalize(heading);
        rearPos[0] = posX;
        rearPos[1] = posY;
        // Same wheelbase rule as updateAxes, applied directly.
        frontPos[0] = rearPos[0] + ((65536 * heading[0]) / 256);
        frontPos[1] = rearPos[1] + ((65536 * heading[1]) / 256);
        rearVel[0] = 0;
        rearVel[1] = 0;
        frontVel[0] = rearVel[0];
        frontVel[1] = rearVel[1];
        steer = 0;
        speed = 0;
        throttleOn = false;
        // updateTransform already ends with updateCorners, so corners are set from the new place.
        updateTransform();
        // The second call copies those corners into prevCorners as well, so the next swept
        // collision starts here and not from where the car was before.
        updateCorners();
    }

    /**
     * Draws nothing when the slot has no loaded sheet.
     */
    public final void draw(Graphics g, int x, int y) {
        SpriteSheet sheet = GameCanvas.sprites[frameIndex];
        if (sheet == null) {
            return;
        }

        int spriteRow = rotationFrame;
        sheet.drawFrame(g, spriteRow, x, y, false);
        // The overlay row is the base row plus one or two frame strides, chosen by frameOffset.
        if (frameOffset > 0 && GameCanvas.layerCounts[frameIndex] > 0) {
            sheet.drawFrame(g, spriteRow + (GameCanvas.frameStride[frameIndex] * frameOffset), x, y, false);
        }
    }

    /**
     * True while any part of the frame box overlaps the play area: 0 to areaW across and baseY to
     * bottomY down. The full frame width and height are used as the margin on each side.
     */
    public final boolean isOnScreen() {
        int[] viewPos = MiniMap.toViewPoint(getCenterX(), getCenterY());
        int halfW = GameCanvas.frameWidths[frameIndex];
        int halfH = GameCanvas.frameHeights[frameIndex];
        return (viewPos[0] + halfW >= 0) && (viewPos[0] - halfW <= BattleScreen.areaW) &&
               (viewPos[1] + halfH >= BattleScreen.baseY) && (viewPos[1] - halfH <= BattleScreen.bottomY);
    }

    /**
     * True when this car's centre lies in front of obj along obj's heading, i.e. the dot product
     * is positive; false for a null obj.
     */
    public final boolean isAheadOf(Racer obj) {
        boolean result = false;
        if (obj != null) {
            int[] disp = new int[]{ (getCenterX() - obj.getCenterX()), (getCenterY() - obj.getCenterY()) };
            FixedMath.normalize(disp);
            if (FixedMath.dot(obj.heading, disp) > 0) {
                result = true;
            }
        }
        return result;
    }

    /**
     * The same test as isAheadOf, against a fixed point and a direction given by the caller.
     */
    public final boolean isAheadOfPoint(int targetX, int targetY, int[] viewDir) {
        int[] disp = new int[]{ (getCenterX() - targetX), (getCenterY() - targetY) };
        FixedMath.normalize(disp);
        return FixedMath.dot(viewDir, disp) > 0;
    }

    /**
     * Compares squared distances, so the range is exclusive: a car exactly at range is not near.
     */
    public final boolean isNear(Racer other, int range) {
        int[] sep = vectorTo(other);
        int dSq = FixedMath.square(sep[0]) + FixedMath.square(sep[1]);
        int maxDSq = FixedMath.square(range);
        return dSq < maxDSq;
    }

    /**
     * Inclusive; limit is in map units because distSqToLane divides coordinates by the map ratio,
     * e.g. limit 5 accepts a squared distance of 25.
     */
    public final boolean isWithinRange(int lane, int waypoint, int limit) {
        int dSq = distSqToLane(lane, waypoint);
        int maxD = limit * limit;
        return dSq <= maxD;
    }

    /**
     * Latches passedLine when the centre moves to the line's Y or above; a missing path leaves the
     * flag unchanged.
     */
    public final void checkFinishLine(int lane, int point) {
        int laneIdx = MiniMap.findTrack(lane);
        if (laneIdx != -1) {
            int lineY = MiniMap.pathPointY(laneIdx, point);
            // Only ever sets the flag, so backing over the line again does not clear it.
            if (getCenterY() <= lineY) {
                passedLine = true;
            }
        }
    }

    /**
     * Normal braking that cannot go into reverse; brakeApplied also stops accelerate until the
     * frame ends.
     */
    public final void applyBrake(int dt) {
        brakeApplied = true;
        brake(dt);
        // Floors at 0, while brake on its own would continue into negative speed.
        if (speed < 0) {
            speed = 0;
        }
    }

    /**
     * Turns a contact impulse into a change of scalar speed: the force is divided by turnFactor,
     * projected on the direction and shifted down 9 bits. Force (13000,0), turnFactor 65 and
     * direction (256,0) give 200*256>>9 = 100 added to speed.
     */
    public final void applyForce(int[] force, int dirX, int dirY) {
        int[] lateralForce = new int[2];
        FixedMath.set(lateralForce, force);
        FixedMath.divide(lateralForce, turnFactor);
        int fx = lateralForce[0];
        int fy = lateralForce[1];
        // The projection uses a unit direction of length 256, so the shift by 9 also halves the
        // result.
        int newSpeed = (fx * dirX + fy * dirY) >> 9;
        clampSpeed(newSpeed + speed);
        // Below 500 the hit counts as a stop: speed is floored at 0, the throttle latch drops and
        // any boost ends.
        if (speed < 500) {
            if (speed < 0) {
                speed = 0;
            }
            throttleOn = false;
            resetBoost();
        }
    }

    /**
     * Scales speed by 1 + cos of the angle between the velocity and the surface normal. A head-on
     * hit (dot -65536) gives factor 0 and stops the car; a grazing hit (dot 0) keeps full speed.
     */
    public final void slowOnImpact(int[] velocity, int normalX, int normalY) {
        int[] vn = new int[2];
        FixedMath.set(vn, velocity);
        FixedMath.normalize(vn);
        int vx = vn[0];
        int vy = vn[1];
        // Both vectors have length 256, so the dot runs from -65536 to 65536.
        int dot = vx * normalX + vy * normalY;
        // Dividing by 256 brings the dot to the 0..256 scale of the factor, e.g. dot -32768 gives
        // factor 128 and halves speed.
        int factor = 256 + (dot / 256);
        clampSpeed((factor * speed) / 256);
        if (speed < 500) {
            if (speed < 0) {
                speed = 0;
            }
            throttleOn = false;
        }
    }

    /**
     * Turns the heading toward a velocity that has already been reflected, so the car turns away
     * from what it hit. It does nothing for a zero velocity or a speed under 50.
     */
    public final void deflectHeading(int[] force, int normalX, int normalY) {
        boolean respond = true;
        if (force[0] == 0 && force[1] == 0) {
            respond = false;
        }
        // Very slow cars are left pointing where they were.
        if (respond && speed < 50) {
            respond = false;
        }

        if (respond) {
            int[] velDir = new int[2];
            FixedMath.set(velDir, force);
            FixedMath.normalize(velDir);
            int px = velDir[0];
            int py = velDir[1];
            // Cosine of the angle between the outgoing velocity and the normal, on a 0..256 scale.
            int magnitude = (px * normalX + py * normalY) >> 8;
            // Velocities leaving at more than about 45 degrees from the normal (cos under 180/256)
            // pull the heading by half of that cosine; steeper bounces leave it alone.
            if (magnitude < 180) {
                velDir[0] = (velDir[0] * magnitude) >> 9;
                velDir[1] = (velDir[1] * magnitude) >> 9;
                heading[0] += velDir[0];
                heading[1] += velDir[1];
                FixedMath.normalize(heading);
            }
        }
    }

    /**
     * Adds accelRate*delta/25 to speed unless braking was applied this frame or a boost is
     * decaying. driverInput with the throttle already latched also skips it, so held input does
     * not add to the per-frame push from update.
     */
    public final void accelerate(int delta, boolean driverInput) {
        if (!brakeApplied) {
            // update calls with driverInput false, so its own throttle push is never blocked here.
            boolean alreadyApplied = throttleOn && driverInput;
            if (!boostEnded && !alreadyApplied) {
                if (kind == 1 || kind == 4) {
                    throttleOn = true;
                }
                // With accelRate 140 and delta 25 this adds 140.
                speed += (accelRate * delta / 25);
                // Marks a skid while the speed is still under its limit, so hard acceleration
                // leaves marks.
                if (!clampSpeed(speed)) {
                    skidding = true;
                }
            }
        }
    }

    /**
     * Switches between layer frames 1 and 2 every 512 ms, offset by phase. Phase 0 at time 1000
     * gives (1000>>9 & 1)+1 = 2; slots without a layer stay at 0.
     */
    public final void updateFrameOffset(boolean carFrame) {
        int fo = 0;
        if (carFrame && GameCanvas.layerCounts[frameIndex] > 0) {
            // Shift first, then mask: the bit flips every 512 ms.
            fo = ((phase + GameCanvas.getTime()) >> 9 & 1) + 1;
        }
        frameOffset = fo;
    }

    /**
     * Needs the buffers from configure, so it is only meaningful after configure has run on a
     * racer with a trail.
     */
    public final void resetTrail() {
        if (hasTrail) {
            lastTrailTime = GameCanvas.getTime();
            lastFadeTime = GameCanvas.getTime();
            trailIndex = 0;
            for (int i = 0; i < 20; ++i) {
                trailX[i][0] = -1;
                trailY[i][0] = -1;
                trailX[i][1] = -1;
                trailY[i][1] = -1;
                trailActive[i] = false;
            }
            trailHasData = false;
        }
    }

    /**
     * Starts the decay phase that update runs for kind 1, instead of dropping the cap at once as
     * resetBoost does.
     */
    private void endBoost() {
        if (boosting) {
            boosting = false;
            boostEnded = true;
            boostStartTime = GameCanvas.getTime();
        }
    }

    /**
     * Clears course progress for a new attempt; modes, maxLaps and tuning are kept.
     */
    public void reset() {
        wrecked = false;
        passedLine = false;
        segment = 0;
        pathIndex = 0;
        segmentDistance = 0;
        wrongWay = false;
        lapCount = 1;
        goalMet = false;
        collected = null;
        finished = false;
        pitDone = false;
        bestLapTime = 0;
    }

    /**
     * Builds a racer of the given kind with random animation phase and the sheet tables. Trail
     * buffers are not created here; configure allocates them, so trail methods need loadFrame or
     * configure to have run first.
     */
    public Racer(int model, boolean useId, boolean isEnemy, boolean withTrail) {
        this();
        // Gives each car its own flicker timing for updateFrameOffset.
        phase = FixedMath.nextRandom();      // random animation phase
        sheetNames = new String[]{"ec", "tu", "hp", "ex", "po", "su", "tu"};
        String[] suffixes = {"ecd", "tud", "hpd", "exd", "po", "sud", "tud"};
        palSuffixes = new String[]{"_b", "_g", "_r", "_s", "_y", "_p"};
        // Row i is {next sheet to try, palette} for a missing sheet i.
        sheetFallbacks = new int[][]{{0, -1}, {0, 0}, {1, 3}, {2, 4}, {0, 0}, {0, 2}, {0, 5}};
        // The world map that collisions read tile, zone and sprite data from.
        track = MiniMap.getWorld();
        kind = model;
        hasTrail = withTrail;
        stunned = false;
        stunUntil = -1;
        finishLineMode = false;
        passedLine = false;
        lapMode = false;
        segment = 0;
        pathIndex = 0;
        segmentDistance = 0;
        wrongWay = false;
        maxLaps = -1;
        lapCount = 1;
        trackCheck = false;
        goalMet = false;
        collected = null;
        finishMode = false;
        finished = false;
        pitStop = false;
        pitDone = false;
        bestLapTime = 0;
        // Kind 1 weighs 100 and every other kind 300, which changes the separation impulse in car
        // contacts.
        mass = (kind == 1) ? 100 : 300;
    }

    /**
     * Advances along the path given by lane: reaching pathIndex moves to the next waypoint and
     * counts laps. When no waypoint is reached, segment follows the car to a neighbouring waypoint
     * and wrongWay notes whether that was backwards. A missing path does nothing.
     */
    public final void trackProgress(int lane) {
        int laneTrack = MiniMap.findTrack(lane);
        if (laneTrack == -1) {
            return;
        }
        boolean reached = false;
        // pathIndex -1 means the course is finished, so waypoint advance stops.
        int currentWp = pathIndex;
        if (currentWp >= 0) {
            int dist = TileMap.waypointRadius;
            if (isWithinRange(lane, currentWp, dist)) {
                reached = true;
                int total = MiniMap.pointCount(MiniMap.findTrack(lane));
                ++pathIndex;
                // Past the last waypoint: another lap restarts at 0, otherwise pathIndex stays -1.
                if (pathIndex >= total) {
                    pathIndex = -1;
                    // With maxLaps -1 or lapCount at the limit, the course ends here.
                    if (lapCount < maxLaps) {
                        pathIndex = 0;
                        ++lapCount;
                    }
                    // Level type 10 times every pass of the path and keeps the shortest, then
                    // restarts the clock for the next pass.
                    if (BattleScreen.getLevelType() == 10) {
                        int raceTime = GameCanvas.getTime() - BattleScreen.startTime;
                        if (raceTime < bestLapTime || bestLapTime == 0) {
                            bestLapTime = raceTime;
                        }
                        BattleScreen.restartClock();
                    }
                }
            }
        }
        // Updated only while a waypoint remains, so segmentDistance keeps its last value once the
        // course is done.
        currentWp = pathIndex;
        if (currentWp >= 0) {
            segmentDistance = distSqToLane(lane, currentWp);
        }
        boolean backwards = false;
        // Without a waypoint hit, segment follows the car to whichever neighbour it is near.
        if (!reached) {
            currentWp = segment;
            int dist = TileMap.waypointRadius;
            if (isWithinRange(lane, currentWp, dist)) {
                return;
            }

            // At the two ends of the path the neighbours used are shifted: with 10 points, segment
            // 0 checks 8 and 1, and segment 9 checks 8 and 1.
            if (segment == 0 || segment == MiniMap.pointCount(laneTrack) - 1) {
                if (segment == 0) {
                    // prevSegment(0) wraps to the last index, and one more is taken off it.
                    int prev = prevSegment(lane, segment) - 1;
                    int next = nextSegment(lane, segment);
                    if (isWithinRange(lane, prev, dist)) {
                        backwards = true;
                        segment = prev;
                    } else if (isWithinRange(lane, next, dist)) {
                        segment = next;
                    } else {
                        return;
                    }
                } else {
                    int prev = prevSegment(lane, segment);
                    // nextSegment of the last index wraps to 0, and one more is added to it.
                    int next = nextSegment(lane, segment) + 1;
                    if (isWithinRange(lane, prev, dist)) {
                        backwards = true;
                        segment = prev;
                    } else if (isWithinRange(lane, next, dist)) {
                        segment = next;
                    } else {
                        return;
                    }
                }
            } else {
                int prev = prevSegment(lane, segment);
                int next = nextSegment(lane, segment);
                if (isWithinRange(lane, prev, dist)) {
                    backwards = true;
                    segment = prev;
                } else if (isWithinRange(lane, next, dist)) {
                    segment = next;
                } else {
                    return;
                }
            }
        } else {
            // After advancing, segment becomes the waypoint just passed; if pathIndex went to -1,
            // prevSegment(-1) wraps to the last index.
            currentWp = prevSegment(lane, currentWp);
            segment = currentWp;
        }
        // Reached only after segment moved, or after a waypoint hit, which always clears wrongWay.
        wrongWay = backwards;
    }

    /**
     * Moves steer toward negative by steerRate*t/25, clamped to maxSteer; 12800 with t 50 jumps
     * straight to -8960.
     */
    public final void steerRight(int t) {
        int cur = steer;
        boolean steeringLeft = false;
        if (cur > 0) {
            steeringLeft = true;
        }
        int newSteer;
        if (!steeringLeft) {
            newSteer = ((steerRate * t) / 25);
            newSteer = steer - newSteer;
        } else {
            // Steering the other way flips the current angle's sign at once, e.g. 3000 becomes
            // -3000, instead of going back through zero.
            newSteer = -steer;
        }
        steer = newSteer;
        clampSteer(steer);
    }

    /**
     * Moves steer toward positive by steerRate*t/25, clamped to maxSteer.
     */
    public final void steerLeft(int t) {
        int rel = steer;
        boolean steeringRight = false;
        if (rel < 0) {
            steeringRight = true;
        }
        int newSteer;
        if (!steeringRight) {
            newSteer = ((steerRate * t) / 25);
            newSteer = steer + newSteer;
        } else {
            // As in steerRight, reversing direction flips the current angle's sign at once.
            newSteer = -steer;
        }
        steer = newSteer;
        clampSteer(steer);
    }

    /**
     * Stops harder the slower the car goes and brings it to rest below 200. It starts the boost
     * decay rather than cutting the cap, and needs maxSpeed above 1000 to avoid a zero divisor.
     */
    public final void brakeHard(int t) {
        endBoost();
        /* nonlinear braking: slower = harder decel */
        int range = maxSpeed - 1000;
        int frac = ((maxSpeed - speed) * 128) / range; // 0 at top speed, 128 at 1000
        // With maxSpeed 3600 and speed 2300: frac = 1300*128/2600 = 64, so decel is 192/128 of the
        // base rate.
        int decel = 128 + frac;
        // Base rate brakeRate*t/25, e.g. 40 at t 25, gives 60 in the example above.
        speed -= (brakeRate * t / 25) * decel / 128;
        clampSpeed(speed);
        throttleOn = false;
        // Under 200 the car stops completely, and the check runs after clampSpeed, so a reverse
        // floor at minSpeed also ends at 0.
        skidding = speed >= 200;
        if (!skidding) speed = 0;
    }

    /**
     * Forward braking runs at half the brakeHard rate; once speed is negative, the same key pushes
     * backward at 160*t/25 down to minSpeed. It also cancels any boost at once and drops the
     * throttle latch.
     */
    public final void brake(int t) {
        // With maxSpeed 3600, speed 2300, brakeRate 40 and t 25: (128+64)*40/256 = 30. In reverse,
        // t 50 gives 320.
        int decel = speed >= 0 ? ((128 + ((maxSpeed - speed) * 128) / (maxSpeed - 1000)) * (brakeRate * t / 25)) / 256 : (160 * t) / 25;
        speed -= decel;
        clampSpeed(speed);
        // Skid marks only above 200, and only while moving forward.
        if (speed > 200) skidding = true;
        resetBoost();
        throttleOn = false;
    }

    /**
     * Uses one charge and raises the cap; false when no charge is left or a boost is already
     * running. A boost can start during a decay, since boostEnded is cleared.
     */
    public final boolean tryBoost() {
        if (boostCharges < 1 || boosting) return false;
        boostCharges--;
        boosting = true;
        boostEnded = false;
        boostStartTime = GameCanvas.getTime();
        // 50% with flag 0x80 set, else 40%
        boolean legacyBoost = (BattleScreen.mapByte & 128) != 0;
        int pct = legacyBoost ? 50 : 40;
        // maxSpeed 3600 gives a cap of 5040 at 40% or 5400 at 50%.
        speedCap = maxSpeed * (100 + pct) / 100;
        return true;
    }

    /**
     * Stores one wheel's segment (start at row trailIndex, end at row trailIndex+1) for the given
     * side, with the surface colour. Colour, type and visibility are kept only on the start row.
     */
    private final void recordTrail(int lx, int ly, int rx, int ry, int side, int surfaceType) {
        trailHasData = true;
        trailX[trailIndex][side] = lx;
        trailY[trailIndex][side] = ly;
        trailX[trailIndex + 1][side] = rx;
        trailY[trailIndex + 1][side] = ry;
        // Both sides write the same type and colour, since they are recorded one after the other
        // with the same surface.
        trailType[trailIndex] = surfaceType;

        /* trail color by surface type */
        switch (surfaceType) {
            case 2:
                trailColor[trailIndex][0] = 162;
                trailColor[trailIndex][1] = 150;
                trailColor[trailIndex][2] = 121;
                break;
            case 4:
                trailColor[trailIndex][0] = 255;
                trailColor[trailIndex][1] = 180;
                trailColor[trailIndex][2] = 100;
                break;
            default:
                trailColor[trailIndex][0] = 0;
                trailColor[trailIndex][1] = 0;
                trailColor[trailIndex][2] = 0;
                break;
        }
        // Segments made while justPlaced is set are stored but never drawn or faded.
        trailActive[trailIndex] = !justPlaced;
    }

    /* Tuning presets, 12 entries of 12 fields each:
     * steerRate, steerReturn, maxSteer, (unused), minSpeed,
     * accelRate, brakeRate, maxSpeed, gripLongA, gripLatA, gripLongB, gripLatB
     */
    public static int[] getPresetParams(int idx) {
        // Rows are indexed by preset, so idx must be 0 to 11; rows 6 to 11 repeat rows 0 to 5 with
        // lower top speeds.
        int[][] all = {
            {12800, 14080, 8960, 64, -1500, 120, 100, 4500, 6, 8, 6, 6},
            {14080, 15360, 9216, 64, -1500, 140, 120, 4800, 7, 8, 7, 8},
            {14080, 19200, 9728, 64, -1500, 220, 185, 5400, 8, 8, 7, 7},
            {15360, 25600, 10240, 64, -1500, 300, 250, 6000, 6, 8, 8, 5},
            {12800, 14080, 8960, 64, -1500, 300, 250, 6000, 6, 8, 6, 6},
            {11520, 14080, 7680, 64, -1500, 160, 120, 4800, 6, 8, 6, 8},
            {12800, 14080, 8960, 64, -1500, 110, 100, 3500, 6, 8, 6, 6},
            {14080, 15360, 9216, 64, -1500, 120, 140, 3650, 7, 8, 7, 8},
            {14080, 19200, 9728, 64, -1500, 200, 180, 3800, 8, 8, 7, 7},
            {15360, 25600, 10240, 64, -1500, 300, 250, 4000, 6, 8, 8, 5},
            {12800, 14080, 8960, 64, -1500, 300, 250, 4000, 6, 8, 6, 6},
            {11520, 14080, 7680, 64, -1500, 150, 100, 3450, 6, 8, 6, 8}
        };
        return all[idx];
    }

    /**
     * Resets tuning to defaults, then applies tables by kind: kind 1 uses getPresetParams(preset)
     * including grip; kind 4 uses the stage preset for physics and preset for the Walker table;
     * kinds 2 and 5 use their own table. Finally it sets the caps and allocates fresh trail
     * buffers.
     */
    public final void configure(int preset) {
        // Default grip; only kind 1 overrides it here, and update resets the rear pair anyway.
        gripLongA = 6;
        gripLatA = 8;
        gripLongB = 6;
        gripLatB = 8;

        // Boost state is reset, so reconfiguring during a boost ends it without decay.
        boostCharges = 0;
        surfaceFlags = 0;
        boosting = false;
        boostEnded = false;
        turnFactor = 50;
        steerRate = 12800;
        steerReturn = 14080;
        maxSteer = 8960;
        minSpeed = -1500;
        accelRate = 140;
        brakeRate = 40;

        // Default tuning for kinds without a table or called with preset -1.
        maxSpeed = 3600; arriveThreshold = 21845;
        // Kind 3 is slower and brakes hard no matter what preset is passed.
        if (kind == 3) {
            maxSpeed = 2000; brakeRate = 200;
            arriveThreshold = (BattleScreen.mapByte & 128) == 0 ? 21845 : 65536;
        }

        // Table rows are used only for these kinds and only when preset is not -1.
        if ((kind == 4 || kind == 1 || kind == 2 || kind == 5) && preset != -1) {
            int[] p = null;

            // Only kind 1 takes grip values from the preset.
            if (kind == 1) {
                p = getPresetParams(preset);
                gripLongA = p[8];
                gripLatA = p[9];
                gripLongB = p[10];
                gripLatB = p[11];
            } else if (kind == 4) {
                // Kind 4 takes its physics from the stage-wide preset; its own preset indexes the
                // Walker table below.
                p = getPresetParams(BattleScreen.stageCarPreset);
            } else if (kind == 2 || kind == 5) {
                // One row per preset, 45 in all; column 8 becomes arriveThreshold.
                p = new int[][]{
                        {12800, 14080, 8960, 64,-1500, 200, 160, 4770, 0x20000},
                        {12800, 14080, 8960, 64,-1500, 95, 160, 2750, 0x20000},
                        {12800, 14080, 8960, 64,-1500, 90, 160, 2650, 0x20000},
                        {12800, 14080, 8960, 64,-1500, 100, 160, 2725, 0x20000},
                        {12800, 14080, 8960, 64,-1500, 110, 140, 3200, 0x20000},
                        {12800, 14080, 8960, 64,-1500, 105, 140, 3170, 0x20000},
                        {12800, 14080, 8960, 64,-1500, 100, 140, 3150, 0x20000},
                        {12800, 14080, 8960, 64,-1500, 170, 180, 3520, 0x20000},
                        {12800, 14080, 8960, 64,-1500, 180, 180, 3500, 0x20000},
                        {12800, 14080, 8960, 64,-1500, 175, 180, 3570, 0x20000},
                        {12800, 14080, 8960, 64,-1500, 285, 200, 3500, 0x20000},
                        {12800, 14080, 8960, 64,-1500, 300, 200, 3550, 0x20000},
                        {12800, 14080, 8960, 64,-1500, 295, 200, 3600, 0x20000},
                        {12800, 14080, 8960, 64,-1500, 105, 70, 2700, 0x20000},
                        {12800, 14080, 8960, 64,-1500, 100, 70, 2650, 0x20000},
                        {12800, 14080, 8960, 64,-1500, 95, 160, 2750, 0x20000},
                        {12800, 14080, 8960, 64,-1500, 105, 70, 3200, 0x20000},
                        {12800, 14080, 8960, 64,-1500, 155, 160, 4300, 0x20000},
                        {12800, 14080, 8960, 64,-1500, 105, 70, 2600, 0x20000},
                        {12800, 14080, 8960, 64,-1500, 80, 70, 2950, 0x20000},
                        {12800, 14080, 8960, 64,-1500, 155, 160, 4800, 0x20000},
                        {12800, 14080, 8960, 64,-1500, 105, 70, 2600, 0x20000},
                        {12800, 14080, 8960, 64,-1500, 180, 200, 5000, 0x20000},
                        {12800, 14080, 8960, 64,-1500, 75, 70, 3150, 0x20000},
                        {12800, 14080, 8960, 64,-1500, 80, 70, 3280, 0x20000},
                        {12800, 14080, 8960, 64,-1500, 95, 70, 3400, 0x20000},
                        {12800, 14080, 8960, 64,-1500, 230, 200, 5300, 0x20000},
                        {12800, 14080, 8960, 64,-1500, 230, 250, 2800, 0x20000},
                        {12800, 14080, 8960, 64,-1500, 240, 250, 2800, 0x20000},
                        {12800, 14080, 8960, 64,-1500, 250, 250, 2850, 0x20000},
                        {12800, 14080, 8960, 64,-1500, 100, 70, 2700, 0x20000},
                        {12800, 14080, 8960, 64,-1500, 100, 70, 2600, 0x20000},
                        {12800, 14080, 8960, 64,-1500, 100, 70, 2650, 0x20000},
                        {12800, 14080, 8960, 64,-1500, 125, 160, 4000, 0x20000},
                        {12800, 14080, 8960, 64,-1500, 130, 160, 4100, 0x20000},
                        {12800, 14080, 8960, 64,-1500, 125, 160, 4250, 0x20000},
                        {12800, 14080, 8960, 64,-1500, 140, 140, 4600, 0x20000},
                        {12800, 14080, 8960, 64,-1500, 145, 140, 4600, 0x20000},
                        {12800, 14080, 8960, 64,-1500, 140, 140, 4550, 0x20000},
                        {12800, 14080, 8960, 64,-1500, 145, 180, 4650, 0x20000},
                        {12800, 14080, 8960, 64,-1500, 145, 180, 4600, 0x20000},
                        {12800, 14080, 8960, 64,-1500, 145, 180, 4550, 0x20000},
                        {12800, 14080, 8960, 64,-1500, 148, 200, 4700, 0x20000},
                        {12800, 14080, 8960, 64,-1500, 145, 200, 4675, 0x20000},
                        {12800, 14080, 8960, 64,-1500, 145, 200, 4650, 0x20000},
                }[preset];
            }
            // Column 3 of every row is not read.
            steerRate = p[0]; steerReturn = p[1]; maxSteer = p[2];
            minSpeed = p[4]; accelRate = p[5];
            brakeRate = p[6]; maxSpeed = p[7];
            // Kinds 2 and 5 take the threshold from their row; kind 4 gets a fixed value.
            if (kind == 2 || kind == 5) arriveThreshold = p[8];
            else if (kind == 4) {
                arriveThreshold = 0x10000;
            }
        }

        // Kind 4 always indexes this 24-row table with preset, so it needs a preset from 0 to 23.
        if (kind == 4) {
            int[] mp = new int[][]{
                    {350,  500, 5000, 1000, 0x40000},
                    {240,  400, 5000, 1000, 0x30000},
                    {600,  650, 5000, 1000, 0x30000},
                    {350,  500, 5000, 1000, 0x40000},
                    {400,  600, 5000, 1000, 0x40000},
                    {600,  650, 5000, 1000, 0x30000},
                    {400,  500, 5000, 1000, 0x40000},
                    {500,  650, 5000, 1000, 0x40000},
                    {750,  800, 5000, 1000, 0x30000},
                    {9000,  1400, 6000, 1000, 0x40000},
                   {1100, 1150, 6000, 1000, 0x40000},
                   {1150, 1100, 6000, 1000, 0x40000},
                    {500,  600, 5000, 1000, 0x40000},
                  {550,  650, 5000, 1000, 0x30000},
                 {550,  650, 4000, 1000, 0x40000},
                 {600,  750, 4000, 1000, 0x30000},
                   {550,  700, 5000, 1000, 0x40000},
                  {600,  750, 5000, 1000, 0x30000},
                   {550,  750, 5000, 1000, 0x40000},
                   {600,  750, 5000, 1000, 0x30000},
                   {900, 1100, 3000, 1000, 0x30000},
                  {1000, 1100, 3000, 1000, 0x30000},
                         {1300, 1400, 2000, 1000, 0x30000},
                         {1600, 1700, 2000, 1000, 0x30000},
            }[preset];
            // These are static Walker fields, so the last kind 4 car configured decides them for
            // everyone.
            Walker.policeSpeedBonus = mp[0]; Walker.attackBonus    = mp[1];
            Walker.attackInterval  = mp[2]; Walker.attackDuration    = mp[3];
            Walker.chaseRange    = mp[4];
            // The bonus is added after the table speed, e.g. stage preset 0 (4500) plus row 0's
            // 350 gives 4850.
            maxSpeed += Walker.policeSpeedBonus;
        }

        // Any earlier boost raise is dropped; the cap restarts at the final maxSpeed.
        speedCap = maxSpeed;
        // 4850 gives 6790 at 140%, or 7275 with flag 0x80 set.
        boostTopSpeed = ((BattleScreen.mapByte & 128) != 0) ? (maxSpeed * 150) / 100 : (maxSpeed * 140) / 100;

        // Buffers are rebuilt on every configure, so swapFrame and copyFrame also wipe existing
        // skid marks.
        if (hasTrail) {
            trailType = new int[20];
            prevTailX = new int[2];
            trailX = new int[20][2];
            trailY = new int[20][2];
            trailColor = new int[20][3];
            lastTrailTime = GameCanvas.getTime();
            lastFadeTime = GameCanvas.getTime();
            prevTailY = new int[2];
            trailActive = new boolean[20];
            trailIndex = 0;
            for (int i = 0; i < 20; i++) {
                trailX[i][0] = -1;
                trailY[i][0] = -1;
                trailX[i][1] = -1;
                trailY[i][1] = -1;
                trailActive[i] = false;
            }
            trailHasData = false;
        }
    }

    /**
     * Fades the stored segments and, while the car is skidding on screen, records a new pair from
     * the last wheel positions to the current ones. It needs skidding from this frame, so update
     * calls it before clearing that flag.
     */
    public final void updateTrail() {
        // Corners 4 and 5 are the two wheels that leave marks.
        int rrx = corners[8], rry = corners[9];
        int rlx = corners[10], rly = corners[11];

        // The corner reads above happen first but are harmless without a trail.
        if (!hasTrail) return;

        /* Fade trail segments every 200 ms */
        if (GameCanvas.getTime() - lastFadeTime > 200) {
            lastFadeTime = GameCanvas.getTime();
            // One fade step per 200 ms for every visible segment; types other than 1, 2 and 4 do
            // not fade.
            for (int i = 0; i < 20; i++) {
                if (!trailActive[i]) continue;
                switch (trailType[i]) {
                // Dark marks lighten by 10 per step and vanish when red reaches 102: from 0 that
                // is 11 steps, about 2.2 s.
                case 1:
                    trailColor[i][0] += 10;
                    trailColor[i][1] += 10;
                    trailColor[i][2] += 10;
                    // Tested on red only; all three channels move together, so one test is enough.
                    if (trailColor[i][0] >= 102) trailActive[i] = false;
                    break;
                // Starting at 162, red loses 3 per step and drops under 129 on the 12th step.
                case 2:
                    trailColor[i][0] -= 3;
                    trailColor[i][1] -= 5;
                    trailColor[i][2] -= 4;
                    if (trailColor[i][0] < 129) trailActive[i] = false;
                    break;
                // Starting at 255, red loses 13 per step and drops under 121 on the 11th step
                // (112).
                case 4:
                    trailColor[i][0] -= 13;
                    trailColor[i][1] -= 7;
                    trailColor[i][2] -= 1;
                    if (trailColor[i][0] < 121) trailActive[i] = false;
                    break;
                }
            }
        }

        // Skids are not recorded while offscreen, but prevTail still follows the wheels below.
        if (skidding && !offscreen) {
            // Updated even when recording is throttled, so the connector in drawWithTrail stays
            // attached during a continuous skid.
            lastSkidFrame = GameCanvas.getFrameCount();
            // Returning here skips the prevTail refresh, so the next segment starts at the last
            // recorded point and the trail stays joined.
            if (GameCanvas.getTime() - lastTrailTime <= 200) return;
            lastTrailTime = GameCanvas.getTime();
            // On the first write, start and end are the same, so no line is drawn from a stale
            // position.
            if (!trailHasData) {
                prevTailX[0] = rlx;
                prevTailY[0] = rly;
                prevTailX[1] = rrx;
                prevTailY[1] = rry;
            }
            // Surface types 0 leave no marks; any of the low three bits enables a record.
            if ((surfaceFlags & 7) != 0) {
                recordTrail(prevTailX[0], prevTailY[0], rlx, rly, 0, surfaceFlags & 7);
                recordTrail(prevTailX[1], prevTailY[1], rrx, rry, 1, surfaceFlags & 7);
                // Two rows per pair; after 18 the index returns to 0, overwriting the oldest pair.
                trailIndex += 2;
                if (trailIndex > 18) trailIndex = 0;
            }
        }
        // When no segment is recorded, the start point moves with the wheels, so the next skid
        // begins where the car is.
        prevTailX[0] = rlx;
        prevTailY[0] = rly;
        prevTailX[1] = rrx;
        prevTailY[1] = rry;
    }

    /**
     * Draws the active trail pairs, a connector from the newest pair to the wheels, then the
     * sprite when visible. The visibility result is kept in offscreen for update and updateTrail
     * to read.
     */
    public void drawWithTrail(Graphics g) {
        int[] viewCenter = MiniMap.toViewPoint(getCenterX(), getCenterY());
        if (hasTrail && trailHasData) {
            // Opens the clip to the full screen, so trail lines are not cut to any earlier clip.
            GameCanvas.setClip(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

            /* Draw the stored trail segments in pairs */
            for (int row = 0; row < 19; row += 2) {
                // Even rows only; row and row+1 are the two ends of each segment.
                if (!trailActive[row]) continue;
                g.setColor(trailColor[row][0], trailColor[row][1], trailColor[row][2]);
                for (int side = 0; side < 2; side++) {
                    if (!trailActive[row]) continue;
                    g.drawLine(MiniMap.toViewX(trailX[row][side]),
                               MiniMap.toViewY(trailY[row][side]),
                               MiniMap.toViewX(trailX[row + 1][side]),
                               MiniMap.toViewY(trailY[row + 1][side]));
                }
            }

            /* Connect the newest segment to the current wheel positions */
            if (trailHasData && GameCanvas.getFrameCount() - lastSkidFrame < 3) {
                // trailIndex is even after a write, so this is the odd end row of the newest pair;
                // trailIndex 0 gives 19.
                int lastIdx = trailIndex - 1;
                if (lastIdx < 0) lastIdx += 20;
                int cRLX = MiniMap.toViewX(corners[10]);
                int cRLY = MiniMap.toViewY(corners[11]);
                int cLLX = MiniMap.toViewX(corners[8]);
                int cLLY = MiniMap.toViewY(corners[9]);
                int px0 = MiniMap.toViewX(trailX[lastIdx][0]);
                int py0 = MiniMap.toViewY(trailY[lastIdx][0]);
                int px1 = MiniMap.toViewX(trailX[lastIdx][1]);
                int py1 = MiniMap.toViewY(trailY[lastIdx][1]);
                // Its type is on the start row just before it; types other than 1, 2 and 4 draw no
                // connector.
                switch (trailType[lastIdx - 1]) {
                    case 2:
                        g.setColor(162, 150, 121);
                        g.drawLine(cRLX, cRLY, px0, py0);
                        g.drawLine(cLLX, cLLY, px1, py1);
                        break;
                    case 4:
                        g.setColor(255, 180, 100);
                        g.drawLine(cRLX, cRLY, px0, py0);
                        g.drawLine(cLLX, cLLY, px1, py1);
                        break;
                    case 1:
                        g.setColor(0, 0, 0);
                        g.drawLine(cRLX, cRLY, px0, py0);
                        g.drawLine(cLLX, cLLY, px1, py1);
                        break;
                }
            }
        }
        // The sprite is skipped entirely when off the play area.
        if (isOnScreen()) {
            offscreen = false;
            draw(g, viewCenter[0], viewCenter[1]);
        } else {
            offscreen = true;
        }
    }

    /* Pushes a point back inside the map borders.
     * Sets dx, dy to the push-back displacement.
     * Returns 0 when skipped, 1 on contact, 2 when the velocity was also deflected. */
    private final int collideWithBorder(int[] pos, int[] vel) {
        // Point in map units, used to tell which side of the map it has left.
        int tx = MiniMap.divRatioX(pos[0]);
        int ty = MiniMap.divRatioY(pos[1]);
        // Map size in world units, used to measure how far past the right or bottom edge the point
        // is.
        int mapPixelW = track.worldWidth * MiniMap.ratioX;
        int mapPixelH = track.worldHeight * MiniMap.ratioY;
        int nx = 0;
        int ny = 0;
        int px = 0;
        int py = 0;
        // Normals point back into the map with length 256; if both axes are out, both parts are
        // set.
        if (ty < 0) {
            // The top edge only blocks when map flag 0x80 is set; without it the call returns 0
            // immediately.
            if ((BattleScreen.mapByte & 128) == 0) return 0;
            py = pos[1];
            ny = 256;
        } else if (ty > track.worldHeight - 1) {
            py = pos[1] - mapPixelH; ny = -256;
        }
        // A point inside on both axes keeps a zero normal, so dx and dy end as 0 and the result is
        // 1.
        if (tx < 0) {
            px = pos[0];
            nx = 256;
        } else if (tx > track.worldWidth - 1) {
            px = pos[0] - mapPixelW; nx = -256;
        }

        /* penetration depth normal displacement */
        int pen = -((px >> 8) * nx + (py >> 8) * ny);
        // Pushes back by the depth plus a margin of 1638. A point 5120 past the left edge gives
        // pen 5120 and dx 6758.
        int ox = (pen + 1638) * nx / 256;
        int oy = (pen + 1638) * ny / 256;
        dx = ox;
        dy = oy;

        // Any border contact ends a boost at once.
        resetBoost();

        // A negative value means the point is still moving outward, into the wall.
        int normalSpeed = (nx * vel[0] + ny * vel[1]) / 256;
        boolean movingIn = normalSpeed < 0;
        if (movingIn) {
            slowOnImpact(vel, nx, ny);
            // Slows by the impact angle first, then mirrors the velocity, then turns the heading
            // toward the new direction; deflectHeading needs the reflected velocity.
            reflectVelocity(vel, normalSpeed, nx, ny);
            deflectHeading(vel, nx, ny);
            return 2;
        }
        // Contact without inward motion still reports 1, but update only counts results other than
        // 0 for the border.
        return 1;
    }

    /**
     * Resolves a point against a tile's collision plane: four shorts per tile give the normal
     * (length 256) and an offset. It returns 0 when the point is in front of the plane, 1 when it
     * is pushed out, and 2 when it was also moving into the plane.
     */
    private final int collideWithObstacle(int tileIdx, int colLeft, int colTop, int[] pos, int[] vel) {
        // Maps without plane data have no solid tiles.
        if (track.tilePlanes == null) return 0;
        // tileIndexMask keeps only the tile id bits, so tiles differing in other bits share a
        // plane.
        int planeIndex = 4 * (tileIdx & track.tileIndexMask);
        short nx = track.tilePlanes[planeIndex + 0];
        short ny = track.tilePlanes[planeIndex + 1];
        int planeOffsetX = track.tilePlanes[planeIndex + 2];
        int planeOffsetY = track.tilePlanes[planeIndex + 3];
        // Snaps the sample position to its tile's top-left corner, the origin of the plane
        // offsets.
        int tileLeft = (colLeft / track.tileWidth) * track.tileWidth;
        int tileTop = (colTop / track.tileHeight) * track.tileHeight;
        int oLeft = tileLeft * MiniMap.ratioX;
        int oTop = tileTop * MiniMap.ratioY;
        // Point relative to the tile in pixels; the shift drops the 8 fraction bits.
        int lx = (pos[0] - oLeft) >> 8;
        int ly = (pos[1] - oTop) >> 8;
        // At half map scale the plane offsets are halved to match the smaller tiles.
        if (MiniMap.scaleX == 32768) {
            planeOffsetY >>= 1;
            planeOffsetX >>= 1;
        }
        // Signed distance behind the plane; a negative value means the point is still in front.
        int pen = -((lx + planeOffsetX) * nx + (ly + planeOffsetY) * ny);
        if (pen < 0) return 0;
        // Same margin as the border, 1638, along the plane normal.
        int ox = (pen + 1638) * nx >> 8;
        int oy = (pen + 1638) * ny >> 8;
        dx = ox;
        dy = oy;
        resetBoost();
        // update treats only result 2 as a hit, so a push with no inward motion is left in dx and
        // dy and not applied.
        int normalSpeed = nx * vel[0] + ny * vel[1];
        normalSpeed >>= 8;
        boolean movingIn = normalSpeed < 0;
        if (movingIn) {
            slowOnImpact(vel, nx, ny);
            reflectVelocity(vel, normalSpeed, nx, ny);
            deflectHeading(vel, nx, ny);
            return 2;
        }
        return 1;
    }

    /* Tests a corner's movement against the edges of a zone polygon.
     * Returns 0 without contact, 1 on contact, 2 when the velocity was also deflected. */
    private final int collideWithSegment(int zi, int[] pos, int[] prevPos, int[] nextPos, int[] vel) {
        // Reverse of this corner's motion since last frame; an edge counts only if this points
        // along its normal.
        int[] vLoc = new int[2];
        vLoc[0] = -(pos[0] - prevPos[0]);
        vLoc[1] = -(pos[1] - prevPos[1]);
        int fromX;
        /* the corner barely moved: measure from the neighbouring corner instead */
        if (FixedMath.lengthSquared(vLoc[0], vLoc[1]) < 65536) {
            // A corner that moved less than 256 units is tested along the line from the
            // neighbouring corner instead, so a stationary car still meets an edge it is touching.
            vLoc[0] = -(pos[0] - nextPos[0]);
            vLoc[1] = -(pos[1] - nextPos[1]);
            fromX = nextPos[0] >> 8;
        } else {
            // Otherwise the test line runs from the previous position, so later code reads its
            // start from nextPos in both cases.
            nextPos = prevPos;
            fromX = prevPos[0] >> 8;
        }
        int fromY = nextPos[1] >> 8;
        int toX = pos[0] >> 8;
        int toY = pos[1] >> 8;
        // Zone record: low byte at zi is the vertex count; vertices start at zi+5 as five shorts
        // each (x, y, packed sub-pixel, normal x, normal y).
        int nlen = track.zoneData[zi] & 255;
        // Each vertex starts an edge that ends at the following vertex.
        int first = zi + 5;
        int seg = first;
        for (int j = 0; j < nlen; ++j) {
            short nx = track.zoneData[seg + 3];
            short ny = track.zoneData[seg + 4];
            // Skips edges the corner is moving away from or along.
            if (nx * vLoc[0] + ny * vLoc[1] >> 8 > 0) {
                short ax = track.zoneData[seg + 0];
                short ay = track.zoneData[seg + 1];
                // High byte is the x fraction and low byte the y fraction, each scaled by the map
                // scale below.
                int sub1 = track.zoneData[seg + 2] & '\uffff';
                short bx;
                short by;
                int sub2;
                // The last vertex closes the polygon back to the first.
                if (j >= nlen - 1) {
                    bx = track.zoneData[first + 0];
                    by = track.zoneData[first + 1];
                    sub2 = track.zoneData[first + 2] & '\uffff';
                } else {
                    bx = track.zoneData[seg + 5];
                    by = track.zoneData[seg + 6];
                    sub2 = track.zoneData[seg + 7] & '\uffff';
                }
                // Vertex positions in pixels at the current map scale, matching the >>8 positions
                // of the test line.
                int px1 = MiniMap.mulScaleX(ax) >> 8;
                int py1 = MiniMap.mulScaleY(ay) >> 8;
                px1 += (sub1 >> 8) * MiniMap.scaleX >> 16;
                py1 += (sub1 & 255) * MiniMap.scaleY >> 16;
                int px2 = MiniMap.mulScaleX(bx) >> 8;
                int py2 = MiniMap.mulScaleY(by) >> 8;
                px2 += (sub2 >> 8) * MiniMap.scaleX >> 16;
                py2 += (sub2 & 255) * MiniMap.scaleY >> 16;
                int yDiff = py2 - py1;
                int xDiff = px2 - px1;
                // Cross product of the edge and the test line, scaled down 8 bits; 0 means they
                // are parallel, and that edge is skipped.
                int denom = yDiff * (toX - fromX) - xDiff * (toY - fromY) >> 8;
                if (denom != 0) {
                    // t and u are 8-bit fractions, so 256 means the far end; both must lie in (0,
                    // 256] for a crossing.
                    int t = (xDiff * (fromY - py1) - yDiff * (fromX - px1)) / denom;
                    if (t > 0 && t <= 256) {
                        // Position along the edge; it must also be inside, so hits past either end
                        // vertex are ignored.
                        int u = ((toX - fromX) * (fromY - py1) - (toY - fromY) * (fromX - px1)) / denom;
                        if (u > 0 && u <= 256) {
                            // Back to the crossing point, converted from pixels to world units by
                            // the shift of 8.
                            dx = -(toX - (fromX + (t * (toX - fromX) >> 8))) << 8;
                            dy = -(toY - (fromY + (t * (toY - fromY) >> 8))) << 8;
                            // Adds a margin along the normal: 1638*256>>7 = 3276 for an
                            // axis-aligned normal, twice the border margin.
                            dx += 1638 * nx >> 7;
                            dy += 1638 * ny >> 7;
                            resetBoost();
                            // Only inward motion slows and bounces the car; otherwise the push
                            // alone is reported.
                            int rawShift = nx * vel[0] + ny * vel[1] >> 8;
                            if (rawShift < 0) {
                                slowOnImpact(vel, nx, ny);
                                reflectVelocity(vel, rawShift, nx, ny);
                                deflectHeading(vel, nx, ny);
                                return 2;
                            }
                            return 1;
                        }
                    }
                }
            }
            seg += 5;
        }
        return 0;
    }

    /**
     * Runs one simulation step in fixed order: boost phases, grip forces and integration,
     * transform, surface sampling, sprite, zone, tile and car collisions (each hit applied through
     * commitMove), steering return, trail, flag resets, and then one progress check.
     */
    public void update(int t) {
        // Overrides configure's 50 on every frame before the forces are built.
        turnFactor = 65;
        // Latched throttle adds speed every frame without fresh input.
        if (throttleOn) accelerate(t, false);
        // Kind 1 boost: accelerate every frame for 900 or 1800 ms, then decay the raised cap over
        // 700 or 2400 ms; map flag 0x80 selects the shorter times.
        if (kind == 1) {
            // Decay length in ms; the boosting phase has its own limit below.
            int decayTime = ((BattleScreen.mapByte & 128) == 0x80) ? 700 : 2400;
            boolean boostActive = boosting || boostEnded;
            if (boostActive) {
                if (!boosting) {
                    boolean expired = GameCanvas.getTime() - boostStartTime > decayTime;
                    if (!expired) {
                        // Sheds the boost excess evenly over the decay: cap 5040, max 3600, delta
                        // 50 and decay 2400 give 30 per frame.
                        int step = GameCanvas.getDelta() * (speedCap - maxSpeed) / decayTime;
                        speed -= step;
                        clampSpeed(speed);
                    } else {
                        boostEnded = false;
                        speedCap = maxSpeed;
                    }
                } else {
                    // Boost phase: pushes toward the raised cap every frame until time runs out,
                    // then endBoost starts the decay.
                    boolean expired = GameCanvas.getTime() - boostStartTime > ((BattleScreen.mapByte & 128) == 0x80 ? 900 : 1800);
                    if (!expired) {
                        int step = GameCanvas.getDelta();
                        accelerate(step, false);
                    } else {
                        endBoost();
                    }
                }
            } else {
                speedCap = maxSpeed;
            }
        }
        // Slip angle between front and rear velocities: 0 when they are parallel and 256 at 90
        // degrees, measured only above speed 200.
        int skew = 0;
        if (speed > 200) {
            int[] velFront = new int[2];
            FixedMath.set(velFront, frontVel);
            FixedMath.normalize(velFront);
            int[] velRear = new int[2];
            FixedMath.set(velRear, rearVel);
            FixedMath.normalize(velRear);
            // Two unit vectors dot to 65536 when they are parallel, so the difference grows with
            // the angle.
            skew = 65536 - FixedMath.dot(velFront, velRear);
            skew >>= 8;
        }
        // 32 of 256 is about 29 degrees of difference between the axles before marks appear.
        if (skew > 32) skidding = true;
        // Target front velocity in car-local space: the steering angle's sine sideways and cosine
        // forward, scaled by speed*turnFactor/256.
        int driveScale = speed * turnFactor;
        int hx = FixedMath.sin(steer / 256);
        int hy = FixedMath.cos(steer / 256);
        int[] desiredVel = new int[]{ hx, hy };
        FixedMath.scale(desiredVel, driveScale / 256);
        int[] velFront = new int[2];
        // Current front velocity in the same local frame: index 0 along the normal, index 1 along
        // the heading.
        velFront[0] = FixedMath.dot(frontVel, normal) / 256;
        velFront[1] = FixedMath.dot(frontVel, heading) / 256;
        int[] correctFront = new int[2];
        correctFront[0] = desiredVel[0] - velFront[0];
        correctFront[1] = desiredVel[1] - velFront[1];
        // Kind 1 grips twice as hard sideways when not recently bumped and steering under 8
        // degrees (2048), so straight driving tracks firmly.
        if (kind == 1 && bumpCooldown == 0 && Math.abs(steer) < 2048) correctFront[0] <<= 1;
        correctFront[0] *= gripLatA;
        correctFront[1] *= gripLongA;
        driveScale = speed * turnFactor;
        // The rear's target has no sideways part and the full forward speed.
        int[] desiredRear = new int[]{ 0, driveScale };
        int[] velRear = new int[2];
        velRear[0] = FixedMath.dot(rearVel, normal) / 256;
        velRear[1] = FixedMath.dot(rearVel, heading) / 256;
        int[] correctRear = new int[2];
        correctRear[0] = desiredRear[0] - velRear[0];
        correctRear[1] = desiredRear[1] - velRear[1];
        // The rear threshold is wider, 16 degrees (4096).
        if (kind == 1 && bumpCooldown == 0 && Math.abs(steer) < 4096) correctRear[0] <<= 1;
        correctRear[0] *= gripLatB;
        correctRear[1] *= gripLongB;
        // Both axles get the sum of the two forward corrections, so they push together along the
        // heading.
        int frontLong = correctFront[1];
        correctFront[1] += correctRear[1];
        correctRear[1] += frontLong;
        int[] newForceFront = new int[2];
        localToWorld(correctFront, newForceFront);

        int[] newForceRear = new int[2];
        localToWorld(correctRear, newForceRear);
        // Frame time in ms, used for integration and steering return.
        int dt = GameCanvas.getDelta();
        dx = 0;
        dy = 0;
        // Forces are shifted down 4 bits before being added, which damps each frame's correction.
        frontVel[0] += newForceFront[0] >> 4;
        frontVel[1] += newForceFront[1] >> 4;
        rearVel[0] += newForceRear[0] >> 4;
        rearVel[1] += newForceRear[1] >> 4;
        // Velocity is per second and dt is ms: 2000 over 50 ms moves 100.
        frontPos[0] += (frontVel[0] * dt / 1000);
        frontPos[1] += frontVel[1] * dt / 1000;
        rearPos[0] += rearVel[0] * dt / 1000;
        rearPos[1] += rearVel[1] * dt / 1000;
        // Also stores the corners from before this move in prevCorners for the swept tests below.
        updateTransform();
        // Surface sampling is skipped offscreen, so surfaceFlags keeps its last value there.
        if (!offscreen) {
            // Uses the corner-based centre set by updateTransform just above.
            surfaceFlags = MiniMap.tileAttributeAt(this.centerX, this.centerY);
            slipping = false;
            // Rear grip is reset every on-screen frame, so values set by configure last only until
            // the first on-screen update.
            gripLongB = 6;
            gripLatB = 8;
            // Slippery bits make the car skid whenever it moves forward.
            if ((surfaceFlags & 6) != 0) {
                slipping = true;
                if (speed > 0) {
                    skidding = true;
                }
            }
        }
        // Sprite objects near the centre: solid ones (state bit 32) are circles to push out of,
        // others halve speed while touched.
        hitWall = false;
        int[] center = new int[2];
        int[] prevCenter = new int[2];
        center[0] = centerX;
        center[1] = centerY;
        prevCenter[0] = prevCenterX;
        prevCenter[1] = prevCenterY;
        // Car collision diameter, the same as bumpDist for car contacts.
        int carSize = MiniMap.mulRatioX(20);
        int spriteIdx = track.startCursor();
        while (spriteIdx != -1) {
            // 10 is the interaction radius handed to the map's own test.
            if (track.tryInteract(spriteIdx, center[0], center[1], 10)) {
                short typeOffset = track.spriteTypeOffsets[spriteIdx];
                // Solid objects block; others slow the car.
                if ((track.spriteState[spriteIdx] & 32) != 0) {
                    byte rawSize = track.typeTable[typeOffset + 2];
                    short rawTileX = track.spriteX[spriteIdx];
                    short rawTileY = track.spriteY[spriteIdx];
                    int objSize = MiniMap.mulRatioX(rawSize);
                    int objX = MiniMap.mulRatioX(rawTileX);
                    int objY = MiniMap.mulRatioY(rawTileY);
                    // Squared overlap of the two circles (sum of sizes halved), still squared
                    // until the sqrt below.
                    int pen = FixedMath.square((carSize + objSize) >> 1) - FixedMath.lengthSquared(center[0] - objX, center[1] - objY);
                    if (pen > 0) {
                        int[] pushDir = new int[2];
                        // Pushes away from the object toward last frame's centre, so a car that
                        // passed the centre is sent back out the side it entered.
                        pushDir[0] = prevCenter[0] - objX;
                        pushDir[1] = prevCenter[1] - objY;
                        FixedMath.normalize(pushDir);
                        pen = FixedMath.sqrt(pen);
                        int[] offset = new int[]{ center[0] - objX, center[1] - objY };
                        // The centre has crossed the object, so extra depth is added to carry the
                        // car back over.
                        if (pushDir[0] * offset[0] + pushDir[1] * offset[1] < 0) {
                            pen += objSize >> 9;
                        }
                        // Same 1638 margin as the other pushes.
                        pen += 1638;
                        dx = pen * pushDir[0] >> 8;
                        dy = pen * pushDir[1] >> 8;
                        // Zero or negative means the front axle is heading into the object; only
                        // then does the car bounce and slow.
                        int inwardSpeed = pushDir[0] * frontVel[0] + pushDir[1] * frontVel[1];
                        inwardSpeed >>= 8;
                        if (inwardSpeed <= 0) {
                            hitWall = true;
                            resetBoost();
                            reflectVelocity(frontVel, inwardSpeed, pushDir[0], pushDir[1]);
                            slowOnImpact(frontVel, pushDir[0], pushDir[1]);
                        }
                        // Only the first solid contact is handled per frame.
                        break;
                    }
                } else {
                    // Every non-solid object in range halves speed again, so several at once
                    // compound.
                    clampSpeed(speed >> 1);
                }
            }
            spriteIdx = track.nextCursor();
        }
        // Applies the sprite push at once, so the zone and tile tests below start from the
        // corrected place.
        if (hitWall) commitMove();
        // Zone polygons are tested at four corners in the order 0, 1, 3, 2, each paired with a
        // neighbour for slow motion; the first contact stops the rest.
        if (track.zoneCount > 0) {
            boolean hitWallLocal = false;
            int[] curr = new int[2];
            int[] prev = new int[2];
            int[] next = new int[2];
            // Corner 0 uses corner 3 as its neighbour.
            curr[0] = corners[0];
            curr[1] = corners[1];
            prev[0] = prevCorners[0];
            prev[1] = prevCorners[1];
            next[0] = corners[6];
            next[1] = corners[7];
            int zi = track.findZoneAt(curr[0], curr[1]);
            if (zi != -1) {
                int contact = collideWithSegment(zi, curr, prev, next, frontVel);
                hitWallLocal = contact != 0;
            }
            if (!hitWallLocal) {
                // Corner 1 uses corner 2 as its neighbour.
                curr[0] = corners[2];
                curr[1] = corners[3];
                prev[0] = prevCorners[2];
                prev[1] = prevCorners[3];
                next[0] = corners[4];
                next[1] = corners[5];
                zi = track.findZoneAt(curr[0], curr[1]);
                if (zi != -1) {
                    int contact = collideWithSegment(zi, curr, prev, next, frontVel);
                    hitWallLocal = contact != 0;
                }
            }
            if (!hitWallLocal) {
                // Corner 3 uses corner 0 as its neighbour.
                curr[0] = corners[6];
                curr[1] = corners[7];
                prev[0] = prevCorners[6];
                prev[1] = prevCorners[7];
                next[0] = corners[0];
                next[1] = corners[1];
                zi = track.findZoneAt(curr[0], curr[1]);
                if (zi != -1) {
                    int contact = collideWithSegment(zi, curr, prev, next, frontVel);
                    hitWallLocal = contact != 0;
                }
            }
            if (!hitWallLocal) {
                // Corner 2 uses corner 1 as its neighbour.
                curr[0] = this.corners[4];
                curr[1] = this.corners[5];
                prev[0] = this.prevCorners[4];
                prev[1] = this.prevCorners[5];
                next[0] = this.corners[2];
                next[1] = this.corners[3];
                zi = this.track.findZoneAt(curr[0], curr[1]);
                if (zi != -1) {
                    int contact = this.collideWithSegment(zi, curr, prev, next, this.frontVel);
                    hitWallLocal = contact != 0;
                }
            }
            // Only an actual contact applies the push left by collideWithSegment.
            if (hitWallLocal) {
                hitWall = true;
                commitMove();
            }
        }
        // Tiles are swept from each corner back to its previous position, in the same corner
        // order; lineTiles gives triples of tile id, column x and column y.
        boolean hitTile = false;
        int[] end = new int[2];
        int[] prevEnd = new int[2];
        end[0] = this.corners[0];
        end[1] = this.corners[1];
        prevEnd[0] = this.prevCorners[0];
        prevEnd[1] = this.prevCorners[1];
        // Sampling the whole path stops a fast corner from jumping over a thin solid tile.
        int[] sampleTiles = MiniMap.lineTiles(end[0], end[1], prevEnd[0], prevEnd[1]);
        for (int i = 0; i < sampleTiles.length; i += 3) {
            int tile = sampleTiles[i];
            // -1 marks a point outside the map; only kind 1 is held in by the border.
            if (tile == -1 && this.kind == 1) {
                if (this.collideWithBorder(end, this.frontVel) != 0) {
                    hitTile = true;
                    break;
                }
            } else if ((this.track.getTileAttribute(tile) & 128) != 0 && this.collideWithObstacle(tile, sampleTiles[i + 1], sampleTiles[i + 2], end, this.frontVel) == 2) {
                hitTile = true;
                break;
            }
        }
        // Later corners are tested only if no earlier one hit.
        if (!hitTile) {
            end[0] = this.corners[2];
            end[1] = this.corners[3];
            prevEnd[0] = this.prevCorners[2];
            prevEnd[1] = this.prevCorners[3];
            sampleTiles = MiniMap.lineTiles(end[0], end[1], prevEnd[0], prevEnd[1]);
            for (int i = 0; i < sampleTiles.length; i += 3) {
                int tile = sampleTiles[i];
                if (tile == -1 && this.kind == 1) {
                    if (this.collideWithBorder(end, this.frontVel) != 0) {
                        hitTile = true;
                        break;
                    }
                } else if ((this.track.getTileAttribute(tile) & 128) != 0 && this.collideWithObstacle(tile, sampleTiles[i + 1], sampleTiles[i + 2], end, this.frontVel) == 2) {
                    hitTile = true;
                    break;
                }
            }
        }
        if (!hitTile) {
            end[0] = this.corners[6];
            end[1] = this.corners[7];
            prevEnd[0] = this.prevCorners[6];
            prevEnd[1] = this.prevCorners[7];
            sampleTiles = MiniMap.lineTiles(end[0], end[1], prevEnd[0], prevEnd[1]);
            for (int i = 0; i < sampleTiles.length; i += 3) {
                int tile = sampleTiles[i];
                if (tile == -1 && this.kind == 1) {
                    if (this.collideWithBorder(end, this.frontVel) != 0) {
                        hitTile = true;
                        break;
                    }
                } else if ((this.track.getTileAttribute(tile) & 128) != 0 && this.collideWithObstacle(tile, sampleTiles[i + 1], sampleTiles[i + 2], end, this.frontVel) == 2) {
                    hitTile = true;
                    break;
                }
            }
        }
        if (!hitTile) {
            end[0] = this.corners[4];
            end[1] = this.corners[5];
            prevEnd[0] = this.prevCorners[4];
            prevEnd[1] = this.prevCorners[5];
            sampleTiles = MiniMap.lineTiles(end[0], end[1], prevEnd[0], prevEnd[1]);
            for (int i = 0; i < sampleTiles.length; i += 3) {
                int tile = sampleTiles[i];
                if (tile == -1 && this.kind == 1) {
                    if (this.collideWithBorder(end, this.frontVel) != 0) {
                        hitTile = true;
                        break;
                    }
                } else if ((this.track.getTileAttribute(tile) & 128) != 0 && this.collideWithObstacle(tile, sampleTiles[i + 1], sampleTiles[i + 2], end, this.frontVel) == 2) {
                    hitTile = true;
                    break;
                }
            }
        }
        // One commitMove applies the push from whichever corner hit.
        if (hitTile) {
            hitWall = true;
            commitMove();
        }
        // Car-to-car contact is only resolved for cars on screen; offscreen ones report no hit.
        this.hitPlayer = false;
        // hitPlayer is cleared first so it reflects only this frame.
        if (!this.offscreen) {
            this.collidingIndex = -1;
            if (BattleScreen.colliders != null) {
                int n = BattleScreen.colliders.size();
                int fx = this.centerX;
                int fy = this.centerY;
                int prevFx = this.prevCenterX;
                int prevFy = this.prevCenterY;
                // Contact distance between centres, the same diameter as the sprite test.
                int bumpDist = MiniMap.mulRatioX(20);
                for (int i = 0; i < n; ++i) {
                    Racer other = (Racer)BattleScreen.colliders.elementAt(i);
                    // Skips itself, inactive cars, and cars never placed (zero heading).
                    if (this.equals(other) || !other.active || other.heading[0] == 0 && other.heading[1] == 0) continue;
                    int ox = other.centerX;
                    int oy = other.centerY;
                    int diffX = fx - ox;
                    int diffY = fy - oy;
                    // Cheap reject: more than 524288, eight wheelbases, apart on either axis.
                    if (FixedMath.abs(diffX) > 524288 || FixedMath.abs(diffY) > 524288) continue;
                    // Positive only when the centres are closer than bumpDist.
                    int dist = FixedMath.square(bumpDist) - FixedMath.lengthSquared(diffX, diffY);
                    if (dist <= 0) continue;
                    this.collidingIndex = i;
                    // Pushes along the line from the other car to this car's previous centre.
                    int[] contactNormal = new int[]{prevFx - ox, prevFy - oy};
                    FixedMath.normalize(contactNormal);
                    // Half the square root of the squared overlap; the other half goes to the
                    // other car.
                    int pen = FixedMath.sqrt(dist) >> 1;
                    int[] offsetNow = new int[]{fx - ox, fy - oy};
                    // The centres have crossed, so a little extra depth is added to move them
                    // apart.
                    if (contactNormal[0] * offsetNow[0] + contactNormal[1] * offsetNow[1] < 0) {
                        pen += bumpDist >> 10;
                    }
                    int pushX = pen * contactNormal[0];
                    int pushY = pen * contactNormal[1];
                    int dmx;
                    int dmy;
                    // Kind 1 is never moved by car contacts: a kind 1 car pushes the other by
                    // double, and a car hitting kind 1 moves itself by double.
                    if (this.kind != 1) {
                        if (other.kind != 1) {
                            dmx = pushX;
                            dmy = pushY;
                        } else {
                            dmx = pushX * 2;
                            pushX = 0;
                            dmy = pushY * 2;
                            pushY = 0;
                        }
                    } else {
                        // This car is kind 1, so all of the separation goes to the other car.
                        dmy = 0;
                        pushY *= 2;
                        pushX *= 2;
                        dmx = 0;
                    }
                    this.frontPos[0] += dmx;
                    this.frontPos[1] += dmy;
                    this.rearPos[0] += dmx;
                    this.rearPos[1] += dmy;
                    other.frontPos[0] -= pushX;
                    other.frontPos[1] -= pushY;
                    other.rearPos[0] -= pushX;
                    other.rearPos[1] -= pushY;
                    // The other car's velocity is taken as the average of its axles.
                    int[] otherVel = new int[]{(other.frontVel[0] + other.rearVel[0]) / 2, (other.frontVel[1] + other.rearVel[1]) / 2};
                    // Normal along the heading means the contact is behind, so the rear axle's
                    // velocity is used; otherwise the front's.
                    int[] relVel = contactNormal[0] * this.heading[0] + contactNormal[1] * this.heading[1] >= 0 ? this.rearVel : this.frontVel;
                    relVel = new int[]{relVel[0] - otherVel[0], relVel[1] - otherVel[1]};
                    int normalSpeed = (contactNormal[0] * relVel[0] + contactNormal[1] * relVel[1]) / 256;
                    // Cars of different mass use this car's mass as the factor; equal masses use
                    // 100.
                    int massFactor = this.mass != other.mass ? this.mass : 100;
                    // Adds a separation impulse of 150 per unit normal scaled by mass, e.g. 450
                    // for a 300-mass car hitting a 100-mass one.
                    relVel[0] += contactNormal[0] * 150 * massFactor / 100;
                    relVel[1] += contactNormal[1] * 150 * massFactor / 100;
                    // The same relative velocity changes both cars' scalar speeds in opposite
                    // directions along the contact.
                    this.applyForce(relVel, contactNormal[0], contactNormal[1]);
                    other.applyForce(relVel, -contactNormal[0], -contactNormal[1]);
                    reflectVelocity(relVel, normalSpeed, contactNormal[0], contactNormal[1]);
                    reflectVelocity(relVel, normalSpeed, -contactNormal[0], -contactNormal[1]);
                    break;
                }
            }
            // Each car's onHit runs after both positions have moved, with the other car first.
            this.hitCar = this.collidingIndex != -1;
            if (this.hitCar) {
                Racer other = (Racer)BattleScreen.colliders.elementAt(this.collidingIndex);
                other.onHit(this);
                this.onHit(other);
                // Marks contact with the battle's player car for callers to read this frame.
                if (other == GameCanvas.currentBattle.playerCar) {
                    this.hitPlayer = true;
                }
                this.commitMove();
            }
        } else {
            this.hitCar = false;
        }
        // Any wall or car hit restarts the six-frame cooldown.
        if (this.hitWall || this.hitCar) {
            this.bumpCooldown = 6;
        } else if (this.bumpCooldown > 0) {
            --this.bumpCooldown;
        }
        // Steering returns toward centre by steerReturn*dt/256: 14080 with dt 50 takes 2750 per
        // frame.
        int newSteer = dt * this.steerReturn / 256;
        newSteer = this.steer - FixedMath.sign(this.steer) * newSteer;
        // A sign change means it passed centre, so it stops at 0.
        if (newSteer * this.steer < 0) {
            newSteer = 0;
        }
        this.steer = newSteer;
        // Must run before skidding is cleared so this frame's skid is recorded.
        this.updateTrail();
        // Skid, placement and brake flags last one frame; the next frame's events set them again.
        this.skidding = false;
        this.justPlaced = false;
        this.brakeApplied = false;
        // The stun ends once the game time is past stunUntil.
        if (this.stunUntil < GameCanvas.getTime()) {
            this.stunned = false;
        }
        // Progress checks are exclusive and run in priority order: race state 1, finish line mode,
        // lap mode, then checkpoints, finish or pit.
        if (BattleScreen.raceState == 1) {
            this.checkFinishLine(88, 0);
            return;
        }
        // Uses path 98 and the configured line point.
        if (this.finishLineMode) {
            this.checkFinishLine(98, this.finishLinePoint);
            return;
        }
        // The current menu's viewBottom gives the path id for lap tracking and the checks below.
        if (this.lapMode) {
            this.trackProgress(BattleScreen.getCurrent().viewBottom);
            return;
        }
        // Checkpoint rules depend on the current GameMenu: rowsPerView 1 is a single point, 2 (or
        // 8 items per page) is in order, and 3 is any order.
        if (this.trackCheck) {
            int pathId = BattleScreen.getCurrent().viewBottom;
            int pathOffset = MiniMap.findTrack(pathId);
            if (pathOffset == -1) {
                return;
            }
            // One flag per path point, created the first time this path is checked.
            if (this.collected == null) {
                this.collected = new boolean[MiniMap.pointCount(pathOffset)];
                for (int i = 0; i < this.collected.length; ++i) {
                    this.collected[i] = false;
                }
            }
            GameMenu level = BattleScreen.getCurrent();
            boolean allDone = false;
            // Single checkpoint: goalMet becomes true on reaching point 0 and is not cleared when
            // leaving.
            if (level.rowsPerView == 1) {
                if (!this.isWithinRange(pathId, 0, TileMap.checkpointRadius)) {
                    return;
                }
                allDone = true;
                this.collected[0] = true;
            } else if (level.rowsPerView == 2 || level.itemsPerPage == 8) {
                /* checkpoints must be reached in order, one per frame */
                for (int i = 0; i < this.collected.length; ++i) {
                    // Only the first uncollected checkpoint is tested; the return below ends the
                    // check even when it is missed.
                    if (this.collected[i]) continue;
                    if (this.isWithinRange(pathId, i, TileMap.checkpointRadius)) {
                        this.collected[i] = true;
                        if (i == this.collected.length - 1) {
                            this.goalMet = true;
                        }
                    }
                    // Returns here so at most one checkpoint is taken per frame.
                    return;
                }
                return;
            } else if (level.rowsPerView == 3) {
                // Any order: each checkpoint in range is collected, and goalMet is true only when
                // none are left.
                allDone = true;
                for (int i = 0; i < this.collected.length; ++i) {
                    if (this.collected[i]) continue;
                    if (this.isWithinRange(pathId, i, TileMap.checkpointRadius)) {
                        this.collected[i] = true;
                        continue;
                    }
                    allDone = false;
                }
            } else {
                return;
            }
            // Recomputed every frame in this mode.
            this.goalMet = allDone;
        } else if (this.finishMode) {
            // Finish is reached at point 0 of the current path, within goalRadius.
            int pathId = BattleScreen.getCurrent().viewBottom;
            if (MiniMap.findTrack(pathId) == -1) {
                return;
            }
            if (!this.isWithinRange(pathId, 0, TileMap.goalRadius)) {
                return;
            }
            // Stays true once set; reset clears it.
            this.finished = true;
        } else if (this.pitStop) {
            // Pit stop uses the same point and radius as the finish.
            int pathId = BattleScreen.getCurrent().viewBottom;
            if (MiniMap.findTrack(pathId) == -1) {
                return;
            }
            if (!this.isWithinRange(pathId, 0, TileMap.goalRadius)) {
                return;
            }
            this.pitDone = true;
        }
    }

    /**
     * Applies the pending push to both axles and rebuilds normal, axes, rotation frame, corners
     * and centre. It leaves prevCorners and prevCenter alone, so later swept tests in the same
     * update still measure from last frame.
     */
    public final void commitMove() {
        frontPos[0] += dx;
        frontPos[1] += dy;
        rearPos[0] += dx;
        rearPos[1] += dy;
        dx = 0;
        dy = 0;
        // The push only moves the car; heading stays, so the normal is just rebuilt from it.
        normal[0] = heading[1];
        normal[1] = -heading[0];
        // Restores the wheelbase and forward velocity after the move.
        updateAxes();
        rotationFrame = findRotationFrame();
        int lx = getCenterX(), ly = getCenterY();
        // Corners are written directly rather than through updateCorners, which would overwrite
        // prevCorners.
        for (int i = 0; i < 6; i++) {
            corners[i * 2] = lx + cornerOffsetX(i);
            corners[i * 2 + 1] = ly + cornerOffsetY(i);
        }
        // Same centre rule as updateCorners: the midpoint of corners 0 and 2.
        int cx = corners[0], cy = corners[1];
        int ox = cx + (corners[4] - cx >> 1);
        int oy = cy + (corners[5] - cy >> 1);
        centerX = ox;
        centerY = oy;
    }

    /**
     * Copies the current corners to prevCorners, then places all six from the axle midpoint and
     * the rotation frame's offsets. It also sets centerX/Y and prevCenterX/Y from those two sets.
     */
    public final void updateCorners() {
        int lx = getCenterX(), ly = getCenterY();
        // The copy must come first; updateTransform and placeAt rely on it for the swept collision
        // tests.
        for (int i = 0; i < 12; i++) {
            prevCorners[i] = corners[i];
        }
        // Corner i is the axle midpoint plus offset i for the current rotation frame.
        for (int i = 0; i < 6; i++) {
            corners[i * 2] = lx + cornerOffsetX(i);
            corners[i * 2 + 1] = ly + cornerOffsetY(i);
        }
        /* center is the midpoint of corner 0 and corner 2 */
        int cx = corners[0], cy = corners[1];
        int ox = cx + (corners[4] - cx >> 1);
        int oy = cy + (corners[5] - cy >> 1);
        centerX = ox; centerY = oy;
        // The previous centre uses the same rule, so the pushes in update can head back toward it.
        int pcx = prevCorners[0], pcy = prevCorners[1];
        int ppx = pcx + (prevCorners[4] - pcx >> 1);
        int ppy = pcy + (prevCorners[5] - pcy >> 1);
        prevCenterX = ppx;
        prevCenterY = ppy;
    }
}
