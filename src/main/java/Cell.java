import javax.microedition.lcdui.Graphics;

// One place on a Reel that a die can sit on. Board cells know their grid square on the reel;
// free-standing cells (the menu demo) only carry an offset.
public final class Cell
{
    // The reel that holds the cell (null for a free-standing cell) and its index in owner.cells
    public Reel owner;
    public int index;

    // Quarter of the reel the cell lies in when the reel is at phase 0 (0 top-left, clockwise)
    public int column;

    // Cell kind (0 plain), start group for the puzzle (-1 none), blocked = must end up empty
    public int kind, group = -1;
    public boolean blocked;

    // Flood-fill mark and link-preview state
    public boolean marked;
    public int linkState;

    // Offset from the owner's origin; for a board cell, twice the offset from the reel centre in
    // grid squares (gx, gy are the square at phase 0)
    public int offsetX, offsetY, gx, gy;

    // The die on the cell, and the frame of the cell's flash effect (0 = none)
    public Die unit;
    /**
     * Runs 1 to 6 while a flash plays and is 0 otherwise.
     */
    private int effect;

    // Neighbour buffer and flood-fill stack shared by all cells
    private static Cell[] near = new Cell[4];
    /**
     * Both are static, so two fills must never overlap: each neighbours() call overwrites near,
     * and countRun keeps its group in stack. A group can hold at most 256 cells.
     */
    private static Cell[] stack = new Cell[256];

    //----------------------------------------------------------------------------
    public Cell(int x, int y)
    {
        offsetX = x;
        offsetY = y;
    }

    //----------------------------------------------------------------------------
    // Screen point of the cell. resting = where it is at the current phase; otherwise where it is
    // drawn, following the reel's turn animation.
    public final int getX(boolean resting)
    {
        // A free-standing cell's offset is its point.
        if (owner == null)
        {
            return offsetX;
        }
        return owner.screenX(this, resting);
    }

    //----------------------------------------------------------------------------
    public final int getY(boolean resting)
    {
        if (owner == null)
        {
            return offsetY;
        }
        return owner.screenY(this, resting);
    }

    //----------------------------------------------------------------------------
    public final void enqueue(Die die)
    {
        // Only this cell is set; clearing the cell the die left is up to remove.
        unit = die;
        // A die that arrives on a cell has moved; placement code clears this again.
        die.wantsMove = true;
    }

    //----------------------------------------------------------------------------
    public final void remove(Die die)
    {
        // A cell that now holds another die keeps it.
        if (unit == die)
        {
            unit = null;
        }
    }

    //----------------------------------------------------------------------------
    // End of a vanish animation.
    public final void finish(Die die)
    {
        remove(die);
    }

    //----------------------------------------------------------------------------
    // The free cell a die here falls to: the lowest free cell straight below, across both reels.
    // It is reserved at once, so no other die picks it in the same pass.
    public final Cell findTarget()
    {
        Cell target = null;
        Cell c = this;
        // Each step uses the owner of the cell it reached, so the walk can carry on into the other
        // reel. It stops at the first taken or missing cell, so no die is passed over, and the
        // result is null when the cell right below is taken or missing.
        while ((c = c.owner.at(c.owner.gridX(c), c.owner.gridY(c) + 1)) != null && c.unit == null)
        {
            target = c;
        }
        if (target != null)
        {
            // From here until the caller moves the die, both cells name it.
            target.unit = unit;
        }
        return target;
    }

    //----------------------------------------------------------------------------
    // Fills near[] with the four neighbours (null where there is none).
    private void neighbours()
    {
        int x = owner.gridX(this);
        int y = owner.gridY(this);
        near[0] = owner.at(x - 1, y);
        near[1] = owner.at(x + 1, y);
        near[2] = owner.at(x, y - 1);
        near[3] = owner.at(x, y + 1);
    }

    //----------------------------------------------------------------------------
    // Size of the group of dice of colour slot joined to this cell (type-1 dice join any colour).
    // With select, a group of 3 or more goes into the current match step.
    public final int countRun(int slot, boolean select)
    {
        // Clears the previous fill's marks; a mark keeps a cell from entering the stack twice.
        owner.unmark();
        int n = 1;
        // The start cell counts without a colour test, so the result is always at least 1.
        stack[0] = this;
        marked = true;
        // Breadth-first over stack: n grows while i walks it, and n ends as the group size.
        for (int i = 0; i < n; i++)
        {
            stack[i].neighbours();
            for (int k = 0; k < 4; k++)
            {
                Cell c = near[k];
                if (c != null && !c.marked && c.unit != null && (c.unit.palette == slot || c.unit.type == 1))
                {
                    c.marked = true;
                    stack[n++] = c;
                }
            }
        }
        // Groups of 1 or 2 are only counted.
        if (select && n >= 3)
        {
            boolean joker = false;
            for (int i = 0; i < n; i++)
            {
                select(stack[i].unit);
                joker |= stack[i].unit.type == 1;
            }
            // A type-1 die in the run takes every die of that colour with it.
            if (joker)
            {
                owner.screen.selectByKind(slot);
            }
        }
        else if (select)
        {
            // A group that broke before it was cleared: its lit plain dice go out again.
            for (int i = 0; i < n; i++)
            {
                Die u = stack[i].unit;
                // Only plain lit dice that no match has taken go out again; specials and taken
                // dice stay as they are.
                if (u.type == 0 && u.facing == 1 && !u.visited)
                {
                    u.setAction(6, 0);
                    u.facing = 0;
                }
            }
        }
        return n;
    }

    private void select(Die u)
    {
        owner.screen.addToMatch(u);
        u.visited = true;
        // addToMatch runs every time, but lighting and the sound happen only the first time a die
        // is taken.
        if (u.facing != 1)
        {
            u.setAction(5, 0);
            u.facing = 1;
            StageScreen.soundPending = true;
        }
    }

    //----------------------------------------------------------------------------
    // The type-8 die here fires when two or more neighbours share a colour: the most common
    // colour goes into the current step (scored as kind 1). Returns that count less one.
    public final int countRunAt()
    {
        neighbours();
        int best = -1, most = 0;
        // count is how many plain neighbours share neighbour k's colour, k included. Ties keep the
        // first in left, right, up, down order. For example, neighbours 2, 2, 5 and none give most
        // 2 and best 2, and the method returns 1.
        for (int k = 0; k < 4; k++)
        {
            int count = 0;
            for (int j = 0; j < 4; j++)
            {
                if (plain(near[k]) && plain(near[j]) && near[j].unit.palette == near[k].unit.palette)
                {
                    count++;
                }
            }
            if (count > most)
            {
                most = count;
                best = near[k].unit.palette;
            }
        }
        // One neighbour of each colour does nothing.
        if (most < 2)
        {
            return 0;
        }
        StageScreen s = owner.screen;
        // Set before the dice are added to that step.
        s.matchKinds[s.comboSteps] = 1;
        for (int k = 0; k < 4; k++)
        {
            if (plain(near[k]) && near[k].unit.palette == best)
            {
                select(near[k].unit);
            }
        }
        return most - 1;
    }

    private static boolean plain(Cell c)
    {
        // Type 0 dice only, and not those with facing 2.
        return c != null && c.unit != null && c.unit.type == 0 && c.unit.facing != 2;
    }

    //----------------------------------------------------------------------------
    // True when the type-4 die here has a neighbour of another colour to recolour.
    public final boolean canFill()
    {
        neighbours();
        for (int k = 0; k < 4; k++)
        {
            if (plain(near[k]) && near[k].unit.palette != unit.palette)
            {
                return true;
            }
        }
        return false;
    }

    //----------------------------------------------------------------------------
    // Type-4 effect: the neighbours of other colours take this die's colour; the board checks
    // again once they are done.
    public final void clearMarks()
    {
        neighbours();
        for (int k = 0; k < 4; k++)
        {
            if (plain(near[k]) && near[k].unit.palette != unit.palette)
            {
                // The new colour waits in altPalette while action 8 plays.
                near[k].unit.altPalette = unit.palette;
                near[k].unit.setAction(8, 0);
            }
        }
        owner.recheck = true;
    }

    //----------------------------------------------------------------------------
    // Type-2 blast: every die in this cell's screen row goes into step 0.
    public final void home()
    {
        StageScreen s = owner.screen;
        for (int i = 0; i < s.units.length; i++)
        {
            Die u = s.units[i];
            // Compares resting rows, so the blast follows the current phase, not the animation.
            // Type-2 dice, this one included, are left out.
            if (u.facing != 2 && u.type != 2 && u.cell != null && u.cell.getY(true) == getY(true))
            {
                s.addToMatch(u);
            }
        }
    }

    //----------------------------------------------------------------------------
    // Goal-cell slides: the die here moves one square with or against the turn.
    public final void slideWith(int slot, int mi, int move_way)
    {
        slide(1);
    }

    public final void slideAgainst(int slot, int mi, int move_way)
    {
        slide(-1);
    }

    private void slide(int d)
    {
        // One square along the same row. The die moves only onto a free cell; otherwise nothing
        // happens.
        Cell c = owner.at(owner.gridX(this) + d, owner.gridY(this));
        if (c != null && c.unit == null && unit != null)
        {
            Die u = unit;
            // The die leaves this cell before enqueue, so it is never on both.
            remove(u);
            c.enqueue(u);
            u.slideTo(c);
        }
    }

    //----------------------------------------------------------------------------
    public final void markFrame(int frame)
    {
        effect = frame;
    }

    public final void tick()
    {
        // markFrame(1) gives frames 1 to 6, after which the flash stops at 0; markFrame(0) starts
        // nothing.
        if (effect > 0 && ++effect > 6)
        {
            effect = 0;
        }
    }

    // Draws the flash effect (puff frames of sprite 26).
    public final void paint(Graphics g)
    {
        if (effect > 0)
        {
            // Frame effect-1 of six 16-pixel frames, which fill the 96-pixel width of sprite 26.
            owner.sprite(26).draw(g, getX(false), getY(false), (effect - 1) * 16, 0, 16, 16,
                    Graphics.HCENTER | Graphics.VCENTER);
        }
    }
}
