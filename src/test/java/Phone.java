import java.io.File;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: opens the suite in MicroEmulator's headless 240x320 device from the JAD the build
 * writes, as the emulator starts it for a player, and presses the phone's keys.
 */
public final class Phone
{
    /**
     * These are passed unchanged to keyPressed; press also takes a char value for typed text.
     */
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    public interface Check
    {
        boolean ok();
    }

    /** Starts the MIDlet; with keepRecords the record stores live in files and survive a restart. */
    public static void boot(boolean keepRecords)
    {
        String rms = keepRecords ? "file" : "memory";
        if (keepRecords)
        {
            // Set before Headless.main, so the file record stores go under target/phone-home and
            // are found again by the next boot.
            System.setProperty("user.home", new File("target/phone-home").getAbsolutePath());
        }
        Headless.main(new String[] {"--usesystemclassloader", "--rms", rms, "--resizableDevice", "240", "320",
            "RollIt", "--propertiesjad", System.getProperty("rollit.jad", "target/RollIt.jad")});
    }

    /** The id of the menu screen RollScreen shows, or -1 before it exists. */
    public static int screen()
    {
        return GameCanvas.rollScreen == null ? -1 : GameCanvas.rollScreen.screenMode;
    }

    /**
     * Opens the suite for the first time and goes as a player does through the loading screen,
     * the language prompt, the sound prompt and the intro, then backs out of the player slots
     * into the main menu (screen 0).
     */
    public static void toMainMenu()
    {
        toSlotMenu();
        press(SOFT_RIGHT);
        waitFor(() -> screen() == 0, 5000);
    }

    /** As toMainMenu, but stays in the player-slot menu (screen 101) that the first start opens. */
    public static void toSlotMenu()
    {
        toSlotMenu(false);
    }

    /** As toSlotMenu(); with keepRecords the records survive a restart. */
    public static void toSlotMenu(boolean keepRecords)
    {
        boot(keepRecords);
        // RollIt.screen is null until the MIDlet builds it, so the null check must come first.
        waitFor(() -> RollIt.screen != null && RollIt.screen.state == 2, 5000);
        waitFor(() -> screen() == 1, 15000);
        press(FIRE);
        waitFor(() -> screen() == 7, 5000);
        press(FIRE);
        waitFor(() -> screen() == 101, 20000);
    }

    /** Closes the MIDlet as the phone does, so that boot can open it again. */
    public static void shutdown()
    {
        try
        {
            MIDletBridge.getMIDletAccess().destroyApp(true);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /** Closes the MIDlet and opens it again with the records kept, as a player does. */
    public static void restart()
    {
        GameCanvas old = RollIt.screen;
        shutdown();
        boot(true);
        // Comparing with the old canvas makes sure this waits for the new one, not the destroyed
        // one, whose state may still be 2.
        waitFor(() -> RollIt.screen != old && RollIt.screen.state == 2, 5000);
    }

    public static void press(int key)
    {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        display.keyReleased(key);
        // The pause gives the game time to handle the key before the next press or check.
        sleep(150);
    }

    /** Presses the key until the check holds, or fails after a few tries. */
    public static void pressUntil(int key, Check check)
    {
        // The check runs before each press, so nothing is pressed if it already holds. There are
        // at most 30 presses.
        for (int i = 0; i < 30 && !check.ok(); i++)
        {
            press(key);
            sleep(100);
        }
        if (!check.ok())
        {
            throw new AssertionError("state not reached by key " + key);
        }
    }

    public static void waitFor(Check check, long millis)
    {
        long end = System.currentTimeMillis() + millis;
        while (!check.ok())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("state not reached in " + millis + " ms");
            }
            sleep(20);
        }
    }

    public static void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            // This keeps the interrupt flag set; the sleep then ends early.
            Thread.currentThread().interrupt();
        }
    }
}
