import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rules the modes rest on: the four special dice (in an endless level) and the timer (in a
 * timed level and in the story). Each case sets a few dice on the real board and lets the
 * player's left turn start the sweep; on a left turn the cells of board 64 used here rest in
 * place: 0, a hole, 18, 24, 29, 1 along the bottom row, 4/19/25/30 above 0/18/24/29, then 5/20.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SpecialsTest
{
    private static StageScreen stage()
    {
        return ModesTest.stage();
    }

    /** Sets the dice, turns the board left and waits until n dice are cleared. */
    private static Die[] clear(int n, int[]... dice)
    {
        return turn(n, ModesTest.arrange(dice));
    }

    private static Die[] turn(int n, Die[] d)
    {
        StageScreen s = stage();
        // Reset first, so the count covers this sweep only.
        s.clearedCount = 0;
        Phone.press(Phone.LEFT);
        Phone.waitFor(() -> s.clearedCount >= n, 5000);
        // waitFor only proves at least n, so a sweep that clears more fails here.
        assertEquals(n, s.clearedCount);
        return d;
    }

    private static void assertCleared(Die[] d, int... stay)
    {
        for (int i = 0; i < d.length; i++)
        {
            boolean kept = false;
            for (int k : stay)
            {
                kept |= k == i;
            }
            // As read here, facing 2 is a cleared die and 0 is one left in play.
            assertEquals("die " + i, kept ? 0 : 2, d[i].facing);
        }
    }

    private static int timeLeft()
    {
        try
        {
            return ModesTest.timer().getInt(stage());
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    private static void setTimeLeft(int t) throws Exception
    {
        ModesTest.timer().setInt(stage(), t);
    }

    @Test
    public void a_jokerJoinsARunWhichTakesEveryDieOfThatColour()
    {
        ModesTest.start();
        ModesTest.open(17, 14, 34);
        Die[] d = clear(4, new int[][] {{24, 1, -1}, {18, 0, 0}, {29, 0, 0}, {5, 0, 0}, {0, 0, 1}, {4, 0, 2}});
        // Only the dice on cells 0 and 4 stay.
        assertCleared(d, 4, 5);
        assertEquals(-1, stage().focusUnits[0]);
    }

    @Test
    public void b_bombInARunClearsItsScreenRow()
    {
        Die[] d = clear(7, new int[][] {{18, 2, 0}, {19, 0, 0}, {20, 0, 0}, {0, 0, 1}, {24, 0, 2}, {29, 0, 1},
            {1, 0, 2}, {30, 0, 0}});
        assertCleared(d, 7);
    }

    @Test
    public void c_chargeDieSpendsItsLastChargeToRecolourItsNeighbours()
    {
        Die[] d = ModesTest.arrange(new int[][] {{24, 4, 0}, {18, 0, 1}, {29, 0, 2}, {25, 0, 1}, {0, 0, 1}});
        // Its last charge: the die then turns plain, and joins the run it made.
        d[0].stage = 1;
        turn(4, d);
        assertCleared(d, 4);
        assertEquals(0, d[0].stage);
        assertEquals(0, d[0].type);
        assertEquals(1, d[4].palette);
    }

    @Test
    public void d_blastDieFiresOnTwoNeighboursOfOneColour()
    {
        Die[] d = clear(3, new int[][] {{24, 8, -2}, {18, 0, 1}, {29, 0, 1}, {25, 0, 2}});
        assertCleared(d, 3);
        ModesTest.leaveLevel();
    }

    @Test
    public void e_timedTimerDrainsByTheStageCostAndClearsRefillIt() throws Exception
    {
        ModesTest.open(15, 12, 33);
        StageScreen s = stage();
        ModesTest.waitIdle();
        int start = timeLeft();
        // Two changes are awaited, so the first, partial drop is not measured.
        Phone.waitFor(() -> timeLeft() != start, 2000);
        int first = timeLeft();
        Phone.waitFor(() -> timeLeft() != first, 2000);
        assertEquals(s.timeCosts[0][0], first - timeLeft());
        // 40 for each cleared die (less the drain while the board turned), but never past full
        setTimeLeft(500);
        clear(3, ModesTest.RUN);
        // The pause lets the refill land after clearedCount has reached 3.
        Phone.sleep(50);
        int gain = timeLeft() - 500;
        // 3 dice times 40 is 120 at most. The drain during the turn takes some back, in whole
        // steps of timeCosts[0][0].
        assertTrue("gain " + gain, gain <= 120 && gain > 60 && gain % s.timeCosts[0][0] == 0);
        setTimeLeft(990);
        clear(3, ModesTest.RUN);
        Phone.sleep(50);
        // 990 plus up to 120 is capped at 1000.
        assertEquals(1000, timeLeft());
        ModesTest.leaveLevel();
    }

    @Test
    public void f_storyTimeOutCostsThePenaltyAndTheTimerStartsAgain() throws Exception
    {
        // As after the first story world
        ModesTest.game().playCount = 1;
        ModesTest.select(4);
        ModesTest.waitScreen(10);
        ModesTest.select(14);
        ModesTest.waitScreen(11);
        ModesTest.select(23);
        // The story's first-play hints
        ModesTest.waitScreen(25);
        // FIRE is pressed until play starts and phase 37 has passed.
        Phone.pressUntil(Phone.FIRE, () -> ModesTest.game().state == 1 && stage().phase != 37);
        StageScreen s = stage();
        ModesTest.waitIdle();
        s.score = 1000;
        // With 1 left, the next drain runs the timer out.
        setTimeLeft(1);
        Phone.waitFor(() -> s.phase == 41, 3000);
        assertEquals(1000 - s.penalties[1], s.score);
        ModesTest.waitIdle();
        // The timer must have been refilled, to within two time limits of full.
        assertTrue(timeLeft() > 1000 - 2 * s.timeLimits[1]);
        assertEquals(1, ModesTest.game().state);
    }
}
