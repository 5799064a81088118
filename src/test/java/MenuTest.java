import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The menu and overlay jobs, played by keys on one phone: the tests run in name order, the first
 * boots the suite and each goes on from where the one before left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
    private static RollScreen ui()
    {
        return GameCanvas.rollScreen;
    }

    private static GameCanvas game()
    {
        return RollIt.screen;
    }

    private static void waitScreen(int id)
    {
        Phone.waitFor(() -> Phone.screen() == id, 10000);
    }

    private static void waitState(int state)
    {
        Phone.waitFor(() -> game().state == state, 10000);
    }

    private static int focusId()
    {
        int focus = ui().pendingSlot;
        return focus == -1 ? -1 : ui().itemId(focus);
    }

    /** Moves the focus down to the entry with this id and presses FIRE on it. */
    private static void select(int id)
    {
        // The screen id is set before its entries are built.
        Phone.waitFor(() -> ui().findItem(id) != -1, 3000);
        Phone.pressUntil(Phone.DOWN, () -> focusId() == id);
        Phone.press(Phone.FIRE);
    }

    /** Leaves a level through the pause menu's last entry, back to the main menu. */
    private static void leaveLevel()
    {
        // SOFT_RIGHT in play opens the pause menu (screen 20).
        Phone.press(Phone.SOFT_RIGHT);
        waitScreen(20);
        select(40);
        waitScreen(0);
    }

    /** What the player sees: the canvas painted into an image. */
    private static int[] picture()
    {
        // Pictures are compared pixel by pixel, so an unchanged screen must render the same way
        // twice.
        Image image = Image.createImage(240, 320);
        game().render(image.getGraphics());
        int[] rgb = new int[240 * 320];
        image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        return rgb;
    }

    @Test
    public void a_firstStartSkipsTheIntroByKeysAndPicksTheGuestSlot()
    {
        Phone.boot(false);
        waitScreen(1);
        // FIRE takes the first language and the sound prompt's default.
        Phone.press(Phone.FIRE);
        waitScreen(7);
        Phone.press(Phone.FIRE);
        waitScreen(9);
        long start = System.currentTimeMillis();
        // The first key ends the splash, the next one the dice intro, which then frees its tables.
        Phone.pressUntil(Phone.FIRE, () -> Phone.screen() == 101);
        // Left alone the splash takes 3 s and the intro about 6 s more.
        assertTrue(System.currentTimeMillis() - start < 6000);
        assertNull(ui().dieX);
        select(0);
        waitScreen(0);
        assertEquals("no Continue without a saved stage", -1, ui().findItem(3));
    }

    @Test
    public void b_optionsTurnSoundOffAndOnAndShowTheCredits()
    {
        select(5);
        waitScreen(6);
        select(26);
        Phone.waitFor(() -> !ui().soundOn, 2000);
        // Sound off is saved at once: the first byte of the record opt_roll is 0.
        assertEquals(0, RollCanvas.readRecord("opt_roll")[0]);
        // RIGHT on the focused sound entry turns sound back on.
        Phone.press(Phone.RIGHT);
        Phone.waitFor(() -> ui().soundOn, 2000);
        select(29);
        waitScreen(3);
        int y = ui().scrollY;
        Phone.sleep(500);
        assertTrue("credits scroll up", ui().scrollY < y);
        Phone.press(Phone.SOFT_RIGHT);
        waitScreen(6);
        // Going back puts the focus on the entry that opened the credits.
        assertEquals(29, focusId());
        Phone.press(Phone.SOFT_RIGHT);
        waitScreen(0);
    }

    @Test
    public void c_optionsSwitchToEachOfTheFourLanguages()
    {
        select(5);
        waitScreen(6);
        String before = ui().itemText(ui().findItem(29));
        // The loop ends on language 0, so the later tests run in the first language.
        for (int language : new int[] {1, 2, 3, 0})
        {
            select(32);
            waitScreen(2);
            // Language entries have ids 3 to 6, and language n uses string table 3 + n.
            select(3 + language);
            waitScreen(6);
            assertEquals(language, ui().language);
            String about = ui().itemText(ui().findItem(29));
            assertEquals(game().getStringTable(3 + language).getString(29), about);
            assertNotEquals(before, about);
            before = about;
        }
        Phone.press(Phone.SOFT_RIGHT);
        waitScreen(0);
    }

    @Test
    public void d_helpTopicsOpenScrollAndReturnToTheHelpMenu()
    {
        select(8);
        waitScreen(4);
        for (int topic : new int[] {118, 119, 6, 120})
        {
            select(topic);
            waitScreen(3);
            // Topic 119 is the one checked for scrolling: its page stays still until DOWN moves
            // it.
            if (topic == 119)
            {
                int[] page = picture();
                assertTrue(Arrays.equals(page, picture()));
                Phone.press(Phone.DOWN);
                Phone.waitFor(() -> !Arrays.equals(page, picture()), 2000);
            }
            Phone.press(Phone.SOFT_RIGHT);
            waitScreen(4);
            assertEquals(topic, focusId());
        }
        Phone.press(Phone.SOFT_RIGHT);
        waitScreen(0);
    }

    @Test
    public void e_highScoresOpenTheLeaderboardsAndBackReturnsToTheMainMenu()
    {
        select(6);
        waitScreen(106);
        assertNotEquals(-1, ui().findItem(152));
        Phone.press(Phone.SOFT_RIGHT);
        waitScreen(0);
        assertEquals(6, focusId());
    }

    @Test
    public void f_firstPlayStartsTheTutorialWithItsLessonHint()
    {
        select(4);
        // State 3 comes before the lesson hint (screen 27), and FIRE on the hint starts play.
        waitState(3);
        // The first Play sets the help-seen flag.
        assertTrue(game().flagA);
        waitScreen(27);
        Phone.press(Phone.FIRE);
        waitState(1);
    }

    @Test
    public void g_pauseMenuTogglesSoundResumesRestartsAndEndsTheTutorial()
    {
        Phone.press(Phone.SOFT_RIGHT);
        waitScreen(20);
        // The pause menu stops play (state 0).
        waitState(0);
        select(26);
        Phone.waitFor(() -> !ui().soundOn, 2000);
        Phone.press(Phone.LEFT);
        Phone.waitFor(() -> ui().soundOn, 2000);
        select(3);
        waitState(1);
        Phone.press(Phone.SOFT_RIGHT);
        waitState(0);
        // Entry 39 restarts the lesson.
        select(39);
        waitState(1);
        // The lesson starts again with its hint; a pause over a hint goes back to it.
        waitScreen(27);
        Phone.press(Phone.SOFT_RIGHT);
        waitScreen(20);
        select(3);
        waitScreen(27);
        Phone.press(Phone.SOFT_RIGHT);
        waitScreen(20);
        // Entry 37 ends the tutorial and opens the mode menu, where the next test starts.
        select(37);
        waitScreen(10);
    }

    @Test
    public void h_modeMenuAndPuzzlePickerStartAnOpenLevelOnly()
    {
        // Carries on from the mode menu the test before left open, with the focus on item 14.
        assertEquals(14, focusId());
        select(15);
        Phone.sleep(300);
        assertEquals("locked mode", 10, Phone.screen());
        select(16);
        waitScreen(13);
        // RIGHT moves to the locked second level, and FIRE must not start it.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.sleep(300);
        assertEquals("locked level", 0, game().state);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> game().state != 0, 2000);
        assertEquals(0, game().chosenMode);
        assertEquals(2, game().stageScreen.mode);
        waitScreen(32);
        Phone.press(Phone.FIRE);
        waitState(1);
    }

    /** The stage hands these in when a special die comes first or the game ends; here it is told to. */
    @Test
    public void i_demoAndResultOverlaysLeadBackToPlayToThePickerOrToTheScores()
    {
        // Event 119 shows the demo overlay (screen 24); FIRE goes back to play.
        game().postEvent(119, 0, null);
        waitScreen(24);
        Phone.press(Phone.FIRE);
        waitState(1);
        // Event 129 shows the result overlay (screen 35). Entry 59 plays again, and entry 9 goes
        // to the picker (screen 13).
        game().postEvent(129, 0, null);
        waitScreen(35);
        select(59);
        waitState(1);
        game().postEvent(129, 0, null);
        waitScreen(35);
        select(9);
        waitScreen(13);
        Phone.press(Phone.FIRE);
        waitState(1);
        // Event 115 shows game over (screen 21).
        game().postEvent(115, 0, null);
        waitScreen(21);
        select(9);
        // The score goes to the online menus: the guest is asked once to make an account.
        waitScreen(109);
        select(2);
        waitScreen(12);
        Phone.press(Phone.FIRE);
        Phone.sleep(300);
        assertEquals("locked level", 12, Phone.screen());
        Phone.press(Phone.SOFT_RIGHT);
        waitScreen(10);
        // Going back from the timed picker puts the focus on its mode menu entry, 15.
        assertEquals(15, focusId());
        Phone.press(Phone.SOFT_RIGHT);
        waitScreen(0);
    }

    @Test
    public void j_storyShowsItsHintsAndLeavingItOffersContinue()
    {
        select(4);
        waitScreen(10);
        select(14);
        waitScreen(25);
        Phone.press(Phone.FIRE);
        waitScreen(26);
        Phone.press(Phone.FIRE);
        waitScreen(28);
        Phone.press(Phone.FIRE);
        waitState(1);
        leaveLevel();
        // Leaving a story level keeps a save, so Continue (item 3) gets the focus.
        assertEquals(3, focusId());
        Phone.press(Phone.FIRE);
        waitState(1);
        // Continue goes back to the story (mode 0).
        assertEquals(0, game().stageScreen.mode);
    }

    /** The stage hands these in when a world is cleared and on the sixth world; here it is told to. */
    @Test
    public void k_worldEndOverlaysLeadToTheNextWorld()
    {
        // Event 124 shows the world-clear overlays (screens 22 and 23); FIRE on both moves to
        // world 1.
        game().postEvent(124, 0, null);
        waitScreen(22);
        Phone.press(Phone.FIRE);
        waitScreen(23);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> game().stageScreen.world == 1, 5000);
        waitState(1);
        // Event 126 shows the sixth-world overlay (screen 31).
        game().postEvent(126, 0, null);
        waitScreen(31);
        Phone.press(Phone.FIRE);
        waitState(1);
        leaveLevel();
    }

    @Test
    public void l_afterTheFirstWorldTheStoryMenuAndTheOtherPickersOpen()
    {
        // As the story leaves a save when the first world is cleared.
        game().playCount = 1;
        game().totalScore = 0;
        select(4);
        waitScreen(10);
        select(14);
        waitScreen(11);
        // Entry 24 opens screen 16 with entry 2 focused; FIRE goes back to screen 11.
        select(24);
        waitScreen(16);
        assertEquals(2, focusId());
        Phone.press(Phone.FIRE);
        waitScreen(11);
        // Entry 23 starts world 1.
        select(23);
        waitState(1);
        assertEquals(1, game().stageScreen.world);
        leaveLevel();
        for (int mode : new int[] {15, 17})
        {
            select(4);
            waitScreen(10);
            select(mode);
            // Timed (15) and endless (17) use pickers 12 and 14.
            waitScreen(mode == 15 ? 12 : 14);
            Phone.press(Phone.FIRE);
            // The first level of these modes opens with its hint.
            waitScreen(mode == 15 ? 33 : 34);
            Phone.press(Phone.FIRE);
            waitState(1);
            // The mode is the item id less 14: 15 gives 1, and 17 gives 3.
            assertEquals(mode - 14, game().stageScreen.mode);
            leaveLevel();
        }
    }

    /** The stage hands this in after the last world; here it is told to. */
    @Test
    public void m_gameEndShowsTheCreditsAndClearsTheSave()
    {
        select(3);
        waitState(1);
        // Event 108 shows the game-end screens 29, 30 and 17, then the main menu.
        game().postEvent(108, 0, null);
        waitScreen(29);
        Phone.press(Phone.FIRE);
        waitScreen(30);
        Phone.press(Phone.FIRE);
        waitScreen(17);
        Phone.press(Phone.FIRE);
        waitScreen(0);
        // The save is cleared, so Continue is gone.
        assertEquals(-1, ui().findItem(3));
    }

    @Test
    public void n_exitAsksFirstAndYesClosesTheGame()
    {
        // SOFT_RIGHT on the main menu asks first (screen 5) with item 2 focused; SOFT_LEFT goes
        // back.
        Phone.press(Phone.SOFT_RIGHT);
        waitScreen(5);
        assertEquals(2, focusId());
        Phone.press(Phone.SOFT_LEFT);
        waitScreen(0);
        select(9);
        waitScreen(5);
        // Entry 1 confirms, and RollIt.app is null once the MIDlet is gone.
        select(1);
        Phone.waitFor(() -> RollIt.app == null, 5000);
    }
}
