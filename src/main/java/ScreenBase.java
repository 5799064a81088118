import java.util.Stack;

import javax.microedition.lcdui.Graphics;

/**
 * The game's small widget framework: items addressed by int handles (their index, so rebuilding a
 * screen gives the same handles), laid out lazily by flows, attachments and fixed positions, and
 * painted whole on every frame. It keeps the focus, turns keys into the UI events 20, 21, 22, 31,
 * 32, 35 and 38, and keeps the back stack. RollScreen builds each screen in onCommand(30, id, null).
 */
public abstract class ScreenBase
{

    private static final int CONTAINER = 0;
    private static final int LABEL = 1;
    private static final int IMAGE = 2;
    private static final int REGION = 3;
    private static final int FILL = 4;
    private static final int SCALED = 5;
    private static final int COLOR = 6;
    private static final int SPACER = 7;
    private static final int TEXT = 8;
    private static final int BOX = 9;
    private static final int SCROLLTEXT = 10;
    private static final int SCROLLAREA = 11;
    // Left soft key of the MicroEmulator default device; it selects like fire.
    private static final int KEY_SOFT_LEFT = -6;

    /**
     * screenMode stays -1 until the first setScreen, and pushScreen saves nothing before then.
     * pendingSlot is the handle of the focused item, or -1 when nothing has focus.
     */
    public int screenMode = -1;
    public int pendingSlot = -1;
    public int menuW;
    /**
     * Each row comes from layoutOf: sprite (-1 for none), frame, font, font style, left cap width,
     * middle source width and right cap width.
     */
    public int styles[][] = new int[0][];
    RollCanvas canvas;
    /**
     * Slots from count onwards hold items of an earlier screen; add overwrites them.
     */
    private Item items[] = new Item[32];
    private int count;
    /**
     * Anything that reads positions, and paint, lays out again first while this is set.
     */
    private boolean dirty;
    /**
     * Whether 36 (rather than 37) was the last of the two sent.
     */
    private boolean deleting;
    private long lastTick;
    private Stack stack = new Stack();

    /**
     * Per-axis arrays are indexed 0 = x, 1 = y. mode: 0 flow or origin, 1 attached (align holds
     * near ref, far ref, near gap, far gap, ratio), 2 fixed at at[] from the parent. flow: 0 none,
     * 1 column, 2 row; along its axis the flow places every child that is not fixed. shift moves the origin of a fitted container right of children that stick
     * out to the left or top.
     */
    private static final class Item
    {
        int kind, parent, id = -1, flags, flow, gap, n, cur, sprite, transform, color, font, style, wrapW;
        int pos[] = new int[2], size[] = new int[2], given[] = new int[2], acc[] = new int[2], low[] = new int[2], shift[] = new int[2];
        /**
         * fix -1 leaves the size to the given size or to the content. Padding counts only for
         * items that have children.
         */
        int fix[] = { -1, -1 }, padN[] = { 2, 2 }, padF[] = { 2, 2 };
        int mode[] = new int[2], at[] = new int[2], anchor[] = new int[2];
        int align[][] = new int[2][];
        // start, max start, page rows, bar sprite, bar width, top cap, middle, bottom cap, line height, text anchor
        int scroll[];
        boolean visible = true, enabled = true, masked;
        String lines[];
        Object data;
    }

    public ScreenBase(RollCanvas canvas)
    {
        this.canvas = canvas;
    }

    public abstract void onCommand(int event, int arg, Object data);

    public abstract void drawStyledBar(Graphics g, int style, int x, int y, int width);

    public void update()
    {
    }

    /**
     * Called every frame: runs update() and then delivers the tick (raw event 3, elapsed ms).
     */
    public void tick()
    {
        long now = System.currentTimeMillis();
        // lastTick starts at 0, so the first tick reports 0 ms.
        int ms = lastTick == 0L ? 0 : (int)(now - lastTick);
        lastTick = now;
        update();
        onScreenEvent(3, ms, null);
    }

    /**
     * Drops the items, creates the full-screen root menuW and has the subclass build screen id.
     * Focus set during the build is kept; otherwise the first focusable item gets it.
     */
    public void setScreen(int id)
    {
        // Handles restart at 0, so the same build gives the same handles and goBack can restore a
        // saved focus handle.
        count = 0;
        screenMode = id;
        // Cleared before the build so a setFocus made during it is kept.
        pendingSlot = -1;
        // No delete label counts as reported; the next key event sends 36 if a focused edit box
        // has text.
        deleting = false;
        // The root is always handle 0; layout leaves it at 0,0 and never adds it to a parent.
        menuW = add(CONTAINER, -1, RollCanvas.screenWidth, RollCanvas.screenHeight);
        setPadding(menuW, 0, 0, 0, 0);
        onCommand(30, id, null);
        if(pendingSlot == -1)
            pendingSlot = nextFocus(-1, 1);
    }

    public void pushScreen()
    {
        if(screenMode != -1)
            stack.push(new int[] { screenMode, pendingSlot });
    }

    public void clearScreens()
    {
        stack.removeAllElements();
    }

    public void goBack()
    {
        if(stack.empty())
            return;
        int s[] = (int[])stack.pop();
        setScreen(s[0]);
        // Overrides the focus picked during the build; a saved -1 leaves that focus.
        setFocus(s[1]);
    }

    public void setFocus(int item)
    {
        if(item != -1)
            pendingSlot = item;
    }

    public int findItem(int id)
    {
        for(int i = 0; i < count; i++)
            if(items[i].id == id)
                return i;
        return -1;
    }

    public int itemId(int item)
    {
        return items[item].id;
    }

    private int add(int kind, int parent, int w, int h)
    {
        if(count == items.length)
        {
            Item grown[] = new Item[count * 2];
            System.arraycopy(items, 0, grown, 0, count);
            items = grown;
        }
        Item it = new Item();
        it.kind = kind;
        it.parent = parent;
        it.given[0] = w;
        it.given[1] = h;
        items[count] = it;
        dirty = true;
        return count++;
    }

    /**
     * A size above 0 is kept unless the container gets a flow; otherwise it fits its content.
     */
    public int addContainer(int parent, int w, int h)
    {
        return add(CONTAINER, parent, w, h);
    }

    /**
     * wrapW -1 gives one line at its natural width; otherwise the text wraps and the label is
     * wrapW wide, its lines placed by the x anchor.
     */
    public int addLabel(int parent, String text, int fontId, int fontStyle, int wrapW)
    {
        int i = add(LABEL, parent, 0, 0);
        Item it = items[i];
        it.font = fontId;
        it.style = fontStyle;
        it.wrapW = wrapW;
        setText(i, text);
        return i;
    }

    public int addImage(int parent, int spriteId)
    {
        Sprite s = canvas.getSprite(spriteId);
        return addSprite(IMAGE, parent, spriteId, s.width, s.height, null);
    }

    public int addImageRegion(int parent, int spriteId, int srcX, int srcY, int w, int h)
    {
        return addSprite(REGION, parent, spriteId, w, h, new int[] { srcX, srcY });
    }

    public int addStretchedImage(int parent, int spriteId, int w, int h)
    {
        return addSprite(FILL, parent, spriteId, w, h, null);
    }

    public int addScaledRegion(int parent, int spriteId, int w, int h, int srcX, int srcY, int srcW, int srcH)
    {
        return addSprite(SCALED, parent, spriteId, w, h, new int[] { srcX, srcY, srcW, srcH });
    }

    private int addSprite(int kind, int parent, int spriteId, int w, int h, int src[])
    {
        int i = add(kind, parent, w, h);
        items[i].sprite = spriteId;
        items[i].data = src;
        return i;
    }

    public int addColorBox(int parent, int w, int h, int rgb)
    {
        int i = add(COLOR, parent, w, h);
        items[i].color = rgb;
        return i;
    }

    public int addSpacer(int parent, int h)
    {
        return add(SPACER, parent, 0, h);
    }

    /**
     * A selectable entry; styleA is used when focused, styleB otherwise, styleC when disabled.
     */
    public int addTextItem(int parent, int id, int w, String label, int styleA, int styleB, int styleC)
    {
        return addStyled(TEXT, parent, id, w, label, styleA, styleB, styleC);
    }

    /**
     * An edit box: keys with a printable code type that character, the right soft key deletes.
     */
    public int addBox(int parent, int id, int w, int styleA, int styleB, int styleC)
    {
        return addStyled(BOX, parent, id, w, "", styleA, styleB, styleC);
    }

    // Item data is {text, focused style, normal style, disabled style}; the height fits all three.
    private int addStyled(int kind, int parent, int id, int w, String text, int a, int b, int c)
    {
        int h = 0;
        int st[] = { a, b, c };
        for(int k = 0; k < 3; k++)
        {
            // Every style must already exist through layoutOf. Taking the tallest of all three
            // keeps the height fixed when focus or the enabled state changes the style.
            int s[] = styles[st[k]];
            h = Math.max(h, canvas.getFont(s[2]).height);
            if(s[0] != -1)
                h = Math.max(h, canvas.getSprite(s[0]).height);
        }
        int i = add(kind, parent, w, h);
        items[i].id = id;
        items[i].data = new Object[] { text, new Integer(a), new Integer(b), new Integer(c) };
        return i;
    }

    /**
     * Focusable text viewer; up and down scroll it by a line, a bar shows when it does not fit.
     */
    public int addScrollText(int parent, int w, int h, String lines[], int lineH, int anchor, int fontId, int fontStyle, int barSprite, int barW, int cap1, int mid, int cap2)
    {
        // lineH must be above 0. For h 100 and lineH 12 the page is 8 rows; 20 lines give a max
        // start of 12, and 8 or fewer give 0 and no bar.
        int page = h / lineH;
        int i = add(SCROLLTEXT, parent, w, h);
        Item it = items[i];
        it.data = lines;
        it.font = fontId;
        it.style = fontStyle;
        it.scroll = new int[] { 0, Math.max(0, lines.length - page), page, barSprite, barW, cap1, mid, cap2, lineH, anchor };
        return i;
    }

    /**
     * A bare scroll model with its bar; it takes no focus and gets keys through onItemNotify.
     */
    public int addScrollArea(int parent, int link, int barW, int h, int barSprite, int cap1, int mid, int cap2, boolean horizontal)
    {
        int i = add(SCROLLAREA, parent, barW, h);
        // A max start of 0 hides the bar until setScrollStart sets one above 0.
        items[i].scroll = new int[] { 0, 0, 1, barSprite, barW, cap1, mid, cap2 };
        return i;
    }

    /**
     * Flags bit 4 lets the item take focus. It is painted and driven only by the subclass.
     */
    public int addCustomItem(int kind, int parent, int w, int h, int flags, Object data)
    {
        int i = add(kind, parent, w, h);
        items[i].flags = flags;
        items[i].data = data;
        return i;
    }

    public void setScrollStart(int area, int max)
    {
        items[area].scroll[1] = max;
    }

    public void setScrollStep(int area, int rows)
    {
        items[area].scroll[2] = rows;
    }

    public void setSelectedIndex(int area, int start)
    {
        items[area].scroll[0] = start;
    }

    public int getStartIndex(int area)
    {
        return items[area].scroll[0];
    }

    public void setScrollPos(int area, int x, int y)
    {
        int p = items[area].parent;
        // Places the area x, y inside the parent's padding; the ratio is not used with only a near
        // ref.
        alignX(area, p, -1, 0, x, 0, -1);
        alignY(area, p, -1, 0, y, 0, -1);
    }

    public int layoutOf(int spriteId, int frame, int fontId, int fontStyle, int leftCapW, int midSrcW, int rightCapW)
    {
        // Each call adds a row, even for the same arguments; the index it returns is what
        // addStyled and styleFont take.
        int n = styles.length;
        int grown[][] = new int[n + 1][];
        System.arraycopy(styles, 0, grown, 0, n);
        grown[n] = new int[] { spriteId, frame, fontId, fontStyle, leftCapW, midSrcW, rightCapW };
        styles = grown;
        return n;
    }

    private Item edit(int item)
    {
        dirty = true;
        return items[item];
    }

    public void setLayout(int item, int gapA, int gapB, boolean horizontal)
    {
        Item it = edit(item);
        it.flow = horizontal ? 2 : 1;
        it.gap = gapA;
    }

    public void setPadding(int item, int left, int top, int right, int bottom)
    {
        Item it = edit(item);
        it.padN[0] = left;
        it.padN[1] = top;
        it.padF[0] = right;
        it.padF[1] = bottom;
    }

    public void alignX(int item, int nearRef, int farRef, int unused, int nearGap, int farGap, int ratio)
    {
        attach(item, 0, nearRef, farRef, nearGap, farGap, ratio);
    }

    public void alignY(int item, int nearRef, int farRef, int unused, int nearGap, int farGap, int ratio)
    {
        attach(item, 1, nearRef, farRef, nearGap, farGap, ratio);
    }

    private void attach(int item, int a, int nearRef, int farRef, int nearGap, int farGap, int ratio)
    {
        Item it = edit(item);
        it.mode[a] = 1;
        it.align[a] = new int[] { nearRef, farRef, nearGap, farGap, ratio };
    }

    public void setAnchor(int item, int ax, int ay)
    {
        Item it = edit(item);
        it.anchor[0] = ax;
        it.anchor[1] = ay;
    }

    /**
     * Fixes the item's anchor point at screen (x, y) as things are now; it keeps that offset from
     * its parent when the parent moves later, and leaves the flow until an axis is attached again.
     */
    public void setPos(int item, int x, int y)
    {
        // Runs any pending layout so the parent position is current.
        Item p = laidOut(items[item].parent);
        Item it = edit(item);
        // Fixed on both axes, the item leaves the parent's flow and no longer counts towards the
        // parent's content size.
        it.mode[0] = it.mode[1] = 2;
        it.at[0] = x - p.pos[0];
        it.at[1] = y - p.pos[1];
    }

    public void setSize(int item, int w, int h)
    {
        Item it = edit(item);
        it.fix[0] = w;
        it.fix[1] = h;
    }

    public void relayout()
    {
        dirty = true;
    }

    public void setTransform(int item, int t)
    {
        items[item].transform = t;
    }

    public void setVisible(int item, boolean visible)
    {
        items[item].visible = visible;
    }

    public void setEnabled(int item, boolean enabled)
    {
        items[item].enabled = enabled;
    }

    public void setColor(int item, int rgb)
    {
        items[item].color = rgb;
    }

    // Masks the text of an edit box, as for a password.
    public void setEditable(int item, boolean masked)
    {
        items[item].masked = masked;
    }

    /**
     * Label text (wrapped again), or the text of an entry or edit box.
     */
    public void setText(int item, String s)
    {
        Item it = edit(item);
        if(it.kind != LABEL)
        {
            ((Object[])it.data)[0] = s;
            return;
        }
        TextFont f = font(it);
        it.lines = it.wrapW > 0 ? f.wrap(s, it.wrapW) : new String[] { s };
        // Wrapped labels are wrapW wide; unwrapped ones take the width of the text and one font
        // height.
        it.given[0] = it.wrapW > 0 ? it.wrapW : f.stringWidth(s);
        it.given[1] = it.lines.length * f.height;
    }

    public String itemText(int item)
    {
        return (String)((Object[])items[item].data)[0];
    }

    public Object itemData(int item)
    {
        return items[item].data;
    }

    public int itemType(int item)
    {
        return items[item].kind;
    }

    private Item laidOut(int item)
    {
        layout();
        return items[item];
    }

    public int itemX(int item)
    {
        return laidOut(item).pos[0];
    }

    public int itemY(int item)
    {
        return laidOut(item).pos[1];
    }

    public int itemWidth(int item)
    {
        return laidOut(item).size[0];
    }

    public int itemHeight(int item)
    {
        return laidOut(item).size[1];
    }

    // Nothing scrolls its children, so the drawn position is the layout position.
    public int screenX(int item)
    {
        return itemX(item);
    }

    public int screenY(int item)
    {
        return itemY(item);
    }

    private boolean isAncestor(int ref, int item)
    {
        for(int p = items[item].parent; p != -1; p = items[p].parent)
            if(p == ref)
                return true;
        return false;
    }

    /**
     * Sizes go bottom-up (children have higher handles than their parents), positions top-down.
     * A few passes settle attachments to items that come later and content that grows by the
     * positions of its attached children.
     */
    private void layout()
    {
        if(!dirty)
            return;
        dirty = false;
        // A fixed number of passes; each pass rebuilds the sizes from the positions of the pass
        // before.
        for(int pass = 0; pass < 4; pass++)
        {
            for(int i = 0; i < count; i++)
            {
                Item it = items[i];
                it.acc[0] = it.acc[1] = it.low[0] = it.low[1] = it.n = 0;
            }
            for(int i = count - 1; i >= 0; i--)
            {
                Item it = items[i];
                for(int a = 0; a < 2; a++)
                {
                    int s = it.given[a];
                    if(it.kind == CONTAINER && (it.flow != 0 || s <= 0))
                    {
                        // Content extent minus the overhang, plus padding, minus the trailing gap
                        // along the flow axis (2 - flow is 1, y, for a column and 0, x, for a row;
                        // flow 0 matches no axis). A column of three 10 px children with gap 2 and
                        // padding 2 and 2: 36 - 2 + 4 = 38.
                        s = (it.acc[a] - it.low[a]) + it.padN[a] + it.padF[a] - (a == 2 - it.flow && it.n > 0 ? it.gap : 0);
                        // low is never above 0, so this moves the origin right or down by the
                        // overhang.
                        it.shift[a] -= it.low[a];
                    }
                    it.size[a] = it.fix[a] >= 0 ? it.fix[a] : s;
                }
                // The root and fixed items add nothing to a parent's size.
                if(i == 0 || it.mode[0] == 2 || it.mode[1] == 2)
                    continue;
                Item p = items[it.parent];
                for(int a = 0; a < 2; a++)
                {
                    int e = it.size[a];
                    // Along the flow axis each child adds its size plus a gap; the last gap is
                    // taken off when the parent is sized.
                    if(a == 2 - p.flow)
                    {
                        p.acc[a] += e + p.gap;
                        p.n++;
                        continue;
                    }
                    // With no flow, a child's far edge counts from the parent's inner origin, so
                    // the parent fits round placed children. A child attached to the far side of
                    // an ancestor counts by its size alone, because its position follows the
                    // parent's size.
                    if(p.flow == 0 && (it.mode[a] != 1 || !isAncestor(it.align[a][1], i)))
                    {
                        e += it.pos[a] - p.pos[a] - p.padN[a];
                        // low keeps the lowest near edge; it goes negative when a child sticks
                        // out.
                        p.low[a] = Math.min(p.low[a], e - it.size[a]);
                    }
                    p.acc[a] = Math.max(p.acc[a], e);
                }
            }
            for(int i = 0; i < count; i++)
            {
                Item it = items[i];
                // i > 0 keeps the root at 0,0.
                for(int a = 0; i > 0 && a < 2; a++)
                {
                    Item p = items[it.parent];
                    // The default is the parent's inner origin plus shift. A fixed item puts its
                    // anchor point at[a] from the parent: anchor 128, at 100 and size 40 give 80.
                    int v = p.pos[a] + p.padN[a] + p.shift[a];
                    // Flowed children take the parent's cursor in handle order; fixed items stay
                    // out of it.
                    if(a == 2 - p.flow && it.mode[0] != 2 && it.mode[1] != 2)
                    {
                        v = p.cur;
                        p.cur += it.size[a] + p.gap;
                    } else
                    if(it.mode[a] == 1)
                        v = attached(i, a);
                    else
                    if(it.mode[a] == 2)
                        v = (p.pos[a] + it.at[a]) - it.size[a] * it.anchor[a] / 256;
                    it.pos[a] = v;
                }
                // Set after the container's own position and before its children, which have
                // higher handles.
                if(it.flow != 0)
                    it.cur = it.pos[2 - it.flow] + it.padN[2 - it.flow];
            }
        }
    }

    /**
     * An ancestor ref gives its inner edge, any other item its outer edge facing the item. With
     * both refs the item sits between them at ratio/256 of the free room.
     */
    private int attached(int item, int a)
    {
        int r[] = items[item].align[a];
        int size = items[item].size[a];
        // With both refs and ratio 128, near 0, far 100 and size 20 place the item at 40. A near
        // ref alone puts it at near; a far ref alone ends it at far.
        int near = edge(item, r[0], a, true) + r[2];
        int far = edge(item, r[1], a, false) - r[3];
        if(r[0] == -1)
            return far - size;
        if(r[1] == -1)
            return near;
        return near + (far - near - size) * r[4] / 256;
    }

    private int edge(int item, int ref, int a, boolean near)
    {
        // An absent ref counts as 0; with both refs absent the item ends at 0 minus the far gap.
        if(ref == -1)
            return 0;
        Item r = items[ref];
        if(isAncestor(ref, item))
            return near ? r.pos[a] + r.padN[a] : (r.pos[a] + r.size[a]) - r.padF[a];
        return near ? r.pos[a] + r.size[a] : r.pos[a];
    }

    private boolean isShown(int item)
    {
        for(; item != -1; item = items[item].parent)
            if(!items[item].visible)
                return false;
        return true;
    }

    private boolean isFocusable(int item)
    {
        Item it = items[item];
        // The item and all its ancestors must be visible. Custom kinds above SCROLLAREA also need
        // flags bit value 4.
        return isShown(item) && it.enabled && (it.kind == TEXT || it.kind == BOX || it.kind == SCROLLTEXT || it.kind > SCROLLAREA && (it.flags & 4) != 0);
    }

    // Next focusable item after from in direction dir, wrapping round; -1 if there is none.
    private int nextFocus(int from, int dir)
    {
        for(int k = 1; k <= count; k++)
        {
            // The double modulo keeps the index in range for from -1 and for dir -1: from 0, dir
            // -1 and count 5 give 4. k runs up to count, so from itself is tried last.
            int i = ((from + dir * k) % count + count) % count;
            if(isFocusable(i))
                return i;
        }
        return -1;
    }

    // The whole tree is painted on every frame, so there is nothing to mark.
    public void repaintItem(int item)
    {
    }

    public void paint(Graphics g)
    {
        layout();
        // Handles rise from parent to child, so children paint over their parents.
        for(int i = 0; i < count; i++)
            if(isShown(i))
                paintItem(g, i);
    }

    public void paintItem(Graphics g, int i)
    {
        Item it = items[i];
        int x = it.pos[0];
        int y = it.pos[1];
        int w = it.size[0];
        int h = it.size[1];
        int src[] = it.kind == REGION || it.kind == SCALED ? (int[])it.data : null;
        Sprite s = null;
        if(it.kind >= IMAGE && it.kind <= SCALED)
        {
            s = canvas.getSprite(it.sprite);
            s.setFrame(it.transform);
        }
        switch(it.kind)
        {
        case LABEL:
            {
                TextFont f = font(it);
                for(int k = 0; k < it.lines.length; k++)
                    f.drawString(g, it.lines[k], x + ((w - f.stringWidth(it.lines[k])) * it.anchor[0]) / 256, y + k * f.height, 20);
                break;
            }

        case IMAGE:
            s.draw(g, x, y);
            break;

        case REGION:
            s.draw(g, x, y, src[0], src[1], w, h);
            break;

        case FILL:
            s.draw(g, x, y, w, h);
            break;

        case SCALED:
            s.draw(g, x, y, w, h, src[0], src[1], src[2], src[3]);
            break;

        case COLOR:
            g.setColor(it.color);
            g.fillRect(x, y, w, h);
            break;

        case TEXT:
            drawItem(g, i);
            break;

        case BOX:
            {
                int style = styleOf(i);
                drawStyledBar(g, style, x, y, w);
                TextFont f = styleFont(style);
                String t = itemText(i);
                if(it.masked)
                {
                    char c[] = new char[t.length()];
                    for(int k = 0; k < c.length; k++)
                        c[k] = '*';
                    t = new String(c);
                }
                // Characters drop from the front until the text fits within 4 px margins on each
                // side, so the end where typing happens stays shown.
                while(f.stringWidth(t) > w - 8)
                    t = t.substring(1);
                f.drawString(g, t, x + 4, y + (h - f.height) / 2, 20);
                // The caret is drawn only in the focused box.
                if(i == pendingSlot)
                {
                    int cx = x + 4 + f.stringWidth(t);
                    g.setColor(it.color);
                    g.drawLine(cx, y + 3, cx, (y + h) - 4);
                }
                break;
            }

        case SCROLLTEXT:
            {
                TextFont f = font(it);
                String lines[] = (String[])it.data;
                int sc[] = it.scroll;
                // Draws at most one page from the start and stops at the last line; each line is
                // placed at the lower edge of its row.
                for(int k = 0; k < sc[2] && sc[0] + k < lines.length; k++)
                    f.drawString(g, lines[sc[0] + k], x, y + (k + 1) * sc[8], sc[9]);
                drawBar(g, sc, (x + w) - sc[4], y, h);
                break;
            }

        case SCROLLAREA:
            drawBar(g, it.scroll, x, y, h);
            break;

        default:
            break;
        }
    }

    /**
     * Vertical thumb from the bar sprite: top cap, stretched middle, bottom cap; sized by the
     * page and placed by the start, drawn only when there is something to scroll.
     */
    private void drawBar(Graphics g, int sc[], int x, int y, int h)
    {
        if(sc[1] <= 0)
            return;
        // The thumb is the page's share of all rows, never shorter than both caps: h 100, page 8
        // and max start 12 give 40. Start 6 then moves it down 60 * 6 / 12 = 30; a start above max
        // is clamped.
        int th = Math.max(sc[5] + sc[7], (h * sc[2]) / (sc[1] + sc[2]));
        y += ((h - th) * Math.min(sc[0], sc[1])) / sc[1];
        Sprite s = canvas.getSprite(sc[3]);
        s.setFrame(0);
        s.draw(g, x, y, 0, 0, sc[4], sc[5]);
        // The middle source row is stretched to fill between the caps.
        s.draw(g, x, y + sc[5], sc[4], th - sc[5] - sc[7], 0, sc[5], sc[4], sc[6]);
        s.draw(g, x, (y + th) - sc[7], 0, sc[5] + sc[6], sc[4], sc[7]);
    }

    /**
     * Draws an entry: its style's bar, then the label centred.
     */
    public void drawItem(Graphics g, int i)
    {
        Item it = laidOut(i);
        int style = styleOf(i);
        drawStyledBar(g, style, it.pos[0], it.pos[1], it.size[0]);
        TextFont f = styleFont(style);
        // 17 is TOP | HCENTER, so the x passed in is the centre.
        f.drawString(g, itemText(i), it.pos[0] + it.size[0] / 2, it.pos[1] + (it.size[1] - f.height) / 2, 17);
    }

    private int styleOf(int i)
    {
        Item it = items[i];
        // The disabled style takes priority over the focused one.
        return ((Integer)((Object[])it.data)[!it.enabled ? 3 : i == pendingSlot ? 1 : 2]).intValue();
    }

    private TextFont styleFont(int style)
    {
        TextFont f = canvas.getFont(styles[style][2]);
        // The style is set on every fetch, so the font draws in this style.
        f.setStyle(styles[style][3]);
        return f;
    }

    private TextFont font(Item it)
    {
        TextFont f = canvas.getFont(it.font);
        f.setStyle(it.style);
        return f;
    }

    /**
     * Raw events: 0 key pressed, 1 key released (key code in arg), 3 tick (elapsed ms). The
     * focused item sees a key first; what it leaves drives focus and the UI events. While an edit
     * box with text has focus, raw events 36/37 switch the right soft label to delete and back.
     */
    public void onScreenEvent(int src, int arg, Object data)
    {
        if(src == 3)
        {
            // Every shown item gets the tick, focused or not.
            for(int i = 0; i < count; i++)
                if(isShown(i))
                    onItemEvent(i, 3, arg, null);
            return;
        }
        if(src != 0 && src != 1)
            return;
        int f = pendingSlot;
        // Releases go only to the focused item; a press it does not use goes on to focus moves and
        // UI events.
        if((f == -1 || !onItemEvent(f, src, arg, data)) && src == 0)
            onKey(arg, f);
        // Read again, because onKey may have moved the focus.
        f = pendingSlot;
        boolean del = f != -1 && items[f].kind == BOX && itemText(f).length() > 0;
        if(del != deleting)
        {
            deleting = del;
            // Sent through onScreenEvent so an override sees it; this body drops it at the src
            // check.
            onScreenEvent(del ? 36 : 37, 0, null);
        }
    }

    private void onKey(int key, int f)
    {
        if(key == RollCanvas.exitKey)
        {
            onCommand(32, screenMode, null);
            return;
        }
        int action = canvas.getGameAction(key);
        boolean entry = f != -1 && items[f].kind == TEXT;
        // Up moves focus back, down moves it forward; 38 is sent only when the focus changes.
        if(action == 1 || action == 6)
        {
            int next = nextFocus(f, action == 1 ? -1 : 1);
            if(next != -1 && next != f)
            {
                setFocus(next);
                onCommand(38, next, null);
            }
        } else
        if(entry && (action == 2 || action == 5))
            onCommand(action == 2 ? 21 : 22, items[f].id, null);
        else
        if(action == 8 || key == KEY_SOFT_LEFT)
        {
            // Fire on anything other than an enabled entry becomes 31 for the screen.
            if(entry && items[f].enabled)
                onCommand(20, items[f].id, null);
            else
                onCommand(31, screenMode, null);
        }
    }

    /**
     * Built-in key handling (action 0 = press): edit boxes type and delete, scroll texts and
     * areas move their start by one line with up and down. Returns true when the key was used.
     */
    public boolean onItemEvent(int item, int action, int key, Object data)
    {
        Item it = items[item];
        if(action != 0)
            return false;
        if(it.kind == BOX)
        {
            String s = itemText(item);
            // With empty text the exit key falls through to the printable test.
            if(key == RollCanvas.exitKey && s.length() > 0)
                s = s.substring(0, s.length() - 1);
            else
            if(key >= 32 && key < 127)
                s = s + (char)key;
            else
                return false;
            setText(item, s);
            onCommand(35, it.id, null);
            return true;
        }
        if(it.scroll == null)
            return false;
        int sc[] = it.scroll;
        int gameAction = canvas.getGameAction(key);
        // At either end the key is not used, so onKey moves the focus on instead.
        if(gameAction == 1 && sc[0] > 0)
            sc[0]--;
        else
        if(gameAction == 6 && sc[0] < sc[1])
            sc[0]++;
        else
            return false;
        return true;
    }

    public boolean onItemNotify(int item, int action, int arg, Object data)
    {
        return onItemEvent(item, action, arg, data);
    }
}
