/*
 * Loads a sprite sheet's per-frame geometry, its image and its named animations from three
 * resources, then draws single frames by copying each frame's source rectangle out of the image.
 * load calls loadHeader first, then loads the image, then reads the animation file. loadHeader
 * catches its own errors, so only an image or animation failure makes load return false. Every
 * drawing and lookup method indexes the arrays that loading fills in.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {

    private MiniMap[] animations;
    public int cellWidth;
    public int cellHeight;
    public Image image;
    public int frameCount;
    public int sheetHeight;
    public short[] offsetX;
    public short[] offsetY;
    public short[] widths;
    public short[] heights;
    public short[] srcX;
    public short[] srcY;
    /**
     * When false, positionX returns x unchanged, ignoring both offsetX and the flip flag.
     */
    public boolean applyOffsetX = true;

    public final MiniMap getAnimation(int index) {
        return this.animations[index];
    }

    public final int getWidth(int frame) {
        return this.widths[frame];
    }

    public final int getHeight(int frame) {
        return this.heights[frame];
    }

    /**
     * Unlike positionX, the vertical offset is always applied and is not affected by flipping.
     */
    public final int positionY(int y, int frame) {
        return y + this.offsetY[frame];
    }

    /**
     * Linear search that returns the index of the first animation whose label matches, or -1;
     * animations is only assigned by load.
     */
    public final int findAnimation(String animName) {
        int count = this.animations.length;
        for (int k = 0; k < count; k++) {
            if (this.animations[k].label.equals(animName)) {
                return k;
            }
        }
        return -1;
    }

    /**
     * Subtracts from every frame's offsets, so an offsetX of 5 with dx 2 becomes 3; the short cast
     * wraps results outside the short range. Both arrays are walked by offsetX's length, which
     * loadHeader makes equal to offsetY's.
     */
    public final void shiftOffsets(int dx, int dy) {
        for (int i = 0; i < this.offsetX.length; i++) {
            this.offsetX[i] = (short) (this.offsetX[i] - dx);
            this.offsetY[i] = (short) (this.offsetY[i] - dy);
        }
    }

    /**
     * Flipping mirrors the frame about x: with offsetX 4, width 10 and x 100, the unflipped left
     * edge is 104 and the flipped one is 100 - 14 = 86.
     */
    public final int positionX(int x, int frame, boolean flipped) {
        if (this.applyOffsetX) {
            x = flipped ? x - (this.offsetX[frame] + this.widths[frame]) : x + this.offsetX[frame];
        }
        return x;
    }

    public final boolean load(String aniPath, String imagePath, String datPath) {
        try {
            this.loadHeader(datPath);
            this.image = GameCanvas.loadImage(imagePath);
        } catch (Throwable e) {
            return false;
        }
        try {
            DataInputStream in = GameCanvas.openStream(aniPath);
            try {
                // readByte is signed, so adding 256 turns it into an unsigned count of 0 to 255; a
                // stored -1 becomes 255.
                int animCount = in.readByte();
                if (animCount < 0) {
                    animCount += 256;
                }
                this.animations = new MiniMap[animCount];
                for (int i = 0; i < animCount; i++) {
                    String animName = in.readUTF();
                    MiniMap animation = new MiniMap(animName);
                    animation.count = in.readShort();
                    animation.version = in.readShort();
                    int keyCount = in.readByte();
                    if (keyCount < 0) {
                        keyCount += 256;
                    }
                    animation.keys = new int[keyCount];
                    for (int k = 0; k < keyCount; k++) {
                        int key = in.readByte();
                        if (key < 0) {
                            key += 256;
                        }
                        animation.keys[k] = key;
                    }
                    int nameCount = in.readByte();
                    if (nameCount < 0) {
                        nameCount += 256;
                    }
                    // names stays null when no names are stored. A slot of keyCount or more
                    // throws, and the outer catch then makes load return false.
                    if (nameCount > 0) {
                        // one slot per key; each stored name carries its slot index
                        animation.names = new String[keyCount];
                        for (int j = 0; j < nameCount; j++) {
                            int slot = in.readByte();
                            if (slot < 0) {
                                slot += 256;
                            }
                            String eName = in.readUTF();
                            animation.names[slot] = eName;
                        }
                    }
                    this.animations[i] = animation;
                }
            } finally {
                try {
                    in.close();
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable e) {
            return false;
        }
        return true;
    }

    public final void loadHeader(String datPath) {
        try {
            DataInputStream in = GameCanvas.openStream(datPath);
            try {
                // Each frame record holds signed short offsets, unsigned byte width and height,
                // then the short source position within the image.
                this.frameCount = in.readShort();
                this.sheetHeight = in.readShort();
                this.cellWidth = in.readByte() & 0xFF;
                this.cellHeight = in.readByte() & 0xFF;
                this.offsetX = new short[this.frameCount];
                this.offsetY = new short[this.frameCount];
                this.widths = new short[this.frameCount];
                this.heights = new short[this.frameCount];
                this.srcX = new short[this.frameCount];
                this.srcY = new short[this.frameCount];
                for (int i = 0; i < this.frameCount; ++i) {
                    this.offsetX[i] = in.readShort();
                    this.offsetY[i] = in.readShort();
                    this.widths[i] = (short) (in.readByte() & 0xFF);
                    this.heights[i] = (short) (in.readByte() & 0xFF);
                    this.srcX[i] = in.readShort();
                    this.srcY[i] = in.readShort();
                }
            } finally {
                try {
                    in.close();
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable e) {
            // load errors are ignored
        }
    }

    public final void drawFrame(Graphics g, int frame, int x, int y, boolean flipped) {
        if (frame < 0) return;
        // A negative frame draws nothing; otherwise the frame's source rectangle is drawn at the
        // position given by positionX and positionY.
        GameCanvas.drawRegion(g, this.image, this.srcX[frame], this.srcY[frame], this.widths[frame], this.heights[frame], 0, this.positionX(x, frame, flipped), this.positionY(y, frame), 20);
    }

    public final void drawFrameAligned(Graphics g, int frame, int x, int y, int anchor) {
        if (frame < 0) return;
        short w = this.widths[frame];
        short h = this.heights[frame];
        // Anchor 1 centres the frame on (x, y), and anchor 2 centres it horizontally with its
        // bottom edge on y; with w 10, h 8 and anchor 2 the corner moves by (-5, -8). Any other
        // anchor uses x and y as the top-left corner.
        switch (anchor) {
            case 1: {
                x -= w >> 1;
                y -= h >> 1;
                break;
            }
            case 2: {
                x -= w >> 1;
                y -= h;
            }
        }
        GameCanvas.drawRegion(g, this.image, this.srcX[frame], this.srcY[frame], w, h, 0, x, y, 20);
    }
}
