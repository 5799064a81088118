/*
 * Runs one board screen of a rotating-reel matching game as a per-frame state machine keyed on
 * phase. loadLevel picks the kind, world, stage and resources; reset or restore builds the Die
 * array; start activates the screen. Each frame, update steps the game logic, tick animates units
 * and cells, and paint draws the board, overlays and timer bar. A turn goes like this: advance
 * drops units to their targets, prepare sweeps runs into matchSlots and matchCounts, and scoreTurn
 * removes them and awards score and time. balanceSlots or fillEmpty then refill through
 * assignPositions and tryPlace. Mode 4 runs a scripted sequence of sub-states, and the static
 * clock and float-text arrays are shared by all instances.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// One playable board screen. Operates a Reel (plus an optional sideBoard) and
// a list of Die units, and runs a per-frame state machine keyed on phase.
public final class StageScreen {
    /**
     * Owning canvas. It supplies the clock, sprites, fonts, strings, resources, events and the
     * persistent tutorial flags; only the constructor assigns it.
     */
    public GameCanvas host = null;
    /**
     * phase is the state key read by update, onKey, paint and save. mode picks the rule set: 0, 1
     * and 3 end on a goal, 2 counts playTime and ends on a solved board, 4 is the scripted
     * sequence. world and stage index the lookup tables, and kind picks the resource set and reel
     * layout.
     */
    public int phase, mode, kind, world, stage;
    /**
     * Set by advanceLevel when finishing mode-0 stage 2 raises host.totalScore to this kind; onKey
     * reads it in phase 33 to decide whether to post an unlock event before moving on.
     */
    private boolean cleared;  // true = this kind raised the unlocked kind
    public Reel board;  // current game reel
    /**
     * When present, the two reels reference each other through owner, and the up and down keys
     * rotate this one instead of the main reel.
     */
    public Reel sideBoard;  // second reel, used by kind 6
    /**
     * Board center used for drawing and banners; it starts at the screen center raised 5 pixels,
     * and shiftCamera moves it during intro, fade and shake while keeping both reels positioned on
     * it.
     */
    private int centerX, centerY;
    private boolean needsRefresh;  // true = timers restart on the next update
    /**
     * Timestamp of the current timed phase, with two sentinels: -2 asks phase 4 for a match sweep,
     * and a real time means the settle delay is running. -1, set by update once that delay has
     * elapsed, lets phase 4 score the turn.
     */
    public long phaseStart;
    /**
     * Clock time up to which the timer has been charged; checkTimeout moves it forward in 1000 ms
     * steps, and in mode 2 it is the previous frame time used to accumulate playTime.
     */
    private long lastTick;
    public boolean pendingAction;  // true = player action queued
    private boolean retrying;   // true = a cascade is still running
    private boolean holdPending;  // true = re-check after this turn
    private boolean busy;  // true = moves executing
    private boolean goalLocked;  // true = goal cell engaged
    /**
     * Counter for transition phase 30; it grows by 2 per frame and the phase ends at 8, so the
     * transition lasts four frames.
     */
    public int frameStep;
    /**
     * score is the running total; clearedCount counts removed units and feeds the goals and the
     * special-piece cooldowns; bestCombo holds the best single-turn score in mode 3.
     */
    public int score, clearedCount, bestCombo;
    private boolean retried, showBonus;   // retried = score goal reached; showBonus = score sparkle shown
    /**
     * Sparkle animation counter; drawTimerBar draws frame spriteFrame % 5 and resets it after 15
     * frames, three passes of the strip.
     */
    private int spriteFrame;
    private boolean perfect;  // true = nothing left to refill
    /**
     * moveCount counts groups matched so far in the current cascade and multiplies each group's
     * points; comboSteps counts groups in the current sweep and indexes matchCounts, matchKinds
     * and matchSlots.
     */
    public int moveCount, comboSteps;
    /**
     * Per-group arrays for up to six groups per sweep: matchCounts holds the group size and
     * matchKinds the group kind (0 for a colour run, 2 for the bomb's row). Each matchSlots row
     * has room for twice the unit count.
     */
    public int[] matchCounts, matchKinds;
    public Die[][] matchSlots;
    private int maxMatch;  // largest run of the previous sweep
    /**
     * timeLeft runs 0 to 1000, a full bar. timeBonus is time just added that drawTimerBar still
     * shows highlighted. timeBonusStep is the 0-to-2 state of that highlight.
     */
    private int timeLeft, timeBonus, timeBonusStep;
    /**
     * Clock time of the last timeBonusStep change; each highlight step lasts just over 100 ms.
     */
    private long bonusStamp;
    private int flashPhase;  // time-bar flash phase
    private long lastTickUnused;
    /**
     * dropStart is -1 when no drop is running, and checkTimeout only ends the level while it is
     * -1. comboStart marks the start of clearing animations; while it is set, checkTimeout pushes
     * lastTick forward so the timer pauses. playTime is elapsed milliseconds in mode 2.
     */
    public long dropStart, comboStart, playTime;
    /**
     * Off-screen caches built on the first background redraw: frameImage keeps a 120x30 strip of
     * the bottom frame, and barImage the timer bar drawn over the background behind it.
     */
    private Image frameImage, barImage;
    /**
     * The event arrays are static parallel slots for up to six floating texts shared by all
     * instances; a kind of 0 marks a free slot, and eventCount is one past the highest slot in
     * use.
     */
    private static int[] eventKinds = new int[6];
    private static int[] eventX = new int[6];
    private static int[] eventY = new int[6];
    private static int[] eventIndex = new int[6];
    private static long[] eventAlarm = new long[6];  // per-event timestamps
    private static String[] eventText = new String[6];  // per-event text payload
    private static int eventCount = 0;
    /**
     * Clock time of the last input or active logic step; after 4000 ms without one during an
     * active phase, tick starts the idle sweep that sets holdActive and walks holdLevel upward.
     */
    private long lastActivity;
    private int holdLevel;
    private boolean holdActive;
    /**
     * comboLimit and comboActive drive a second diagonal sweep like holdLevel, but over reel
     * cells; checkTimeout starts it when time runs out in mode 1.
     */
    private int comboLimit;
    private boolean comboActive;
    /**
     * redraw asks for a full background repaint, firstFrame also asks for the caches to be built,
     * barDirty asks for the timer bar image to be rebuilt, and canPlay set false by resetToFirst
     * suppresses the tutorial events in phase 18.
     */
    public boolean redraw, firstFrame, barDirty, canPlay;
    /**
     * All dice of the level; a facing of 2 marks a unit that is inactive, either removed or not
     * yet placed, and most loops skip such units.
     */
    public Die[] units;
    /**
     * Lookup tables indexed by world, stage or both; this class only reads them and never assigns
     * them.
     */
    public int[] unitTotals;
    public int[] groupCounts;
    public int[][] clearGoal, pieceTable, unitCountTable;
    public int[][][] unlockCounts;
    public int[][] timeCosts;
    public int[] stageTargets, kindByWorld;
    public int[][] goalScores;
    public int[] timeLimits, penalties, goalUnits;
    public int[][] unitBase, unitBaseAlt, matchFlags, bonusKind;
    private boolean bonusRewarded, kindSoundPending;
    /**
     * focusUnits[k] is the units index of the live special piece of kind k (types 1, 2, 4 and 8
     * map to k = 0 to 3), or -1. focusTurn[k] is the clearedCount when that special last left the
     * board, which canUse compares against a cooldown.
     */
    public int[] focusUnits;
    /**
     * Mode-0 cooldown per world, stage and special kind; a value of -1 keeps that special from
     * appearing.
     */
    public int[][][] clearTable;
    public int[] focusTurn;
    /**
     * Index of the next unit takeNextUnit hands out; callers must stop at units.length.
     */
    public int unitCursor;
    /**
     * Clock snapshot taken at the top of update; static so the static float-text helpers and every
     * instance read the same frame time.
     */
    public static long now;
    /**
     * Raised by selectByKind when a unit newly enters the matched pose; prepare clears it before
     * each pass and reads it to decide whether to play a match sound.
     */
    public static boolean soundPending = false;
    /**
     * Current scripted stage in mode 4; setSubState assigns it last, after its switch has run.
     */
    public int subState;
    /**
     * savedSubState is the stage to resume after banner state 10. subCount counts demo or player
     * rotations. subFlash is the hint blink phase, and subStart times that blink.
     */
    private int savedSubState, subCount, subFlash;
    private long subStart;
    /**
     * subDone is set by update when a scripted board has settled after a clear, showUnits toggles
     * the hint arrows, and timedSub marks a self-playing demo timed from subStartTwo.
     */
    private boolean subDone, showUnits, timedSub;
    private long subStartTwo;
    /**
     * Cell indices and palettes for the scripted layouts: subSprites with subOffsets for stage 2,
     * subSprites2 with subRotations for stage 4, and subSpritesFour with subSpritesThree for stage
     * 5.
     */
    private int[] subOffsets, subSprites, subRotations, subSprites2, subSpritesThree, subSpritesFour;
    /**
     * frozen halts update's game logic after the timer checks. shaking runs stepShake each tick
     * through shakeStep 0 to 8 around the bomb's screen position shakeX, shakeY.
     */
    private boolean frozen, shaking;
    private int shakeStep, shakeX, shakeY;
    /**
     * fadeStep drives the closing fade and introStep the stage intro. introTurn alternates the
     * camera bounce during spawning. fadeTimer is a frame counter in most steps, but holds a clock
     * time in intro steps 5 to 7.
     */
    private int fadeStep, introStep, introTurn;
    private long fadeTimer;
    /**
     * unitTotal is how many units the intro or fade spawns, and unitSpawned how many are already
     * placed.
     */
    private int unitTotal, unitSpawned;
    /**
     * Four-frame band animation: fadeAlpha is the band's half-height as a percent of half the
     * screen and fadeColors its colour, both indexed by fadeTimer 0 to 3.
     */
    private int[] fadeAlpha, fadeColors;
    /**
     * resultKind selects the banner text and follow-up action, resultStep its animation step, and
     * resultStart times each step.
     */
    private int resultKind, resultStep;
    private String resultText;
    private long resultStart;
    /**
     * Timer bar size in pixels, -1 until initSizes runs on the first draw.
     */
    public static int barWidth = -1, barScale = -1;

    /**
     * Sets every flag and counter to its idle value and fills the scripted layout tables; board,
     * units and the lookup tables stay null until loadLevel, reset or restore and outside
     * assignment provide them.
     */
    public StageScreen(GameCanvas owner) {
        cleared = false;
        needsRefresh = false;
        pendingAction = false;
        retrying = false;
        holdPending = false;
        busy = false;
        goalLocked = false;
        frameStep = 0;
        score = 0;
        clearedCount = 0;
        bestCombo = 0;
        retried = false;
        showBonus = false;
        spriteFrame = 0;
        perfect = false;
        moveCount = 0;
        comboSteps = 0;
        matchCounts = new int[6];
        matchKinds = new int[6];
        maxMatch = 0;
        timeLeft = 0;
        timeBonus = 0;
        timeBonusStep = 0;
        bonusStamp = 0L;
        flashPhase = 0;
        lastTick = 0L;
        dropStart = -1L;
        comboStart = -1L;
        playTime = 0L;
        frameImage = null;
        barImage = null;
        bonusRewarded = false;
        kindSoundPending = false;
        focusUnits = new int[4];
        clearTable = null;
        focusTurn = new int[4];
        unitCursor = 0;
        subState = 0;
        savedSubState = 0;
        subCount = 0;
        subFlash = 0;
        subStart = 0L;
        subDone = false;
        showUnits = true;
        timedSub = false;
        subStartTwo = 0L;
        subOffsets = new int[] {0, 0, 0, 1, 1};
        subSprites = new int[] {11, 8, 6, 10, 7};
        subRotations = new int[] {0, 0, 1, 0, 1, 1, 0, 1};
        subSprites2 = new int[] {1, 3, 2, 12, 10, 11, 6, 7};
        subSpritesThree = new int[] {1, 1, 1, 1};
        subSpritesFour = new int[] {3, 10, 12, 6};
        frozen = false;
        shaking = false;
        shakeStep = 0;
        shakeX = 0;
        shakeY = 0;
        fadeStep = 0;
        introStep = 0;
        introTurn = 0;
        fadeTimer = 0L;
        unitTotal = 0;
        unitSpawned = 0;
        fadeAlpha = new int[] {1, 5, 31, 100};
        fadeColors = new int[] {5433087, 65535, 13434879, 16777215};
        resultStep = 0;
        resultText = "";
        resultStart = 0L;
        // The host is stored last; nothing above reads it, so the order is free.
        host = owner;
    }

    // Configure a fresh entry into this screen
    public final void loadLevel(int map_code, int orche, boolean borche) {
        // map_code packs world*100 + stage; for example 305 gives world 3 and stage 5. Score
        // restarts and canPlay re-enables the tutorial events.
        mode = orche;
        world = map_code / 100;
        stage = map_code % 100;
        score = 0;
        canPlay = true;
        // Mode 0 looks up the kind for the world in kindByWorld; every other mode treats world as
        // the kind directly.
        if (mode == 0)
            kind = kindByWorld[world];
        else
            kind = world;
        // With borche set, every scene number is shifted by 77 and three extra resources are
        // loaded below; unload releases those same three.
        int offset = 0;
        if (borche)
            offset = 77;
        int scene = 7;
        if (kind == 0) {
            host.setScene(scene + offset);
            host.loadResource(13, false);
        } else if (kind == 1) {
            host.setScene(scene + offset);
            host.loadResource(15, false);
        } else if (kind == 2) {
            host.setScene(scene + offset);
            host.loadResource(14, false);
        } else if (kind == 4) {
            host.setScene(scene + offset);
            host.loadResource(19, false);
        } else if (kind == 3) {
            // Kind 3 uses scene 11 plus offset and loads a second resource chosen by stage: 17 for
            // stage 0 or below outside world 10, otherwise 18. restartWorld and phase 30 in update
            // reload these when the stage changes.
            scene = 10;
            if (stage <= 0 && world != 10) {
                host.setScene(scene + offset + 1);
                host.loadResource(16, false);
                host.loadResource(17, false);
            } else {
                host.setScene(scene + offset + 1);
                host.loadResource(16, false);
                host.loadResource(18, false);
            }
        } else if (kind == 5) {
            host.setScene(scene + offset);
            host.loadResource(20, false);
        } else if (kind == 6) {
            scene = 13;
            host.setScene(scene + offset);
            host.loadResource(21, false);
        } else if (kind == 7) {
            scene = 20;
            host.setScene(scene + offset);
            host.loadResource(22, false);
        }
		if(borche)
		{
			host.loadResource(23, false);
			host.loadResource(24, false);
			host.loadResource(0, false);
		}
        // The reel is built only after the scene and resources are in place, and it is centered on
        // the screen with a 5-pixel upward shift.
        board = new Reel(this, kind);
        centerX = RollCanvas.screenWidth >> 1;
        centerY = (RollCanvas.screenHeight >> 1) - 5;
        board.setPosition(centerX, centerY);
        // Kind 6 adds a reel of kind 8 at the same center; the two owner links let each reel reach
        // the other.
        if (kind == 6) {
            sideBoard = new Reel(this, 8);
            sideBoard.setPosition(centerX, centerY);
            board.owner = sideBoard;
            sideBoard.owner = board;
        } else {
            sideBoard = null;
        }
    }

    // Activate the loaded level.
    public final void start() {
        // Activates a level after loadLevel plus reset or restore: palettes, focus specials and
        // the unit cursor restart before host.restoreStage runs.
        setSpriteFrames(kind);
        firstFrame = true;
        for (int j = 0; j < 4; j++) {
            focusUnits[j] = -1;
            focusTurn[j] = -1;
        }

        unitCursor = 0;
        host.restoreStage();
        // The unitCursor check reads its value after host.restoreStage. Outside mode 4 and the
        // title or transition phases, every unit from the cursor on is made inactive and refilled:
        // balanceSlots normally, fillEmpty once the mode-0 score goal has been reached.
        if (mode != 4 && phase != 37 && phase != 31 && phase != 28 && phase != 29 && phase != 30
                && unitCursor < units.length) {
            for (int i = unitCursor; i < units.length; i++)
                units[i].facing = 2;
            if (!retried)
                balanceSlots();
            else
                fillEmpty();
        }
        // A mode-0 level saved after its score goal, with no unit handed out, moves straight to
        // the next stage.
        if (mode == 0 && retried && unitCursor == 0)
            advanceLevel();
        // needsRefresh makes the first update overwrite this with the current clock, so every
        // timer restarts from the first active frame instead of the time spent loading.
        phaseStart = -1L;
        needsRefresh = true;
        lastTick = host.clock;
        comboSteps = 0;
        redraw = true;
        retrying = false;
        holdPending = false;
        holdActive = false;
        comboActive = false;
        comboLimit = 0;
        lastActivity = host.clock;
        // The rest restores the behaviour of the saved phase. Mode 4 rebuilds its scripted layout.
        // 33 restarts the intro, and 35 and 36 repost their events. 37 and 31 replay the title
        // banner. 41 replays the penalty banner. 17 and 42 re-enter their rounds.
        if(mode == 4) {
            setSubState(subState);
        }
        if(phase == 33) {
            startIntro();
        }
        if(phase == 35) {
            host.postEvent(117, 0, null);
        }
		if (phase == 36) {
			host.postEvent(119, bonusKind[world][stage], null);
		}
        if(phase == 37 || phase == 31) {
            setResultText(0);
            phase = 31;
        }
        if(phase == 41) {
            setResultText(5);
        }
        if(phase == 17) {
            beginRound();
        }
        if(phase == 42) {
            resumeRound();
        }
    }

    /**
     * Hands out units in array order and advances the cursor; there is no bounds check, so the
     * caller must keep unitCursor below units.length.
     */
    public final Die takeNextUnit() {
        Die unit = units[unitCursor];
        unitCursor++;
        return unit;
    }

    /**
     * Applies one palette to the three frame sprites; kinds above 5 shift down by 2, so kinds 6
     * and 7 use palettes 4 and 5.
     */
    private void setSpriteFrames(int frame) {
        if (frame > 5)
            frame -= 2;
        getSprite(140).setPalette(0 + frame);
        getSprite(143).setPalette(0 + frame);
        getSprite(141).setPalette(0 + frame);
    }

    /**
     * Piece count for a stage. Modes 0 and 4 index unitBase by stage. Mode 1 stages start at 1, so
     * it uses stage - 1. Mode 3 and others clamp that index to 7: stage 12 gives index 11, which
     * is clamped to 7.
     */
    private int pieceCount(int Stage) {
        if (mode == 0 || mode == 4)
            return unitBase[world][Stage];
        if (mode == 1)
            return pieceTable[world][Stage - 1];
        int level = Stage - 1;

        if (level >= 8)
            level = 7;
        return pieceTable[world][level];
    }

    /**
     * Same lookup pattern as pieceCount, but for the number of colours; callers here pass the
     * stage.
     */
    private int unitCount(int World) {
        if (mode == 0 || mode == 4)
            return unitBaseAlt[world][World];
        if (mode == 1)
            return unitCountTable[world][World - 1];
        int level = World - 1;

        if (level >= 8)
            level = 7;
        return unitCountTable[world][level];
    }

    /**
     * Returns to phase 1 with a match sweep pending and restarts the timer and reel clocks from
     * now; stepResult uses it after the penalty banner refills the time.
     */
    public final void resume() {
        phase = 1;
        phaseStart = -2L;
        lastTick = now;
        dropStart = -1L;
        board.lastTime = now;
    }

    /**
     * Rebuilds the level for the current stage. Both reels reset and prepare their cells, then
     * units and matchSlots are reallocated at the stage's size and all focus specials are cleared.
     */
    public final void reset() {
        int size;

        setSpriteFrames(kind);
        board.reset();
        if (sideBoard != null)
            sideBoard.reset();
        firstFrame = true;
        bonusRewarded = false;
        busy = false;
        clearedCount = 0;
        bestCombo = 0;
        shaking = false;
        frozen = false;
        board.prepareCells();
        if (sideBoard != null)
            sideBoard.prepareCells();
        if (mode == 2)
            size = unitTotals[world];
        else
            size = pieceCount(stage);
        units = new Die[size];
        matchSlots = new Die[6][size * 2];
        comboSteps = 0;
        moveCount = 0;
        for (int i = 0; i < 4; i++) {
            focusUnits[i] = -1;
            focusTurn[i] = -1;
        }
        // In mode 2 the units are dealt in equal groups. With 12 units and groupCounts 3, indices
        // 0 to 3 go to group 0, 4 to 7 to group 1 and 8 to 11 to group 2. Each unit starts on a
        // random cell of its group, and busy stays set while they animate in.
        for (int i = 0; i < size; i++) {
            units[i] = new Die(this);
            if (mode == 2) {
                int ss = i / (size / groupCounts[world]);
                Cell startCell = board.pickRandomCell(ss);

                if (startCell != null) {
                    units[i].startMove(startCell, 0, ss);
                    units[i].setAction(3, -1);
                    busy = true;
                    startCell.enqueue(units[i]);
                }
            } else {
                units[i].facing = 2;
            }
        }
        // Mode 0 shows its first-time event once, saves the flag and waits in phase 37. Otherwise
        // the score-goal state is cleared, the bar is filled and the title banner starts.
        if (mode == 0) {
            if (!host.flagB) {
                phase = 37;
                host.postEvent(121, 0, null);
                host.flagB = true;
                host.saveRecord(GameCanvas.rollScreen.currentTitle());
            } else {
                retried = false;
                showBonus = false;
                perfect = false;
                timeLeft = 1000;
                phase = 31;
                setResultText(0);
            }
            needsRefresh = true;
        } else if (mode == 4) {
            enterResult();
        } else if (mode != 2) {
            layoutUnits();
            timeLeft = 1000;
            phaseStart = host.clock;
            phase = 2;
            needsRefresh = true;
            if (mode == 1 && !host.flagC) {
                phase = 42;
                host.flagC = true;
                host.saveRecord(GameCanvas.rollScreen.currentTitle());
                host.postEvent(130, 0, null);
            }
            if (mode == 3 && !host.flagD) {
                phase = 42;
                host.flagD = true;
                host.saveRecord(GameCanvas.rollScreen.currentTitle());
                host.postEvent(131, 0, null);
            }
        } else {
            boolean finished = false;

            while (!finished)
                finished = advance(true, false);
            phase = 18;
            board.setSide(-1);
            phaseStart = host.clock;
            playTime = 0L;
            needsRefresh = true;
        }
        redraw = true;
        holdPending = false;
        comboStart = -1L;
        holdActive = false;
        comboActive = false;
        comboLimit = 0;
        lastActivity = host.clock;
    }

    /**
     * Places every inactive unit through assignPositions and restarts the cascade multiplier;
     * reset and finishLevelPhase call it for a fresh board.
     */
    private void layoutUnits() {
        int[] total = new int[unitCount(stage)];

        for (int i = 0; i < total.length; i++) {
            total[i] = pieceCount(stage) / unitCount(stage);
            if (i > 0)
                total[i] += total[i - 1];
        }
        assignPositions(total);
        moveCount = 0;
    }

    /**
     * Key handler for phase 20: goes back to the drop phase with a match sweep pending and
     * restarts the timers.
     */
    private void finishLevel() {
        needsRefresh = true;
        phase = 2;
        phaseStart = -2L;
    }

    /**
     * Only event class 0, key presses, is acted on; all other classes are ignored.
     */
    public final void onAction(int evtClass, int evtId) {
		switch (evtClass) {
			case 0:
				onKey(evtId);
				break;
			default:
				break;
		}
    }

    private boolean isActivePhase() {
        return phase == 1 || phase == 2 || phase == 3 || phase == 4;
    }

    /**
     * Per-frame animation step run alongside update: the idle hint sweep, float-text expiry, the
     * cell sweep after time-out, then unit and cell ticks.
     */
    public final void tick() {
        // After 4 seconds without input, an active phase starts the idle sweep; in any other phase
        // the idle clock restarts, so the sweep never begins during banners.
        if (!holdActive && now - lastActivity > 4000L) {
            if (isActivePhase()) {
                holdActive = true;
                holdLevel = 0;
            } else {
                lastActivity = now;
                holdActive = false;
            }
        }
        // Score popups (kind 1) and bonus texts (kind 2) expire 1000 ms after they were added.
        for (int i = 0; i < eventCount; i++) {
            switch (eventKinds[i]) {
                case 1:
                case 2:
                    if (now - eventAlarm[i] > 1000L)
                        removeFloatText(i);
                    break;
                default:
                    break;
            }
        }

        int k;
        int sum;
        // Idle sweep along screen diagonals. Each frame it takes the smallest x+y above holdLevel
        // among active units and plays action 1 on the type-0 and type-101 units on that band.
        // With sums 40, 55, 55 and 70, the frames light 40, then both 55s, then 70. The frame
        // after that finds nothing, ends the sweep and restarts the idle clock.
        if (holdActive) {
            int globalMin = 10000;
            for (k = 0; k < units.length; k++) {
                if (units[k].facing != 2 && (sum = units[k].getScreenX() + units[k].getScreenY()) > holdLevel && sum < globalMin)
                    globalMin = sum;
            }
            holdLevel = globalMin;
            if (holdLevel == 10000) {
                holdActive = false;
                holdLevel = 0;
                lastActivity = now;
            } else {
                for (k = 0; k < units.length; k++) {
                    if (units[k].facing != 2 && (sum = units[k].getScreenX() + units[k].getScreenY()) == holdLevel
                            && (units[k].type == 0 || units[k].type == 101))
                        units[k].setAction(1, 0);
                }
            }
        }
        // Same diagonal sweep over usable, non-empty cells of both reels, marking each band with
        // markFrame(1); checkTimeout starts it when a mode-1 game ends.
        if (comboActive) {
            int globalMin = 10000;
            Cell[] tiles = board.cells;

            for (k = 0; k < tiles.length; k++) {
                if (tiles[k].kind != -1 && tiles[k].kind != -2 && board.canUse(tiles[k])
                        && (sum = tiles[k].getX(false) + tiles[k].getY(false)) > comboLimit && sum < globalMin)
                    globalMin = sum;
            }
            if (sideBoard != null) {
                tiles = sideBoard.cells;
                for (k = 0; k < tiles.length; k++) {
                    if (tiles[k].kind != -1 && tiles[k].kind != -2 && sideBoard.canUse(tiles[k])
                            && (sum = tiles[k].getX(false) + tiles[k].getY(false)) > comboLimit && sum < globalMin)
                        globalMin = sum;
                }
            }
            comboLimit = globalMin;
            if (comboLimit == 10000) {
                comboActive = false;
                comboLimit = 0;
            } else {
                tiles = board.cells;
                for (k = 0; k < tiles.length; k++) {
                    if (tiles[k].kind != -1 && tiles[k].kind != -2 && board.canUse(tiles[k])
                            && (sum = tiles[k].getX(false) + tiles[k].getY(false)) == comboLimit)
                        tiles[k].markFrame(1);
                }
                if (sideBoard != null) {
                    tiles = sideBoard.cells;
                    for (k = 0; k < tiles.length; k++) {
                        if (tiles[k].kind != -1 && tiles[k].kind != -2 && sideBoard.canUse(tiles[k])
                                && (sum = tiles[k].getX(false) + tiles[k].getY(false)) == comboLimit)
                            tiles[k].markFrame(1);
                    }
                }
            }
        }
        boolean movedAny = false;

        // Every unit animates; if any reports motion, or the bomb shake is running, busy stays set
        // and update skips its game logic for this frame.
        for (int i = 0; i < units.length; i++) {
            if (units[i].tick(false))
                movedAny = true;
        }
        // The type-4 special clears its cell's marks at frame 3 of its action 7.
        if (focusUnits[2] != -1) {
            int focus = focusUnits[2];
            if (units[focus].action == 7 && units[focus].actionFrame == 3)
                units[focus].cell.clearMarks();
        }
        if (shaking)
            stepShake();
        busy = movedAny || shaking;
        // When all motion stops, comboStart is cleared so checkTimeout starts charging time again.
        if (!busy && comboStart != -1L)
            comboStart = -1L;
        Cell[] cells = board.cells;

        for (k = 0; k < cells.length; k++)
            cells[k].tick();

        if (sideBoard != null) {
            cells = sideBoard.cells;
            for (k = 0; k < cells.length; k++)
                cells[k].tick();
        }
    }

    /**
     * Per-frame game logic. It restarts timers when asked, charges time, runs the transition and
     * banner phases, then, once nothing is animating, steps the turn cycle: drop, sweep, score and
     * refill.
     */
    public final void update() {
        now = host.clock;
        if (needsRefresh) {
            phaseStart = now;
            lastTick = now;
            dropStart = -1L;
            board.lastTime = now;
            needsRefresh = false;
        }
        // Mode 2 adds the frame's elapsed time to playTime except while waiting (18), shuffling
        // (19) or showing the solved banners (22, 23).
        if (mode == 2) {
            if (phase != 18 && phase != 19 && phase != 22 && phase != 23)
                playTime += now - lastTick;
            lastTick = now;
        }
        if (isTimedMode() && isActivePhase())
            checkTimeout();
        try {
        // Title transition: 28 waits one second, 30 runs four frames, 29 waits one second, 32 lays
        // out the board. Each returns, so nothing else runs meanwhile. Kind 3 at stage 1 loads
        // resource 18 on the way into 29.
        if(phase == 28) {
            if(now - phaseStart > 1000L) {
                frameStep = 0;
                phase = 30;
            }
            return;
        }

        if(phase == 30) {
            frameStep += 2;
            if(frameStep >= 8) {
                phase = 29;
                phaseStart = now;
                if(kind == 3 && stage == 1) {
                    host.loadResource(18, true);
                    return;
                }
            }
            return;
        }

        if(phase == 29) {
            if(now - phaseStart > 1000L) {
                frameStep = 0;
                phase = 32;
            }
            return;
        }

        if(phase == 31 || phase == 41) {
            stepResult();
            return;
        }

        if(phase == 32) {
            finishLevelPhase();
            return;
        }

        if(phase == 33)
            stepIntro();

        if(phase == 34)
            stepFade();

        // Settle delay for the active phases: a real phaseStart older than 500 ms (800 ms in
        // scripted stage 5) becomes -1, which lets phase 4 score. holdPending instead keeps it at
        // -2, so the next sweep runs without the delay.
        if(isActivePhase()) {
            int limit_time = 500;

            if(mode == 4 && subState == 5)
                limit_time = 800;
            if(holdPending) {
                phaseStart = -2L;
            } else if(phaseStart != -2L && now - phaseStart > limit_time) {
                phaseStart = -1L;
            }
        } else if(phase == 18) {
            if(now - phaseStart > 1000L) {
                if(!host.flagE && canPlay) {
                    host.flagE = true;
                    host.saveRecord(GameCanvas.rollScreen.currentTitle());
                    host.postEvent(125, 0, null);
                    phase = 17;
                } else if(world == 6 && !host.flagF && canPlay) {
                    host.flagF = true;
                    host.saveRecord(GameCanvas.rollScreen.currentTitle());
                    host.postEvent(126, 0, null);
                    phase = 17;
                } else {
                    phaseStart = -2L;
                    phase = 19;
                }
            }
        } else {
            // After one second of the solved pose, the mode-2 result banner starts and phase 23
            // plays it through stepResult.
            if(phase == 22) {
                if(now - phaseStart > 1000L) {
                    setResultText(6);
                    phase = 23;
                }
                return;
            }

            if(phase == 20 || phase == 23) {
                stepResult();
            }
        }
        if(phase == 24) {
            stepResult();
            return;
        }

        // Game logic waits here while any unit or the bomb shake is animating, so scoring never
        // sees units mid-slide.
        if(busy || frozen)
            return;
        // A bonus-kind special placed by assignPositions shows its event here, once the board has
        // settled.
        if(kindSoundPending) {
            kindSoundPending = false;
            phase = 36;
            host.postEvent(119, bonusKind[world][stage], null);
            return;
        }

        // In mode 4 the scripted stage may use up the frame before the normal phase logic runs.
        if(mode == 4 && !subDone && updateSubState())
            return;
        switch (phase) {
            case 1:
                // Phase 1 lets both reels run their update step.
                clearMarks();
                return;

            // Phase 2 drops one step per frame; when a pass moves nothing, the board has settled
            // and phase 4 takes over. Mode 4 may divert first, either to a finished scripted stage
            // or to the stage-5 demo, which repeats up to five settles.
            case 2:
                lastActivity = now;
                holdActive = false;
                if(advance(false, false)) {
                    if(mode == 4 && subDone) {
                        updateSubState();
                        return;
                    }

                    if(mode == 4 && subState == 5 && timedSub && subCount < 5) {
                        subCount++;
                        updateSubState();
                        return;
                    }
                    phase = 4;
                    if(holdPending) {
                        phaseStart = -2L;
                        return;
                    }
                }
                return;

            case 3:
                lastActivity = now;
                holdActive = false;
                advance(false, false);
                clearMarks();
                pendingAction = false;
                return;

            // Phase 4 decides the turn. Mode 2 checks for a solved board. The other modes check
            // their goals, then run whichever step phaseStart and pendingAction call for.
            case 4:
                lastActivity = now;
                holdActive = false;
                if(mode == 2) {
                    if(handleTimedFinish()) {
                        return;
                    }
                    phase = 1;
                    return;
                }

                if(mode == 0 && isGoalMet()) {
                    advanceLevel();
                    return;
                }
                if(mode == 1 && isStarsGoalMet()) {
                    advanceLevel();
                    return;
                }
                if(mode == 3 && isCountGoalMet()) {
                    advanceLevel();
                    return;
                }
                // Sweep step: prepare reports whether any run exists. If a cascade is running and
                // found nothing, or holdPending is set, the matches are scored at once, or, with
                // none found, the board is refilled. Both paths return to phase 2. Otherwise
                // phaseStart is stamped, so the settle delay runs before scoring.
                if(phaseStart == -2L) {
                    boolean check_match = prepare(true);
                    if(retrying && !check_match || holdPending) {
                        if(check_match) {
                            retrying = scoreTurn();
                            if(!retrying)
                                holdPending = false;
                        } else if(mode == 0 && retried) {
                            fillEmpty();
                            holdPending = false;
                        } else {
                            balanceSlots();
                            holdPending = false;
                        }
                        phase = 2;
                        return;
                    }
                    phaseStart = now;
                    holdPending = false;
                    phase = 2;
                    return;
                }

                // A rotation during phase 4 cancels the pending score and goes back to phase 1
                // with a sweep pending.
                if(pendingAction) {
                    if(dropStart != -1L)
                        dropStart = -1L;
                    phase = 1;
                    lastActivity = now;
                    phaseStart = -2L;
                    pendingAction = false;
                    return;
                }

                // Scoring after the settle delay. If something was cleared, the cascade continues
                // and holdPending makes the next sweep skip the delay. Mode 4 instead routes to
                // banner 10 (stage 4 with fewer than 4 cleared) or marks the stage done.
                if(phaseStart == -1L) {
                    phaseStart = -2L;
                    retrying = scoreTurn();
                    if(retrying) {
                        if(mode == 4) {
                            if(subState == 4 && clearedCount < 4)
                                setSubState(10);
                            else
                                subDone = true;
                        } else {
                            holdPending = true;
                        }
                        phase = 2;
                        return;
                    }
                    // In mode 4, a turn that cleared nothing in stages 1, 2 or 4 shows banner 10,
                    // after which the stage replays.
                    if(mode == 4) {
                        if(subState != 1 && subState != 4 && subState != 2)
                            break;
                        setSubState(10);
                        break;
                    }
                    holdPending = false;
                    if(dropStart != -1L)
                        dropStart = -1L;
                    phase = 1;
                }
                return;

            // Mode-2 shuffle: each frame swaps the palettes of two random units among the first
            // unitTotals[world]; drawing the same index twice leaves the board unchanged.
            case 19:
                lastActivity = now;
                clearMarks();
                swapUnits();
                return;

            default:
                return;
        }
        return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Runs update(true) on each reel that exists; phase 1 and phase 19 call it every frame.
     */
    private void clearMarks() {
        if (board != null)
            board.update(true);
        if (sideBoard != null)
            sideBoard.update(true);
    }

    private void swapUnits() {
        int count = unitTotals[world];
        int left = GameCanvas.randomBelow(count);
        int right = GameCanvas.randomBelow(count);
        int tmp = units[left].palette;

        units[left].palette = units[right].palette;
        units[right].palette = tmp;
    }

    /**
     * Applies a reel move to the units. Each unit's column is shifted by mi and wrapped once by
     * phaseCount: with phaseCount 8, column 6 and mi 3 give 9, then 1. One subtraction is enough
     * only while column + mi stays below twice phaseCount.
     */
    public final void moveUnit(int slot, int mi, int move_way, int line) {
        int ii, mj;

        // A non-zero move_way only previews: units that would land in column 2 on the chosen line
        // are highlighted and all others in that column are cleared.
        if(move_way != 0) {
            for(ii = 0; ii < units.length; ii++) {
                mj = units[ii].cell.column;
                int main_slot = units[ii].cell.kind;

                mj += mi;
                if(mj >= board.phaseCount)
                    mj -= board.phaseCount;
                if(mj == 2) {
                    if(line == 2 && main_slot == 2 || line == 1 && main_slot == 1)
                        units[ii].highlighted = true;
                    else
                        units[ii].highlighted = false;
                }
            }

            return;
        }

        // The real move only happens if a kind-4 cell's unit would reach column 1, or any unit
        // sits on a kind-5 cell. The first such unit bounces and goalLocked holds advance back for
        // one settle.
        boolean path_goal = false;
        for(ii = 0; ii < units.length; ii++) {
            mj = units[ii].cell.column;
            int main_slot = units[ii].cell.kind;

            if (main_slot == 4) {
                mj += mi;
                if(mj >= board.phaseCount)
                    mj -= board.phaseCount;
                if(mj == 1) {
                    path_goal = true;
                    units[ii].bounced = true;
                    goalLocked = true;
                    break;
                }
            } else if (main_slot == 5) {
                path_goal = true;
                units[ii].bounced = true;
                goalLocked = true;
                break;
            }
        }
        // Units landing in column 1 slide with the move when they are on the given line and
        // against it when they are on the other line.
        if(path_goal) {
            for(ii = 0; ii < units.length; ii++) {
                mj = units[ii].cell.column;
                int main_slot = units[ii].cell.kind;

                mj += mi;
                if(mj >= board.phaseCount)
                    mj -= board.phaseCount;
                if(mj == 1) {
                    if(line == 2 && main_slot == 2 || line == 1 && main_slot == 1)
                        units[ii].cell.slideWith(slot, mi, move_way);
                    if(line == 2 && main_slot == 1 || line == 1 && main_slot == 2)
                        units[ii].cell.slideAgainst(slot, mi, move_way);
                }
            }
        }
    }

    // Sorts units by height and steps them toward their target cells;
    // returns true when none of them moved.
    public final boolean advance(boolean honor_root, boolean wantLinks) {
        // Three passes. First, the unit indices are bubble-sorted so higher-Y cells come first; an
        // inactive unit is never swapped, so it splits the ordering. Second, each active, idle
        // unit looks for a target. Third, the targets are committed.
        boolean no_bus = true;
        int main_slot[] = new int[units.length];
        int main_pos;
        int slot;

        for(main_pos = 0; main_pos < units.length; main_pos++)
            main_slot[main_pos] = main_pos;

        for(main_pos = 0; main_pos < main_slot.length - 1; main_pos++) {
            for(int last_pass = 0; last_pass < main_slot.length - 1 - main_pos; last_pass++)
                if(units[main_slot[last_pass]].facing != 2 && units[main_slot[last_pass + 1]].facing != 2 &&
                units[main_slot[last_pass]].cell.getY(true) < units[main_slot[last_pass + 1]].cell.getY(true)) {
                    slot = main_slot[last_pass];
                    main_slot[last_pass] = main_slot[last_pass + 1];
                    main_slot[last_pass + 1] = slot;
                }
        }

        for(main_pos = 0; main_pos < units.length; main_pos++) {
            slot = main_slot[main_pos];

            // A unit's first pass is skipped while goalLocked holds, so freshly placed units stay
            // put until the bounced move has settled.
            if(units[slot].firstFrame) {
                if(goalLocked)
                    continue;
                units[slot].firstFrame = false;
            }
            Die unit = units[slot];
            // moveState 0 is idle, 2 has a target waiting to be committed, and 1 is sliding. In
            // link-preview mode only the target's link state decides whether the target marker
            // shows.
            if(unit.facing != 2 && unit.moveState == 0) {
                if((unit.target = unit.cell.findTarget()) != null) {
                    if(wantLinks) {
                        if(unit.target.linkState == 2)
                            unit.showTarget = true;
                        else if(unit.target.linkState == 3)
                            unit.showTarget = false;

                        unit.moveState = 2;
                    } else {
                        unit.showTarget = false;
                        unit.moveState = 2;
                    }
                } else {
                    unit.showTarget = false;
                    if(wantLinks)
                        unit.moveState = 0;
                }
            }

            // Sliding units step through unit.advance; a zero result re-runs the same index in
            // this pass, so a unit that finished its slide can immediately look for its next
            // target. A type-2 unit is flagged to move on.
            if(!wantLinks && unit.moveState == 1) {
                if(unit.advance(honor_root) != 0) {
                    no_bus = false;
                } else {
                    if(unit.type == 2) {
                        unit.wantsMove = true;
                    }
                    // retry the same unit
                    main_pos--;
                }
            }
        }

        // Commit pass: each unit with a target leaves its cell's queue, joins the target's queue
        // and starts sliding; any such move runs a sweep without scoring (prepare(false)) outside
        // mode 2.
        if(!wantLinks) {
            boolean hard = false;

            for(main_pos = 0; main_pos < units.length; main_pos++) {
                slot = main_slot[main_pos];
                Die unit = units[slot];

                if(unit.moveState == 2) {
                    unit.cell.remove(unit);
                    unit.target.enqueue(unit);
                    unit.slideTo(unit.target);
                    no_bus = false;
                    unit.moveState = 1;
                    hard = true;
                } else if(unit.moveState == 0 && unit.bounced) {
                    unit.bounced = false;
                }
            }

            if(hard && mode != 2) {
                prepare(false);
            }
            // When nothing moved but goalLocked was set, the lock is released and the pass still
            // reports motion, so the caller runs one more pass for the held units.
            if(no_bus && goalLocked) {
                goalLocked = false;
                no_bus = false;
            }
        } else {
            // Link preview only: units with a pending target go back to idle and link states 2 and
            // 3 become -1 and 0, so the preview changes no queues.
            for (int i = 0; i < units.length; i++) {
                slot = main_slot[i];
                Die unit = units[slot];

                if(unit.facing != 2 && unit.moveState == 2) {
                    if(unit.target != null) {
                        if(unit.target.linkState == 2)
                            unit.target.linkState = -1;
                        else if(unit.target.linkState == 3)
                            unit.target.linkState = 0;
                    }

                    unit.cell.linkState = 0;
                    unit.moveState = 0;
                }
            }
        }

        return no_bus;
    }

    // Match sweep: collects runs of three or more and plays a sound for
    // larger runs.
    private boolean prepare(boolean line) {
        // maxMatch keeps the largest group of the previous sweep before the counts are cleared; a
        // group larger than that earns a sound. moveCount restarts only outside a cascade, so it
        // keeps counting groups across the cascade as the score multiplier.
        boolean chained = false;

        soundPending = false;
        if(!retrying)
            moveCount = 0;
        comboSteps = 0;
        maxMatch = 0;
        for (int i = 0; i < 6; i++) {
            if(matchCounts[i] > maxMatch)
                maxMatch = matchCounts[i];

            matchCounts[i] = 0;
        }

        // countRun uses the visited and marked flags, so both are cleared before any run is
        // counted.
        int i;
        for (i = 0; i < units.length; i++)
            units[i].visited = false;

        for (i = 0; i < board.cells.length; i++)
            board.cells[i].marked = false;

        for (i = 0; i < units.length; i++) {
            if(units[i].facing != 2) {
                // During a scoring sweep, a waiting type-4 special whose cell can fill counts its
                // stage down by one, plays action 7 and starts comboStart, so the timer pauses
                // during the animation.
                if(line && units[i].type == 4 && units[i].wantsMove && units[i].action != 7 && units[i].cell.canFill()) {
                    units[i].stage--;
                    units[i].setAction(7, -1);
                    if(comboStart == -1L)
                        comboStart = now;
                }
                if(units[i].type == 1 && units[i].facing == 1) {
                    units[i].facing = 3;
                }
            }
        }
        int focus;
        // The type-8 special forms its own group whenever countRunAt finds anything. It then
        // enters the matched pose, or leaves it again when the run is gone.
        if((focus = focusUnits[3]) != -1 && units[focus].wantsMove) {
            int result;
            if((result = units[focus].cell.countRunAt()) > 0) {
                addToMatch(units[focus]);
                comboSteps++;
                moveCount++;
                chained = true;
                if(soundPending) {
                    if(result == 0)
                        GameCanvas.playSound(206);
                    else if(result == 1)
                        GameCanvas.playSound(207);
                    else if(result >= 2)
                        GameCanvas.playSound(208);
                }
                if(units[focus].facing != 1) {
                    units[focus].setAction(5, 0);
                    units[focus].facing = 1;
                }
            } else if(units[focus].facing == 1) {
                units[focus].setAction(6, 0);
                units[focus].facing = 0;
            }
        }

        soundPending = false;
        // Each unvisited active unit of type 0 or 2 whose run reaches 3 opens a new colour group.
        // run_class is the size countRun left in matchCounts, and sizes 3, 4 and 5+ pick the three
        // match sounds. A sound plays only if a unit newly entered the pose or the run beats the
        // previous sweep's largest.
        for(i = 0; i < units.length; i++) {
            if(!units[i].visited && units[i].facing != 2 && (units[i].type == 0 || units[i].type == 2) &&
             units[i].cell.countRun(units[i].palette, true) >= 3) {
                moveCount++;
                int run_class = matchCounts[comboSteps];
                matchKinds[comboSteps] = 0;
                comboSteps++;
                chained = true;
                if(soundPending || run_class > maxMatch) {
                    if(run_class == 3)
                        GameCanvas.playSound(206);
                    else if(run_class == 4)
                        GameCanvas.playSound(207);
                    else if(run_class >= 5)
                        GameCanvas.playSound(208);
                }
            }
        }

        // A type-1 special left in state 3 by the earlier pass, meaning no group took it, returns
        // to its normal pose.
        if((focus = focusUnits[0]) != -1 && units[focus].facing == 3) {
            units[focus].facing = 0;
            units[focus].setAction(6, 0);
        }
        return chained;
    }

    // Marks the unvisited active units of one slot as matched.
    public final void selectByKind(int slot) {
        // The unvisited check keeps a unit from joining two groups in one sweep, and only units
        // not already in the matched pose raise soundPending.
        for(int i = 0; i < units.length; i++) {
            if(!units[i].visited && units[i].type == 0
             && units[i].palette == slot && units[i].facing != 2) {
                addToMatch(units[i]);
                if(units[i].facing != 1) {
                    soundPending = true;
                    units[i].setAction(5, 0);
                    units[i].facing = 1;
                }
                units[i].visited = true;
            }
        }
    }

    /**
     * Adds a unit to the current group unless it is already there; each group holds at most twice
     * the unit count.
     */
    public final void addToMatch(Die u) {
        for(int i = 0; i < matchCounts[comboSteps]; i++)
            if(matchSlots[comboSteps][i] == u)
                return;

        matchSlots[comboSteps][matchCounts[comboSteps]] = u;
        matchCounts[comboSteps]++;
    }

    /**
     * True only while no special of any kind is live, so assignPositions offers a new special only
     * when none is on the board.
     */
    private boolean allIdle() {
        boolean idle = true;

        for(int i = 0; i < 4; i++)
            if(focusUnits[i] != -1) {
                idle = false;
                break;
            }

        return idle;
    }

    /**
     * Cooldown check for special kind slot: true once at least the mode's threshold of units has
     * been cleared since that special last left. Mode 3 past stage 8 grows by 3 per stage; for
     * example stage 11 gives level 10 and adds 3*3 = 9 to the index-7 limit. Modes 2 and 4 return
     * false.
     */
    private boolean canUse(int slot) {
        if(mode == 0) {
            if(clearTable[world][stage][slot] == -1)
                return false;
            if(focusTurn[slot] != -1 && clearedCount - focusTurn[slot] < clearTable[world][stage][slot])
                return false;
        } else if(mode == 1) {
            if(focusTurn[slot] != -1 && clearedCount - focusTurn[slot] < unlockCounts[world][stage - 1][slot])
                return false;
        } else if(mode == 3) {
            int level = stage - 1;
            int limit;

            if(level < 8)
                limit = unlockCounts[world][level][slot];
            else
                limit = unlockCounts[world][7][slot] + 3 * (level - 8 + 1);
            if(focusTurn[slot] != -1 && clearedCount - focusTurn[slot] < limit)
                return false;
        } else {
            return false;
        }

        return true;
    }

    /**
     * Places every inactive unit on a free cell, choosing each one's colour and whether it becomes
     * a special.
     */
    private void assignPositions(int[] start_slots) {
        boolean forced = false;
        int run_count = 0;
        int allow_flags;
        int candidates[];
        int bus_flags;
        int unit_cursor;

        // More empty cells allow more distinct colours per refill: 1 (2 when there are at most two
        // colours), 2 for 4 to 6 empties and 3 for 7 or more, capped by the colour count. For
        // example, 8 empties with 5 colours gives 3 distinct candidates.
        for(unit_cursor = 0; unit_cursor < units.length; unit_cursor++) {
            if(units[unit_cursor].facing == 2)
                run_count++;
        }
        bus_flags = unitCount(stage);
        if(bus_flags <= 2)
            allow_flags = 2;
        else
            allow_flags = 1;
        if(run_count >= 4 && run_count <= 6)
            allow_flags = 2;
        else if(run_count >= 7)
            allow_flags = 3;
        // No more distinct candidates than slots, so the distinct draw below always ends.
        candidates = new int[allow_flags < bus_flags ? allow_flags : bus_flags];

        for (int i = 0; i < candidates.length; i++) {
            boolean taken;

            do {
                taken = false;
                candidates[i] = GameCanvas.randomBelow(bus_flags);
                for(int job = 0; job < i; job++)
                    if(candidates[i] == candidates[job]) {
                        taken = true;
                        break;
                    }

            } while(taken);
        }

        for(unit_cursor = 0; unit_cursor < units.length; unit_cursor++) {
            if(units[unit_cursor].facing != 2)
                continue;
            int attempt = 0;
            boolean new_cell = false;
            Cell new_cell_ref;
            int start_slot;
            int line_id;

            // Each unit gets up to nine tries to avoid forming an immediate run of three. From the
            // tenth try, new_cell is set: any colour may be drawn and tryPlace accepts the run, so
            // the loop ends.
            do {
                if(++attempt >= 10)
                    new_cell = true;
                new_cell_ref = board.findFreeCell();

                start_slot = 0;
                line_id = 0;
                int modes;
                // Mode 0 reads the allowed special kinds as a bitmask from matchFlags by tier;
                // other modes allow all four bits. A special is offered only while none is live
                // and none was placed earlier in this call, and only for kinds past their
                // cooldown.
                if(mode == 0)
                    modes = matchFlags[world][unitTier()];
                else
                    modes = 15;
                int pool[] = new int[4];
                int mode_count = 0;
                if(modes != 0 && !forced && allIdle()) {
                    if((modes & 1) != 0 && canUse(0)) {
                        pool[0] = 1;
                        mode_count++;
                    }
                    if((modes & 2) != 0 && canUse(1)) {
                        pool[mode_count] = 2;
                        mode_count++;
                    }
                    if((modes & 4) != 0 && canUse(2)) {
                        pool[mode_count] = 4;
                        mode_count++;
                    }
                    if((modes & 8) != 0 && canUse(3)) {
                        pool[mode_count] = 8;
                        mode_count++;
                    }
                }
                if(mode_count != 0 && GameCanvas.randomBelow(100) < 100) {
                    int chosen = pool[GameCanvas.randomBelow(mode_count)];

                    // Special 1 uses palette -1 and special 8 uses -2, so colour runs do not
                    // include them; specials 2 and 4 take a real colour like a normal piece.
                    if(chosen == 1) {
                        line_id = -1;
                        start_slot = 1;
                    } else if(chosen == 2) {
                        if(new_cell)
                            line_id = GameCanvas.randomBelow(bus_flags);
                        else
                            line_id = candidates[GameCanvas.randomBelow(candidates.length)];
                        start_slot = 2;
                    } else if(chosen == 8) {
                        line_id = -2;
                        start_slot = 8;
                    } else if(chosen == 4) {
                        if(new_cell)
                            line_id = GameCanvas.randomBelow(bus_flags);
                        else
                            line_id = candidates[GameCanvas.randomBelow(candidates.length)];
                        start_slot = 4;
                    }
                } else {
                    if(new_cell)
                        line_id = GameCanvas.randomBelow(bus_flags);
                    else
                        line_id = candidates[GameCanvas.randomBelow(candidates.length)];
                    start_slot = 0;
                }
            } while(!tryPlace(new_cell_ref, units[unit_cursor], line_id, start_slot, new_cell));
            // A placed special is recorded in focusUnits. If it matches the mode-0 bonus kind
            // (start_slot == 1 << bonusKind, so bonus kind 2 means start_slot 4), the bonus event
            // is queued once per reset.
            if(start_slot != 0) {
                forced = true;
                if(mode == 0 && bonusKind[world][stage] > -1 && !bonusRewarded &&
                   start_slot == 1 << bonusKind[world][stage]) {
                    bonusRewarded = true;
                    kindSoundPending = true;
                }
                if(start_slot == 2) {
                    focusUnits[1] = unit_cursor;
                    units[unit_cursor].wantsMove = false;
                } else if(start_slot == 4) {
                    focusUnits[2] = unit_cursor;
                    // The type-4 special starts with a countdown of 3 that prepare decreases on
                    // each scoring sweep.
                    units[unit_cursor].stage = 3;
                    units[unit_cursor].wantsMove = false;
                } else if(start_slot == 1) {
                    focusUnits[0] = unit_cursor;
                } else if(start_slot == 8) {
                    focusUnits[3] = unit_cursor;
                    units[unit_cursor].wantsMove = false;
                }
            }
        }
    }

    /**
     * Puts a unit on a cell with the given colour and type. Unless allow_link is set, it backs out
     * and returns false when the placement would complete a run of three.
     */
    private boolean tryPlace(Cell place_tile, Die place_unit, int new_slot, int new_status, boolean allow_link) {
        int line;

        // countRun depends on clean visited and marked flags, so they are cleared before the trial
        // placement.
        for(line = 0; line < units.length; line++)
            units[line].visited = false;

        for(line = 0; line < board.cells.length; line++)
            board.cells[line].marked = false;

        place_unit.palette = new_slot;
        place_unit.type = new_status;
        place_tile.enqueue(place_unit);
        line = place_tile.countRun(new_slot, false);
        if(!allow_link && line >= 3) {
            place_tile.remove(place_unit);
            return false;
        }
        // On success the unit becomes active, plays its arrival action, and busy holds update's
        // logic until the arrival finishes.
        place_unit.cell = place_tile;
        place_unit.facing = 0;
        place_unit.wantsMove = false;
        place_unit.setAction(3, -1);
        busy = true;
        return true;
    }

    /**
     * Scores every group of the current sweep, removes the units with staggered animations,
     * applies turn bonuses, cooldowns and time bonus, and returns true if anything was cleared.
     */
    private boolean scoreTurn() {
        boolean chained = false;
        int bonus_name = 0;
        int opt_y = 0;
        int cleared_count = 0;
        int last_kind = -1;
        int total_count = 0;
        int step, j, dir, per_kind;

        for(step = 0; step < comboSteps; step++)
            total_count += matchCounts[step];

        for(step = 0; step < comboSteps; step++) {
            per_kind = matchCounts[step];
            cleared_count += matchCounts[step];
            // Colour runs earn 10 * n * GameCanvas.sumUpTo(n) points and the other group kinds 50
            // per unit; modes 1 and 3 also multiply by the stage number.
            if(matchKinds[step] == 0) {
                if(mode != 1 && mode != 3)
                    bonus_name = 10 * matchCounts[step] * GameCanvas.sumUpTo(matchCounts[step]);
                else
                    bonus_name = 10 * stage * matchCounts[step] * GameCanvas.sumUpTo(matchCounts[step]);
            } else if(matchKinds[step] == 2) {
                if(mode != 1 && mode != 3)
                    bonus_name = 50 * matchCounts[step];
                else
                    bonus_name = 50 * stage * matchCounts[step];
            } else if(matchKinds[step] == 1) {
                if(mode != 1 && mode != 3)
                    bonus_name = 50 * matchCounts[step];
                else
                    bonus_name = 50 * stage * matchCounts[step];
            }
            // For smaller turns each group is sorted by screen x, so the removal delays below run
            // left to right.
            if(total_count < 9) {
                for(j = 0; j < per_kind; j++) {
                    for(int last_y = 0; last_y < per_kind - 1 - j; last_y++)
                        if(matchSlots[step][last_y].getScreenX() > matchSlots[step][last_y + 1].getScreenX()) {
                            Die temp_unit = matchSlots[step][last_y];

                            matchSlots[step][last_y] = matchSlots[step][last_y + 1];
                            matchSlots[step][last_y + 1] = temp_unit;
                        }
                }
            }
            // In modes 0, 1 and 3 the points appear at the center of the group's bounding box,
            // tagged with its colour for the font style, and are multiplied by the cascade count.
            // For example, 50 points as the second group of a cascade shows "50x2" and adds 100.
            if(isTimedMode() || mode == 3) {
                int min_x = 1000;
                int max_x = -1000;
                int min_y = 1000;
                int max_y = -1000;
                int slot_tag = -1;

                for(dir = 0; dir < matchCounts[step]; dir++) {
                    int tile_xbase = matchSlots[step][dir].getScreenX();
                    int tile_ybase = matchSlots[step][dir].getScreenY();

                    if(matchSlots[step][dir].palette != -1 && matchSlots[step][dir].palette != -2)
                        slot_tag = matchSlots[step][dir].palette;
                    if(tile_xbase < min_x)
                        min_x = tile_xbase;
                    if(tile_xbase > max_x)
                        max_x = tile_xbase;
                    if(tile_ybase < min_y)
                        min_y = tile_ybase;
                    if(tile_ybase > max_y)
                        max_y = tile_ybase;
                }

                if(moveCount == 1)
                    addFloatText(1, min_x + (max_x - min_x >> 1), min_y + (max_y - min_y >> 1), slot_tag,
                    (new StringBuffer()).append("").append(bonus_name).toString());
                else
                    addFloatText(1, min_x + (max_x - min_x >> 1), min_y + (max_y - min_y >> 1), slot_tag,
                    (new StringBuffer()).append("").append(bonus_name).append("x").append(moveCount).toString());
                score += bonus_name * moveCount;
                opt_y += bonus_name * moveCount;
            }
            // Specials record their kind for the cooldown. The type-2 bomb starts the shake at its
            // own position and stays on the board; stepShake removes it later.
            for(dir = 0; dir < per_kind; dir++) {
                if(matchSlots[step][dir].type != 0) {
                    switch(matchSlots[step][dir].type) {
                        case 1:
                            last_kind = 0;
                            break;

                        case 2:
                            last_kind = 1;
                            startShake(units[focusUnits[1]].getScreenX(), units[focusUnits[1]].getScreenY());
                            GameCanvas.playSound(210);
                            break;

                        case 4:
                            last_kind = 2;
                            break;

                        case 8:
                            last_kind = 3;
                            break;

                        default:
                            break;
                    }
                }
                // Larger turns use bigger removal animations with tighter staggering. At 9 or
                // more, units pair up: dir 0 and 1 get -1, dir 2 and 3 get -3.
                if(matchSlots[step][dir].type != 2) {
                    matchSlots[step][dir].facing = 2;
                    if(total_count <= 3)
                        matchSlots[step][dir].setAction(4, -1 - dir);
                    else if(total_count >= 4 && total_count <= 5)
                        matchSlots[step][dir].setAction(9, -1 - dir * 2);
                    else if(total_count >= 6 && total_count <= 8)
                        matchSlots[step][dir].setAction(10, -1 - dir * 2);
                    else if(total_count >= 9)
                        matchSlots[step][dir].setAction(11, -1 - dir / 2 * 2);
                    matchSlots[step][dir].cell.remove(matchSlots[step][dir]);
                }
                chained = true;
                busy = true;
            }
            GameCanvas.playSound(209);
        }
        // One end-of-turn bonus at most, outside mode 4: 3 or more groups give +2000. Otherwise,
        // clearing every piece gives +1500 when it is at least 9 or +500 when fewer, and a single
        // group of 6 or more gives +1000. comboStart pauses the timer during the animation.
        if(cleared_count > 0 && mode != 4) {
            if(comboSteps >= 3) {
                addFloatText(2, centerX, centerY, 0, (new StringBuffer()).append(getText(107)).append(" +").append(2000).toString());
                score += 2000;
            }
            else if(cleared_count == pieceCount(stage)) {
                if(cleared_count >= 9) {
                    addFloatText(2, centerX, centerY, 0, (new StringBuffer()).append(getText(108)).append(" +").append(1500).toString());
                    score += 1500;
                } else {
                    addFloatText(2, centerX, centerY, 0, (new StringBuffer()).append(getText(108)).append(" +").append(500).toString());
                    score += 500;
                }
            } else if(comboSteps == 1 && cleared_count >= 6) {
                addFloatText(2, centerX, centerY, 0, (new StringBuffer()).append(getText(106)).append(" +").append(1000).toString());
                score += 1000;
            }
            if(comboStart == -1L)
                comboStart = now;
        }
        clearedCount += cleared_count;
        // Only the last special cleared this turn enters cooldown; the bomb's cooldown is set by
        // stepShake.
        if(last_kind != -1 && last_kind != 1) {
            focusUnits[last_kind] = -1;
            focusTurn[last_kind] = clearedCount;
        }
        // Timed modes add 40 per cleared unit, capped at a full bar. For example, with timeLeft
        // 950 and 3 cleared, 120 is cut to 50.
        if(isTimedMode() && cleared_count > 0) {
            barDirty = true;
            timeBonus = 4 * cleared_count * 10;
            if(timeLeft + timeBonus > 1000) {
                timeBonus = 1000 - timeLeft;
            }
            timeBonusStep = 0;
            bonusStamp = now;
            timeLeft += timeBonus;
        }
        // Mode 3 keeps its best single-turn score both on screen and in the host's per-world
        // record.
        if(mode == 3 && opt_y > 0) {
            if(bestCombo < opt_y)
                bestCombo = opt_y;
            if(host.levelMoves[world] < opt_y) {
                host.levelMoves[world] = opt_y;
            }
        }
        return chained;
    }

    /**
     * Tier for the mode-0 special mask: the stage clamped to 0 to 2, and 0 in mode 2.
     */
    public final int unitTier() {
        if(mode == 2)
            return 0;
        if(stage <= 2)
            return stage;
        else
            return 2;
    }

    /**
     * Normal refill: ends the cascade, restarts the multiplier and places every inactive unit
     * through assignPositions.
     */
    private void balanceSlots() {
        int perU[];

        retrying = false;
        moveCount = 0;
        perU = new int[unitCount(stage)];

        int n;
        int num;
        for (n = 0; n < perU.length; n++)
            perU[n] = 1;

        num = 1;
        for (n = 0; n < units.length; n++) {
            if(units[n].facing != 2 && units[n].palette >= 0) {
                perU[units[n].palette]++;
                if(perU[units[n].palette] > num)
                    num = perU[units[n].palette];
            }
        }

        for (n = 0; n < perU.length; n++) {
            perU[n] = num - perU[n] + 1;
            if(n > 0)
                perU[n] += perU[n - 1];
        }

        assignPositions(perU);
    }

    /**
     * Refill used after the mode-0 score goal. It adds no new colours and only tops up colours
     * that have one or two pieces, up to three, so that everything left can still be cleared. For
     * example, counts {2, 0, 1} need (3-2) + (3-1) = 3 pieces.
     */
    private void fillEmpty() {
        retrying = false;
        moveCount = 0;
        int perU[] = new int[unitCount(stage)];
        int i;
        int candidte;
        int empty;

        for (i = 0; i < perU.length; i++)
            perU[i] = 0;
        empty = 0;
        for (i = 0; i < units.length; i++)
            if(units[i].facing != 2) {
                if(units[i].palette >= 0) {
                    perU[units[i].palette]++;
                }
            } else {
                empty++;
            }

        candidte = 0;
        for (i = 0; i < perU.length; i++)
            if(perU[i] != 0 && perU[i] < 3) {
                candidte += 3 - perU[i];
            }

        // While a type-4 special is live, only the first colour other than its own is checked; if
        // that colour is empty, it is seeded with two pieces needed.
        if(focusUnits[2] != -1) {
            int stack_slot = units[focusUnits[2]].palette;

            for (i = 0; i < perU.length; i++)
                if(i != stack_slot) {
                    if(perU[i] == 0) {
                        perU[i] = 2;
                        candidte++;
                    }
                    break;
                }

        }
        // If nothing needs topping up but a type-1 or type-8 special is live, a random colour
        // among all but the last gets pieces needed, so the special still has partners.
        if(candidte == 0) {
            if(focusUnits[0] != -1) {
                perU[GameCanvas.randomBelow(perU.length - 1)] = 1;
                candidte = 2;
            }
            if(focusUnits[3] != -1) {
                perU[GameCanvas.randomBelow(perU.length - 1)] = 2;
                candidte = 2;
            }
        }
        // An empty board with nothing to place sets perfect, the second condition isGoalMet needs
        // to finish the stage.
        if(candidte == 0 && empty == pieceCount(stage)) {
            perfect = true;
            return;
        }
        // Each inactive unit takes the first colour still below three. After nine failed tries the
        // tenth placement is forced. Once nothing is needed, the remaining inactive units get
        // action -1.
        for (i = 0; i < units.length; i++) {
            if(candidte <= 0) {
                for(int j = i; j < units.length; j++)
                    if(units[j].facing == 2)
                        units[j].action = -1;
                return;
            }

            if(units[i].facing == 2) {
                int attempt = 0;
                boolean couldUse = false;

                while(!couldUse) {
                    if(++attempt >= 10)
                        couldUse = true;
                    Cell coming_cell = board.findFreeCell();
                    int canUsePos = 0;

                    for(int j = 0; j < perU.length; j++)
                        if(perU[j] != 0 && perU[j] < 3) {
                            canUsePos = j;
                            break;
                        }
                    if(tryPlace(coming_cell, units[i], canUsePos, 0, couldUse)) {
                        candidte--;
                        perU[canUsePos]++;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Reuses the first free slot below eventCount, otherwise appends. Kind 1 keeps the colour tag
     * for its font style, and both kinds record now for expiry and rise.
     */
    private static void addFloatText(int kind, int x, int y, int stage, String text) {
        int id = 0;
        boolean got_free = false;
        for(int id3 = 0; id3 < eventCount; id3++)
            if(eventKinds[id3] == 0) {
                id = id3;
                got_free = true;
                break;
            }

        if(!got_free) {
            id = eventCount;
            eventCount++;
        }
        eventKinds[id] = kind;
        eventX[id] = x;
        eventY[id] = y;
        switch(kind) {
            case 1:
                eventText[id] = text;
                eventIndex[id] = stage;
                eventAlarm[id] = now;
                return;

            case 2:
                eventText[id] = text;
                eventIndex[id] = 0;
                eventAlarm[id] = now;
                break;

            default:
                break;
        }
    }

    /**
     * Frees a slot; when it was the highest one in use, eventCount shrinks to just past the
     * highest slot still in use. For example, kinds {1, 0, 2} losing slot 2 leave eventCount 1.
     */
    private static void removeFloatText(int id) {
        eventKinds[id] = 0;
        if(id >= eventCount - 1) {
            boolean scan_done = false;

            for(int id2 = eventCount - 1; id2 >= 0; id2--)
                if(eventKinds[id2] != 0) {
                    eventCount = id2 + 1;
                    scan_done = true;
                    break;
                }

            if(!scan_done)
                eventCount = 0;
        }
    }

    // Draw floating text / score popups.
    private void drawFloatTexts(Graphics g) {
        for(int h = 0; h < eventCount; h++) {
            switch(eventKinds[h]) {
                case 1: {
                    int dx = eventX[h];
                    // eventAlarm - now is negative, so the text rises 20 pixels per second for
                    // popups and 40 for bonus texts; at 500 ms a popup is 10 pixels above where it
                    // started.
                    int dy = eventY[h] + 20 * (int)(eventAlarm[h] - now) / 1000;
                    TextFont scoreFont = host.getFont(189);
                    scoreFont.setStyle(1 + eventIndex[h]);
                    scoreFont.drawString(g, eventText[h], dx, dy, 3);
                    break;
                }

                case 2: {
                    int dx = eventX[h];
                    int dy = eventY[h] + 40 * (int)(eventAlarm[h] - now) / 1000;
                    TextFont textFont = host.getFont(1);
                    textFont.setStyle(3);
                    textFont.drawString(g, eventText[h], dx, dy, 3);
                    break;
                }

                default:
                    break;
            }
        }
    }

    /**
     * Mode-4 entry: clears the turn and animation flags, waits in phase 40 and starts scripted
     * stage 0, which plays banner 4.
     */
    private void enterResult() {
        needsRefresh = true;
        redraw = true;
        holdPending = false;
        subDone = false;
        busy = false;
        frozen = false;
        holdActive = false;
        comboActive = false;
        comboLimit = 0;
        lastActivity = host.clock;
        phase = 40;
        showUnits = true;
        timedSub = false;
        setSubState(0);
    }

    /**
     * Acknowledging an event moves scripted stage 11 to 1, 12 to 2 and 13 to 5.
     */
    public final void onSubStateDone() {
        switch(subState) {
            case 11:
                setSubState(1);
                break;

            case 12:
                setSubState(2);
                break;

            case 13:
                setSubState(5);
                break;

            default:
                break;
        }
        redraw = true;
    }

    /**
     * Replays the current scripted stage with timedSub off, so after the demo the player plays the
     * same layout.
     */
    private void resetSub() {
        timedSub = false;
        redraw = true;
        setSubState(subState);
    }

    /**
     * Enters a scripted stage. Stages 1, 2, 4 and 5 reset the main reel and place fixed dice with
     * setup actions, then start in phase 1. Stage 10 arms the banner and remembers the stage to
     * return to. Stages 11 to 13 post event 122 with 0, 1 or 2.
     */
    private void setSubState(int newState) {
        pendingAction = false;
        subCount = 0;
        Cell tile;
        switch(newState) {
            case 0:
                setResultText(4);
                break;

            // Stage 1 puts three dice on cells 3, 10 and 12 and leaves a sweep pending through
            // phaseStart -2.
            case 1:
                showUnits = true;
                board.home();
                board.reset();
                subFlash = 0;
                subStart = now;
                units = new Die[3];
                units[0] = new Die(this);
                tile = board.getCell(3);
                units[0].startMove(tile, 0, 0);
                units[0].setAction(3, -1);
                tile.enqueue(units[0]);
                units[1] = new Die(this);
                tile = board.getCell(10);
                units[1].startMove(tile, 0, 0);
                units[1].setAction(3, -1);
                tile.enqueue(units[1]);
                units[2] = new Die(this);
                tile = board.getCell(12);
                units[2].startMove(tile, 0, 0);
                units[2].setAction(3, -1);
                tile.enqueue(units[2]);
                phase = 1;
                subDone = false;
                phaseStart = -2L;
                retrying = false;
                break;

            case 2:
                showUnits = true;
                board.setAltHome();
                board.reset();
                subFlash = 0;
                subStart = now;
                units = new Die[5];
                for(int i = 0; i < 5; i++) {
                    units[i] = new Die(this);
                    tile = board.getCell(subSprites[i]);
                    units[i].startMove(tile, 0, subOffsets[i]);
                    units[i].setAction(3, -1);
                    tile.enqueue(units[i]);
                }

                phase = 1;
                subDone = false;
                retrying = false;
                break;

            case 4:
                showUnits = true;
                board.home();
                board.reset();
                units = new Die[8];
                for(int i = 0; i < 8; i++) {
                    units[i] = new Die(this);
                    tile = board.getCell(subSprites2[i]);
                    units[i].startMove(tile, 0, subRotations[i]);
                    units[i].setAction(3, -1);
                    tile.enqueue(units[i]);
                }

                clearedCount = 0;
                phase = 1;
                subDone = false;
                retrying = false;
                break;

            // Stage 5 places four dice of palette 1 and starts its demo at once.
            case 5:
                board.home();
                board.reset();
                clearedCount = 0;
                units = new Die[4];
                for(int i = 0; i < 4; i++) {
                    units[i] = new Die(this);
                    tile = board.getCell(subSpritesFour[i]);
                    units[i].startMove(tile, 0, subSpritesThree[i]);
                    units[i].setAction(3, -1);
                    tile.enqueue(units[i]);
                }

                phase = 1;
                subDone = false;
                retrying = false;
                timedSub = true;
                subStartTwo = now;
                break;

            // savedSubState is read before subState is overwritten at the end, so it holds the
            // stage that failed.
            case 10:
                timedSub = true;
                savedSubState = subState;
                subStart = now;
                subFlash = 0;
                break;

            case 11:
                host.postEvent(122, 0, null);
                break;

            case 12:
                host.postEvent(122, 1, null);
                break;

            case 13:
                host.postEvent(122, 2, null);
                break;

            default:
                break;
        }
        subState = newState;
    }

    /**
     * Steps the current scripted stage. It returns true when the stage used up the frame, which
     * makes update skip the normal phase logic.
     */
    private boolean updateSubState() {
        boolean handled = false;
        switch(subState) {
            case 0:
                stepResult();
                break;

            // Stage 1: the demo rotates left once after one second and hides the arrow. When its
            // board settles, resetSub hands the same layout to the player. A player clear moves on
            // to event stage 12. The hint blinks every 200 ms.
            case 1:
                if(timedSub) {
                    if(subCount == 0) {
                        if(now - subStartTwo > 1000L) {
                            board.rotateLeft();
                            showUnits = false;
                            subCount = 1;
                            subStartTwo = now;
                        }
                    } else if(subDone) {
                        resetSub();
                    }
                } else if(subDone) {
                    setSubState(12);
                    handled = true;
                }
                if(now - subStart > 200L) {
                    subFlash ^= 1;
                    subStart = now;
                }
                return handled;

            // Stage 2: the demo rotates right twice, the first time after 1000 ms and then after
            // 500 ms. The blink cycles 0 to 3 and restarts at subCount*2, so with subCount 1 it
            // runs 2, 3, 2, 3 and skips the finished hint.
            case 2:
                if(timedSub) {
                    int num = 500;

                    if(subCount == 0)
                        num = 1000;
                    if(subCount <= 1) {
                        if(now - subStartTwo > num) {
                            board.rotateRight();
                            subCount++;
                            subStartTwo = now;
                        }
                    } else if(subDone) {
                        resetSub();
                    }
                } else if(subDone) {
                    setSubState(4);
                    handled = true;
                }
                if(now - subStart > 200L) {
                    subFlash++;
                    if(subFlash >= 4)
                        subFlash = subCount << 1;
                    subStart = now;
                }
                return handled;

            // Stage 4 works like stage 2 with three left rotations and a blink cycle of 0 to 5; a
            // player clear moves on to event stage 13.
            case 4:
                if(timedSub) {
                    int num = 500;

                    if(subCount == 0)
                        num = 1000;
                    if(subCount <= 2) {
                        if(now - subStartTwo > num) {
                            board.rotateLeft();
                            subCount++;
                            subStartTwo = now;
                        }
                    } else if(subDone) {
                        resetSub();
                    }
                } else if(subDone) {
                    setSubState(13);
                    handled = true;
                }
                if(now - subStart > 200L) {
                    subFlash++;
                    if(subFlash >= 6)
                        subFlash = subCount << 1;
                    subStart = now;
                }
                return handled;

            // Stage 5 demo: rotates left after each second while subCount is even; update's drop
            // phase counts the settles. When it is done, event 113 is posted with 2 and the stage
            // is set to 6 directly. When the player plays it, clearing all four posts event 121,
            // otherwise the banner replays it.
            case 5:
                if(timedSub) {
                    if(subDone) {
                        timedSub = false;
                        redraw = true;
                        host.postEvent(113, 0, new Integer(2));
                        subState = 6;
                        break;
                    }
                    if(subCount % 2 == 0 && now - subStartTwo > 1000L) {
                        board.rotateLeft();
                        phase = 1;
                        subCount++;
                        subStartTwo = now;
                    }
                    return handled;
                }
                if(subDone) {
                    if(clearedCount == 4)
                        host.postEvent(121, 0, null);
                    else
                        setSubState(10);
                    handled = true;
                }
                return handled;

            // Banner stage: blinks every 200 ms for 500 ms, then replays the saved stage as a
            // demo.
            case 10:
                if(now - subStart > 500L) {
                    timedSub = true;
                    setSubState(savedSubState);
                    subStartTwo = now;
                    break;
                }
                subFlash = (int) ((now - subStart) / 200L % 2L);
                break;

            default:
                return handled;
        }
        handled = true;
        return handled;
    }

    // Draw tutorial stage overlay.
    private void drawBanner(Graphics g) {
        // Bottom banner for stage 10; its text is hidden on odd blink phases.
        g.setColor(12648448);
        g.fillRect(0, RollCanvas.screenHeight - 16 - 0, RollCanvas.screenWidth, 16);
        if(subState != 10 || subFlash % 2 == 0) {
            TextFont f = host.getFont(1);
            f.setStyle(3);
            f.drawString(g, getText(88), RollCanvas.screenWidth >> 1, RollCanvas.screenHeight - 8 - 0, 3);
        }
    }

    // Draw tutorial header.
    private void drawHeader(Graphics g) {
        // Draws 22-pixel bars at top and bottom. Stage 5 centers a label followed by four 16-pixel
        // icons, which is why its width adds 64.
        g.setColor(25791);
        g.fillRect(0, 0, RollCanvas.screenWidth, 22);
        g.fillRect(0, RollCanvas.screenHeight - 22 - 0, RollCanvas.screenWidth, 22);
        TextFont f = host.getFont(1);
        f.setStyle(3);
        f.drawString(g, getText(100), RollCanvas.screenWidth >> 1, 11, 3);
        if(subState == 5) {
            int rep = RollCanvas.screenHeight - 11;
            String lab = getText(92);
            Sprite starSprite = getSprite(164);
            starSprite.setPalette(1);
            int width = f.stringWidth(lab) + 3 + 64;
            int cx = RollCanvas.screenWidth - width >> 1;
            f.drawString(g, lab, cx, rep, 6);
            cx += f.stringWidth(lab) + 3;
            for (int i = 0; i < 4; i++) {
                starSprite.draw(g, cx, rep, 64, 0, 16, 16, 6);
                cx += 16;
            }
            return;
        }
        f.drawString(g, getText(101), RollCanvas.screenWidth >> 1, RollCanvas.screenHeight - 11, 3);
    }

    // Draw tutorial footer hint.
    private void drawFooter(Graphics g) {
        // Each footer centers text, icon, text. Since subtraction binds before the shift, cx =
        // (screenWidth - dx) >> 1; with a width of 240 and dx 180, the row starts at 30.
        int y = RollCanvas.screenHeight - 16;
        g.setColor(2766151);
        g.fillRect(0, y, RollCanvas.screenWidth, 16);
        TextFont fCombo = host.getFont(1);
        fCombo.setStyle(3);
        if(subState == 1 || subState == 12) {
            String s1 = getText(56);
            String s4 = getText(89);
            Sprite hexSprite = getSprite(201);
            int dx = fCombo.stringWidth(s1) + 3 + hexSprite.width + 3 + fCombo.stringWidth(s4);
            int cx = RollCanvas.screenWidth - dx >> 1;
            fCombo.drawString(g, s1, cx, y + 1, 20);
            cx += fCombo.stringWidth(s1) + 3;
            hexSprite.draw(g, cx, y + 1, 20);
            fCombo.drawString(g, s4, cx + (hexSprite.width + 3), y + 1, 20);
        } else if(subState == 2) {
            String s1 = (new StringBuffer()).append(getText(56)).append(" ").append(getText(91)).toString();
            String s4 = getText(90);
            Sprite hexSprite = getSprite(201);
            hexSprite.setFrame(1);
            int dx = fCombo.stringWidth(s1) + 3 + hexSprite.width + 3 + fCombo.stringWidth(s4);
            int cx = RollCanvas.screenWidth - dx >> 1;
            fCombo.drawString(g, s1, cx, y + 1, 20);
            cx += fCombo.stringWidth(s1) + 3;
            hexSprite.draw(g, cx, y + 1, 20);
            fCombo.drawString(g, s4, cx + (hexSprite.width + 3), y + 1, 20);
        } else if(subState == 4 || subState == 13) {
            String s1 = (new StringBuffer()).append(getText(56)).append(" ").append(getText(93)).toString();
            String s4 = getText(89);
            Sprite hexSprite = getSprite(201);
            int dx = fCombo.stringWidth(s1) + 3 + hexSprite.width + 3 + fCombo.stringWidth(s4);
            int cx = RollCanvas.screenWidth - dx >> 1;
            fCombo.drawString(g, s1, cx, y + 1, 20);
            cx += fCombo.stringWidth(s1) + 3;
            hexSprite.draw(g, cx, y + 1, 20);
            fCombo.drawString(g, s4, cx + (hexSprite.width + 3), y + 1, 20);
        }
    }

    /**
     * Draws the overlay for the scripted stage. Each hint arrow alternates between a frame raised
     * 2 pixels and a frame with its shadow sprite underneath. During demos the header replaces the
     * footer.
     */
    private void drawSub(Graphics g) {
        switch(subState) {
            case 0:
                drawResult(g);
                return;

            case 1:
                if(showUnits) {
                    Sprite w1 = getSprite(201);
                    w1.setFrame(0);
                    Sprite f2 = getSprite(202);
                    if(subFlash == 0) {
                        w1.draw(g, centerX - 66, centerY + 24 + 2);
                    } else {
                        w1.draw(g, centerX - 66, centerY + 24);
                        f2.draw(g, centerX - 66, centerY + 24 + w1.height - 2);
                    }
                }
                if(timedSub) {
                    drawHeader(g);
                    return;
                }
                drawFooter(g);
                return;

            case 2:
                if(showUnits) {
                    Sprite w2 = getSprite(201);
                    w2.setFrame(1);
                    Sprite f3 = getSprite(202);
                    if(subCount <= 0) {
                        if(subFlash == 1) {
                            w2.draw(g, centerX + 43, centerY - 42 + 2);
                        } else {
                            w2.draw(g, centerX + 43, centerY - 42);
                            f3.draw(g, centerX + 43, centerY - 42 + w2.height - 2);
                        }
                    }
                    if(subCount <= 1) {
                        if(subFlash == 3) {
                            w2.draw(g, centerX + 60, centerY - 42 + 2);
                        } else {
                            w2.draw(g, centerX + 60, centerY - 42);
                            f3.draw(g, centerX + 60, centerY - 42 + w2.height - 2);
                        }
                    }
                }
                if(timedSub) {
                    drawHeader(g);
                    return;
                }
                drawFooter(g);
                return;

            case 4:
                if(showUnits) {
                    Sprite w3 = getSprite(201);
                    w3.setFrame(0);
                    Sprite f4 = getSprite(202);
                    if(subCount <= 0) {
                        if(subFlash == 1) {
                            w3.draw(g, centerX - 26, centerY - 74 + 2);
                        } else {
                            w3.draw(g, centerX - 26, centerY - 74);
                            f4.draw(g, centerX - 26, centerY - 74 + w3.height - 2);
                        }
                    }
                    if(subCount <= 1) {
                        if(subFlash == 3) {
                            w3.draw(g, centerX - 9, centerY - 74 + 2);
                        } else {
                            w3.draw(g, centerX - 9, centerY - 74);
                            f4.draw(g, centerX - 9, centerY - 74 + w3.height - 2);
                        }
                    }
                    if(subCount <= 2) {
                        if(subFlash == 5) {
                            w3.draw(g, centerX + 8, centerY - 74 + 2);
                        } else {
                            w3.draw(g, centerX + 8, centerY - 74);
                            f4.draw(g, centerX + 8, centerY - 74 + w3.height - 2);
                        }
                    }
                }
                if(timedSub) {
                    drawHeader(g);
                    return;
                }
                drawFooter(g);
                return;

            case 5:
                drawHeader(g);
                return;

            case 10:
                drawBanner(g);
                break;

            case 11:
            case 12:
            case 13:
                drawFooter(g);
                return;

            default:
                break;
        }
    }

    /**
     * Starts the nine-step bomb sequence at a screen point; tick runs one step per frame and keeps
     * busy set until it ends.
     */
    private void startShake(int _x, int _y) {
        shaking = true;
        shakeX = _x;
        shakeY = _y;
        shakeStep = 0;
    }

    private void stepShake() {
        switch(shakeStep) {
            case 0:
            case 1:
                shakeStep++;
                return;

            case 2:
                // The bomb becomes inactive at step 2; steps 3 to 5 only let drawShake play its
                // flash frames.
                units[focusUnits[1]].facing = 2;
                shakeStep++;
                return;

            case 3:
            case 4:
            case 5:
                shakeStep++;
                return;

            case 6:
                // Counts are rebuilt here so scoreTurn sees only the dice that home() adds, the
                // bomb's screen row, as kind 2. With no cleared units, the end-of-turn bonuses do
                // not apply.
                units[focusUnits[1]].facing = 2;
                comboSteps = 0;
                for(int j = 0; j < 6; j++)
                    matchCounts[j] = 0;

                units[focusUnits[1]].cell.home();
                moveCount++;
                matchKinds[comboSteps] = 2;
                comboSteps++;
                scoreTurn();
                units[focusUnits[1]].cell.remove(units[focusUnits[1]]);
                focusUnits[1] = -1;
                focusTurn[1] = clearedCount;
                // Together with steps 7 and 8, the camera moves -2, +4, -2, a bounce that ends
                // where it started.
                shiftCamera(0, -2);
                shakeStep++;
                return;

            case 7:
                shiftCamera(0, 4);
                shakeStep++;
                return;

            case 8:
                shiftCamera(0, -2);
                redraw = true;
                shaking = false;
                break;

            default:
                break;
        }
    }

    // Draw full-screen shake overlay (per-step visual branch)
    private void drawShake(Graphics g) {
        // Each shake step draws its own frame. Sprite 171 is a strip of 52-pixel frames at x
        // offsets 0, 52 and 104. Steps 3 to 5 draw the row beam and a full-screen flash and
        // request a full redraw.
        Sprite boomSprite;
        switch (shakeStep) {
            case 1:
            case 8:
                boomSprite = getSprite(171);
                boomSprite.draw(g, shakeX, shakeY, 0, 0, 52, 52, 3);
                return;

            case 2:
                Sprite arrowSprite = getSprite(173);
                arrowSprite.draw(g, shakeX, shakeY, 3);
                boomSprite = getSprite(171);
                boomSprite.draw(g, shakeX, shakeY, 52, 0, 52, 52, 3);
                return;

            case 3:
                g.setColor(16777215);
                g.fillRect(0, shakeY - 2, RollCanvas.screenWidth, 5);
                g.setColor(16776960);
                g.drawLine(0, shakeY - 2 - 1, RollCanvas.screenWidth, shakeY - 2 - 1);
                g.drawLine(0, shakeY + 2 + 1, RollCanvas.screenWidth, shakeY + 2 + 1);
                Sprite hexSprite = getSprite(172);
                hexSprite.draw(g, shakeX, shakeY, 3);
                redraw = true;
                return;

            case 4:
                g.setColor(16777215);
                g.drawLine(0, shakeY, RollCanvas.screenWidth, shakeY);
                g.setColor(16776960);
                g.drawLine(0, shakeY - 1, RollCanvas.screenWidth, shakeY - 1);
                g.drawLine(0, shakeY + 1, RollCanvas.screenWidth, shakeY + 1);
                return;

            case 5:
                g.setColor(16777215);
                g.fillRect(0, 0, RollCanvas.screenWidth, RollCanvas.screenHeight);
                redraw = true;
                return;

            case 6:
                boomSprite = getSprite(171);
                boomSprite.draw(g, shakeX, shakeY, 104, 0, 52, 52, 3);
                return;

            case 7:
                boomSprite = getSprite(171);
                boomSprite.draw(g, shakeX, shakeY, 52, 0, 52, 52, 3);
                return;

            default:
                break;
        }
    }

    // Begin the closing fade
    private void startFade() {
        // Starts the closing sequence after the final world; update runs stepFade while the phase
        // is 34.
        fadeStep = 0;
        fadeTimer = 0L;
        phase = 34;
    }

    // Advance the closing fade
    private void stepFade() {
        // Steps: 0 grows the band for four frames; 1 flashes white; 2 refills both reels with
        // inactive units and plays a sound; 3 spawns them; 4 waits for the idle sweep to end, then
        // posts event 108.
        switch(fadeStep) {
            case 0:
                fadeTimer++;
                if(fadeTimer >= 4L)  {
                    fadeStep++;
                    return;
                }
                break;
            case 1:
                fadeStep++;
                redraw = true;
                return;
            case 2:
                allocUnits();
                fadeTimer = 0L;
                GameCanvas.playSound(212);
                fadeStep++;
                return;
            // A unit spawns every other frame while the camera bounces: -2 first, then alternately
            // +4 and -4. The last shift of ±2 brings the net offset back to zero. For example, -2,
            // +4, -2 ends at 0.
            case 3: {
                fadeTimer++;
                if(fadeTimer > 1L)
                    fadeTimer = 0L;
                boolean flag = false;
                if(fadeTimer == 0L)
                    flag = spawnBatch(101);
                if(flag && !busy) {
                    if(introTurn % 2 == 0)
                        shiftCamera(0, -2);
                    else
                        shiftCamera(0, 2);
                    fadeStep++;
                    // Starting the idle sweep here makes the units light up diagonally, and step 4
                    // waits for that sweep to finish.
                    holdActive = true;
                    holdLevel = 0;
                    return;
                }
                if(introTurn == 0)
                    shiftCamera(0, -2);
                else if(introTurn % 2 == 0)
                    shiftCamera(0, -4);
                else
                    shiftCamera(0, 4);
                introTurn++;
                return;
            }
            case 4:
                if(!holdActive) {
                    fadeStep++;
                    host.postEvent(108, 0, null);
                }
                break;
            default:
                break;
        }
    }

    // Draw the closing fade
    private void drawTitle(Graphics g) {
        // Closing-fade visuals: the band grows through fadeAlpha over four frames, then a white
        // frame, then the title sprites drawn in palette 1 around the board center.
        switch(fadeStep) {
            case 0: {
                int dy = (RollCanvas.screenHeight >> 1) * fadeAlpha[(int)fadeTimer] / 100;
                g.setColor(fadeColors[(int)fadeTimer]);
                g.fillRect(0, (RollCanvas.screenHeight >> 1) - dy, RollCanvas.screenWidth, dy * 2);
                return;
            }
            case 1:
                g.setColor(16777215);
                g.fillRect(0, 0, RollCanvas.screenWidth, RollCanvas.screenHeight);
                return;
            case 2:
            case 3:
            case 4:
            case 5: {
                Sprite fi1 = getSprite(183);
                fi1.setPalette(1);
                fi1.setFrame(0);
                fi1.draw(g, centerX, centerY, 40);
                fi1.setFrame(1);
                fi1.draw(g, centerX, centerY, 36);
                fi1.setFrame(2);
                fi1.draw(g, centerX, centerY, 24);
                fi1.setFrame(3);
                fi1.draw(g, centerX, centerY, 20);
                Sprite f2 = getSprite(184);
                f2.setPalette(1);
                f2.draw(g, RollCanvas.screenWidth >> 1, centerY + fi1.height, 17);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Starts the world-clear intro in phase 33; update runs stepIntro each frame.
     */
    private void startIntro() {
        board.reset();
        introStep = 0;
        fadeTimer = 0L;
        phase = 33;
    }

    /**
     * Steps 0 to 3 mirror the fade: band, white flash, allocating units, then spawning with camera
     * bounce. 4 and 5 shrink the band again; 6 waits a second; 7 plays the banner; 8 passes on to
     * 9, where onKey waits for confirmation.
     */
    private void stepIntro() {
        switch(introStep) {
            case 0:
                fadeTimer++;
                if(fadeTimer >= 4L)
                    break;
                return;
            case 1:
                introStep++;
                redraw = true;
                return;
            case 2:
                introStep++;
                introTurn = 0;
                allocUnits();
                fadeTimer = 0L;
                GameCanvas.playSound(212);
                return;
            case 3: {
                fadeTimer++;
                if(fadeTimer > 1L)
                    fadeTimer = 0L;
                boolean flag = false;
                if(fadeTimer == 0L)
                    flag = spawnBatch(100);
                if(flag && !busy) {
                    if(introTurn % 2 == 0)
                        shiftCamera(0, -2);
                    else
                        shiftCamera(0, 2);
                    introStep++;
                    return;
                }
                if(introTurn == 0)
                    shiftCamera(0, -2);
                else if(introTurn % 2 == 0)
                    shiftCamera(0, -4);
                else
                    shiftCamera(0, 4);
                introTurn++;
                return;
            }
            case 4:
                redraw = true;
                introStep++;
                fadeTimer = 0L;
                return;
            case 5:
                redraw = true;
                // After four frames fadeTimer stops counting frames and holds a timestamp that
                // step 6 measures its one-second wait from.
                fadeTimer++;
                if(fadeTimer >= 4L)  {
                    fadeTimer = now;
                    break;
                }
                return;
            case 6:
                redraw = true;
                if(now - fadeTimer > 1000L) {
                    introStep++;
                    setResultText(3);
                    GameCanvas.playSound(205);
                    return;
                }
                return;

            case 7:
                // Banner kind 3 reports done at its step 4 and keeps its label shown, so the intro
                // moves on without closing it.
                if(stepResult()) {
                    introStep++;
                    fadeTimer = now;
                    return;
                }
                return;
            case 8:
                break;
            default:
                return;
        }
        introStep++;
    }

    /**
     * Sizes units to fill every cell of both reels, all inactive, ready for spawnBatch.
     */
    private void allocUnits() {
        int total = board.unitsTotal();
        if(sideBoard != null)
            total += sideBoard.unitsTotal();
        units = new Die[total];
        unitTotal = total;
        unitSpawned = 0;
        for(int i = 0; i < units.length; i++) {
            units[i] = new Die(this);
            units[i].facing = 2;
        }
    }

    /**
     * Spawns one unit per call, or the remainder once one or none is left, and reports done on
     * that final call. It tries the main reel first, then the side reel.
     */
    private boolean spawnBatch(int main_slot) {
        boolean done = false;
        int spawnCount = 1;

        if(1 >= unitTotal - unitSpawned) {
            spawnCount = unitTotal - unitSpawned;
            done = true;
        }
        for(int i = 0; i < spawnCount; i++) {
            Cell spawn_tile = board.pickFreeCell();

            if(spawn_tile == null && sideBoard != null)
                spawn_tile = sideBoard.pickFreeCell();
            if(spawn_tile != null) {
                spawn_tile.enqueue(units[unitSpawned]);
                units[unitSpawned].startMove(spawn_tile, main_slot, -2);
                units[unitSpawned].setAction(3, -1);
                units[unitSpawned].facing = 0;
                unitSpawned++;
            }
        }

        return done;
    }

    // Move both boards by the given offset.
    private void shiftCamera(int _x, int _y) {
        // Moves the shared center and repositions both reels on it; the background frame is drawn
        // from centerY, so it moves too.
        centerX += _x;
        centerY += _y;
        board.setPosition(centerX, centerY);
        if(sideBoard != null)
            sideBoard.setPosition(centerX, centerY);
    }

    // Draw the stage intro overlay
    private void drawOutro(Graphics g) {
        // Intro visuals by step. Step 5 plays the band backwards: index 4 - fadeTimer - 1 runs 3
        // to 0. Step 9 adds a prompt strip under the banner.
        int dy;

        switch(introStep) {
            case 0:
                dy = (RollCanvas.screenHeight >> 1) *
                fadeAlpha[(int)fadeTimer] / 100;
                g.setColor(fadeColors[(int)fadeTimer]);
                g.fillRect(0, (RollCanvas.screenHeight >> 1) - dy, RollCanvas.screenWidth, dy * 2);
                return;
            case 1:
            case 4:
                g.setColor(16777215);
                g.fillRect(0, 0, RollCanvas.screenWidth, RollCanvas.screenHeight);
                return;
            case 2:
            case 3: {
                Sprite f2 = getSprite(183);
                f2.setPalette(0);
                f2.setFrame(0);
                f2.draw(g, centerX, centerY, 40);
                f2.setFrame(1);
                f2.draw(g, centerX, centerY, 36);
                f2.setFrame(2);
                f2.draw(g, centerX, centerY, 24);
                f2.setFrame(3);
                f2.draw(g, centerX, centerY, 20);
                Sprite f3 = getSprite(184);
                f3.setPalette(0);
                f3.draw(g, RollCanvas.screenWidth >> 1, centerY + f2.height, 17);
                return;
            }

            case 5:
                dy = (RollCanvas.screenHeight >> 1) *
                fadeAlpha[4 - (int)fadeTimer - 1] / 100;
                g.setColor(fadeColors[4 - (int)fadeTimer - 1]);
                g.fillRect(0, (RollCanvas.screenHeight >> 1) - dy, RollCanvas.screenWidth, dy * 2);
                return;
            case 6:
                return;
            case 7:
            case 8:
                drawResult(g);
                return;
            case 9: {
                drawResult(g);
                int y = RollCanvas.screenHeight - 16;
                g.setColor(2766151);
                g.fillRect(0, y, RollCanvas.screenWidth, 16);
                String s1 = getText(56);
                String s2 = getText(57);
                Sprite loSprite = getSprite(199);
                TextFont f1 = host.getFont(1);
                f1.setStyle(3);
                int width = f1.stringWidth(s1) + 3 + loSprite.width + 3 + f1.stringWidth(s2);
                int cx = RollCanvas.screenWidth - width >> 1;
                f1.drawString(g, s1, cx, y + 1, 20);
                cx += f1.stringWidth(s1) + 3;
                loSprite.draw(g, cx, y + 1, 20);
                f1.drawString(g, s2, cx + (loSprite.width + 3), y + 1, 20);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Sets the banner text. Title kind 0 depends on the world: worlds 0 to 5 show "text
     * world-stage" counted from 1, so world 2 stage 0 shows "3-1". Worlds 6 to 9 and 10 to 13
     * count from 1 in their own group, and 14 or later has one fixed text. Kind 5 shows the
     * penalty.
     */
    private void setResultText(int resultId) {
        resultKind = resultId;
        resultStep = 0;
        switch(resultKind) {
            case 0:
                if(world >= 6) {
                    if(world >= 10) {
                        if(world >= 14) {
                            resultText = getText(105);
                        } else {
                            resultText = (new StringBuffer()).append(getText(104)).append(" ").append(world + 1 - 10).toString();
                        }
                    } else {
                        resultText = (new StringBuffer()).append(getText(103)).append(" ").append(world + 1 - 6).toString();
                    }
                } else {
                    resultText = (new StringBuffer()).append(getText(102)).append(" ").append(world + 1).append("-").append(stage + 1).toString();
                }
                break;

            case 1:
                resultText = getText(54);
                break;

            case 2:
                resultText = getText(53);
                break;

            case 3:
                resultText = getText(55);
                break;

            case 4:
                resultText = getText(83);
                break;

            case 5:
                resultText = (new StringBuffer()).append("-").append(penalties[world]).append(" ").append(getText(60)).toString();
                break;

            case 6:
                resultText = getText(117);
                break;

            default:
                break;
        }
    }

    /**
     * Advances the banner. Step 1 opens the band over 500 ms, 2 plays the title sound, 3 slides
     * the sprite for 1000 ms, and 4 stops kinds 1 and 3 there by returning true. Step 5 closes the
     * band over 500 ms, and step 6 runs the kind's follow-up action.
     */
    private boolean stepResult() {
        boolean done = false;

        switch(resultStep) {
            case 0:
                resultStep++;
                resultStart = now;
                break;
            case 1:
                if(now - resultStart > 500L) {
                    resultStep++;
                }
                break;
            case 2:
                resultStep++;
                resultStart = now;
                if(resultKind == 0)
                    GameCanvas.playSound(211);
                break;
            case 3:
                if(now - resultStart > 1000L) {
                    resultStep++;
                    resultStart = now;
                }
                break;
            case 4:
                if(resultKind != 0 && resultKind != 2 && resultKind != 4 && resultKind != 5 && resultKind != 6) {
                    done = true;
                    break;
                }
                resultStep++;
                break;
            case 5:
                if(now - resultStart > 500L) {
                    resultStep++;
                }
                redraw = true;
                break;
            case 6:
                redraw = true;
                // Follow-ups: the title goes to the phase-28 transition on stage 1, otherwise
                // straight to 32. Game over records the best score and posts event 115. Kind 4
                // moves to event stage 11. The penalty refills the bar and resumes. Kind 6 posts
                // event 129.
                if(resultKind == 0) {
                    if(stage == 1) {
                        phaseStart = now;
                        phase = 28;
                        break;
                    }
                    phase = 32;
                    break;
                }
                if(resultKind == 2) {
                    host.recordBest(world, score);
                    host.postEvent(115, 0, null);
                    break;
                }
                if(resultKind == 4) {
                    setSubState(11);
                    break;
                }
                if(resultKind == 5) {
                    timeLeft = 1000;
                    barDirty = true;
                    resume();
                    break;
                }
                if(resultKind == 6) {
                    host.postEvent(129, 0, null);
                }
                break;
            default:
                break;
        }
        return done;
    }

    /**
     * Draws the banner for the current step. Kinds 0, 3, 4 and 6 use the first colour scheme, the
     * others the second. The band's half-height grows 0 to 11 over 500 ms (250 ms gives 5) and
     * shrinks back down to a floor of 1.
     */
    private void drawResult(Graphics g) {
        int height;
        switch(resultStep) {
            case 0:
            case 6:
                if(resultKind != 0 && resultKind != 3 && resultKind != 4 && resultKind != 6) {
                    g.setColor(12648448);
                } else {
                    g.setColor(25791);
                }
                g.drawLine(0, centerY, RollCanvas.screenWidth, centerY);
                g.setColor(16777215);
                g.drawLine(0, centerY - 1, RollCanvas.screenWidth, centerY - 1);
                g.drawLine(0, centerY + 1, RollCanvas.screenWidth, centerY + 1);
                g.setColor(0);
                g.drawLine(0, centerY - 2, RollCanvas.screenWidth, centerY - 2);
                g.drawLine(0, centerY + 2, RollCanvas.screenWidth, centerY + 2);
                return;

            case 1: {
                int timer = (int)(now - resultStart);
                if(timer > 500) {
                    timer = 500;
                }
                height = timer * 11 / 500;
                break;
            }

            case 2:
            case 4:
                drawSeparator(g, 11);
                drawResultLabel(g);
                return;

            case 3: {
                drawSeparator(g, 11);
                Sprite shipSprite = getSprite(187);
                int w = RollCanvas.screenWidth + shipSprite.width;
                int time_progress = (int)(now - resultStart);
                if(time_progress > 1000)
                    time_progress = 1000;
                // The sprite travels screenWidth plus its own width in 1000 ms, entering at the
                // right edge and leaving past the left.
                int dx = time_progress * w / 1000;
                int i2 = RollCanvas.screenWidth - dx;
                if(resultKind != 0 && resultKind != 3 && resultKind != 4 && resultKind != 6)
                    shipSprite.setPalette(1);
                else
                    shipSprite.setPalette(0);
                shipSprite.draw(g, i2, centerY, 6);
                drawResultLabel(g);
                return;
            }

            case 5: {
                int timer2 = (int)(now - resultStart);
                if(timer2 > 500) {
                    timer2 = 500;
                }
                height = 11 - timer2 * 11 / 500;
                if(height < 1) {
                    height = 1;
                }
                break;
            }

            default:
                return;
        }
        drawSeparator(g, height);
    }

    private void drawResultLabel(Graphics g) {
        TextFont f = host.getFont(185);
        f.drawString(g, resultText, centerX, centerY, 3);
    }

    /**
     * Fills a band of the given half-height around centerY and edges it with two outline lines on
     * each side.
     */
    private void drawSeparator(Graphics g, int half_height) {
        int fill_color = 25791;

        if(resultKind != 0 && resultKind != 3 && resultKind != 4 && resultKind != 6)
            fill_color = 12648448;
        g.setColor(fill_color);
        g.fillRect(0, centerY - half_height, RollCanvas.screenWidth, half_height * 2);
        g.setColor(16777215);
        g.drawLine(0, centerY - half_height - 1, RollCanvas.screenWidth, centerY - half_height - 1);
        g.drawLine(0, centerY + half_height, RollCanvas.screenWidth, centerY + half_height);
        g.setColor(0);
        g.drawLine(0, centerY - half_height - 2, RollCanvas.screenWidth, centerY - half_height - 2);
        g.drawLine(0, centerY + half_height + 1, RollCanvas.screenWidth, centerY + half_height + 1);
    }

    /**
     * Charges at most one second per call: a 2.5-second gap is spread over the next frames. Combo
     * time is refunded first by moving lastTick forward. Mode 1 drains its per-stage cost. Mode 0
     * drains its per-world cost, but only before the score goal; at 25 per second a full bar lasts
     * 40 seconds.
     */
    private boolean checkTimeout() {
        if(comboStart != -1L) {
            lastTick += now - comboStart;
            comboStart = now;
        }
        if(now - lastTick > 1000L)  {
            barDirty = true;
            lastTick += 1000L;
            if(mode == 1) {
                timeLeft -= timeCosts[world][stage - 1];
            } else if(mode == 0 && !retried) {
                timeLeft -= timeLimits[world];
            }
            // Empty time ends the level only when no drop is running. Mode 1: game over, the board
            // settles, units stop, and the cell sweep starts. Mode 0: the score loses the world
            // penalty, down to a floor of 0, and the penalty banner plays, which refills the time
            // when it finishes.
            if(timeLeft <= 0) {
                timeLeft = 0;
                if(dropStart == -1L) {
                    if(mode != 0)
                        GameCanvas.playSound(204);
                    if(mode != 0) {
                        host.clearStageSave();
                        phase = 24;
                        setResultText(2);
                        boolean finished = false;
                        while(!finished)
                            finished = advance(true, false);
                        holdActive = false;
                        for(int j = 0; j < units.length; j++)
                            units[j].cancel();

                        comboActive = true;
                        return true;
                    }
                    score -= penalties[world];
                    if(score < 0)
                        score = 0;
                    phase = 41;
                    GameCanvas.playSound(203);
                    setResultText(5);
                }
            }
        }

        return false;
    }

    /**
     * Stage 1 ends when enough units are cleared. On other stages, reaching the goal score marks
     * retried, which stops the time drain and switches refills to fillEmpty, and starts the
     * sparkle once; the stage ends only when the board is also empty.
     */
    private boolean isGoalMet() {
        if(stage == 1) {
            if(clearedCount >= goalUnits[world]) {
                return true;
            }
        } else {
            if(score >= goalScores[world][stage]) {
                if(!retried) {
                    spriteFrame = 0;
                    showBonus = true;
                }
                redraw = true;
                retried = true;
            }
            if(retried && perfect) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stages 8 and later never report their goal; earlier ones compare the running clearedCount
     * with the stage target.
     */
    private boolean isStarsGoalMet() {
        if(stage >= 8) {
            return false;
        } else if(clearedCount >= clearGoal[world][stage - 1]) {
            return true;
        }
        return false;
    }

    /**
     * Same as isStarsGoalMet for mode 3, with targets up to stage 19.
     */
    private boolean isCountGoalMet() {
        if(stage >= 20) {
            return false;
        } else if(clearedCount >= stageTargets[stage - 1]) {
            return true;
        }
        return false;
    }

    /**
     * Mode 0, stage 2 finishes the world: it records progress, raises the unlocked kind if this
     * one is higher, and plays the intro, or the closing fade after world 14. Stage 1 grows into
     * stage 2 on the same board. Stage 0 restarts at stage 1 for worlds below 6; later worlds
     * finish the world directly.
     */
    private void advanceLevel() {
        if(mode == 0) {
            if(stage == 2) {
                host.playCount = world + 1;
                if(host.totalScore < kind) {
                    host.totalScore = kind;
                    cleared = true;
                } else {
                    cleared = false;
                }
                host.clearStageSave();
                if(world < 14) {
                    startIntro();
                    return;
                }
                startFade();
                return;
            }
            if(stage == 1) {
                stage++;
                growUnits();
                return;
            }
            if(world < 6) {
                clearedCount = 0;
                restartLevel();
                return;
            }
            if(world < 14) {
                host.playCount = world + 1;
                startIntro();
            } else {
                host.resetProgress(false);
                startFade();
            }
            host.clearStageSave();
            return;
        }
        // Modes 1 and 3 continue on the same board with one more stage. Mode 3 first pulls
        // clearedCount back to the old target, so 34 cleared against a target of 30 becomes 30.
        if(mode == 1 || mode == 3) {
            if(mode == 3 && stage < 20)
                clearedCount = stageTargets[stage - 1];
            showBonus = true;
            stage++;
            growUnits();
        }
    }

    /**
     * Grows the unit array when the new stage has more pieces; existing units keep their places
     * and the new ones are inactive, so the next refill places them.
     */
    private void growUnits() {
        if(pieceCount(stage - 1) != pieceCount(stage)) {
            Die new_units[] = new Die[pieceCount(stage)];
            for(int i = 0; i < units.length; i++)
                new_units[i] = units[i];
            for(int i = units.length; i < new_units.length; i++) {
                new_units[i] = new Die(this);
                new_units[i].facing = 2;
            }
            units = new_units;
        }
    }

    /**
     * End of the title transition: places a full board, forces a repaint and starts the drop.
     */
    private void finishLevelPhase() {
        layoutUnits();
        needsRefresh = true;
        redraw = true;
        phase = 2;
    }

    /**
     * Starts the mode-2 shuffle with a full redraw and playTime at zero.
     */
    public final void beginRound() {
        phase = 19;
        board.setSide(-1);
        playTime = 0L;
        needsRefresh = true;
        phaseStart = -2L;
        redraw = true;
    }

    public final void resumeRound() {
        phaseStart = host.clock;
        phase = 2;
        needsRefresh = true;
        redraw = true;
    }

    public final void continueRound() {
        needsRefresh = true;
        redraw = true;
        if(stage == 0) {
        }
        phase = 2;
    }

    /**
     * After world 14 it resets the world counter, saves and ends in phase 25. Otherwise it unloads
     * the current kind's resource and loads the next world at stage 0 in mode 0.
     */
    public final void advanceStage() {
        if(world == 14) {
            host.playCount = 0;
            host.saveRecord(GameCanvas.rollScreen.currentTitle());
            phase = 25;
            host.state = 1;
            return;
        }
        world++;
        playKindSound();
        host.enterState(6, 1, null);
        loadLevel(world * 100, 0, false);
    }

    private void restartLevel() {
        stage++;
        reset();
    }

    /**
     * Restarts from the first stage: 1 in modes 1 and 3, 0 in mode 0. Kind 3 reloads resource 17,
     * the one loadLevel uses for its stage 0.
     */
    public final void restartWorld() {
        if(mode == 1 || mode == 3)
            stage = 1;
        if(mode == 0) {
            if(kind == 3 && stage >= 1)
                host.loadResource(17, true);
            stage = 0;
        }
        resetToFirst();
        markDirty();
    }

    /**
     * Clears the score, turns off the tutorial events and rebuilds the board from the reels' home
     * position.
     */
    private void resetToFirst() {
        score = 0;
        canPlay = false;
        if(mode == 0 && stage == 2)
            stage = 1;
        board.home();
        if(sideBoard != null)
            sideBoard.home();
        reset();
    }

    public final void resetToStageOne() {
        score = 0;
        stage = 1;
        reset();
    }

    private boolean isTimedMode() {
        return mode == 0 || mode == 1;
    }

    /**
     * Mode-2 solve check. Each unit's column is shifted by its reel's phase, wrapped once, to find
     * its slot: phaseCount 6, column 4 and phase 3 give 7, then 1, so the slot is subIndex +
     * stateCount. A blocked cell or two colours in one slot means not solved.
     */
    private boolean handleTimedFinish() {
        int i;

        if(kind != 7) {
            int matrix[] = new int[board.phaseCount * board.stateCount];
            for (i = 0; i < matrix.length; i++)
                matrix[i] = -1;
            for (i = 0; i < units.length; i++) {
                int dir = units[i].palette;
                int pos = units[i].cell.column;
                Cell cell = units[i].cell;
                pos += cell.owner.phase;
                if(pos >= cell.owner.phaseCount)
                    pos -= cell.owner.phaseCount;
                int index = cell.owner.subIndex + pos * cell.owner.stateCount;
                if(cell.owner.cells[cell.index].blocked) {
                    return false;
                }
                if(matrix[index] == -1) {
                    matrix[index] = dir;
                } else if(matrix[index] != dir) {
                    return false;
                }
            }
        } else {
            // Kind 7 instead needs the first unit of each colour 0 to 2 to belong to a run of at
            // least 4; a colour with no units passes.
            for(int ii = 0; ii < 3; ii++) {
                for (i = 0; i < units.length; i++)
                    units[i].visited = false;
                for (i = 0; i < board.cells.length; i++)
                    board.cells[i].marked = false;
                int dir = 0;
                while(dir < units.length) {
                    if(units[dir].palette != ii) {
                        dir++;
                        continue;
                    }
                    if(units[dir].cell.countRun(ii, false) < 4)
                        return false;
                    break;
                }
            }
        }
        // Best times are stored per world, except worlds 7 and 6, which use entries 5 and 1. A
        // time is stored when none is recorded yet or it beats the stored one.
        int best = world;
        if(best == 7)
            best = 5;
        if(best == 6)
            best = 1;
        if(host.levelTimes[best] <= 0L || host.levelTimes[best] > playTime)
            host.levelTimes[best] = playTime;
        host.clearStageSave();
        GameCanvas.playSound(205);
        for(i = 0; i < units.length; i++) {
            units[i].setAction(5, 0);
            units[i].facing = 1;
        }
        phaseStart = now;
        phase = 22;
        return true;
    }

    /**
     * Reads fields in the order save writes them. Units come back inactive at the saved count,
     * which fits in a signed byte. Stage timers restart from the current clock. Any read error
     * stops restoring silently.
     */
    public final void restore(DataInputStream in) {
        try {
            mode = in.readByte();
            kind = in.readByte();
            world = in.readByte();
            stage = in.readByte();
            score = in.readInt();
            retried = in.readBoolean();
            clearedCount = in.readInt();
            bestCombo = in.readInt();
            phase = in.readByte();
            timeLeft = in.readInt();
            byte unit_count = in.readByte();
            units = new Die[unit_count];
            matchSlots = new Die[6][unit_count * 2];
            for(int i = 0; i < unit_count; i++) {
                units[i] = new Die(this);
                units[i].facing = 2;
            }
            if(mode == 4) {
                subState = in.readByte();
                savedSubState = in.readByte();
                subCount = in.readByte();
                subFlash = in.readByte();
                subStart = host.clock;
                subDone = in.readBoolean();
                showUnits = in.readBoolean();
                timedSub = in.readBoolean();
                subStartTwo = host.clock;
                return;
            }
            boolean flagB = in.readBoolean();
            board.restore(in);
            if(flagB)
                sideBoard.restore(in);
        } catch (Exception ioexception) {}
    }

    /**
     * Modes 4 and the banner and fade phases write nothing. Otherwise the board is first settled:
     * pending drops finish, a running cascade is scored or refilled, and animations tick to the
     * end. Then the phase is stored as 2, so a restored game resumes on a stable board.
     */
    public final void save(DataOutputStream out) throws Exception {
        if(mode == 4) {
            return;
        } else if(phase == 22 || phase == 23 || phase == 24 || phase == 34) {
            return;
        }
        // The host keeps the level code in the same world*100 + stage form that loadLevel takes.
        host.levelIndex = world * 100 + stage;
        host.levelSub = mode;

        if(phase != 18 && phase != 19 && phase != 37) {
            if(phase == 2) {
                boolean has_advance = false;
                while(!has_advance) {
                    has_advance = advance(true, false);
                }
            } else if(phase == 4) {
                boolean check_state = prepare(true);
                if(retrying) {
                    if(check_state) {
                        retrying = scoreTurn();
                    } else if(!busy) {
                        balanceSlots();
                    }
                    phase = 2;
                }
            }
            if(busy) {
                while(busy) {
                    tick();
                }
                phase = 2;
            }
        }
        try {
            out.writeByte(mode);
            out.writeByte(kind);
            out.writeByte(world);
            out.writeByte(stage);
            out.writeInt(score);
            out.writeBoolean(retried);
            out.writeInt(clearedCount);
            out.writeInt(bestCombo);
            out.writeByte(phase);
            out.writeInt(timeLeft);
            out.writeByte(units.length);

            if(mode == 4) {
                out.writeByte(subState);
                out.writeByte(savedSubState);
                out.writeByte(subCount);
                out.writeByte(subFlash);
                out.writeBoolean(subDone);
                out.writeBoolean(showUnits);
                out.writeBoolean(timedSub);
                return;
            }
            boolean flag = sideBoard != null;

            out.writeBoolean(flag);
            board.save(out);
            if(flag)
                sideBoard.save(out);
        } catch (Exception ioexception) {
            throw ioexception;
        }
    }

    public final void markDirty() {
        needsRefresh = true;
        redraw = true;
    }

    private void requestExit() {
        host.postEvent(110, 0, null);
    }

    /**
     * Leaves the screen: switches the host state and scene, unloads this kind's resource,
     * optionally saves the stage, releases both reels and all units, then swaps back to the base
     * and language resources.
     */
    public final void unload(boolean keep_level, Object keep) {
        host.retried = false;
        host.enterState(4, 0, keep);
        host.setScene(24);
        host.refresh();
        playKindSound();
        if(keep_level)
            host.saveStage();
        if(board != null)
            board.release();
        board = null;
        if(sideBoard != null)
            sideBoard.release();
        sideBoard = null;
        if(units != null)
            for(int i = 0; i < units.length; i++)
                units[i] = null;

        units = null;
        matchSlots = null;
        System.gc();
        GameCanvas.stopSound();
        host.unloadResource(23);
        host.unloadResource(24);
        host.unloadResource(0);
        host.loadResource(0, false);
        host.loadResource(12, false);
        host.loadResource(8 + GameCanvas.rollScreen.language, false);
    }

    /**
     * Unloads the resource loadLevel loaded for the current kind.
     */
    private void playKindSound() {
        if(kind == 0)
            host.unloadResource(13);
        else if(kind == 1)
            host.unloadResource(15);
        else if(kind == 2)
            host.unloadResource(14);
        else if(kind == 4)
            host.unloadResource(19);
        else if(kind == 3)
            host.unloadResource(16);
        else if(kind == 5)
            host.unloadResource(20);
        else if(kind == 6)
            host.unloadResource(21);
        else if(kind == 7)
            host.unloadResource(22);
    }

    // Forward a key press and dispatch it on the current phase.
    private void onKey(int keyCode) {
        // The exit key posts its event and the key is still dispatched below.
        int game_action = host.getGameAction(keyCode);

        if(keyCode == RollCanvas.exitKey) {
            requestExit();
        }
        boolean pendingMove = false;
        switch(phase) {
            case 1:
            case 2:
            case 4:
                // In the active phases, left and right rotate the main reel and up and down rotate
                // the side reel when there is one. A rotation sets pendingAction, which phase 4
                // turns into a fresh sweep. During mode-4 demos keys are ignored; otherwise each
                // rotation hides an arrow or counts toward the scripted stage.
                if(mode == 4 && timedSub) {
                    break;
                }
                if(keyCode == RollCanvas.keyLeft || keyCode == 52 || keyCode == 49 || keyCode == 55) {
                    pendingMove = true;
                    if(mode == 4) {
                        if(subState == 1)
                            showUnits = false;
                        if(subState == 2)
                            showUnits = false;
                        if(subState == 4 && subCount <= 2)
                            subCount++;
                    }
                    board.rotateLeft();
                } else if(keyCode == RollCanvas.keyRight || keyCode == 54 || keyCode == 51 || keyCode == 57) {
                    pendingMove = true;
                    if(mode == 4) {
                        if(subState == 1)
                            showUnits = false;
                        if(subState == 2 && subCount <= 1)
                            subCount++;
                        if(subState == 4)
                            showUnits = false;
                    }
                    board.rotateRight();
                } else if(keyCode == RollCanvas.keyUp || keyCode == 50) {
                    if(sideBoard != null) {
                        pendingMove = true;
                        sideBoard.rotateLeft();
                    }
                } else if((keyCode == RollCanvas.keyDown || keyCode == 56) && sideBoard != null) {
                    pendingMove = true;
                    sideBoard.rotateRight();
                }
                break;

            case 20:
                finishLevel();
                break;

            case 24:
                if(game_action == 8) {
                    if(mode == 0) {
                        resetToFirst();
                        break;
                    }
                    if(mode == 1) {
                    }
                }
                break;

            case 25:
                if(game_action == 8) {
                    host.postEvent(113, 0, null);
                }
                break;

            // Confirmation works only at intro step 9. A new kind unlocked in worlds 0 to 5 posts
            // its event (124 for world 0, 117 otherwise) and waits in phase 35; otherwise the next
            // world loads.
            case 33:
                if(game_action == 8 && introStep == 9) {
                    redraw = true;
                    if(world < 6 && cleared) {
                        phase = 35;
                        if(world == 0) {
                            host.postEvent(124, 0, null);
                            break;
                        }
                        host.postEvent(117, 0, null);
                        break;
                    }
                    advanceStage();
                }
                break;

            default:
                break;
        }
        if(pendingMove) {
            pendingAction = true;
            holdActive = false;
            lastActivity = now;
        }
    }

    /**
     * Draws back to front: background and frame, reels, units (hidden during phases 30 to 32),
     * cells on top of units, shake effects, popups, banners, intro or fade, scripted overlay, and
     * last the timer bar and HUD.
     */
    public final void paint(Graphics g) {
        drawBoardBackground(g);
        int i;
        boolean focusActive = false;

        // While either reel is in phaseState 2, units are painted with false.
        if(board.phaseState == 2)
            focusActive = true;
        if(board != null) {
            board.paint(g);
        }
        if(sideBoard != null) {
            if(sideBoard.phaseState == 2)
                focusActive = true;
            sideBoard.paint(g);
        }
        if(phase != 30 && phase != 31 && phase != 32 && units != null) {
            for(i = 0; i < units.length; i++)
                units[i].paint(g, !focusActive);
        }
        Cell all_cells[] = board.cells;

        for(i = 0; i < all_cells.length; i++)
            all_cells[i].paint(g);

        if(sideBoard != null) {
            all_cells = sideBoard.cells;
            for(i = 0; i < all_cells.length; i++)
                all_cells[i].paint(g);

        }
        if(shaking)
            drawShake(g);

        drawFloatTexts(g);
        if(phase == 20 || phase == 23) {
            drawResult(g);
        }
        if(phase == 31 || phase == 24 || phase == 41) {
            drawResult(g);
        }
        if(phase == 33) {
            drawOutro(g);
        }
        if(phase == 34) {
            drawTitle(g);
        }
        if(mode == 4) {
            drawSub(g);
        }
        drawTimerBar(g);
    }

	/*********
	* barWidth		timeBar width
	* barScale		timeBar usable len
	*********/
    private static void initSizes() {
        barWidth = 172;
        barScale = 170;
    }

    /**
     * In menu state 0, screen mode 25 blinks a full bar in 10-frame halves, and modes 26 and 28
     * show it full; both force timeLeft to 1000.
     */
    private void drawTimerBar(Graphics g) {
        boolean flag = false;

        if(barWidth == -1) {
            initSizes();
        }
        if(host.state == 0 && GameCanvas.rollScreen.screenMode == 25) {
            if(host.frameTick % 20 >= 10) {
                redraw = true;
                return;
            }
            flag = true;
            timeLeft = 1000;
            redraw = true;
        }
        if(host.state == 0 && (GameCanvas.rollScreen.screenMode == 26 || GameCanvas.rollScreen.screenMode == 28)) {
            flag = true;
            timeLeft = 1000;
        }
        if(isTimedMode() || flag) {
            // The bar image is rebuilt only when dirty or while a bonus shows. It has a 3-pixel
            // left cap, a stretched middle and a 3-pixel right cap.
            if(barDirty || timeBonus > 0 || flag) {
                barDirty = false;
                Sprite timeBar = getSprite(193);
                Graphics g2 = barImage.getGraphics();
                int bonus_row = 0;
                boolean in_bonus_phase = false;
                int slice = barWidth - 3 - 3;
                int dx2 = 0;
                int flash_phase = 0;
                // Below 200, outside the penalty and game-over banners, the frame splits at the
                // remaining time and the rest flashes through palettes 0, 1, 2, 3, 2, 1, with the
                // bar kept dirty so the flash animates. For example, 150 gives a 172*150/1000 - 3
                // = 22 pixel slice and a 147 pixel flashing part.
                if(timeLeft < 200 && phase != 41 &&
                phase != 24 && (host.state != 0 ||
                GameCanvas.rollScreen.screenMode != 20 && GameCanvas.rollScreen.screenMode != 21)) {
                    slice = timeLeft * barWidth / 1000;
                    slice -= 3;
                    if(slice < 3)
                        slice = 3;
                    dx2 = barWidth - slice;
                    dx2 -= 3;
                    if(flashPhase == 0)
                        flash_phase = 0;
                    else if(flashPhase == 1 || flashPhase == 5)
                        flash_phase = 1;
                    else if(flashPhase == 2 || flashPhase == 4)
                        flash_phase = 2;
                    else if(flashPhase == 3)
                        flash_phase = 3;
                    flashPhase++;
                    if(flashPhase >= 6)
                        flashPhase = 0;
                    in_bonus_phase = true;
                    barDirty = true;
                } else {
                    flashPhase = 0;
                }
                if(slice <= 3) {
                    timeBar.setPalette(flash_phase);
                } else {
                    timeBar.setPalette(0);
                }
                timeBar.draw(g2, 0, 0, 0, 0, 3, timeBar.height);
                timeBar.draw(g2, 3, 0, slice, timeBar.height, 3, 0, 8, timeBar.height);
                if(in_bonus_phase) {
                    timeBar.setPalette(flash_phase);
                    timeBar.draw(g2, 3 + slice, 0, dx2, timeBar.height, 3, 0, 8, timeBar.height);
                }
                timeBar.draw(g2, 3 + (barWidth - 3 - 3), 0, 11, 0, 3, timeBar.height);
                // The fill shows the time before the bonus, scaled to barScale: 500 fills 85
                // pixels. Its end cap differs between a full and a partial bar.
                int time_display = timeLeft;
                if(timeBonus >= 0)
                    time_display -= timeBonus;
                int filled = time_display * barScale / 1000;
                int fill_end = 1;
                if(filled >= 1) {
                    fill_end = 1;
                    bonus_row = 1;
                    Sprite mi = getSprite(194);
                    mi.setPalette(0);
                    mi.draw(g2, 1, 1, 0, 0, 2, mi.height);
                    if(filled > 1) {
                        mi.draw(g2, 3, 1, filled - 2 - 2, mi.height, 2, 0, 8, mi.height);
                        fill_end = 3 + (filled - 2 - 2);
                        if(timeBonus == 0) {
                            if(timeLeft == 1000)  {
                                mi.draw(g2, fill_end, 1, 10, 0, 2, mi.height);
                            } else {
                                mi.draw(g2, fill_end, 1, 12, 0, 2, mi.height);
                            }
                        }
                    }
                }
                // The bonus segment appended after the fill flashes palette 1 then 2, each for
                // just over 100 ms, then folds into the plain fill on the next rebuild.
                if(timeBonus > 0) {
                    Sprite bo_sprite = getSprite(194);
                    if(timeBonusStep == 0) {
                        bo_sprite.setPalette(1);
                        if(now - bonusStamp > 100L) {
                            timeBonusStep++;
                            bonusStamp = now;
                        }
                    } else if(timeBonusStep == 1) {
                        bo_sprite.setPalette(2);
                        if(now - bonusStamp > 100L)
                            timeBonusStep++;
                    }
                    int bos_width = timeBonus * barScale / 1000;
                    bo_sprite.draw(g2, fill_end, bonus_row, bos_width, bo_sprite.height, 2, 0, 8, bo_sprite.height);
                    int bonus_end = fill_end + bos_width;
                    if(timeLeft == 1000)  {
                        bo_sprite.draw(g2, bonus_end, bonus_row, 10, 0, 2, bo_sprite.height);
                    } else {
                        bo_sprite.draw(g2, bonus_end, bonus_row, 12, 0, 2, bo_sprite.height);
                    }
                    if(timeBonusStep == 2) {
                        timeBonus = 0;
                        barDirty = true;
                    }
                }
            }
            // In mode 0 the bar is hidden once the score goal is reached and during the title
            // phases.
            if(barImage != null && (mode != 0 ||
            !retried && phase != 31 &&
             phase != 28 &&
             phase != 29 &&
             phase != 30)) {
                g.drawImage(barImage,
                RollCanvas.screenWidth - barWidth >> 1, 2, 0);
            }
        }
        Sprite f = getSprite(198);
        f.draw(g, RollCanvas.screenWidth - 2, RollCanvas.screenHeight - 2, 40);
        // HUD line: mode 2 shows elapsed time. The timed modes and mode 3 show the score, the
        // stage or best combo, and in mode 0 the goal score after an icon. The sparkle is centered
        // over the score text.
        if(!isTimedMode() && mode != 3) {
            if(mode == 2) {
                Sprite cardcntIcon = getSprite(196);
                cardcntIcon.draw(g, 3, RollCanvas.screenHeight - 3, 36);
                int opt_x = 3 + (cardcntIcon.width + 2);
                TextFont timeFont = host.getFont(1);
                timeFont.setStyle(3);
                timeFont.drawString(g, GameCanvas.formatTime((int)playTime), opt_x, RollCanvas.screenHeight - 0, 36);
            }
        } else if(phase != 33) {
            Sprite timeIcon = getSprite(195);
            timeIcon.draw(g, 3, RollCanvas.screenHeight - 3, 36);
            int opt_x = 3 + (timeIcon.width + 2);
            TextFont font = host.getFont(1);
            font.setStyle(3);
            if(showBonus && isActivePhase()) {
                int dx = opt_x;
                if(mode == 0) {
                    dx += font.stringWidth((new StringBuffer()).append("").append(score).toString()) / 2;
                }
                else if(mode == 1)  {
                    dx += font.stringWidth((new StringBuffer()).append("").append(score).append(" | ").toString())
                            + font.stringWidth((new StringBuffer()).append(getText(82)).append(" ").append(stage).toString()) / 2;
                }
                else if(mode == 3)  {
                    String s = "- | ";
                    if(stage < 20) {
                        int bonus = bestCombo;
                        if(bonus < 0)
                            bonus = 0;
                        s = (new StringBuffer()).append("").append(bonus).append(" | ").toString();
                    }
                    dx += font.stringWidth(s) + font.stringWidth((new StringBuffer()).append(getText(82)).append(" ").append(stage).toString()) / 2;
                }
                Sprite scoreIcon = getSprite(200);
                scoreIcon.draw(g, dx, RollCanvas.screenHeight + 1 -
                font.height / 2, spriteFrame % 5 * 38, 0, 38, 38, 3);
                spriteFrame++;
                if(spriteFrame >= 15) {
                    spriteFrame = 0;
                    if(mode != 0)
                        showBonus = false;
                }
            }
            if(mode == 1) {
                String line = (new StringBuffer()).append("").append(score).append(" | ").append(getText(82)).append(" ").append(stage).toString();
                font.drawString(g, line, opt_x, RollCanvas.screenHeight - 1, 36);
            }
            if(mode == 0) {
                font.drawString(g, (new StringBuffer()).append("").append(score).toString(), opt_x, RollCanvas.screenHeight - 0, 36);
                opt_x += font.stringWidth((new StringBuffer()).append("").append(score).toString());
                Sprite goalIcon = getSprite(197);
                opt_x++;
                goalIcon.draw(g, opt_x, RollCanvas.screenHeight - 3 + 1, 36);
                opt_x += goalIcon.width;
                opt_x++;
                TextFont f1 = host.getFont(189);
                f1.setStyle(6);
                f1.drawString(g, (new StringBuffer()).append("").append(goalScores[world][stage]).toString(), opt_x, RollCanvas.screenHeight + 1 - 3, 36);
            }
            if(mode == 3) {
                String line = "- | ";
                if(stage < 20) {
                    int bonus_2 = bestCombo;
                    if(bonus_2 < 0)
                        bonus_2 = 0;
                    line = (new StringBuffer()).append("").append(bonus_2).append(" | ").toString();
                }
                font.drawString(g, (new StringBuffer()).append(line).append(getText(82)).append(" ").append(stage).toString(), opt_x, RollCanvas.screenHeight - 1, 36);
            }
        }
    }

    /**
     * Repaints the background only when redraw is set. On the first such repaint it also copies
     * the bottom 30-pixel strip and the area behind the timer bar into frameImage and barImage,
     * shifted by each image's screen position. For example, a 240-pixel screen with a 172-pixel
     * bar gives i = 34.
     */
    private void drawBoardBackground(Graphics g) {
        Graphics crossG = null;
        Graphics barG = null;
        boolean isFirst = false;
        if(barWidth == -1) {
            initSizes();
        }
        if(redraw) {
            barDirty = true;
            if(firstFrame) {
                firstFrame = false;
                if(frameImage == null) {
                    frameImage = Image.createImage(120, 30);
                }
                if(barImage == null) {
					barImage = Image.createImage(barWidth, getSprite(193).height);
                }
                isFirst = true;
                crossG = frameImage.getGraphics();
                barG = barImage.getGraphics();
            }
            int i = RollCanvas.screenWidth - barWidth >> 1;
            Sprite bg = getSprite(13);
            bg.draw(g, 0,
            centerY - (bg.height >> 1) + 5, RollCanvas.screenWidth, bg.height);
            if(isFirst) {
                bg.draw(crossG, 0,
                centerY - (bg.height >> 1) + 5 -
                (RollCanvas.screenHeight - 30), 120, bg.height);
                bg.draw(barG, -i, centerY - (bg.height >> 1) + 5 -
                2, 120, bg.height);
            }
            int dx = RollCanvas.screenWidth - 208 >> 1;
            int y = RollCanvas.screenHeight - 224 >> 1;
            Sprite caps = getSprite(140);
            caps.draw(g, dx, y);
            if(isFirst)
                caps.draw(barG, dx - i, y - 2);
            y += caps.height;
            Sprite midSprite = getSprite(142);
            midSprite.draw(g, dx, y);
            Sprite pip = getSprite(143);
            pip.draw(g, dx + 208, y, 24);
            y += pip.height;
            Sprite bottom = getSprite(141);
            bottom.draw(g, dx, y);
            if(isFirst) {
                bottom.draw(crossG, dx, y - (RollCanvas.screenHeight - 30));
            }
            redraw = false;
        }
        // The center sprite is drawn every frame, unlike the background, because the units and
        // cells around it move.
        Sprite cycle = getSprite(139);
        cycle.setFrame(0);
        cycle.draw(g, centerX, centerY, 10);
        if(isFirst) {
            cycle.draw(crossG, centerX, centerY - (RollCanvas.screenHeight - 30), 10);
        }
        cycle.setFrame(1);
        cycle.draw(g, centerX, centerY, 6);
        if(isFirst) {
            cycle.draw(crossG, centerX, centerY - (RollCanvas.screenHeight - 30), 6);
        }
        // The cached bottom strip is pasted every frame except during the intro, covering whatever
        // the moving board drew over the frame.
        if(phase != 33)  {
            g.drawImage(frameImage, 0, RollCanvas.screenHeight - frameImage.getHeight(), 20);
        }
    }

    public final void load(InputStream fileName) {
        // Loads the main reel's layout from the stream; loadLevel must already have built the
        // reel.
        board.load(fileName);
    }

    public final void loadSideBoard(InputStream fileName) {
        // Only valid for kind 6, the one kind where loadLevel creates the side reel.
        sideBoard.load(fileName);
    }

    private Sprite getSprite(int eh) {
        return host.getSprite(eh);
    }

    private String getText(int st) {
        // Strings come from the host's table for the current language.
        return host.getStringTable(GameCanvas.langIndex()).getString(st);
    }

}
