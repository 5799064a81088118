import java.io.DataOutputStream;
import java.io.FileOutputStream;

// Writes /666, the game tables that GameCanvas.loadResources reads, from the readable data below.
// Run: java src/build/Make666.java <outfile>
// Every level of a table is its length as a byte followed by its entries from the last to the
// first (the reader fills each level back to front); values are bytes, or shorts where noted.
public class Make666
{
    /**
     * Set by main before the first write. Every writer below goes through this one stream, so the
     * order of the calls in main is the file layout.
     */
    static DataOutputStream out;

    // ---- RollScreen: the title intro (19 dice) --------------------------------
    // Paint frames before die i lands, and its offset from the screen centre (a hexagon)
    static int[] dieDelays = { 0, 2, 4, 6, 8, 10, 12, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25 };
    /**
     * dieX, dieY and dieDelays are parallel: entry i of each belongs to die i, so all three must
     * keep 19 entries.
     */
    static int[] dieX = { 0, 0, 17, 17, 0, -17, -17, 0, 17, 35, 35, 35, 17, 0, -17, -35, -35, -35, -17 };
    static int[] dieY = { 0, -20, -10, 10, 20, 10, -10, -40, -30, -20, 0, 20, 30, 40, 30, 20, 0, -20, -30 };
    // y offset of the dice row over the 8 drop frames
    static int[] dieStartY = { -120, -90, -60, -30, 0, -12, -4, 0 };

    // ---- RollScreen: the special-die demo --------------------------------------
    // Seven cells around the centre of sprite 24: 0-3 the bottom row, 4-6 the row above
    static int[] cellX = { -27, -9, 9, 27, -18, 0, 18 };
    /**
     * Rows are 9 apart and cells 18 apart, so the upper row sits over the gaps of the lower one.
     */
    static int[] cellY = { 9, 9, 9, 9, -9, -9, -9 };
    // Scripts [set][frame][command]: {0,die,type,colour,cell} place, {1,die,cell} slide,
    // {2,die} light up, {3,die} vanish, {4,die} spend a charge, {5,die,colour} recolour,
    // {6} wait 250 ms (first in its frame, never with a slide). Dice per set: RollScreen.sizes*.
    // Type 1: the joker joins any colour and takes all of that colour
    static int[][][][] scriptsEasy = {
        { { { 6 }, { 0, 0, 0, 0, 0 }, { 0, 1, 0, 0, 1 }, { 0, 2, 1, -1, 6 } },
          { { 1, 2, 2 } },
          { { 6 }, { 2, 0 }, { 2, 1 }, { 2, 2 } },
          { { 6 }, { 3, 0 }, { 3, 1 }, { 3, 2 } } },
        { { { 6 }, { 0, 0, 0, 1, 0 }, { 0, 1, 0, 1, 1 }, { 0, 2, 0, 2, 3 }, { 0, 3, 0, 1, 5 }, { 0, 4, 1, -1, 6 } },
          { { 1, 4, 2 } },
          { { 6 }, { 2, 0 }, { 2, 1 }, { 2, 4 }, { 2, 3 } },
          { { 6 }, { 3, 0 }, { 3, 1 }, { 3, 4 }, { 3, 3 } },
          { { 1, 2, 1 } } },
        { { { 6 }, { 0, 0, 0, 3, 0 }, { 0, 1, 0, 3, 1 }, { 0, 2, 0, 3, 3 }, { 0, 3, 0, 4, 4 }, { 0, 4, 1, -1, 5 } },
          { { 1, 4, 2 } },
          { { 6 }, { 2, 0 }, { 2, 1 }, { 2, 4 }, { 2, 2 } },
          { { 6 }, { 3, 0 }, { 3, 1 }, { 3, 4 }, { 3, 2 } } } };
    // Type 2: the bomb clears its whole row
    static int[][][][] scriptsMedium = {
        { { { 6 }, { 0, 0, 0, 0, 0 }, { 0, 1, 0, 0, 1 }, { 0, 2, 0, 1, 3 }, { 0, 3, 0, 2, 4 }, { 0, 4, 2, 0, 6 } },
          { { 1, 4, 2 } },
          { { 6 }, { 2, 0 }, { 2, 1 }, { 2, 4 } },
          { { 6 }, { 3, 0 }, { 3, 1 }, { 3, 4 }, { 3, 2 } },
          { { 1, 3, 0 } } },
        { { { 6 }, { 0, 0, 0, 2, 1 }, { 0, 1, 0, 2, 2 }, { 0, 2, 0, 3, 0 }, { 0, 3, 0, 4, 5 }, { 0, 4, 2, 2, 6 } },
          { { 1, 4, 3 } },
          { { 6 }, { 2, 0 }, { 2, 1 }, { 2, 4 } },
          { { 6 }, { 3, 0 }, { 3, 1 }, { 3, 4 }, { 3, 2 } },
          { { 1, 3, 1 } } } };
    // Type 4: spends a charge to recolour its neighbours
    static int[][][][] scriptsHard = {
        { { { 6 }, { 0, 0, 4, 0, 5 }, { 0, 1, 0, 1, 1 }, { 0, 2, 0, 2, 2 }, { 0, 3, 0, 0, 0 }, { 0, 4, 0, 3, 3 },
            { 0, 5, 0, 0, 6 } },
          { { 6 }, { 4, 0 } },
          { { 6 }, { 5, 1, 0 }, { 5, 2, 0 } },
          { { 6 }, { 2, 3 }, { 2, 1 }, { 2, 2 } },
          { { 6 }, { 3, 3 }, { 3, 1 }, { 3, 2 } },
          { { 1, 0, 1 } } } };
    // Type 8: takes the dice of one colour around it
    static int[][][][] scriptsExpert = {
        { { { 6 }, { 0, 0, 0, 1, 0 }, { 0, 1, 0, 1, 2 }, { 0, 2, 0, 2, 3 }, { 0, 3, 8, -2, 4 } },
          { { 1, 3, 1 } },
          { { 6 }, { 2, 0 }, { 2, 1 }, { 2, 3 } },
          { { 6 }, { 3, 0 }, { 3, 1 }, { 3, 3 } } },
        { { { 6 }, { 0, 0, 0, 4, 0 }, { 0, 1, 0, 4, 2 }, { 0, 2, 0, 4, 5 }, { 0, 3, 0, 5, 3 }, { 0, 4, 8, -2, 6 } },
          { { 1, 4, 1 } },
          { { 6 }, { 2, 0 }, { 2, 1 }, { 2, 2 }, { 2, 4 } },
          { { 6 }, { 3, 0 }, { 3, 1 }, { 3, 2 }, { 3, 4 } } },
        { { { 6 }, { 0, 0, 0, 3, 1 }, { 0, 1, 0, 3, 3 }, { 0, 2, 0, 0, 0 }, { 0, 3, 0, 3, 6 }, { 0, 4, 8, -2, 5 } },
          { { 1, 4, 2 } },
          { { 6 }, { 2, 0 }, { 2, 1 }, { 2, 3 }, { 2, 4 } },
          { { 6 }, { 3, 0 }, { 3, 1 }, { 3, 3 }, { 3, 4 } } } };

    // ---- StageScreen -----------------------------------------------------------
    // Puzzle (mode 2), by board kind 0-7: dice, and colour groups (dividing the dice)
    static int[] unitTotals = { 6, 6, 8, 6, 8, 6, 8, 10 };
    static int[] groupCounts = { 2, 2, 2, 2, 2, 2, 2, 2 };
    // Timed levels (mode 1), [kind][stage-1]: dice to clear for the next stage; main() sums them,
    // as the game counts the dice cleared in all (short)
    static int[][] clearGoal = {
        { 15, 20, 25, 30, 35, 40, 45 }, { 16, 21, 26, 31, 36, 41, 46 }, { 17, 22, 27, 32, 37, 42, 47 },
        { 18, 23, 28, 33, 38, 43, 48 }, { 19, 24, 29, 34, 39, 44, 49 }, { 20, 25, 30, 35, 40, 45, 50 } };
    // Modes 1 and 3, [kind][stage-1, at most 7]: dice on the board, colours in play
    static int[][] pieceTable = {
        { 14, 14, 15, 15, 16, 16, 17, 17 }, { 14, 14, 15, 15, 16, 16, 17, 17 }, { 14, 14, 15, 15, 16, 16, 17, 17 },
        { 14, 14, 15, 15, 16, 16, 17, 17 }, { 18, 18, 19, 19, 20, 20, 21, 21 }, { 18, 18, 19, 19, 20, 20, 21, 21 } };
    /**
     * [kind][stage-1]: colours in play, paired with pieceTable, so each row needs the same 8
     * entries.
     */
    static int[][] unitCountTable = {
        { 3, 3, 3, 4, 4, 4, 4, 5 }, { 3, 3, 3, 4, 4, 4, 4, 5 }, { 3, 3, 4, 4, 4, 4, 5, 5 },
        { 3, 3, 4, 4, 4, 4, 5, 5 }, { 3, 4, 4, 4, 4, 5, 5, 5 }, { 3, 4, 4, 4, 4, 5, 5, 5 } };
    // Modes 1 and 3, [kind][stage-1][special 0-3]: dice to clear before a special comes again
    static int[][][] unlockCounts = cube(6, 8, new int[] { 12, 15, 18, 20 });
    // Timed levels, [kind][stage-1]: timer drain per second (the timer holds 1000)
    static int[][] timeCosts = {
        { 12, 13, 14, 15, 16, 17, 18, 20 }, { 12, 13, 14, 15, 16, 17, 18, 20 }, { 13, 14, 15, 16, 17, 18, 19, 21 },
        { 13, 14, 15, 16, 17, 18, 19, 21 }, { 14, 15, 16, 17, 18, 19, 20, 22 }, { 14, 15, 16, 17, 18, 19, 20, 22 } };
    // Endless (mode 3), [stage-1]: dice cleared in all to pass the stage (short)
    static int[] stageTargets = { 20, 45, 75, 110, 150, 195, 245, 300, 360, 425, 495, 570, 650, 735, 825, 920, 1020,
        1125, 1235 };
    // Story (mode 0), by world 0-14: board kind
    static int[] kindByWorld = { 0, 1, 2, 3, 4, 5, 6, 7, 0, 2, 3, 1, 4, 5, 6 };
    // [world][stage]: score goal (short; stage 1 is won by clearing dice, its goal is only shown)
    static int[][] goalScores = {
        { 1500, 1500, 2000 }, { 1800, 1800, 2400 }, { 2100, 2100, 2800 }, { 2400, 2400, 3200 }, { 2700, 2700, 3600 },
        { 3000, 3000, 4000 }, { 3000 }, { 3200 }, { 3400 }, { 3600 }, { 3800 }, { 4000 }, { 4200 }, { 4400 },
        { 5000 } };
    // [world]: timer drain per second, time-out penalty (short), dice to clear in stage 1
    static int[] timeLimits = { 10, 10, 11, 11, 12, 12, 13, 13, 14, 14, 15, 15, 16, 16, 17 };
    /**
     * Written as shorts because the largest penalty, 500, does not fit in a byte.
     */
    static int[] penalties = { 200, 200, 250, 250, 300, 300, 350, 350, 400, 400, 450, 450, 500, 500, 500 };
    static int[] goalUnits = { 20, 22, 24, 26, 28, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30 };
    // [world][stage]: dice on the board, colours in play (also the tutorial, world 0)
    static int[][] unitBase = {
        { 14, 15, 16 }, { 14, 15, 16 }, { 14, 15, 16 }, { 10, 15, 16 }, { 18, 19, 20 }, { 18, 19, 20 }, { 22 },
        { 15 }, { 16 }, { 16 }, { 16 }, { 16 }, { 20 }, { 20 }, { 24 } };
    /**
     * Colours in play, the same shape as unitBase: one entry per stage of that world.
     */
    static int[][] unitBaseAlt = {
        { 3, 3, 3 }, { 3, 3, 4 }, { 3, 4, 4 }, { 3, 4, 4 }, { 4, 4, 4 }, { 4, 4, 5 }, { 4 }, { 4 }, { 4 }, { 4 },
        { 4 }, { 5 }, { 5 }, { 5 }, { 5 } };
    // [world][stage]: specials allowed (1 joker, 2 bomb, 4 charge, 8 blast), the one introduced (-1 none)
    static int[][] matchFlags = {
        { 0, 1, 1 }, { 1, 3, 3 }, { 3, 7, 7 }, { 7, 15, 15 }, { 15, 15, 15 }, { 15, 15, 15 }, { 15 }, { 15 }, { 15 },
        { 15 }, { 15 }, { 15 }, { 15 }, { 15 }, { 15 } };
    /**
     * The same shape as matchFlags. The entry is the bit matchFlags gains at stage 2; for example,
     * world 1 gives 1, the bomb, and its flags go from 1 to 3.
     */
    static int[][] bonusKind = {
        { -1, 0, -1 }, { -1, 1, -1 }, { -1, 2, -1 }, { -1, 3, -1 }, { -1, -1, -1 }, { -1, -1, -1 }, { -1 }, { -1 },
        { -1 }, { -1 }, { -1 }, { -1 }, { -1 }, { -1 }, { -1 } };
    // [world][stage][special]: dice to clear before it comes again, -1 = not allowed (from matchFlags)
    static int[][][] clearTable = new int[15][][];

    // ---- Reel ------------------------------------------------------------------
    // Cell tile sprite by reel kind 0-7 and 8 (the side reel of kind 6), plain and blocked (short)
    static int[] spriteIds = { 58, 72, 65, 79, 91, 98, 105, 116, 109 };
    /**
     * Parallel to spriteIds; each blocked tile is the plain tile id plus one.
     */
    static int[] frameIds = { 59, 73, 66, 80, 92, 99, 106, 117, 110 };
    // cos and sin x 100 of the quarter-turn animation steps (0, 15, ... 90 degrees)
    static int[] offsetX = { 100, 97, 87, 71, 50, 26, 0 };
    /**
     * The same list as offsetX in reverse, since sin t = cos(90 - t).
     */
    static int[] offsetY = { 0, 26, 50, 71, 87, 97, 100 };
    /**
     * An empty level is written as its length byte 0 alone, which keeps the reader's count of
     * tables in step.
     */
    static int[] none = {};
    /**
     * An empty two-level table is also that single 0 byte.
     */
    static int[][] none2 = {};

    public static void main(String[] args) throws Exception
    {
        // Turns each row into running totals, so {15, 20, 25, ...} becomes {15, 35, 60, 90, 125,
        // 165, 210}. This must run once, before shorts(clearGoal).
        for (int[] row : clearGoal)
        {
            for (int i = 1; i < row.length; i++)
            {
                row[i] += row[i - 1];
            }
        }
        // Derives clearTable from matchFlags before it is written. Each allowed special gets 15
        // and the rest get -1, so flags 3 gives {15, 15, -1, -1}. Rows follow matchFlags, so
        // worlds 0-5 get three stages and 6-14 get one.
        for (int w = 0; w < 15; w++)
        {
            clearTable[w] = new int[matchFlags[w].length][4];
            for (int s = 0; s < matchFlags[w].length; s++)
            {
                for (int k = 0; k < 4; k++)
                {
                    // << binds tighter than &, so this tests bit k of the flags.
                    clearTable[w][s][k] = (matchFlags[w][s] & 1 << k) != 0 ? 15 : -1;
                }
            }
        }
        // The reader takes the tables in exactly this order, with no names or markers, so adding,
        // dropping or moving a table shifts every table after it.
        out = new DataOutputStream(new FileOutputStream(args[0]));
        bytes(dieDelays);
        bytes(dieX);
        bytes(dieY);
        bytes(dieStartY);
        bytes(cellX);
        bytes(cellY);
        bytes(scriptsEasy);
        bytes(scriptsMedium);
        bytes(scriptsHard);
        bytes(scriptsExpert);
        bytes(unitTotals);
        bytes(groupCounts);
        shorts(clearGoal);
        bytes(pieceTable);
        bytes(unitCountTable);
        bytes(unlockCounts);
        bytes(timeCosts);
        shorts(stageTargets);
        bytes(kindByWorld);
        shorts(goalScores);
        bytes(timeLimits);
        shorts(penalties);
        bytes(goalUnits);
        bytes(unitBase);
        bytes(unitBaseAlt);
        bytes(matchFlags);
        bytes(bonusKind);
        bytes(clearTable);
        shorts(spriteIds);
        // Four one-level tables; only the third and fourth carry data.
        for (int i = 0; i < 4; i++)
        {
            // spriteFrames, frameFlags, offsetX, offsetY
            bytes(i == 2 ? offsetX : i == 3 ? offsetY : none);
        }
        shorts(frameIds);
        // Eight empty one-level tables.
        for (int i = 0; i < 8; i++)
        {
            // labelX ... highlightB
            bytes(none);
        }
        // Nineteen empty two-level tables.
        for (int i = 0; i < 19; i++)
        {
            // spriteDx ... stopTable
            bytes(none2);
        }
        out.close();
    }

    /**
     * Every [i][j] is the same row array, so a change through one entry shows in all of them.
     */
    static int[][][] cube(int a, int b, int[] row)
    {
        int[][][] c = new int[a][b][];
        for (int i = 0; i < a; i++)
        {
            for (int j = 0; j < b; j++)
            {
                c[i][j] = row;
            }
        }
        return c;
    }

    static void bytes(int[] a) throws Exception
    {
        // writeByte keeps only the low 8 bits, so lengths must stay under 256 and values within
        // -128..255; -1 goes out as 0xFF.
        out.writeByte(a.length);
        // Last entry first, so the reader, filling back to front, ends with the table in source
        // order.
        for (int i = a.length - 1; i >= 0; i--)
        {
            out.writeByte(a[i]);
        }
    }

    static void shorts(int[] a) throws Exception
    {
        // The count is still one byte. writeShort keeps the low 16 bits, high byte first.
        out.writeByte(a.length);
        for (int i = a.length - 1; i >= 0; i--)
        {
            out.writeShort(a[i]);
        }
    }

    static void bytes(int[][] a) throws Exception
    {
        // Nested levels recurse: the outer length comes first, then each inner level in full, last
        // one first.
        out.writeByte(a.length);
        for (int i = a.length - 1; i >= 0; i--)
        {
            bytes(a[i]);
        }
    }

    static void shorts(int[][] a) throws Exception
    {
        out.writeByte(a.length);
        for (int i = a.length - 1; i >= 0; i--)
        {
            shorts(a[i]);
        }
    }

    static void bytes(int[][][] a) throws Exception
    {
        out.writeByte(a.length);
        for (int i = a.length - 1; i >= 0; i--)
        {
            bytes(a[i]);
        }
    }

    static void bytes(int[][][][] a) throws Exception
    {
        out.writeByte(a.length);
        for (int i = a.length - 1; i >= 0; i--)
        {
            bytes(a[i]);
        }
    }
}
