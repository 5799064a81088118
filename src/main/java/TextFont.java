import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A bitmap font: one strip of white glyphs (other pixels, e.g. a shadow, stay as they are),
 * recoloured once for each style it is built with.
 * File: the characters (writeUTF), one byte of advance width per character, a byte style count
 * and one RGB int per style, then the glyph PNG (absent when the loader passes the image).
 * The glyph of character i starts at the sum of the widths before it.
 */
public final class TextFont
{
    private String chars;
    private byte[] widths;
    private int[] offsets;
    private Image[] styles;
    private Image plain, current;

    public int height;

    public TextFont(InputStream is, Image image) throws IOException
    {
        this(is, image, null);
    }

    // Only the listed styles are built; the first one stands in for any other.
    public TextFont(InputStream is, Image image, int[] built) throws IOException
    {
        DataInputStream in = new DataInputStream(is);
        chars = in.readUTF();
        widths = new byte[chars.length()];
        in.readFully(widths);
        offsets = new int[widths.length];
        // Offsets are running sums of the widths: widths 5, 7, 4 give offsets 0, 5, 12.
        for (int i = 1; i < widths.length; i++)
        {
            offsets[i] = offsets[i - 1] + widths[i - 1];
        }
        int[] colours = new int[in.readByte()];
        for (int i = 0; i < colours.length; i++)
        {
            colours[i] = in.readInt();
        }
        if (image == null)
        {
            image = Image.createImage(in);
        }
        if (built == null)
        {
            built = new int[colours.length];
            for (int i = 0; i < built.length; i++)
            {
                built[i] = i;
            }
        }
        int w = image.getWidth();
        height = image.getHeight();
        int[] rgb = new int[w * height];
        int[] tinted = new int[rgb.length];
        image.getRGB(rgb, 0, w, 0, 0, w, height);
        styles = new Image[colours.length];
        // Styles are built from last to first, so plain ends up as the first listed style.
        for (int k = built.length - 1; k >= 0; k--)
        {
            for (int i = 0; i < rgb.length; i++)
            {
                // Only pure white pixels take the colour, and they keep their alpha: 0x80ffffff
                // with 0xff0000 becomes 0x80ff0000.
                tinted[i] = (rgb[i] & 0xffffff) == 0xffffff ? rgb[i] & 0xff000000 | colours[built[k]] : rgb[i];
            }
            plain = styles[built[k]] = Image.createRGBImage(tinted, w, height, true);
        }
        current = plain;
    }

    public void setStyle(int style)
    {
        // A style that is out of range or was not built falls back to plain.
        current = style >= 0 && style < styles.length && styles[style] != null ? styles[style] : plain;
    }

    private int index(char c)
    {
        int i = chars.indexOf(c);
        // Characters not in the font use the glyph of '?', so the font must contain one.
        return i >= 0 ? i : chars.indexOf('?');
    }

    public int stringWidth(String s)
    {
        int w = 0;
        for (int i = 0; i < s.length(); i++)
        {
            w += widths[index(s.charAt(i))];
        }
        return w;
    }

    public void drawString(Graphics g, String s, int x, int y, int anchor)
    {
        int w = stringWidth(s);
        x -= (anchor & Graphics.HCENTER) != 0 ? w / 2 : (anchor & Graphics.RIGHT) != 0 ? w : 0;
        // BASELINE is treated the same as BOTTOM.
        y -= (anchor & Graphics.VCENTER) != 0 ? height / 2 : (anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0 ? height : 0;
        for (int i = 0; i < s.length(); i++)
        {
            int c = index(s.charAt(i));
            g.drawRegion(current, offsets[c], 0, widths[c], height, 0, x, y, Graphics.TOP | Graphics.LEFT);
            x += widths[c];
        }
    }

    // Breaks text into lines no wider than width, at spaces and at line breaks.
    public String[] wrap(String text, int width)
    {
        Vector lines = new Vector();
        int start = 0, space = -1;
        for (int i = 0; i <= text.length(); i++)
        {
            // The end of the text acts as a line break, so the last line is added.
            char c = i < text.length() ? text.charAt(i) : '\n';
            if (c == ' ' || c == '\n')
            {
                // When the words since start no longer fit, the line ends at the previous space. A
                // single word wider than width stays on its own line.
                if (space > start && stringWidth(text.substring(start, i)) > width)
                {
                    lines.addElement(text.substring(start, space));
                    start = space + 1;
                }
                if (c == '\n')
                {
                    lines.addElement(text.substring(start, i));
                    start = i + 1;
                }
                // This is also set on a line break; start is then past it, so no later break
                // reaches back across it.
                space = i;
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
