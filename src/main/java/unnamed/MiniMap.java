/*
 * Keeps one shared TileMap world plus static camera state: it converts between world units and map
 * pixels through ratioX and ratioY, places the view by centering on an entity, replaying a
 * scripted camera track or following a racer, and paints a 38x38 minimap image drawn later by
 * drawMap. The world must exist before loadMap runs, because loadMap loads through it and derives
 * the ratios from its tile size; the no-argument constructor is the path here that creates it.
 * Instances separately hold a table of keys, names, scores and values filled by load.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MiniMap {

   /**
    * loadMap reads this array at ((mapId & 15) - 1) * 2 and passes that one entry as both names,
    * so a mapId of 0x82 gives index 2, "santafe".
    */
   private static final String[] isoMapNames = new String[]{"la", "la_spr", "santafe", "santafe_spr", "batonrouge", "batonrouge_spr", "miami", "miami_spr"};
   /**
    * loadMap reads this array at ((mapId & 15) - 1) * 3, so a mapId of 3 gives index 6, "SFint".
    */
   private static final String[] interiorMapNames = new String[]{"LAtut", "LAtut", "LAint_spr", "LAint", "LAint", "LAint_spr", "SFint", "SFint", "LAint_spr", "BRint", "BRint", "LAint_spr", "FCint", "FCint", "LAint_spr"};
   /**
    * Indexed by reachedCount, so a camera track may hold at most five points with bit 1 set.
    */
   private static final int[] bannerTextIds = new int[]{78, 79, 80, 326, 326};
   /**
    * Eased look-ahead offset in map pixels that follow adds to the racer's centre; zeroed by a
    * snap and by loadMap.
    */
   private static int smoothX;
   private static int smoothY;
   /**
    * Entry of the tracked entity in the world, or -1 while tracking has not started; advanceTrack
    * fills it on its first call and resetTrack clears it.
    */
   private static int trackOffset = -1;
   private static int trackStep;
   private static int reachedCount;
   /**
    * Point the camera is moving towards during tracking, in map pixels.
    */
   private static int targetX;
   private static int targetY;
   public static int viewCenterX;
   /**
    * View origin that follow applies unchanged while locked is true.
    */
   public static int savedX;
   public static int viewCenterY;
   public static boolean locked;
   /**
    * World units per tile, set by loadMap to 32768 for iso maps and 65536 for interiors.
    */
   public static int scaleX;
   public static int savedY;
   /**
    * World units per map pixel, derived in loadMap; starting at 1 makes the conversions identities
    * before any map is loaded.
    */
   public static int ratioX = 1;
   public static int ratioY = 1;
   public static int scaleY;
   public static TileMap world;
   public static Image minimapImage;
   public static int minimapX;
   public static int minimapY;
   /**
    * Bit mask chosen by buildMinimap: 1 marks the next uncollected track point, 2 rivals, 4
    * targets that have a target, 8 the first target; 0 means no minimap image is made.
    */
   public static int minimapMode;
   /**
    * Parallel arrays filled by load; only the first count entries are valid after a load.
    */
   public int[] keys;
   public String[] names;
   public String label;
   public int count;
   public int[] scores;
   public int version;
   public String[] values;


   public static int mulRatioX(int value) {
      return value * ratioX;
   }

   public static int mulRatioY(int value) {
      return value * ratioY;
   }

   public static int mulScaleY(int value) {
      return value * scaleY;
   }

   public static int mulScaleX(int value) {
      return value * scaleX;
   }

   public static int divRatioX(int value) {
      return value / ratioX;
   }

   public static int divRatioY(int value) {
      return value / ratioY;
   }

   /**
    * Screen rows start below the HUD, so hudHeight is added after subtracting the view origin.
    */
   public static int toViewY(int y) {
      return y / ratioY - world.viewY + BattleScreen.hudHeight;
   }

   public static int toViewX(int x) {
      return x / ratioX - world.viewX;
   }

   /**
    * Coordinates arrive in world units and are reduced to map pixels before the block or grid
    * lookup.
    */
   public static int tileAttributeAt(int x, int y) {
      x /= ratioX;
      y /= ratioY;
      return world.blockMode?world.getBlockAttributeAt(x, y):world.getGridAttributeAt(x, y);
   }

   /**
    * Entry -2 selects the recorded history, whose points are returned as stored; other entries
    * give cell pixels scaled up to world units, e.g. pixel 10 with ratioX 1024 gives 10240.
    */
   public static int pathPointX(int entry, int step) {
      return entry == -2?world.getHistoryX(step):world.getCellPixelX(entry, step) * ratioX;
   }

   public static int pathPointY(int entry, int step) {
      return entry != -2?world.getCellPixelY(entry, step) * ratioY:world.getHistoryY(step);
   }

   /**
    * The clamps keep the view inside the world less one tile; with centerX 120 and an entity at
    * pixel 50, the centre becomes 120 and viewX becomes 0. Nothing changes when the entity is
    * absent.
    */
   public static void centerOn(int entityId, int step) {
      int entry = world.findEntityOffset(entityId);
      if(entry != -1) {
         viewCenterX = world.getCellPixelX(entry, step);
         viewCenterY = world.getCellPixelY(entry, step);
         if(viewCenterX < BattleScreen.centerX) {
            viewCenterX = BattleScreen.centerX;
         }

         if(viewCenterX > world.worldWidth - world.tileWidth - 1 - BattleScreen.centerX) {
            viewCenterX = world.worldWidth - world.tileWidth - 1 - BattleScreen.centerX;
         }

         if(viewCenterY < BattleScreen.centerY) {
            viewCenterY = BattleScreen.centerY;
         }

         if(viewCenterY > world.worldHeight - world.tileHeight - 1 - BattleScreen.centerY) {
            viewCenterY = world.worldHeight - world.tileHeight - 1 - BattleScreen.centerY;
         }

         world.viewX = viewCenterX - BattleScreen.centerX;
         world.viewY = viewCenterY - BattleScreen.centerY;
      }

   }

   /**
    * Returns true once every point of entity 80's track has been passed, or when that entity is
    * absent; returns false while the camera is still moving and when no world is loaded.
    */
   public static boolean advanceTrack() {
      if(world == null) {
         return false;
      } else {
         int[] delta = new int[2];
         if(trackOffset != -1) {
            // While paused the camera keeps its target but the view is still clamped and applied.
            if(!GameCanvas.isPaused()) {
               if(trackStep >= world.getPointCount(trackOffset)) {
                  return true;
               }

               int bits = world.getCellBits(trackOffset, trackStep);
               // A point with bit 2 set makes the camera jump straight to it instead of gliding
               // there.
               if((bits & 2) != 0) {
                  targetX = world.getCellPixelX(trackOffset, trackStep);
                  targetY = world.getCellPixelY(trackOffset, trackStep);
               }

               // Fourteen tile heights per second scaled by the frame time, e.g. tileHeight 16 and
               // a 50 ms frame give 14 * 16 * 50 / 1000 = 11 pixels.
               int speed = 14 * world.tileHeight * GameCanvas.getDelta() / 1000;
               delta[0] = world.getCellPixelX(trackOffset, trackStep) - targetX;
               delta[1] = world.getCellPixelY(trackOffset, trackStep) - targetY;
               // Squared lengths are compared so no square root is needed; within one step the
               // point counts as reached and the next point becomes current.
               if(delta[0] * delta[0] + delta[1] * delta[1] < speed * speed) {
                  if((bits & 1) != 0) {
                     targetX = world.getCellPixelX(trackOffset, trackStep);
                     targetY = world.getCellPixelY(trackOffset, trackStep);
                     // The banner keeps a margin of areaW / 32 on each side, so areaW 240 gives x
                     // 7 and width 226, and sits areaH / 16 below baseY.
                     int bannerX = BattleScreen.areaW >> 5;
                     int bannerW = BattleScreen.areaW - (bannerX << 1);
                     int bannerY = BattleScreen.baseY + (BattleScreen.areaH >> 4);
                     // With portraits loaded the text box reserves a column one pixel wider than
                     // the first portrait.
                     if(GameMenu.portraits != null) {
                        int portraitW = GameMenu.portraits.getWidth(0) + 1;
                        GameCanvas.showTextBox(GameCanvas.getText(bannerTextIds[reachedCount]), bannerX, bannerY, bannerW, 1, portraitW, 0, bannerW - portraitW, 2000);
                        GameCanvas.setBoxPortrait(1, 0, 0);
                     } else {
                        GameCanvas.showMessage(GameCanvas.getText(bannerTextIds[reachedCount]), bannerX, bannerY, bannerW, 2000);
                     }

                     ++reachedCount;
                  }

                  ++trackStep;
               } else {
                  // delta points from the target to the current point, so adding it moves the
                  // target forward; the >> 8 treats the normalized components as fractions of 256.
                  FixedMath.normalize(delta);
                  targetX += delta[0] * speed >> 8;
                  targetY += delta[1] * speed >> 8;
               }
            }
         } else {
            // The first call only picks the track and starts the target at its first point; the
            // view is still applied below and false is returned.
            trackOffset = world.findEntityOffset(80);
            if(trackOffset == -1) {
               return true;
            }

            trackStep = 0;
            reachedCount = 0;
            targetX = world.getCellPixelX(trackOffset, 0);
            targetY = world.getCellPixelY(trackOffset, 0);
         }

         // Both the paused and moving paths fall through to this clamp, so the view origin is
         // rewritten every call.
         viewCenterX = targetX;
         viewCenterY = targetY;
         if(viewCenterX < BattleScreen.centerX) {
            viewCenterX = BattleScreen.centerX;
         }

         if(viewCenterX > world.worldWidth - world.tileWidth - 1 - BattleScreen.centerX) {
            viewCenterX = world.worldWidth - world.tileWidth - 1 - BattleScreen.centerX;
         }

         if(viewCenterY < BattleScreen.centerY) {
            viewCenterY = BattleScreen.centerY;
         }

         if(viewCenterY > world.worldHeight - world.tileHeight - 1 - BattleScreen.centerY) {
            viewCenterY = world.worldHeight - world.tileHeight - 1 - BattleScreen.centerY;
         }

         world.viewX = viewCenterX - BattleScreen.centerX;
         world.viewY = viewCenterY - BattleScreen.centerY;
         return false;
      }
   }

   /**
    * Without a lock, the view is centred on the racer plus an eased look-ahead offset and clamped
    * to the world; snap drops the offset so the view jumps straight to the racer.
    */
   public static void follow(Racer racer, boolean snap) {
      if(world != null) {
         if(locked) {
            world.viewX = savedX;
            world.viewY = savedY;
         } else {
            // The look-ahead reaches a third of the play area at full speed.
            int leadX = BattleScreen.areaW * 33 / 100;
            int leadY = BattleScreen.areaH * 33 / 100;
            // Half-area margins keep the racer in the middle; marginRight is areaW minus
            // marginLeft so odd widths still add up.
            int marginLeft = BattleScreen.areaW * 50 / 100;
            int marginTop = BattleScreen.areaH * 50 / 100;
            int marginRight = BattleScreen.areaW - marginLeft;
            int marginBottom = BattleScreen.areaH - marginTop;
            int centerX = racer.getCenterX();
            int centerY = racer.getCenterY();
            int speed = racer.speed;
            if(!snap) {
               // Speeds above 3000 give no further look-ahead, matching the division by 3000
               // below.
               if(speed > 3000) {
                  speed = 3000;
               }

               // Look ahead in the driving direction, eased towards the new offset.
               int offsetX = racer.heading[0] * speed * leadX;
               int offsetY = racer.heading[1] * speed * leadY;
               // Moves a quarter of the way to the new offset each call; with areaW 240,
               // heading[0] 256 and speed 3000, the wanted offset is 256 * 3000 * 79 / 3000 >> 8 =
               // 79, so smoothX goes from 0 to 19.
               int stepX = (offsetX / 3000 >> 8) - smoothX >> 2;
               int stepY = (offsetY / 3000 >> 8) - smoothY >> 2;
               smoothX += stepX;
               smoothY += stepY;
            } else {
               smoothX = 0;
               smoothY = 0;
            }

            // The racer centre is in world units and is turned into map pixels before the offset
            // is added.
            viewCenterX = centerX / ratioX + smoothX;
            viewCenterY = centerY / ratioY + smoothY;
            if(viewCenterX < marginLeft) {
               viewCenterX = marginLeft;
            }

            if(viewCenterX > world.worldWidth - 1 - marginRight) {
               viewCenterX = world.worldWidth - 1 - marginRight;
            }

            if(viewCenterY < marginTop) {
               viewCenterY = marginTop;
            }

            if(viewCenterY > world.worldHeight - 1 - marginBottom) {
               viewCenterY = world.worldHeight - 1 - marginBottom;
            }

            world.viewX = viewCenterX - marginLeft;
            world.viewY = viewCenterY - marginTop;
         }
      }

   }

   /**
    * The menu's itemsPerPage picks the mode; four items with a pageCount other than 1 or 2 leave
    * minimapMode as it was.
    */
   public static void buildMinimap(GameMenu menu) {
      if(world != null) {
         switch(menu.itemsPerPage) {
         case 2:
            minimapMode = 6;
            break;
         case 3:
            minimapMode = 10;
            break;
         case 4:
            if(menu.pageCount == 1) {
               minimapMode = 10;
            } else if(menu.pageCount == 2) {
               minimapMode = 11;
            }
            break;
         case 5:
            minimapMode = 3;
            break;
         case 6:
            minimapMode = 7;
            break;
         case 8:
            minimapMode = 1;
            break;
         case 9:
            minimapMode = 2;
            break;
         default:
            minimapMode = 0;
         }

         if(minimapMode != 0) {
            // The 38x38 image sits at the bottom right with a margin of one 38th of the area, e.g.
            // areaW 240 gives minimapX 240 - 6 - 38 = 196.
            minimapImage = Image.createImage(38, 38);
            minimapX = BattleScreen.areaW - BattleScreen.areaW / 38 - 38;
            minimapY = BattleScreen.bottomY - BattleScreen.areaH / 38 - 38;
         }

      }
   }

   /**
    * Repaints the minimap image; it is only drawn to screen later by drawMap.
    */
   public static void drawMinimap(Actor player, Walker[] rivals, Walker[] targets) {
      if(world != null) {
         if(minimapImage != null) {
            // Blinks flip every 256 units of GameCanvas.getTime.
            boolean blink = (GameCanvas.getTime() & 256) == 0;
            boolean full;
            // The gauge counts as full at heat 100 or on level type 9.
            if(BattleScreen.heatLevel < 100 && BattleScreen.getLevelType() != 9) {
               full = false;
            } else {
               full = true;
            }

            Graphics g = minimapImage.getGraphics();
            // Clears any translation left on the image graphics so the fills start at its corner.
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setColor(15790320);
            int fillH;
            int fillX;
            int fillY;
            int fillW;
            if(!full) {
               // The heat gauge fills from the bottom: heat 50 gives 19 filled rows below 19
               // background rows.
               fillH = 38 * BattleScreen.heatLevel / 100;
               g.fillRect(0, 0, 38, 38 - fillH);
               if(BattleScreen.gameMode == 1 || BattleScreen.gameMode == 2) {
                  g.setColor(16711680);
               }

               fillX = 0;
               fillY = 38 - fillH;
               fillW = 38;
            } else {
               if(blink && (BattleScreen.gameMode == 1 || BattleScreen.gameMode == 2)) {
                  g.setColor(16711680);
               }

               fillX = 1;
               fillY = 1;
               fillW = 36;
               fillH = 36;
            }

            g.fillRect(fillX, fillY, fillW, fillH);
            g.setColor(0);
            g.drawRect(0, 0, 37, 37);
            // The player's tile is kept in the middle of the 32x32 tile window.
            int playerTileX = player.getCenterX() / ratioX / world.tileWidth;
            int originX = playerTileX - 16;
            int playerX = playerTileX - originX;
            int playerTileY = player.getCenterY() / ratioY / world.tileHeight;
            int originY = playerTileY - 16;
            int playerY = playerTileY - originY;
            world.drawMinimap(g, originX, originY);
            g.setColor(16728160);
            g.fillRect(playerX, playerY, 2, 2);
            if((minimapMode & 1) != 0) {
               int track = findTrack(BattleScreen.getCurrent().viewBottom);
               if(track != -1) {
                  int step;
                  // Finds the first uncollected point; a null collected array leaves step at 0.
                  for(step = 0; player.collected != null && step < player.collected.length && player.collected[step]; ++step) {
                     ;
                  }

                  // Draws nothing once every track point is collected.
                  if(step < pointCount(track)) {
                     int dotX = world.getCellX(track, step) - originX;
                     int dotY = world.getCellY(track, step) - originY;
                     g.setColor(16777024);
                     drawDot(g, dotX, dotY, blink);
                  }
               }
            }

            if((minimapMode & 2) != 0 && full && rivals != null) {
               for(int i = 0; i < rivals.length; ++i) {
                  int color;
                  // Rival dots alternate between two colours every 512 time units.
                  if((GameCanvas.getTime() >> 9 & 1) != 0) {
                     color = 16728160;
                  } else {
                     color = 4227327;
                  }

                  g.setColor(color);
                  drawDot(g, rivals[i].getCenterX() / ratioX / world.tileWidth - originX, rivals[i].getCenterY() / ratioY / world.tileHeight - originY, false);
               }
            }

            if((minimapMode & 4) != 0 && targets != null) {
               g.setColor(4259648);
               int i = 0;

               while(true) {
                  if(i >= targets.length) {
                     break;
                  }

                  if(targets[i].hasTarget()) {
                     drawDot(g, targets[i].getCenterX() / ratioX / world.tileWidth - originX, targets[i].getCenterY() / ratioY / world.tileHeight - originY, false);
                  }

                  ++i;
               }
            }

            if((minimapMode & 8) != 0 && targets.length != 0) {
               int dotX = targets[0].getCenterX() / ratioX / world.tileWidth - originX;
               int dotY = targets[0].getCenterY() / ratioY / world.tileHeight - originY;
               g.setColor(4259648);
               drawDot(g, dotX, dotY, blink);
            }
         }
      }
   }

   // Collects (tile, x, y) triples along the line from the end point towards the start point.
   public static int[] lineTiles(int fromX, int fromY, int toX, int toY) {
      // Both ends are converted to map pixels; each triple holds the tile index and the sampled x
      // and y.
      int startX = fromX / ratioX;
      int startY = fromY / ratioY;
      int sampleX = toX / ratioX;
      int dx = startX - sampleX;
      int sampleY = toY / ratioY;
      int absDx = FixedMath.abs(dx);
      int dy = startY - sampleY;
      int absDy = FixedMath.abs(dy);
      int[] result;
      // Ends closer than half a tile on both axes give a single sample at the start point.
      if(absDx < world.tileWidth / 2 && absDy < world.tileHeight / 2) {
         result = new int[3];
         int tile;
         if(!world.blockMode) {
            tile = world.getTileIndexAt(startX, startY);
         } else {
            tile = world.getBlockTileAt(startX, startY);
         }

         result[0] = tile;
         result[1] = startX;
         result[2] = startY;
      } else if(absDx < absDy) {
         // Samples one tile apart along the longer axis; absDy > absDx here so dy is never zero,
         // and absDy 40 with tileHeight 16 gives 40 / 16 + 2 = 4 samples, 12 ints.
         int steps = absDy / world.tileHeight + 2;
         result = new int[steps * 3];

         for(int i = 0; i < steps; ++i) {
            if(!world.blockMode) {
               result[i * 3] = world.getTileIndexAt(sampleX, sampleY);
               result[i * 3 + 1] = sampleX;
            } else {
               result[i * 3] = world.getBlockTileAt(sampleX, sampleY);
               result[i * 3 + 1] = sampleX;
            }

            result[i * 3 + 2] = sampleY;
            sampleY += world.tileHeight;
            sampleX += dx * world.tileHeight / dy;
         }
      } else {
         // Same stepping with the axes swapped, the minor coordinate moving by dy / dx of a tile
         // per step.
         int steps = absDx / world.tileWidth + 2;
         result = new int[steps * 3];

         for(int i = 0; i < steps; ++i) {
            if(world.blockMode) {
               result[i * 3] = world.getBlockTileAt(sampleX, sampleY);
               result[i * 3 + 1] = sampleX;
            } else {
               result[i * 3] = world.getTileIndexAt(sampleX, sampleY);
               result[i * 3 + 1] = sampleX;
            }

            result[i * 3 + 2] = sampleY;
            sampleX += world.tileWidth;
            sampleY += dy * world.tileWidth / dx;
         }
      }

      return result;
   }

   // Returns the number of entries read, or -1 on a read error; the stream is always closed.
   public int load(DataInputStream in) {
      try {
         int i = 0;
         // Header: a string and three ints, of which only the second int is kept as the version.
         in.readUTF();
         in.readInt();
         this.version = in.readInt();
         in.readInt();
         int size = in.readInt();
         // Arrays are reused when the new size fits the previous count, so entries past count can
         // keep older data.
         if(size > this.count || this.keys == null) {
            this.keys = new int[size];
            this.names = new String[size];
            this.scores = new int[size];
            this.values = new String[size];
         }

         // count is set before reading, so a read failure part way leaves count at the new size
         // while -1 is returned.
         for(this.count = size; i < this.count; ++i) {
            this.keys[i] = in.readInt();
            this.names[i] = in.readUTF();
            this.scores[i] = in.readInt();
            this.values[i] = in.readUTF();
         }

         return this.count;
      } catch (IOException e) {
         ;
      } finally {
         try {
            in.close();
         } catch (IOException e) {
            ;
         }

      }

      return -1;
   }

   // Points outside the window are drawn as a marker on its edge when requested.
   private static void drawDot(Graphics g, int x, int y, boolean showEdge) {
      // Tile offsets 0..31 are inside the window and drawn as a 2x2 dot.
      if(x >= 0 && y >= 0 && x <= 31 && y <= 31) {
         g.fillRect(x, y, 2, 2);
      } else if(showEdge) {
         // An outside point is pushed 24 pixels out from the window centre along its direction,
         // then clamped into the window and drawn as a small circle.
         int[] dir = new int[]{x - 16, y - 16};
         FixedMath.normalize(dir);
         FixedMath.scale(dir, 24);
         x = (dir[0] >> 8) + 16;
         y = (dir[1] >> 8) + 16;
         x = FixedMath.clamp(x, 0, 31);
         y = FixedMath.clamp(y, 0, 31);
         g.fillArc(x - 2, y - 2, 5, 5, 0, 360);
      }

   }

   public static void loadMap(int mapId, int layerMask) {
      // Bit 7 selects an iso map; the low four bits are a 1-based index into the matching name
      // array.
      if((mapId & 128) != 0) {
         int index = ((mapId & 15) - 1) * 2;
         world.load(isoMapNames[index], isoMapNames[index], "iso_spr", layerMask);
         scaleX = 32768;
         scaleY = 32768;
      } else {
         int index = (mapId & 15) - 1;
         world.load(interiorMapNames[index * 3], "Int", "int_spr", layerMask);
         scaleY = scaleX = 65536;
      }

      smoothY = smoothX = 0;
      // E.g. an iso map with 32-pixel tiles gives ratioX = 32768 / 32 = 1024 world units per
      // pixel.
      ratioX = scaleX / world.tileWidth;
      ratioY = scaleY / world.tileHeight;
   }

   public static void drawMap(Graphics g, boolean withMinimap) {
      if(world != null) {
         world.drawOverlay(g);
         // The minimap is drawn over the overlay at the position chosen by buildMinimap.
         if(withMinimap && minimapImage != null) {
            g.drawImage(minimapImage, minimapX, minimapY, 0);
         }

      }
   }

   public static void paintWorld(Graphics g) {
      if(world != null) {
         world.drawTiles(g);
      }

   }

   /**
    * Returns the entity's entry, or -1 when no world is loaded or the entity is absent.
    */
   public static int findTrack(int entityId) {
      return world != null?world.findEntityOffset(entityId):-1;
   }

   public static int pointCount(int entry) {
      return world != null && entry != -1?world.getPointCount(entry):0;
   }

   public static void refresh() {
      if(world != null) {
         world.updateView(true, false);
      }

   }

   /**
    * The radius widens the test so partly shown objects count; the visible band starts at baseY,
    * not at 0.
    */
   public static boolean isVisible(int x, int y, int radius) {
      x = toViewX(x);
      y = toViewY(y);
      return x + radius >= 0 && x - radius < GameCanvas.screenWidth && y + radius >= BattleScreen.baseY && y - radius < GameCanvas.screenHeight;
   }

   public static int[] toViewPoint(int x, int y) {
      return new int[]{toViewX(x), toViewY(y)};
   }

   public static int tileToScreenY(int entry, int step) {
      return toViewY(pathPointY(entry, step));
   }

   public static int tileToScreenX(int entry, int step) {
      return toViewX(pathPointX(entry, step));
   }

   public static void reset() {
      world = null;
      minimapImage = null;
   }

   /**
    * Makes the next advanceTrack call start the track again from its first point.
    */
   public static void resetTrack() {
      trackOffset = -1;
      trackStep = 0;
      reachedCount = 0;
      targetX = 0;
      targetY = 0;
   }

   public static TileMap getWorld() {
      return world;
   }

   /**
    * Replaces the shared world with a new empty TileMap.
    */
   public MiniMap() {
      world = new TileMap();
   }

   public MiniMap(String label) {
      this.label = label;
      // A count of 100 with null arrays means the first load always allocates.
      this.count = 100;
   }

   public MiniMap(boolean unused) {}

}
