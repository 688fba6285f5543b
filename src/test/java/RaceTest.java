/*
 * Plays races through the Phone helper in MicroEmulator: it chooses a rider and track, rides by
 * alternately releasing LEFT and RIGHT below a pedal speed until the race reaches a phase, then
 * checks scores, the pause menu and saved progress. Every test begins with startAtMenu on a phone
 * with no saved data. The restart test then saves, stops and starts again with the record store
 * kept. Race values come from trackCanvas and progress from mainCanvas by reflection, and the
 * @After method ends the MIDlet even after a failed assertion.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;

import org.junit.After;
import org.junit.Test;

/** Rider and track choice, the race, its pause menu, the scorecard and the saved progress, in MicroEmulator. */
public class RaceTest
{
    /**
     * The colour at 64, 68 on the track screen when a locked track is selected.
     */
    private static final int LOCK = 0xc8a000;

    private Phone phone;

    @After
    public void stop() {
        phone.stop();
    }

    @Test
    public void wonRaceScoresItsTimeAndUnlocksTheNextTrack() {
        phone = Phone.startAtMenu();
        phone.press(Phone.FIRE);
        phone.press(Phone.RIGHT);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        // From rider 0, RIGHT then DOWN reaches rider 3, so DOWN moves the selection by two.
        assertEquals(3, phone.getInt("trackCanvas.playerIndex"));
        phone.press(Phone.FIRE);
        phone.awaitRace();
        // Riding at pedal speed 16 until phase 2 finishes the race. The long timeout allows for
        // all five laps.
        phone.ride(16, 2, 400000);
        assertEquals(5, phone.getInt("trackCanvas.lapsCompleted"));
        // Combines the clock digits as MMSS; for example, 2:35 gives 235, and the expected score
        // is 9999 - 235 = 9764.
        int time = phone.getInt("trackCanvas.minuteTens") * 1000 + phone.getInt("trackCanvas.minuteOnes") * 100
                   + phone.getInt("trackCanvas.secondTens") * 10 + phone.getInt("trackCanvas.secondOnes");
        // A value above 100 means the clock went past 1:00.
        assertTrue(time > 100);
        assertEquals(9999 - time, phone.getInt("trackCanvas.score"));
        phone.press(Phone.FIRE);
        phone.awaitState(9);
        // Winning track 0 raises pastLevel to 1 and stores the score in slot 0, leaving slot 1 at
        // 0.
        assertEquals(1, phone.getInt("mainCanvas.pastLevel"));
        assertEquals(9999 - time, ((int[]) phone.get("mainCanvas.scores"))[0]);
        assertEquals(0, ((int[]) phone.get("mainCanvas.scores"))[1]);
        // The saved string ends in "lv1", matching pastLevel 1.
        assertTrue(((String) phone.callStatic("SaveStore", "loadData")).endsWith("$::::::lv1"));
        // POUND from state 9 starts the next race, with the lap count back at 0.
        phone.press(Phone.POUND);
        phone.awaitRace();
        assertEquals(0, phone.getInt("trackCanvas.lapsCompleted"));
    }

    @Test
    public void raceWithoutEnergyIsLostWithNoScore() {
        phone = Phone.startAtMenu();
        phone.press(Phone.FIRE);
        phone.chooseTrack(0);
        // Riding at pedal speed 22 until phase 3 leaves energy at 0, and that race scores 0.
        phone.ride(22, 3, 60000);
        assertEquals(0, phone.getInt("trackCanvas.energy"));
        assertEquals(0, phone.getInt("trackCanvas.score"));
        phone.press(Phone.FIRE);
        phone.awaitState(9);
        // A lost race leaves pastLevel at 0, so no further track unlocks.
        assertEquals(0, phone.getInt("mainCanvas.pastLevel"));
        phone.press(Phone.STAR);
        assertEquals(10, phone.state());
        // From state 10, POUND returns to the menu; in OnlineScoresTest a second STAR there opens
        // the score form instead.
        phone.press(Phone.POUND);
        assertEquals(2, phone.state());
    }

    @Test
    public void pauseAndThePauseMenuContinueNewGameAndMainMenu() {
        phone = Phone.startAtMenu();
        phone.press(Phone.FIRE);
        phone.chooseTrack(0);
        // Rides until distance passes 20, so that any further change in distance can be seen.
        phone.ride(8, () -> phone.getInt("trackCanvas.distance") > 20, 5000);
        phone.press(Phone.POUND);
        int distance = phone.getInt("trackCanvas.distance");
        Phone.pause(500);
        // While paused by POUND, distance must not change over half a second; a second POUND
        // resumes the race.
        assertEquals(distance, phone.getInt("trackCanvas.distance"));
        phone.press(Phone.POUND);
        phone.await("the race going on", 2000, () -> phone.getInt("trackCanvas.distance") > distance);

        // STAR opens the pause menu, state 100, drawn on mainCanvas. FIRE on its first entry
        // resumes the race without resetting distance.
        phone.press(Phone.STAR);
        phone.awaitState(100);
        assertSame(phone.get("mainCanvas"), phone.current());
        int paused = phone.getInt("trackCanvas.distance");
        phone.press(Phone.FIRE);
        phone.awaitRace();
        assertTrue(phone.getInt("trackCanvas.distance") >= paused);

        phone.press(Phone.STAR);
        phone.awaitState(100);
        // The third pause-menu entry leads to the main menu. Its first entry now reads "Continue"
        // and resumes the same race.
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(2, phone.state());
        assertTrue(phone.shows("fontRegular", 33, Graphics.TOP | Graphics.HCENTER, 64, "Continue"));
        int left = phone.getInt("trackCanvas.distance");
        phone.press(Phone.FIRE);
        phone.awaitRace();
        assertTrue(phone.getInt("trackCanvas.distance") >= left);

        phone.press(Phone.STAR);
        phone.awaitState(100);
        // The second pause-menu entry leads to player selection, state 20.
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(20, phone.state());
        assertSame(phone.get("mainCanvas"), phone.current());
    }

    @Test
    public void lockedTrackDoesNotStartAndUnlockedOneDoes() {
        phone = Phone.startAtMenu();
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        assertEquals(30, phone.state());
        // On a fresh phone, track 0 is drawn without the lock colour and track 1 with it.
        assertNotEquals(LOCK, phone.pixel(64, 68));
        phone.press(Phone.RIGHT);
        assertEquals(1, phone.getInt("mainCanvas.level"));
        assertEquals(LOCK, phone.pixel(64, 68));
        // POUND on a locked track stays in state 30 instead of starting a race.
        phone.press(Phone.POUND);
        assertEquals(30, phone.state());
        phone.press(Phone.STAR);
        assertEquals(20, phone.state());
        // Reopening track selection resets the level to 0, so POUND then starts track 0.
        phone.press(Phone.FIRE);
        assertEquals(0, phone.getInt("mainCanvas.level"));
        phone.press(Phone.POUND);
        phone.awaitRace();
        assertEquals(0, phone.getInt("trackCanvas.level"));
    }

    @Test
    public void progressIsReadBackAfterRestartForTopScoreAndTracks() {
        phone = Phone.startAtMenu();
        // Saves six unsorted scores with pastLevel 2.
        phone.set("mainCanvas.scores", new int[] {100, 9000, 200, 8000, 300, 7000});
        phone.set("mainCanvas.pastLevel", Integer.valueOf(2));
        phone.call("mainCanvas", "saveScores");
        phone.stop();

        phone = Phone.start();
        // After restart the scores come back sorted high to low, and each keeps the letter of the
        // slot it was saved in; for example, 9000 from slot 1 gets "B".
        assertArrayEquals(new int[] {9000, 8000, 7000, 300, 200, 100}, (int[]) phone.get("mainCanvas.scores"));
        assertArrayEquals(new String[] {"B", "D", "F", "E", "C", "A"}, (String[]) phone.get("mainCanvas.rank"));
        assertEquals(2, phone.getInt("mainCanvas.pastLevel"));
        phone.toMenu();
        for (int i = 0; i < 3; i++) phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(23, phone.state());
        int left = Graphics.TOP | Graphics.LEFT;
        // Top Score draws the rank at x 30 and the score at x 64. Rows are 15 pixels apart: row 1
        // at y 65, row 4 at 110, row 5 at 125.
        assertTrue(phone.shows("fontBold", 65, left, 30, "1", 64, "9000"));
        assertTrue(phone.shows("fontBold", 110, left, 30, "4", 64, "300"));
        assertTrue(phone.shows("fontBold", 125, left, 30, "5", 64, "200"));
        phone.press(Phone.STAR);

        phone.press(Phone.FIRE);
        // With pastLevel 2, tracks 1 and 2 both start. Each race is left through the pause menu's
        // second entry, which returns to player selection for the next chooseTrack.
        for (int track = 1; track <= 2; track++) {
            phone.chooseTrack(track);
            assertEquals(track, phone.getInt("trackCanvas.level"));
            phone.ride(8, () -> phone.getInt("trackCanvas.distance") > 20, 5000);
            phone.press(Phone.STAR);
            phone.awaitState(100);
            phone.press(Phone.DOWN);
            phone.press(Phone.FIRE);
        }
    }
}
