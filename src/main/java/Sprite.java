import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Equal frames stacked top to bottom in a sheet, one column of frames per palette.
 * File: shorts x, y, width, height (sheet origin and frame size), bytes frame count and palette
 * count, then the PNG sheet (absent when the loader passes the image, which may be shared).
 * Variants 1 to 3 use frame 0 only; setFrame then picks its orientation: 0 as is, 1 mirrored,
 * 2 flipped, 3 turned half round. Colour sets and animation rows are both palettes, so the
 * constructor's last argument is not needed.
 */
public final class Sprite
{
    /**
     * Maps orientation frame & 3 to a drawRegion transform: 0 none, 1 TRANS_MIRROR (2), 2
     * TRANS_MIRROR_ROT180 (1, a top to bottom flip), 3 TRANS_ROT180 (3).
     */
    private static final int[] TRANSFORMS = {0, 2, 1, 3};

    private Image image;
    private int x0, y0, variant, frames, palettes, frame, palette;

    // Size of one frame
    public int width, height;

    public Sprite(InputStream is, int size, int variant, Image image, boolean animated) throws IOException
    {
        DataInputStream in = new DataInputStream(is);
        x0 = in.readShort();
        y0 = in.readShort();
        width = in.readShort();
        height = in.readShort();
        // Both counts must be at least 1, because paint takes frame and palette modulo them.
        frames = in.readByte();
        palettes = in.readByte();
        // When no image is passed, the PNG is read from the rest of the stream.
        this.image = image != null ? image : Image.createImage(in);
        this.variant = variant;
    }

    public void setFrame(int frame)
    {
        this.frame = frame;
    }

    public void setPalette(int palette)
    {
        this.palette = palette;
    }

    public void draw(Graphics g, int x, int y)
    {
        draw(g, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void draw(Graphics g, int x, int y, int anchor)
    {
        draw(g, x, y, 0, 0, width, height, anchor);
    }

    public void draw(Graphics g, int x, int y, int sx, int sy, int w, int h)
    {
        draw(g, x, y, sx, sy, w, h, Graphics.TOP | Graphics.LEFT);
    }

    // Draws the part (sx, sy, w, h) of the current frame, anchored at (x, y).
    public void draw(Graphics g, int x, int y, int sx, int sy, int w, int h, int anchor)
    {
        // Moves the point to the top-left corner of the part. For example, HCENTER with w 20 moves
        // x 10 to the left.
        x -= (anchor & Graphics.HCENTER) != 0 ? w / 2 : (anchor & Graphics.RIGHT) != 0 ? w : 0;
        y -= (anchor & Graphics.VCENTER) != 0 ? h / 2 : (anchor & Graphics.BOTTOM) != 0 ? h : 0;
        paint(g, x - sx, y - sy, x, y, w, h);
    }

    // Covers (x, y, w, h) by repeating the part (sx, sy, sw, sh) of the current frame.
    public void draw(Graphics g, int x, int y, int w, int h, int sx, int sy, int sw, int sh)
    {
        // The last column and row are cut to what is left: w 50 with sw 20 gives pieces 20, 20 and
        // 10. sw and sh must be positive, or the loops never end.
        for (int j = 0; j < h; j += sh)
        {
            for (int i = 0; i < w; i += sw)
            {
                paint(g, x + i - sx, y + j - sy, x + i, y + j, Math.min(sw, w - i), Math.min(sh, h - j));
            }
        }
    }

    // Covers (x, y, w, h) by repeating the current frame.
    public void draw(Graphics g, int x, int y, int w, int h)
    {
        draw(g, x, y, w, h, 0, 0, width, height);
    }

    // Draws the whole current frame at (x, y), clipped to (cx, cy, cw, ch).
    private void paint(Graphics g, int x, int y, int cx, int cy, int cw, int ch)
    {
        // clipRect can only narrow the clip, so the caller's clip is saved here and put back after
        // drawing.
        int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
        g.clipRect(cx, cy, cw, ch);
        // Variant 0 walks down the column and wraps. Frame 5 of 4 frames with height 16 reads from
        // y0 + 16.
        int sy = y0 + (variant == 0 ? frame % frames : 0) * height;
        g.drawRegion(image, x0 + palette % palettes * width, sy, width, height,
                variant == 0 ? 0 : TRANSFORMS[frame & 3], x, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipW, clipH);
    }
}
