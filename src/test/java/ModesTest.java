import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The timed, puzzle and endless jobs, played from the menus on one phone in name order. Where
 * winning by play would take minutes, the board is set one turn from the case under test, and the
 * turn is the player's key.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ModesTest
{
    // Three dice of colour 0 that lie in one row on the bottom of the screen after a left turn
    static final int[][] RUN = {{18, 0, 0}, {24, 0, 0}, {29, 0, 0}};

    static GameCanvas game()
    {
        return RollIt.screen;
    }

    static StageScreen stage()
    {
        return game().stageScreen;
    }

    /** Waits for the menu screen with this id over the game (state 0). */
    static void waitScreen(int id)
    {
        Phone.waitFor(() -> game().state == 0 && Phone.screen() == id, 10000);
    }

    static void waitState(int state)
    {
        Phone.waitFor(() -> game().state == state, 10000);
    }

    /** Moves the focus to the entry with this id and presses FIRE on it. */
    static void select(int id)
    {
        RollScreen ui = GameCanvas.rollScreen;
        Phone.pressUntil(Phone.DOWN, () -> ui.pendingSlot >= 0 && ui.itemId(ui.pendingSlot) == id);
        Phone.press(Phone.FIRE);
    }

    /** From the main menu through the mode menu (item) and its picker's first level into play. */
    static void open(int item, int picker, int hint)
    {
        select(4);
        waitScreen(10);
        select(item);
        waitScreen(picker);
        Phone.press(Phone.FIRE);
        // A hint id of 0 or less means the level opens straight into play.
        if (hint > 0)
        {
            waitScreen(hint);
            Phone.press(Phone.FIRE);
        }
        waitState(1);
    }

    /** Opens the suite as the guest, with modes 1 and 3 unlocked and the tutorial seen. */
    static void start()
    {
        Phone.toSlotMenu();
        select(0);
        waitScreen(0);
        // With the tutorial marked as seen, Play opens the mode menu.
        game().flagA = true;
        game().totalScore = 0;
    }

    /** The board waits for the player's turn: no turn, fall or die animation running. */
    static void waitIdle()
    {
        Phone.waitFor(() -> {
            StageScreen s = stage();
            // Idle means play (state 1), stage phase 1 and board phaseState 0, with no die action
            // above 1.
            if (game().state != 1 || s.phase != 1 || s.board.phaseState != 0)
            {
                return false;
            }
            for (Die u : s.units)
            {
                if (u.action > 1)
                {
                    return false;
                }
            }
            return true;
        }, 10000);
    }

    /**
     * Empties the board at its home turn and puts dice {cell index, type, colour} on it (100 + index
     * on the inner board of kind 6), the specials as the stage's live ones. Returns the dice.
     */
    static Die[] arrange(int[]... dice)
    {
        waitIdle();
        StageScreen s = stage();
        // Cell indexes are read at the home turn, so the boards are turned home first.
        s.board.home();
        if (s.sideBoard != null)
        {
            s.sideBoard.home();
        }
        for (Die u : s.units)
        {
            // facing 2 marks a die that is off the board; only dice on a cell are taken off it.
            if (u.facing != 2)
            {
                u.cell.remove(u);
            }
            u.facing = 2;
            u.action = -1;
        }
        Die[] put = new Die[dice.length];
        // No special from the earlier board stays live.
        for (int i = 0; i < 4; i++)
        {
            s.focusUnits[i] = -1;
        }
        for (int i = 0; i < dice.length; i++)
        {
            // The dice take the first units in order, so there must be no more dice than units.
            Die u = put[i] = s.units[i];
            // Indexes of 100 and up need s.sideBoard.
            Cell c = dice[i][0] < 100 ? s.board.getCell(dice[i][0]) : s.sideBoard.getCell(dice[i][0] - 100);
            u.startMove(c, dice[i][1], dice[i][2]);
            c.enqueue(u);
            u.facing = 0;
            u.stage = 3;
            if (u.type != 0)
            {
                // Special slots: type 1 goes to 0, type 2 to 1, type 4 to 2, and any other
                // non-zero type to 3.
                s.focusUnits[u.type == 1 ? 0 : u.type == 2 ? 1 : u.type == 4 ? 2 : 3] = i;
            }
        }
        return put;
    }

    static Field timer() throws Exception
    {
        // timeLeft is private, so it is reached by reflection.
        Field f = StageScreen.class.getDeclaredField("timeLeft");
        f.setAccessible(true);
        return f;
    }

    static void leaveLevel()
    {
        Phone.press(Phone.SOFT_RIGHT);
        waitScreen(20);
        select(40);
        waitScreen(0);
    }

    @Test
    public void a_timedLevelPassesItsGoalEndsOnTimeOutAndRetries() throws Exception
    {
        start();
        open(15, 12, 33);
        StageScreen s = stage();
        assertEquals(1, s.mode);
        assertEquals(1, s.stage);
        // Three short of the goal, so clearing RUN reaches it exactly and ends stage 1.
        s.clearedCount = s.clearGoal[0][0] - 3;
        arrange(RUN);
        Phone.press(Phone.LEFT);
        Phone.waitFor(() -> s.stage == 2, 5000);
        assertEquals(s.clearGoal[0][0], s.clearedCount);
        assertEquals(180, s.score);

        // The timer runs dry: game over, the score is recorded; Retry starts again at stage 1.
        waitIdle();
        // Set to 1 so the time runs out almost at once.
        timer().setInt(s, 1);
        waitScreen(21);
        assertEquals(180, game().levelScores[0]);
        select(59);
        waitState(1);
        assertEquals(1, s.stage);
        assertEquals(0, s.score);
        assertEquals(0, s.clearedCount);
        assertEquals(1000, timer().getInt(s));
        waitIdle();
        leaveLevel();
    }

    /** Rows 5, 4 and 2 slide right on a right turn; the quarters then hold one colour each. */
    static void solvePuzzle()
    {
        arrange(new int[][] {{1, 0, 0}, {32, 0, 1}, {3, 0, 1}, {7, 0, 1}, {29, 0, 1}, {18, 0, 0}});
        Phone.press(Phone.RIGHT);
        waitScreen(35);
    }

    @Test
    public void b_puzzleSolvedByATurnRecordsOnlyABetterTime()
    {
        // An hour as the best time, so any real solve beats it.
        game().levelTimes[0] = 3600000L;
        open(16, 13, 32);
        StageScreen s = stage();
        assertEquals(2, s.mode);
        // Left unsorted by the turn (colour 0 joins colour 1 in a quarter), the round goes on.
        arrange(new int[][] {{1, 0, 0}, {32, 0, 1}, {3, 0, 1}, {7, 0, 1}, {29, 0, 0}, {18, 0, 0}});
        Phone.press(Phone.RIGHT);
        waitIdle();
        assertEquals(3600000L, game().levelTimes[0]);
        solvePuzzle();
        assertTrue(s.playTime > 0 && s.playTime < 3600000L);
        assertEquals(s.playTime, game().levelTimes[0]);
        // Play again: a slower solve keeps the best time.
        game().levelTimes[0] = 1;
        select(59);
        waitState(1);
        solvePuzzle();
        assertEquals(1, game().levelTimes[0]);
        select(9);
        waitScreen(13);
        Phone.press(Phone.SOFT_RIGHT);
        waitScreen(10);
        Phone.press(Phone.SOFT_RIGHT);
        waitScreen(0);
    }

    @Test
    public void c_endlessPassesItsStageTargetAndKeepsTheBestCombo()
    {
        open(17, 14, 34);
        StageScreen s = stage();
        assertEquals(3, s.mode);
        // Three short of the target, so one turn passes it.
        s.clearedCount = s.stageTargets[0] - 3;
        arrange(RUN);
        Phone.press(Phone.LEFT);
        Phone.waitFor(() -> s.stage == 2, 5000);
        assertEquals(s.stageTargets[0], s.clearedCount);
        assertEquals(180, s.bestCombo);
        // The best combo is kept in levelMoves[0].
        assertEquals(180, game().levelMoves[0]);
    }

    @Test
    public void d_onTheDoubleBoardADieFallsAcrossStraightDown()
    {
        // Leaves the endless level that the test before left running.
        leaveLevel();
        // As after the first world: puzzle level 2 is open, on the double board (boards 108, 113).
        game().totalScore = 1;
        select(4);
        waitScreen(10);
        select(16);
        waitScreen(13);
        // RIGHT moves to level 2.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        // The double board opens with its hint.
        waitScreen(31);
        Phone.press(Phone.FIRE);
        waitState(1);
        StageScreen s = stage();
        assertEquals(6, s.kind);
        // Inner cells 12 and 13 (squares (2,5), (3,5)); Up turns the inner board only, so they stand
        // on (5,5) over (5,4), and fall across into outer cells 39 (5,7) and 32 (5,6).
        Die[] d = arrange(new int[][] {{112, 0, 0}, {113, 0, 1}});
        Phone.press(Phone.UP);
        Phone.waitFor(() -> s.sideBoard.phase == 3, 2000);
        StoryTest.rest();
        assertEquals(s.board.getCell(39), d[0].cell);
        assertEquals(s.board.getCell(32), d[1].cell);
    }
}
