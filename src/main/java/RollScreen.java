/*
 * Runs the menu screens, in-game overlay screens and start-up animations of the game on top of
 * ScreenBase, using the owning GameCanvas for sprites, strings, sound and game events. Input
 * arrives through onKeyEvent, onCommand and onScreenEvent, and each routes by screenMode: menu
 * modes (isMenuScreen) go to handleMenuEvent, overlay modes (isOverlayScreen) go to
 * handleOverlayEvent, and a create-screen command builds the item tree in buildScreen or
 * createScreen. Navigation passes through goScreen, which keeps history only between non-overlay
 * screens. Modes 8 and 9 skip the item tree: update steps the timed splash and intro state machine
 * and paint draws it directly. Custom item types 13, 16, 17 and 18 are built, painted and keyed
 * here, and options persist in the record "opt_roll".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class RollScreen extends ScreenBase
{

    /**
     * Selects the die-count and script tables in dieCount and currentScripts (cases 0 to 3), and
     * offsets text ids 72 and 76 on screen 24. While it is -1, dieCount returns 0 and
     * currentScripts returns null.
     */
    public int difficulty = -1;
    /**
     * 0 lets the back command in onCommand fall through to goBack; 1 sends commands that no
     * handler takes on to subMenu. Only setSubMode changes it.
     */
    private int subMode;
    /**
     * Layout handles built once in the constructor: A, B and C go to addMenuItem, D, E and F to
     * addBarItem, and drawItem puts C in place of A for a moment to draw locked modes.
     */
    private int layoutA;
    private int layoutB;
    private int layoutC;
    private int layoutD;
    private int layoutE;
    private int layoutF;
    /**
     * Highlight trail. drawItem stores the focused item in prevFocus; on event 38 the earlier
     * value moves to oldFocus; paint repaints oldFocus and hands it to focusSlot, and the next
     * paint repaints focusSlot and clears it. The old item is therefore drawn with highlight style
     * 1 and then style 2 before it leaves the trail.
     */
    public int prevFocus = -1;
    public int oldFocus = -1;
    public int focusSlot = -1;
    public GameCanvas owner;
    /**
     * Created lazily on keyCode 3. keyCode 1, showSubMenu and currentTitle dereference it
     * directly, so they depend on that key having arrived first.
     */
    private MenuController subMenu = null;
    /**
     * Refreshed from RollCanvas on every onKeyEvent. barHeight is the height of sprite 7 and
     * shortens the full-screen container on screens 7 and 1.
     */
    private int screenWidth;
    private int screenHeight;
    private int barHeight;
    /**
     * Set by showInfo and read by buildScreen case 3: infoTitle is a text id for the screen title,
     * and infoText is a string index in table 33 + language, where the value 4 selects the
     * scrolling credits.
     */
    private int infoTitle;
    private int infoText;
    /**
     * Mode index sent as the Integer data of event 102. It is set from the screen 10 choice (item
     * 14 gives 0, 15 gives 1, 16 gives 2, 17 gives 3), and buildScreen sets it again to screen -
     * 11 for screens 12 to 14.
     */
    private int titleKey = -1;
    private int chosenLevel = -1;
    private boolean lightOn = true;
    public boolean soundOn = true;
    /**
     * While true, keyCode 2 opens the language screen before any language resources load. Choosing
     * on screen 1 clears it; changing language on screen 2 sets it again.
     */
    public boolean languagePrompt = true;
    /**
     * Language offset added to resource ids 2 and 8 and to string table 33. It comes from language
     * item ids 3 to 6, so it lies in 0 to 3.
     */
    public int language = 0;
    public int selectedIndex = -1;
    /**
     * Options load only once, on the first keyCode 2 or 3.
     */
    public boolean firstRun = true;
    /**
     * Title and body text id left by addTitle for the shared text-overlay layout in createScreen.
     */
    private String pendingTitle;
    private int pendingTextId = 0;
    /**
     * Overlay to reopen when screen 20 is closed. -1 means openPauseMenu opened screen 20
     * directly, and resumeFromPause then posts event 111 instead.
     */
    private int returnScreen;
    /**
     * Timing for splash and intro. Each update adds the real time since the last tick, capped at
     * 200 ms, so one long stall advances the splash by at most 200 ms.
     */
    private long lastTickMillis = 0L;
    private int elapsedMillis;
    /**
     * 0 runs the timed splash image, 1 runs the multi-step dice intro.
     */
    private int introMode;
    private int introStep = 0;
    /**
     * Holds a start time in most intro steps, but in steps 5 and 7 it counts ticks instead, so
     * each step that switches between the two uses must reset it.
     */
    private long stepStartMillis;
    /**
     * Per-die tables for the intro, 19 entries each and filled from outside: start delay in
     * paints, offset from screen centre, and the vertical bounce offsets read in step 5.
     * finishIntro nulls them all.
     */
    public int dieDelays[];
    public int dieX[];
    public int dieY[];
    public int dieStartY[];
    /**
     * Per-die intro frame: -1 means not yet dropped, 0 is the small drop sprite, 1 to 3 are
     * landing frames, and 3 is final.
     */
    private int faceSet[] = new int[19];
    private boolean allLanded = false;
    private int fadeFrame = 0;
    /**
     * Label handles on level screens 12 to 14. pairRow and totalRow share one position and swap
     * visibility; valueRow and sumRow sit at the height of bonusRow.
     */
    private int pairRow = -1;
    private int totalRow = -1;
    private int bonusRow = -1;
    private int sumRow = -1;
    private int valueRow = -1;
    private int modeDescription = -1;
    public int languageLabel = -1;
    public int containerId;
    /**
     * Items on overlay 26 that blink together on command 3.
     */
    private int scoreIcon = 0;
    private int scoreLabel = 0;
    private int scoreTarget = 0;
    /**
     * Picks the round text (94 + roundIndex) and the 1-based number shown on the keyCode 12
     * overlay.
     */
    public int roundIndex = 0;
    public boolean tutorialActive = false;
    /**
     * State of the credits scroller: scrollY is the top line's offset from the item top,
     * scrollIndex is the first visible line, scrollSpeed is pixels per paint (2 to 10), and
     * scrollFlag speeds it up.
     */
    public int scrollY;
    public int scrollIndex;
    public int scrollSpeed;
    public boolean scrollFlag;
    /**
     * Level picker slide animation: arrowDir is -1 when idle, 0 after a step left and 1 after a
     * step right; arrowFrame runs 0 to 2 over three paints.
     */
    private int arrowFrame = 0;
    private int arrowDir = -1;
    /**
     * Level shown in the picker, kept from 0 to 5 by levelPickerKey and drawLevelPicker.
     */
    private int levelCursor = 0;
    /**
     * Coordinates of the seven cells the demo dice move between; addDemo reads seven entries from
     * each, so both must be set before a screen 24 is built.
     */
    public int cellX[] = null;
    public int cellY[] = null;
    public Cell cells[];
    public Die dieSprites[];
    /**
     * Demo playback position: animSet chooses the script, frame the step inside it, and scriptTime
     * the clock at the last wait command.
     */
    private int animSet = 0;
    private int frame = 0;
    private long scriptTime = 0L;
    /**
     * Dice per script for difficulty 0, indexed by animSet; dieCount needs one entry for each
     * script in scriptsEasy.
     */
    private int sizesEasy[] = {
        3, 5, 5
    };
    /**
     * Scripts for difficulty 0, indexed [animSet][frame][entry][field], with each entry laid out
     * as runScriptStep reads it; assigned from outside.
     */
    public int scriptsEasy[][][][];
    private int sizesMedium[] = {
        5, 5
    };
    public int scriptsMedium[][][][];
    private int sizesHard[] = {
        6
    };
    public int scriptsHard[][][][];
    private int sizesExpert[] = {
        4, 5, 5
    };
    public int scriptsExpert[][][][];

    /**
     * Starts in subMode 0 and builds the six item layouts once, so that addMenuItem and addBarItem
     * can reuse the handles.
     */
    public RollScreen(GameCanvas game)
    {
        super(game);
        subMode = 0;
        owner = game;
        layoutB = layoutOf(-1, 0, 1, 0, -1, -1, -1);
        layoutA = layoutOf(10, 0, 1, 2, -1, -1, -1);
        layoutC = layoutOf(-1, 0, 1, 1, -1, -1, -1);
        layoutE = layoutOf(-1, 0, 1, 3, 0, 5, 0);
        layoutD = layoutOf(192, 0, 1, 3, 0, 5, 0);
        layoutF = layoutOf(-1, 0, 1, 3, 0, 5, 0);
    }

    /**
     * Returns subMenu's save key for its selected slot; owner.saveRecord uses it whenever progress
     * is stored from this screen.
     */
    public final String currentTitle()
    {
        String s;
        return s = subMenu.getSaveKey(subMenu.selectedSlot);
    }

    /**
     * Stores and persists the flag at once, then plays the default sound only when sound is on and
     * the mode is 6 or 7 (the two screens that set sound); in every other case it stops sound.
     */
    private void setSoundEnabled(boolean on)
    {
        soundOn = on;
        saveOptions();
        int mode = screenMode;
        if(soundOn && (mode == 7 || mode == 6))
            GameCanvas.playDefaultSound();
        else
            GameCanvas.stopSound();
    }

    private void setLightOn(boolean flag)
    {
        lightOn = flag;
        saveOptions();
    }

    /**
     * Record layout is sound, light, language byte, then languagePrompt; loadOptions must read the
     * same fields in the same order. Any exception is ignored, so a failed write leaves the
     * earlier record unchanged.
     */
    private void saveOptions()
    {
        try
        {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(stream)).writeBoolean(soundOn);
            out.writeBoolean(lightOn);
            out.writeByte(language);
            out.writeBoolean(languagePrompt);
            // Writing the record before out.close() is enough here, because DataOutputStream
            // writes straight through to the byte array.
            RollCanvas.writeRecord("opt_roll", stream.toByteArray());
            out.close();
        }
        catch(Exception e) { }
    }

    /**
     * When no record exists, the fields keep their declared defaults. setSoundEnabled and
     * setLightOn each call saveOptions during the read, so the record is written again while
     * language and languagePrompt still hold their values from before the load.
     */
    private void loadOptions()
    {
        try
        {
            byte buf[];
            if((buf = RollCanvas.readRecord("opt_roll")) != null)
            {
                ByteArrayInputStream stream = new ByteArrayInputStream(buf);
                DataInputStream in = new DataInputStream(stream);
                setSoundEnabled(in.readBoolean());
                setLightOn(in.readBoolean());
                language = in.readByte();
                (new StringBuffer()).append("Cur lang ").append(language).toString();
                languagePrompt = in.readBoolean();
                in.close();
            }
        }
        catch(Exception exception) { }
    }

    /**
     * Handles commands from ScreenBase and subMenu. The switch deals with states that need
     * mode-specific handling and either returns or breaks; a break falls through to the generic
     * routing at the end, so a create-screen command (30) also reaches the menu or overlay handler
     * afterwards.
     */
    public final void onCommand(int state, int index, Object data)
    {
        switch(state)
        {
        // State 3 arrives every tick, but only overlay 26 uses it, to blink its score items.
        case 3: // '\003'
            if(screenMode == 26)
                handleOverlayEvent(screenMode, state, index);
            return;

        case 30: // '\036'
            {
                (new StringBuffer()).append("Event Create Screen ").append(index).toString();
                int screen = index;
                // Menu modes get an item tree from buildScreen and overlay modes from
                // createScreen; any other value creates nothing.
                if(isMenuScreen(index))
                    buildScreen(screen);
                else
                if(isOverlayScreen(screen))
                    createScreen(screen);
                break;
            }

        case 31: // '\037'
            // Lists every overlay except 20, 21 and 35; those three fall to the generic routing
            // below, which still sends them to handleOverlayEvent.
            if(screenMode != 23 && screenMode != 22 && screenMode != 24 && screenMode != 25 && screenMode != 26 && screenMode != 27 && screenMode != 28 && screenMode != 29 && screenMode != 30 && screenMode != 31 && screenMode != 33 && screenMode != 34 && screenMode != 32)
            {
                if(screenMode == 17)
                {
                    handleMenuEvent(screenMode, state, index);
                    return;
                }
                break;
            }
            handleOverlayEvent(screenMode, state, index);
            return;

        case 32: // ' '
            {
                int i3 = 0;
                // State 32 maps each mode to its destination: splash 0 goes to the exit confirm 5,
                // screens 1 and 7 quit, in-game screens post event 113 with 0 or 1, and the
                // mode-select and level screens reopen their parent with the right item focused.
                if(screenMode == 0)
                {
                    goScreen(5);
                } else
                if(screenMode == 17)
                {
                    handleMenuEvent(screenMode, state, index);
                } else
                if(screenMode == 7)
                {
                    owner.quit();
                } else
                if(screenMode == 1)
                {
                    owner.quit();
                } else
                if(screenMode == 20)
                {
                    // While stageScreen is in mode 4 with the tutorial running, closing the menu
                    // unloads the stage with Integer 2 instead of posting 113.
                    if(owner.stageScreen.mode == 4 && tutorialActive)
                        owner.stageScreen.unload(false, new Integer(2));
                    else
                        owner.postEvent(113, 0, null);
                } else
                if(screenMode == 21)
                {
                    owner.postEvent(113, 1, null);
                } else
                if(screenMode == 35)
                {
                    owner.postEvent(113, 0, null);
                } else
                if(screenMode == 10)
                {
                    openOption(0, 4);
                } else
                if(screenMode == 11)
                {
                    openOption(10, 14);
                } else
                if(screenMode == 13)
                {
                    openOption(10, 16);
                } else
                if(screenMode == 12)
                {
                    openOption(10, 15);
                } else
                if(screenMode == 14)
                {
                    openOption(10, 17);
                } else
                if(isOverlayScreen(screenMode))
                {
                    returnScreen = screenMode;
                    owner.stageScreen.redraw = true;
                    goScreen(20);
                } else
                if(subMode == 0 && !isOverlayScreen(screenMode))
                    goBack();
                break;
            }

        default:
            break;
        }
        int mode;
        // Generic routing: menu and overlay modes get their own handler, and any other mode goes
        // to subMenu, but only in subMode 1.
        if(isMenuScreen(mode = screenMode))
        {
            handleMenuEvent(mode, state, index);
            return;
        }
        if(isOverlayScreen(mode))
        {
            handleOverlayEvent(mode, state, index);
            return;
        }
        if(subMode == 1)
            subMenu.handleEvent(state, index);
    }

    /**
     * keyCode is checked first and each match returns; firedState is consulted only when keyCode
     * matched nothing, and if neither matches, control goes to subMenu.handleBack.
     */
    public final void onKeyEvent(int keyCode, int firedState)
    {
        screenWidth = RollCanvas.screenWidth;
        screenHeight = RollCanvas.screenHeight;
        barHeight = sprite(7).height;
        // The default sound plays for every keyCode outside this list, including 0, 1 and 4.
        if(keyCode != 3 && keyCode != 2 && keyCode != 7 && keyCode != 8 && keyCode != 16 && keyCode != 10 && keyCode != 9 && keyCode != 13 && keyCode != 11 && keyCode != 12 && keyCode != 14 && keyCode != 15 && keyCode != 17 && keyCode != 18 && keyCode != 19)
            GameCanvas.playDefaultSound();
        if(keyCode == 1)
        {
            // Passes the selected index to subMenu, which keyCode 3 must have created earlier.
            subMenu.submitScore(selectedIndex);
            return;
        }
        // Options load before the first screen is built, so the sound and language choices already
        // apply to it.
        if((keyCode == 3 || keyCode == 2) && firstRun)
        {
            loadOptions();
            firstRun = false;
        }
        // Creates subMenu if needed, drops all history and opens screen 7, the sound prompt.
        if(keyCode == 3)
        {
            if(subMenu == null)
                subMenu = new MenuController(this);
            clearScreens();
            goScreen(7);
            return;
        }
        if(keyCode == 2)
        {
            // The language screen opens with the stored language item (3 + language) focused.
            if(languagePrompt)
            {
                clearScreens();
                openOption(1, 3 + language);
                return;
            }
            // Loads resources 2 + language and 8 + language for the chosen language, then
            // re-enters with keyCode 3 to show screen 7.
            owner.loadResource(2 + language, true);
            owner.loadResource(8 + language, true);
            onKeyEvent(3, 0);
            return;
        }
        if(keyCode == 7)
        {
            openPauseMenu();
            return;
        }
        if(keyCode == 8)
        {
            goScreen(21);
            return;
        }
        if(keyCode == 16)
        {
            goScreen(35);
            return;
        }
        if(keyCode == 9)
        {
            goScreen(23);
            return;
        }
        if(keyCode == 13)
        {
            addTitle(22, getText(70), 71);
            return;
        }
        if(keyCode == 11)
        {
            addTitle(25, getText(84), 85);
            return;
        }
        if(keyCode == 12)
        {
            // Example: with roundIndex 0, the title is text 97 followed by " 1" and the body is
            // text 94; with roundIndex 2, it is " 3" and text 96.
            addTitle(27, (new StringBuffer()).append(getText(97)).append(" ").append(roundIndex + 1).toString(), 94 + roundIndex);
            return;
        }
        if(keyCode == 10)
        {
            goScreen(24);
            return;
        }
        if(keyCode == 14)
        {
            addTitle(29, getText(109), 110);
            return;
        }
        if(keyCode == 15)
        {
            addTitle(32, getText(16), 116);
            return;
        }
        if(keyCode == 17)
        {
            addTitle(31, getText(114), 115);
            return;
        }
        if(keyCode == 18)
        {
            addTitle(33, getText(15), 112);
            return;
        }
        if(keyCode == 19)
        {
            addTitle(34, getText(17), 113);
            return;
        }
        if(keyCode == 4)
        {
            goScreen(17);
            return;
        }
        if(firedState == 5)
        {
            goScreen(11);
            return;
        }
        if(firedState == 1)
        {
            if(screenMode == 16)
            {
                goScreen(10);
                return;
            }
            // pendingSlot is read before setScreen rebuilds the current screen and is set back
            // afterwards, so the rebuild keeps focus in place.
            int focus = pendingSlot;
            setScreen(screenMode);
            setFocus(focus);
            return;
        }
        if(firedState == 2)
        {
            // In tutorial mode this firedState goes to screen 4 rather than mode select 10.
            if(tutorialActive)
            {
                goScreen(4);
                return;
            }
            goScreen(10);
            return;
        }
        if(firedState == 3)
        {
            goScreen(13);
            return;
        }
        if(firedState == 4)
        {
            goScreen(12);
            return;
        }
        showSubMenu();
    }

    private void showSubMenu()
    {
        subMenu.handleBack();
    }

    /**
     * History is pushed only when neither the current nor the target screen is an overlay, so
     * overlays never stack on it. Roots 0, 10 to 14 and 17 clear history after the push, which
     * drops the entry just added. Example: going from 6 to 2 pushes 6; going from 20 to 23 pushes
     * nothing.
     */
    private void goScreen(int screen)
    {
        if(!isOverlayScreen(screenMode) && !isOverlayScreen(screen))
            pushScreen();
        if(screen == 0 || screen == 17 || screen == 10 || screen == 11 || screen == 12 || screen == 14 || screen == 13)
            clearScreens();
        setScreen(screen);
    }

    /**
     * Opens the screen and focuses the item with id opt if it exists. On screen 10 the description
     * label must follow the new focus, so it is refreshed as well.
     */
    private void openOption(int screen, int opt)
    {
        goScreen(screen);
        int index;
        if((index = findItem(opt)) != -1)
            setFocus(index);
        if(screen == 10)
            updateModeDescription();
    }

    /**
     * styles[style] gives the sprite index at [0] (where -1 means draw nothing), the frame at [1]
     * and slice widths at [4], [5] and [6]. Example: width 100 with caps 4 and 4 and middle 8
     * draws the left cap at x, stretches the 8-pixel middle to 92 at x + 4, and copies the right
     * cap from source x 12 to x + 96.
     */
    public final void drawStyledBar(Graphics g, int style, int x, int y, int width)
    {
        int model[];
        if((model = styles[style])[0] == -1)
            return;
        Sprite bar;
        (bar = sprite(model[0])).setFrame(model[1]);
        int leftCap = model[4];
        int middle = model[5];
        int rightCap = model[6];
        int height = bar.height;
        if(leftCap > 0)
            bar.draw(g, x, y, 0, 0, leftCap, height);
        if(middle > 0)
            bar.draw(g, x + leftCap, y, width - leftCap - rightCap, height, leftCap, 0, middle, height);
        if(rightCap > 0)
            bar.draw(g, x + width - rightCap, y, leftCap + middle, 0, rightCap, height);
    }

    /**
     * Any screen reached through showInfo is built by buildScreen case 3 from infoTitle and
     * infoText.
     */
    private void showInfo(int title, int text)
    {
        infoTitle = title;
        infoText = text;
        goScreen(3);
    }

    /**
     * Modes 0 to 7 and 10 to 17. Intro modes 8 and 9 are in neither this set nor the overlay set.
     */
    private static boolean isMenuScreen(int mode)
    {
        if(mode == 0 || mode == 1 || mode == 2 || mode == 3 || mode == 4 || mode == 5 || mode == 6 || mode == 7 || mode == 10 || mode == 11 || mode == 13 || mode == 12 || mode == 14 || mode == 15 || mode == 16 || mode == 17)
            return true;
        else
            return false;
    }

    /**
     * Modes 20 to 35, the screens drawn over the running stage.
     */
    public static boolean isOverlayScreen(int mode)
    {
        if(mode == 20 || mode == 21 || mode == 35 || mode == 23 || mode == 22 || mode == 24 || mode == 25 || mode == 26 || mode == 27 || mode == 28 || mode == 29 || mode == 30 || mode == 31 || mode == 33 || mode == 34 || mode == 32)
            return true;
        else
            return false;
    }

    public final void onScreenEvent(int mode, int action, Object data)
    {
        // During the intro any key skips ahead: the exit key quits, in mode 1 the intro ends at
        // once, and in mode 0 the splash jumps forward.
        if(mode == 0 && (screenMode == 9 || screenMode == 8))
        {
            if(action == RollCanvas.exitKey)
                owner.quit();
            else
            if(introMode == 1)
                finishIntro();
            else
            if(introMode == 0)
                skipSplash();
        } else
        if(mode == 3 && screenMode == 26)
            onCommand(mode, action, data);
        else
        if(mode == 36)
            owner.setRightLabel(getText(7));
        else
        if(mode == 37)
            owner.setRightLabel(getText(35));
        else
        if(mode == 145 || mode == 146 || mode == 147 || mode == 148)
            onCommand(mode, action, data);
        else
        if(mode == 30)
            setScreen(action);
        else
            super.onScreenEvent(mode, action, data);
    }

    /**
     * Stores the overlay's title string and body text id before goScreen, because createScreen
     * reads them while it builds screen i.
     */
    private void addTitle(int i, String s, int j)
    {
        pendingTitle = s;
        pendingTextId = j;
        goScreen(i);
    }

    private void openPauseMenu()
    {
        returnScreen = -1;
        goScreen(20);
    }

    private void resumeFromPause()
    {
        // -1 means screen 20 was opened on its own, so closing it hands control back to the game
        // through event 111; otherwise the stage is redrawn under the overlay that was there
        // before.
        if(returnScreen == -1)
        {
            owner.postEvent(111, 0, null);
            return;
        }
        owner.stageScreen.redraw = true;
        goScreen(returnScreen);
    }

    /**
     * Every die starts at -1, not yet dropped. setScreen is used instead of goScreen, so the intro
     * leaves no history entry.
     */
    private void startIntro()
    {
        introMode = 1;
        introStep = 0;
        for(int i = 0; i < 19; i++)
            faceSet[i] = -1;

        allLanded = false;
        lastTickMillis = System.currentTimeMillis();
        setScreen(9);
        elapsedMillis = 3000;
    }

    /**
     * Advances the intro state machine once per update. Step 0 waits for drawIntro to report all
     * dice landed; steps 1 and 2 last 500 ms each; steps 3 and 4 last one tick each; steps 5 and 7
     * count 8 and 6 ticks in stepStartMillis; steps 6 and 8 last 300 ms; steps 9 and 10 last 2000
     * ms each, and then finishIntro runs.
     */
    private void updateAnimation()
    {
        long currentTimeMillis;
        int delta;
        if((delta = (int)((currentTimeMillis = System.currentTimeMillis()) - lastTickMillis)) > 200)
            delta = 200;
        lastTickMillis = currentTimeMillis;
        elapsedMillis += delta;
        if(introMode == 1)
        {
            switch(introStep)
            {
            case 0: // '\0'
                if(allLanded)
                {
                    introStep = 1;
                    stepStartMillis = currentTimeMillis;
                }
                break;

            case 1: // '\001'
                if(currentTimeMillis - stepStartMillis > 500L)
                {
                    introStep = 2;
                    stepStartMillis = currentTimeMillis;
                }
                break;

            case 2: // '\002'
                if(currentTimeMillis - stepStartMillis > 500L)
                {
                    introStep = 3;
                    stepStartMillis = currentTimeMillis;
                }
                break;

            case 3: // '\003'
            case 4: // '\004'
                introStep++;
                // Reset to zero because steps 5 and 7 use this field as a tick counter, not a
                // time.
                stepStartMillis = 0L;
                break;

            case 5: // '\005'
                stepStartMillis++;
                // Counts ticks 1 to 8. drawIntro reads it as an index into dieStartY while the
                // value is still 0 to 7, so dieStartY needs at least eight entries.
                if(stepStartMillis >= 8L)
                {
                    introStep++;
                    stepStartMillis = currentTimeMillis;
                }
                break;

            case 6: // '\006'
                if(currentTimeMillis - stepStartMillis > 300L)
                {
                    introStep++;
                    stepStartMillis = 0L;
                }
                break;

            case 7: // '\007'
                stepStartMillis++;
                if(stepStartMillis >= 6L)
                {
                    introStep++;
                    stepStartMillis = currentTimeMillis;
                }
                break;

            case 8: // '\b'
                if(currentTimeMillis - stepStartMillis > 300L)
                {
                    introStep++;
                    stepStartMillis = currentTimeMillis;
                }
                break;

            case 9: // '\t'
                if(currentTimeMillis - stepStartMillis > 2000L)
                {
                    introStep++;
                    stepStartMillis = currentTimeMillis;
                }
                break;

            case 10: // '\n'
                if(currentTimeMillis - stepStartMillis > 2000L)
                    finishIntro();
                break;

            default:
                break;
            }
        }
        // The splash ends after 3000 ms of capped time, or earlier when skipSplash pushes
        // elapsedMillis to 3000.
        if(introMode == 0 && elapsedMillis >= 3000)
            skipSplash();
    }

    /**
     * Frees the per-die arrays and resource 7, which only the intro uses, then hands control to
     * subMenu.handleBack.
     */
    private void finishIntro()
    {
        faceSet = null;
        dieDelays = null;
        dieX = null;
        dieY = null;
        dieStartY = null;
        owner.unloadResource(7);
        showSubMenu();
    }

    /**
     * Draws one intro frame on a black fill, reading the step chosen by updateAnimation; step 0
     * also computes allLanded and advances the dice during the paint.
     */
    private void drawIntro(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if(introMode == 0)
        {
            // Splash progress in percent of 3000 ms; for example, 1500 ms gives 50.
            drawSplash(g, 31, elapsedMillis * 100 / 3000);
            return;
        }
        if(introMode == 1)
            switch(introStep)
            {
            case 0: // '\0'
                allLanded = true;
                // allLanded stays true only if every die that had started was already on frame 3
                // before this paint. A die that moves from frame 0, 1 or 2 clears it.
                for(int die = 0; die < 19; die++)
                {
                    if(dieDelays[die] == 0)
                        faceSet[die] = 0;
                    // The delay keeps counting down below zero; only the paint on which it equals
                    // 0 matters, and that paint starts the die at frame 0.
                    dieDelays[die]--;
                    if(faceSet[die] != -1)
                    {
                        paintSlot(g, die);
                        faceSet[die]++;
                        if(faceSet[die] > 3)
                            faceSet[die] = 3;
                        else
                            allLanded = false;
                    }
                }
                break;

            case 1: // '\001'
                drawAllDice(g);
                break;

            case 2: // '\002'
                {
                    drawAllDice(g);
                    int elapsed = (int)(System.currentTimeMillis() - stepStartMillis);
                    // The curtains close in linear time over 500 ms to half the width minus 6; for
                    // example, on a 240-pixel screen at 250 ms, each curtain is (120 - 6) * 250 /
                    // 500 = 57 pixels wide.
                    drawCurtains(g, ((screenWidth >> 1) - 6) * elapsed / 500);
                    break;
                }

            case 3: // '\003'
            case 4: // '\004'
                {
                    drawCurtains(g, (screenWidth >> 1) - 6);
                    // Step 3 draws a black disc and step 4 a white one, each of diameter 150 at
                    // the centre, giving a one-tick flash.
                    if(introStep == 3)
                        g.setColor(0);
                    else
                        g.setColor(0xffffff);
                    g.fillArc((screenWidth >> 1) - 75, (screenHeight >> 1) - 75, 150, 150, 0, 360);
                    break;
                }

            case 5: // '\005'
            case 6: // '\006'
                {
                    int centerX = screenWidth >> 1;
                    int centerY = screenHeight >> 1;
                    drawCurtains(g, centerX - 6);
                    int rowY = centerY;
                    if(introStep == 5)
                        rowY += dieStartY[(int)stepStartMillis];
                    drawDiceRow(g, rowY, 0);
                    break;
                }

            case 7: // '\007'
            case 8: // '\b'
                {
                    int centerX = screenWidth >> 1;
                    int centerY = screenHeight >> 1;
                    int curtain = centerX - 6;
                    if(introStep == 7)
                        curtain += (int)stepStartMillis;
                    else
                        curtain += 5;
                    drawCurtains(g, curtain);
                    int row = (int)(stepStartMillis % 3L);
                    if(introStep == 8)
                        row = 0;
                    drawDiceRow(g, centerY, row);
                    break;
                }

            case 9: // '\t'
                {
                    int centerX = screenWidth >> 1;
                    int centerY = screenHeight >> 1;
                    drawCurtains(g, centerX - 1);
                    drawDiceRow(g, centerY, 0);
                    Sprite glow;
                    int glowWidth = (glow = sprite(29)).width / 3;
                    int elapsed = (int)(System.currentTimeMillis() - stepStartMillis);
                    // The sweep line crosses from x 0 to screenWidth + 40 over 2000 ms; for
                    // example, on a 240-pixel screen at 1000 ms it is at 140.
                    int sweepX = (screenWidth + 40) * elapsed / 2000;
                    // Clips show sprite 30 left of the sweep, logo frame 0 left of sweepX - 40,
                    // frame 1 in the 20-pixel band before sweepX - 20, and frame 2 in the last 20
                    // pixels before the line.
                    g.setClip(0, 0, sweepX, screenHeight);
                    sprite(30).draw(g, centerX, centerY, 3);
                    Sprite logo;
                    (logo = sprite(50)).setFrame(0);
                    g.setClip(0, 0, sweepX - 40, screenHeight);
                    logo.draw(g, centerX, centerY, 3);
                    logo.setFrame(1);
                    g.setClip(sweepX - 40, 0, 20, screenHeight);
                    logo.draw(g, centerX, centerY, 3);
                    logo.setFrame(2);
                    g.setClip(sweepX - 20, 0, 20, screenHeight);
                    logo.draw(g, centerX, centerY, 3);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(0xfcfc);
                    g.drawLine(sweepX - 1, 0, sweepX - 1, screenHeight);
                    g.drawLine(sweepX + 1, 0, sweepX + 1, screenHeight);
                    g.setColor(0xffffff);
                    g.drawLine(sweepX, 0, sweepX, screenHeight);
                    glow.setFrame(0);
                    // The glow sprite has three columns of glowWidth; fadeFrame picks one and
                    // moves on each paint, so the glow cycles every three frames.
                    glow.draw(g, sweepX, centerY, fadeFrame * glowWidth, 0, glowWidth, glow.height, 33);
                    glow.setFrame(2);
                    glow.draw(g, sweepX, centerY, fadeFrame * glowWidth, 0, glowWidth, glow.height, 17);
                    fadeFrame++;
                    if(fadeFrame >= 3)
                        fadeFrame = 0;
                    break;
                }

            case 10: // '\n'
                {
                    int centerX = screenWidth >> 1;
                    int centerY = screenHeight >> 1;
                    drawCurtains(g, centerX - 1);
                    drawDiceRow(g, centerY, 0);
                    sprite(30).draw(g, centerX, centerY, 3);
                    Sprite logo;
                    (logo = sprite(50)).setFrame(0);
                    logo.draw(g, centerX, centerY, 3);
                    break;
                }

            default:
                break;
            }
    }

    /**
     * Draws the two curtains of the given width from each side and a white edge line on the inner
     * side of the right one.
     */
    private void drawCurtains(Graphics g, int width)
    {
        Sprite curtain;
        (curtain = sprite(13)).setFrame(0);
        curtain.draw(g, 0, 0, width, screenHeight);
        curtain.setFrame(1);
        curtain.draw(g, width, 0);
        curtain.setFrame(0);
        curtain.draw(g, screenWidth - width, 0, width, screenHeight);
        g.setColor(0xffffff);
        g.drawLine(screenWidth - width - 1, 0, screenWidth - width - 1, screenHeight);
    }

    /**
     * Draws frames 0 and 1 of sprite 27 at the centre with different anchors, then a 92 x 92 cell
     * from sprite 28 at column row * 92 over them.
     */
    private void drawDiceRow(Graphics g, int y, int row)
    {
        int centerX = screenWidth >> 1;
        Sprite band;
        (band = sprite(27)).setFrame(0);
        band.draw(g, centerX, y, 10);
        band.setFrame(1);
        band.draw(g, centerX, y, 6);
        sprite(28).draw(g, centerX, y, row * 92, 0, 92, 92, 3);
    }

    private void drawAllDice(Graphics g)
    {
        for(int i = 0; i < 19; i++)
            paintSlot(g, i);

    }

    /**
     * Face 0 draws a 16 x 16 drop sprite; faces 1 to 3 take the 18-pixel column (face - 1) * 18 of
     * sprite 25, so face 3 starts at source x 36. The position is the screen centre plus the die's
     * offset.
     */
    private void paintSlot(Graphics g, int slot)
    {
        int face = faceSet[slot];
        int centerX = screenWidth >> 1;
        int centerY = screenHeight >> 1;
        if(face == 0)
        {
            sprite(26).draw(g, centerX + dieX[slot], centerY + dieY[slot], 0, 0, 16, 16, 3);
            return;
        }
        sprite(25).draw(g, centerX + dieX[slot], centerY + dieY[slot], (face - 1) * 18, 0, 18, 18, 3);
    }

    /**
     * The first skip only moves the splash timer to its end; the next update then sees 3000 and
     * calls this again, which starts the intro. So a key pressed at 1200 ms ends the splash on the
     * next tick.
     */
    private void skipSplash()
    {
        if(elapsedMillis < 3000)
        {
            elapsedMillis = 3000;
            return;
        }
        startIntro();
    }

    /**
     * Starts the splash from time zero in mode 9 without any history entry.
     */
    private void startSplash()
    {
        introMode = 0;
        lastTickMillis = System.currentTimeMillis();
        setScreen(9);
        elapsedMillis = 0;
    }

    // Splash image with horizontal bands that close in and out as percent advances.
    private void drawSplash(Graphics g, int id, int percent)
    {
        Sprite image = sprite(id);
        int x = screenWidth - image.width >> 1;
        int y = screenHeight - image.height >> 1;
        int height = image.height;
        int width = image.width;
        image.draw(g, x, y);
        // Band thickness runs from 8 down to 4 during the first quarter, is 0 (early return) from
        // 25 to 74 percent, then grows from 3 to 7 up to 99 percent and returns to 0 at 100.
        int band = 0;
        if(percent < 25)
            band = 8 - percent / 5;
        else
        {
            if(percent < 75)
                return;
            if(percent < 100)
                band = (percent - 60) / 5;
        }
        // Makes the band odd by subtracting one from even values: 8 becomes 7, 3 stays 3. Bars are
        // drawn every 6 pixels and centred on each multiple of 6.
        int oddBand = band + (band % 2 - 1);
        g.setColor(0);
        for(int bandY = 0; bandY < y + height + 6; bandY += 6)
            g.fillRect(x, bandY - (oddBand >> 1), width, oddBand);

    }

    /**
     * Intro modes 8 and 9 use drawIntro instead of the item tree. On other non-overlay screens,
     * paint then moves the highlight trail one stage along (oldFocus to focusSlot to cleared).
     */
    public final void paint(Graphics g)
    {
        if(screenMode != 9 && screenMode != 8)
            super.paint(g);
        else
            drawIntro(g);
        if(!isOverlayScreen(screenMode))
        {
            if(focusSlot != -1)
            {
                repaintItem(focusSlot);
                focusSlot = -1;
            }
            if(oldFocus != -1)
            {
                repaintItem(oldFocus);
                focusSlot = oldFocus;
                oldFocus = -1;
            }
        }
    }

    /**
     * Only the intro needs per-tick work here; other screens change only through events.
     */
    public final void update()
    {
        if(screenMode == 9 || screenMode == 8)
            updateAnimation();
    }

    /**
     * Event 38 moves the highlight trail along before the mode switch. Event 20 carries the chosen
     * item id in value, and each case maps ids to a screen or an owner event.
     */
    private void handleMenuEvent(int mode, int event, int value)
    {
        if(event == 38)
        {
            if(prevFocus != -1)
                oldFocus = prevFocus;
            prevFocus = pendingSlot;
        }
        switch(mode)
        {
        case 0: // '\0'
            if(event == 20)
            {
                if(value == 3)
                {
                    owner.postEvent(104, 0, null);
                    return;
                }
                if(value == 4)
                {
                    // The first choice of item 4 starts the game directly through event 109, sets
                    // owner.flagA and saves; after that, item 4 opens mode select 10.
                    if(!owner.flagA)
                    {
                        tutorialActive = false;
                        owner.postEvent(109, -1, null);
                        owner.flagA = true;
                        owner.saveRecord(currentTitle());
                        return;
                    }
                    goScreen(10);
                    return;
                }
                if(value == 8)
                {
                    goScreen(4);
                    return;
                }
                if(value == 9)
                {
                    goScreen(5);
                    return;
                }
                if(value == 5)
                {
                    goScreen(6);
                    return;
                }
                if(value == 6)
                {
                    subMenu.showLeaderboard();
                    return;
                }
            }
            break;

        case 1: // '\001'
            if(event == 38)
            {
                // While focus moves, the label shows that language's name from table 2, string 7 +
                // (id - 3); for example, item 5 shows string 9.
                setText(languageLabel, owner.getStringTable(2).getString(7 + (itemId(pendingSlot) - 3)));
                relayout();
                return;
            }
            if(event == 20)
            {
                clearScreens();
                // Item ids 3 to 6 map to language 0 to 3. The choice is stored with the prompt
                // turned off, the resources load, and keyCode 3 then opens screen 7.
                language = value - 3;
                languagePrompt = false;
                saveOptions();
                owner.loadResource(2 + language, true);
                owner.loadResource(8 + language, true);
                onKeyEvent(3, 0);
                return;
            }
            break;

        case 2: // '\002'
            if(event == 38)
            {
                setText(languageLabel, owner.getStringTable(2).getString(7 + (itemId(pendingSlot) - 3)));
                relayout();
                return;
            }
            if(event == 20)
            {
                int j;
                // Resources reload only on a real change: the old language's two resources are
                // unloaded before the new ones load, and the prompt is turned on again for the
                // next start.
                if((j = value - 3) != language)
                {
                    owner.unloadResource(2 + language);
                    owner.unloadResource(8 + language);
                    language = j;
                    owner.loadResource(2 + language, true);
                    owner.loadResource(8 + language, true);
                    languagePrompt = true;
                    saveOptions();
                    subMenu.clearNeighbors();
                }
                goBack();
                return;
            }
            break;

        case 4: // '\004'
            if(event == 20)
            {
                if(value == 83)
                {
                    tutorialActive = true;
                    owner.postEvent(109, -1, null);
                    return;
                }
                if(value == 118)
                {
                    // Each help item opens screen 3 with its own id as the title and a string
                    // index 0 to 3 as the body.
                    showInfo(118, 1);
                    return;
                }
                if(value == 119)
                {
                    showInfo(119, 0);
                    return;
                }
                if(value == 120)
                {
                    showInfo(120, 2);
                    return;
                }
                if(value == 6)
                {
                    showInfo(6, 3);
                    return;
                }
            }
            break;

        case 5: // '\005'
            if(event == 20)
            {
                if(value == 1)
                {
                    owner.quit();
                    return;
                }
                goBack();
                return;
            }
            break;

        case 6: // '\006'
            // The sound item toggles on event 20, 21 or 22, and its label is rewritten at once;
            // the other items react to event 20 only.
            if(event == 20 || event == 21 || event == 22)
            {
                if(value == 26)
                {
                    setSoundEnabled(!soundOn);
                    refreshSoundLabel();
                }
                if(event == 20 && value == 28)
                    subMenu.showMainMenu();
            }
            if(event == 20)
            {
                if(value == 32)
                    openOption(2, 3 + language);
                if(value == 29)
                    showInfo(29, 4);
            }
            break;

        case 7: // '\007'
            if(event == 20)
            {
                // Item 1 turns sound on and any other item turns it off, then history is cleared
                // and the splash starts.
                setSoundEnabled(value == 1);
                clearScreens();
                startSplash();
                return;
            }
            break;

        case 10: // '\n'
            if(event == 38)
                updateModeDescription();
            if(event == 20)
            {
                // With playCount at 0 or below, item 14 starts at once through event 107;
                // otherwise it opens screen 11 to choose.
                if(value == 14 && owner.playCount <= 0)
                {
                    titleKey = 0;
                    tutorialActive = false;
                    owner.postEvent(107, -1, null);
                    return;
                }
                if(value == 14)
                {
                    titleKey = 0;
                    goScreen(11);
                }
                if(value == 16)
                {
                    titleKey = 2;
                    goScreen(13);
                }
                // Items 15 and 17 do nothing while owner.totalScore is negative, which matches the
                // locked drawing in drawItem and text 22 in updateModeDescription.
                if(value == 15 && owner.totalScore >= 0)
                {
                    titleKey = 1;
                    goScreen(12);
                }
                if(value == 17 && owner.totalScore >= 0)
                {
                    titleKey = 3;
                    goScreen(14);
                    return;
                }
            }
            break;

        case 11: // '\013'
            if(event == 20)
            {
                if(value == 23)
                {
                    // Event 102 carries the start code in its int argument and titleKey as its
                    // data; here the code is playCount * 100.
                    owner.postEvent(102, owner.playCount * 100, new Integer(titleKey));
                    return;
                }
                if(value == 24)
                {
                    if(owner.playCount > 0)
                    {
                        goScreen(16);
                        return;
                    }
                    tutorialActive = false;
                    owner.postEvent(107, -1, null);
                    return;
                }
            }
            break;

        case 12: // '\f'
            if(event == 20)
            {
                chosenLevel = value;
                // Start code is level * 100 + 1; for example, level 3 sends 301.
                owner.postEvent(102, chosenLevel * 100 + 1, new Integer(titleKey));
                return;
            }
            break;

        case 13: // '\r'
            if(event == 20)
            {
                chosenLevel = value;
                // On screen 13, levels 1 and 5 send the special codes 600 and 700; every other
                // level sends level * 100, so level 2 sends 200.
                if(chosenLevel == 1)
                {
                    owner.postEvent(102, 600, new Integer(titleKey));
                    return;
                }
                if(chosenLevel == 5)
                {
                    owner.postEvent(102, 700, new Integer(titleKey));
                    return;
                }
                owner.postEvent(102, chosenLevel * 100, new Integer(titleKey));
                return;
            }
            break;

        case 14: // '\016'
            if(event == 20)
            {
                chosenLevel = value;
                owner.postEvent(102, chosenLevel * 100 + 1, new Integer(titleKey));
                return;
            }
            break;

        case 16: // '\020'
            if(event == 20)
            {
                if(value == 1)
                {
                    tutorialActive = false;
                    owner.postEvent(107, -1, null);
                    return;
                }
                goBack();
                return;
            }
            break;

        case 17: // '\021'
            // Screen 17 returns to the title screen 0 on events 31 and 32.
            if(event != 31 && event != 32)
                break;
            goScreen(0);
            return;

        default:
            break;
        }
    }

    /**
     * Handles overlays 20 to 35 with the same convention: event 20 carries a chosen item id, and
     * event 31 moves the overlay chain on, either opening the next overlay or posting an owner
     * event.
     */
    private void handleOverlayEvent(int mode, int event, int value)
    {
        switch(mode)
        {
        case 20: // '\024'
            // Same sound toggle as options screen 6, so the in-game menu changes the same stored
            // option.
            if((event == 20 || event == 21 || event == 22) && value == 26)
            {
                setSoundEnabled(!soundOn);
                refreshSoundLabel();
            }
            if(event == 20)
            {
                if(value == 41)
                {
                    owner.stageScreen.mode = 0;
                    owner.postEvent(103, 0, null);
                    return;
                }
                if(value == 3)
                {
                    resumeFromPause();
                    return;
                }
                if(value == 39)
                {
                    owner.postEvent(112, 0, null);
                    return;
                }
                if(value == 40)
                {
                    owner.postEvent(113, 0, null);
                    return;
                }
                if(value == 37)
                {
                    owner.stageScreen.unload(false, new Integer(2));
                    return;
                }
            }
            break;

        case 21: // '\025'
            if(event == 20)
            {
                if(value == 59)
                {
                    owner.postEvent(116, 0, null);
                    return;
                }
                if(value == 9)
                {
                    owner.postEvent(113, 1, new Integer(4));
                    return;
                }
            }
            break;

        case 22: // '\026'
            if(event == 31)
            {
                owner.stageScreen.redraw = true;
                goScreen(23);
                return;
            }
            break;

        case 23: // '\027'
            if(event == 31)
            {
                owner.postEvent(118, 0, null);
                return;
            }
            break;

        case 24: // '\030'
            if(event == 31)
                owner.postEvent(120, 0, null);
            break;

        case 25: // '\031'
            if(event == 31)
            {
                owner.stageScreen.redraw = true;
                goScreen(26);
                return;
            }
            break;

        case 26: // '\032'
            if(event == 3)
            {
                // Visible for 10 ticks out of each 20 of owner.frameTick, so the three score items
                // blink together.
                boolean flag = owner.frameTick % 20 < 10;
                setVisible(scoreLabel, flag);
                repaintItem(scoreLabel);
                setVisible(scoreIcon, flag);
                repaintItem(scoreIcon);
                setVisible(scoreTarget, flag);
                repaintItem(scoreTarget);
            }
            if(event == 31)
            {
                // In the tutorial this overlay unloads the stage instead of moving on to overlay
                // 28.
                if(tutorialActive)
                {
                    owner.stageScreen.unload(false, new Integer(2));
                    return;
                }
                owner.stageScreen.redraw = true;
                addTitle(28, getText(98), 99);
                return;
            }
            break;

        case 27: // '\033'
            if(event == 31)
            {
                owner.postEvent(123, 0, null);
                return;
            }
            break;

        case 28: // '\034'
            if(event == 31)
            {
                owner.stageScreen.mode = 0;
                owner.postEvent(103, 0, null);
                return;
            }
            break;

        case 29: // '\035'
            if(event == 31)
            {
                owner.stageScreen.redraw = true;
                addTitle(30, getText(109), 111);
                return;
            }
            break;

        case 30: // '\036'
            if(event == 31)
            {
                // Resets progress, unloads the stage without data and marks owner.retried.
                owner.resetProgress(false);
                owner.stageScreen.unload(false, null);
                owner.retried = true;
                return;
            }
            break;

        case 31: // '\037'
            if(event == 31)
            {
                owner.postEvent(127, 0, null);
                return;
            }
            break;

        case 32: // ' '
            if(event == 31)
            {
                // After world 6, completion is flagged and saved before overlay 31 is shown; any
                // other world posts event 127 directly.
                if(owner.stageScreen.world == 6)
                {
                    owner.gameCompleted = true;
                    owner.saveRecord(currentTitle());
                    addTitle(31, getText(114), 115);
                    return;
                }
                owner.postEvent(127, 0, null);
                return;
            }
            break;

        case 33: // '!'
        case 34: // '"'
            if(event == 31)
            {
                owner.postEvent(132, 0, null);
                return;
            }
            break;

        case 35: // '#'
            if(event == 20)
            {
                if(value == 59)
                {
                    owner.postEvent(128, 0, null);
                    return;
                }
                if(value == 9)
                {
                    owner.postEvent(113, 0, new Integer(3));
                    return;
                }
            }
            break;

        default:
            break;
        }
    }

    /**
     * Builds the decorated background shared by most menu screens and returns the background item.
     * The panel is cut from the bottom of sprite 42: srcY = sprite height - panelHeight. Example:
     * with height 320 and splash true, panelHeight is 320 - 11 - 53 = 256 starting at y 53;
     * without splash it is 287 starting at y 22.
     */
    public final int buildFrame(boolean splash)
    {
        int container = addStretchedImage(menuW, 13, screenWidth, screenHeight);
        alignX(container, menuW, menuW, 0, 0, 0, 128);
        Sprite panelSprite = sprite(42);
        int panelHeight = screenHeight - 11;
        int panelTop = 22;
        if(splash)
        {
            panelHeight -= 53;
            panelTop = 53;
        } else
        {
            panelHeight -= 22;
        }
        int srcY = panelSprite.height - panelHeight;
        int panel = addScaledRegion(menuW, 42, screenWidth - 26, panelHeight, 0, srcY, panelSprite.width, panelHeight);
        alignY(panel, menuW, -1, 0, panelTop, 0, -1);
        alignX(panel, menuW, menuW, 0, 0, 0, 128);
        int separatorHeight;
        if(splash)
            separatorHeight = 50;
        else
            separatorHeight = 19;
        // Each decoration comes in a pair: the first copy is anchored to the left edge with
        // transform 0, the second to the right edge with transform 1.
        int diceRow = addImage(menuW, 46);
        alignY(diceRow, menuW, menuW, 0, separatorHeight, 0, 0);
        alignX(diceRow, menuW, -1, 0, 0, 0, -1);
        setTransform(diceRow, 0);
        int diceRow2 = addImage(menuW, 46);
        alignY(diceRow2, menuW, menuW, 0, separatorHeight, 0, 0);
        alignX(diceRow2, -1, menuW, 0, 0, 0, -1);
        setTransform(diceRow2, 1);
        Sprite topCorner = sprite(46);
        Sprite topBand = sprite(43);
        int labelContainer = addStretchedImage(menuW, 43, screenWidth - topCorner.width * 2, topBand.height);
        alignY(labelContainer, menuW, menuW, 0, separatorHeight, 0, 0);
        alignX(labelContainer, menuW, menuW, 0, 0, 0, 128);
        int diceRowLeft = addImage(menuW, 47);
        alignY(diceRowLeft, -1, menuW, 0, 0, 2, -1);
        alignX(diceRowLeft, menuW, -1, 0, 5, 0, -1);
        setTransform(diceRowLeft, 0);
        int diceRowRight = addImage(menuW, 47);
        alignY(diceRowRight, -1, menuW, 0, 0, 2, -1);
        alignX(diceRowRight, -1, menuW, 0, 0, 5, -1);
        setTransform(diceRowRight, 1);
        Sprite bottomCorner = sprite(47);
        Sprite bottomBand = sprite(45);
        int labelContainerRow = addStretchedImage(menuW, 45, screenWidth - bottomCorner.width * 2 - 10, bottomBand.height);
        alignY(labelContainerRow, -1, menuW, 0, 0, 2, -1);
        alignX(labelContainerRow, menuW, menuW, 0, 0, 0, 128);
        Sprite rail = sprite(44);
        int menuRowTop = separatorHeight + topCorner.height;
        // The side rails fill the height between the top and bottom corner pieces minus 2 pixels,
        // again cut from the bottom of sprite 44.
        int menuRowHeight = screenHeight - separatorHeight - topCorner.height - bottomCorner.height - 2;
        int menuRowSrcY = rail.height - menuRowHeight;
        int menuRowLeft = addImageRegion(menuW, 44, 0, menuRowSrcY, rail.width, menuRowHeight);
        alignY(menuRowLeft, menuW, -1, 0, menuRowTop, 0, -1);
        alignX(menuRowLeft, menuW, -1, 0, 5, 0, -1);
        setTransform(menuRowLeft, 0);
        int menuRowRight = addImageRegion(menuW, 44, 0, menuRowSrcY, rail.width, menuRowHeight);
        alignY(menuRowRight, menuW, -1, 0, menuRowTop, 0, -1);
        alignX(menuRowRight, -1, menuW, 0, 0, 5, -1);
        setTransform(menuRowRight, 1);
        // Only the title screen (splash true) gets the two logo images in the 53-pixel space left
        // above the panel.
        if(splash)
        {
            int logo1 = addImage(menuW, 48);
            alignY(logo1, menuW, menuW, 0, 48, 0, 0);
            alignX(logo1, menuW, menuW, 0, (screenWidth >> 1) - 65, 0, 0);
            int logo2 = addImage(menuW, 50);
            alignY(logo2, menuW, menuW, 0, 1, 0, 0);
            alignX(logo2, menuW, menuW, 0, (screenWidth >> 1) - 67, 0, 0);
        }
        return container;
    }

    private void updateModeDescription()
    {
        // The description is text 18 + (itemId - 14): item 14 gives 18, 15 gives 19, 16 gives 20,
        // 17 gives 21. Locked items 15 and 17 show text 22 while totalScore is negative.
        if(owner.totalScore < 0 && (itemId(pendingSlot) == 15 || itemId(pendingSlot) == 17))
            setText(modeDescription, getText(22));
        else
            setText(modeDescription, getText(18 + itemId(pendingSlot) - 14));
        relayout();
    }

    private void buildScreen(int screen)
    {
        // The highlight trail belongs to the previous tree, so it is cleared before new items
        // exist.
        oldFocus = -1;
        focusSlot = -1;
        if(screen != 7 && screen != 1)
            buildFrame(screen == 0);
        else
            addColorBox(menuW, screenWidth, screenHeight, 0x86909a);
        int m1 = menuW;
        if(screen == 0)
        {
            // Screen 0 starts its content at y 65, below the logos; other framed screens start at
            // y 22. Each keeps 13-pixel side margins and 11 pixels at the bottom.
            containerId = addContainer(m1, screenWidth - 26, screenHeight - 65 - 11);
            setPos(containerId, 13, 65);
        } else
        if(screen != 7 && screen != 1)
        {
            containerId = addContainer(m1, screenWidth - 26, screenHeight - 22 - 11);
            setPos(containerId, 13, 22);
        } else
        {
            containerId = addContainer(m1, screenWidth, screenHeight - barHeight);
        }
        switch(screen)
        {
        case 0: // '\0'
            {
                int i2 = 0;
                int items[] = new int[7];
                int count = 0;
                // Item 3 appears only when a stage save exists. The -1 after the last id stops
                // addCheckItems, so with a save the list is 3, 4, 5, 6, 8, 9.
                if(owner.hasStageSave())
                {
                    items[0] = 3;
                    count++;
                }
                items[count++] = 4;
                items[count++] = 5;
                items[count++] = 6;
                items[count++] = 8;
                items[count++] = 9;
                items[count] = -1;
                centerIn(addItems(containerId, items, false), containerId);
                break;
            }

        case 1: // '\001'
            {
                int i1 = addItems(containerId, new int[] {
                    3, 4, 5, 6
                }, false);
                languageLabel = addLabel(containerId, owner.getStringTable(2).getString(7 + language), 38, 0, screenWidth - 26);
                setAnchor(languageLabel, 128, 128);
                alignX(languageLabel, containerId, containerId, 0, 0, 0, 128);
                alignX(i1, containerId, containerId, 0, 0, 0, 128);
                setLayout(containerId, -1, -1, false);
                break;
            }

        case 2: // '\002'
            {
                addScreenTitle(32);
                int j1 = addItems(containerId, new int[] {
                    3, 4, 5, 6
                }, false);
                languageLabel = addLabel(containerId, owner.getStringTable(2).getString(7 + language), 38, 0, screenWidth - 26);
                setAnchor(languageLabel, 128, 128);
                alignX(languageLabel, containerId, containerId, 0, 0, 0, 128);
                alignX(j1, containerId, containerId, 0, 0, 0, 128);
                setLayout(containerId, -1, -1, false);
                break;
            }

        case 3: // '\003'
            {
                addScreenTitle(infoTitle);
                int k1;
                // infoText 4 shows the scrolling credits; any other value is a string of table 33
                // + language, wrapped to screenWidth - 40.
                if(infoText == 4)
                {
                    k1 = addCredits(containerId);
                } else
                {
                    int i2 = 0;
                    int j2 = 33 + language;
                    String s = owner.getStringTable(j2).getString(infoText);
                    k1 = addText(containerId, bodyFont().wrap(s, screenWidth - 40));
                }
                centerIn(k1, containerId);
                break;
            }

        case 4: // '\004'
            addScreenTitle(8);
            centerIn(addItems(containerId, new int[] {
                83, 118, 119, 6, 120
            }, false), containerId);
            break;

        case 5: // '\005'
            {
                addScreenTitle(9);
                int k2 = addLabel(containerId, getText(10), 38, 0, screenWidth - 26);
                setAnchor(k2, 128, 128);
                int l2 = addItems(containerId, new int[] {
                    1, 2
                }, false);
                setFocus(findItem(2));
                alignX(k2, containerId, containerId, 0, 0, 0, 128);
                alignX(l2, containerId, containerId, 0, 0, 0, 128);
                setLayout(containerId, -1, -1, false);
                break;
            }

        case 6: // '\006'
            {
                addScreenTitle(5);
                int i3 = addCheckItems(containerId, new int[] {
                    26, 28, 32, 29
                }, new boolean[] {
                    true, true, true, true
                }, false);
                refreshSoundLabel();
                centerIn(i3, containerId);
                break;
            }

        case 7: // '\007'
            {
                int box = addContainer(containerId, 0, 0);
                int icon = addImage(box, 32);
                int label = addLabel(box, getText(0), 1, 0, -1);
                alignX(label, icon, icon, 0, 0, 0, 128);
                alignY(label, icon, -1, 0, 5, 0, -1);
                setPadding(box, 0, 0, 0, 0);
                alignX(box, containerId, containerId, 0, 0, 0, 128);
                int ljk = addItems(containerId, new int[] {
                    1, 2
                }, false);
                // Focus starts on the item matching the current sound setting: 1 when on, 2 when
                // off.
                setFocus(findItem(soundOn ? 1 : 2));
                alignX(ljk, containerId, containerId, 0, 0, 0, 128);
                setLayout(containerId, -1, -1, false);
                break;
            }

        case 10: // '\n'
            {
                addScreenTitle(13);
                alignX(addItems(containerId, new int[] {
                    14, 16, 15, 17
                }, false), containerId, containerId, 0, 0, 0, 128);
                int j4 = 0;
                int k4 = 18;
                // The label is first filled with the widest of texts 18 to 21, so layout reserves
                // room for every description before updateModeDescription sets the real one.
                for(int l4 = 0; l4 < 4; l4++)
                {
                    int j5;
                    if((j5 = bodyFont().stringWidth(getText(18 + l4))) > j4)
                    {
                        j4 = j5;
                        k4 = 18 + l4;
                    }
                }

                modeDescription = addLabel(containerId, getText(k4), 38, 0, screenWidth - 26 - 4);
                setAnchor(modeDescription, 128, 0);
                alignX(modeDescription, containerId, containerId, 0, 0, 0, 128);
                setLayout(containerId, -1, -1, false);
                // A negative owner.chosenLevel is clamped to 0. Focus then goes to the matching
                // mode item: 0 to 14, 1 to 15, 2 to 16, 3 to 17.
                if(owner.chosenLevel < 0)
                    owner.chosenLevel = 0;
                int il = owner.chosenLevel;
                int ilm = 14;
                if(il == 1)
                    ilm = 15;
                else
                if(il == 2)
                    ilm = 16;
                else
                if(il == 3)
                    ilm = 17;
                setFocus(findItem(ilm));
                updateModeDescription();
                break;
            }

        case 11: // '\013'
            addScreenTitle(14);
            centerIn(addItems(containerId, new int[] {
                23, 24
            }, false), containerId);
            break;

        case 12: // '\f'
        case 13: // '\r'
        case 14: // '\016'
            {
                // Screens 12, 13 and 14 get titles 15, 16 and 17.
                addScreenTitle(15 + screen - 12);
                boolean flags[] = new boolean[6];
                for(int lmn = 0; lmn < 6; lmn++)
                    flags[lmn] = lmn <= owner.totalScore;

                int row = addContainer(containerId, itemWidth(containerId), 0);
                pairRow = addLabel(row, (new StringBuffer()).append(getText(80)).append(" 1").toString(), 1, 0, -1);
                alignX(pairRow, row, row, 0, 0, 0, 128);
                int level;
                // The picker's highest open level is owner.totalScore; screen 13 raises a negative
                // value to 0, so its first level is always shown.
                if((level = owner.totalScore) < 0 && screen == 13)
                    level = 0;
                alignX(addLevelPicker(row, level, 0), row, row, 0, 0, 0, 128);
                setLayout(row, 5, 5, false);
                setPadding(row, 0, 0, 0, 0);
                alignX(row, containerId, containerId, 0, 0, 0, 128);
                // addLevelPicker has just set the cursor to 0; it returns to owner.chosenMode only
                // when this screen (12 gives 1, 13 gives 2, 14 gives 3) matches owner.chosenLevel.
                if(screen - 11 == owner.chosenLevel)
                    levelCursor = owner.chosenMode;
                bonusRow = addLabel(containerId, getText(81), 38, 0, screenWidth - 26);
                setAnchor(bonusRow, 128, 0);
                alignX(bonusRow, containerId, containerId, 0, 0, 0, 128);
                setLayout(containerId, -1, -1, false);
                totalRow = addLabel(containerId, (new StringBuffer()).append(getText(80)).append(" 1").toString(), 1, 1, -1);
                alignX(totalRow, containerId, containerId, 0, 0, 0, 128);
                // totalRow is placed exactly on pairRow, and valueRow and sumRow take bonusRow's
                // height, so updateLevelLabels can swap the labels without another layout.
                setPos(totalRow, itemX(pairRow), itemY(pairRow));
                valueRow = addLabel(containerId, (new StringBuffer()).append(getText(62)).append(" ").append(owner.levelScores[0]).toString(), 1, 0, -1);
                alignX(valueRow, containerId, containerId, 0, 0, 0, 128);
                setPos(valueRow, itemX(valueRow), itemY(bonusRow));
                sumRow = addLabel(containerId, (new StringBuffer()).append(getText(63)).append(" ").append(owner.levelScoreTotal()).toString(), 1, 0, -1);
                alignX(sumRow, containerId, containerId, 0, 0, 0, 128);
                setPos(sumRow, itemX(sumRow), itemY(bonusRow) + smallFont().height);
                titleKey = screen - 11;
                // -1 fills the labels for the starting cursor without a slide animation.
                updateLevelLabels(-1);
                break;
            }

        case 16: // '\020'
            {
                addScreenTitle(24);
                int opq = addLabel(containerId, getText(25), 38, 0, screenWidth - 26);
                setAnchor(opq, 128, 128);
                int qwe = addItems(containerId, new int[] {
                    1, 2
                }, false);
                setFocus(findItem(2));
                alignX(opq, containerId, containerId, 0, 0, 0, 128);
                alignX(qwe, containerId, containerId, 0, 0, 0, 128);
                setLayout(containerId, -1, -1, false);
                break;
            }

        case 17: // '\021'
            centerIn(addCredits(containerId), containerId);
            break;

        default:
            break;
        }
        // Every menu screen gets both soft keys, except that info screen 3 has no left key.
        setSoftKeys(menuW, screen != 3, true);
    }

    /**
     * Builds overlay screens over the stage. Each overlay lays out its containers first, then
     * places the header band using the box's final screenY and height, so that step must come
     * after centerIn.
     */
    private void createScreen(int screen)
    {
        (new StringBuffer()).append("Create Screen ").append(screen).toString();
        int i1 = menuW;
        switch(screen)
        {
        case 20: // '\024'
            {
                alignTopIn(addColorBox(i1, screenWidth, 16, 0x2a3547), i1);
                int box = addContainer(i1, screenWidth, 0);
                int header = addHeader(box, 1);
                int ai[];
                // Stage mode 4 shows item 37 in place of 40 as the last entry of the in-game menu.
                if(owner.stageScreen.mode == 4)
                    ai = (new int[] {
                        3, 39, 26, 37
                    });
                else
                    ai = (new int[] {
                        3, 39, 26, 40
                    });
                centerIn(addItems(box, ai, true), box);
                refreshSoundLabel();
                setPadding(box, 0, 3, 0, 3);
                centerIn(box, i1);
                setPos(header, 0, screenY(box));
                setSize(header, screenWidth, itemHeight(box));
                break;
            }

        case 21: // '\025'
        case 35: // '#'
            {
                alignTopIn(addColorBox(i1, screenWidth, 16, 0x2a3547), i1);
                int box = addContainer(i1, screenWidth, 0);
                int header = addHeader(box, 1);
                int inner = addContainer(box, screenWidth, 0);
                int i2 = 0;
                int i3 = 0;
                int obj2;
                int obj3;
                if(screen == 21)
                {
                    obj2 = addLabel(inner, (new StringBuffer()).append(getText(61)).append(" ").append(owner.stageScreen.score).toString(), 1, 3, -1);
                    obj3 = addLabel(inner, (new StringBuffer()).append(getText(62)).append(" ").append(owner.levelScores[owner.stageScreen.world]).toString(), 1, 3, -1);
                } else
                {
                    int j9;
                    // Worlds 7 and 6 use the time slots of worlds 5 and 1; any other world uses
                    // its own slot in owner.levelTimes.
                    if((j9 = owner.stageScreen.world) == 7)
                        j9 = 5;
                    if(j9 == 6)
                        j9 = 1;
                    obj2 = addLabel(inner, (new StringBuffer()).append(getText(65)).append(" ").append(GameCanvas.formatTime((int)owner.stageScreen.playTime)).toString(), 1, 3, -1);
                    obj3 = addLabel(inner, (new StringBuffer()).append(getText(66)).append(" ").append(GameCanvas.formatTime((int)owner.levelTimes[j9])).toString(), 1, 3, -1);
                }
                setLayout(inner, 2, 2, false);
                setPadding(inner, 0, 0, 0, 0);
                alignX(obj2, inner, inner, 0, 0, 0, 128);
                alignX(obj3, inner, inner, 0, 0, 0, 128);
                alignX(inner, box, box, 0, 0, 0, 128);
                centerIn(addItems(box, new int[] {
                    59, 9
                }, true), box);
                setLayout(box, 7, 7, false);
                setPadding(box, 0, 2, 0, 2);
                centerIn(box, i1);
                setPos(header, 0, screenY(box));
                setSize(header, screenWidth, itemHeight(box));
                break;
            }

        case 22: // '\026'
        case 25: // '\031'
        case 27: // '\033'
        case 28: // '\034'
        case 29: // '\035'
        case 30: // '\036'
        case 31: // '\037'
        case 32: // ' '
        case 33: // '!'
        case 34: // '"'
            {
                // Overlay 28 shows title text 58; the other overlays in this group show 57.
                if(screen == 28)
                    addTitleBar(i1, 58);
                else
                    addTitleBar(i1, 57);
                int j1 = addContainer(i1, screenWidth, 0);
                int k1 = addHeader(j1, 0);
                int l1 = addContainer(j1, screenWidth, 0);
                addColorBox(l1, screenWidth, 20, 0xa4f7);
                setPadding(l1, 0, 0, 0, 0);
                int i2 = 0;
                centerIn(addLabel(l1, pendingTitle, 1, 3, -1), l1);
                int body = addContainer(j1, screenWidth, 0);
                int lineBox = addContainer(body, screenWidth, 0);
                int line = addColorBox(lineBox, screenWidth, 1, 0x64bf);
                int content = addContainer(body, screenWidth, 0);
                int i3 = 0;
                int obj = addLabel(content, getText(pendingTextId), 1, 3, screenWidth - 10);
                setLayout(content, 3, 3, false);
                setPadding(content, 0, 0, 0, 0);
                setAnchor(obj, 128, 0);
                alignX(obj, content, content, 0, 0, 0, 128);
                setPadding(body, 0, 0, 0, 10);
                centerIn(content, body);
                setPadding(lineBox, 0, 0, 0, 10);
                setLayout(j1, 0, 0, false);
                setPadding(j1, 0, 0, 0, 0);
                alignX(body, j1, j1, 0, 0, 0, 128);
                setPos(line, 0, screenY(body));
                setSize(line, screenWidth, itemHeight(body));
                // The header band reaches 2 pixels above and 2 below the content box, 4 pixels
                // taller than it.
                setPos(k1, 0, screenY(j1) - 2);
                setSize(k1, screenWidth, itemHeight(j1) + 4);
                setPadding(j1, 0, 0, 0, 0);
                centerIn(j1, i1);
                break;
            }

        case 23: // '\027'
            {
                addTitleBar(i1, 57);
                int j = addContainer(i1, screenWidth, 0);
                int k = addHeader(j, 0);
                int m = addContainer(j, screenWidth, 0);
                addColorBox(m, screenWidth, 20, 0xa4f7);
                setPadding(m, 0, 0, 0, 0);
                centerIn(addLabel(m, getText(68), 1, 3, -1), m);
                int i2 = addContainer(j, screenWidth, 0);
                int j2 = addContainer(i2, screenWidth, 0);
                int k2 = addColorBox(j2, screenWidth, 1, 0x64bf);
                int l2 = addContainer(i2, screenWidth, 0);
                int i3 = addImage(l2, 23);
                int obj1 = addLabel(l2, getText(69), 1, 3, screenWidth - 10);
                setLayout(l2, 3, 3, false);
                setPadding(l2, 0, 0, 0, 0);
                alignX(i3, l2, l2, 0, 0, 0, 128);
                setAnchor(obj1, 128, 0);
                alignX(obj1, l2, l2, 0, 0, 0, 128);
                setPadding(i2, 0, 0, 0, 10);
                centerIn(l2, i2);
                setPadding(j2, 0, 0, 0, 10);
                setLayout(j, 0, 0, false);
                setPadding(j, 0, 0, 0, 0);
                alignX(i2, j, j, 0, 0, 0, 128);
                setPos(k2, 0, screenY(i2));
                setSize(k2, screenWidth, itemHeight(i2));
                setPos(k, 0, screenY(j) - 2);
                setSize(k, screenWidth, itemHeight(j) + 4);
                setPadding(j, 0, 0, 0, 0);
                centerIn(j, i1);
                // The image 14 + stage kind is centred over the slot image, using half of sprite
                // 23's size as the offset.
                int j3 = addImage(l2, 14 + owner.stageScreen.kind);
                Sprite lc = sprite(23);
                setPos(j3, itemX(i3) + (lc.width >> 1), itemY(i3) + (lc.height >> 1));
                setAnchor(j3, 128, 128);
                break;
            }

        case 24: // '\030'
            {
                addTitleBar(i1, 57);
                int k3 = addContainer(i1, screenWidth, 0);
                int l3 = addHeader(k3, 0);
                int i4 = addContainer(k3, screenWidth, 0);
                addColorBox(i4, screenWidth, 20, 0xa4f7);
                setPadding(i4, 0, 0, 0, 0);
                centerIn(addLabel(i4, getText(72 + difficulty), 1, 3, -1), i4);
                int j4 = addContainer(k3, screenWidth, 0);
                int k4 = addContainer(j4, screenWidth, 0);
                int l4 = addColorBox(k4, screenWidth, 1, 0x64bf);
                int i5 = addContainer(j4, screenWidth, 0);
                // The demo item plays the script set of difficulty; it also needs cellX and cellY
                // to be set.
                int j5 = addDemo(i5, difficulty);
                int obj1 = addLabel(i5, getText(76 + difficulty), 1, 3, screenWidth - 10);
                setLayout(i5, 3, 3, false);
                setPadding(i5, 0, 0, 0, 0);
                alignX(j5, i5, i5, 0, 0, 0, 128);
                setAnchor(obj1, 128, 0);
                alignX(obj1, i5, i5, 0, 0, 0, 128);
                setPadding(j4, 0, 0, 0, 10);
                centerIn(i5, j4);
                setPadding(k4, 0, 0, 0, 10);
                setLayout(k3, 0, 0, false);
                setPadding(k3, 0, 0, 0, 0);
                alignX(j4, k3, k3, 0, 0, 0, 128);
                setPos(l4, 0, screenY(j4));
                setSize(l4, screenWidth, itemHeight(j4));
                setPos(l3, 0, screenY(k3) - 2);
                setSize(l3, screenWidth, itemHeight(k3) + 4);
                setPadding(k3, 0, 0, 0, 0);
                centerIn(k3, i1);
                break;
            }

        case 26: // '\032'
            {
                addTitleBar(i1, 57);
                int i6 = addContainer(i1, screenWidth, 0);
                int j6 = addHeader(i6, 0);
                int k5 = addContainer(i6, screenWidth, 0);
                addColorBox(k5, screenWidth, 20, 0xa4f7);
                setPadding(k5, 0, 0, 0, 0);
                centerIn(addLabel(k5, getText(86), 1, 3, -1), k5);
                int l5 = addContainer(i6, screenWidth, 0);
                int i7 = addContainer(l5, screenWidth, 0);
                int j7 = addColorBox(i7, screenWidth, 1, 0x64bf);
                int k6 = addContainer(l5, screenWidth, 0);
                int l7 = addContainer(k6, 0, 0);
                scoreIcon = addImage(l7, 195);
                // These starting strings are fixed text, and command 3 blinks all three items
                // together.
                scoreLabel = addLabel(l7, "1500/", 1, 3, -1);
                int i2 = 0;
                scoreTarget = addLabel(l7, "1500", 189, 6, -1);
                setLayout(l7, 0, 0, true);
                setPadding(l7, 0, 0, 0, 0);
                alignY(scoreIcon, -1, l7, 0, 0, 1, -1);
                alignY(scoreLabel, -1, l7, 0, 0, -1, -1);
                alignY(scoreTarget, -1, l7, 0, 0, 1, -1);
                int obj1 = addLabel(k6, getText(87), 1, 3, screenWidth - 10);
                setLayout(k6, 3, 3, false);
                setPadding(k6, 0, 0, 0, 0);
                alignX(l7, k6, k6, 0, 0, 0, 128);
                setAnchor(obj1, 128, 0);
                alignX(obj1, k6, k6, 0, 0, 0, 128);
                setPadding(l5, 0, 0, 0, 10);
                centerIn(k6, l5);
                setPadding(i7, 0, 0, 0, 10);
                setLayout(i6, 0, 0, false);
                setPadding(i6, 0, 0, 0, 0);
                alignX(l5, i6, i6, 0, 0, 0, 128);
                setPos(j7, 0, screenY(l5));
                setSize(j7, screenWidth, itemHeight(l5));
                setPos(j6, 0, screenY(i6) - 2);
                setSize(j6, screenWidth, itemHeight(i6) + 4);
                setPadding(i6, 0, 0, 0, 0);
                centerIn(i6, i1);
                break;
            }

        default:
            break;
        }
        setSoftKeys(menuW, true, true);
    }

    /**
     * Puts a 16-pixel bar at the top of parent: text 56, icon 199 and text textId in one row, with
     * the row centred.
     */
    private void addTitleBar(int parent, int textId)
    {
        int k = addContainer(parent, screenWidth, 16);
        addColorBox(k, screenWidth, 16, 0x2a3547);
        setPadding(k, 0, 0, 0, 0);
        int row = addContainer(k, screenWidth, 16);
        int l = addLabel(row, getText(56), 1, 3, -1);
        int icon = addImage(row, 199);
        int obj = addLabel(row, getText(textId), 1, 3, -1);
        setLayout(row, 3, 3, true);
        alignY(l, row, -1, 0, 1, 0, -1);
        alignY(icon, row, -1, 0, 1, 0, -1);
        alignY(obj, row, -1, 0, 1, 0, -1);
        setPadding(row, 0, 0, 0, 0);
        centerIn(row, k);
        alignTopIn(k, parent);
    }

    private void refreshSoundLabel()
    {
        // The label is text 26 followed by text 30 when sound is on, or text 31 when it is off.
        setText(findItem(26), (new StringBuffer()).append(getText(26)).append(soundOn ? getText(30) : getText(31)).toString());
    }

    public final void addScreenTitle(int i)
    {
        int label = addLabel(menuW, getText(i), 1, 2, -1);
        alignY(label, menuW, -1, 0, 3, 0, -1);
        alignX(label, menuW, menuW, 0, 0, 0, 128);
    }

    private int addText(int i, String as[])
    {
        // Height leaves room for the top and bottom margins (22 and 11) plus 20 pixels for the
        // title.
        return addTextArea(i, as, screenHeight - 22 - 11 - 20);
    }

    private int addTextArea(int i, String as[], int j)
    {
        return super.addScrollText(i, screenWidth - 28, j, as, bodyFont().height - 0, 36, 38, 0, 41, 3, 2, 5, 2);
    }

    public final void centerIn(int i, int j)
    {
        alignX(i, j, j, 0, 0, 0, 128);
        alignY(i, j, j, 0, 0, 0, 128);
    }

    public final void alignTopIn(int i, int j)
    {
        alignY(i, -1, j, 0, 0, 0, -1);
        alignX(i, j, j, 0, 0, 0, 128);
    }

    /**
     * Custom types 16, 17 and 18 are keyed here. Other items go to subMenu first and then to
     * ScreenBase, and the first handler that returns true consumes the event.
     */
    public final boolean onItemEvent(int index, int action, int fired, Object data)
    {
        switch(itemType(index))
        {
        case 16: // '\020'
            return scrollerKey(index, action, fired);

        case 17: // '\021'
            return demoKey(index, action);

        case 18: // '\022'
            return levelPickerKey(index, action, fired);

        default:
            if(subMenu != null && subMenu.handleWidgetEvent(index, action, fired, data))
                return true;
            if(super.onItemEvent(index, action, fired, data))
                return true;
            return false;
        }
    }

    public final void paintItem(Graphics g, int i)
    {
        switch(itemType(i))
        {
        case 13: // '\r'
            drawHeader(g, i);
            break;

        case 16: // '\020'
            drawScroller(g, i);
            break;

        case 17: // '\021'
            drawDieSet(g, i);
            break;

        case 18: // '\022'
            drawLevelPicker(g, i);
            break;

        default:
            super.paintItem(g, i);
            break;
        }
        // subMenu may paint over any item after it has been drawn.
        if(subMenu != null)
            subMenu.paintWidget(g, i);
    }

    /**
     * Substitutes the MIDlet-Version and Reaxion-Build properties into string 4 of table 33 +
     * language, wraps it, and restarts the scroller below the bottom edge at the slowest speed.
     */
    private int addCredits(int parent)
    {
        int height = screenHeight - 22 - 11;
        int width = screenWidth - 28;
        String version = RollIt.app.getAppProperty("MIDlet-Version");
        String build = RollIt.app.getAppProperty("Reaxion-Build");
        int table = 33 + language;
        String text = owner.getStringTable(table).getString(4, new String[] {
            version, build
        });
        String lines[] = bodyFont().wrap(text, screenWidth - 40);
        scrollY = height;
        scrollIndex = 0;
        scrollSpeed = 2;
        scrollFlag = false;
        return addCustomItem(16, parent, width, height, 15, lines);
    }

    /**
     * While a key other than game action 8 or the exit key is held (action 0 sets, action 1
     * clears), scrolling speeds up; those two keys return false so other handlers get them. Action
     * 3 repaints on every tick.
     */
    private boolean scrollerKey(int scroll, int action, int arg)
    {
        if(action == 0)
        {
            if(owner.getGameAction(arg) != 8 && arg != RollCanvas.exitKey)
            {
                scrollFlag = true;
                return true;
            }
        } else
        if(action == 1)
        {
            if(owner.getGameAction(arg) != 8 && arg != RollCanvas.exitKey)
            {
                scrollFlag = false;
                return true;
            }
        } else
        if(action == 3)
        {
            repaintItem(scroll);
            return true;
        }
        return false;
    }

    private void drawScroller(Graphics g, int index)
    {
        String lines[] = (String[])itemData(index);
        int lineHeight = bodyFont().height - 0;
        // Speed rises by 2 per paint up to 10 while the flag is set and falls back to 2 when it
        // clears.
        if(scrollFlag && scrollSpeed < 10)
            scrollSpeed += 2;
        else
        if(!scrollFlag && scrollSpeed > 2)
            scrollSpeed -= 2;
        if(scrollSpeed < 2)
            scrollSpeed = 2;
        scrollY -= scrollSpeed;
        // When a whole line has scrolled out, the first visible line advances and the offset wraps
        // by one line height; for example, with line height 12, scrollY -3 at speed 10 becomes
        // -13, then -1. After the last line, the text restarts from the item bottom.
        if(scrollY <= -lineHeight)
        {
            scrollY += lineHeight;
            scrollIndex++;
            if(scrollIndex >= lines.length)
            {
                scrollIndex = 0;
                scrollY = itemHeight(index);
            }
        }
        int y = scrollY + itemY(index);
        int bottom = itemY(index) + itemHeight(index);
        int line = scrollIndex;
        int centerX = itemX(index) + itemWidth(index) / 2;
        // The caller's clip is saved here and restored after the lines are drawn inside the item.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(screenX(index), screenY(index), itemWidth(index), itemHeight(index));
        for(; y < bottom; y += lineHeight)
        {
            bodyFont().drawString(g, lines[line], centerX, y, 17);
            line++;
            if(line >= lines.length)
                break;
        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private int addLevelPicker(int i, int maxLevel, int j)
    {
        // The Integer data is the highest open level, and drawLevelPicker compares it with the
        // cursor. The item is 52 pixels high, and its animation state starts idle at level 0.
        int k = addCustomItem(18, i, screenWidth - 26, 52, 15, new Integer(maxLevel));
        levelCursor = j;
        arrowFrame = 0;
        arrowDir = -1;
        return k;
    }

    /**
     * Screen 13 uses sprites 20 and 21 for levels 1 and 5; every other level and screen uses 14 +
     * level.
     */
    private Sprite levelSprite(int i)
    {
        if(screenMode == 13 && i == 1)
            return sprite(20);
        if(screenMode == 13 && i == 5)
            return sprite(21);
        return sprite(14 + i);
    }

    private void drawLevelPicker(Graphics g, int item)
    {
        int j = itemX(item) + (itemWidth(item) >> 1);
        int k = itemY(item) + (itemHeight(item) >> 1);
        g.setClip(itemX(item), itemY(item), itemWidth(item), itemHeight(item));
        int l = 0;
        int liz = 0;
        int li = 0;
        int j1 = ((Integer)itemData(item)).intValue();
        Sprite lc;
        // A level above the open maximum is drawn with sprite 22; for example, with a maximum of
        // 2, the cursor on 3 shows sprite 22.
        if(levelCursor <= j1)
            lc = levelSprite(levelCursor);
        else
            lc = sprite(22);
        if(arrowDir == -1)
        {
            Sprite lc1;
            (lc1 = sprite(54)).draw(g, j, k, 3);
            lc.draw(g, j, k, 3);
        } else
        {
            // After a step right (arrowDir 1), the arrow offsets are mirrored with k2 = -1 and
            // anchor 8 replaces 4.
            int j2 = 0;
            int k2 = 1;
            int l2 = 4;
            if(arrowDir == 1)
            {
                j2 = 1;
                k2 = -1;
                l2 = 8;
            }
            if(arrowFrame == 0)
            {
                Sprite lc1;
                (lc1 = sprite(55)).draw(g, j, k, arrowFrame * 52, 0, 52, 52, 3);
                Sprite lc2;
                (lc2 = sprite(56)).setFrame(j2);
                lc2.draw(g, j + k2 * 7, k, l2 | 2);
                Sprite lc3;
                (lc3 = sprite(57)).setFrame(j2);
                lc3.draw(g, j + k2 * 16, k, l2 | 2);
                li = 6;
            } else
            if(arrowFrame == 1)
            {
                lc.draw(g, j, k, 3);
                li = 3;
                Sprite lc1;
                (lc1 = sprite(55)).draw(g, j, k, arrowFrame * 52, 0, 52, 52, 3);
                Sprite lc2;
                (lc2 = sprite(57)).setFrame(j2);
                lc2.draw(g, j + k2 * 6, k, l2 | 2);
            } else
            if(arrowFrame == 2)
            {
                lc.draw(g, j, k, 3);
                Sprite lc1;
                (lc1 = sprite(55)).draw(g, j, k, arrowFrame * 52, 0, 52, 52, 3);
                li = 1;
            }
            // The slide offset (6, 3, then 1 pixels over the three frames) pushes out the right
            // arrow after a step right and the left arrow after a step left.
            if(arrowDir == 1)
                liz = li;
            else
                l = li;
            // One frame per paint; after frame 2 the picker returns to idle.
            arrowFrame++;
            if(arrowFrame > 2)
            {
                arrowFrame = 0;
                arrowDir = -1;
            }
        }
        Sprite lc1 = sprite(53);
        // The left arrow and the preview of the previous level 70 pixels to the left appear only
        // above level 0; the right side appears only below level 5.
        if(levelCursor > 0)
        {
            lc1.setFrame(1);
            lc1.draw(g, j - 29 - l, k, 10);
            Sprite lc2;
            (lc2 = sprite(23)).draw(g, j - 70, k, 3);
            Sprite lc3;
            if(levelCursor - 1 <= j1)
                lc3 = levelSprite(levelCursor - 1);
            else
                lc3 = sprite(22);
            lc3.draw(g, j - 70, k, 3);
        }
        if(levelCursor < 5)
        {
            lc1.setFrame(0);
            lc1.draw(g, j + 29 + liz, k, 6);
            Sprite lc2;
            (lc2 = sprite(23)).draw(g, j + 70, k, 3);
            Sprite lc3;
            if(levelCursor + 1 <= j1)
                lc3 = levelSprite(levelCursor + 1);
            else
                lc3 = sprite(22);
            lc3.draw(g, j + 70, k, 3);
        }
        // Resets the clip to the full screen rather than to the caller's clip.
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private boolean levelPickerKey(int item, int action, int arg)
    {
        if(action == 0)
        {
            int gameAction;
            // Game action 8 selects the level only if it is open, using the same rule as
            // isLevelOpen. It sends event 20 for the current screen and returns false.
            if((gameAction = owner.getGameAction(arg)) == 8 && (levelCursor <= owner.totalScore || owner.totalScore < 0 && levelCursor == 0 && screenMode == 13))
            {
                handleMenuEvent(screenMode, 20, levelCursor);
                return false;
            }
            // Actions 1 and 2 step down and 5 and 6 step up, within 0 to 5; each step also starts
            // the slide animation in that direction.
            if((gameAction == 2 || gameAction == 1) && levelCursor > 0)
            {
                levelCursor--;
                updateLevelLabels(0);
                repaintItem(item);
                return true;
            }
            if((gameAction == 5 || gameAction == 6) && levelCursor < 5)
            {
                levelCursor++;
                updateLevelLabels(1);
                repaintItem(item);
                return true;
            }
        }
        if(action == 3)
            repaintItem(item);
        return false;
    }

    /**
     * Sets the slide direction and shows one of two label sets: for an open level, its number and
     * a value row (best time on 13, with text 67 for a zero time; moves on 14; otherwise score
     * with the total); for a locked level, only its number and bonusRow's text.
     */
    private void updateLevelLabels(int direction)
    {
        arrowDir = direction;
        arrowFrame = 0;
        int lx2 = 0;
        int i = levelCursor;
        if(isLevelOpen(i))
        {
            setText(pairRow, (new StringBuffer()).append(getText(80)).append(" ").append(i + 1).toString());
            setVisible(pairRow, true);
            setVisible(totalRow, false);
            setVisible(bonusRow, false);
            if(screenMode == 13)
            {
                if(owner.levelTimes[i] == 0L)
                    setText(valueRow, (new StringBuffer()).append(getText(66)).append(" ").append(getText(67)).toString());
                else
                    setText(valueRow, (new StringBuffer()).append(getText(66)).append(" ").append(GameCanvas.formatTime((int)owner.levelTimes[i])).toString());
                setVisible(sumRow, false);
            } else
            if(screenMode == 14)
            {
                setText(valueRow, (new StringBuffer()).append(getText(64)).append(" ").append(owner.levelMoves[i]).toString());
                setVisible(sumRow, false);
            } else
            {
                setText(valueRow, (new StringBuffer()).append(getText(62)).append(" ").append(owner.levelScores[i]).toString());
                setVisible(sumRow, true);
                alignX(sumRow, containerId, containerId, 0, 0, 0, 128);
            }
            setVisible(valueRow, true);
            alignX(valueRow, containerId, containerId, 0, 0, 0, 128);
            return;
        }
        setText(totalRow, (new StringBuffer()).append(getText(80)).append(" ").append(i + 1).toString());
        setVisible(totalRow, true);
        setVisible(pairRow, false);
        setVisible(bonusRow, true);
        setVisible(valueRow, false);
        setVisible(sumRow, false);
    }

    private boolean isLevelOpen(int i)
    {
        // Level i is open up to owner.totalScore, and level 0 is always open on screen 13; for
        // example, with totalScore -1, level 0 is open on 13 but not on 12.
        if(i > owner.totalScore && (screenMode != 13 || i != 0))
            return false;
        return true;
    }

    private int dieCount()
    {
        switch(difficulty)
        {
        case 0: // '\0'
            return sizesEasy[animSet];

        case 1: // '\001'
            return sizesMedium[animSet];

        case 2: // '\002'
            return sizesHard[animSet];

        case 3: // '\003'
            return sizesExpert[animSet];

        default:
            return 0;
        }
    }

    private int[][][][] currentScripts()
    {
        switch(difficulty)
        {
        case 0: // '\0'
            return scriptsEasy;

        case 1: // '\001'
            return scriptsMedium;

        case 2: // '\002'
            return scriptsHard;

        case 3: // '\003'
            return scriptsExpert;

        default:
            return (int[][][][])null;
        }
    }

    /**
     * Builds the seven cells from cellX and cellY, restarts from the first script and makes an
     * item sized to sprite 24 that holds the difficulty.
     */
    private int addDemo(int i, int j)
    {
        cells = new Cell[7];
        for(int k = 0; k < 7; k++)
            cells[k] = new Cell(cellX[k], cellY[k]);

        animSet = 0;
        startScript();
        Sprite lc = sprite(24);
        int l;
        return l = addCustomItem(17, i, lc.width, lc.height, 11, new Integer(j));
    }

    private void drawDieSet(Graphics g, int i)
    {
        // Advances the script before drawing, so the demo moves only while the item is painted.
        updateRollStatus();
        Sprite lc = sprite(24);
        int j = itemX(i) + (itemWidth(i) >> 1);
        int k = itemY(i) + (itemHeight(i) >> 1);
        lc.draw(g, j, k, 3);
        for(int l = 0; l < dieSprites.length; l++)
            dieSprites[l].paintAt(g, j, k);

    }

    /**
     * Creates a fresh Die for each die the current script uses, facing 2 at the start, and runs
     * the script's first frame.
     */
    private void startScript()
    {
        frame = 0;
        scriptTime = owner.clock;
        int i = dieCount();
        dieSprites = new Die[i];
        for(int j = 0; j < i; j++)
        {
            dieSprites[j] = new Die(owner.stageScreen);
            dieSprites[j].facing = 2;
        }

        runScriptStep();
    }

    // Each script entry is {command, die, args...}; commands 0..5 drive a die, 6 waits on a timer.
    private void runScriptStep()
    {
        int ai[][] = currentScripts()[animSet][frame];
        for(int i = 0; i < ai.length; i++)
            switch(ai[i][0])
            {
            case 0: // '\0'
                {
                    // Command 0 fields are die, j1, i2 and target cell. j1 == 4 also sets stage 3.
                    int j = ai[i][1];
                    int j1 = ai[i][2];
                    int i2 = ai[i][3];
                    int k2 = ai[i][4];
                    dieSprites[j].startMove(cells[k2], j1, i2);
                    dieSprites[j].facing = 0;
                    dieSprites[j].setAction(3, -1);
                    if(j1 == 4)
                        dieSprites[j].stage = 3;
                    break;
                }

            case 1: // '\001'
                {
                    int k = ai[i][1];
                    int k1 = ai[i][2];
                    dieSprites[k].slideToAt(cells[k1], owner.clock);
                    break;
                }

            case 2: // '\002'
                {
                    int l = ai[i][1];
                    dieSprites[l].setAction(5, 0);
                    dieSprites[l].facing = 1;
                    break;
                }

            case 3: // '\003'
                {
                    int l1 = ai[i][1];
                    dieSprites[l1].setAction(4, -1);
                    dieSprites[l1].facing = 2;
                    break;
                }

            case 4: // '\004'
                {
                    int i1 = ai[i][1];
                    // Stage is decremented before action 7 starts.
                    dieSprites[i1].stage--;
                    dieSprites[i1].setAction(7, 0);
                    break;
                }

            case 5: // '\005'
                {
                    int j2 = ai[i][1];
                    dieSprites[j2].altPalette = ai[i][2];
                    dieSprites[j2].setAction(8, 0);
                    break;
                }

            case 6: // '\006'
                scriptTime = owner.clock;
                break;

            default:
                break;
            }

    }

    /**
     * Ticks each die the current frame uses and moves on only when none of them is busy. A wait
     * entry (6) assigns instead of or-ing, so it decides the result for the entries before it, and
     * it holds for 250 ms after runScriptStep recorded scriptTime.
     */
    private void updateRollStatus()
    {
        boolean flag = false;
        int ai[][] = currentScripts()[animSet][frame];
        for(int i = 0; i < ai.length; i++)
            switch(ai[i][0])
            {
            case 0: // '\0'
                {
                    int j = ai[i][1];
                    flag |= dieSprites[j].tick(true);
                    break;
                }

            case 1: // '\001'
                {
                    int j1 = ai[i][1];
                    flag |= dieSprites[j1].isMoving();
                    break;
                }

            case 2: // '\002'
                {
                    int l = ai[i][1];
                    flag |= dieSprites[l].tick(true);
                    break;
                }

            case 3: // '\003'
                {
                    int k1 = ai[i][1];
                    flag |= dieSprites[k1].tick(true);
                    break;
                }

            case 4: // '\004'
                {
                    int j2 = ai[i][1];
                    flag |= dieSprites[j2].tick(true);
                    break;
                }

            case 5: // '\005'
                {
                    int k = ai[i][1];
                    flag |= dieSprites[k].tick(true);
                    break;
                }

            case 6: // '\006'
                flag = owner.clock - scriptTime <= 250L;
                break;

            default:
                break;
            }

        if(!flag)
        {
            // Next frame of this script; after the last frame, the next script starts, wrapping to
            // 0, with new dice.
            if(frame < currentScripts()[animSet].length - 1)
            {
                frame++;
                runScriptStep();
                return;
            }
            if(animSet < currentScripts().length - 1)
                animSet++;
            else
                animSet = 0;
            startScript();
        }
    }

    private boolean demoKey(int item, int action)
    {
        if(action == 3)
            repaintItem(item);
        return false;
    }

    public final int addCustomItem(int i, int j, int k, int l, int i1, Object o)
    {
        return super.addCustomItem(i, j, k, l, i1, o);
    }

    public final boolean onItemNotify(int index, int action, int fired, Object data)
    {
        return super.onItemNotify(index, action, fired, data);
    }

    /**
     * Sets how onCommand treats unhandled commands. In subMode 0, j 0 opens title screen 0 and j 6
     * opens level screen 12.
     */
    public final void setSubMode(int i, int j)
    {
        subMode = i;
        if(i == 0)
        {
            if(j == 0)
            {
                goScreen(0);
                return;
            }
            if(j == 6)
                goScreen(12);
        }
    }

    public final int addItems(int parent, int ids[], boolean bars)
    {
        return addCheckItems(parent, ids, null, bars);
    }

    /**
     * Adds items until the end of ids or a -1 entry. Labels on screens 1 and 2 come from table 2,
     * which does not depend on the current language. enabled, when given, runs parallel to ids.
     */
    public final int addCheckItems(int parent, int ids[], boolean enabled[], boolean bars)
    {
        int container = addContainer(parent, itemWidth(parent), itemHeight(parent));
        for(int n = 0; n < ids.length && ids[n] != -1; n++)
        {
            int item;
            if(bars)
                item = addBarItem(container, ids[n], getText(ids[n]));
            else
            if(screenMode != 1 && screenMode != 2)
                item = addMenuItem(container, ids[n], getText(ids[n]));
            else
                item = addMenuItem(container, ids[n], owner.getStringTable(2).getString(ids[n]));
            if(enabled != null)
                setEnabled(item, enabled[n]);
        }

        setLayout(container, -4, -4, false);
        setPadding(container, 0, 0, 0, 0);
        return container;
    }

    public final int addMenuItem(int container, int item, String label)
    {
        // Width is screenWidth - 26 + 4 on framed screens (218 on a 240-pixel screen) and
        // screenWidth + 4 on screens 7 and 1.
        return super.addTextItem(container, item, screenWidth - (screenMode != 7 && screenMode != 1 ? 26 : 0) + 4, label, layoutA, layoutB, layoutC);
    }

    private int addBarItem(int container, int item, String label)
    {
        return super.addTextItem(container, item, screenWidth, label, layoutD, layoutE, layoutF);
    }

    public final void drawItem(Graphics g, int item)
    {
        if(!isOverlayScreen(screenMode))
        {
            int x = screenX(item);
            int y = screenY(item);
            int width = itemWidth(item);
            // The focused item takes highlight style 0, oldFocus style 1 and focusSlot style 2,
            // checked in that order. Drawing the focused item also records it in prevFocus.
            if(item == pendingSlot)
            {
                prevFocus = item;
                drawHighlight(g, x, y, width, 0);
            } else
            if(oldFocus == item)
                drawHighlight(g, x, y, width, 1);
            else
            if(focusSlot == item)
                drawHighlight(g, x, y, width, 2);
            if(screenMode != 10 || owner.totalScore >= 0 || itemId(item) != 15 && itemId(item) != 17)
            {
                super.drawItem(g, item);
                return;
            }
            // Locked modes are drawn with the disabled style, then the normal style is restored.
            int style;
            // The slot changed is 1 for the focused item and 2 otherwise. Afterwards it is set
            // back to layoutA, whatever it held before.
            if(item == pendingSlot)
                style = 1;
            else
                style = 2;
            Object data[];
            (data = (Object[])itemData(item))[style] = new Integer(layoutC);
            super.drawItem(g, item);
            data[style] = new Integer(layoutA);
        } else
        {
            super.drawItem(g, item);
        }
    }

    /**
     * Highlight is a 2-pixel left cap, a stretched middle of width width - 4, and a 2-pixel right
     * cap; style picks the column in each sprite.
     */
    private void drawHighlight(Graphics g, int x, int y, int width, int style)
    {
        Sprite middle = sprite(10);
        Sprite cap = sprite(11);
        int left = x;
        cap.draw(g, left, y, style * 2, 0, 2, cap.height, 20);
        left += 2;
        middle.draw(g, left, y, width - 4, middle.height, style * 11, 0, 11, middle.height);
        cap.draw(g, left + (width - 4), y, style * 2, 0, 2, cap.height, 20);
    }

    /**
     * The orientation value is passed as the item's height; createScreen later resizes each header
     * with setSize.
     */
    public final int addHeader(int container, int orientation)
    {
        return addCustomItem(13, container, screenWidth, orientation, 11, null);
    }

    private void drawHeader(Graphics g, int item)
    {
        int y = itemY(item);
        int height = itemHeight(item);
        g.setColor(0x2a3547);
        g.fillRect(0, y, screenWidth, height);
        g.setColor(0xffffff);
        g.drawLine(0, y + 1, screenWidth, y + 1);
        g.drawLine(0, (y + height) - 2, screenWidth, (y + height) - 2);
    }

    public final void setSoftKeys(int i, boolean flag, boolean flag1)
    {
        if(flag)
        {
            // The left icon is drawn except on overlays other than 20, 21 and 35; language screen
            // 1 takes its label from table 2 because no language is loaded yet.
            if(!isOverlayScreen(screenMode) || screenMode == 20 || screenMode == 21 || screenMode == 35)
            {
                int k = addImage(i, 7);
                alignY(k, -1, i, 0, 0, 1, -1);
                alignX(k, i, -1, 0, 1, 0, -1);
            }
            if(screenMode == 1)
                owner.setLeftLabel(owner.getStringTable(2).getString(2));
            else
                owner.setLeftLabel(getText(34));
        } else
        {
            owner.setLeftLabel(null);
        }
        if(flag1)
        {
            // Text overlays use icon 198 in the bottom corner. The right label is text 9 on 0, 7,
            // 8 and 9, string 0 of table 2 on screen 1, text 37 on overlays, and text 35 on other
            // screens.
            if(isOverlayScreen(screenMode) && screenMode != 20 && screenMode != 21 && screenMode != 35)
            {
                int l = addImage(i, 198);
                alignY(l, -1, i, 0, 0, 2, -1);
                alignX(l, -1, i, 0, 0, 2, -1);
            } else
            {
                int l1 = addImage(i, 8);
                alignY(l1, -1, i, 0, 0, 1, -1);
                alignX(l1, -1, i, 0, 0, 1, -1);
            }
            int k1;
            switch(screenMode)
            {
            case 0: // '\0'
            case 7: // '\007'
            case 8: // '\b'
            case 9: // '\t'
                k1 = 9;
                break;

            case 1: // '\001'
                k1 = 0;
                break;

            case 20: // '\024'
                k1 = 37;
                break;

            default:
                if(isOverlayScreen(screenMode))
                    k1 = 37;
                else
                    k1 = 35;
                break;
            }
            if(screenMode != 1)
                owner.setRightLabel(getText(k1));
            else
                owner.setRightLabel(owner.getStringTable(2).getString(k1));
        } else
        {
            owner.setRightLabel(null);
        }
    }

    private Sprite sprite(int index)
    {
        return owner.getSprite(index);
    }

    private String getText(int i)
    {
        // Reads from the string table that GameCanvas.langIndex selects, not directly from the
        // language field.
        return owner.getStringTable(GameCanvas.langIndex()).getString(i);
    }

    private TextFont smallFont()
    {
        return owner.getFont(1);
    }

    private TextFont bodyFont()
    {
        return owner.getFont(38);
    }
}
