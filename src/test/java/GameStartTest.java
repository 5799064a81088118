import org.junit.Test;

/** The start job: the suite opens in the phone and a first-time player reaches the main menu. */
public class GameStartTest
{
    @Test
    public void firstStartGoesThroughLoadingAndPromptsToTheMainMenu()
    {
        // The whole check is that Phone.toMainMenu reaches the main menu.
        Phone.toMainMenu();
    }
}
