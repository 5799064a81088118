/*
 * Holds the state of one die on a grid of cells and draws it each frame. A die is placed with
 * startMove, then moved with slideTo or slideToAt, which start a 200-unit slide from prevCell to
 * cell; advance or isMoving moves that slide on, and paint interpolates it. Separately, setAction
 * starts a numbered action animation that tick steps once per call. Several of those animations
 * end by setting action to -1 and handing the die to cell.finish. paint and paintAt work out a
 * pixel position and pass it to paintFrame, which picks sprite sheets from the host by number
 * according to action, type, facing and stage, and also advances the idle frame counters of some
 * types.
 */
import javax.microedition.lcdui.Graphics;

public final class Die
{
    // The screen that owns the die
    public StageScreen engine;

    public boolean active = false;

    // ------------------------------------------------------------------
    // The following fields define the state of the die.

    // Type of die; selects the sprites used to draw it
    public int type;

    // Frame counter for the looping idle animations
    public int frame;

    // Stage counter, used to pick the frame for some die types
    public int stage;

    // Color palettes
    public int palette, altPalette;

    // ------------------------------------------------------------------
    // The following fields define the positioning and movement of the die.

    // Die position on the grid
    public Cell prevCell, cell;
    /**
     * Cell the targeting cursor points at. paintFrame reads its position whenever showTarget and
     * the targeted argument are both true, so it must be set before either is enabled.
     */
    public Cell target = null;

    // 1 while the die slides from prevCell to cell, 0 otherwise
    public int moveState;
    /**
     * startTime is when the current slide began. elapsed is how far along it is, and only advance
     * (against StageScreen.now) and isMoving (against engine.host.clock) rewrite it. paint reads
     * elapsed as stored, so the drawn position only moves between those calls.
     */
    private long startTime, elapsed;

    // The current action animation and its frame
    public int action = 0;
    /**
     * action 0 means none, -1 means tick removed the die, and 1 to 12 select an animation.
     * actionFrame is the step within it and rises by one per tick call.
     */
    public int actionFrame = 0;

    public boolean hidden = false;

    public boolean locked = false;

    // Indicates whether the targeting cursor towards target is drawn
    public boolean showTarget = false;

    public boolean flipped = false;

    // Facing direction; selects the idle frame
    public int facing;

    public boolean dirty = false;

    // Match-sweep mark, first-frame goal wait, moved since placement, column-2 highlight, goal slide
    public boolean visited, firstFrame, wantsMove, highlighted, bounced;

    // Static arrays used for painting the target, indexed by direction
    private static int[] frameColumns = { 0, 1, 2, 3, 2, 1, 0, 2, 1, 0, 1, 2 };
    /**
     * Both tables are indexed by the 0 to 11 result of directionOf. frameColumns gives the
     * 32-pixel column of the cursor sheet, and frameRows gives the value passed to setFrame. For
     * example, direction 4 uses column 2 (x offset 64) and row 2.
     */
    private static int[] frameRows = { 0, 0, 0, 0, 2, 2, 2, 3, 3, 1, 1, 1 };

    //----------------------------------------------------------------------------
    public Die(StageScreen engine)
    {
        // loadFrame, isMoving and the tick cases for actions 7 and 8 all dereference engine, so a
        // die made with the no-argument constructor needs engine assigned before any of them runs.
        this.engine = engine;
    }

    //----------------------------------------------------------------------------
    public Die()
    {
    }


    //----------------------------------------------------------------------------
    public final int getScreenX()
    {
        // Reads the current cell's position, so cell must be non-null. During a slide this is the
        // destination, not where the die is drawn.
        return cell.getX(false);
    }

    //----------------------------------------------------------------------------
    public final int getScreenY()
    {
        return cell.getY(false);
    }

    //----------------------------------------------------------------------------
    private int getOffsetX()
    {
        // paintAt adds this offset to a caller-supplied origin instead of using the cell's screen
        // position.
        return cell.offsetX;
    }

    //----------------------------------------------------------------------------
    private int getOffsetY()
    {
        return cell.offsetY;
    }

    //----------------------------------------------------------------------------
    // Places the die on a cell with the given type and palette.
    public final void startMove(Cell cell, int type, int palette)
    {
        // Sets cell but not prevCell and zeroes moveState, so any running slide is dropped and the
        // die jumps to the new cell. Setting action to 0 also clears the removed state (-1) and
        // any unfinished animation, so a removed die can be reused. Only types 1, 8 and 2 read
        // frame in paintFrame's idle cycles, so only they restart at frame 0.
        this.cell = cell;
        this.type = type;
        if (type == 1 || type == 8 || type == 2)
        {
            frame = 0;
        }
        this.palette = palette;
        moveState = 0;
        action = 0;
    }

    //----------------------------------------------------------------------------
    // Places the die on a cell with the given type and palette.
    public final void startMoveAlt(Cell cell, int type, int palette)
    {
        // Same steps as startMove, field for field.
        this.cell = cell;
        this.type = type;
        if (type == 1 || type == 8 || type == 2)
        {
            frame = 0;
        }
        this.palette = palette;
        moveState = 0;
        action = 0;
    }

    //----------------------------------------------------------------------------
    public final void slideTo(Cell cell)
    {
        // Slide to a new cell, setting it as our primary cell.
        prevCell = this.cell;
        // The old cell becomes prevCell, which paint interpolates from. With elapsed at 0, the
        // first paint subtracts the whole gap times 200/200 and draws exactly at prevCell. The die
        // must already have a cell, because paint reads prevCell while moveState is 1.
        this.cell = cell;
        this.moveState = 1;
        startTime = StageScreen.now;
        elapsed = 0;
    }

    //----------------------------------------------------------------------------
    public final void slideToAt(Cell cell, long time)
    {
        // Slide to a new cell, setting it as our primary cell.
        prevCell = this.cell;
        this.cell = cell;
        this.moveState = 1;
        // Same as slideTo, except the caller gives the start time instead of reading
        // StageScreen.now. A start far enough in the past makes the next advance end the slide at
        // once.
        startTime = time;
        elapsed = 0;
    }

    //----------------------------------------------------------------------------
    public final int advance(boolean skip)
    {
        // Update the movement animation
        if (moveState == 1)
        {
            // With skip, the slide ends at once and elapsed is left as it was. Since paint only
            // interpolates while moveState is 1, the die is then drawn at cell.
            if (skip)
            {
                moveState = 0;
            }
            else
            {
                // Otherwise the slide ends once 200 or more has passed since startTime. The
                // returned 1 or 0 tells the caller whether the die is still sliding.
                elapsed = StageScreen.now - startTime;
                if (elapsed >= 200)
                {
                    moveState = 0;
                }
            }
        }
        return moveState;
    }

    //----------------------------------------------------------------------------
    public final boolean isMoving()
    {
        // Updates a running slide; returns false only when it has just finished.
        if (moveState == 1)
        {
            // Measures against engine.host.clock rather than StageScreen.now. The result is true
            // both while sliding and when no slide is running; false comes only from the one call
            // that sees 200 elapsed and ends the slide.
            elapsed = (engine.host.clock) - startTime;
            if (elapsed >= 200)
            {
                moveState = 0;
                return false;
            }
        }
        return true;
    }

    //----------------------------------------------------------------------------
    public final void setAction(int action, int frame)
    {
        // Set an animation to perform.
        if (this.action == 0 || this.action == -1 || this.action == 1)
        {
            // A new animation replaces only none (0), removed (-1) or action 1. While any of 2 to
            // 12 runs, the call is ignored, so those must end in tick or be cleared first. Action
            // 2 never ends in tick, since it holds at frame 2.
            this.action = action;
            actionFrame = frame;
        }
    }

    //----------------------------------------------------------------------------
    public final void clearAction()
    {
        // Unlike cancel, this also resets a removed die (-1) to 0, so paintFrame draws it again.
        action = 0;
    }

    //----------------------------------------------------------------------------
    // Stops the running animation; a removed die (action -1) stays hidden.
    public final void cancel()
    {
        if (action != -1)
        {
            action = 0;
        }
    }

    //----------------------------------------------------------------------------
    public final boolean tick(boolean controlled)
    {
        // Advances the running animation one step and returns whether the caller should hold.
        // Actions 3, 4 and 7 to 12 return true while running. The exceptions are that action 3
        // returns controlled from frame 4, and action 8 and the removal actions return false on
        // their last tick. Action 5 returns controlled, and 0, 1, 2 and 6 return false.
        boolean isFrozen = false;
        switch (action)
        {
            // 0: No animation.
            case 1:
                // Started at frame 0, the ticks give frames 1, 2 and 3, and frame 4 ends it, so
                // paint sees frames 0 to 3.
                actionFrame++;
                if (actionFrame > 3)
                {
                    action = 0;
                }
                break;
            case 2:
                // Climbs to frame 2 and stays there; nothing here ends action 2.
                if (actionFrame < 2)
                {
                    actionFrame++;
                }
                break;
            case 3:
                actionFrame++;
                isFrozen = true;
                // Started at 0, the calls return true, true, true, then controlled at frames 4 and
                // 5, and frame 5 ends it. Afterwards types 1, 8 and 2 restart their idle cycle at
                // frame 0.
                if (actionFrame >= 5)
                {
                    action = 0;
                    if (type == 1 || type == 8 || type == 2)
                    {
                        frame = 0;
                    }
                }
                if (actionFrame >= 4)
                {
                    isFrozen = controlled;
                }
                break;
            case 4:
                actionFrame++;
                isFrozen = true;
                // On reaching frame 4 the die is marked removed and passed to its cell's finish.
                // paintFrame then draws nothing for it until action is reset.
                if (actionFrame >= 4)
                {
                    // Remove the die from its cell
                    action = -1;
                    cell.finish(this);
                    isFrozen = false;
                }
                break;
            case 5:
                actionFrame++;
                // Lasts two ticks from frame 0: frame 1 keeps it running and frame 2 ends it. The
                // caller's controlled flag is returned each time.
                isFrozen = controlled;
                if (actionFrame > 1)
                {
                    action = 0;
                }
                break;
            case 6:
                // Same length as action 5 but never asks the caller to hold.
                actionFrame++;
                if (actionFrame > 1)
                {
                    action = 0;
                }
                break;
            case 7:
                actionFrame++;
                isFrozen = true;
                if (actionFrame >= 4)
                {
                    action = 0;
                    // Only a die whose stage has reached 0 turns into type 0 at the end. Only when
                    // not controlled does it also write slot 2 of the engine's focusUnits and
                    // focusTurn.
                    if (stage == 0)
                    {
                        type = 0;
                        if (!controlled)
                        {
                            engine.focusUnits[2] = -1;
                            engine.focusTurn[2] = engine.clearedCount;
                        }
                    }
                }
                break;
            case 8:
                actionFrame++;
                isFrozen = true;
                if (actionFrame == 3)
                {
                    // Swap in the new palette for the second half of the animation.
                    palette = altPalette;
                }
                // Frame 7 ends it, so an animation started at 0 runs seven ticks and paintFrame
                // draws frames 0 to 6 along the way.
                if (actionFrame >= 7)
                {
                    // Resume the playfield unless controlled
                    action = 0;
                    if (!controlled)
                    {
                        engine.resume();
                    }
                    isFrozen = false;
                }
                break;
            case 9:
                actionFrame++;
                isFrozen = true;
                // Actions 9 and 11 run to frame 6, and actions 10 and 12 to frame 4, before the
                // same removal as action 4.
                if (actionFrame >= 6)
                {
                    // Remove the die from its cell
                    action = -1;
                    cell.finish(this);
                    isFrozen = false;
                }
                break;
            case 10:
                actionFrame++;
                isFrozen = true;
                if (actionFrame >= 4)
                {
                    // Remove the die from its cell
                    action = -1;
                    cell.finish(this);
                    isFrozen = false;
                }
                break;
            case 11:
                actionFrame++;
                isFrozen = true;
                if (actionFrame >= 6)
                {
                    // Remove the die from its cell
                    action = -1;
                    cell.finish(this);
                    isFrozen = false;
                }
                break;
            case 12:
                actionFrame++;
                isFrozen = true;
                if (actionFrame >= 4)
                {
                    // Remove the die from its cell
                    action = -1;
                    cell.finish(this);
                    isFrozen = false;
                }
                break;
        }
        return isFrozen;
    }

    //----------------------------------------------------------------------------
    // Draws the die
    public final void paint(Graphics g, boolean targeted)
    {
        // A die that was never placed has no cell and is skipped.
        if (cell == null)
        {
            return;
        }

        // Get the drawing location of the die
        int x = getScreenX();
        int y = getScreenY();

        // Draw the die; if it's moving, adjust for the offset
        if (moveState == 1)
        {
            // During a slide, the remaining fraction (200 - elapsed)/200 of the gap is pulled back
            // towards prevCell. Example: cell x 48, prevCell x 32 and elapsed 50 give 48 - 16 *
            // 150 / 200 = 36.
            x -= (x - prevCell.getX(false)) * (200 - elapsed) / 200;
            y -= (y - prevCell.getY(false)) * (200 - elapsed) / 200;
        }
        // Only paint can show the targeting cursor; paintAt always passes false.
        paintFrame(g, targeted, x, y);
    }

    //----------------------------------------------------------------------------
    // Draws the die
    public final void paintAt(Graphics g, int newX, int newY)
    {
        if (cell == null)
        {
            return;
        }

        // Get the drawing location of the die
        int x = newX + getOffsetX();
        int y = newY + getOffsetY();

        // Draw the die; if it's moving, adjust for the offset
        if (moveState == 1)
        {
            // Here positions are the caller's origin plus each cell's offset, so the slide
            // interpolates between offsets only and never uses the cells' screen positions.
            x -= (x - (newX + prevCell.offsetX)) * (200 - elapsed) / 200;
            y -= (y - (newY + prevCell.offsetY)) * (200 - elapsed) / 200;
        }
        paintFrame(g, false, x, y);
    }

    /**
     * Chooses what to draw from action first, then type. Each sheet is fetched from the host by
     * number and drawn centred on (x, y), with the source column taken as a multiple of the cell
     * width. The default sheet is fetched before any check, and several branches draw from it
     * directly. Some idle branches also advance frame, so each call moves those animations on by
     * one.
     */
    private void paintFrame(Graphics g, boolean targeted, int x, int y)
    {
        // Load the default die spritesheet
        Sprite s = loadFrame(164);

        // Check for an active action
        if (action == -1)
        {
            // The die has been removed: skip drawing
            return;
        }
        else if (action == 7)
        {
            // Frame 0 draws one cell of sheet 26 alone. Later frames draw the die first: from
            // sheet 165 at column 3 - stage when stage is above 0, otherwise from the default
            // sheet. Over it goes a 32-pixel overlay whose column, 3 - actionFrame, runs
            // backwards, so frames 1, 2 and 3 use columns 2, 1 and 0.
            if (actionFrame == 0)
            {
                s = loadFrame(26);
                s.draw(g, x, y, 0, 0, 16, 16, Graphics.HCENTER | Graphics.VCENTER);
                return;
            }
            else
            {
                if (stage > 0)
                {
                    s = loadFrame(165);
                    s.setPalette(palette);
                    s.draw(g, x, y, (3 - stage) * 16, 0, 16, 16, Graphics.HCENTER | Graphics.VCENTER);
                }
                else
                {
                    s.setPalette(palette);
                    s.draw(g, x, y, 0, 0, 16, 16, Graphics.HCENTER | Graphics.VCENTER);
                }

                // Overlay effect, played backwards
                s = loadFrame(166);
                s.setPalette(palette);
                s.draw(g, x, y, (3 - actionFrame) * 32, 0, 32, 32, Graphics.HCENTER | Graphics.VCENTER);
                return;
            }
        }
        else if (action == 8)
        {
            // Frames 0 to 2 draw the die in the old palette under the overlay in altPalette, at
            // columns 0, 1 and 2. Frame 3 draws sheet 26. Frames 4 to 6 draw the default sheet at
            // columns 2, 1 and 0, by then in altPalette because tick swapped it at frame 3. Type
            // is not consulted.
            if (actionFrame < 3)
            {
                s.setPalette(palette);
                s.draw(g, x, y, 0, 0, 16, 16, Graphics.HCENTER | Graphics.VCENTER);

                // Overlay effect in the new palette
                s = loadFrame(166);
                s.setPalette(altPalette);
                s.draw(g, x, y, actionFrame * 32, 0, 32, 32, Graphics.HCENTER | Graphics.VCENTER);
                return;
            }
            else if (actionFrame == 3)
            {
                s = loadFrame(26);
                s.draw(g, x, y, 0, 0, 16, 16, Graphics.HCENTER | Graphics.VCENTER);
                return;
            }
            else
            {
                s.setPalette(palette);
                s.draw(g, x, y, (6 - actionFrame) * 16, 0, 16, 16, Graphics.HCENTER | Graphics.VCENTER);
                return;
            }
        }
        else if (action == 1)
        {
            // Bouncing animation.
            int frm = actionFrame;
            // Frames 0 to 3 map to columns 0, 1, 2 and 1. Only types 0 and 101 are drawn during
            // this action, and no cursor is drawn.
            if (actionFrame > 2)
            {
                frm = 1;
            }
            
            if (type == 0)
            {
                s.setPalette(palette);
                s.draw(g, x, y, frm * 16, 0, 16, 16, Graphics.HCENTER | Graphics.VCENTER);
            }
            else if (type == 101)
            {
                s = loadFrame(175);
                // Type 101's sheet runs the other way: frm 0, 1 and 2 give x 42, 21 and 0.
                s.draw(g, x, y, (2 - frm) * 21, 0, 21, 21, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        else if (action == 3)
        {
            // Frame 0 draws sheet 169 whole and frame 1 draws one cell of sheet 26. From frame 2
            // on, the type decides.
            if (actionFrame == 0)
            {
                s = loadFrame(169);
                s.draw(g, x, y, Graphics.HCENTER | Graphics.VCENTER);
                return;
            }
            else if (actionFrame == 1)
            {
                s = loadFrame(26);
                s.draw(g, x, y, 0, 0, 16, 16, Graphics.HCENTER | Graphics.VCENTER);
                return;
            }
            else
            {
                if (type == 0)
                {
                    s.setPalette(palette);
                    // Steps back through the default sheet: frames 2, 3 and 4 give columns 2, 1
                    // and 0.
                    s.draw(g, x, y, (4 - actionFrame) * 16, 0, 16, 16, Graphics.HCENTER | Graphics.VCENTER);
                }
                else if (type == 100)
                {
                    s = loadFrame(25);
                    // Types 100, 101 and 1 step forwards from column 0 at frame 2, in cells of 18,
                    // 21 and 16 pixels.
                    s.draw(g, x, y, (actionFrame - 2) * 18, 0, 18, 18, Graphics.HCENTER | Graphics.VCENTER);
                }
                else if (type == 101)
                {
                    s = loadFrame(175);
                    s.draw(g, x, y, (actionFrame - 2) * 21, 0, 21, 21, Graphics.HCENTER | Graphics.VCENTER);
                }
                else if (type == 4)
                {
                    s = loadFrame(165);
                    s.setPalette(palette);
                    s.draw(g, x, y, 0, 0, 16, 16, Graphics.HCENTER | Graphics.VCENTER);
                }
                else if (type == 1)
                {
                    s = loadFrame(163);
                    s.draw(g, x, y, (actionFrame - 2) * 16, 0, 16, 16, Graphics.HCENTER | Graphics.VCENTER);
                }
                else if (type == 8)
                {
                    s = loadFrame(174);
                    s.draw(g, x, y, 0, 0, 16, 16, Graphics.HCENTER | Graphics.VCENTER);
                }
                else if (type == 2)
                {
                    s = loadFrame(170);
                    s.setPalette(palette);
                    s.draw(g, x, y, 0, 0, 16, 16, Graphics.HCENTER | Graphics.VCENTER);
                }
                return;
            }
        }
        else if (action == 4 && actionFrame >= 0)
        {
            // The removal actions share sheet 26 at column actionFrame. A negative actionFrame
            // skips these branches and falls through to idle drawing.
            s = loadFrame(26);
            s.draw(g, x, y, actionFrame * 16, 0, 16, 16, Graphics.HCENTER | Graphics.VCENTER);
            return;
        }
        else if (action == 9 && actionFrame >= 0)
        {
            s = loadFrame(26);
            s.draw(g, x, y, actionFrame * 16, 0, 16, 16, Graphics.HCENTER | Graphics.VCENTER);

            s = loadFrame(176);
            // The overlay uses the sheet's full height and a fixed 62-pixel column per frame.
            s.draw(g, x, y, actionFrame * 62, 0, 62, s.height, Graphics.HCENTER | Graphics.VCENTER);
            return;
        }
        else if (action == 10 && actionFrame >= 0)
        {
            s = loadFrame(26);
            s.draw(g, x, y, actionFrame * 16, 0, 16, 16, Graphics.HCENTER | Graphics.VCENTER);

            s = loadFrame(177);
            s.draw(g, x, y, actionFrame * 52, 0, 52, s.height, Graphics.HCENTER | Graphics.VCENTER);
            return;
        }
        else if (action == 11 && actionFrame >= 0)
        {
            s = loadFrame(26);
            s.draw(g, x, y, actionFrame * 16, 0, 16, 16, Graphics.HCENTER | Graphics.VCENTER);

            // Action 11 draws the 52-pixel overlay only for frames 0 to 3, while the 24-pixel
            // overlay from sheet 178 continues through frame 5.
            if (actionFrame < 4)
            {
                s = loadFrame(177);
                s.draw(g, x, y, actionFrame * 52, 0, 52, s.height, Graphics.HCENTER | Graphics.VCENTER);
            }

            s = loadFrame(178);
            s.draw(g, x, y, actionFrame * 24, 0, 24, s.height, Graphics.HCENTER | Graphics.VCENTER);
            return;
        }
        else if (action == 12 && actionFrame >= 0)
        {
            s = loadFrame(26);
            s.draw(g, x, y, actionFrame * 16, 0, 16, 16, Graphics.HCENTER | Graphics.VCENTER);
            return;
        }
        // Idle drawing for every action other than 5 and 6
        else if (action != 5 && action != 6)
        {
            // Reached for action 0, for action 2, which has no branch of its own, and for removal
            // actions with a negative frame. Type 0 uses column 4 when facing 1 or 2 and column 0
            // otherwise.
            if (type == 0)
            {
                s.setPalette(palette);
                int column = 0;
                if (facing == 0)
                {
                    column = 0;
                }
                else if (facing == 1 || facing == 2)
                {
                    column = 4;
                }
                s.draw(g, x, y, column * 16, 0, 16, 16, Graphics.HCENTER | Graphics.VCENTER);
            }
            else if (type == 100)
            {
                s = loadFrame(25);
                s.draw(g, x, y, 36, 0, 18, 18, Graphics.HCENTER | Graphics.VCENTER);
            }
            else if (type == 101)
            {
                s = loadFrame(175);
                s.draw(g, x, y, 42, 0, 21, 21, Graphics.HCENTER | Graphics.VCENTER);
            }
            else if (type == 4)
            {
                s = loadFrame(165);
                s.setPalette(palette);
                // Column 3 - stage, so stage 3 down to 0 walks columns 0 to 3; this holds only for
                // stage 0 to 3.
                s.draw(g, x, y, (3 - stage) * 16, 0, 16, 16, Graphics.HCENTER | Graphics.VCENTER);
            }
            else if (type == 1)
            {
                // Uses row 2 for facing 1 or 2 and row 0 otherwise. frame is drawn and then
                // advanced, cycling 0 to 3 once per paint.
                int row = 0;
                if (facing == 0)
                {
                    row = 0;
                }
                else if (facing == 1 || facing == 2)
                {
                    row = 2;
                }
                s = loadFrame(163);
                s.draw(g, x, y, frame * 16, 16 * row, 16, 16, Graphics.HCENTER | Graphics.VCENTER);
                frame++;
                if (frame >= 4)
                {
                    frame = 0;
                }
            }
            else if (type == 8)
            {
                s = loadFrame(174);
                // Facing 0 pins frame to 0 and draws column 0. Facing 1 or 2 advances frame first,
                // then draws column frame + 2, so from frame 0 the columns go 3, 4, 2, 3. Any
                // other facing draws nothing.
                if (facing == 0)
                {
                    frame = 0;
                    s.draw(g, x, y, 0, 0, 16, 16, Graphics.HCENTER | Graphics.VCENTER);
                }
                else if (facing == 1 || facing == 2)
                {
                    frame++;
                    if (frame >= 3)
                    {
                        frame = 0;
                    }
                    s.draw(g, x, y, 16 * (frame + 2), 0, 16, 16, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
            else if (type == 2)
            {
                // Not drawn at all when facing 2
                if (facing == 2)
                {
                    return;
                }
                s = loadFrame(170);
                int column;
                // Facing 1 holds column 1; any other facing reaching here toggles frame between 0
                // and 1 on each paint.
                if (facing == 1)
                {
                    column = 1;
                }
                else
                {
                    frame++;
                    if (frame > 1)
                    {
                        frame = 0;
                    }
                    column = frame;
                }
                s.setPalette(palette);
                s.draw(g, x, y, column * 16, 0, 16, 16, Graphics.HCENTER | Graphics.VCENTER);
            }

            // The cursor is drawn only from this idle branch, only by paint, and not for type 2
            // facing 2, which returned earlier. The direction is taken from the drawn position, so
            // during a slide the cursor follows the die.
            if (showTarget && targeted)
            {
                // Draw the targeting cursor
                s = loadFrame(162);
                int direction;
                if ((direction = directionOf(x, y, target.getX(false), target.getY(false))) != -1)
                {
                    s.setFrame(frameRows[direction]);
                    s.draw(g, x, y, frameColumns[direction] * 32, 0, 32, 32, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        }
        else
        {
            // Actions 5 and 6 use a fixed frame
            if (type == 0)
            {
                // Type 0 uses column 3 (x 48), and types 8 and 2 use column 1; types other than 0,
                // 1, 8 and 2 draw nothing.
                s.setPalette(palette);
                s.draw(g, x, y, 48, 0, 16, 16, Graphics.HCENTER | Graphics.VCENTER);
                return;
            }
            if (type == 1)
            {
                // Type 1 keeps cycling its four frames, but from row 1.
                s = loadFrame(163);
                s.draw(g, x, y, frame * 16, 16, 16, 16, Graphics.HCENTER | Graphics.VCENTER);
                frame++;
                if (frame >= 4)
                {
                    frame = 0;
                }
                return;
            }
            if (type == 8)
            {
                s = loadFrame(174);
                s.draw(g, x, y, 16, 0, 16, 16, Graphics.HCENTER | Graphics.VCENTER);
                return;
            }
            if (type == 2)
            {
                s = loadFrame(170);
                s.setPalette(palette);
                s.draw(g, x, y, 16, 0, 16, 16, Graphics.HCENTER | Graphics.VCENTER);
                return;
            }
        }
    }

    //----------------------------------------------------------------------------
    // Returns one of 12 directions from (x1, y1) towards (x2, y2), or -1
    private static int directionOf(int x1, int y1, int x2, int y2)
    {
        // Directions run clockwise from 0, straight up (screen y grows downward), through 3 right,
        // 6 down and 9 left. Each quadrant has two steps, split by whether the vertical or the
        // horizontal distance is larger. Coincident points give 6.
        int direction = -1;
        if (x1 == x2)
        {
            if (y1 > y2)
            {
                direction = 0;
            }
            else
            {
                direction = 6;
            }
        }
        else if (y1 == y2)
        {
            if (x1 > x2)
            {
                direction = 9;
            }
            else
            {
                direction = 3;
            }
        }
        else if (x1 < x2)
        {
            // Target to the right: above, it gives 1 when the rise is at least the run and 2
            // otherwise; below, 5 when steep and 4 when shallow. Example: from (10, 10) to (14,
            // 2), yDelta 8 >= xDelta 4 gives 1.
            int yDelta = Math.abs(y2 - y1);
            int xDelta = Math.abs(x2 - x1);
            if (y1 > y2)
            {
                if (yDelta >= xDelta)
                {
                    direction = 1;
                }
                else if (yDelta < xDelta)
                {
                    direction = 2;
                }
            }
            else
            {
                if (yDelta >= xDelta)
                {
                    direction = 5;
                }
                else if (yDelta < xDelta)
                {
                    direction = 4;
                }
            }
        }
        else if (x1 > x2)
        {
            // Target to the left mirrors this: above gives 11 when steep or 10 when shallow, and
            // below gives 7 when steep or 8 when shallow.
            int yDelta = Math.abs(y2 - y1);
            int xDelta = Math.abs(x2 - x1);
            if (y1 > y2)
            {
                if (yDelta >= xDelta)
                {
                    direction = 11;
                }
                else if (yDelta < xDelta)
                {
                    direction = 10;
                }
            }
            else
            {
                if (yDelta >= xDelta)
                {
                    direction = 7;
                }
                else if (yDelta < xDelta)
                {
                    direction = 8;
                }
            }
        }
        return direction;
    }

    private Sprite loadFrame(int id)
    {
        // Fetched anew on every draw from engine.host by number; the die keeps no sprite of its
        // own.
        return engine.host.getSprite(id);
    }
}
