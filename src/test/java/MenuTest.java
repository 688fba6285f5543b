/*
 * Drives the game's start-up and main menu through the Phone helper, which runs the MIDlet
 * headless, sends it key presses and compares screen bands with text drawn by the game's own
 * bitmap fonts. Each test stores its MIDlet in the phone field so the @After method can end it.
 * Most tests begin with startAtMenu, which clears saved data and answers No to the sound question.
 * The checks combine the MIDlet's state field, canvas fields read by reflection and text bands at
 * fixed y positions.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;

import org.junit.After;
import org.junit.Test;

/** The start-up and the main menu's screens, played through the MIDlet in MicroEmulator. */
public class MenuTest
{
    /**
     * Anchors the top edge and the horizontal centre, so x 64 centres the text on the 128-pixel
     * band that shows() compares.
     */
    private static final int CENTRE = Graphics.TOP | Graphics.HCENTER;

    private Phone phone;

    /**
     * Runs after every test, failing ones included, so no MIDlet is left running; phone must have
     * been assigned by then.
     */
    @After
    public void stop() {
        phone.stop();
    }

    @Test
    public void startUpShowsLogoSoundQuestionIntroThenMenu() {
        phone = Phone.start();
        // The state is read straight after start, before the wait for 101; at 101 the screen shows
        // "Yes(*)", and STAR there moves to state 1.
        assertEquals(0, phone.state());
        phone.awaitState(101);
        assertTrue(phone.shows("fontRegular", 145, Graphics.TOP | Graphics.LEFT, 5, "Yes(*)"));
        phone.press(Phone.STAR);
        assertEquals(1, phone.state());
        assertTrue(phone.shows("fontRegular", 145, CENTRE, 64, "Press 5/joystick"));
        phone.press(Phone.FIRE);
        phone.awaitState(2);
        assertSame(phone.get("mainCanvas"), phone.current());
        assertTrue(phone.shows("fontRegular", 33, CENTRE, 64, "Start Game"));
        assertTrue(phone.shows("fontBold", 69, CENTRE, 64, "Sound On"));
    }

    @Test
    public void eachMenuEntryOpensItsScreenAndBackReturns() {
        phone = Phone.startAtMenu();
        // Each index is the number of DOWN presses needed from the first entry. Entry 0's screen
        // (state 20) is checked after the loop, and entry 2 toggles sound without opening a
        // screen, so both are null here.
        String[] titles = {null, "Instructions", null, "Top Score", "Global Scorecard", "About"};
        for (int entry = 1; entry < titles.length; entry++) {
            if (entry == 2) continue;
            // After STAR the index is back at 0, so entry presses of DOWN reach that entry; for
            // example, entry 3 takes three presses and expects state 23.
            for (int i = 0; i < entry; i++) phone.press(Phone.DOWN);
            phone.press(Phone.FIRE);
            assertEquals(20 + entry, phone.state());
            assertTrue(titles[entry], phone.shows("fontRegular", 33, CENTRE, 64, titles[entry]));
            phone.press(Phone.STAR);
            assertEquals(2, phone.state());
            // The next iteration counts its DOWN presses from 0, so it depends on this reset.
            assertEquals(0, phone.getInt("mainCanvas.menuIndex"));
        }
        phone.press(Phone.FIRE);
        assertEquals(20, phone.state());
        assertTrue(phone.shows("fontBold", 38, CENTRE, 64, "Choos your player"));
        phone.press(Phone.STAR);
        assertEquals(2, phone.state());
        phone.press(Phone.UP);
        // UP from entry 0 wraps to index 6, and DOWN from 6 wraps back to 0.
        assertEquals(6, phone.getInt("mainCanvas.menuIndex"));
        phone.press(Phone.DOWN);
        assertEquals(0, phone.getInt("mainCanvas.menuIndex"));
    }

    @Test
    public void soundEntryTogglesItsLabelAndIndex() {
        phone = Phone.startAtMenu();
        // Reads 1 because startAtMenu answered No to the sound question on a phone with no saved
        // data.
        assertEquals(1, phone.getInt("soundOff"));
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        // The selected entry is drawn in the regular font. The first test sees "Sound On" at the
        // same y in bold while it is not selected.
        assertTrue(phone.shows("fontRegular", 69, CENTRE, 64, "Sound Off"));
        phone.press(Phone.FIRE);
        assertEquals(0, phone.getInt("soundOff"));
        assertTrue(phone.shows("fontRegular", 69, CENTRE, 64, "Sound On"));
        phone.press(Phone.FIRE);
        assertEquals(1, phone.getInt("soundOff"));
        assertTrue(phone.shows("fontRegular", 69, CENTRE, 64, "Sound Off"));
        // Toggling sound leaves the menu in state 2, unlike the entries that open screens.
        assertEquals(2, phone.state());
    }

    @Test
    public void instructionsAndAboutPageUpAndDown() {
        phone = Phone.startAtMenu();
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        // Instructions open on page 0. Each DOWN turns one page, and each page's first line is at
        // y 50.
        assertTrue(phone.shows("fontBold", 50, CENTRE, 64, "Press key LEFT/4 "));
        phone.press(Phone.DOWN);
        assertTrue(phone.shows("fontBold", 50, CENTRE, 64, "so that it does "));
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        assertEquals(3, phone.getInt("mainCanvas.pageIndex"));
        assertTrue(phone.shows("fontBold", 50, CENTRE, 64, "speed and preserving "));
        phone.press(Phone.UP);
        assertEquals(2, phone.getInt("mainCanvas.pageIndex"));
        // STAR resets the menu index to 0, so the five DOWN presses below land on About, entry 5,
        // state 25.
        phone.press(Phone.STAR);

        for (int i = 0; i < 5; i++) phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(25, phone.state());
        assertTrue(phone.shows("fontRegular", 33, CENTRE, 64, "About"));
        assertTrue(phone.shows("fontBold", 50, CENTRE, 64, "Did you know that "));
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        assertEquals(2, phone.getInt("mainCanvas.pageIndex"));
        assertTrue(phone.shows("fontBold", 50, CENTRE, 64, "prepared menu of "));
        assertTrue(phone.shows("fontBold", 98, CENTRE, 64, "for? Get Hooked!"));
        phone.press(Phone.STAR);
        assertEquals(2, phone.state());
    }

    @Test
    public void exitEndsTheMidlet() {
        phone = Phone.startAtMenu();
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        // Entry 6, reached by wrapping UP from 0, ends the MIDlet. The end is polled for up to
        // five seconds instead of being asserted at once.
        phone.await("the MIDlet's end", 5000, () -> !phone.running());
        assertNull(phone.get("mainCanvas"));
    }
}
