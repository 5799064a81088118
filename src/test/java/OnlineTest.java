import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Scanner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

/**
 * The online jobs (issue 7) played through the game's menus against the score stand-in on
 * 127.0.0.1:8765, in order: the account made at the first start is used by the later tests.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        // The server must be listening before the phone boots, so that the first start's online
        // steps reach it. Port 8765 is the one that ask() and the server in i_ also use.
        ScoreServer.start(8765);
        // This leaves the phone in the slot menu (screen 101), where a_ starts. NAME_ASCENDING
        // makes a_ run first, and every later test relies on the Ann account it makes.
        Phone.toSlotMenu();
    }

    @AfterClass
    public static void stop()
    {
        ScoreServer.stop();
    }

    @Test
    public void a_createAccountAtFirstStart() throws Exception
    {
        choose(121);
        await(104, 148);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.screen() == 102, 3000);
        send("Ann", "pw1", 142);
        // This checks the server directly, not just what the phone shows: the account must log in
        // with exactly the name and password typed on the phone.
        assertEquals("Ok", ask("login?game=1&name=Ann&pass=pw1"));
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.screen() == 0, 3000);
    }

    @Test
    public void b_nameTakenOnThisPhoneOrOnTheServer() throws Exception
    {
        // Only one account fits beside the guest slot: Ann is removed to make room.
        openSlotMenu();
        choose(121);
        Phone.waitFor(() -> Phone.screen() == 108, 3000);
        choose(1);
        Phone.waitFor(() -> Phone.screen() == 102, 3000);
        send("guest", "x", 140);
        Phone.press(Phone.FIRE);
        send("ann", "other", 131);
        Phone.press(Phone.FIRE);
        // The same name and password take over the existing account.
        send("ann", "pw1", "ann");
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.screen() == 6, 3000);
        toMainMenu();
    }

    @Test
    public void c_logInWrongPasswordUnknownName() throws Exception
    {
        openSlotMenu();
        choose(122);
        Phone.waitFor(() -> Phone.screen() == 108, 3000);
        choose(1);
        await(104, 149);
        assertEquals(1, menu("slotCount"));
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.screen() == 102, 3000);
        send("Ann", "bad", 132);
        Phone.press(Phone.FIRE);
        send("Zed", "pw1", 133);
        Phone.press(Phone.FIRE);
        send("Ann", "pw1", "Ann");
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.screen() == 6, 3000);
        toMainMenu();
    }

    @Test
    public void d_switchSlotsOrKeepThem() throws Exception
    {
        // The slot menu offers every slot but the current one; "No" keeps the account.
        openSlotMenu();
        choose(121);
        Phone.waitFor(() -> Phone.screen() == 108, 3000);
        choose(2);
        Phone.waitFor(() -> Phone.screen() == 101, 3000);
        assertEquals(2, menu("slotCount"));
        // findItem gives -1 for an item the menu does not hold; slot 0 is the current slot here,
        // so it is not offered.
        assertEquals(-1, GameCanvas.rollScreen.findItem(0));
        choose(1);
        Phone.waitFor(() -> Phone.screen() == 6, 3000);
        toMainMenu();
        openSlotMenu();
        assertEquals(-1, GameCanvas.rollScreen.findItem(1));
        choose(0);
        Phone.waitFor(() -> Phone.screen() == 6, 3000);
        toMainMenu();
        // Picking slot 0 must leave it as the menu's selected slot after returning to the main
        // menu.
        assertEquals(0, ((MenuController) menu("subMenu")).selectedSlot);
    }

    @Test
    public void e_ownRankWithoutScore() throws Exception
    {
        openLeaderboard();
        choose(153);
        await(104, 141);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.screen() == 106, 3000);
        toMainMenu();
    }

    @Test
    public void f_uploadScoreAtEndOfRun() throws Exception
    {
        // A stage is played (the first Play opens the tutorial) and ends as an Arcade run does
        // in StageScreen; Arcade itself stays locked until the first Story world is done.
        choose(4);
        Phone.waitFor(() -> Phone.screen() == 27, 15000);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> RollIt.screen.state == 1, 3000);
        // The best is recorded before the event is posted, so the upload that follows carries
        // 4321.
        RollIt.screen.recordBest(0, 4321);
        RollIt.screen.postEvent(115, 0, null);
        Phone.waitFor(() -> Phone.screen() == 21, 3000);
        choose(9);
        showsList(15000);
        assertRows(new String[] {"Ann"}, new int[] {4321}, 1);
        // The server's list is "Ok", then one tab-separated line per row: rank, name, score.
        // Whatever follows the score is not checked.
        assertTrue(ask("top?game=1&board=1&from=0&count=10").startsWith("Ok\n1\tAnn\t4321\t"));
        toMainMenu();
    }

    @Test
    public void g_topTenAndOwnRank() throws Exception
    {
        // Bob is put straight on the server with a higher score, so he ranks above Ann. The
        // answers are not checked.
        ask("create?game=1&name=Bob&pass=b");
        ask("save?game=1&board=1&name=Bob&pass=b&score=9000&data=");
        openLeaderboard();
        choose(152);
        showsList(5000);
        assertRows(new String[] {"Bob", "Ann"}, new int[] {9000, 4321}, 1);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> Phone.screen() == 106, 3000);
        choose(153);
        showsList(5000);
        // With only two accounts, the own-rank view shows the same rows, still starting at rank 1.
        assertRows(new String[] {"Bob", "Ann"}, new int[] {9000, 4321}, 1);
        toMainMenu();
    }

    @Test
    public void h_serverNotRunningShowsErrorAndRetry() throws Exception
    {
        // With nothing on the port, the next request fails, and the game is expected to show
        // screen 107.
        ScoreServer.stop();
        openLeaderboard();
        choose(152);
        Phone.waitFor(() -> Phone.screen() == 107, 5000);
        // The stand-in starts empty again.
        ScoreServer.start(8765);
        // The restarted server holds no accounts, so Bob is made again and Ann's 4321 is gone:
        // only Bob is listed.
        ask("create?game=1&name=Bob&pass=b");
        ask("save?game=1&board=1&name=Bob&pass=b&score=9000&data=");
        choose(129);
        showsList(5000);
        assertRows(new String[] {"Bob"}, new int[] {9000}, 1);
        toMainMenu();
    }

    @Test
    public void i_unknownAnswerToCreateShowsErrorAndRetry() throws Exception
    {
        // A server that answers account creation with a code the game has no message for.
        ScoreServer.stop();
        HttpServer busy = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        busy.createContext("/", ex -> {
            // Every path but /records gets "ServerBusy", so account creation meets an answer the
            // game has no message for.
            byte[] out = (ex.getRequestURI().getPath().equals("/records") ? "Ok\n" : "ServerBusy\n").getBytes("UTF-8");
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        busy.start();
        openSlotMenu();
        choose(121);
        Phone.waitFor(() -> Phone.screen() == 108, 3000);
        choose(1);
        Phone.waitFor(() -> Phone.screen() == 102, 3000);
        type(126, "Zed");
        type(127, "pw");
        choose(128);
        Phone.waitFor(() -> Phone.screen() == 107, 5000);
        // stop(0) frees the port at once, so ScoreServer can bind 8765 again.
        busy.stop(0);
        ScoreServer.start(8765);
        choose(129);
        await(104, 142);
        Phone.press(Phone.FIRE);
        toMainMenu();
    }

    /** Focuses the item with this id, moving down, and selects it. */
    private static void choose(int id)
    {
        RollScreen rs = GameCanvas.rollScreen;
        // pendingSlot is -1 while nothing is focused, and it is tested before itemId is read. Only
        // DOWN is pressed, and pressUntil gives up after 30 presses.
        Phone.pressUntil(Phone.DOWN, () -> rs.pendingSlot != -1 && rs.itemId(rs.pendingSlot) == id);
        Phone.press(Phone.FIRE);
    }

    /** Fills the account form as typed on the phone, sends it and waits for the answer text. */
    private static void send(String name, String pass, Object answer) throws Exception
    {
        Phone.waitFor(() -> Phone.screen() == 102, 3000);
        type(126, name);
        type(127, pass);
        choose(128);
        await(104, answer);
    }

    private static void type(int box, String text)
    {
        RollScreen rs = GameCanvas.rollScreen;
        Phone.pressUntil(Phone.DOWN, () -> rs.pendingSlot == rs.findItem(box));
        // SOFT_RIGHT is pressed once for each character already in the box, so the typed text
        // replaces any earlier entry.
        for (int n = rs.itemText(rs.findItem(box)).length(); n > 0; n--)
        {
            Phone.press(Phone.SOFT_RIGHT);
        }
        for (int i = 0; i < text.length(); i++)
        {
            // A character is sent as its own char value as the key code.
            Phone.press(text.charAt(i));
        }
        // The box is read back, so a dropped or doubled key fails here within 2 s rather than at
        // the server.
        Phone.waitFor(() -> rs.itemText(rs.findItem(box)).equals(text), 2000);
    }

    /** Waits for the screen showing the message text (a string id, or a name for "Welcome back"). */
    private static void await(int screen, Object text) throws Exception
    {
        Phone.waitFor(() -> Phone.screen() == screen, 5000);
        StringTable strings = RollIt.screen.getStringTable(GameCanvas.langIndex());
        // A String answer means string 143 with the name filled in; an Integer is a plain string
        // id.
        assertEquals(text instanceof String ? strings.getString(143, new String[] {(String) text}) : strings.getString((Integer) text), menu("message"));
    }

    private static void openSlotMenu()
    {
        choose(5);
        Phone.waitFor(() -> Phone.screen() == 6, 3000);
        choose(28);
        Phone.waitFor(() -> Phone.screen() == 101, 3000);
    }

    private static void openLeaderboard()
    {
        choose(6);
        Phone.waitFor(() -> Phone.screen() == 106, 3000);
    }

    private static void toMainMenu()
    {
        Phone.pressUntil(Phone.SOFT_RIGHT, () -> Phone.screen() == 0);
    }

    private static void showsList(long millis)
    {
        Phone.waitFor(() -> Phone.screen() == 105 && GameCanvas.rollScreen.pendingSlot != -1, millis);
    }

    /** The rows of the list screen 105: the list is its only focusable item. */
    private static void assertRows(String[] names, int[] scores, int firstRank)
    {
        RollScreen rs = GameCanvas.rollScreen;
        Object[] data = (Object[]) rs.itemData(rs.pendingSlot);
        assertArrayEquals(names, (String[]) data[1]);
        assertArrayEquals(scores, (int[]) data[2]);
        assertEquals(firstRank, ((Integer) data[3]).intValue());
    }

    /** A private field of the online menu ("subMenu" gives the menu itself). */
    private static Object menu(String name) throws Exception
    {
        // Both fields are private, so they are read by reflection. Renaming either field breaks
        // this only at run time.
        Field f = RollScreen.class.getDeclaredField("subMenu");
        f.setAccessible(true);
        Object menu = f.get(GameCanvas.rollScreen);
        if (name.equals("subMenu"))
        {
            return menu;
        }
        f = MenuController.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(menu);
    }

    /** Asks the stand-in directly; returns its answer without the last line break. */
    private static String ask(String request) throws Exception
    {
        // "&v=3" is appended with "&", so every request must already carry a "?" query.
        try (InputStream in = new URL("http://127.0.0.1:8765/" + request + "&v=3").openStream())
        {
            // The "\\A" delimiter reads the whole answer as one token, and trim drops the final
            // line break. An empty answer throws NoSuchElementException.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next().trim();
        }
    }
}
