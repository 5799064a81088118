/*
 * Drives the game's top level: an integer state picks which of two screens, the roll screen or the
 * stage screen, gets each tick, paint and command, while loading-progress states and a paused
 * state are drawn here directly. initialize must run first; it loads the startup resource groups,
 * builds both screens and reads their static tables from a bundled byte stream. Commands arrive
 * through onCommand, are first handled by handleCommand, which switches state and loads levels,
 * and are then forwarded to whichever screen the new state selects. Progress and an optional stage
 * snapshot go into one record through saveRecord and are read back by loadRecord in the same field
 * order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that owns both game screens and routes the frame loop, key commands, resource loading and
 * persistence between them.
 */
public final class GameCanvas extends RollCanvas {
    /**
     * Static so the static sound helpers and langIndex can reach it; it is assigned only in
     * initialize, so those helpers must not run before that.
     */
    public static RollScreen rollScreen;
    public StageScreen stageScreen;
    /**
     * 0 routes to the roll screen, 1 to the stage screen, 2 to 6 show the progress bar, and 10 is
     * the paused screen.
     */
    public int state;
    /**
     * State to go back to when the paused state 10 is left; set only by onHide.
     */
    public int returnState;
    /**
     * Percentage shown by the progress bar, set from commands with source 4, 5 and 6; drawLoading
     * scales the fill by it assuming 0 to 100.
     */
    private int progress;
    private Image titleImage;
    /**
     * Chooses which style list the font with id 1 is built with in loadResource: true gives three
     * styles, false gives one.
     */
    private boolean usePrimary;
    /**
     * Set by command 113 from its event (1 means true) and cleared on entering state 4; when
     * loading finishes in state 4 it chooses between transitions 1, 4 and 0 into the roll screen.
     */
    public boolean soundOn;
    public boolean retried;
    private static Random random = new Random();
    public static SoundPlayer soundPlayer;
    /**
     * Passed to the roll screen with every entry into state 0; state 4 sets it from its Integer
     * parameter or to 0, and it starts at -1.
     */
    public int selectedForRoll;
    /**
     * Serialized stage-screen snapshot, or null when there is none; written as its length plus
     * bytes at the head of the saved record.
     */
    private byte[] stageSave;
    private byte[] rollSave;

    /**
     * Level and sub-level handed to stageScreen.loadLevel by command 104; -1 in both means none,
     * as after resetProgress.
     */
    public int levelIndex;
    public int levelSub;
    public int playCount;
    /**
     * Starts at 0 here but a full resetProgress sets it to -1.
     */
    public int totalScore;
    public int chosenLevel;
    public int chosenMode;

    public boolean flagA;
    public boolean flagB;
    public boolean flagC;
    public boolean flagD;
    public boolean flagE;
    public boolean flagF;
    // Set when the game is finished; not part of the saved record.
    public boolean gameCompleted;

    /**
     * Per-level arrays of six entries each; levelScoreTotal and the save format both rely on that
     * length.
     */
    public int[] levelScores;
    public int[] levelMoves;
    public long[] levelTimes;
    /**
     * Parallel to soundLevels: the sound id at each index maps to the priority at the same index,
     * read by soundPriority.
     */
    public static int[] soundKeys = {37, 203, 204, 205, 206, 207, 208, 209, 210, 211, 212};
    /**
     * Lower numbers take precedence; ids 206 to 209 get 5 down to 2, while 37, 203 to 205 and 211
     * get 0.
     */
    public static int[] soundLevels = {0, 0, 0, 0, 5, 4, 3, 2, 1, 0, 1};
    /**
     * Priority of the most recently started sound; a playing sound blocks any new one whose
     * priority is a larger number.
     */
    private static int lastSoundPriority;

    public GameCanvas() {
        stageScreen = null;
        titleImage = null;
        usePrimary = true;
        soundOn = false;
        retried = false;
        selectedForRoll = -1;

        levelIndex = -1;
        levelSub = -1;
        playCount = 0;
        totalScore = 0;
        chosenLevel = 0;
        chosenMode = 0;
        flagA = false;
        flagB = false;
        flagC = false;
        flagD = false;
        flagE = false;
        flagF = false;
        levelScores = new int[6];
        levelMoves = new int[6];
        levelTimes = new long[6];
        // Requests the frame rate for the tick and render cycle from the base canvas.
        setFrameRate(60);
    }

    /**
     * The order matters. The title image needs font 1, and both screens must exist before
     * loadResources fills their tables. The language group is queued using rollScreen.language,
     * which must come after the RollScreen is constructed.
     */
    public final void initialize() {
        // The sound player must exist before any resource group is loaded, because type 7
        // resources are built by it.
        soundPlayer = new SoundPlayer();
        // Group 1 loads font id 1, which the title image below measures and draws with.
        loadResource(1, true);
        loadResource(6, true);
        usePrimary = true;
        // usePrimary is set to true first so font id 1 in this group gets the three-style list.
        loadResource(0, true);
        setRightLabel(getStringTable(2).getString(0));
        setLeftLabel("");
        String titleText = getStringTable(2).getString(1).toUpperCase();
        int titleHeight = getFont(1).height;
        int titleWidth = getFont(1).stringWidth(titleText);
        // Pre-renders the upper-cased title into an image once so drawLoading only has to blit it.
        titleImage = Image.createImage(titleWidth, titleHeight);
        Graphics titleGraphics = titleImage.getGraphics();
        // Same background colour as drawLoading fills the screen with, so the text blends into the
        // progress screen.
        titleGraphics.setColor(8818842);
        titleGraphics.fillRect(0, 0, titleWidth, titleHeight);
        // Anchor 20 places the text's top-left corner at 0,0 of the image.
        getFont(1).drawString(titleGraphics, titleText, 0, 0, 20);
        // Enters progress state 2 before the screens are built, so render draws the progress bar
        // during the rest of start-up.
        enterState(2, 0, null);
        setScene(31);
        rollScreen = new RollScreen(this);
        // Each refresh lets the progress screen repaint between the slow construction steps.
        refresh();
        stageScreen = new StageScreen(this);
        refresh();
        // Needs both screens to exist, since it writes their tables directly.
        loadResources();
        refresh();
        loadResource(12, false);
        // Group 8 plus the language index loads language-specific resources; for example language
        // 1 queues group 9.
        loadResource(8 + rollScreen.language, false);
        loadResource(7, false);
    }

    /**
     * Advances the sound player on every frame regardless of state, then ticks only the active
     * screen; progress and pause states have no tick work.
     */
    public final void tick() {
        if (soundPlayer != null) {
            soundPlayer.tick();
        }
        switch (state) {
            case 0:
                rollScreen.tick();
                break;
            case 1:
                // The stage screen updates before it ticks on each frame.
                stageScreen.update();
                stageScreen.tick();
                break;
        }
    }

    public final void render(Graphics g) {
        // Resets the clip to the whole screen, since the screens may leave a smaller clip behind.
        g.setClip(0, 0, screenWidth, screenHeight);
        switch (state) {
            case 0:
                if (rollScreen != null) {
                    // Overlay modes of the roll screen are drawn on top of the stage screen, so
                    // the stage is painted first.
                    if (RollScreen.isOverlayScreen(rollScreen.screenMode)) {
                        stageScreen.paint(g);
                        // The roll screen is updated before painting only in the overlay case.
                        rollScreen.update();
                        rollScreen.paint(g);
                    } else {
                        rollScreen.paint(g);
                    }
                    // Returns only once a screen has painted; if the screen is still null the
                    // switch falls out without drawing anything.
                    return;
                }
                break;
            case 1:
                if (stageScreen != null) {
                    stageScreen.paint(g);
                    return;
                }
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                drawLoading(g);
                return;
            case 10:
                // paused screen
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // Pause text is split into two lines placed 3 pixels above and below the vertical
                // centre of the screen.
                TextFont pauseFont = getFont(1);
                pauseFont.setStyle(0);
                StringTable pauseStrings = getStringTable(langIndex());
                pauseFont.setStyle(0);
                pauseFont.drawString(g, pauseStrings.getString(11), screenWidth >> 1, (screenHeight >> 1) - 3, 33);
                pauseFont.drawString(g, pauseStrings.getString(12), screenWidth >> 1, (screenHeight >> 1) + 3, 17);
                break;
        }
    }

    /**
     * Draws the progress screen: a three-part bar near the bottom, the title image just above it,
     * and a corner sprite except in state 4; nothing is drawn beyond the background until sprites
     * 8 and 9 are loaded.
     */
    private void drawLoading(Graphics g) {
        g.setColor(8818842);
        g.fillRect(0, 0, screenWidth, screenHeight);
        Sprite bar = getSprite(9);
        Sprite corner = getSprite(8);
        if (bar == null || corner == null) {
            return;
        }
        // The bar sits 10 pixels above the bottom plus room for the corner sprite; with a bar
        // height of 9 and a corner height of 12 on a 208-pixel screen, barY is 177.
        int barY = screenHeight - 10 - bar.height - corner.height;
        int barX = 10;
        int barW = screenWidth - 20;
        if (progress > 0) {
            // The left cap is drawn from a different part of the bar sprite once any progress has
            // been reported.
            bar.draw(g, barX, barY, 0, 0, 3, 9);
        } else {
            bar.draw(g, barX, barY, 0, 9, 3, 9);
        }
        // Fill width covers the space between the two 3-pixel caps; on a 176-pixel screen barW is
        // 156, so at 40 percent the fill is 150 * 40 / 100 = 60 and the empty part 90.
        int fillW = (barW - 6) * progress / 100;
        if (fillW < 0) {
            fillW = 0;
        }
        bar.draw(g, barX + 3, barY, fillW, 9, 3, 0, 3, 9);
        // The unfilled part of the bar begins right where the fill ends and runs up to the right
        // cap.
        bar.draw(g, barX + 3 + fillW, barY, barW - 6 - fillW, 9, 3, 9, 3, 9);
        // The right cap switches only at exactly 100, which is the value a source 6 command sets.
        if (progress == 100) {
            bar.draw(g, barW + barX - 3, barY, 6, 0, 3, 9);
        } else {
            bar.draw(g, barW + barX - 3, barY, 6, 9, 3, 9);
        }
        int titleY = barY - titleImage.getHeight();
        int titleX = 10;
        g.drawImage(titleImage, titleX, titleY, 20);
        // State 4 hides the corner sprite; every other progress state shows it in the bottom-right
        // corner.
        if (state != 4) {
            corner.draw(g, screenWidth - corner.width - 1, screenHeight - corner.height - 1);
        }
    }

    /**
     * Sets the new state and then runs its entry work; the transition value means something only
     * to the roll screen (state 0) and to the group 0 reload in states 3, 5 and 6.
     */
    public final void enterState(int newState, int transition, Object param) {
        state = newState;
        switch (state) {
            case 0:
                // The roll screen picks its mode from the transition code, together with the index
                // last chosen in state 4.
                rollScreen.onKeyEvent(transition, selectedForRoll);
                break;
            case 1:
                setLeftLabel("");
                setRightLabel(getStringTable(langIndex()).getString(37));
                break;
            case 3:
            case 5:
            case 6:
                setLeftLabel("");
                setRightLabel(getStringTable(langIndex()).getString(35));
                // Font id 1 built after this point uses the one-style list.
                usePrimary = false;
                // Group 0 is queued only on a plain entry (transition 0).
                if (transition == 0) {
                    loadResource(0, false);
                }
                loadResource(12, false);
                loadResource(8 + rollScreen.language, false);
                // All sound stops whenever a stage load begins.
                soundPlayer.stopAll();
                break;
            case 4:
                soundOn = false;
                setLeftLabel("");
                setRightLabel("");
                if (param != null) {
                    // param must be an Integer here; anything else fails the cast.
                    selectedForRoll = (Integer) param;
                } else {
                    selectedForRoll = 0;
                }
                usePrimary = true;
                break;
        }
    }

    /**
     * Commands first go through handleCommand, which returns false except when locked, so the
     * active screen also receives every command, judged by the state handleCommand may just have
     * changed; for example command 103 enters state 1, and stageScreen.onAction then gets 103 as
     * well.
     */
    public final void onCommand(int source, int event, Object data) {
        if (handleCommand(source, event, data)) {
            return;
        }
        switch (state) {
            case 0:
                rollScreen.onScreenEvent(source, event, data);
                break;
            case 1:
                stageScreen.onAction(source, event);
                break;
            case 10:
                // Only source 0 with event 42 leaves the paused screen; any other command is
                // ignored while paused.
                if (source == 0 && event == 42) {
                    state = returnState;
                    // Sound resumes only if the roll screen has sound enabled, because onHide
                    // paused it on the way in.
                    if (rollScreen.soundOn) {
                        soundPlayer.resumeAll();
                    }
                    if (state == 0) {
                        rollScreen.update();
                    }
                }
                break;
        }
    }

    /**
     * Handles global commands: source 0 is a key, 4 and 5 report loading progress, 6 reports that
     * loading finished, and 102 to 132 are game commands that mostly call the stage screen and
     * then enter state 1 or a roll-screen mode.
     */
    private boolean handleCommand(int source, int event, Object data) {
        switch (source) {
            case 0:
                // When locked, the key is consumed and the active screen does not see it.
                if (isLocked()) {
                    return true;
                }
                if (event == exitKey) {
                    if (state == 2) {
                        // The exit key quits only on the start-up progress screen; during stage
                        // loads it unloads the stage instead, with 1 for states 3 and 5 and 5 for
                        // state 6.
                        quit();
                    } else if (state == 3 || state == 5) {
                        clearSelection();
                        stageScreen.unload(false, new Integer(1));
                    } else if (state == 6) {
                        clearSelection();
                        stageScreen.unload(false, new Integer(5));
                    }
                }
                break;
            case 4:
                progress = event;
                break;
            case 5:
                progress = event;
                break;
            case 6:
                // Finishing a load forces the bar full and decides where to go: start-up enters
                // the roll screen, stage loads post follow-up commands (103 after states 3 and 6,
                // 105 after 5), and state 4 picks a roll-screen transition.
                progress = 100;
                stopRepeat();
                if (state == 2) {
                    enterState(0, 2, null);
                } else if (state == 3 || state == 6) {
                    postEvent(103, 0, null);
                } else if (state == 5) {
                    postEvent(105, 0, null);
                } else if (state == 4) {
                    if (soundOn) {
                        // The roll screen's selection is set to the sum of the six level scores
                        // before entering with transition 1.
                        rollScreen.selectedIndex = levelScoreTotal();
                        enterState(0, 1, null);
                    } else if (retried) {
                        enterState(0, 4, null);
                    } else {
                        enterState(0, 0, null);
                    }
                }
                break;
            case 102:
                stopSound();
                // data must be an Integer holding the level id.
                int levelId = (Integer) data;
                chosenLevel = levelId;
                // The hundreds of the event select the mode, and modes 6 and 7 are folded into 1
                // and 5; for example event 612 gives 6, saved as 1, while the full 612 still goes
                // to loadLevel.
                chosenMode = event / 100;
                if (chosenMode == 6) chosenMode = 1;
                if (chosenMode == 7) chosenMode = 5;
                // Drops the old stage snapshot and saves the record before the new level loads.
                clearStageSave();
                // The state change comes before loadLevel so the progress bar is showing while the
                // level loads.
                enterState(3, 0, null);
                stageScreen.loadLevel(event, levelId, true);
                break;
            case 103:
                stageScreen.reset();
                enterState(1, 0, null);
                break;
            case 104:
                stopSound();
                enterState(5, 0, null);
                // Reloads the level stored in levelIndex and levelSub into state 5, whose load
                // completion posts 105.
                stageScreen.loadLevel(levelIndex, levelSub, true);
                break;
            case 105:
                stageScreen.start();
                enterState(1, 0, null);
                break;
            case 107:
                enterState(3, 0, null);
                chosenLevel = 0;
                // A partial reset clears the snapshots, level position and play count but keeps
                // scores, totals and flags.
                resetProgress(false);
                clearStageSave();
                stageScreen.loadLevel(0, 0, true);
                break;
            case 108:
                enterState(0, 14, null);
                break;
            case 109:
                enterState(3, 0, null);
                stageScreen.loadLevel(0, 4, true);
                break;
            case 110:
                enterState(0, 7, null);
                break;
            case 111:
                stageScreen.markDirty();
                enterState(1, 0, null);
                break;
            case 112:
                stageScreen.restartWorld();
                enterState(1, 0, null);
                break;
            case 113:
                stageScreen.unload(true, data);
                // Records whether the event was 1, which decides the transition used when the
                // state 4 load completes.
                soundOn = (event == 1);
                break;
            case 115:
                enterState(0, 8, null);
                break;
            case 116:
                stageScreen.resetToStageOne();
                enterState(1, 0, null);
                break;
            case 117:
                enterState(0, 9, null);
                break;
            case 118:
                stageScreen.advanceStage();
                break;
            case 119:
                rollScreen.difficulty = event;
                enterState(0, 10, null);
                break;
            case 120:
                stageScreen.continueRound();
                enterState(1, 0, null);
                break;
            case 121:
                enterState(0, 11, null);
                break;
            case 122:
                rollScreen.roundIndex = event;
                enterState(0, 12, null);
                break;
            case 123:
                stageScreen.onSubStateDone();
                enterState(1, 0, null);
                break;
            case 124:
                enterState(0, 13, null);
                break;
            case 125:
                enterState(0, 15, null);
                break;
            case 126:
                enterState(0, 17, null);
                break;
            case 127:
                enterState(1, 0, null);
                stageScreen.beginRound();
                break;
            case 128:
                // Clears the stage's play flag before the reset, then returns to the stage.
                stageScreen.canPlay = false;
                stageScreen.reset();
                enterState(1, 0, null);
                break;
            case 129:
                enterState(0, 16, null);
                break;
            case 130:
                enterState(0, 18, null);
                break;
            case 131:
                enterState(0, 19, null);
                break;
            case 132:
                enterState(1, 0, null);
                stageScreen.resumeRound();
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * While on the stage (state 1) or already paused, no pause state is entered; the roll screen
     * pauses only with its sound on, outside overlay modes and not in mode 103. Sound is paused in
     * every case except the already-paused one.
     */
    public final void onHide() {
        if (state != 1) {
            if (state == 10) {
                return;
            }
            if (state == 0 && rollScreen.soundOn && 
                !RollScreen.isOverlayScreen(rollScreen.screenMode) && 
                rollScreen.screenMode != 103) {
                // Remembers where to return to when the pause is dismissed by key 42.
                returnState = state;
                state = 10;
            }
        }
        if (soundPlayer != null) {
            soundPlayer.pauseAll();
        }
    }

    /**
     * Forces a repaint of whichever screen comes back and clears the roll screen's focus so it is
     * recomputed; the stage posts 110, which handleCommand maps to roll-screen transition 7.
     */
    public final void onShow() {
        if (state == 0) {
            if (RollScreen.isOverlayScreen(rollScreen.screenMode)) {
                stageScreen.redraw = true;
            }
            rollScreen.focusSlot = -1;
            rollScreen.oldFocus = -1;
            rollScreen.update();
        } else if (state == 1) {
            stageScreen.redraw = true;
            postEvent(110, 0, null);
        }
        // Sound stays paused while the paused screen is up; it resumes only when that screen is
        // dismissed.
        if (soundPlayer != null && state != 10) {
            soundPlayer.resumeAll();
        }
    }

    /**
     * Inclusive range: for min 3 and max 5 the modulus is 3, so results are 3, 4 or 5.
     */
    public static int randomInRange(int min, int max) {
        return min + Math.abs(random.nextInt()) % (max - min + 1);
    }

    /**
     * Releases the sound player first and then stops the application's screen object.
     */
    public final void shutdown() {
        if (soundPlayer != null) {
            soundPlayer.release();
        }
        RollIt.screen.stop();
    }

    private static boolean isLocked() {
        return false;
    }

    /**
     * Builds game-specific objects from a resource stream by type: 1 sends level data into the
     * stage screen, 2 builds sprites, 3 fonts and 7 sounds; any id not matched here, and any
     * failure, falls through to the base loader.
     */
    public final Object loadResource(InputStream is, int id, int size, int type) {
        try {
            switch (type) {
                case 1:
                    if (id == 64 || id == 108 || id == 137 || id == 97 || 
                        id == 71 || id == 104 || id == 78 || id == 89 || id == 90) {
                        // Level data streams are consumed by the stage screen directly, and null
                        // is returned because nothing needs to be stored.
                        stageScreen.load(is);
                        return null;
                    }
                    if (id == 113) {
                        stageScreen.loadSideBoard(is);
                        return null;
                    }
                    break;
                case 2:
                    if (id == 52) {
                        // Sprites built with an image from getImageAt rely on that image id being
                        // loaded earlier, such as image 51 before sprite 52.
                        return new Sprite(is, size, 0, getImageAt(51), false);
                    }
                    if (id == 53 || id == 56 || id == 57) {
                        return new Sprite(is, size, 1, null, false);
                    }
                    if (id == 13) {
                        return new Sprite(is, size, 0, getImageAt(12), false);
                    }
                    if (id == 27) {
                        return new Sprite(is, size, 1, null, false);
                    }
                    if (id == 29) {
                        return new Sprite(is, size, 2, null, false);
                    }
                    if (id == 50) {
                        return new Sprite(is, size, 0, getImageAt(49), false);
                    }
                    if (id == 187) {
                        return new Sprite(is, size, 0, getImageAt(186), false);
                    }
                    if (id == 194) {
                        return new Sprite(is, size, 0, getImageAt(190), false);
                    }
                    if (id == 193) {
                        return new Sprite(is, size, 0, getImageAt(191), false);
                    }
                    if (id == 201) {
                        return new Sprite(is, size, 1, null, false);
                    }
                    if (id == 183) {
                        return new Sprite(is, size, 3, getImageAt(182), false);
                    }
                    if (id == 184) {
                        return new Sprite(is, size, 0, getImageAt(182), false);
                    }
                    if (id == 140 || id == 141 || id == 143) {
                        return new Sprite(is, size, 0, getImageAt(138), true);
                    }
                    if (id == 164) {
                        return new Sprite(is, size, 0, getImageAt(158), false);
                    }
                    if (id == 165) {
                        return new Sprite(is, size, 0, getImageAt(159), false);
                    }
                    if (id == 166) {
                        return new Sprite(is, size, 0, getImageAt(160), false);
                    }
                    if (id == 170) {
                        return new Sprite(is, size, 0, getImageAt(161), false);
                    }
                    if (id == 58 || id == 59 || id == 60 || id == 61 || id == 62 || id == 63) {
                        return new Sprite(is, size, 3, null, false);
                    }
                    if (id == 65 || id == 66 || id == 67 || id == 68 || id == 69 || id == 70) {
                        return new Sprite(is, size, 3, null, false);
                    }
                    if (id == 91 || id == 92 || id == 93 || id == 94 || id == 95 || id == 96) {
                        return new Sprite(is, size, 3, null, false);
                    }
                    if (id == 79 || id == 80 || id == 81 || id == 82 || id == 83 || 
                        id == 84 || id == 85 || id == 86 || id == 87 || id == 88) {
                        return new Sprite(is, size, 3, null, false);
                    }
                    if (id == 72 || id == 73 || id == 74 || id == 75 || id == 76 || id == 77) {
                        return new Sprite(is, size, 3, null, false);
                    }
                    if (id == 98 || id == 99 || id == 100 || id == 101 || id == 102 || id == 103) {
                        return new Sprite(is, size, 3, null, false);
                    }
                    if (id == 105 || id == 106) {
                        return new Sprite(is, size, 3, null, false);
                    }
                    if (id == 109 || id == 110 || id == 111 || id == 112) {
                        return new Sprite(is, size, 3, null, false);
                    }
                    if (id == 107) {
                        return new Sprite(is, size, 1, null, false);
                    }
                    if (id == 118 || id == 119 || id == 120 || id == 121 || id == 122) {
                        return new Sprite(is, size, 3, null, false);
                    }
                    if (id == 123 || id == 129) {
                        return new Sprite(is, size, 1, null, false);
                    }
                    if (id == 124 || id == 125 || id == 126 || id == 127 || id == 128) {
                        return new Sprite(is, size, 3, null, false);
                    }
                    if (id == 130) {
                        return new Sprite(is, size, 2, null, false);
                    }
                    if (id == 136) {
                        return new Sprite(is, size, 1, null, false);
                    }
                    if (id == 131 || id == 132 || id == 133 || id == 134 || id == 135) {
                        return new Sprite(is, size, 3, null, false);
                    }
                    if (id == 139) {
                        return new Sprite(is, size, 1, null, false);
                    }
                    if (id == 144 || id == 151) {
                        return new Sprite(is, size, 2, null, false);
                    }
                    if (id == 145 || id == 152 || id == 146 || id == 153 || id == 147 || 
                        id == 154 || id == 148 || id == 155 || id == 149 || id == 156) {
                        return new Sprite(is, size, 3, null, false);
                    }
                    if (id == 150 || id == 157) {
                        return new Sprite(is, size, 1, null, false);
                    }
                    if (id == 114) {
                        return new Sprite(is, size, 2, null, false);
                    }
                    if (id == 115) {
                        return new Sprite(is, size, 1, null, false);
                    }
                    if (id == 116 || id == 117) {
                        return new Sprite(is, size, 3, null, false);
                    }
                    if (id == 162) {
                        return new Sprite(is, size, 3, null, false);
                    }
                    if (id == 44 || id == 46 || id == 47) {
                        return new Sprite(is, size, 1, null, false);
                    }
                    break;
                case 3:
                    if (id == 1) {
                        // The style list depends on usePrimary at the moment the font loads, so
                        // initialize and enterState set it before queuing the group.
                        if (usePrimary) {
                            return new TextFont(is, getImageAt(0), new int[]{0, 2, 1});
                        }
                        return new TextFont(is, getImageAt(0), new int[]{3});
                    }
                    if (id == 189) {
                        return new TextFont(is, getImageAt(188));
                    }
                    break;
                case 7:
                    // Sound clips are created by the sound player, so it must already exist.
                    return soundPlayer.loadSound(is, size);
            }
        } catch (Exception e) {
            // The error text is built but not shown or kept; control then goes on to the base
            // loader.
            new StringBuffer().append("Error in load resource ").append(type).append(" ").append(e).toString();
        }
        return super.loadResource(is, id, size, type);
    }

    // Reads the static game tables from the bundled resource in a fixed order.
    private void loadResources() {
        try {
            Object ignored = null;
            // Each table is read in this exact order; the stream holds no names, so any change to
            // the order or set of tables here must match the resource bytes.
            InputStream resourceStream = getClass().getResourceAsStream("/666");
            DataInputStream input = new DataInputStream(resourceStream);
            rollScreen.dieDelays = readIntArray(input);
            rollScreen.dieX = readIntArray(input);
            rollScreen.dieY = readIntArray(input);
            rollScreen.dieStartY = readIntArray(input);
            rollScreen.cellX = readIntArray(input);
            rollScreen.cellY = readIntArray(input);
            rollScreen.scriptsEasy = readIntCube4(input);
            rollScreen.scriptsMedium = readIntCube4(input);
            rollScreen.scriptsHard = readIntCube4(input);
            rollScreen.scriptsExpert = readIntCube4(input);
            stageScreen.unitTotals = readIntArray(input);
            stageScreen.groupCounts = readIntArray(input);
            stageScreen.clearGoal = readShortMatrix(input);
            stageScreen.pieceTable = readIntMatrix(input);
            stageScreen.unitCountTable = readIntMatrix(input);
            stageScreen.unlockCounts = readIntCube(input);
            stageScreen.timeCosts = readIntMatrix(input);
            stageScreen.stageTargets = readShortArray(input);
            stageScreen.kindByWorld = readIntArray(input);
            stageScreen.goalScores = readShortMatrix(input);
            stageScreen.timeLimits = readIntArray(input);
            stageScreen.penalties = readShortArray(input);
            stageScreen.goalUnits = readIntArray(input);
            stageScreen.unitBase = readIntMatrix(input);
            stageScreen.unitBaseAlt = readIntMatrix(input);
            stageScreen.matchFlags = readIntMatrix(input);
            stageScreen.bonusKind = readIntMatrix(input);
            stageScreen.clearTable = readIntCube(input);
            Reel.spriteIds = readShortArray(input);
            Reel.spriteFrames = readIntArray(input);
            Reel.frameFlags = readIntArray(input);
            Reel.offsetX = readIntArray(input);
            Reel.offsetY = readIntArray(input);
            Reel.frameIds = readShortArray(input);
            Reel.labelX = readIntArray(input);
            Reel.labelY = readIntArray(input);
            Reel.tints = readIntArray(input);
            Reel.baseSprite = readIntArray(input);
            Reel.maskA = readIntArray(input);
            Reel.maskB = readIntArray(input);
            Reel.highlightA = readIntArray(input);
            Reel.highlightB = readIntArray(input);
            Reel.spriteDx = readIntMatrix(input);
            Reel.spriteDy = readIntMatrix(input);
            Reel.sprite1Ids = readIntMatrix(input);
            Reel.sprite2Ids = readIntMatrix(input);
            Reel.xOffA = readIntMatrix(input);
            Reel.xOffB = readIntMatrix(input);
            Reel.yOffA = readIntMatrix(input);
            Reel.yOffB = readIntMatrix(input);
            Reel.frameA = readIntMatrix(input);
            Reel.frameB = readIntMatrix(input);
            Reel.frameC = readIntMatrix(input);
            Reel.colorA = readIntMatrix(input);
            Reel.colorB = readIntMatrix(input);
            Reel.xOffC = readIntMatrix(input);
            Reel.xOffD = readIntMatrix(input);
            Reel.yOffC = readIntMatrix(input);
            Reel.yOffD = readIntMatrix(input);
            Reel.frameD = readIntMatrix(input);
            Reel.stopTable = readIntMatrix(input);
            // If any read throws, the catch below ends loading silently, and every table after the
            // failing one keeps its previous value.
            input.close();
        } catch (Exception e) {
        }
    }

    /**
     * A signed byte gives the length, so at most 127 entries; elements are filled from the last
     * index down, so bytes 3, 10, 20, 30 yield {30, 20, 10}.
     */
    private static int[] readIntArray(DataInputStream input) throws Exception {
        int[] result = new int[input.readByte()];
        int i = result.length;
        while (i-- > 0) {
            result[i] = input.readByte();
        }
        return result;
    }

    /**
     * Outer length byte first, then each row as its own length byte and values, with rows and
     * values both filled from the highest index down.
     */
    private static int[][] readIntMatrix(DataInputStream input) throws Exception {
        int[][] result = new int[input.readByte()][];
        int i = result.length;
        while (i-- > 0) {
            result[i] = new int[input.readByte()];
            int j = result[i].length;
            while (j-- > 0) {
                result[i][j] = input.readByte();
            }
        }
        return result;
    }

    /**
     * Three nested levels in the same layout: each sub-array is preceded by its length byte and
     * filled from the highest index down.
     */
    private static int[][][] readIntCube(DataInputStream input) throws Exception {
        int[][][] result = new int[input.readByte()][][];
        int i = result.length;
        while (i-- > 0) {
            result[i] = new int[input.readByte()][];
            int j = result[i].length;
            while (j-- > 0) {
                result[i][j] = new int[input.readByte()];
                int k = result[i][j].length;
                while (k-- > 0) {
                    result[i][j][k] = input.readByte();
                }
            }
        }
        return result;
    }

    /**
     * Four nested levels in the same layout as readIntCube, used for the roll screen's four script
     * tables.
     */
    private static int[][][][] readIntCube4(DataInputStream input) throws Exception {
        int[][][][] result = new int[input.readByte()][][][];
        int i = result.length;
        while (i-- > 0) {
            result[i] = new int[input.readByte()][][];
            int j = result[i].length;
            while (j-- > 0) {
                result[i][j] = new int[input.readByte()][];
                int k = result[i][j].length;
                while (k-- > 0) {
                    result[i][j][k] = new int[input.readByte()];
                    int l = result[i][j][k].length;
                    while (l-- > 0) {
                        result[i][j][k][l] = input.readByte();
                    }
                }
            }
        }
        return result;
    }

    /**
     * Like readIntArray but each value is a two-byte big-endian signed short, still with a
     * one-byte count.
     */
    private static int[] readShortArray(DataInputStream input) throws Exception {
        int[] result = new int[input.readByte()];
        int i = result.length;
        while (i-- > 0) {
            result[i] = input.readShort();
        }
        return result;
    }

    /**
     * Row lengths are single bytes while values are two-byte shorts, filled from the highest index
     * down.
     */
    private static int[][] readShortMatrix(DataInputStream input) throws Exception {
        int[][] result = new int[input.readByte()][];
        int i = result.length;
        while (i-- > 0) {
            result[i] = new int[input.readByte()];
            int j = result[i].length;
            while (j-- > 0) {
                result[i][j] = input.readShort();
            }
        }
        return result;
    }

    /**
     * Sums all six level scores; handleCommand uses it to set the roll screen's selection after a
     * state 4 load.
     */
    public final int levelScoreTotal() {
        int sum = 0;
        for (int i = 0; i < 6; i++) {
            sum += levelScores[i];
        }
        return sum;
    }

    /**
     * Keeps the higher of the stored and new score for that level and saves the record every call,
     * even when nothing changed.
     */
    public final void recordBest(int index, int score) {
        levelScores[index] = Math.max(levelScores[index], score);
        saveRecord(rollScreen.currentTitle());
    }

    /**
     * Writes the record: two length-prefixed snapshots (length 0 for null), the counters, six ints
     * of scores, six ints of moves, six longs of times, the chosen level and mode, and six flags
     * with F before E; loadRecord must read exactly this order, and any write failure is ignored.
     */
    public final void saveRecord(String title) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            if (stageSave == null) {
                dos.writeInt(0);
            } else {
                dos.writeInt(stageSave.length);
                dos.write(stageSave);
            }
            if (rollSave == null) {
                dos.writeInt(0);
            } else {
                dos.writeInt(rollSave.length);
                dos.write(rollSave);
            }
            dos.writeInt(playCount);
            dos.writeInt(levelIndex);
            dos.writeInt(levelSub);
            dos.writeInt(totalScore);
            for (int i = 0; i < levelScores.length; i++) {
                dos.writeInt(levelScores[i]);
            }
            for (int i = 0; i < levelMoves.length; i++) {
                dos.writeInt(levelMoves[i]);
            }
            for (int i = 0; i < levelTimes.length; i++) {
                dos.writeLong(levelTimes[i]);
            }
            dos.writeInt(chosenLevel);
            dos.writeInt(chosenMode);
            dos.writeBoolean(flagA);
            dos.writeBoolean(flagB);
            dos.writeBoolean(flagC);
            dos.writeBoolean(flagD);
            dos.writeBoolean(flagF);
            dos.writeBoolean(flagE);
            dos.close();
            writeRecord(title, baos.toByteArray());
        } catch (Exception e) {
        }
    }

    /**
     * Reads the record in the same order saveRecord writes it; if there is no record, a full reset
     * is done instead, and a read failure leaves the fields read so far in place.
     */
    public final void loadRecord(String title) {
        try {
            byte[] data = readRecord(title);
            if (data == null) {
                resetProgress(true);
                return;
            }
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            int len = dis.readInt();
            // A zero length means the snapshot was absent when saved, so it is restored as null
            // rather than an empty array.
            if (len == 0) {
                stageSave = null;
            } else {
                stageSave = new byte[len];
                dis.read(stageSave);
            }
            len = dis.readInt();
            if (len == 0) {
                rollSave = null;
            } else {
                rollSave = new byte[len];
                dis.read(rollSave);
            }
            playCount = dis.readInt();
            levelIndex = dis.readInt();
            levelSub = dis.readInt();
            totalScore = dis.readInt();
            for (int i = 0; i < levelScores.length; i++) {
                levelScores[i] = dis.readInt();
            }
            for (int i = 0; i < levelMoves.length; i++) {
                levelMoves[i] = dis.readInt();
            }
            for (int i = 0; i < levelTimes.length; i++) {
                levelTimes[i] = dis.readLong();
            }
            chosenLevel = dis.readInt();
            chosenMode = dis.readInt();
            flagA = dis.readBoolean();
            flagB = dis.readBoolean();
            flagC = dis.readBoolean();
            flagD = dis.readBoolean();
            // Flag F is read before flag E to match the write order in saveRecord.
            flagF = dis.readBoolean();
            flagE = dis.readBoolean();
            dis.close();
        } catch (Exception e) {
        }
    }

    /**
     * Always clears both snapshots, the level position and the play count; a full reset also sets
     * totalScore to -1 and zeroes the level arrays, chosen level, mode and flags.
     */
    public final void resetProgress(boolean full) {
        stageSave = null;
        rollSave = null;
        levelIndex = -1;
        levelSub = -1;
        playCount = 0;
        if (full) {
            totalScore = -1;
            chosenLevel = 0;
            chosenMode = 0;
            for (int i = 0; i < levelScores.length; i++) {
                levelScores[i] = 0;
            }
            for (int i = 0; i < levelMoves.length; i++) {
                levelMoves[i] = 0;
            }
            for (int i = 0; i < levelTimes.length; i++) {
                levelTimes[i] = 0L;
            }
            flagA = false;
            flagB = false;
            flagC = false;
            flagD = false;
            flagF = false;
            flagE = false;
        }
    }

    /**
     * Drops the stage snapshot, asks for garbage collection to free its bytes, and saves at once
     * so the record no longer holds it.
     */
    public final void clearStageSave() {
        stageSave = null;
        System.gc();
        saveRecord(rollScreen.currentTitle());
    }

    /**
     * Snapshots only while the stage is playing or shown under a roll-screen overlay; in other
     * states the old snapshot is kept.
     */
    public final void autoSave() {
        if (state == 1 || (state == 0 && RollScreen.isOverlayScreen(rollScreen.screenMode))) {
            saveStage();
        }
    }

    /**
     * The snapshot is assigned only after the stage screen has finished writing, so a failure
     * keeps the previous snapshot; the record is saved in either case.
     */
    public final void saveStage() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(1500);
            DataOutputStream dos = new DataOutputStream(baos);
            stageScreen.save(dos);
            stageSave = baos.toByteArray();
            baos.close();
        } catch (Exception e) {
        }
        saveRecord(rollScreen.currentTitle());
    }

    /**
     * Does nothing without a non-empty snapshot; a failure inside the stage screen's restore is
     * ignored.
     */
    public final void restoreStage() {
        if (stageSave != null && stageSave.length > 0) {
            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(stageSave);
                DataInputStream dis = new DataInputStream(bais);
                stageScreen.restore(dis);
                dis.close();
            } catch (Exception e) {
            }
        }
    }

    public final boolean hasStageSave() {
        if (stageSave != null && stageSave.length > 0) {
            return true;
        }
        return false;
    }

    /**
     * Starts sound 37 unless the player already reports that same sound as current.
     */
    public static void playDefaultSound() {
        if (soundPlayer.currentSound != RollIt.screen.getSoundId(37).intValue()) {
            playSound(37);
        }
    }

    /**
     * Nothing plays while the roll screen's sound is off, for id -1, or when the id maps to a
     * negative sound.
     */
    public static void playSound(int soundId) {
        if (!rollScreen.soundOn) {
            return;
        }
        if (soundId == -1) {
            return;
        }
        int sound = RollIt.screen.getSoundId(soundId);
        if (sound >= 0) {
            int priority = soundPriority(soundId);
            // A new sound is refused while another plays if its priority number is larger; for
            // example while 210 (priority 1) plays, 206 (priority 5) is skipped but 203 (priority
            // 0) starts. Ids missing from the table get -1, which is never larger, so they always
            // start.
            if (soundPlayer.isPlaying() && priority > lastSoundPriority) {
                return;
            }
            lastSoundPriority = priority;
            new StringBuffer().append("Play Sound ").append(sound).toString();
            // Only sound 37 is started with the second argument set to true.
            soundPlayer.play(sound, soundId == 37);
        }
    }

    /**
     * Linear lookup of the id in soundKeys, returning the priority at the same index or -1 when
     * absent.
     */
    private static int soundPriority(int soundId) {
        for (int i = 0; i < soundKeys.length; i++) {
            if (soundKeys[i] == soundId) {
                return soundLevels[i];
            }
        }
        return -1;
    }

    public static void stopSound() {
        if (soundPlayer != null) {
            soundPlayer.stopAll();
        }
    }

    /**
     * String tables for languages start at index 3, so language 1 uses table 4.
     */
    public static int langIndex() {
        return 3 + rollScreen.language;
    }

    /**
     * Formats as minutes and seconds, each padded to two digits: 125000 gives 2 and 5, so "02:05".
     * Minutes are not capped, so 6000000 gives "100:00".
     */
    public static String formatTime(int millis) {
        String result = "";
        int mins = millis / 60000;
        int secs = (millis / 1000) % 60;
        if (mins < 10) {
            result = result + "0";
        }
        result = result + mins + ":";
        if (secs < 10) {
            result = result + "0";
        }
        result = result + secs;
        return result;
    }

    /**
     * A bound of 0 returns 0 to avoid a division by zero; otherwise the result is from 0 up to
     * bound - 1.
     */
    public static int randomBelow(int bound) {
        if (bound == 0) {
            return 0;
        }
        return Math.abs(random.nextInt()) % bound;
    }

    /**
     * Returns 1 + 2 + ... + n by looping, for example 10 for n = 4; n of 0 or less gives 0.
     */
    public static int sumUpTo(int n) {
        int sum = 0;
        for (int i = 1; i <= n; i++) {
            sum += i;
        }
        return sum;
    }
}
