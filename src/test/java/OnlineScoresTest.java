/*
 * Tests online scores against a local HTTP score server started as a child process: submitting a
 * race's score from the score form, and reading, scrolling and leaving the Global Scorecard.
 * Before each test the server takes a free port and prints it. The JVM's http.proxyHost and
 * http.proxyPort are then set to that port, so both the game's requests and fetch() under BACKEND
 * reach the server. The server prints one line per request, and requests() drains those lines so a
 * test can check the exact query the game sent. After each test the MIDlet is stopped and the
 * server process destroyed.
 */
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URL;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Score submission and the Global Scorecard, against the stand-in score server (stubs/ScoreServer.java). */
public class OnlineScoresTest
{
    /**
     * Requests to this URL go through the proxy set in startServer, so they reach the server's
     * /backend/ contexts.
     */
    private static final String BACKEND = "http://www.scores.example/backend/";
    private static final int CENTRE = Graphics.TOP | Graphics.HCENTER;
    /**
     * The pixel colour that awaitMenuSelection expects at the left edge of the selected menu row.
     */
    private static final int SELECTED = 0x961e1e;

    private Process server;
    private BufferedReader serverOutput;
    private Phone phone;

    /** Starts the stand-in and points the game's http connections at it, as the README's start command does. */
    @Before
    public void startServer() throws Exception {
        // Port argument 0 lets the OS choose a free port. The error stream is merged so the
        // server's output comes through one reader.
        server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "stubs/ScoreServer.java", "0")
                 .redirectErrorStream(true).start();
        serverOutput = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // Blocks until the server's first line, which ends with the port; for example, "score
        // server on port 50123" yields "50123".
        String line = serverOutput.readLine();
        // The phone runs in this JVM through Headless.main, so these properties also route the
        // game's HTTP connections.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", line.substring(line.lastIndexOf(' ') + 1));
    }

    @After
    public void stop() {
        phone.stop();
        server.destroy();
    }

    /**
     * Appends one char per byte. The server answers in ISO-8859-1, so each character maps back to
     * one byte unchanged.
     */
    private static String fetch(String request) throws Exception {
        InputStream in = new URL(BACKEND + request).openStream();
        StringBuilder text = new StringBuilder();
        for (int c; (c = in.read()) != -1; ) text.append((char) c);
        in.close();
        return text.toString();
    }

    /** The requests that the stand-in has printed since the last call, a line each. */
    private String requests() throws Exception {
        StringBuilder lines = new StringBuilder();
        while (serverOutput.ready()) lines.append(serverOutput.readLine()).append('\n');
        return lines.toString();
    }

    /** From the main menu, opens the Global Scorecard's notice and continues to its rows. */
    private void openGlobalScorecard() {
        // Four DOWN presses from index 0 select entry 4. FIRE shows its notice in state 24, and
        // POUND goes on to the rows.
        for (int i = 0; i < 4; i++) phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(24, phone.state());
        phone.press(Phone.POUND);
    }

    private void awaitRows() {
        // Rows count as loaded once the scorecard is current, rows is non-null and loadCounter is
        // 0. The extra pause lets the rows be painted before shows() reads them.
        phone.await("the rows", 5000, () -> phone.current() == phone.get("highScoreCanvas") && phone.get("highScoreCanvas.rows") != null
                                           && phone.getInt("highScoreCanvas.loadCounter") == 0);
        Phone.pause(250);
    }

    /** Waits for the menu on screen to show the entry selected. */
    private void awaitMenuSelection(int entry) {
        // Menu rows are 18 pixels apart; entry 1 is sampled at 4, 52 and entry 2 at 4, 70.
        phone.await("menu entry " + entry + " selected on screen", 2000, () -> phone.pixel(4, 32 + entry * 18 + 2) == SELECTED);
    }

    @Test
    public void scoreFormAlertsOnEmptyFieldsThenSubmitsTheScoreOnce() throws Exception {
        phone = Phone.startAtMenu();
        phone.set("mainCanvas.pastLevel", Integer.valueOf(1));   // a track won before
        phone.press(Phone.FIRE);
        // RaceTest shows that this same ride, speed 22 until phase 3, ends with score 0, so the
        // score is set by hand below.
        phone.chooseTrack(0);
        phone.ride(22, 3, 60000);
        phone.set("trackCanvas.score", Integer.valueOf(700));   // the race's score, as a won race has one
        phone.press(Phone.FIRE);
        // From state 9 one STAR reaches state 10, as in RaceTest, and a second STAR opens the
        // score form.
        phone.awaitState(9);
        phone.press(Phone.STAR);
        phone.press(Phone.STAR);
        Displayable form = (Displayable) phone.get("scoreForm");
        assertSame(form, phone.current());

        // OK with both fields empty raises an Alert and sends nothing. Dismissing the alert must
        // bring the same form back.
        phone.command((Command) phone.get("scoreForm.okCommand"), form);
        Alert alert = (Alert) phone.current();
        assertEquals("Please fill the fields marked with '*'", alert.getString());
        phone.command(Alert.DISMISS_COMMAND, alert);
        assertSame(form, phone.current());

        ((TextField) phone.get("scoreForm.nameField")).setString("Ann & Bo");
        ((TextField) phone.get("scoreForm.emailField")).setString("ann+titans@mail.example");
        // The request sends the name's spaces as '_' and its '&' as %26. The locally saved rank
        // keeps the spaces and turns '&' into '_'.
        phone.command((Command) phone.get("scoreForm.okCommand"), form);
        phone.awaitState(2);
        assertSame(phone.get("mainCanvas"), phone.current());
        // The score goes into the first of six local slots; the rest stay 0 on a phone with no
        // saved data.
        assertArrayEquals(new int[] {700, 0, 0, 0, 0, 0}, (int[]) phone.get("mainCanvas.scores"));
        assertEquals("Ann _ Bo", ((String[]) phone.get("mainCanvas.rank"))[0]);
        // The menu comes back before the submission is seen, so this polls the server until the
        // scorecard is non-empty. It then allows a second for the request line to be printed.
        phone.await("the submission", 10000, () -> fetch("globalhighscore1.asp?game=TitansOfTheTrack").length() > 0);
        Phone.pause(1000);
        assertThat(requests(), containsString("/backend/scoresubmission.asp?game=TitansOfTheTrack"
                                              + "&name=Ann_%26_Bo&email=ann%2Btitans%40mail.example&score=700\n"));

        openGlobalScorecard();
        awaitRows();
        // The row shows the name as the server decoded it: '_' for spaces and a literal '&'.
        assertEquals("1. Ann_&_Bo 700", ((String[]) phone.get("highScoreCanvas.rows"))[0]);
        assertEquals(1, phone.getInt("highScoreCanvas.rowCount"));
        // The scorecard request carries an empty name and the saved email. A single row shows the
        // score was submitted only once.
        assertThat(requests(), containsString("/backend/globalhighscore1.asp?game=TitansOfTheTrack"
                                              + "&name=&email=ann%2Btitans%40mail.example\n"));

        // Restarting without clearing data checks that the score and pastLevel were written to the
        // record store.
        phone.stop();
        phone = Phone.start();
        assertArrayEquals(new int[] {700, 0, 0, 0, 0, 0}, (int[]) phone.get("mainCanvas.scores"));
        assertEquals(1, phone.getInt("mainCanvas.pastLevel"));
    }

    @Test
    public void globalScorecardShowsScrollsAndGoesBack() throws Exception {
        // Posts scores 100 to 1200; the eleventh uses a percent-encoded UTF-8 name. The server
        // returns only the best ten, so the first two drop out.
        for (int i = 1; i <= 12; i++)
            fetch("scoresubmission.asp?game=TitansOfTheTrack&name=" + (i == 11 ? "Zo%C3%AB" : "P" + i) + "&email=null&score=" + (i * 100));
        phone = Phone.startAtMenu();
        openGlobalScorecard();
        awaitRows();
        assertEquals(10, phone.getInt("highScoreCanvas.rowCount"));
        // Before scrolling, row 2 is at y 46 and row 7 at y 116, which puts rows 14 pixels apart.
        assertTrue(phone.shows("fontBold", 46, CENTRE, 64, "2. Zo\u00eb 1100"));
        int[] span = phone.textSpan(46);
        // A left plus right edge of about 127 means the row with the non-ASCII letter is centred
        // on x 63.5.
        assertEquals(127, span[0] + span[1], 2);
        assertTrue(phone.shows("fontBold", 116, CENTRE, 64, "7. P6 600"));
        phone.press(Phone.DOWN);
        assertTrue(phone.shows("fontBold", 46, CENTRE, 64, "3. P10 1000"));
        // The '8' key scrolls down like DOWN: at offset 2, row 4 is at y 46 and row 8 at y 102.
        phone.press('8');
        assertTrue(phone.shows("fontBold", 102, CENTRE, 64, "8. P5 500"));
        for (int i = 0; i < 10; i++) phone.press(Phone.DOWN);
        // Ten more presses stop at offset 9 rather than 12. UP then gives offset 8, which puts row
        // 10 at y 46.
        assertEquals(9, phone.getInt("highScoreCanvas.scrollOffset"));
        phone.press(Phone.UP);
        assertTrue(phone.shows("fontBold", 46, CENTRE, 64, "10. P3 300"));

        phone.press(Phone.STAR);
        assertEquals(2, phone.state());
        assertSame(phone.get("mainCanvas"), phone.current());
        phone.press(Phone.DOWN);
        awaitMenuSelection(1);
    }

    @Test
    public void unreachableServerReturnsToAMenuThatStillMoves() throws Exception {
        // Binds a free port and then closes it, so the proxy port has no listener and connections
        // are refused.
        ServerSocket closed = new ServerSocket(0);
        System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        closed.close();
        phone = Phone.startAtMenu();
        openGlobalScorecard();
        phone.await("the menu", 5000, () -> phone.current() == phone.get("mainCanvas"));
        assertEquals(2, phone.state());
        phone.press(Phone.DOWN);
        awaitMenuSelection(1);
        // A second move is checked too, so a menu that reacts once and then freezes also fails the
        // test.
        phone.press(Phone.DOWN);
        awaitMenuSelection(2);
    }
}
