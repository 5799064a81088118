/*
 * Boots the game once and then checks its packed resources through the running canvas's own
 * loader, fonts and sprite drawing. The helper load turns a file into a game object, and count
 * finds the size of a string table. The helpers pixels and frame draw off-screen and return the
 * pixels, so drawings can be compared as int arrays. Every test reads RollIt.screen, which the
 * class setup makes ready first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the screens rest on in the built resources, loaded by the game's own loader: every
 * language has the same strings and fills its placeholders, the fonts have a glyph for every
 * character of the texts, and the turned frames of a sprite show its sheet turned.
 */
public class ResourcesTest
{
    /**
     * RollIt.screen, which every test uses for loading, fonts and string tables, exists only after
     * the MIDlet has booted. Reaching the main menu ensures it has.
     */
    @BeforeClass
    public static void start()
    {
        Phone.toMainMenu();
    }

    /**
     * Reads the whole file into memory so that the loader gets its exact byte length. The tests
     * cast type 4 results to StringTable and type 2 results to Sprite.
     */
    private static Object load(String file, int id, int type) throws Exception
    {
        InputStream in = RollIt.class.getResourceAsStream("/res/" + file);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; )
        {
            out.write(buf, 0, n);
        }
        byte[] data = out.toByteArray();
        return RollIt.screen.loadResource(new ByteArrayInputStream(data), id, data.length, type);
    }

    private static StringTable table(int id) throws Exception
    {
        return (StringTable) load("text" + id + ".txt", id, 4);
    }

    /**
     * Probes indexes from 0 until getString throws ArrayIndexOutOfBoundsException. For a table of
     * three strings, indexes 0 to 2 succeed, 3 throws, and 3 is returned. Any other exception
     * propagates.
     */
    private static int count(StringTable t)
    {
        int n = 0;
        try
        {
            for (; ; n++)
            {
                t.getString(n);
            }
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            return n;
        }
    }

    @Test
    public void everyLanguageHasTheSameStringsAndFillsItsPlaceholders() throws Exception
    {
        // Language 0 is the reference: UI tables 4, 5 and 6 are compared with table 3, and
        // long-text tables 34, 35 and 36 with table 33.
        for (int lang = 0; lang < 4; lang++)
        {
            assertEquals("ui strings of language " + lang, count(table(3)), count(table(3 + lang)));
            assertEquals("long texts of language " + lang, count(table(33)), count(table(33 + lang)));
            // Credits string 4 takes two values and welcome string 143 takes one, which is
            // non-ASCII. A '{' left in the result counts as an unfilled placeholder.
            String credits = table(33 + lang).getString(4, new String[] {"9.8.7", "65"});
            String welcome = table(3 + lang).getString(143, new String[] {"Zoë"});
            assertTrue(credits, credits.contains("9.8.7") && credits.contains("65") && credits.indexOf('{') < 0);
            assertTrue(welcome, welcome.contains("Zoë") && welcome.indexOf('{') < 0);
        }
    }

    // The pixels the font draws for the text, on grey
    private static int[] pixels(TextFont font, String s)
    {
        // The whole 40x30 area is returned, so two drawings match only if every pixel matches.
        Image img = Image.createImage(40, 30);
        Graphics g = img.getGraphics();
        g.setColor(0x808080);
        g.fillRect(0, 0, 40, 30);
        font.setStyle(0);
        font.drawString(g, s, 2, 2, Graphics.TOP | Graphics.LEFT);
        int[] rgb = new int[40 * 30];
        img.getRGB(rgb, 0, 40, 0, 0, 40, 30);
        return rgb;
    }

    @Test
    public void theFontsDrawEveryCharacterOfEveryLanguage() throws Exception
    {
        StringBuffer chars = new StringBuffer();
        StringTable names = RollIt.screen.getStringTable(2);
        for (int i = 0; i < count(names); i++)
        {
            chars.append(names.getString(i));
        }
        for (int lang = 0; lang < 4; lang++)
        {
            // t takes only the values 3 and 33, giving the UI table and the long-text table of
            // each language.
            for (int t = 3; t <= 33; t += 30)
            {
                StringTable table = table(t + lang);
                for (int i = 0; i < count(table); i++)
                {
                    chars.append(table.getString(i));
                }
            }
        }
        int[] fonts = {1, 38, 185};
        for (int f = 0; f < fonts.length; f++)
        {
            TextFont font = RollIt.screen.getFont(fonts[f]);
            // A character drawn exactly like '?' counts as missing from the font. '?' and line
            // breaks are skipped, and indexOf(c) == i tests each distinct character only once.
            int[] unknown = pixels(font, "?");
            for (int i = 0; i < chars.length(); i++)
            {
                char c = chars.charAt(i);
                if (c != '?' && c != '\n' && chars.toString().indexOf(c) == i)
                {
                    assertFalse("font " + fonts[f] + " lacks '" + c + "'", java.util.Arrays.equals(unknown, pixels(font, "" + c)));
                }
            }
        }
    }

    // The frame drawn alone, as rows of pixels
    private static int[] frame(Sprite s, int frame)
    {
        // The image is exactly the sprite's size and is drawn at the origin, so the pixel indexes
        // below line up with the sheet.
        s.setFrame(frame);
        Image img = Image.createImage(s.width, s.height);
        s.draw(img.getGraphics(), 0, 0);
        int[] rgb = new int[s.width * s.height];
        img.getRGB(rgb, 0, s.width, 0, 0, s.width, s.height);
        return rgb;
    }

    @Test
    public void turnedFramesShowTheSheetMirroredFlippedAndTurned() throws Exception
    {
        // The aim cursor: four orientations, frames 1, 2, 3 = mirrored, flipped, half turned
        Sprite s = (Sprite) load("s162.spr", 162, 2);
        int w = s.width, h = s.height;
        int[] plain = frame(s, 0);
        int[] mirrored = new int[plain.length], flipped = new int[plain.length], turned = new int[plain.length];
        // Example with w=4 and h=2: plain index 1 (y=0, x=1) goes to mirrored index 2, flipped
        // index 5 and turned index 6.
        for (int y = 0; y < h; y++)
        {
            for (int x = 0; x < w; x++)
            {
                mirrored[y * w + w - 1 - x] = plain[y * w + x];
                flipped[(h - 1 - y) * w + x] = plain[y * w + x];
                turned[(h - 1 - y) * w + w - 1 - x] = plain[y * w + x];
            }
        }
        // Without this check, a left-right symmetric sheet would make the mirrored-frame check
        // pass whatever frame 1 shows.
        assertFalse(java.util.Arrays.equals(plain, mirrored));
        assertArrayEquals(mirrored, frame(s, 1));
        assertArrayEquals(flipped, frame(s, 2));
        assertArrayEquals(turned, frame(s, 3));
    }
}
