import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The tutorial and story jobs and the board rules they rest on, played by keys on one phone: the
 * tests run in name order and each goes on from where the one before left the game. Where a story
 * stage would take minutes to win, the test recolours dice (as the recolouring die does) so that
 * a known run or a clear board comes about; the game's own code does the rest.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest
{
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
        assertNotEquals("entry " + id, -1, r.findItem(id));
        Phone.pressUntil(Phone.DOWN, () -> r.pendingSlot >= 0 && r.itemId(r.pendingSlot) == id);
        Phone.press(Phone.FIRE);
    }

    /** Waits for a hint over the stage and closes it. */
    private static void hint(int id)
    {
        Phone.waitFor(() -> game().state == 0 && Phone.screen() == id, 10000);
        Phone.press(Phone.FIRE);
    }

    /** Waits until the stage is in play and still: no turn, no die moving or vanishing. */
    private static void rest()
    {
        Phone.waitFor(() -> {
            StageScreen s = stage();
            if (game().state != 1 || s.phase != 1 || s.board.phaseState != 0)
            {
                return false;
            }
            for (Die u : s.units)
            {
                if (u.facing != 2 && (u.moveState != 0 || u.action > 1))
                {
                    return false;
                }
            }
            return true;
        }, 10000);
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

    /** Colours every die by a chequer pattern, which holds no run. */
    private static void chequer()
    {
        for (Die u : stage().units)
        {
            if (u.facing != 2)
            {
                u.palette = u.cell.owner.gridX(u.cell) + u.cell.owner.gridY(u.cell) & 1;
            }
        }
    }

    /** The top n dice of a stack, away from the given cells; null when there is none. */
    private static Cell[] stack(int n, Cell[] away)
    {
        for (Die u : stage().units)
        {
            Cell[] run = new Cell[n];
            run[0] = u.cell;
            boolean ok = u.facing != 2 && !live(next(u.cell, 0, -1));
            for (int i = 1; ok && i < n; i++)
            {
                run[i] = next(run[i - 1], 0, 1);
                ok = live(run[i]);
            }
            for (int i = 0; ok && away != null && i < away.length; i++)
            {
                ok = Math.abs(u.cell.owner.gridX(u.cell) - away[i].owner.gridX(away[i])) > 1;
            }
            if (ok)
            {
                return run;
            }
        }
        return null;
    }

    /** Paints the cells' dice in colour c and lets the board look again, as after a recolouring. */
    private static void recolour(Cell[] cells, int c)
    {
        for (Cell cell : cells)
        {
            cell.unit.palette = c;
        }
    }

    private static int sweep()
    {
        StageScreen s = stage();
        int score = s.score, cleared = s.clearedCount;
        s.board.recheck = true;
        Phone.waitFor(() -> s.clearedCount != cleared, 5000);
        return s.score - score;
    }

    @Test
    public void a_firstPlayTeachesTheTurnsInFourLessonsAndEndsInTheModeMenu()
    {
        Phone.toMainMenu();
        select(4);
        Phone.waitFor(() -> game().state == 1 && stage().mode == 4, 20000);
        int[][] lessons = {{Phone.LEFT}, {Phone.RIGHT, Phone.RIGHT}, {Phone.LEFT, Phone.LEFT, Phone.LEFT}};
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
        assertEquals(4, stage().clearedCount);
    }
}
