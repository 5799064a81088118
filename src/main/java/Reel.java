import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

// The board: a square grid of cells that turns in quarter steps about its centre, so the dice
// fall another way. Kind 6 has two reels (owner = the partner) on the same grid: dice fall and
// runs join across them.
public final class Reel
{
    // Tables from /666. spriteIds / frameIds: cell tile sprite per reel kind (0-7, 8 = the side
    // reel of kind 6), plain / blocked cells. offsetX / offsetY: cos / sin x 100 of the turn
    // animation steps. The others are not used.
    public static int[] spriteIds, spriteFrames, frameFlags, offsetX, offsetY, frameIds, labelX, labelY, tints,
            baseSprite, maskA, maskB, highlightA, highlightB;
    public static int[][] spriteDx, spriteDy, sprite1Ids, sprite2Ids, xOffA, xOffB, yOffA, yOffB, frameA, frameB,
            frameC, colorA, colorB, xOffC, xOffD, yOffC, yOffD, frameD, stopTable;

    // Length of a quarter turn in clock units; turns started before it ends add up
    private static final int TURN = 600;

    public StageScreen screen;
    public Reel owner;
    /**
     * Only the first n index slots are copied, so cell indices must run 0..n-1 without gaps; after
     * load, cells[i].index == i.
     */
    public Cell[] cells = new Cell[0];
    // phase = quarter turns clockwise from the board file; stateCount = reels on the board and
    // subIndex = this reel's number (puzzle check); phaseState 2 = turning
    public int phaseCount = 4, phase, stateCount = 1, subIndex, phaseState;
    public long lastTime;
    // Recolouring finished: look at the board again
    public boolean recheck;

    /**
     * size and pitch come from the board file; x, y is the screen point of the board centre; side
     * counts the shuffle steps.
     */
    private int kind, size, pitch, homePhase, altPhase, fromPhase, turn, side, x, y;
    // Cells by their grid square at the current phase
    private Cell[] grid = new Cell[0];

    //----------------------------------------------------------------------------
    public Reel(StageScreen screen, int kind)
    {
        this.screen = screen;
        this.kind = kind;
        if (kind == 6 || kind == 8)
        {
            stateCount = 2;
        }
        if (kind == 8)
        {
            subIndex = 1;
        }
    }

    //----------------------------------------------------------------------------
    // Board file: text, '#' starts a comment. "size pitch home alt", then size rows of size
    // tokens: '.' no cell, else the cell's index, followed by 'x' for a blocked cell or by a letter
    // for its start group (a = 0).
    public final void load(InputStream in)
    {
        // A parse error is swallowed, and cells, grid and phase then keep what they held before.
        try
        {
            // At end of stream token returns "", parseInt throws, and the load stops.
            size = Integer.parseInt(token(in));
            pitch = Integer.parseInt(token(in));
            homePhase = Integer.parseInt(token(in));
            altPhase = Integer.parseInt(token(in));
            // Slots are by cell index, not by reading order.
            Cell[] all = new Cell[size * size];
            int n = 0;
            for (int i = 0; i < size * size; i++)
            {
                String t = token(in);
                if (!t.equals("."))
                {
                    // A last character above '9' is a suffix ('x' or a group letter) and is cut
                    // off before the index is read.
                    char f = t.charAt(t.length() - 1);
                    Cell c = new Cell(0, 0);
                    c.owner = this;
                    c.index = Integer.parseInt(f > '9' ? t.substring(0, t.length() - 1) : t);
                    c.gx = i % size;
                    c.gy = i / size;
                    // Twice the offset from the centre, in squares
                    c.offsetX = 2 * c.gx - size + 1;
                    // For size 4, gx 0..3 gives offsetX -3, -1, 1, 3; for size 5 the centre square
                    // gives 0.
                    c.offsetY = 2 * c.gy - size + 1;
                    // Quadrant, clockwise from top left with y growing downward. Axis squares of
                    // odd sizes are split so that a clockwise quarter turn moves every cell but
                    // the centre (column 3) to the next column.
                    c.column = c.offsetX < 0 && c.offsetY <= 0 ? 0 : c.offsetX >= 0 && c.offsetY < 0 ? 1
                            : c.offsetX > 0 && c.offsetY >= 0 ? 2 : 3;
                    c.blocked = f == 'x';
                    // Only 'a'..'w' set a group, so blocked cells and cells without a letter are
                    // left unset here.
                    if (f >= 'a' && f < 'x')
                    {
                        c.group = f - 'a';
                    }
                    all[c.index] = c;
                    n++;
                }
            }
            cells = new Cell[n];
            System.arraycopy(all, 0, cells, 0, n);
            // Builds grid at the home phase; until then at() finds no cell.
            home();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Tokens are runs of characters above ' '. '#' starts a comment to the end of the line only at
     * the start of a token; inside a token it is kept.
     */
    private static String token(InputStream in) throws Exception
    {
        StringBuffer sb = new StringBuffer();
        int c;
        while ((c = in.read()) != -1)
        {
            if (c == '#' && sb.length() == 0)
            {
                while ((c = in.read()) != -1 && c != '\n')
                {
                }
            }
            else if (c > ' ')
            {
                sb.append((char) c);
            }
            else if (sb.length() > 0)
            {
                break;
            }
        }
        return sb.toString();
    }

    //----------------------------------------------------------------------------
    public final void setPosition(int x, int y)
    {
        this.x = x;
        this.y = y;
    }

    public final Cell getCell(int i)
    {
        return cells[i];
    }

    //----------------------------------------------------------------------------
    // Grid square of a cell at the current phase
    final int gridX(Cell c)
    {
        int p = phase;
        // Clockwise quarter turns: at phase 1 on a size-4 grid, square (0, 0) goes to (3, 0), and
        // (3, 0) goes to (3, 3).
        return p == 0 ? c.gx : p == 1 ? size - 1 - c.gy : p == 2 ? size - 1 - c.gx : c.gy;
    }

    final int gridY(Cell c)
    {
        int p = phase;
        return p == 0 ? c.gy : p == 1 ? c.gx : p == 2 ? size - 1 - c.gy : size - 1 - c.gx;
    }

    // The cell on grid square (gx, gy) of this reel or its partner
    final Cell at(int gx, int gy)
    {
        // Off the grid counts as no cell, so nothing lies below the bottom row.
        if (gx < 0 || gy < 0 || gx >= size || gy >= size)
        {
            return null;
        }
        Cell c = grid[gx + gy * size];
        // A square empty on this reel is looked up on the partner, whose grid must have the same
        // size and be mapped.
        if (c == null && owner != null)
        {
            c = owner.grid[gx + gy * size];
        }
        return c;
    }

    private void map()
    {
        // Must run after every phase change, because the grid squares depend on phase.
        grid = new Cell[size * size];
        for (int i = 0; i < cells.length; i++)
        {
            grid[gridX(cells[i]) + gridY(cells[i]) * size] = cells[i];
        }
    }

    // Screen position of a cell; while turning, not resting, it follows the turn.
    final int screenX(Cell c, boolean resting)
    {
        return x + spot(c, resting, true);
    }

    final int screenY(Cell c, boolean resting)
    {
        return y + spot(c, resting, false);
    }

    private int spot(Cell c, boolean resting, boolean wantX)
    {
        int p = phase, step = 0;
        if (!resting && phaseState == 2)
        {
            // Elapsed time in animation steps: with 7 entries in offsetX and 300 of 600 elapsed,
            // step = 300 * 6 / 600 = 3.
            step = (int) (StageScreen.now - lastTime) * (offsetX.length - 1) / TURN;
            // Before the last step the cell is drawn at the old phase plus a partial turn; from
            // the last step on it rests at the new phase. The tables are only indexed below their
            // last entry.
            if (step < offsetX.length - 1)
            {
                p = fromPhase;
            }
        }
        int dx = c.offsetX, dy = c.offsetY;
        // One clockwise quarter turn per phase: (dx, dy) becomes (-dy, dx), the same mapping as
        // gridX / gridY.
        for (int i = 0; i < p; i++)
        {
            int t = dx;
            dx = -dy;
            dy = t;
        }
        if (p != phase)
        {
            // Turn by step steps, clockwise for turn 1, anticlockwise for turn 3
            int sin = turn == 1 ? offsetY[step] : -offsetY[step];
            int t = (dx * offsetX[step] - dy * sin) / 100;
            dy = (dx * sin + dy * offsetX[step]) / 100;
            dx = t;
        }
        // Halved because the offsets are doubled: offset -3 with pitch 20 gives -30 px.
        return (wantX ? dx : dy) * pitch / 2;
    }

    //----------------------------------------------------------------------------
    // Empties every cell and stops the turn animation; the phase stays.
    public final void reset()
    {
        for (int i = 0; i < cells.length; i++)
        {
            cells[i].unit = null;
        }
        // A turn in progress is dropped, but its new phase is kept.
        phaseState = 0;
        recheck = false;
        prepareCells();
    }

    // Clears marks, link states and effects.
    public final void prepareCells()
    {
        for (int i = 0; i < cells.length; i++)
        {
            cells[i].marked = false;
            cells[i].linkState = 0;
            cells[i].markFrame(0);
        }
    }

    final void unmark()
    {
        // The partner's marks are cleared too, since runs join across both reels.
        for (int i = 0; i < cells.length; i++)
        {
            cells[i].marked = false;
        }
        if (owner != null)
        {
            for (int i = 0; i < owner.cells.length; i++)
            {
                owner.cells[i].marked = false;
            }
        }
    }

    public final void home()
    {
        phase = homePhase;
        phaseState = 0;
        map();
    }

    public final void setAltHome()
    {
        phase = altPhase;
        phaseState = 0;
        map();
    }

    //----------------------------------------------------------------------------
    public final void rotateLeft()
    {
        rotate(3);
    }

    public final void rotateRight()
    {
        rotate(1);
    }

    private void rotate(int d)
    {
        // A turn started during another animates from the phase already reached, not from the
        // angle drawn.
        fromPhase = phase;
        turn = d;
        // d is 1 or 3; 3 is one anticlockwise quarter turn (phase 0 becomes 3).
        phase = (phase + d) % 4;
        phaseState = 2;
        lastTime = StageScreen.now;
        screen.dropStart = StageScreen.now;
        // The grid moves to the new phase at once, so at() and rests() see the new squares while
        // the drawing still turns.
        map();
    }

    //----------------------------------------------------------------------------
    // Waiting phases: a finished turn (or a recolouring) lets the dice fall (phase 2), which takes
    // care of the queued player action; the puzzle shuffle (phase 19) ends after 40 steps.
    public final void update(boolean step)
    {
        if (screen.phase == 19)
        {
            // Only the screen's board counts, so a partner reel does not double the pace. Starting
            // from setSide(-1), the 41st call ends the shuffle.
            if (screen.board == this && ++side >= 40)
            {
                screen.phase = 1;
            }
            return;
        }
        // The turn is over after TURN ms of the screen clock; recheck waits until no turn runs.
        if (phaseState == 2 && StageScreen.now - lastTime >= TURN)
        {
            phaseState = 0;
            screen.phase = 2;
            screen.pendingAction = false;
        }
        if (recheck && phaseState == 0)
        {
            recheck = false;
            screen.phase = 2;
        }
    }

    // Restarts the shuffle count (-1 before a puzzle round).
    public final void setSide(int side)
    {
        this.side = side;
    }

    //----------------------------------------------------------------------------
    public final boolean canUse(Cell c)
    {
        return !c.blocked;
    }

    // A random empty cell that a die may be put on and stays on (nothing free below it)
    public final Cell findFreeCell()
    {
        int n = 0;
        for (int i = 0; i < cells.length; i++)
        {
            if (rests(cells[i]))
            {
                n++;
            }
        }
        // Both passes use the same test, so the drawn number lands on a counted cell.
        n = GameCanvas.randomBelow(n);
        for (int i = 0; i < cells.length; i++)
        {
            if (rests(cells[i]) && n-- == 0)
            {
                return cells[i];
            }
        }
        return null;
    }

    private boolean rests(Cell c)
    {
        // Below means one square down at the current phase, on either reel. A missing cell or the
        // grid edge also counts as support.
        Cell below = at(gridX(c), gridY(c) + 1);
        return c.unit == null && canUse(c) && (below == null || below.unit != null);
    }

    // The first empty cell, or null when the reel is full
    public final Cell pickFreeCell()
    {
        for (int i = 0; i < cells.length; i++)
        {
            // Goes in index order, so the choice is fixed, not random.
            if (cells[i].unit == null && canUse(cells[i]))
            {
                return cells[i];
            }
        }
        return null;
    }

    // A random empty cell of start group g, or null
    public final Cell pickRandomCell(int g)
    {
        int n = 0;
        for (int i = 0; i < cells.length; i++)
        {
            if (cells[i].unit == null && cells[i].group == g)
            {
                n++;
            }
        }
        if (n == 0)
        {
            return null;
        }
        n = GameCanvas.randomBelow(n);
        for (int i = 0; i < cells.length; i++)
        {
            if (cells[i].unit == null && cells[i].group == g && n-- == 0)
            {
                return cells[i];
            }
        }
        return null;
    }

    // Dice needed to fill the reel
    public final int unitsTotal()
    {
        int n = 0;
        for (int i = 0; i < cells.length; i++)
        {
            if (canUse(cells[i]))
            {
                n++;
            }
        }
        return n;
    }

    //----------------------------------------------------------------------------
    // Phase, then per cell the die's type (-1 = empty), colour, charges and moved flag.
    public final void save(DataOutputStream out) throws Exception
    {
        // Fits one byte, since phase is 0-3.
        out.writeByte(phase);
        for (int i = 0; i < cells.length; i++)
        {
            Die u = cells[i].unit;
            // restore reads these fields in this order and needs the same board: one entry per
            // cell, in index order.
            out.writeByte(u == null ? -1 : u.type);
            if (u != null)
            {
                out.writeByte(u.palette);
                out.writeByte(u.stage);
                out.writeBoolean(u.wantsMove);
            }
        }
    }

    // Reads what save wrote; the dice come from the screen's unit list, specials become its focus.
    public final void restore(DataInputStream in) throws Exception
    {
        // The phase is set and the grid remapped before the dice are placed.
        phase = in.readByte();
        phaseState = 0;
        map();
        for (int i = 0; i < cells.length; i++)
        {
            int type = in.readByte();
            // Every cell is emptied first; an empty saved cell has no further bytes.
            cells[i].unit = null;
            if (type != -1)
            {
                Die u = screen.takeNextUnit();
                // The palette is read here, then stage and the moved flag, in the order save wrote
                // them.
                u.startMove(cells[i], type, in.readByte());
                cells[i].enqueue(u);
                u.facing = 0;
                u.stage = in.readByte();
                u.wantsMove = in.readBoolean();
                if (type == 1 || type == 2 || type == 4 || type == 8)
                {
                    // Types 1, 2, 4 and 8 take focus slots 0-3; the slot stores unitCursor - 1.
                    screen.focusUnits[type == 1 ? 0 : type == 2 ? 1 : type == 4 ? 2 : 3] = screen.unitCursor - 1;
                }
            }
        }
    }

    public final void release()
    {
        cells = new Cell[0];
        grid = new Cell[0];
    }

    //----------------------------------------------------------------------------
    // Draws the cell tiles; the tile frame follows the phase.
    public final void paint(Graphics g)
    {
        for (int i = 0; i < cells.length; i++)
        {
            Sprite s = sprite(cells[i].blocked ? frameIds[kind] : spriteIds[kind]);
            // Tile frames 0-3 follow the phase, so the tile art turns with the board.
            s.setFrame(phase);
            s.draw(g, cells[i].getX(false), cells[i].getY(false), Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    final Sprite sprite(int id)
    {
        return screen.host.getSprite(id);
    }
}
