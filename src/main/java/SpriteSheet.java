/*
 * Loads and draws sprites described by a binary record plus a separate image. parseData reads
 * frame rectangles in the image, animations (each a flag byte and a list of parts, each part a
 * frame index with an x/y offset), and sets of anchor points. loadFromResource and loadImage fetch
 * the two halves through ResourceLoader; both are needed before drawing, and drawRegion draws
 * nothing while the image is null. drawAnimation sizes the whole animation to resolve the anchor,
 * then draws each part through drawAnimPart and drawAnimFrame into drawRegion. drawRegion clips
 * the image to the frame, or for a nonzero transform goes through drawTransformed and drawRotated
 * using Nokia DirectGraphics.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class SpriteSheet
{
    public Image image;
    /**
     * Flat array: frame i is at indices i*4 to i*4+3 as x, y, width, height in image pixels.
     */
    private short[] frameRects;
    public byte type;
    /**
     * Per-animation transform bits, passed as the transform for every part. Bit 4 or 0x10 marks a
     * quarter turn, so the measuring code swaps width and height.
     */
    private byte[] animFlags;
    /**
     * Per animation, a flat list of (frame index, dx, dy) triples.
     */
    private short[][] animParts;
    /**
     * Per point set, a flat list of (x, y) pairs.
     */
    private short[][] anchorPoints;

    // Max part extents across all animations (computed during parseData)
    public short maxPartWidth;
    public short maxPartHeight;

    public SpriteSheet() {
    }

    /**
     * Drops each inner array and then the outer ones, so the sheet can be collected; the sheet
     * must be reloaded before further use.
     */
    public final void release()
    {
        this.image = null;
        this.frameRects = null;
        this.animFlags = null;
        if (this.animParts != null) {
            for (int i = 0; i < this.animParts.length; i++) {
                this.animParts[i] = null;
            }
            this.animParts = null;
        }
        if (this.anchorPoints != null) {
            for (int i = 0; i < this.anchorPoints.length; i++) {
                this.anchorPoints[i] = null;
            }
            this.anchorPoints = null;
        }
    }

    /**
     * When loadBytes returns null nothing is parsed, and the sheet keeps whatever it held before.
     */
    public final void loadFromResource(MIDlet midlet, String fileName, int resId) {
        byte[] data = ResourceLoader.loadBytes(fileName, resId, midlet);
        if (data != null) {
            parseData(data);
        }
    }

    public final void loadImage(MIDlet midlet, String fileName, int resId) {
        this.image = ResourceLoader.loadImage(fileName, resId, midlet);
    }

    public final void unloadImage() {
        this.image = null;
        System.gc();
    }

    /**
     * Reads, in order: a text line ending in '\n', a short frame count and 4 shorts per frame, a
     * short animation count and for each a short part count, an int of flags and 3 shorts per
     * part, then a short point-set count and for each a short point count and 2 shorts per point.
     * Any exception returns false, including a record with no newline, one that is too short, or a
     * negative frame count. Fields filled before the failure keep their new values.
     */
    public final boolean parseData(byte[] data)
    {
        try
        {
            int offset = 0;
            this.maxPartHeight = 0;
            this.maxPartWidth = 0;

            // Skip header line (find newline)
            while (data[offset++] != '\n');

            // Parse frame rectangles (4 shorts per frame: x, y, w, h)
            short frameCount = DataReader.readShort(data, offset);
            offset += 2;
            this.frameRects = new short[frameCount * 4];

            for (int i = 0; i < frameCount; i++) {
                this.frameRects[i * 4 + 0] = DataReader.readShort(data, offset); offset += 2; // x
                this.frameRects[i * 4 + 1] = DataReader.readShort(data, offset); offset += 2; // y
                this.frameRects[i * 4 + 2] = DataReader.readShort(data, offset); offset += 2; // w
                this.frameRects[i * 4 + 3] = DataReader.readShort(data, offset); offset += 2; // h
            }

            // Parse animations (3 shorts per part: frame, dx, dy)
            short animCount = DataReader.readShort(data, offset);
            offset += 2;

            // With a negative count, animFlags and animParts are left untouched.
            if (animCount >= 0) {
                this.animFlags = new byte[animCount];
                this.animParts = new short[animCount][];

                for (int a = 0; a < animCount; a++) {
                    short partCount = DataReader.readShort(data, offset); offset += 2;
                    this.animParts[a] = new short[partCount * 3];
                    // Consumes 4 bytes but keeps only the low 8 bits as the flag byte.
                    this.animFlags[a] = (byte) DataReader.readInt(data, offset); offset += 4;

                    for (int p = 0; p < partCount; p++) {
                        this.animParts[a][p * 3 + 0] = DataReader.readShort(data, offset); offset += 2;
                        this.animParts[a][p * 3 + 1] = DataReader.readShort(data, offset); offset += 2;
                        this.animParts[a][p * 3 + 2] = DataReader.readShort(data, offset); offset += 2;
                    }

                    // An animation with zero parts measures 0.
                    int partW = measureWidth(a);
                    int partH = measureHeight(a);
                    if (partW > this.maxPartWidth) this.maxPartWidth = (short) partW;
                    if (partH > this.maxPartHeight) this.maxPartHeight = (short) partH;
                }
            }

            // Parse anchor points (2 shorts per point: x, y)
            short pointSetCount = DataReader.readShort(data, offset);
            offset += 2;

            // A negative count leaves anchorPoints unchanged.
            if (pointSetCount >= 0) {
                this.anchorPoints = new short[pointSetCount][];
                for (int ps = 0; ps < pointSetCount; ps++) {
                    short pointCount = DataReader.readShort(data, offset); offset += 2;
                    this.anchorPoints[ps] = new short[pointCount * 2];

                    for (int pt = 0; pt < pointCount; pt++) {
                        this.anchorPoints[ps][pt * 2 + 0] = DataReader.readShort(data, offset); offset += 2;
                        this.anchorPoints[ps][pt * 2 + 1] = DataReader.readShort(data, offset); offset += 2;
                    }
                }
            }

            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Draws frame frameIdx with its top-left resolved from x, y and anchor by drawRegion.
     */
    public final void drawAnimFrame(Graphics g, int frameIdx, int x, int y, int anchor, int transform) {
        int base = frameIdx * 4;
        drawRegion(g, this.image, x, y,
            this.frameRects[base + 0], this.frameRects[base + 1],
            this.frameRects[base + 2], this.frameRects[base + 3],
            anchor, transform);
    }

    /**
     * For an untransformed draw, the anchor first shifts the target; for a 20-pixel-wide frame,
     * HCENTER moves x left by 10. The clip is then narrowed to the frame's target rectangle, and
     * the whole image is drawn offset by the frame origin. For a frame at (32,16) of 16x16 drawn
     * at (100,50), the clip is (100,50,16,16) and the image goes to (68,34), so image pixel
     * (32,16) lands at (100,50).
     */
    public static void drawRegion(Graphics g, Image image, int x, int y, int srcX, int srcY, int w, int h, int anchor, int transform)
    {
        if (image == null || g == null) {
            return;
        }

        // Any transform goes through the flipped/rotated path
        if (transform != 0) {
            drawTransformed(g, image, x, y, srcX, srcY, w, h, anchor, transform);
            return;
        }

        int dstX = x;
        int dstY = y;

        if ((anchor & Graphics.RIGHT) != 0) {
            dstX -= w;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            dstX -= w >> 1;
        }

        if ((anchor & Graphics.BOTTOM) != 0) {
            dstY -= h;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            dstY -= h >> 1;
        }

        // --- Clip region computation ---
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        int destX = dstX, destY = dstY, destW = w, destH = h;

        if (clipX > dstX) {
            destX = clipX;
            destW -= clipX - dstX;
        }
        if (clipY > dstY) {
            destY = clipY;
            destH -= clipY - dstY;
        }
        // Trims the right edge to the caller's clip; with a clip spanning 0 to 176 and a 16-wide
        // frame at 170, destW becomes 6.
        if (clipX + clipW < dstX + w) {
            destW = clipX + clipW - destX;
        }
        if (clipY + clipH < dstY + h) {
            destH = clipY + clipH - destY;
        }

        g.setClip(destX, destY, destW, destH);
        g.drawImage(image, dstX - srcX, dstY - srcY, Graphics.LEFT | Graphics.TOP);
        // Restores the caller's clip, so drawing a frame never narrows later drawing.
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Draws a region of the image flipped or rotated through Nokia DirectGraphics.
     */
    private static void drawRotated(Graphics g, Image image, int srcX, int srcY, int w, int h, int rotation, int x, int y, int anchor)
    {
        // Save clip state from actual Graphics object
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();

        int clipX, clipY, drawX, drawY;

        // Get the image dimensions (needed for the rotation source offset correction)
        int imgW = image.getWidth();
        int imgH = image.getHeight();

        // Quarter turns swap width and height
        boolean quarterTurn = rotation == 5 || rotation == 7 || rotation == 6 || rotation == 4;

        // Anchor offsets, measured on the drawn size
        int anchorOffX = 0;
        int anchorOffY = 0;
        if ((anchor & Graphics.HCENTER) != 0) {
            // If RIGHT and HCENTER are both set, RIGHT is tested later and wins; the same holds
            // for BOTTOM over VCENTER.
            anchorOffX = quarterTurn ? h >> 1 : w >> 1;
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            anchorOffX = quarterTurn ? h : w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            anchorOffY = quarterTurn ? w >> 1 : h >> 1;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            anchorOffY = quarterTurn ? w : h;
        }

        // The whole image is transformed, so shift it to bring the source
        // region to the target position.
        int rot = 0;
        drawX = x;
        drawY = y;

        switch (rotation) {
            case 1: // flip vertical
                rot = DirectGraphics.FLIP_VERTICAL;
                // Each case moves the frame to where it lies in the whole transformed image. For a
                // horizontal flip of a 64-wide image with a 16-wide frame at srcX 16, the frame
                // sits at 64 - 16 - 16 = 32, so the image is drawn at x - 32.
                drawX = x - srcX;
                drawY = y - (imgH - h - srcY);
                break;
            case 2: // flip horizontal
                rot = DirectGraphics.FLIP_HORIZONTAL;
                drawX = x - (imgW - w - srcX);
                drawY = y - srcY;
                break;
            case 3: // rotate 180
                rot = 180;
                drawX = x - (imgW - w - srcX);
                drawY = y - (imgH - h - srcY);
                break;
            case 4: // flip horizontal, rotate 270
                rot = DirectGraphics.FLIP_HORIZONTAL | 270;
                drawX = x - srcY;
                drawY = y - srcX;
                break;
            case 5: // rotate 270
                rot = 270;
                drawX = x - (imgH - h - srcY);
                drawY = y - srcX;
                break;
            case 6: // rotate 90
                rot = 90;
                drawX = x - srcY;
                drawY = y - (imgW - w - srcX);
                break;
            case 7: // flip horizontal, rotate 90
                rot = DirectGraphics.FLIP_HORIZONTAL | 90;
                drawX = x - (imgH - h - srcY);
                drawY = y - (imgW - w - srcX);
                break;
            default:
                break;
        }

        int offX = drawX - anchorOffX;
        int offY = drawY - anchorOffY;
        clipX = x - anchorOffX;
        clipY = y - anchorOffY;

        // Scene 5 in modes 0 to 2 uses a fixed clip rectangle instead of the drawn area of the
        // frame.
        if ((GameState.mode == 0 || GameState.mode == 1 || GameState.mode == 2) && GameState.scene == 5) {
            // Fixed clip rectangle for scene 5 in modes 0-2
            g.setClip(134, 50, 45, 102);
        } else {
            // Other scenes: clip to draw area
            int clipSizeW = quarterTurn ? h : w;
            int clipSizeH = quarterTurn ? w : h;
            // Clips to the drawn size, swapped for quarter turns, so the rest of the transformed
            // image stays hidden.
            g.setClip(clipX, clipY, clipSizeW, clipSizeH);
        }

        // Use DirectGraphics for rotated draw
        DirectUtils.getDirectGraphics(g).drawImage(image, offX, offY, Graphics.LEFT | Graphics.TOP, rot);

        // Restore the saved clip
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * Convert anchor+transform into a rotation code and delegate to drawRotated.
     */
    private static void drawTransformed(Graphics g, Image image, int x, int y, int srcX, int srcY, int w, int h, int anchor, int transform)
    {
        // Map transform flags to a drawRotated code
        int rot = 0;
        // The first matching test wins. 2|4 gives 7, 2|0x10 gives 4, 1|2 or 8 gives 3, 2 alone
        // gives 2, 1 gives 1, 4 gives 5 and 0x10 gives 6; no listed bit leaves 0, which
        // drawRotated draws with no flip or turn.
        if ((transform & 2) == 2 && (transform & 4) == 4) {
            rot = 7;
        } else if ((transform & 2) == 2 && (transform & 0x10) == 0x10) {
            rot = 4;
        } else if ((transform & 1) == 1 && (transform & 2) == 2) {
            rot = 3;
        } else if ((transform & 8) == 8) {
            rot = 3;
        } else if ((transform & 2) == 2) {
            rot = 2;
        } else if ((transform & 1) == 1) {
            rot = 1;
        } else if ((transform & 4) == 4) {
            rot = 5;
        } else if ((transform & 0x10) == 0x10) {
            rot = 6;
        }

        // drawRotated anchors on the drawn size, with width and height swapped for quarter turns.
        drawRotated(g, image, srcX, srcY, w, h, rot, x, y, anchor);
    }

    /**
     * Adds the part's stored offsets to the target point and draws its frame top-left there with
     * the given transform.
     */
    public final void drawAnimPart(Graphics g, int animIdx, int partIdx, int x, int y, int anchor, int transform) {
        int frameIdx = animParts[animIdx][partIdx * 3 + 0];
        int dx = animParts[animIdx][partIdx * 3 + 1];
        int dy = animParts[animIdx][partIdx * 3 + 2];
        drawAnimFrame(g, frameIdx, x + dx, y + dy, anchor, transform);
    }

    /**
     * Draws nothing for an out-of-range index. For BOTTOM or VCENTER, offY is the largest frame
     * height plus dy over the parts, using frame width when flag 4 or 0x10 is set, and it is
     * halved for VCENTER. Parts with heights 10 and 8 at dy 0 and 6 give 14, so VCENTER draws from
     * y - 7. offX is found the same way from widths and dx. Every part is then drawn top-left with
     * the animation's flags as its transform.
     */
    public final void drawAnimation(Graphics g, int animIdx, int x, int y, int anchor) {
        if (animIdx < 0 || animIdx >= this.animParts.length) return;

        int offX = 0;
        int offY = 0;
        int partCount = this.animParts[animIdx].length / 3;

        if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM || (anchor & Graphics.VCENTER) == Graphics.VCENTER) {
            for (int p = 0; p < partCount; p++) {
                int soff = p * 3;
                if (offY < this.frameRects[this.animParts[animIdx][soff + 0] * 4 + ((this.animFlags[animIdx] & 0x14) != 0 ? 2 : 3)] + this.animParts[animIdx][soff + 2]) {
                    if ((this.animFlags[animIdx] & 4) != 0 || (this.animFlags[animIdx] & 0x10) != 0) {
                        offY = this.frameRects[this.animParts[animIdx][soff + 0] * 4 + 2] + this.animParts[animIdx][soff + 2];
                    } else {
                        offY = this.frameRects[this.animParts[animIdx][soff + 0] * 4 + 3] + this.animParts[animIdx][soff + 2];
                    }
                }
            }
            if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
                offY >>= 1;
            }
        }

        if ((anchor & Graphics.RIGHT) == Graphics.RIGHT || (anchor & Graphics.HCENTER) == Graphics.HCENTER) {
            for (int p = 0; p < partCount; p++) {
                int soff = p * 3;
                if (offX < this.frameRects[this.animParts[animIdx][soff + 0] * 4 + ((this.animFlags[animIdx] & 0x14) != 0 ? 3 : 2)] + this.animParts[animIdx][soff + 1]) {
                    if ((this.animFlags[animIdx] & 4) != 0 || (this.animFlags[animIdx] & 0x10) != 0) {
                        offX = this.frameRects[this.animParts[animIdx][soff + 0] * 4 + 3] + this.animParts[animIdx][soff + 1];
                    } else {
                        offX = this.frameRects[this.animParts[animIdx][soff + 0] * 4 + 2] + this.animParts[animIdx][soff + 1];
                    }
                }
            }
            if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
                offX >>= 1;
            }
        }

        for (int p = 0; p < partCount; p++) {
            drawAnimPart(g, animIdx, p, x - offX, y - offY, Graphics.LEFT | Graphics.TOP, this.animFlags[animIdx]);
        }
    }

    /**
     * Unlike getPartDx and getPartDy, it does no bounds check.
     */
    public final int getPartFrame(int animIdx, int partIdx) {
        return this.animParts[animIdx][partIdx * 3 + 0];
    }

    /**
     * Returns 0 for an animation or part index out of range.
     */
    public final int getPartDx(int animIdx, int partIdx) {
        if (animIdx < 0 || animIdx >= this.animParts.length) return 0;
        if (partIdx < 0 || partIdx >= this.animParts[animIdx].length / 3) return 0;
        return this.animParts[animIdx][partIdx * 3 + 1];
    }

    public final int getPartDy(int animIdx, int partIdx) {
        if (animIdx < 0 || animIdx >= this.animParts.length) return 0;
        if (partIdx < 0 || partIdx >= this.animParts[animIdx].length / 3) return 0;
        return this.animParts[animIdx][partIdx * 3 + 2];
    }

    /**
     * Returns the part's on-screen vertical size: the frame width when flag 4 or 0x10 turns it a
     * quarter, or else its height.
     */
    public final int getPartExtent(int animIdx, int partIdx) {
        if ((this.animFlags[animIdx] & 0x14) != 0) {
            return getFrameWidth(getPartFrame(animIdx, partIdx));
        }
        return getFrameHeight(getPartFrame(animIdx, partIdx));
    }

    public final int getAnimFlags(int animIdx) {
        return this.animFlags[animIdx];
    }

    public final int getPointY(int pointSetIdx, int pointIdx) {
        return this.anchorPoints[pointSetIdx][pointIdx * 2 + 1];
    }

    public final int getPointX(int pointSetIdx, int pointIdx) {
        return this.anchorPoints[pointSetIdx][pointIdx * 2 + 0];
    }

    public final int getFrameWidth(int frameIdx) {
        return this.frameRects[frameIdx * 4 + 2];
    }

    public final int getFrameHeight(int frameIdx) {
        return this.frameRects[frameIdx * 4 + 3];
    }

    /**
     * Widest part: the largest frame width plus dx over all parts, shifted right by the most
     * negative dx. A dx of 0 or more adds nothing. Parts of width 10 at dx -4 and width 8 at dx 6
     * give a shift of 4, then 10 and 18, so 18. Quarter-turn flags use frame heights. It returns 0
     * for an animation with no parts or an index past the end.
     */
    public final int measureWidth(int animIdx) {
        if (animIdx >= this.animParts.length || this.animParts[animIdx].length == 0) return 0;
        int partCount = this.animParts[animIdx].length / 3;

        short minDx = 0;
        for (int p = 0; p < partCount; p++) {
            if (this.animParts[animIdx][p * 3 + 1] < minDx)
                minDx = this.animParts[animIdx][p * 3 + 1];
        }
        int absOffX = Math.abs(minDx);

        int sizeIdx = ((getAnimFlags(animIdx) & 4) != 0 || (getAnimFlags(animIdx) & 0x10) != 0) ? 3 : 2;

        int maxW = frameRects[this.animParts[animIdx][0] * 4 + sizeIdx] + this.animParts[animIdx][1] + absOffX;
        for (int p = 1; p < partCount; p++) {
            int partW = frameRects[this.animParts[animIdx][p * 3 + 0] * 4 + sizeIdx] + this.animParts[animIdx][p * 3 + 1] + absOffX;
            if (partW > maxW) maxW = partW;
        }
        return maxW;
    }

    /**
     * Mirrors measureWidth on the y axis. It takes the largest frame height plus dy, shifted by
     * the most negative dy, using frame widths when flag 4 or 0x10 is set.
     */
    public final int measureHeight(int animIdx) {
        if (animIdx >= this.animParts.length || this.animParts[animIdx].length == 0) return 0;
        int partCount = this.animParts[animIdx].length / 3;

        short minDy = 0;
        for (int p = 0; p < partCount; p++) {
            if (this.animParts[animIdx][p * 3 + 2] < minDy)
                minDy = this.animParts[animIdx][p * 3 + 2];
        }
        int absOffY = Math.abs(minDy);

        int sizeIdx = ((getAnimFlags(animIdx) & 4) != 0 || (getAnimFlags(animIdx) & 0x10) != 0) ? 2 : 3;

        int maxH = frameRects[this.animParts[animIdx][0] * 4 + sizeIdx] + this.animParts[animIdx][2] + absOffY;
        for (int p = 1; p < partCount; p++) {
            int partH = frameRects[this.animParts[animIdx][p * 3 + 0] * 4 + sizeIdx] + this.animParts[animIdx][p * 3 + 2] + absOffY;
            if (partH > maxH) maxH = partH;
        }
        return maxH;
    }

    public final int getAnimationCount() {
        return this.animParts.length;
    }

    /**
     * Each part takes three shorts, so the stored length is divided by 3.
     */
    public final int getPartCount(int animIdx) {
        return this.animParts[animIdx].length / 3;
    }

    public final int getPointSetCount() {
        return this.anchorPoints.length;
    }

    /**
     * Each point takes two shorts, so the stored length is divided by 2.
     */
    public final int getPointCount(int pointSetIdx) {
        return this.anchorPoints[pointSetIdx].length / 2;
    }
}
