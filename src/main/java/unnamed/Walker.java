/*
 * Drives a computer-controlled Racer either along a MiniMap track, point by point, or by a
 * behavior code that steers around the player's car. startRoute or setRoute places it on a track
 * and sets the first target point. update then runs each tick: it caps speed on chase maps, calls
 * the Racer update, and then picks targetX and targetY and steers to them with approachTarget. The
 * cycle advanced by tickCycle is shared by all instances and decides which track cells block kind
 * 3 walkers. onHit counts damage and drawWithTrail shows it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Walker extends Racer {
   public static final int[] ranges;
   public static final int[] catchUpRates;
   public static final int[] penaltyRates;
   public static int policeSpeedBonus;
   public static int attackBonus;
   public static int attackInterval;
   public static int attackDuration;
   public static int chaseRange;
   /**
    * Shared by all walkers; cyclePhase runs from 1 to 4 and selects which cell bit blocks movement
    * in update.
    */
   public static int cycleDeadline;
   public static int cyclePhase;
   /**
    * Negative codes select behaviors in update: -2 and -3 drive along y, and -11 to -13 steer
    * around the player; -1 means none.
    */
   private int behavior;
   /**
    * Index of the last track point reached; waypoint is the point now aimed at.
    */
   public int targetIndex;
   public int loopCount;
   public boolean locked;
   public int mapObjectIndex;
   public boolean waiting;
   /**
    * attackUntil ends a chaser's speed boost, and backOffUntil ends the braking after a -11 walker
    * hits the player; -1 means unset.
    */
   public int attackUntil;
   public int backOffUntil;
   public boolean showHealth;
   public int damageTaken;
   public int maxHealth;
   public boolean releaseRequested;
   /**
    * 1 makes update brake every tick; only startRoute sets it back to 0.
    */
   public int state;
   /**
    * -1 means no track; -2 means following the world's history points while locked.
    */
   public int routeId;
   /**
    * Decides what happens past either end of a track in update: 0 stops, 1 loops, 3 drops the
    * route, and any other value reverses.
    */
   public int routeMode = 0;
   public int waypoint;
   public int targetX;
   public int targetY;
   /**
    * +1 or -1, the step taken through the waypoints.
    */
   public int direction;

   // Signed angle between the direction towards the target point and the given heading.
   public static int angleToPoint(int x, int y, int pointX, int pointY, int headingX, int headingY) {
      int[] delta = new int[]{x - pointX, y - pointY};
      FixedMath.normalize(delta);
      return FixedMath.angleDiff(FixedMath.angleOf(delta[0], delta[1]), FixedMath.angleOf(-headingX, -headingY));
   }

   public final void setRouteMode(int routeMode) {
      this.routeMode = routeMode;
   }

   public final void reset() {
      super.reset();
   }

   /**
    * True when either a track or a behavior code is set.
    */
   public final boolean hasTarget() {
      return this.routeId != -1 || this.behavior != -1;
   }

   /**
    * Once the time passes cycleDeadline, moves the phase on and sets the next deadline 6000 units
    * later, wrapping from 4 back to 1. Calls made before the deadline do nothing.
    */
   public static void tickCycle() {
      if(GameCanvas.getTime() > cycleDeadline) {
         cycleDeadline = GameCanvas.getTime() + 6000;
         ++cyclePhase;
         if(cyclePhase > 4) {
            cyclePhase = 1;
         }
      }

   }

   /**
    * Adds a two-pixel health bar above the sprite, half the sprite cell wide and filled in
    * proportion to the health left; it turns from green to red at 33 percent or below. Example:
    * bar 20 wide, maxHealth 3, one hit gives fill 20*2/3 = 13 and 100*13/20 = 65, so green; after
    * two hits the fill is 6, which is 30 percent, so red.
    */
   public final void drawWithTrail(Graphics g) {
      super.drawWithTrail(g);
      int viewX = MiniMap.toViewX(this.getCenterX());
      int viewY = MiniMap.toViewY(this.getCenterY());
      if(this.showHealth && !this.wrecked) {
         int barWidth = GameCanvas.sprites[this.frameIndex].cellWidth / 2;
         int fillWidth = barWidth * (this.maxHealth - this.damageTaken) / this.maxHealth;
         int barX = viewX - barWidth / 2;
         int barY = viewY - GameCanvas.sprites[this.frameIndex].cellHeight / 2;
         g.setColor(0);
         g.fillRect(barX, barY, barWidth, 2);
         int color;
         if(100 * fillWidth / barWidth > 33) {
            color = 65280;
         } else {
            color = 16711680;
         }

         g.setColor(color);
         g.fillRect(barX, barY, fillWidth, 2);
      }

   }

   /**
    * The behavior, route and lock are stored even when startRoute fails, so the return value only
    * tells whether the track was found.
    */
   public final boolean setRoute(int mode, int routeId, int startIndex, boolean locked) {
      boolean started = true;
      if(routeId != -1) {
         started = this.startRoute(routeId, startIndex);
      }

      this.behavior = mode;
      this.routeId = routeId;
      this.locked = locked;
      return started;
   }

   /**
    * Type 3 walkers draw no trail.
    */
   public Walker(int type) {
      this(type, true, true, true, true, true);
      this.attackUntil = -1;
      this.backOffUntil = -1;
      this.finishLinePoint = 1;
      this.behavior = -1;
      this.routeId = -1;
      if(type == 3) {
         this.hasTrail = false;
      }

   }

   /**
    * This body runs after the field initializer, so type 3 walkers on chase maps (bit 128 of
    * mapByte) keep routeMode 1 and loop their track.
    */
   public Walker(int type, boolean first, boolean second, boolean third, boolean fourth, boolean withTrail) {
      super(type, first, third, withTrail);
      if(type == 3 && (BattleScreen.mapByte & 128) != 0) {
         this.routeMode = 1;
      }

      this.direction = 1;
   }

   /**
    * Only hits from kind 1 count, and only while the health bar shows; the 1000-unit stun that
    * follows each hit stops further hits from counting while it lasts. The hit that reaches
    * maxHealth wrecks the walker, sets state 1 so it brakes, clears its route and behavior and
    * removes it from collisions.
    */
   public final void onHit(Racer other) {
      if(other.kind == 1 && this.showHealth && !this.stunned) {
         ++this.damageTaken;
         if(this.damageTaken >= this.maxHealth) {
            this.wrecked = true;
            this.state = 1;
            this.setRoute(-1, -1, 0, false);
            BattleScreen.removeCollider(this);
         }

         this.startStun(1000);
      }

   }

   /**
    * An unknown route or an index outside the track leaves the waypoint and the target unchanged.
    */
   public final void setWaypoint(int route, int waypoint) {
      int offset = MiniMap.findTrack(route);
      if(offset != -1 && waypoint >= 0 && waypoint < MiniMap.pointCount(offset)) {
         this.waypoint = waypoint;
         this.targetX = MiniMap.pathPointX(offset, this.waypoint);
         this.targetY = MiniMap.pathPointY(offset, this.waypoint);
      }

   }

   /**
    * Clamps the start index into the track and places the walker on that point with the vector
    * towards the next point, or towards the previous one when it starts on the last. Example: with
    * five points, index 9 clamps to 4, waypoint 5 is past the end, so it becomes 3. On a one-point
    * track the waypoint is -1 and the old target is kept for that vector.
    */
   public final boolean startRoute(int route, int index) {
      int offset = MiniMap.findTrack(route);
      if(offset != -1) {
         if(index < 0) {
            index = 0;
         }

         int lastIndex = MiniMap.pointCount(offset) - 1;
         if(index > lastIndex) {
            index = lastIndex;
         }

         this.state = 0;
         this.justPlaced = true;
         this.targetIndex = index;
         this.waypoint = index + 1;
         if(this.waypoint > lastIndex) {
            this.waypoint = index - 1;
         }

         this.direction = 1;
         int startX = MiniMap.pathPointX(offset, index);
         int startY = MiniMap.pathPointY(offset, index);
         if(this.waypoint >= 0) {
            this.targetX = MiniMap.pathPointX(offset, this.waypoint);
            this.targetY = MiniMap.pathPointY(offset, this.waypoint);
         }

         this.placeAt(startX, startY, this.targetX - startX, this.targetY - startY);
         return true;
      } else {
         return false;
      }
   }

   // Steers towards the target point; returns true once it is closer than the given squared distance.
   public final boolean approachTarget(int tick, int arriveDistance) {
      int angle = angleToPoint(this.getCenterX(), this.getCenterY(), this.targetX, this.targetY, this.heading[0], this.heading[1]);
      // No steering is applied for angles within 7 either way of the target direction.
      if(Math.abs(angle) > 7) {
         if(angle < 0) {
            this.steerRight(tick);
         } else {
            this.steerLeft(tick);
         }
      }

      this.accelerate(tick, true);
      // A non-positive arriveDistance turns off the arrival test. The value is compared with a sum
      // of squares, so it is a squared distance.
      if(arriveDistance > 0) {
         int dx = this.targetX - this.getCenterX();
         int dy = this.targetY - this.getCenterY();
         if(FixedMath.square(dx) + FixedMath.square(dy) < arriveDistance) {
            return true;
         }
      }

      return false;
   }

   public final void update(int tick) {
      Racer player = GameCanvas.currentBattle.playerCar;
      boolean chaseMode = (BattleScreen.mapByte & 128) != 0;
      // On chase maps, kinds 2 and 5 get a speed cap scaled by their distance to the player:
      // behind the player they may exceed maxSpeed, and ahead they are held below it. Example with
      // maxSpeed 1000 at level 0 and percent 50: behind gives 50*80/100 = 40, then 40*1000/100 =
      // 400, so the cap is 1400; ahead gives -50*55/100 = -27, so the cap is 1000 - 270 = 730.
      if(chaseMode && (this.kind == 2 || this.kind == 5)) {
         int[] offset = this.vectorTo(player);
         int distance = FixedMath.square(offset[0]) + FixedMath.square(offset[1]);
         int pathLength = MiniMap.pointCount(MiniMap.findTrack(100));
         // Difference in progress, counted in points of track 100 and including laps, so a walker
         // a lap ahead counts as ahead.
         int segmentsAhead = this.segment + this.lapCount * pathLength - (player.segment + player.lapCount * pathLength);
         // The low four bits of mapByte minus one give the level, which indexes the four-entry
         // tables.
         int level = (BattleScreen.mapByte & 15) - 1;
         int rangeSquared = FixedMath.square(ranges[level]);
         boolean ahead = segmentsAhead > 0;
         // Distance as a percent of the level's range, capped at 100 so the adjustment stops
         // growing beyond the range.
         int percent = distance / (rangeSquared / 100);
         if(percent > 100) {
            percent = 100;
         }

         int[] rateTable;
         if(!ahead) {
            rateTable = catchUpRates;
         } else {
            rateTable = penaltyRates;
            percent = -percent;
         }

         this.speedCap = percent * rateTable[level] / 100 * this.maxSpeed / 100 + this.maxSpeed;
      }

      super.update(tick);
      // In state 1 both brakes are applied on every tick.
      if(this.state == 1) {
         this.applyBrake(tick);
      }

      if(this.state == 1) {
         this.brakeHard(tick);
      }

      int threshold = this.arriveThreshold;
      // A locked walker whose waypoint lies in the world's history and that is not near the player
      // switches to route -2 and follows the history points with a wider arrival threshold. The
      // nearest point is searched only on the switch; coming near the player or leaving the
      // history sets routeId back to -1.
      if(this.locked) {
         boolean inHistory = MiniMap.world.isWithinHistory(this.waypoint);
         if(inHistory && !this.isNear(player, 262144)) {
            if(this.routeId != -2) {
               this.routeId = -2;
               int nearest = MiniMap.world.findNearestHistory(this);
               if(nearest != -1) {
                  this.setWaypoint(-2, nearest);
               }
            }

            threshold = 393216;
            MiniMap.world.applyHistoryScroll(this);
         } else if(this.routeId == -2) {
            this.routeId = -1;
         }
      }

      // Behaviors -11 to -13 steer around the player's car, but only while no track is set.
      boolean escorting = this.behavior == -11 || this.behavior == -12 || this.behavior == -13;
      if(this.routeId == -1 && escorting) {
         // Kind 4 stops once the race state is 13 or 14 or once it has passed the line.
         if(this.kind == 4 && (BattleScreen.raceState == 13 || BattleScreen.raceState == 14 || this.passedLine)) {
            this.brakeHard(tick);
         } else {
            Racer target = GameCanvas.currentBattle.playerCar;
            int targetCenterX = target.getCenterX();
            int targetCenterY = target.getCenterY();
            int[] targetHeading = target.heading;
            // Below speed 500, every escort just drives at the player's center and stops
            // following.
            boolean slow = target.speed < 500;
            boolean chaser = false;
            boolean nearPlayer = true;
            if(this.kind == 4) {
               chaser = true;
            }

            if(!slow) {
               if(this.kind == 4 && this.behavior == -14) {
                  this.targetX = targetCenterX;
                  this.targetY = targetCenterY;
                  this.approachTarget(tick, -1);
                  this.setFollow(target, 50);
                  if(!this.isOnScreen()) {
                     int[] offset = this.vectorTo(target);
                     if(FixedMath.square(offset[0]) + FixedMath.square(offset[1]) > FixedMath.square(327680)) {
                        this.setRoute(-1, -1, 0, false);
                        BattleScreen.removeCollider(this);
                        GameCanvas.currentBattle.policeCount--;
                        this.setFollow(null, 100);
                     }
                  }
               } else {
                  // Rams the rear of the player's car; after a hit it brakes for 1000 time units
                  // before it aims again.
                  if(this.behavior == -11) {
                     if(this.backOffUntil != -1 && GameCanvas.getTime() < this.backOffUntil) {
                        this.applyBrake(tick);
                     } else if(!this.hitPlayer) {
                        this.targetX = target.rearPos[0];
                        this.targetY = target.rearPos[1];
                        this.approachTarget(tick, -1);
                     } else {
                        this.backOffUntil = GameCanvas.getTime() + 1000;
                     }
                  }

                  // Closes in with a 98304 arrival threshold. Once it has arrived and is ahead, it
                  // aims one heading step in front of the player and follows; otherwise it aims at
                  // a point beside the player. For heading (256, 0) the front point is 65536 along
                  // x and the side point is 65536 lower in y.
                  if(this.behavior == -12) {
                     Actor followed;
                     if(this.approachTarget(tick, 98304) && this.isAheadOf(target)) {
                        this.targetX = targetCenterX + targetHeading[0] * 65536 / 256;
                        this.targetY = targetCenterY + targetHeading[1] * 65536 / 256;
                        followed = (Actor)target;
                     } else {
                        this.targetX = targetCenterX + targetHeading[1] * 65536 / 256;
                        this.targetY = targetCenterY - targetHeading[0] * 65536 / 256;
                        followed = null;
                     }

                     this.setFollow(followed, 100);
                  }

                  if(this.behavior == -13) {
                     int aheadY = targetCenterY + targetHeading[1] * 65536 * 3 / 256;
                     int checkY = targetCenterY + targetHeading[1] * 65536 * 2 / 256;
                     // Aims three heading steps ahead in y. If it is not past the point two steps
                     // ahead, and it has fallen behind or is not waiting, it pulls out 131072 to
                     // its own side of the player. Otherwise it waits, follows the player and aims
                     // halfway between both x positions.
                     boolean behind = !this.isAheadOf(target);
                     boolean wellAhead = !behind && this.isAheadOfPoint(targetCenterX, checkY, target.heading);
                     int aimX;
                     if(!wellAhead && (behind || !this.waiting)) {
                        this.waiting = false;
                        this.setFollow(null, 100);
                        int side;
                        if(this.getCenterX() - targetCenterX < 0) {
                           side = -1;
                        } else {
                           side = 1;
                        }

                        aimX = targetCenterX + 131072 * side;
                     } else {
                        this.waiting = true;
                        this.setFollow(target, 100);
                        aimX = (targetCenterX + this.getCenterX()) / 2;
                     }

                     this.targetX = aimX;
                     this.targetY = aheadY;
                     this.approachTarget(tick, -1);
                  }

                  // A kind 4 chaser beyond chaseRange starts an attack at most once per
                  // attackInterval, lasting attackDuration. The cap only rises when it roughly
                  // faces the player (angle under 32) and is not ahead of it.
                  if(chaser) {
                     nearPlayer = this.isNear(GameCanvas.currentBattle.playerCar, chaseRange);
                     if(!nearPlayer) {
                        boolean startAttack;
                        if(GameCanvas.getTime() - this.attackUntil > attackInterval) {
                           startAttack = true;
                           this.attackUntil = GameCanvas.getTime() + attackDuration;
                        } else {
                           startAttack = false;
                        }

                        if(startAttack) {
                           int angle = angleToPoint(this.getCenterX(), this.getCenterY(), target.getCenterX(), target.getCenterY(), this.heading[0], this.heading[1]);
                           if(Math.abs(angle) < 32 && !this.isAheadOf(target)) {
                              this.speedCap = this.maxSpeed + attackBonus;
                           }
                        }
                     }
                  }
               }
            } else {
               this.targetX = targetCenterX;
               this.targetY = targetCenterY;
               this.approachTarget(tick, -1);
               this.setFollow(null, 100);
            }

            // Restores the normal cap once the chaser is near the player or its attack time has
            // passed.
            if(chaser && this.attackUntil != -1 && (nearPlayer || GameCanvas.getTime() > this.attackUntil)) {
               this.speedCap = this.maxSpeed;
            }

            if(this.kind == 4) {
               this.updateFrameOffset(true);
            }
         }
      }

      if(this.routeId == -1) {
         // -2 and -3 keep moving the target 196608 down or up in y from the current center, so the
         // walker keeps driving that way; each new target is used on the next tick.
         if(this.behavior == -2) {
            this.approachTarget(tick, -1);
            this.targetY = this.getCenterY() + 196608;
         } else if(this.behavior == -3) {
            this.approachTarget(tick, -1);
            this.targetY = this.getCenterY() - 196608;
         }

      } else {
         boolean canFollow = true;
         // A kind 3 walker halts on cells whose bit for the current cyclePhase is set, and follows
         // its track again once the phase moves on.
         if(this.kind == 3) {
            int index = this.targetIndex;
            int offset = MiniMap.world.findEntityOffset(this.routeId);
            boolean blocked = false;
            if(offset != -1) {
               int bits = MiniMap.world.getCellBits(offset, index);
               if(bits != 0) {
                  // each bit blocks the cell during one phase of the cycle
                  if((bits & 1) != 0 && cyclePhase == 1) {
                     blocked = true;
                  } else if((bits & 2) != 0 && cyclePhase == 2) {
                     blocked = true;
                  } else if((bits & 4) != 0 && cyclePhase == 3) {
                     blocked = true;
                  } else if((bits & 8) != 0 && cyclePhase == 4) {
                     blocked = true;
                  }
               }
            }

            if(blocked) {
               canFollow = false;
               this.brakeHard(tick);
            }
         }

         if(canFollow) {
            int route = this.routeId;
            int offset = MiniMap.findTrack(route);
            // On arrival the waypoint becomes the reached point and the next point is chosen by
            // direction; past either end, routeMode decides.
            if(offset != -1 && this.approachTarget(tick, threshold)) {
               this.targetIndex = this.waypoint;
               int next = this.targetIndex + this.direction;
               if(next >= 0) {
                  if(next >= MiniMap.pointCount(offset)) {
                     // Example for the reversing mode on five points: reaching point 4 going
                     // forward gives next 5, so direction becomes -1 and next 3; reaching point 0
                     // going back gives next 1 and direction +1.
                     switch(this.routeMode) {
                     case 0:
                        this.state = 1;
                        break;
                     case 1:
                        // In loop mode with a lap limit, loopCount counts passes through the end,
                        // and the walker stops when it equals maxLaps; without a limit it always
                        // wraps to 0.
                        if(this.maxLaps != -1) {
                           ++this.loopCount;
                           if(this.loopCount == this.maxLaps) {
                              this.state = 1;
                              break;
                           }
                        }

                        next = 0;
                        break;
                     case 3:
                        this.routeId = -1;
                        break;
                     default:
                        this.direction = -1;
                        next = MiniMap.pointCount(offset) - 2;
                        break;
                     }
                  }
               } else {
                  switch(this.routeMode) {
                  case 0:
                     this.state = 1;
                     break;
                  case 1:
                     // Looping backwards wraps to the last point and takes one off loopCount.
                     next = MiniMap.pointCount(offset) - 1;
                     if(this.maxLaps != -1) {
                        --this.loopCount;
                     }
                     break;
                  case 3:
                     this.routeId = -1;
                     break;
                  default:
                     next = 1;
                     this.direction = 1;
                     break;
                  }
               }

               // In modes 0 and 3, next stays outside the track, so setWaypoint leaves the target
               // on the point just reached.
               this.setWaypoint(route, next);
            }
         }

      }
   }

   static {
      // One entry per level from 0 to 3. ranges sets the distance at which the adjustment is full,
      // and the rate tables give the percent of maxSpeed added or removed at that distance.
      ranges = new int[]{524288, 655360, 655360, 655360};
      catchUpRates = new int[]{80, 75, 85, 85};
      penaltyRates = new int[]{55, 65, 60, 60};
      cyclePhase = 1;
   }
}
