import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The engine base: a full-screen canvas running the game loop on its own thread, with the event
 * queue, the soft-key labels, the resource groups (/res/g<N>.txt) and the record store.
 */
public abstract class RollCanvas extends Canvas implements Runnable {
    // MicroEmulator key codes: the right soft key, and the joystick.
    public static final int exitKey = -7;
    public static final int keyUp = -1;
    public static final int keyDown = -2;
    public static final int keyLeft = -3;
    public static final int keyRight = -4;

    public static int screenWidth;
    public static int screenHeight;

    // The loop clock in ms and the frame counter, both set once per frame.
    public long clock;
    /**
     * Counts only frames in which the canvas was shown.
     */
    public int frameTick;

    /**
     * Indexed by group entry id, so ids must lie in 0-255.
     */
    private Object[] resources = new Object[256];
    /**
     * Filled from the UI thread and emptied on the loop thread; additions and removals lock the
     * vector.
     */
    private final Vector events = new Vector();
    // Entry lines of the queued groups still to load, and the progress of the batch.
    private final Vector pending = new Vector();
    private boolean batch;
    private int batchDone;
    private int batchTotal;

    private String leftLabel;
    private String rightLabel;
    private Thread thread;
    private volatile boolean running;
    private boolean shown = true;
    /**
     * Written by the system and MIDlet threads. Only the loop copies it to shown and calls onShow
     * / onHide.
     */
    private volatile boolean wantShown = true;
    private int framePeriod = 60;

    /**
     * Hooks are not called here: the subclass fields are set only after this returns.
     */
    public RollCanvas() {
        // Set before getWidth / getHeight so that the sizes are those of the full screen.
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
    }

    public abstract void initialize();

    public abstract void tick();

    public abstract void render(Graphics g);

    public abstract void onCommand(int source, int event, Object data);

    public abstract void onShow();

    public abstract void onHide();

    public abstract void shutdown();

    /**
     * Builds one group entry; the returned object is kept as resource id. Types: 0 image,
     * 2 sprite, 3 font, 4 string table; anything else gives null.
     */
    public Object loadResource(InputStream is, int id, int size, int type) {
        try {
            switch (type) {
                case 0:
                    return Image.createImage(is);
                case 2:
                    return new Sprite(is, size, 0, null, false);
                case 3:
                    return new TextFont(is, (Image) null);
                case 4:
                    return new StringTable(is, size);
            }
        } catch (Exception e) {
        }
        return null;
    }

    // The loop: initialize once, then per frame clock, events, background loader, tick, paint.
    public void run() {
        initialize();
        while (running) {
            long start = System.currentTimeMillis();
            // Show and hide hooks run here on the loop thread, not on the thread calling
            // showNotify / hideNotify.
            if (wantShown != shown) {
                shown = wantShown;
                if (shown) {
                    onShow();
                } else {
                    onHide();
                }
            }
            if (shown) {
                // While hidden, neither clock nor frameTick moves; the first shown frame jumps
                // clock to the current time.
                clock = start;
                frameTick++;
                // Only the events queued when the frame starts. Those posted meanwhile, by
                // onCommand or the loader, wait for the next frame.
                for (int n = events.size(); n > 0; n--) {
                    Object[] e;
                    synchronized (events) {
                        e = (Object[]) events.elementAt(0);
                        events.removeElementAt(0);
                    }
                    onCommand(((Integer) e[0]).intValue(), ((Integer) e[1]).intValue(), e[2]);
                }
                loadPending();
                tick();
                refresh();
            }
            // The rest of the period: a 60 ms period with 45 ms of work sleeps 15 ms; an overrun
            // still sleeps 1 ms.
            long wait = framePeriod - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 1 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * The loop period in ms (GameCanvas asks 60, about 16 frames a second): the frame-counted
     * effects (blink 10 frames of 20, credits scrolling 2..10 px a frame) are paced for that.
     */
    public void setFrameRate(int period) {
        framePeriod = period;
    }

    private synchronized void startLoop() {
        // thread is never cleared, so after stop() ends the loop, neither showNotify nor paint
        // starts another.
        if (thread == null) {
            running = true;
            thread = new Thread(this);
            thread.start();
        }
    }

    // The end of the MIDlet and its pause keep a live stage (GameCanvas.autoSave).
    public void stop() {
        ((GameCanvas) this).autoSave();
        // The loop ends after its current frame. Like pause, this needs the canvas to be a
        // GameCanvas.
        running = false;
    }

    protected void showNotify() {
        wantShown = true;
        startLoop();
    }

    protected void hideNotify() {
        wantShown = false;
    }

    public void pause() {
        ((GameCanvas) this).autoSave();
        // Saved first; the loop keeps running but stops ticking.
        wantShown = false;
    }

    public void resume() {
        wantShown = true;
    }

    public void quit() {
        RollIt.app.exit();
    }

    protected void sizeChanged(int w, int h) {
        screenWidth = w;
        screenHeight = h;
    }

    protected void paint(Graphics g) {
        // A first paint starts the loop even before showNotify.
        startLoop();
        render(g);
        TextFont font = getFont(1);
        if (font != null) {
            // Beside the soft-key images (sprites 7 and 8) the screens draw in the corners.
            Sprite left = getSprite(7);
            Sprite right = getSprite(8);
            // render may leave a clip set, and the labels need the whole screen.
            g.setClip(0, 0, screenWidth, screenHeight);
            if (leftLabel != null) {
                // Anchor 36 is BOTTOM | LEFT and 40 is BOTTOM | RIGHT: 2 px above the bottom, 3 px
                // in from the soft-key image.
                font.drawString(g, leftLabel, 3 + (left == null ? 0 : left.width), screenHeight - 2, 36);
            }
            if (rightLabel != null) {
                font.drawString(g, rightLabel, screenWidth - 3 - (right == null ? 0 : right.width), screenHeight - 2, 40);
            }
        }
    }

    // Paints now, also while initialize() or a synchronous load holds the loop.
    public void refresh() {
        repaint();
        // Blocks until the pending paint has run.
        serviceRepaints();
    }

    public void setLeftLabel(String label) {
        leftLabel = label;
    }

    public void setRightLabel(String label) {
        rightLabel = label;
    }

    protected void keyPressed(int keyCode) {
        postEvent(0, keyCode, null);
    }

    protected void keyReleased(int keyCode) {
        postEvent(1, keyCode, null);
    }

    // Queues an event for onCommand on the loop thread; safe from any thread.
    public void postEvent(int source, int event, Object data) {
        synchronized (events) {
            events.addElement(new Object[]{new Integer(source), new Integer(event), data});
        }
    }

    /**
     * Loads a resource group: at once when now is true, else queued for the background loader,
     * which posts (4, percent) as it goes and (6) when every queued group is in.
     */
    public void loadResource(int group, boolean now) {
        String[] lines = groupLines(group);
        for (int i = 0; i < lines.length; i++) {
            if (now) {
                // Loaded on the calling thread before this returns.
                loadEntry(lines[i]);
            } else {
                pending.addElement(lines[i]);
            }
        }
        if (!now) {
            batch = true;
            // Added to the batch still loading, so the percent covers every queued group.
            batchTotal += lines.length;
        }
    }

    public void unloadResource(int group) {
        String[] lines = groupLines(group);
        for (int i = 0; i < lines.length; i++) {
            // Only the id before the first space is used.
            resources[Integer.parseInt(lines[i].substring(0, lines[i].indexOf(' ')))] = null;
        }
        System.gc();
    }

    // Starts a new batch of queued groups (steps: the batch size the caller expects; the loader
    // counts the real entries).
    public void setScene(int steps) {
        batchDone = 0;
        // Counts only what is queued now; groups queued later add to batchTotal themselves.
        batchTotal = pending.size();
    }

    // Drops the queued groups not yet loaded.
    public void clearSelection() {
        pending.removeAllElements();
        batch = false;
        batchDone = 0;
        batchTotal = 0;
    }

    // Nothing to do: the engine has no key auto-repeat, so no key is held over a load.
    public void stopRepeat() {
    }

    private void loadPending() {
        if (!batch) {
            return;
        }
        // At most 4 entries per frame: with 10 queued, the events read 40, 80, then 100.
        for (int i = 0; i < 4 && pending.size() > 0; i++) {
            String line = (String) pending.elementAt(0);
            pending.removeElementAt(0);
            loadEntry(line);
            batchDone++;
        }
        // An empty group also ends on the next frame with 100 and event 6.
        if (pending.size() > 0) {
            postEvent(4, batchDone * 100 / batchTotal, null);
        } else {
            postEvent(4, 100, null);
            postEvent(6, 0, null);
            // Ends the batch; a group queued later starts a new one.
            clearSelection();
        }
    }

    // One group line: "<id> <type> <file>", the file under /res/.
    private void loadEntry(String line) {
        try {
            int a = line.indexOf(' ');
            int b = line.indexOf(' ', a + 1);
            int id = Integer.parseInt(line.substring(0, a));
            // The file name is everything after the second space. A missing file throws and leaves
            // the slot as it was.
            byte[] data = readAll(getClass().getResourceAsStream("/res/" + line.substring(b + 1).trim()));
            // A type loadResource cannot build stores null in the slot.
            resources[id] = loadResource(new ByteArrayInputStream(data), id, data.length,
                    Integer.parseInt(line.substring(a + 1, b)));
        } catch (Exception e) {
        }
    }

    private String[] groupLines(int group) {
        Vector v = new Vector();
        try {
            // A missing group file gives no lines.
            String text = new String(readAll(getClass().getResourceAsStream("/res/g" + group + ".txt")), "UTF-8");
            int from = 0;
            while (from < text.length()) {
                int end = text.indexOf('\n', from);
                if (end < 0) {
                    end = text.length();
                }
                // trim also drops the '\r' of CRLF lines; blank lines and '#' lines are skipped.
                String line = text.substring(from, end).trim();
                if (line.length() > 0 && line.charAt(0) != '#') {
                    v.addElement(line);
                }
                from = end + 1;
            }
        } catch (Exception e) {
        }
        String[] lines = new String[v.size()];
        v.copyInto(lines);
        return lines;
    }

    private static byte[] readAll(InputStream is) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while ((n = is.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        is.close();
        return out.toByteArray();
    }

    public Image getImageAt(int id) {
        return (Image) resources[id];
    }

    public Sprite getSprite(int id) {
        return (Sprite) resources[id];
    }

    public TextFont getFont(int id) {
        return (TextFont) resources[id];
    }

    public StringTable getStringTable(int id) {
        return (StringTable) resources[id];
    }

    // The sound handle of a loaded sound, else -1.
    public Integer getSoundId(int id) {
        if (resources[id] instanceof Integer) {
            return (Integer) resources[id];
        }
        return new Integer(-1);
    }

    // Record 1 of the store, or null when missing or empty.
    public static byte[] readRecord(String name) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            try {
                // Only record 1 is used.
                return rs.getRecord(1);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    public static void writeRecord(String name, byte[] data) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            // The first record added to a new store gets id 1, the one readRecord reads.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
