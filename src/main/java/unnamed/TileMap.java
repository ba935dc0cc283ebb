/*
 * Loads a tile map level from several resource streams and then serves it while the game runs:
 * tile and attribute lookups by world pixel, drawing of the visible tiles and map objects,
 * point-in-zone tests, entity paths and a short trail of recorded racer positions. load must run
 * first. It fills the tile grid, the block tables, the entity and zone arrays, the type table and
 * the per-column object records in objectFlags, and then resets the 64 sprite slots. updateView
 * culls sprites that left the view margin and spawns objects from cells near the view into sorted
 * slots, routing their events through dispatchEvent to the current battle. drawTiles paints
 * layer-0 sprites right after the tiles and drawOverlay paints layer-2 sprites, both walking the
 * list that allocSprite keeps ordered.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    /**
     * Squared step length above which recordHistory stores a new trail point even without a turn;
     * MIN_SQUARED_DIST below is the step that every stored point after the first must exceed.
     */
    public static final int MAX_SQUARED_DIST = FixedMath.square(524288);
    public static final int MIN_SQUARED_DIST = FixedMath.square(196608);
    /**
     * Static and overwritten at the end of each load from the tile width, so the last loaded map
     * sets them: with 16-pixel tiles the goal radius is 96 and the other two are 48.
     */
    public static int goalRadius;
    public static int checkpointRadius;
    public static int waypointRadius;
    /**
     * Bitmask from load that filters entities in findEntityOffset, zones in findZoneAt and object
     * types in refreshSpriteFlags: an item counts only when its own mask shares a bit with it.
     */
    private int passMask;
    private short mapWidth;
    private short mapHeight;
    private short blockCount;
    private short mapFlags;
    /**
     * Tiles per block along each axis, forced to 1 when the map is not in block mode; the masks
     * and shift derived from them only split indices correctly for power-of-two sizes.
     */
    private short blockCols;
    private short blockRows;
    /**
     * Shift that divides a tile column by blockCols; the block lookups apply it to rows as well.
     */
    private short blockShiftX;
    private short blockMaskX;
    private short blockMaskY;
    private int[] palette;
    /**
     * Number of object columns whose two-byte offsets open objectFlags.
     */
    private short cellColumnCount;
    private short cellTilesX;
    private short cellTilesY;
    /**
     * log2 of cellTilesX; updateView shifts both a cell column and a cell row by it to get the
     * cell's first tile.
     */
    private short cellTileShift;
    /**
     * Start of each block's tile bytes in tileIndices; the blocks follow the mapWidth by mapHeight
     * grid.
     */
    private int[] blockOffsets;
    private byte[] tileIndices;
    /**
     * Index in entityData of each entity record: a mask short, a short with the id in the high
     * byte and the point count in the low byte, then one x,y short pair per point.
     */
    private short[] entityOffsets;
    private short[] entityData;
    /**
     * Start of each zone record in zoneData: five header shorts (edge count with mask in the high
     * byte, then min x, min y, max x, max y in tiles) followed by five shorts per edge.
     */
    private short[] zoneOffsets;
    /**
     * Per-column object records from the .trg stream, null when that stream has none; every object
     * method checks for null first. Each object has a state byte in which bit 0 means spawned or
     * handled, bit 1 is set by markObject and bit 2 means filtered out by passMask; any of the
     * three blocks spawning.
     */
    private byte[] objectFlags;
    private byte[] tileAttributes;
    private short typeCount;
    private short animNameCount;
    /**
     * Cursor for startCursor and nextCursor; freeHead heads the free slots chained through
     * nextSlot, and headIndex heads the active list, -1 when it is empty.
     */
    private int currentIndex;
    private int freeHead;
    private int headIndex;
    /**
     * Cell column and row where the last updateView scan started; load sets both to -1 so the
     * first view-limited scan always runs.
     */
    private int cacheStartX;
    private int cacheStartY;
    private int historyCapacity;
    private int historyCount;
    private int lastHeading;
    /**
     * Recorded racer centres as x,y pairs, oldest first, room for historyCapacity points.
     */
    private int[] history;
    /**
     * 1 when the last recordHistory call dropped the oldest point, otherwise 0; applyHistoryScroll
     * moves a walker's index back by it.
     */
    public int scrollOffset;
    /**
     * Up to 20 queued events of four ints each: x, y, object state-byte index, and a value that
     * stays 0 unless handleSpawnEvents changes it.
     */
    public int[] pendingBuffer;
    public int pendingCount;
    public int collectedCount;
    /**
     * Up to five points stored as pairs in minimap units by dispatchEvent and drawn by
     * drawCollected.
     */
    public int[] collectedPoints;
    public int tileWidth;
    public int tileHeight;
    public int worldWidth;
    public int worldHeight;
    public int viewX;
    public int viewY;
    public short entityCount;
    public short zoneCount;
    public boolean blockMode;
    /**
     * 255 turns signed tile bytes into indices 0 to 255 for attribute lookups.
     */
    public int tileIndexMask;
    /**
     * Read in load: each stored byte multiplied by 4, or null when the stored count is zero.
     */
    public short[] tilePlanes;
    public short[] zoneData;
    /**
     * Nine bytes per object type: +1 pass mask, +2 interaction reach, +3 initial state bits with
     * bit 6 marking a triggerable type, +4 draw flags (bit 0 alignment, bit 1 layer), +5 and +6
     * still frames for idle and triggered, +7 and +8 animation name indices for idle and
     * triggered; -1 in the last four means none.
     */
    public byte[] typeTable;
    public String[] animNames;
    public SpriteSheet animator;
    /**
     * Links for the 64 sprite slots: active slots form a doubly linked list sorted by y then x,
     * and free slots form a singly linked list through nextSlot; -1 ends either list.
     */
    public byte[] nextSlot = new byte[64];
    public byte[] prevSlot = new byte[64];
    public short[] spriteTypeOffsets = new short[64];
    public short[] spriteX = new short[64];
    public short[] spriteY = new short[64];
    /**
     * Index of the object's state byte in objectFlags, so culling can clear its bit 0.
     */
    public short[] spriteFlagIndices = new short[64];
    /**
     * State bits per slot: 4 returns to the idle animation when the current one ends, 8 makes a
     * trigger one-shot, 16 allows interaction, 64 means triggered.
     */
    public byte[] spriteState = new byte[64];
    public AnimationPlayer[] spriteAnims = new AnimationPlayer[64];
    public boolean historyEnabled = true;
    /**
     * After load this is a vertical strip with one tile per row, tile n starting at y = n *
     * tileHeight.
     */
    private Image tileImage;

    /**
     * Resets the clip to the whole screen first, so a clip set by earlier drawing does not cut off
     * the layer-2 sprites.
     */
    public final void drawOverlay(Graphics g) {
        GameCanvas.setClip(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        this.drawSprites(g, 2);
    }

    /**
     * Sizes the buffers: 10 trail points as 20 ints, 20 pending events as 80 ints and 5 collected
     * points as 10 ints.
     */
    public TileMap() {
        this.historyCapacity = 10;
        this.history = new int[this.historyCapacity * 2];
        this.pendingBuffer = new int[80];
        this.collectedPoints = new int[10];
    }

    /**
     * Also zeroes scrollOffset, so a later applyHistoryScroll does not shift a walker for a point
     * dropped before the reset.
     */
    public final void clearHistory() {
        this.historyCount = 0;
        this.scrollOffset = 0;
    }

    public final int getHistoryY(int index) {
        return this.history[(index << 1) + 1];
    }

    public final int getHistoryX(int index) {
        return this.history[index << 1];
    }

    /**
     * Joins the top two bits of the x short and of the y short of a point into a 4-bit value, with
     * the x bits low. Example: shorts 0x8005 and 0x4003 give 2 | 4 = 6, while the low 14 bits give
     * x 5 and y 3. base is an entity offset from findEntityOffset.
     */
    public final int getCellBits(int base, int index) {
        int pos = base + (index << 1) + 2;
        return (this.entityData[pos] & '\uc000') >> 14 | (this.entityData[pos + 1] & '\uc000') >> 12;
    }

    public final int getCellX(int base, int index) {
        return this.entityData[base + (index << 1) + 2] & '\u3fff';
    }

    public final int getCellY(int base, int index) {
        return this.entityData[base + (index << 1) + 3] & '\u3fff';
    }

    /**
     * Returns the centre of the tile in pixels: y 3 with 16-pixel tiles gives 3 * 16 + 8 = 56.
     */
    public final int getCellPixelY(int base, int index) {
        return (this.entityData[base + (index << 1) + 3] & '\u3fff') * this.tileHeight + (this.tileHeight >> 1);
    }

    public final int getCellPixelX(int base, int index) {
        return (this.entityData[base + (index << 1) + 2] & '\u3fff') * this.tileWidth + (this.tileWidth >> 1);
    }

    /**
     * startCursor and nextCursor walk the active sprite list from head to tail; once the end is
     * reached nextCursor keeps returning -1.
     */
    public final int startCursor() {
        this.currentIndex = this.headIndex;
        return this.currentIndex;
    }

    public final int nextCursor() {
        if (this.currentIndex != -1) {
            this.currentIndex = this.nextSlot[this.currentIndex];
        }

        return this.currentIndex;
    }

    /**
     * Runs only in race state 5 and when the battle has a first traffic car; that car's draw
     * routine paints a marker at each collected point after converting it from minimap units to
     * view coordinates.
     */
    public final void drawCollected(Graphics g) {
        if (BattleScreen.raceState == 5 && GameCanvas.currentBattle.trafficCars != null && GameCanvas.currentBattle.trafficCars[0] != null) {
            for (int i = 0; i < this.collectedCount; ++i) {
                int screenX = MiniMap.toViewX(this.collectedPoints[(i << 1) + 0]);
                int screenY = MiniMap.toViewY(this.collectedPoints[(i << 1) + 1]);
                GameCanvas.currentBattle.trafficCars[0].draw(g, screenX, screenY);
            }
        }

    }

    /**
     * Clearing bit 0 lets updateView spawn the object again on its next scan, while setting bit 1
     * keeps it from spawning, because spawning needs the low three bits clear; refreshSpriteFlags
     * clears both bits.
     */
    public final void markObject(int index, boolean triggered) {
        if (this.objectFlags != null) {
            this.objectFlags[index] &= ~1;
            if (triggered) {
                this.objectFlags[index] |= 2;
            }
        }
    }

    /**
     * Uses the same margin as the culling in updateView, two cells past each screen edge, so a
     * point reported far lies where a sprite would be culled. With no object data it always
     * returns false.
     */
    public final boolean isFarFromView(int x, int y) {
        if (this.objectFlags != null) {
            int marginX = this.tileWidth * this.cellTilesX << 1;
            int marginY = this.tileHeight * this.cellTilesY << 1;
            int dx = x - this.viewX;
            int dy = y - this.viewY;
            if (dx < -marginX || dx > marginX + GameCanvas.screenWidth || dy < -marginY || dy > marginY + GameCanvas.screenHeight) {
                return true;
            }
        }
        return false;
    }

    public final boolean isWithinHistory(int index) {
        return index < this.historyCount;
    }

    /**
     * A negative tile number, such as the -1 that getTileIndexAt returns off the map, gives
     * attribute 0.
     */
    public final int getTileAttribute(int tile) {
        return tile >= 0 ? this.tileAttributes[tile & this.tileIndexMask] : 0;
    }

    /**
     * -2 selects the recorded trail instead of an entity, matching findEntityOffset and the walker
     * routes.
     */
    public final int getPointCount(int offset) {
        return offset != -2 ? this.entityData[offset + 1] & 255 : this.historyCount;
    }

    /**
     * Returns the first entity whose mask short shares a bit with passMask and whose id byte
     * equals id, as an offset for the getCell methods; -1 when none matches, while -2 passes
     * through to mean the trail.
     */
    public final int findEntityOffset(int id) {
        if (id != -2) {
            for (int i = 0; i < this.entityCount; ++i) {
                short offset = this.entityOffsets[i];
                if ((this.entityData[offset] & this.passMask) != 0 && (this.entityData[offset + 1] >> 8 & 255) == id) {
                    return offset;
                }
            }

            return -1;
        } else {
            return -2;
        }
    }

    /**
     * Resets the low four state bits of every object and sets bit 2 on objects whose type mask
     * misses passMask, so the next updateView spawns only allowed objects. A column record holds a
     * two-byte object count, then entries: a negative byte marks a row, and an object byte is
     * followed by a state byte, a type byte and, when the object byte has bit 3 set, three more
     * bytes.
     */
    public final void refreshSpriteFlags() {
        if (this.objectFlags != null) {
            for (int column = 0; column < this.cellColumnCount; ++column) {
                // A zero offset means the column has no objects.
                int offset = (this.objectFlags[column << 1] & 255) << 8 | this.objectFlags[(column << 1) + 1] & 255;
                if (offset > 0) {
                    int pos = offset + 2;
                    int remaining = (short) ((this.objectFlags[offset] & 255) << 8) | this.objectFlags[offset + 1] & 255;
                    // Row markers (negative bytes) are skipped without counting as an object
                    while (remaining > 0) {
                        byte entry = this.objectFlags[pos];
                        ++pos;
                        if (entry >= 0) {
                            if ((entry & 8) != 0) {
                                this.objectFlags[pos] &= ~0xf;
                                // Nine bytes per type, so +1 reaches the type's mask byte.
                                int typeMaskPos = (this.objectFlags[pos + 1] & 255) * 9 + 1;
                                if ((this.typeTable[typeMaskPos] & this.passMask) == 0) {
                                    this.objectFlags[pos] |= 4;
                                }

                                pos += 5;
                            } else {
                                this.objectFlags[pos] &= ~0xf;
                                int typeMaskPos = (this.objectFlags[pos + 1] & 255) * 9 + 1;
                                if ((this.typeTable[typeMaskPos] & this.passMask) == 0) {
                                    this.objectFlags[pos] |= 4;
                                }

                                pos += 2;
                            }
                            --remaining;
                        }
                    }
                }
            }

        }
    }

    /**
     * Reads five stages in order: tileset data, map, tile image with mirrored tiles, triggers,
     * then the sprite set. Each stage catches every Throwable, so a missing or short stream leaves
     * that stage's fields at their earlier or partly filled values and the later stages still run.
     * The tileset goes first because tile size and count feed the world size and the composite
     * image.
     */
    public final void load(String mapName, String tileSetName, String spriteSetName, int mask) {
        this.passMask = mask;
        this.tileIndexMask = 255;
        short tileCount = 0;

        try {
            DataInputStream in = GameCanvas.openStream(new StringBuffer().append(tileSetName).append(".dat").toString());
            try {
                this.tileWidth = in.readByte();
                this.tileHeight = in.readByte();
                tileCount = in.readShort();
                this.tileAttributes = new byte[tileCount];

                for (int i = 0; i < tileCount; ++i) {
                    this.tileAttributes[i] = in.readByte();
                }

                // Optional table after the attributes; each byte is stored multiplied by 4.
                short shiftCount = in.readShort();
                this.tilePlanes = null;
                if (shiftCount > 0) {
                    this.tilePlanes = new short[shiftCount];

                    for (int i = 0; i < shiftCount; ++i) {
                        this.tilePlanes[i] = (short) (in.readByte() << 2);
                    }
                }
            } finally {
                in.close();
            }
        } catch (Throwable e) {
        }

        System.gc();

        try {
            DataInputStream in = GameCanvas.openStream(new StringBuffer().append(mapName).append(".map").toString());
            try {
                this.mapWidth = in.readShort();
                this.mapHeight = in.readShort();
                this.entityCount = in.readShort();
                this.zoneCount = in.readShort();
                this.blockCount = (short) (in.readByte() & 255);
                this.mapFlags = (short) (in.readByte() & 255);
                this.blockCols = (short) (in.readByte() & 255);
                this.blockRows = (short) (in.readByte() & 255);
                this.blockMode = (this.mapFlags & 1) != 0;
                // Without block mode each block is a single tile, so the grid bytes are tile
                // numbers and each block table holds one byte.
                if (!this.blockMode) {
                    this.blockCols = 1;
                    this.blockRows = 1;
                }

                this.blockMaskX = (short) (this.blockCols - 1);
                this.blockMaskY = (short) (this.blockRows - 1);
                this.blockShiftX = (short) FixedMath.log2(this.blockCols);
                this.cellTilesX = (short) (in.readByte() & 255);
                this.cellTilesY = (short) (in.readByte() & 255);
                // Example: mapWidth 20, blockCols 4 and cellTilesX 8 give 10 object columns.
                this.cellColumnCount = (short) (this.mapWidth * this.blockCols / this.cellTilesX);
                this.cellTileShift = (short) FixedMath.log2(this.cellTilesX);
                // One header byte is read and skipped.
                in.readByte();
                int paletteCount = in.readByte() & 255;
                this.palette = new int[paletteCount];

                for (int i = 0; i < paletteCount; ++i) {
                    // Three bytes per palette entry, packed as red, green, blue from high to low.
                    int colour = ((in.readByte() & 255) << 16) + ((in.readByte() & 255) << 8)
                            + (in.readByte() & 255);
                    this.palette[i] = colour;
                }

                this.worldWidth = this.mapWidth * this.blockCols * this.tileWidth;
                this.worldHeight = this.mapHeight * this.blockRows * this.tileHeight;
                this.blockOffsets = new int[this.blockCount];
                int tileTotal = this.mapWidth * this.mapHeight;

                // Example: a 10 by 8 grid with three 4 by 4 blocks puts the blocks at 80, 96 and
                // 112, for 128 bytes in all.
                for (int block = 0; block < this.blockCount; ++block) {
                    this.blockOffsets[block] = tileTotal;
                    tileTotal += this.blockCols * this.blockRows;
                }

                this.tileIndices = new byte[tileTotal];

                for (int i = 0; i < tileTotal; ++i) {
                    this.tileIndices[i] = in.readByte();
                }

                short entityDataLength = in.readShort();
                this.entityOffsets = new short[this.entityCount];
                this.entityData = new short[entityDataLength];

                for (int i = 0; i < entityDataLength; ++i) {
                    this.entityData[i] = in.readShort();
                }

                short entityOffset = 0;

                // Entity records vary in length: 2 header shorts plus 2 per point, so an entity
                // with 3 points spans 8 shorts.
                for (int i = 0; i < this.entityCount; ++i) {
                    this.entityOffsets[i] = entityOffset;
                    entityOffset += ((this.entityData[entityOffset + 1] & 255) << 1) + 2;
                }

                short zoneDataLength = in.readShort();
                this.zoneOffsets = new short[this.zoneCount];
                this.zoneData = new short[zoneDataLength];

                for (int i = 0; i < zoneDataLength; ++i) {
                    this.zoneData[i] = in.readShort();
                }

                short zoneOffset = 0;

                // Each zone spans 5 header shorts plus 5 per edge, so a 4-edge zone spans 25.
                for (int i = 0; i < this.zoneCount; ++i) {
                    this.zoneOffsets[i] = zoneOffset;
                    zoneOffset = (short) ((short) (zoneOffset + 5) + (this.zoneData[zoneOffset] & 255) * 5);
                }
            } finally {
                in.close();
            }
        } catch (Throwable e) {
        }

        System.gc();

        try {
            String imageName = new StringBuffer().append(tileSetName).append(".png").toString();
            // Mutable image of tileCount tiles stacked vertically; the loaded strip is drawn at
            // its top and mirrored tiles are written at the rows the .tff stream names.
            Image image = Image.createImage(this.tileWidth, tileCount * this.tileHeight);
            Graphics g = image.getGraphics();
            this.tileImage = GameCanvas.loadImage(imageName);
            g.drawImage(this.tileImage, 0, 0, 0);
            DataInputStream in = GameCanvas.openStream(new StringBuffer().append(tileSetName).append(".tff").toString());
            try {
                if (in != null) {
                    short headerLength = in.readShort();
                    if (headerLength > 2) {
                        // headerLength counts the starting-row short plus two bytes per mirrored
                        // tile, so a length of 8 gives 3 tiles.
                        int mirrorCount = (headerLength >> 1) - 1;
                        int row = in.readShort();
                        byte[] sourceTiles = new byte[mirrorCount];

                        for (int i = 0; i < mirrorCount; ++i) {
                            in.readByte();
                            sourceTiles[i] = in.readByte();
                        }

                        // Each listed tile row gets a horizontally mirrored copy of its source tile
                        for (int i = 0; i < mirrorCount; ++i) {
                            int sourceTile = sourceTiles[i] & 255;

                            // Copies one pixel column at a time: clipped to column x of the target
                            // row, the source is shifted so its column tileWidth - 1 - x lands
                            // there, and with 16-pixel tiles column 0 receives source column 15.
                            // The vertical shift lines up the source tile with the target row.
                            for (int x = 0; x < this.tileWidth; ++x) {
                                GameCanvas.setClip(g, x, row * this.tileHeight, 1, this.tileHeight);
                                g.drawImage(this.tileImage, x - this.tileWidth + 1 + x, row * this.tileHeight - sourceTile * this.tileHeight, 0);
                            }

                            ++row;
                        }
                    }
                }

                // The composite replaces the loaded strip for all tile drawing.
                this.tileImage = image;
            } finally {
                in.close();
            }
        } catch (Throwable e) {
        }

        System.gc();

        try {
            this.viewX = 0;
            this.viewY = 0;
            DataInputStream in = GameCanvas.openStream(new StringBuffer().append(mapName).append(".trg").toString());
            try {
                // Nine bytes per type, as laid out in typeTable.
                this.typeCount = in.readShort();
                this.typeTable = new byte[this.typeCount * 9];

                for (int i = 0; i < this.typeCount * 9; ++i) {
                    this.typeTable[i] = in.readByte();
                }

                this.animNameCount = in.readShort();
                this.animNames = new String[this.animNameCount];

                for (int i = 0; i < this.animNameCount; ++i) {
                    this.animNames[i] = in.readUTF();
                }

                // A zero length leaves objectFlags null, which turns off object spawning, culling
                // and sprite drawing.
                short flagsLength = in.readShort();
                if (flagsLength > 0) {
                    this.objectFlags = new byte[flagsLength];

                    for (int i = 0; i < flagsLength; ++i) {
                        this.objectFlags[i] = in.readByte();
                    }
                } else {
                    this.objectFlags = null;
                }
            } finally {
                in.close();
            }
        } catch (Throwable e) {
        }

        System.gc();

        try {
            this.animator = new SpriteSheet();
            // With animation names the full animation set is loaded; otherwise only still frames
            // come from the image and its header.
            if (this.animNameCount > 0) {
                this.animator.load(new StringBuffer().append(spriteSetName).append(".ani").toString(), new StringBuffer().append(spriteSetName).append(".png").toString(), new StringBuffer().append(spriteSetName).append(".dat").toString());
            } else {
                Image image = GameCanvas.loadImage(new StringBuffer().append(spriteSetName).append(".png").toString());
                String headerName = new StringBuffer().append(spriteSetName).append(".dat").toString();
                this.animator.image = image;
                this.animator.loadHeader(headerName);
                this.animator.shiftOffsets(0, 0);
            }

            // Must follow the .trg stage, which fills typeTable and objectFlags.
            this.refreshSpriteFlags();

            // Chains every slot into the free list 63, 62, down to 0, whose link is -1, and
            // empties the active list.
            for (int i = 0; i < 64; ++i) {
                this.spriteTypeOffsets[i] = 0;
                this.nextSlot[i] = (byte) (i - 1);
                this.spriteAnims[i] = null;
            }

            this.freeHead = 63;
            this.headIndex = -1;
            this.cacheStartX = -1;
            this.cacheStartY = -1;
            this.currentIndex = -1;
        } catch (Throwable e) {
            this.animator = null;
        }

        goalRadius = this.tileWidth * 6;
        checkpointRadius = this.tileWidth * 3;
        waypointRadius = this.tileWidth * 3;
    }

    /**
     * Scans from the newest point backwards and stops at the first point farther away than the one
     * scanned before it, so it returns the nearest point of the latest approach rather than the
     * overall nearest; -1 when the trail is empty. Example: squared distances 1, 16, 4, 9 at
     * indices 0 to 3 give index 2, although index 0 is closer.
     */
    public final int findNearestHistory(Racer racer) {
        int bestDist = FixedMath.square(FixedMath.square(655360));
        int bestIndex = -1;

        for (int i = this.historyCount - 1; i >= 0; --i) {
            int historyX = this.history[i << 1];
            int dist = FixedMath.lengthSquared(historyX - racer.getCenterX(), this.history[(i << 1) + 1] - racer.getCenterY());
            // Ties keep the scan going, so among equal distances the older point wins.
            if (bestDist < dist) {
                break;
            }

            bestIndex = i;
            bestDist = dist;
        }

        return bestIndex;
    }

    /**
     * Stores the racer's centre when the trail is empty, or when the heading moved by more than 14
     * or the step from the last point exceeds MAX_SQUARED_DIST, provided the step also exceeds
     * MIN_SQUARED_DIST. When the trail is full the oldest pair is dropped, the rest move down one
     * pair and scrollOffset becomes 1.
     */
    public final void recordHistory(Racer racer) {
        boolean empty = false;
        int heading = Walker.angleToPoint(racer.getCenterX(), racer.getCenterY(), racer.getCenterX(), racer.getCenterY() + 65536, racer.heading[0], racer.heading[1]);
        int last = this.historyCount - 1;
        // With no points, index 0 is read only to compute a distance that does not matter, since
        // the empty flag forces a store.
        if (last == -1) {
            last = 0;
            empty = true;
        }

        int dist = FixedMath.lengthSquared(racer.getCenterX() - this.history[last << 1], racer.getCenterY() - this.history[(last << 1) + 1]);
        // Cleared on every call, so scrollOffset reports only this call's shift.
        this.scrollOffset = 0;
        if (empty || (Math.abs(this.lastHeading - heading) > 14 || dist > MAX_SQUARED_DIST) && dist > MIN_SQUARED_DIST) {
            // Updated only when a point is stored, so the turn test compares with the heading at
            // the last stored point.
            this.lastHeading = heading;
            if (this.historyCount != this.historyCapacity) {
                this.history[this.historyCount << 1] = racer.getCenterX();
                this.history[(this.historyCount << 1) + 1] = racer.getCenterY();
                ++this.historyCount;
                return;
            }

            ++this.scrollOffset;

            // Moves pairs 1 to 9 down to 0 to 8, which is 18 ints.
            for (int i = 0; i < (this.historyCapacity << 1) - 2; ++i) {
                this.history[i] = this.history[i + 2];
            }

            this.historyCount = this.historyCapacity - 1;
            this.history[this.historyCount << 1] = racer.getCenterX();
            this.history[(this.historyCount << 1) + 1] = racer.getCenterY();
        }

    }

    /**
     * Keeps a walker's trail index on the same point after recordHistory shifted the trail. An
     * index that drops below 0 is clamped to 0, and if the walker is off screen it restarts on the
     * trail at the last point of the leading run of points that MiniMap.isVisible rejects, so it
     * rejoins just before the visible part.
     */
    public final void applyHistoryScroll(Walker walker) {
        boolean scrolled = false;
        if (this.scrollOffset != 0) {
            walker.waypoint -= this.scrollOffset;
            scrolled = true;
        }

        if (walker.waypoint < 0) {
            walker.waypoint = 0;
            if (!walker.isOnScreen()) {
                int lastHidden = -1;
                int i = 0;

                while (true) {
                    if (i >= this.historyCount) {
                        break;
                    }

                    if (MiniMap.isVisible(this.history[i << 1], this.history[(i << 1) + 1], 15)) {
                        break;
                    }

                    lastHidden = i;
                    ++i;
                }

                // -1 means the oldest point is already visible, so no restart happens.
                if (lastHidden != -1) {
                    walker.startRoute(-2, lastHidden);
                }
            }
        }

        // After a shift the walker is pointed at the trail (-2) again with its adjusted index.
        if (scrolled) {
            if (walker.waypoint == -1) {
                walker.waypoint = 0;
            }

            walker.setWaypoint(-2, walker.waypoint);
        }

    }

    /**
     * Queues an event unless spawnFlags has both bits 2 and 256 set; types 11, 12 and 13 are
     * queued even then. Returns false when muted or when all 20 entries are taken, which for an
     * object without a sprite leaves it unspawned so a later scan retries it.
     */
    private boolean addPendingEvent(int type, int x, int y, int flagIndex) {
        boolean added = false;
        boolean forced = type == 11 || type == 12 || type == 13;
        boolean muted;
        if ((BattleScreen.spawnFlags & 258) == 258) {
            muted = true;
        } else {
            muted = false;
        }

        if (forced || !muted) {
            if (this.pendingCount >= 20) {
                return false;
            }

            // Four ints per entry: with 3 events queued, the next one starts at 12.
            int base = this.pendingCount << 2;
            this.pendingBuffer[base + 0] = x;
            this.pendingBuffer[base + 1] = y;
            this.pendingBuffer[base + 2] = flagIndex;
            this.pendingBuffer[base + 3] = 0;
            ++this.pendingCount;
            added = true;
        }

        return added;
    }

    /**
     * Routes a spawned object's event by race state. In state 5, type 18 records the point scaled
     * by MiniMap for drawCollected, types 9, 10 and 20 to 23 are queued, and every other type is
     * rejected. In other states type 17 recalls the police only in state 11, and every other type
     * is queued. True means the event was taken.
     */
    private boolean dispatchEvent(int type, int x, int y, int flagIndex) {
        boolean queued = type == 9 || type == 10 || type == 20 || type == 21 || type == 22 || type == 23;
        if (BattleScreen.raceState == 5) {
            // A sixth type-18 event falls through and, not being a queued type, returns false.
            if (type == 18 && this.collectedCount < 5) {
                int base = this.collectedCount << 1;
                this.collectedPoints[base + 0] = MiniMap.mulRatioX(x);
                this.collectedPoints[base + 1] = MiniMap.mulRatioY(y);
                ++this.collectedCount;
                return true;
            }

            if (queued) {
                return this.addPendingEvent(type, x, y, flagIndex);
            }
        } else {
            switch (type) {
            case 17:
                if (BattleScreen.raceState == 11) {
                    GameCanvas.currentBattle.recallPolice();
                    return true;
                }

                return false;
            default:
                return this.addPendingEvent(type, x, y, flagIndex);
            }
        }

        return false;
    }

    /**
     * Returns the zoneData offset, not the index, of the first zone in load order that has at
     * least two edges, a mask sharing a bit with passMask, a tile bounding box holding the point,
     * and the point on the inner side of every edge; -1 when none matches. The box test uses tile
     * units from MiniMap's scale, the edge tests coordinates shifted right by 8.
     */
    public final int findZoneAt(int x, int y) {
        int tileX = x / MiniMap.scaleX;
        int tileY = y / MiniMap.scaleY;
        int pointY = y >> 8;
        int pointX = x >> 8;

        for (int zone = 0; zone < this.zoneCount; ++zone) {
            short offset = this.zoneOffsets[zone];
            int edgeCount = this.zoneData[offset] & 255;
            int zoneMask = (this.zoneData[offset] & '\uff00') >> 8;
            // Header shorts +1 to +4 are min x, min y, max x and max y in tiles.
            if (edgeCount >= 2 && (zoneMask & this.passMask) != 0 && tileX <= this.zoneData[offset + 3] && tileY <= this.zoneData[offset + 4] && tileX >= this.zoneData[offset + 1] && tileY >= this.zoneData[offset + 2]) {
                int pos = offset + 5;

                // The point is inside when it lies on the inner side of every edge
                for (int edge = 0; edge < edgeCount; ++edge) {
                    short edgeTileX = this.zoneData[pos];
                    short edgeTileY = this.zoneData[pos + 1];
                    // Packs an offset inside the edge's tile, x in the high byte and y in the low
                    // byte, each multiplied by MiniMap's scale and shifted right by 16.
                    int subPosition = this.zoneData[pos + 2] & '\uffff';
                    int edgeBaseX = MiniMap.mulScaleX(edgeTileX) >> 8;
                    int edgeBaseY = MiniMap.mulScaleY(edgeTileY) >> 8;
                    int edgeX = edgeBaseX + ((subPosition >> 8) * MiniMap.scaleX >> 16);
                    int edgeY = edgeBaseY + ((subPosition & 255) * MiniMap.scaleY >> 16);
                    short normalX = this.zoneData[pos + 3];
                    short normalY = this.zoneData[pos + 4];
                    pos += 5;
                    // A point whose projection on the edge normal exceeds the edge point's own
                    // projection is outside, so the normals point out of the zone.
                    if (normalY * edgeY + normalX * edgeX >> 8 < normalY * pointY + normalX * pointX >> 8) {
                        offset = -1;
                        break;
                    }
                }

                if (offset != -1) {
                    return offset;
                }
            }
        }

        return -1;
    }

    /**
     * Tests a point given in minimap units against the sprite in slot: converts it to world
     * pixels, ignores the sprite unless state bit 16 is set, and reports contact when the squared
     * distance is strictly below the square of type reach plus radius. The first contact with a
     * triggerable type switches it to its triggered animation and sets bit 64; later contacts
     * still return true without restarting it.
     */
    public final boolean tryInteract(int slot, int x, int y, int radius) {
        if (this.objectFlags != null && slot != -1) {
            int pixelX = MiniMap.toViewX(x) + this.viewX;
            int pixelY = MiniMap.toViewY(y) + this.viewY - BattleScreen.hudHeight;
            byte state = this.spriteState[slot];
            if ((state & 16) != 0) {
                short entry = this.spriteTypeOffsets[slot];
                short objectX = this.spriteX[slot];
                short objectY = this.spriteY[slot];
                // Example: reach 10 and radius 6 give 256, so dx 9 and dy 12 (squared distance
                // 225) count as contact.
                int reach = this.typeTable[entry + 2] + radius;
                int dx = objectX - pixelX;
                int dy = objectY - pixelY;
                if (reach * reach - (dx * dx + dy * dy) > 0) {
                    if ((this.typeTable[entry + 3] & 64) != 0 && (this.spriteState[slot] & 64) == 0) {
                        byte anim = this.typeTable[entry + 8];
                        if (anim != -1) {
                            if (this.spriteAnims[slot] == null) {
                                this.spriteAnims[slot] = new AnimationPlayer(this.animator);
                            }

                            this.spriteAnims[slot].setPosition(objectX, objectY);
                            this.spriteAnims[slot].setAnimation(this.animNames[anim]);
                        } else {
                            this.spriteAnims[slot] = null;
                        }

                        this.spriteState[slot] |= 64;
                        // Bit 8 makes the trigger one-shot: clearing bits 16 and 32 ends
                        // interaction, since this method needs bit 16.
                        if ((state & 8) != 0) {
                            this.spriteState[slot] &= ~0x30;
                        }
                    }

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Takes the head of the free list, fills the slot from the object's position and type entry,
     * starts the idle animation if the type has one, and links the slot into the active list
     * sorted by y, then x. Returns false when there is no object data or all 64 slots are in use,
     * and the caller then leaves the object's state byte unchanged.
     */
    private boolean allocSprite(int x, int y, int entry, int flagIndex, int flags) {
        if (this.objectFlags != null) {
            int slot = this.freeHead;
            if (slot >= 0 && slot < 64) {
                this.freeHead = this.nextSlot[slot];
                this.spriteX[slot] = (short) x;
                this.spriteY[slot] = (short) y;
                this.spriteFlagIndices[slot] = (short) flagIndex;
                this.spriteTypeOffsets[slot] = (short) entry;
                int state = this.typeTable[entry + 3] & 63;
                byte anim = this.typeTable[entry + 7];
                if (anim != -1) {
                    this.spriteAnims[slot] = new AnimationPlayer(this.animator);
                    this.spriteAnims[slot].setPosition(x, y);
                    this.spriteAnims[slot].setAnimation(this.animNames[anim]);
                } else {
                    this.spriteAnims[slot] = null;
                }

                // Bit 3 of the object's state byte makes the sprite start already triggered.
                if ((flags & 8) != 0) {
                    state |= 64;
                }

                this.spriteState[slot] = (byte) state;
                byte[] links;
                if (this.headIndex != -1) {
                    // Keep the list sorted by y, then by x
                    boolean searching = true;
                    int cursor = this.headIndex;
                    int current = -1;
                    int previous;

                    // Each pass sets previous to the node before current; once an insert point is
                    // found, searching is cleared and the next pass exits. Equal positions go
                    // after existing entries, so the order is stable. Example: with ys 10, 20, 30,
                    // a new y of 25 goes between 20 and 30.
                    while (true) {
                        previous = current;
                        current = cursor;
                        if (current == -1 || !searching) {
                            break;
                        }

                        if (this.spriteY[current] > y || this.spriteY[current] == y && this.spriteX[current] > x) {
                            this.prevSlot[slot] = (byte) previous;
                            this.nextSlot[slot] = (byte) current;
                            if (previous != -1) {
                                this.nextSlot[previous] = (byte) slot;
                            } else {
                                this.headIndex = slot;
                            }

                            if (current != -1) {
                                this.prevSlot[current] = (byte) slot;
                            }

                            searching = false;
                        }

                        cursor = this.nextSlot[current];
                    }

                    // After an insert at the front or in the middle, all links are already set.
                    if (current != -1 || !searching) {
                        return true;
                    }

                    // No larger node was found, so the slot is appended after the tail held in
                    // previous.
                    this.prevSlot[slot] = (byte) previous;
                    if (previous != -1) {
                        this.nextSlot[previous] = (byte) slot;
                    } else {
                        this.headIndex = slot;
                    }

                    // links chooses which link of the new slot still needs -1: next when it was
                    // appended at the tail, prev when it became the only node.
                    links = this.nextSlot;
                } else {
                    this.headIndex = slot;
                    this.nextSlot[slot] = -1;
                    links = this.prevSlot;
                }

                links[slot] = -1;
                return true;
            }
        }

        return false;
    }

    /**
     * Paints the active sprites of one layer from head to tail, so sprites with larger y paint
     * over those with smaller y. layer is compared with bit 1 of the type's draw flags, so only 0
     * and 2 select anything. A triggered sprite uses the type's second still frame, -1 there means
     * it is drawn through its animation player instead, and bit 0 of the draw flags picks
     * alignment 2 over 1.
     */
    private void drawSprites(Graphics g, int layer) {
        if (this.objectFlags != null && this.animator != null) {
            for (int slot = this.headIndex; slot != -1; slot = this.nextSlot[slot]) {
                short entry = this.spriteTypeOffsets[slot];
                byte drawFlags = this.typeTable[entry + 4];
                if ((drawFlags & 2) == layer) {
                    int screenX = this.spriteX[slot] - this.viewX;
                    // World to screen: subtract the view origin and add the HUD height on y.
                    int screenY = this.spriteY[slot] - this.viewY + BattleScreen.hudHeight;
                    int column;
                    if ((this.spriteState[slot] & 64) != 0) {
                        column = 6;
                    } else {
                        column = 5;
                    }

                    byte frame = this.typeTable[entry + column];
                    if (frame == -1) {
                        if (this.spriteAnims[slot] != null) {
                            this.spriteAnims[slot].setPosition(screenX, screenY);
                            if ((drawFlags & 1) == 0) {
                                this.spriteAnims[slot].paintFrameAligned(g, 1);
                            } else {
                                this.spriteAnims[slot].paintFrameAligned(g, 2);
                            }
                        }
                    } else if ((drawFlags & 1) != 0) {
                        this.animator.drawFrameAligned(g, frame, screenX, screenY, 2);
                    } else {
                        this.animator.drawFrameAligned(g, frame, screenX, screenY, 1);
                    }
                }
            }

        }
    }

    /**
     * First walks the active sprites, culling those more than two cells outside the screen and
     * advancing the others' animations. Then it scans the object columns for unspawned objects
     * near the view, spawns them or dispatches their events, and hands the queued events to the
     * current battle. With limitToView only rows around the view are scanned, and columns too when
     * spawnFlags bit 8 is set; that scan is skipped when its first column and row match the cached
     * ones unless force is true.
     */
    public final void updateView(boolean limitToView, boolean force) {
        if (this.objectFlags != null) {
            int slot = this.headIndex;
            int cellWidth = this.tileWidth * this.cellTilesX;
            int cellHeight = this.tileHeight * this.cellTilesY;
            int columns = this.mapWidth;
            int marginX = cellWidth << 1;
            int rows = this.mapHeight;
            int marginY = cellHeight << 1;
            // In block mode mapWidth and mapHeight are used directly as the column and row counts;
            // otherwise the tile counts are divided into cells.
            if (!this.blockMode) {
                columns /= this.cellTilesX;
                rows /= this.cellTilesY;
            }

            while (slot != -1) {
                int current = slot;
                // The next link is read before the slot may be freed, since freeing overwrites
                // nextSlot[current] with the free list link.
                slot = this.nextSlot[current];
                int dx = this.spriteX[current] - this.viewX;
                int dy = this.spriteY[current] - this.viewY;
                if (dx < -marginX || dx > marginX + GameCanvas.screenWidth || dy < -marginY || dy > marginY + GameCanvas.screenHeight) {
                    // Out of range: give the slot back to the free list
                    if (this.objectFlags != null) {
                        byte next = this.nextSlot[current];
                        short flagIndex = this.spriteFlagIndices[current];
                        // Clearing bit 0 lets the object spawn again once the view comes back near
                        // it.
                        this.objectFlags[flagIndex] &= ~1;
                        byte freeNext = (byte) this.freeHead;
                        this.freeHead = current;
                        this.nextSlot[current] = freeNext;
                        byte previous = this.prevSlot[current];
                        if (previous != -1) {
                            this.nextSlot[previous] = next;
                        } else {
                            this.headIndex = next;
                        }

                        if (next != -1) {
                            this.prevSlot[next] = previous;
                        }
                    }
                } else if (this.spriteAnims[current] != null && this.spriteAnims[current].advance(false) && (this.spriteState[current] & 4) != 0 && (this.spriteState[current] & 64) != 0) {
                    // Reached when advance returns true for a triggered sprite with state bit 4:
                    // it returns to its idle animation, or to its still frame when the type has no
                    // idle animation, and loses bit 64.
                    byte anim = this.typeTable[this.spriteTypeOffsets[current] + 7];
                    if (anim != -1) {
                        this.spriteAnims[current].setAnimation(this.animNames[anim]);
                    } else {
                        this.spriteAnims[current] = null;
                    }

                    this.spriteState[current] &= ~0x40;
                }
            }

            int lastColumn = columns - 1;
            int lastRow = rows - 1;
            int firstColumn = 0;
            int firstRow = 0;
            if (limitToView) {
                // Example: 128-pixel cells, viewY 300 and a 320-pixel screen give rows 1 to 6, one
                // cell of slack on each side.
                firstRow = (this.viewY - cellHeight) / cellHeight;
                lastRow = (this.viewY + cellHeight + GameCanvas.screenHeight) / cellHeight + 1;
                if ((BattleScreen.spawnFlags & 8) != 0) {
                    firstColumn = (this.viewX - cellWidth) / cellWidth;
                    lastColumn = (this.viewX + cellWidth + GameCanvas.screenWidth) / cellWidth + 1;
                }

                if (firstColumn < 0) {
                    firstColumn = 0;
                }

                if (firstRow < 0) {
                    firstRow = 0;
                }

                if (lastColumn > columns - 1) {
                    lastColumn = columns - 1;
                }

                if (lastRow > rows - 1) {
                    lastRow = rows - 1;
                }

                // Only the start is compared, so a change in the end column or row alone does not
                // cause a rescan.
                if (this.cacheStartX == firstColumn && this.cacheStartY == firstRow && !force) {
                    return;
                }
            }

            this.cacheStartX = firstColumn;
            this.cacheStartY = firstRow;

            for (int column = firstColumn; column <= lastColumn; ++column) {
                // Same column record layout as in refreshSpriteFlags.
                int offset = (this.objectFlags[column << 1] & 255) << 8 | this.objectFlags[(column << 1) + 1] & 255;
                if (offset > 0) {
                    int remaining = (short) ((this.objectFlags[offset] & 255) << 8) | this.objectFlags[offset + 1] & 255;
                    int pos = offset + 2;
                    int columnBase = column << this.cellTileShift;
                    int row = 0;

                    while (remaining > 0) {
                        byte entry = this.objectFlags[pos];
                        ++pos;
                        boolean extended = (entry & 8) != 0;
                        if ((entry & 128) != 0) {
                            // Row marker
                            row = entry & 127;
                            // The scan stops at the first row marker past lastRow; objects in rows
                            // before firstRow are stepped over but not spawned.
                            if (row >= firstRow && row > lastRow) {
                                break;
                            }
                        } else {
                            if (row >= firstRow) {
                                int flags = this.objectFlags[pos] & 255;
                                // Bits 0 to 2 all clear: not spawned, not marked and not filtered.
                                if ((flags & 7) == 0) {
                                    // Example: cell column 2, cellTileShift 3 and entry byte 0x25
                                    // give tile column 21 and a row offset of 2; with 16-pixel
                                    // tiles x is 344, the tile's centre.
                                    int tileY = (row << this.cellTileShift) + (entry >> 4 & 7);
                                    int x = (columnBase + (entry & 7)) * this.tileWidth + (this.tileWidth >> 1);
                                    int y = tileY * this.tileHeight + (this.tileHeight >> 1);
                                    int typeEntry = (this.objectFlags[pos + 1] & 255) * 9;
                                    int eventPos = pos + 2;
                                    int newFlags = flags | 1;
                                    // A type with neither an idle still frame nor an idle
                                    // animation gets no sprite. Only its event runs, and the
                                    // object is marked spawned unless the event was rejected, so
                                    // rejected events retry on later scans.
                                    if (this.typeTable[typeEntry + 5] == -1 && this.typeTable[typeEntry + 7] == -1) {
                                        if (extended && !this.dispatchEvent(this.objectFlags[eventPos] & 255, x, y, pos)) {
                                            newFlags &= ~1;
                                        }

                                        this.objectFlags[pos] = (byte) newFlags;
                                    } else if (extended) {
                                        // If no slot is free the state byte is not updated and the
                                        // object is tried again on a later scan; the event is
                                        // dispatched only once the sprite exists, and its result
                                        // is ignored.
                                        if (this.allocSprite(x, y, typeEntry, pos, newFlags)) {
                                            this.dispatchEvent(this.objectFlags[eventPos] & 255, x, y, pos);
                                            this.objectFlags[pos] = (byte) newFlags;
                                        }
                                    } else if (this.allocSprite(x, y, typeEntry, pos, newFlags)) {
                                        this.objectFlags[pos] = (byte) newFlags;
                                    }
                                }
                            }

                            pos += 2;
                            if (extended) {
                                pos += 3;
                            }

                            --remaining;
                        }
                    }
                }
            }

            // handleSpawnEvents receives every event queued by this scan along with objectFlags;
            // entries whose fourth int is still 0 afterwards get bit 0 cleared so their objects
            // spawn again later.
            GameCanvas.currentBattle.handleSpawnEvents(this.objectFlags, this.pendingCount, this.pendingBuffer);

            for (int i = 0; i < this.pendingCount; ++i) {
                int base = i << 2;
                if (0 == this.pendingBuffer[base + 3]) {
                    int flagIndex = this.pendingBuffer[base + 2];
                    this.objectFlags[flagIndex] = (byte) (this.objectFlags[flagIndex] & 255 & ~1);
                }
            }

            this.pendingCount = 0;
        }
    }

    /**
     * Draws the tiles under the view into an area sized by BattleScreen.areaW and areaH, starting
     * at BattleScreen.baseY, and then the layer-0 sprites. The first tile is shifted by the view's
     * remainder so scrolling moves by single pixels; only the far ends of the range are clamped to
     * the map.
     */
    public final void drawTiles(Graphics g) {
        if (this.tileImage != null) {
            if (this.blockMode) {
                int firstColumn = this.viewX / this.tileWidth;
                // One extra column covers the partial tile at the edge. Example: viewX 37 with
                // 16-pixel tiles starts at column 2, drawn at x -5.
                int lastColumn = firstColumn + BattleScreen.areaW / this.tileWidth + 1;
                if (lastColumn > this.mapWidth * this.blockCols - 1) {
                    lastColumn = this.mapWidth * this.blockCols - 1;
                }

                int row = this.viewY / this.tileHeight;
                int lastRow = row + BattleScreen.areaH / this.tileHeight + 1;
                if (lastRow > this.mapHeight * this.blockRows - 1) {
                    lastRow = this.mapHeight * this.blockRows - 1;
                }

                int startX = 0 - this.viewX % this.tileWidth;

                for (int drawY = BattleScreen.baseY - this.viewY % this.tileHeight; row <= lastRow; drawY += this.tileHeight) {
                    // Example: with 4 by 4 blocks (shift 2, masks 3), tile column 9 in tile row 6
                    // reads the block number at grid index mapWidth + 2, then the byte 8 + 1 = 9
                    // past that block's offset.
                    int blockRowBase = (row >> this.blockShiftX) * this.mapWidth;
                    int rowInBlock = (row & this.blockMaskY) * this.blockCols;
                    int column = firstColumn;
                    int drawX = startX;

                    while (column <= lastColumn) {
                        byte block = this.tileIndices[blockRowBase + (column >> this.blockShiftX)];
                        int tile = this.tileIndices[this.blockOffsets[block] + rowInBlock + (column & this.blockMaskX)] & 255;
                        // The source rectangle picks the tile's row in the strip; anchor 20 is TOP
                        // | LEFT in MIDP.
                        GameCanvas.drawRegion(g, this.tileImage, 0, tile * this.tileHeight, this.tileWidth, this.tileHeight, 0, drawX, drawY, 20);
                        ++column;
                        drawX += this.tileWidth;
                    }

                    ++row;
                }
            } else {
                int firstColumn = this.viewX / this.tileWidth;
                int lastColumn = firstColumn + BattleScreen.areaW / this.tileWidth + 1;
                if (lastColumn > this.mapWidth - 1) {
                    lastColumn = this.mapWidth - 1;
                }

                int row = this.viewY / this.tileHeight;
                int lastRow = row + BattleScreen.areaH / this.tileHeight + 1;
                if (lastRow > this.mapHeight - 1) {
                    lastRow = this.mapHeight - 1;
                }

                int startX = 0 - this.viewX % this.tileWidth;

                for (int drawY = BattleScreen.baseY - this.viewY % this.tileHeight; row <= lastRow; ++row) {
                    int drawX = startX;
                    int rowBase = row * this.mapWidth;

                    for (int column = firstColumn; column <= lastColumn; ++column) {
                        int tile = this.tileIndices[rowBase + column] & 255;
                        GameCanvas.drawRegion(g, this.tileImage, 0, tile * this.tileHeight, this.tileWidth, this.tileHeight, 0, drawX, drawY, 20);
                        drawX += this.tileWidth;
                    }

                    drawY += this.tileHeight;
                }
            }
        }

        GameCanvas.setClip(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        this.drawSprites(g, 0);
    }

    /**
     * Paints a 32 by 32 tile window starting at tile (left, top), one pixel per tile, after moving
     * the origin by 3,3: a background fill, then one pixel in the second colour for each in-map
     * tile whose attribute has bit 0 set. Indexes the flat grid, as for maps without blocks.
     */
    public final void drawMinimap(Graphics g, int left, int top) {
        g.translate(3, 3);
        g.setColor(12632256);
        g.fillRect(0, 0, 32, 32);
        g.setColor(4210752);

        for (int dy = 0; dy < 32; ++dy) {
            if (top + dy >= 0 && top + dy < this.mapHeight) {
                int rowBase = (top + dy) * this.mapWidth;
                int column = left;

                for (int dx = 0; dx < 32; ++dx) {
                    if (column >= 0 && column < this.mapWidth) {
                        int tile = this.tileIndices[rowBase + column] & this.tileIndexMask;
                        if ((this.tileAttributes[tile] & 1) != 0) {
                            g.fillRect(dx, dy, 1, 1);
                        }
                    }

                    ++column;
                }
            }
        }

    }

    /**
     * Flat-grid lookup by world pixel; positions off the map give 128. getBlockAttributeAt is the
     * form that resolves blocks first.
     */
    public final int getGridAttributeAt(int x, int y) {
        if (x >= 0 && y >= 0 && x < this.worldWidth && y < this.worldHeight) {
            int index = x / this.tileWidth + y / this.tileHeight * this.mapWidth;
            int tile = this.tileIndices[index] & this.tileIndexMask;
            return this.tileAttributes[tile];
        } else {
            return 128;
        }
    }

    /**
     * Unsigned tile number from the flat grid, or -1 off the map.
     */
    public final int getTileIndexAt(int x, int y) {
        if (x >= 0 && y >= 0 && x < this.worldWidth && y < this.worldHeight) {
            int index = x / this.tileWidth + y / this.tileHeight * this.mapWidth;
            return this.tileIndices[index] & 255;
        } else {
            return -1;
        }
    }

    /**
     * Same block arithmetic as drawTiles: the grid byte names a block, and the tile byte sits at
     * that block's offset plus its row and column within the block.
     */
    public final int getBlockTileAt(int x, int y) {
        if (x >= 0 && y >= 0 && x < this.worldWidth && y < this.worldHeight) {
            int column = x / this.tileWidth;
            int row = y / this.tileHeight;
            int columnInBlock = column & this.blockMaskX;
            int blockColumn = column >> this.blockShiftX;
            int rowInBlock = (row & this.blockMaskY) * this.blockCols;
            int blockIndex = (row >> this.blockShiftX) * this.mapWidth + blockColumn;
            byte block = this.tileIndices[blockIndex];
            return this.tileIndices[this.blockOffsets[block] + rowInBlock + columnInBlock] & 255;
        } else {
            return -1;
        }
    }

    /**
     * As getBlockTileAt, but returns the tile's attribute, or 128 off the map.
     */
    public final int getBlockAttributeAt(int x, int y) {
        if (x >= 0 && y >= 0 && x < this.worldWidth && y < this.worldHeight) {
            int column = x / this.tileWidth;
            int row = y / this.tileHeight;
            int columnInBlock = column & this.blockMaskX;
            int blockColumn = column >> this.blockShiftX;
            int rowInBlock = (row & this.blockMaskY) * this.blockCols;
            int blockIndex = (row >> this.blockShiftX) * this.mapWidth + blockColumn;
            byte block = this.tileIndices[blockIndex];
            int tile = this.tileIndices[this.blockOffsets[block] + rowInBlock + columnInBlock] & this.tileIndexMask;
            return this.tileAttributes[tile];
        } else {
            return 128;
        }
    }
}
