import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The tutorial and story jobs and the board rules they rest on, played by keys on one phone: the
 * tests run in name order and each goes on from where the one before left the game. The rules are
 * checked on dice set on known cells (ModesTest.arrange) before the player's turn; where a story
 * stage would take minutes to win, the test re-seats the resting dice in one colour on the lowest
 * cells and lets the board look again, as after a recolouring; the game's own code does the rest.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest
{
    // Dice cleared by the last sweep
    private static int swept;

    private static GameCanvas game()
    {
        return RollIt.screen;
    }

    private static StageScreen stage()
    {
        return RollIt.screen.stageScreen;
    }

    private static void waitScreen(int id)
    {
        Phone.waitFor(() -> Phone.screen() == id, 10000);
    }

    private static void select(int id)
    {
        RollScreen r = GameCanvas.rollScreen;
        // This fails at once if the entry is missing, rather than after 30 presses.
        assertNotEquals("entry " + id, -1, r.findItem(id));
        // pendingSlot is tested first, so itemId is never read for -1.
        Phone.pressUntil(Phone.DOWN, () -> r.pendingSlot >= 0 && r.itemId(r.pendingSlot) == id);
        Phone.press(Phone.FIRE);
    }

    /** Waits for a hint over the stage and closes it. */
    private static void hint(int id)
    {
        Phone.waitFor(() -> game().state == 0 && Phone.screen() == id, 10000);
        Phone.press(Phone.FIRE);
    }

    /** Leaves the stage by the pause menu; a player without a slot picks the guest slot first. */
    private static void leave()
    {
        Phone.press(Phone.SOFT_RIGHT);
        waitScreen(20);
        select(40);
        // A player without a slot lands in the slot menu (101) rather than the main menu (0).
        Phone.waitFor(() -> Phone.screen() == 0 || Phone.screen() == 101, 10000);
        if (Phone.screen() == 101)
        {
            select(0);
            waitScreen(0);
        }
    }

    /** Waits until the stage is in play and still: no turn, no die moving or vanishing. */
    static void rest()
    {
        Phone.waitFor(() -> {
            StageScreen s = stage();
            // sideBoard may be null, and then only the board has to be still.
            if (game().state != 1 || s.phase != 1 || s.board.phaseState != 0
                    || s.sideBoard != null && s.sideBoard.phaseState != 0)
            {
                return false;
            }
            for (Die u : s.units)
            {
                // Cleared dice (facing 2) are ignored; every other die must not be moving and must
                // have action 0 or 1.
                if (u.facing != 2 && (u.moveState != 0 || u.action > 1))
                {
                    return false;
                }
            }
            return true;
        }, 10000);
    }

    /** The colour and type of the die on each cell (-1 empty). */
    static int[] layout()
    {
        Cell[] cells = stage().board.cells;
        int[] all = new int[cells.length];
        for (int i = 0; i < cells.length; i++)
        {
            Die u = cells[i].unit;
            // This packs colour and type into one int, for example palette 2, type 4 gives 36. It
            // holds while type is below 16.
            all[i] = u == null ? -1 : u.palette * 16 + u.type;
        }
        return all;
    }

    private static int live()
    {
        int n = 0;
        for (Die u : stage().units)
        {
            n += u.facing != 2 ? 1 : 0;
        }
        return n;
    }

    private static Cell next(Cell c, int dx, int dy)
    {
        Reel r = c.owner;
        return r.at(r.gridX(c) + dx, r.gridY(c) + dy);
    }

    private static boolean live(Cell c)
    {
        return c != null && c.unit != null && c.unit.facing != 2;
    }

    /**
     * Seats the dice on the lowest squares of the board, row by row, all in one colour, and lets
     * the board look again: the sweep clears the board.
     */
    private static void clearBoard()
    {
        rest();
        StageScreen s = stage();
        java.util.List<Die> dice = new java.util.ArrayList<>();
        for (Die u : s.units)
        {
            if (u.facing != 2)
            {
                dice.add(u);
                // Every live die leaves its cell first, so the cells are free before any is seated
                // again.
                u.cell.remove(u);
            }
        }
        // Rows are filled from y = 7 upward, bottom row first; k counts the dice seated so far.
        for (int y = 7, k = 0; y >= 0; y--)
        {
            for (int x = 0; x < 8 && k < dice.size(); x++)
            {
                Cell c = s.board.at(x, y);
                // A die is seated only where the cell below is off the board or already filled, so
                // nothing falls afterwards.
                if (c != null && (next(c, 0, 1) == null || next(c, 0, 1).unit != null))
                {
                    Die u = dice.get(k++);
                    u.cell = c;
                    // One colour makes every seated die part of a run.
                    u.palette = 0;
                    c.enqueue(u);
                }
            }
        }
        sweep(0);
    }

    /**
     * Presses the key, or with key 0 lets the board look again as after a recolouring; returns the
     * score of the sweep that follows.
     */
    private static int sweep(int key)
    {
        StageScreen s = stage();
        int score = s.score, cleared = s.clearedCount;
        if (key == 0)
        {
            // recheck makes the board look again without turning.
            s.board.recheck = true;
        }
        else
        {
            Phone.press(key);
        }
        // A sweep that clears nothing times out here after 5 s.
        Phone.waitFor(() -> s.clearedCount != cleared, 5000);
        swept = s.clearedCount - cleared;
        return s.score - score;
    }

    @Test
    public void a_firstPlayTeachesTheTurnsInFourLessonsAndEndsInTheModeMenu()
    {
        Phone.toMainMenu();
        select(4);
        Phone.waitFor(() -> game().state == 1 && stage().mode == 4, 20000);
        int[][] lessons = {{Phone.LEFT}, {Phone.RIGHT, Phone.RIGHT}, {Phone.LEFT, Phone.LEFT, Phone.LEFT}};
        // step holds one more entry than lessons, and step[i + 1] is the subState expected after
        // lesson i. Lesson 0 goes to 12 instead.
        int[] step = {1, 2, 4, 13};
        for (int i = 0; i < lessons.length; i++)
        {
            // A lesson opens with its hint (the third goes on at once); the right turns clear it.
            if (i < 2)
            {
                hint(27);
            }
            int now = step[i];
            Phone.waitFor(() -> game().state == 1 && stage().subState == now && stage().phase == 1, 5000);
            for (int key : lessons[i])
            {
                Phone.press(key);
            }
            Phone.waitFor(() -> stage().subState != now, 8000);
            assertEquals("lesson " + i, i == 0 ? 12 : step[i + 1], stage().subState);
        }
        // The last lesson shows the moves itself, then the tutorial ends.
        hint(27);
        Phone.waitFor(() -> Phone.screen() == 10 && game().state == 0, 20000);
        // The last lesson's own demonstration clears 4 dice.
        assertEquals(4, stage().clearedCount);
    }

    @Test
    public void b_storyOpensWithItsHintsAndTheFirstStageBanner()
    {
        select(14);
        hint(25);
        hint(26);
        hint(28);
        Phone.waitFor(() -> game().state == 1 && stage().phase == 31, 5000);
        assertEquals(0, stage().mode);
        assertEquals(0, stage().world * 100 + stage().stage);
        rest();
        assertEquals(14, live());
    }

    @Test
    public void c_runsOfThreeOrMoreClearAndScoreTimesTheRunsOfTheSweep()
    {
        // Board 64 as set in ModesTest/SpecialsTest: after a left turn 0, a hole, 18, 24, 29, 1
        // lie along the bottom row, 4 over 0 and 5 over 4.
        ModesTest.arrange(ModesTest.RUN);
        assertEquals("a 3-run is worth 10 x 3 x (1+2+3)", 180, sweep(Phone.LEFT));
        assertEquals(3, swept);
        ModesTest.arrange(new int[][] {{18, 0, 0}, {24, 0, 0}, {29, 0, 0}, {1, 0, 0}, {0, 0, 1}, {4, 0, 1}, {5, 0, 1}});
        // That is (400 + 180) x 2 = 1160.
        assertEquals("two runs in one sweep count twice", (400 + 180) * 2, sweep(Phone.LEFT));
        assertEquals(7, swept);
    }

    @Test
    public void d_aTurnTakesAQuarterAndTheDiceFallTillTheyRest()
    {
        // 20 lies two cells over 18 after a left turn, with nothing under it; 0 rests on the edge.
        ModesTest.arrange(new int[][] {{20, 0, 0}, {0, 0, 1}});
        Reel board = stage().board;
        int phase = board.phase;
        Cell[] at = new Cell[stage().units.length];
        for (int i = 0; i < at.length; i++)
        {
            at[i] = stage().units[i].cell;
        }
        long start = System.currentTimeMillis();
        Phone.press(Phone.LEFT);
        // The board's phase changes on the key press itself, before any animation: a left turn is
        // +3 mod 4, so phase 0 becomes 3.
        assertEquals((phase + 3) % 4, board.phase);
        Phone.waitFor(() -> stage().phase == 2, 2000);
        // The turn must take at least 550 ms before phase 2 is reached.
        assertTrue(System.currentTimeMillis() - start >= 550);
        rest();
        int moved = 0;
        for (int i = 0; i < at.length; i++)
        {
            Die u = stage().units[i];
            if (u.facing != 2)
            {
                // A die rests when the cell below it is off the board or holds a live die.
                assertTrue("die " + i + " rests", next(u.cell, 0, 1) == null || live(next(u.cell, 0, 1)));
                moved += u.cell != at[i] ? 1 : 0;
            }
        }
        assertTrue(moved > 0);
    }

    @Test
    public void d_diceLitByAGroupThatBrokeBeforeItClearedGoOut()
    {
        // As a fall leaves them: three dice lit by a moment's run, no longer three of a colour.
        Die[] d = ModesTest.arrange(new int[][] {{18, 0, 0}, {24, 0, 0}, {29, 0, 1}});
        for (Die u : d)
        {
            // facing 1 is the lit state; after the turn each die must be back at 0.
            u.facing = 1;
        }
        Phone.press(Phone.LEFT);
        rest();
        for (Die u : d)
        {
            assertEquals(0, u.facing);
        }
    }

    @Test
    public void e_pauseRestartStartsTheWorldAgain()
    {
        Phone.press(Phone.SOFT_RIGHT);
        waitScreen(20);
        select(39);
        Phone.waitFor(() -> game().state == 1 && stage().phase == 31, 5000);
        assertEquals(0, stage().score);
        assertEquals(0, stage().world * 100 + stage().stage);
        rest();
        assertEquals(14, live());
    }

    @Test
    public void f_theScoreGoalAndAnEmptyBoardEndTheStage()
    {
        clearBoard();
        Phone.waitFor(() -> stage().stage == 1 && stage().phase == 31, 5000);
        // The stage ends on an empty board with at least 1500 points, and the cleared count starts
        // again at 0.
        assertTrue(stage().score >= 1500);
        assertEquals(0, stage().clearedCount);
        // The second stage brings in the joker and shows what it does.
        hint(24);
        rest();
        assertEquals(15, live());
    }

    @Test
    public void g_runningOutOfTimeCostsThePenaltyAndFillsTheTimer() throws Exception
    {
        java.lang.reflect.Field time = StageScreen.class.getDeclaredField("timeLeft");
        time.setAccessible(true);
        int score = stage().score;
        // As after 99 seconds of this stage.
        time.setInt(stage(), 5);
        Phone.waitFor(() -> stage().phase == 41, 3000);
        // The time-out penalty here is 200, and the timer refills to 1000.
        assertEquals(score - 200, stage().score);
        rest();
        assertEquals(1000, time.getInt(stage()));
    }

    @Test
    public void h_clearingTheWorldUnlocksItsBoardAndOpensTheNextWorld()
    {
        // Stage 1 is won by clearing 20 dice; its empty board and the score then win stage 2.
        clearBoard();
        clearBoard();
        Phone.waitFor(() -> stage().phase == 33, 5000);
        assertEquals(1, game().playCount);
        assertEquals(0, game().totalScore);
        assertTrue(!game().hasStageSave());
        // The board fills with dice and shows the world cleared, till the player goes on.
        Phone.waitFor(() -> {
            // FIRE is pressed on every poll to move past the cleared-world display. Each poll
            // takes at least the press's 150 ms.
            Phone.press(Phone.FIRE);
            return game().state == 0 && Phone.screen() == 22;
        }, 20000);
        Phone.press(Phone.FIRE);
        hint(23);
        Phone.waitFor(() -> game().state == 1 && stage().phase == 31, 10000);
        assertEquals(100, stage().world * 100 + stage().stage);
        assertEquals(1, stage().kind);
    }

    @Test
    public void i_leavingSavesTheStageAndContinueBringsItBack()
    {
        rest();
        int[] before = layout();
        int score = stage().score;
        java.io.ByteArrayOutputStream err = new java.io.ByteArrayOutputStream();
        java.io.PrintStream old = System.err;
        // System.err is captured to assert that leaving writes nothing. It is restored in finally,
        // even if leave fails.
        System.setErr(new java.io.PrintStream(err, true));
        try
        {
            leave();
        }
        finally
        {
            System.setErr(old);
        }
        assertEquals("", err.toString());
        assertTrue(game().hasStageSave());
        select(3);
        Phone.waitFor(() -> game().state == 1, 10000);
        rest();
        assertEquals(100, stage().world * 100 + stage().stage);
        assertEquals(score, stage().score);
        // The saved board must come back die for die, in both colour and type.
        assertTrue(java.util.Arrays.equals(before, layout()));
    }

    @Test
    public void j_winningTheLastWorldEndsTheGame()
    {
        leave();
        // As the progress after the fourteenth world.
        game().playCount = 14;
        select(4);
        waitScreen(10);
        select(14);
        waitScreen(11);
        select(23);
        Phone.waitFor(() -> game().state == 1 && stage().phase == 31, 10000);
        assertEquals(1400, stage().world * 100 + stage().stage);
        clearBoard();
        Phone.waitFor(() -> stage().phase == 34, 5000);
        hint(29);
        hint(30);
        hint(17);
        waitScreen(0);
        // Winning the last world resets playCount to 0 and removes entry 3, which i_ used to
        // continue the saved stage.
        assertEquals(0, game().playCount);
        assertEquals(-1, GameCanvas.rollScreen.findItem(3));
    }
}
