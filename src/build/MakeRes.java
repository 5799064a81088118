/*
 * Builds every placeholder resource from the tables below and writes each file into dir, which
 * main sets before anything is written. Each SPRITES row and each PIECES id becomes a nine-field
 * descriptor with defaults filled in. A sprite with no image id is painted into its own image, and
 * the PNG is embedded after its header. Sprites that share an image id are stacked into one PNG,
 * and each .spr gets only a header with its y offset. Fonts are rendered next, and last each
 * GROUPS entry is expanded into a g<N>.txt list, with a silent WAV written for every sound entry.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Writes the placeholder resources of /res: blank sprite sheets, bitmap fonts made from DejaVu,
 * silent sounds and the group lists g<N>.txt. Formats: see Sprite, TextFont, CONTRACTS.
 * Run once: java src/build/MakeRes.java src/main/resources/res
 */
public class MakeRes
{
    // {id, width, height, frames, palettes, cell width, cell height, image id, grey}; 0 = default
    // (1 frame, 1 palette, one cell, PNG inside the sprite file, hue); grey 1 = palette 0 grey.
    // 139: the two halves of the area the board turns in, repainted each frame.
    static final int[][] SPRITES = {
        {8, 16, 14}, {9, 9, 18, 1, 1, 3, 9}, {7, 16, 14}, {10, 33, 16, 1, 1, 11}, {11, 6, 16, 1, 1, 2},
        {13, 16, 320, 2, 1, 0, 0, 12}, {14, 40, 40}, {15, 40, 40}, {16, 40, 40}, {17, 40, 40},
        {18, 40, 40}, {19, 40, 40}, {20, 40, 40}, {21, 40, 40}, {22, 40, 40}, {23, 46, 46},
        {24, 120, 90}, {25, 54, 18, 1, 1, 18}, {26, 96, 16, 1, 1, 16}, {27, 100, 40},
        {28, 276, 92, 1, 1, 92}, {29, 60, 80, 1, 1, 20}, {30, 160, 60}, {31, 176, 208}, {32, 32, 32},
        {39, 72, 24, 1, 1, 24}, {40, 32, 32}, {41, 3, 9}, {42, 60, 300}, {43, 20, 3}, {44, 8, 300},
        {45, 20, 9}, {46, 20, 3}, {47, 8, 9}, {48, 130, 10}, {50, 134, 46, 3, 1, 0, 0, 49},
        {52, 96, 18, 3, 1, 0, 0, 51}, {53, 10, 14}, {54, 52, 52}, {55, 156, 52, 1, 1, 52},
        {56, 8, 24}, {57, 8, 24}, {139, 100, 200, 2}, {140, 208, 16, 1, 6, 0, 0, 138},
        {141, 208, 16, 1, 6, 0, 0, 138}, {142, 176, 192}, {143, 32, 192, 1, 6, 0, 0, 138},
        {162, 128, 32, 1, 1, 32}, {163, 64, 48, 1, 1, 16, 16}, {164, 80, 16, 1, 6, 16, 0, 158},
        {165, 64, 16, 1, 6, 16, 0, 159}, {166, 96, 32, 1, 6, 32, 0, 160}, {169, 24, 24},
        {170, 32, 16, 1, 6, 16, 0, 161}, {171, 156, 52, 1, 1, 52}, {172, 40, 40}, {173, 40, 40},
        {174, 80, 16, 1, 1, 16}, {175, 63, 21, 1, 1, 21}, {176, 372, 62, 1, 1, 62},
        {177, 208, 52, 1, 1, 52}, {178, 144, 24, 1, 1, 24}, {183, 60, 60, 1, 2, 0, 0, 182},
        {184, 150, 16, 1, 2, 0, 0, 182}, {187, 40, 22, 1, 2, 0, 0, 186}, {192, 5, 16},
        {193, 14, 10, 1, 4, 0, 0, 191, 1}, {194, 14, 8, 1, 3, 0, 0, 190}, {195, 14, 14}, {196, 14, 14},
        {197, 10, 12}, {198, 16, 14}, {199, 14, 14}, {200, 190, 38, 1, 1, 38}, {201, 14, 14},
        {202, 14, 6},
    };
    // Board pieces (drawn by Reel), all 20 x 20 and grey, as no die is
    static final String PIECES = "58-63 65-70 72-77 79-88 91-96 98-103 105-107 109-112 114-136 144-157";
    // Sprites tiled or stretched: no border, so the repeats show no seams
    static final String PLAIN = " 9 10 11 13 41 42 43 45 52 192 193 194 ";

    // Group N: entries in load order; i image, b board, s sprite, f font, t text, w sound.
    // Boards and texts are only listed: their helpers write those files.
    static final String[] GROUPS = {
        "0: i0 f1", "1: t2", "2: t3 t33", "3: t4 t34", "4: t5 t35", "5: t6 t36",
        "6: w37 w203-212", "7: s27-31", "8: f38 f185", "9: f38 f185", "10: f38 f185", "11: f38 f185",
        "12: s8 s9 s7 s10 s11 i12 s13 s14-26 s32 s39-48 i49 s50 i51 s52-57 s192 s195 s198 s199",
        "13: s58-63 b64", "14: s65-70 b71", "15: s72-77 b78", "16: s79-88", "17: b89", "18: b90",
        "19: s91-96 b97", "20: s98-103 b104", "21: s105-107 b108 s109-112 b113", "22: s114-136 b137",
        "23: i138 s139-157 i186 s187 i190 i191 s193 s194 s196 s197 s200-202",
        "24: i158 i159 i160 i161 s162-166 s169-178 i182 s183 s184 i188 f189",
    };

    /**
     * Output directory; write resolves every file name against it, so it must be set before the
     * first write.
     */
    static File dir;

    public static void main(String[] args) throws Exception
    {
        dir = new File(args[0]);
        dir.mkdirs();
        List<int[]> all = new ArrayList<>();
        for (int[] s : SPRITES)
        {
            all.add(s);
        }
        for (String range : PIECES.split(" "))
        {
            String[] ab = range.split("-");
            for (int id = Integer.parseInt(ab[0]); id <= Integer.parseInt(ab[1]); id++)
            {
                // Zeros in the frames, palettes, cell and image fields fall back to defaults, and
                // the final 1 makes palette 0 grey; id 58 becomes one 20 x 20 frame with its PNG
                // inside its own file.
                all.add(new int[] {id, 20, 20, 0, 0, 0, 0, 0, 1});
            }
        }
        // Sprites sharing an image are stacked in it top to bottom.
        Map<Integer, List<int[]>> shared = new HashMap<>();
        for (int[] s : all)
        {
            // Starts from the defaults and lets each nonzero field override them, so a field
            // cannot be set to 0; {9, 9, 18, 1, 1, 3, 9} gives d = {9, 9, 18, 1, 1, 3, 9, 0, 0},
            // which is 3 x 9 cells, three across and two down.
            int[] d = {s[0], s[1], s[2], 1, 1, s[1], s[2], 0, 0};
            for (int i = 3; i < s.length; i++)
            {
                d[i] = s[i] != 0 ? s[i] : d[i];
            }
            if (d[7] == 0)
            {
                // Palettes lie side by side and frames are stacked; {139, 100, 200, 2} gives a 100
                // x 400 image.
                BufferedImage img = new BufferedImage(d[1] * d[4], d[2] * d[3], BufferedImage.TYPE_INT_ARGB);
                paint(img, d, 0);
                write("s" + d[0] + ".spr", header(d, 0, png(img)));
            }
            else
            {
                // Members keep the order of all, with SPRITES before PIECES, and that order fixes
                // each member's y offset below.
                shared.computeIfAbsent(d[7], k -> new ArrayList<>()).add(d);
            }
        }
        for (Map.Entry<Integer, List<int[]>> e : shared.entrySet())
        {
            // The image is as wide as its widest member and as tall as all of them together; image
            // 138 holds 140 and 141 (1248 x 16 each) and 143 (192 x 192), giving 1248 x 224 with y
            // offsets 0, 16 and 32.
            int w = 0, h = 0;
            for (int[] d : e.getValue())
            {
                w = Math.max(w, d[1] * d[4]);
                h += d[2] * d[3];
            }
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            int y = 0;
            for (int[] d : e.getValue())
            {
                paint(img, d, y);
                // An empty PNG after the header marks a sprite whose pixels are in i<image>.png at
                // row y.
                write("s" + d[0] + ".spr", header(d, y, new byte[0]));
                y += d[2] * d[3];
            }
            write("i" + e.getKey() + ".png", png(img));
        }
        // Code points 32 to 383 except 127 to 160 give 318 characters, and the typographic marks
        // below bring the set to 327.
        String text = "";
        for (char c = 32; c < 384; c++)
        {
            text += c >= 127 && c < 161 ? "" : String.valueOf(c);
        }
        text += "\u2018\u2019\u201c\u201d\u2013\u2014\u2026\u20ac\u2022";
        // Font 1 puts its glyph sheet in i0.png and font 189 puts its sheet in i188.png, which are
        // the images groups 0 and 24 list beside them; the other two fonts keep the sheet inside.
        font(1, 0, "DejaVuSansCondensed-Bold", 9, text, 0xffffff, 0xa0a8b0, 0xffe040, 0xc0f0ff);
        font(38, -1, "DejaVuSans", 11, text, 0xffffff);
        font(185, -1, "DejaVuSans-Bold", 16, text, 0xfff080);
        font(189, 188, "DejaVuSans-Bold", 12, "0123456789+-/:x? ", 0xffffff, 0xff5050, 0x50e050,
                0x5090ff, 0xffe040, 0xd070ff, 0xffa040);
        for (String g : GROUPS)
        {
            int n = g.indexOf(':');
            StringBuilder out = new StringBuilder();
            // n + 2 skips the colon and the space after the group number.
            for (String e : g.substring(n + 2).split(" "))
            {
                // The position in this string is the type number: i 0, b 1, s 2, f 3, t 4, w 7;
                // the names below are picked with the same index.
                int type = "ibsft  w".indexOf(e.charAt(0));
                String[] ab = e.substring(1).split("-");
                // A single id such as i0 has no dash, so ab has one element and the range is that
                // id alone; s14-26 covers 14 to 26.
                for (int id = Integer.parseInt(ab[0]); id <= Integer.parseInt(ab[ab.length - 1]); id++)
                {
                    // w203-212 lists snd203.wav to snd212.wav as type 7, and t33 lists text33.txt
                    // as type 4.
                    String name = new String[] {"i", "board", "s", "f", "text", "", "", "snd"}[type] + id
                            + new String[] {".png", ".txt", ".spr", ".fnt", ".txt", "", "", ".wav"}[type];
                    out.append(id).append(' ').append(type).append(' ').append(name).append('\n');
                    if (type == 7)
                    {
                        // Sound files are written here as they are listed; images, sprites and
                        // fonts were written above.
                        write(name, silence());
                    }
                }
            }
            write("g" + g.substring(0, n) + ".txt", out.toString().getBytes("UTF-8"));
        }
    }

    // Fills each frame of each palette; cells inside a frame get their own shade, lighter to the
    // right (a die's lit column is its own colour).
    static void paint(BufferedImage img, int[] d, int y0)
    {
        Graphics2D g = img.createGraphics();
        for (int p = 0; p < d[4]; p++)
        {
            for (int f = 0; f < d[3]; f++)
            {
                for (int cy = 0; cy < d[2]; cy += d[6])
                {
                    for (int cx = 0; cx < d[1]; cx += d[5])
                    {
                        // Multi-palette sprites spread their palettes evenly around the hue
                        // circle, and others take a hue from the id; for id 8, 8 x 0.618 + 0.5 =
                        // 5.444 acts as hue 0.444.
                        float hue = d[4] > 1 ? p / (float) d[4] : d[0] * 0.618f + 0.5f;
                        // Palette p is shifted right by p sprite widths, and frame f is shifted
                        // down by f heights below the sprite's own offset y0.
                        int x = p * d[1] + cx, y = y0 + f * d[2] + cy;
                        // Brightness steps through 0.75, 0.57 and 0.39 by frame plus cell row,
                        // modulo 3, and gains 0.05 for each cell column; the third column of row 0
                        // in frame 0 gets 0.85.
                        Color c = Color.getHSBColor(hue, d[8] == 1 && p == 0 ? 0 : 0.65f,
                                0.75f - 0.18f * ((f + cy / d[6]) % 3) + cx / d[5] * 0.05f);
                        g.setColor(c);
                        g.fillRect(x, y, d[5], d[6]);
                        // PLAIN is padded with spaces at both ends so only whole ids match; 9 is
                        // listed, and 19 does not match inside 192.
                        if (PLAIN.indexOf(" " + d[0] + " ") < 0)
                        {
                            g.setColor(c.darker().darker());
                            // Width and height less one keep the outline inside the cell.
                            g.drawRect(x, y, d[5] - 1, d[6] - 1);
                            // A light corner mark shows the orientation.
                            g.setColor(Color.WHITE);
                            g.fillRect(x + 1, y + 1, 2, 2);
                        }
                    }
                }
            }
        }
    }

    /**
     * Layout: a zero short, y in the image, width, height, a frame count byte and a palette count
     * byte, then the PNG bytes, which may be empty.
     */
    static byte[] header(int[] d, int y, byte[] png) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(0);
        out.writeShort(y);
        out.writeShort(d[1]);
        out.writeShort(d[2]);
        out.writeByte(d[3]);
        out.writeByte(d[4]);
        out.write(png);
        return bytes.toByteArray();
    }

    // White glyphs with a black shadow one pixel down and right; image -1 keeps the PNG inside.
    static void font(int id, int image, String face, int size, String chars, int... colours) throws Exception
    {
        // The face is loaded from the system DejaVu directory, and createFont throws if the file
        // is not there.
        Font font = Font.createFont(Font.TRUETYPE_FONT, new File("/usr/share/fonts/truetype/dejavu/" + face + ".ttf"))
                .deriveFont((float) size);
        // This 1 x 1 image only supplies metrics and a render context for measuring.
        Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        FontMetrics fm = g.getFontMetrics(font);
        int w = 0;
        byte[] widths = new byte[chars.length()];
        int[] shift = new int[widths.length];
        for (int i = 0; i < widths.length; i++)
        {
            // The advance, widened where the glyph or its shadow would spill out of its cell
            java.awt.Rectangle r = font.createGlyphVector(g.getFontRenderContext(), chars.substring(i, i + 1))
                    .getPixelBounds(null, 0, 0);
            // A glyph that reaches left of its origin is moved right so it stays inside its cell.
            shift[i] = Math.max(0, -r.x);
            // Width is the shift plus the larger of the advance and the ink's right edge plus one
            // shadow column; for r.x = -1, r.width = 6 and advance 5 that is 1 + 6 = 7, and a
            // blank glyph such as space keeps its advance.
            widths[i] = (byte) (shift[i] + Math.max(fm.charWidth(chars.charAt(i)), r.width == 0 ? 0 : r.x + r.width + 1));
            w += widths[i];
        }
        // The extra row holds the shadow under the descent.
        BufferedImage img = new BufferedImage(w, fm.getAscent() + fm.getDescent() + 1, BufferedImage.TYPE_INT_ARGB);
        g = img.createGraphics();
        // With antialiasing off, every glyph pixel is fully on or off.
        g.setRenderingHint(java.awt.RenderingHints.KEY_TEXT_ANTIALIASING, java.awt.RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(font);
        for (int i = 0, x = 0; i < widths.length; x += widths[i++])
        {
            g.setColor(Color.BLACK);
            // The shadow is drawn first so the white glyph covers it where they overlap.
            g.drawString(chars.substring(i, i + 1), x + shift[i] + 1, fm.getAscent() + 1);
            g.setColor(Color.WHITE);
            g.drawString(chars.substring(i, i + 1), x + shift[i], fm.getAscent());
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Layout: the characters as modified UTF-8, one width byte per character, a colour count,
        // the RGB ints, then the sheet PNG when image is negative.
        out.writeUTF(chars);
        out.write(widths);
        out.writeByte(colours.length);
        for (int c : colours)
        {
            out.writeInt(c);
        }
        if (image < 0)
        {
            out.write(png(img));
        }
        else
        {
            write("i" + image + ".png", png(img));
        }
        write("f" + id + ".fnt", bytes.toByteArray());
    }

    // 0.1 s of 8 kHz 8-bit mono silence
    static byte[] silence() throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // 800 one-byte samples at 8000 Hz last 0.1 s.
        int n = 800;
        out.writeBytes("RIFF");
        // WAV integers are little-endian, while DataOutputStream writes big-endian, hence
        // reverseBytes; 36 + n counts every byte after this field.
        out.writeInt(Integer.reverseBytes(36 + n));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        // Format 1 (PCM) and channel count 1.
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeInt(Integer.reverseBytes(8000));
        // Byte rate 8000 is the sample rate times one channel times one byte, and block align is
        // 1.
        out.writeInt(Integer.reverseBytes(8000));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 8));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(n));
        for (int i = 0; i < n; i++)
        {
            // 128 is the silent midpoint of unsigned 8-bit PCM.
            out.writeByte(128);
        }
        return bytes.toByteArray();
    }

    static byte[] png(BufferedImage img) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bytes);
        return bytes.toByteArray();
    }

    static void write(String name, byte[] data) throws IOException
    {
        // An existing file of the same name is overwritten, and the stream is closed even when the
        // write fails.
        try (FileOutputStream out = new FileOutputStream(new File(dir, name)))
        {
            out.write(data);
        }
    }
}
