/*
 * Plays one sequence from a SpriteSheet at a stored position. setAnimation picks the sequence and
 * resets playback. advance steps one frame whenever the sequence's delay has passed and decides
 * what happens at its end. paintFrame and paintFrameAligned draw the current frame. All of them
 * share the sequence index, the frame index and the nextTime deadline, and painting before the
 * first advance shows frame 0.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class AnimationPlayer {
   private SpriteSheet sprites;
   private int sequenceId;
   private int frameIndex;
   private int loopCounter;
   private int nextSequence;
   private int queuedSequence;
   private int queuedLoops;
   private int loopLimit;
   private int x;
   private int y;
   public int nextTime;

   /**
    * Maps the frame index to a sheet frame through the sequence's keys array, treating the -1 left
    * by setAnimation as 0. Callers check sequenceId >= 0 first, because a negative id leaves no
    * sequence to read.
    */
   private int currentSheetFrame() {
      int index;
      if(this.frameIndex < 0) {
         index = 0;
      } else {
         index = this.frameIndex;
      }

      MiniMap part;
      if(this.sequenceId < 0) {
         part = null;
      } else {
         part = this.sprites.getAnimation(this.sequenceId);
      }

      return part.keys[index];
   }

   /**
    * Each call where the clock reaches nextTime moves one frame on and schedules the next frame
    * count units later. Returns true when the sequence finishes (loop mode 0 or the limit is hit)
    * or holds its last frame (mode 2); mode 1 wraps to frame 0 and returns false. Example: three
    * keys, frameIndex 2, mode 1: frameIndex becomes 3, ended is true, and it wraps back to 0.
    */
   public final boolean advance(boolean useFrameTime) {
      if(this.sequenceId >= 0) {
         int now;
         // useFrameTime selects GameCanvas.getDelta instead of getTime as the clock compared with
         // nextTime.
         if(useFrameTime) {
            now = GameCanvas.getDelta();
         } else {
            now = GameCanvas.getTime();
         }

         if(now >= this.nextTime) {
            MiniMap part = this.sprites.getAnimation(this.sequenceId);
            this.nextTime = part.count + now;
            int loopMode = part.version;
            int length = part.keys.length;
            ++this.frameIndex;
            ++this.loopCounter;
            boolean ended = this.frameIndex >= length;
            // loopCounter rises once per frame step, so loopLimit counts frame steps; -1 means no
            // limit.
            boolean limitReached = this.loopLimit != -1 && this.loopCounter >= this.loopLimit;
            if(ended || limitReached) {
               if(this.queuedSequence == -1) {
                  if(loopMode == 0 || limitReached) {
                     this.sequenceId = this.nextSequence;
                     this.frameIndex = 0;
                     this.loopCounter = 0;
                     this.loopLimit = -1;
                     return true;
                  }

                  if(loopMode == 1) {
                     this.frameIndex = 0;
                     return false;
                  }

                  if(loopMode == 2) {
                     // hold on the last frame
                     --this.frameIndex;
                     return true;
                  }
               } else {
                  // A queued sequence replaces the finished one and starts with loopCounter 1, so
                  // its limit counts the step that started it.
                  this.sequenceId = this.queuedSequence;
                  this.frameIndex = 0;
                  this.loopCounter = 1;
                  this.loopLimit = this.queuedLoops;
                  this.queuedSequence = -1;
                  this.queuedLoops = -1;
               }
            }
         }
      }

      return false;
   }

   public final void paintFrame(Graphics g) {
      if(this.sequenceId >= 0) {
         // Before the first advance the index is still -1; painting clamps it so frame 0 shows.
         if(this.frameIndex < 0) {
            this.frameIndex = 0;
         }

         int frame = this.currentSheetFrame();
         // A negative key draws nothing for this frame.
         if(frame >= 0) {
            this.sprites.drawFrame(g, frame, this.x, this.y, false);
         }
      }

   }

   public final void setPosition(int x, int y) {
      this.x = x;
      this.y = y;
   }

   /**
    * Returns false and changes nothing when the name is not found. Choosing the sequence already
    * playing keeps its progress. A new one gets frameIndex -1 and nextTime -1, so the next advance
    * fires at once and lands on frame 0.
    */
   public final boolean setAnimation(String name) {
      int index = this.sprites.findAnimation(name);
      if(index >= 0) {
         if(index != this.sequenceId) {
            this.sequenceId = index;
            this.frameIndex = -1;
            this.loopCounter = 0;
            this.loopLimit = -1;
            this.queuedSequence = -1;
            this.queuedLoops = -1;
            this.nextTime = -1;
         }

         return true;
      } else {
         return false;
      }
   }

   public final void paintFrameAligned(Graphics g, int anchor) {
      if(this.sequenceId >= 0) {
         if(this.frameIndex < 0) {
            this.frameIndex = 0;
         }

         int frame = this.currentSheetFrame();
         if(frame >= 0) {
            this.sprites.drawFrameAligned(g, frame, this.x, this.y, anchor);
         }
      }

   }

   public AnimationPlayer(SpriteSheet sprites) {
      this.sprites = sprites;
      this.sequenceId = -1;
      this.frameIndex = -1;
      this.nextSequence = -1;
      this.queuedSequence = -1;
      this.queuedLoops = -1;
      this.loopLimit = -1;
      this.nextTime = -1;
   }
}
