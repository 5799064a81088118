import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The engine jobs: saved options, progress and a stage in play come back after a restart; hiding
 * pauses, showing resumes.
 */
public class EngineTest
{
    // The id of the menu item that has the focus, or -1.
    static int focused()
    {
        RollScreen r = GameCanvas.rollScreen;
        return r == null || r.pendingSlot < 0 ? -1 : r.itemId(r.pendingSlot);
    }

    static void delete(File f)
    {
        File[] in = f.listFiles();
        // listFiles gives null for a plain file or a missing one.
        for (int i = 0; in != null && i < in.length; i++)
        {
            delete(in[i]);
        }
        f.delete();
    }

    // Each test opens a new phone with no records.
    @Before
    public void closeThePhone()
    {
        // Shuts down only a suite that is still running from the test before.
        if (RollIt.app != null)
        {
            Phone.shutdown();
        }
        // Deleting the phone's storage directory leaves no records.
        delete(new File("target/phone-home"));
    }

    @Test
    public void optionsAndProgressComeBackAfterARestart()
    {
        Phone.boot(true);
        Phone.waitFor(() -> RollIt.app != null && RollIt.screen.state == 2, 5000);
        // First start: the player picks the second language and sound on, then turns sound off in Options.
        Phone.waitFor(() -> Phone.screen() == 1, 15000);
        // Screen 1 is the language prompt and screen 7 the sound prompt; FIRE on 7 keeps sound on.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.screen() == 7, 5000);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.screen() == 101, 20000);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> Phone.screen() == 0, 5000);
        // Item 5 opens Options (screen 6).
        Phone.pressUntil(Phone.DOWN, () -> focused() == 5);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.screen() == 6, 5000);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> Phone.screen() == 0, 5000);
        // The first Play opens the tutorial and saves the help-seen flag with the player's progress.
        Phone.pressUntil(Phone.UP, () -> focused() == 4);
        Phone.press(Phone.FIRE);
        // State 1 means the stage is in play.
        Phone.waitFor(() -> RollIt.screen.state == 1, 20000);

        // The storage is kept across the restart, so the saved records are read again.
        Phone.restart();
        Phone.waitFor(() -> Phone.screen() == 1 || Phone.screen() == 7, 15000);
        assertEquals("language prompt skipped", 7, Phone.screen());
        assertEquals(1, GameCanvas.rollScreen.language);
        assertFalse(GameCanvas.rollScreen.soundOn);
        assertEquals("sound prompt offers the saved choice", 2, focused());
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.screen() == 0, 20000);
        // With the help seen, Play opens the mode menu instead of the tutorial.
        Phone.pressUntil(Phone.UP, () -> focused() == 4);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.screen() == 10, 5000);
    }

    @Test
    public void hidingPausesAndShowingResumes() throws Exception
    {
        Phone.toMainMenu();
        // In a menu with sound on, hiding shows the pause screen (state 10); it stays until '*' is pressed.
        MIDletBridge.getMIDletAccess().pauseApp();
        Phone.waitFor(() -> RollIt.screen.state == 10, 2000);
        // Showing the game again does not leave the pause screen; only '*' (key code 42) does.
        MIDletBridge.getMIDletAccess().startApp();
        Phone.sleep(300);
        assertEquals(10, RollIt.screen.state);
        Phone.press(42);
        Phone.waitFor(() -> RollIt.screen.state == 0 && Phone.screen() == 0, 2000);
        // In play (the tutorial from Help), showing again opens the pause menu over the stage.
        Phone.pressUntil(Phone.DOWN, () -> focused() == 8);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.screen() == 4, 5000);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> RollIt.screen.state == 1, 20000);
        // While hidden, the stage stays in state 1. The pause menu (screen 20) comes only when the
        // game is shown again.
        MIDletBridge.getMIDletAccess().pauseApp();
        Phone.sleep(300);
        assertEquals(1, RollIt.screen.state);
        MIDletBridge.getMIDletAccess().startApp();
        Phone.waitFor(() -> RollIt.screen.state == 0 && Phone.screen() == 20, 2000);
    }

    @Test
    public void aStageInPlayComesBackByContinueAfterThePhoneEndsTheGame()
    {
        Phone.toSlotMenu(true);
        ModesTest.select(0);
        ModesTest.waitScreen(0);
        // Marks the tutorial as seen, so Play opens the mode menu.
        RollIt.screen.flagA = true;
        ModesTest.select(4);
        ModesTest.waitScreen(10);
        ModesTest.select(14);
        // The story's three opening hints, each closed by FIRE.
        for (int hint : new int[] {25, 26, 28})
        {
            ModesTest.waitScreen(hint);
            Phone.press(Phone.FIRE);
        }
        ModesTest.arrange(ModesTest.RUN);
        Phone.press(Phone.LEFT);
        // The left turn clears RUN for 180 points.
        Phone.waitFor(() -> ModesTest.stage().score == 180, 5000);
        StoryTest.rest();
        int[] before = StoryTest.layout();

        // The phone ends the MIDlet in play; the next start offers Continue (item 3).
        Phone.restart();
        Phone.waitFor(() -> Phone.screen() == 7, 15000);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.screen() == 0, 20000);
        ModesTest.select(3);
        StoryTest.rest();
        // Continue brings back the same score and the same board.
        assertEquals(180, ModesTest.stage().score);
        assertArrayEquals(before, StoryTest.layout());
    }
}
