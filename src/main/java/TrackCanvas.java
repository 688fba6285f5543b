/*
 * Runs a four-rider side-scrolling race on one of three levels, with each call to paint() drawing
 * and advancing one frame according to the `state` value. State 20 resets the race and loads the
 * images, and state 0 draws the parallax layers, riders and panels. In state 0, paint() also
 * decays the player's pedalSpeed, turns it into distance and energy use, ticks the clock and
 * counts laps. keyReleased() raises pedalSpeed when LEFT and RIGHT are released in turn, and
 * keyPressed() pauses the race, leaves it, or closes a finished race. The remaining states hand
 * the display back to game.mainCanvas.
 */
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class TrackCanvas extends Canvas {

    /**
     * Owning midlet; supplies the screen size, font, display, MIDI player, sound setting and
     * mainCanvas (its fH, hMargin, pastLevel and saveScores).
     */
    private TitansOfTheTrack game;
    /**
     * Chooses the image set, the scrolling layers and the lane table for levels 0, 1 and 2; this
     * class reads it but never assigns it.
     */
    int level;
    /**
     * Screen state read by paint() and the key handlers: 0 is the running race, 16 to 20 are
     * one-frame hand-offs, and 1 restarts on FIRE.
     */
    int state;
    private int screenWidth;
    private int screenHeight;
    /**
     * The four timer digits are recomputed from minutes and seconds on each racing frame; they
     * index digitImages and also feed the final score.
     */
    int minuteTens;
    int minuteOnes;
    int secondTens;
    int secondOnes;
    /**
     * Fetched again on each racing frame so that the current wall-clock second can be read.
     */
    private Calendar calendar;
    /**
     * currentSecond and lastSecond together detect a change of wall-clock second; a lastSecond of
     * -1 means no second has been sampled yet, so the first sample only records a value.
     */
    private int currentSecond;
    private int lastSecond;
    /**
     * Race clock shown in the top panel; seconds wrap at 59 into minutes, which stop at 99 so that
     * two digit images always suffice.
     */
    int seconds;
    int minutes;
    /**
     * Amount taken from the player's pedalSpeed on every tenth frame.
     */
    private int decayRate;
    /**
     * Amount added to the player's pedalSpeed by each accepted LEFT/RIGHT release.
     */
    private int pushStep;
    /**
     * Final score, set when the fifth lap ends, or 0 when energy runs out.
     */
    int score;
    /**
     * Frame tick that cycles 1..10; modulo tests on it pace the animations and the speed decay.
     */
    private int frame;
    /**
     * Race phase: 0 racing, 1 lap banner (the race still runs), 2 finished, 3 out of energy; phase
     * values above 1 freeze the race and wait for FIRE.
     */
    private int phase;
    /**
     * Set by hideNotify and the pause key; while it is true, paint() only draws the PAUSED screen
     * and the race does not advance.
     */
    private boolean paused;
    private Random random;
    /**
     * loadImages() fills only the scenery images of the current level; images of the other levels
     * keep whatever they held before.
     */
    Image groundTile;
    Image hillTile;
    Image skyTile;
    Image hillStrip;
    Image crowdImages[];
    Image fenceImages[];
    Image bushImage;
    Image treeImages[];
    Image cloudBackA;
    Image cloudImages[];
    Image rockImages[];
    Image cloudStripA;
    Image cloudStripB;
    Image cloudBackB;
    Image hillImages[];
    Image signImage;
    Image signStrip;
    Image bridgeImage;
    Image postImages[];
    Image backdrop;
    Image checkpointImage;
    Image topPanel;
    Image energyBar;
    Image speedBar;
    Image arrowImage;
    Image bottomPanel;
    Image positionDot;
    Image brandImage;
    /**
     * Centre-screen boxes chosen by phase: index 0 for the lap banner, 1 for a finished race, 2
     * for running out of energy.
     */
    Image resultBoxes[];
    /**
     * Indices 0..9 are the timer digits; index 10 is the image drawn between the minute and second
     * digits.
     */
    private Image digitImages[];
    /**
     * Scroll positions of the parallax layers; each moves left by its step and wraps by its
     * period, so it stays in (-period, 0] and copies placed one period apart cover the screen.
     */
    private int offset1X;
    private int offset2X;
    private int offset3X;
    private int offset4X;
    private int offset5X;
    private int offset6X;
    private int offset7X;
    /**
     * Laps finished so far; five laps end the race.
     */
    private int lapsCompleted;
    /**
     * Per-frame scroll amounts: stepA to stepC for the far layers, stepD for the layers that move
     * with the rider.
     */
    private int stepA;
    private int stepB;
    private int stepC;
    private int stepD;
    /**
     * Drained by energyUse on each racing frame and refilled to maxEnergy at each lap; reaching 0
     * sets phase 3.
     */
    private int energy;
    /**
     * Total of the player's pedalSpeed over all racing frames; lap boundaries fall at multiples of
     * lapDistance.
     */
    private int distance;
    /**
     * Records which arrow was released last (4 after LEFT, 6 after RIGHT, 0 after a reset), so
     * that only alternating releases add speed.
     */
    private int keyState;
    /**
     * Crowd animation frame, cycling 0..3.
     */
    private int crowdFrame;
    /**
     * Repeat periods in pixels of the scrolling layers; each doubles as the spacing between the
     * copies of its layer and as the wrap amount for its offset.
     */
    private int trackWidthA;
    private int layerWidthB;
    private int layerWidthC;
    private int tileWidthA;
    private int layerWidthD;
    private int layerWidthE;
    private int tileWidthB;
    private int tileWidthC;
    private int layerWidthF;
    private int tileWidthD;
    private int tileWidthE;
    private int layerWidthG;
    /**
     * Indexed [rider][frame]: four riders with six pedalling frames each.
     */
    Image runnerImages[][];
    /**
     * Five wheel frames; each rider has two wheels with separate frame counters.
     */
    private Image wheelImages[];
    /**
     * Copy of pedalSpeed taken in drawRunners(); the scroll steps and the crowd pace use it.
     */
    private int runnerSpeed[];
    /**
     * Last 0..99 roll per computer rider, used to choose a speed change.
     */
    private int randomRoll[];
    /**
     * Speed of each rider; the player's value runs 0..22 through keyReleased and the decay in
     * paint().
     */
    private int pedalSpeed[];
    /**
     * Pedalling frame 0..5 per rider, and how many ticks pass between frame changes.
     */
    private int runnerFrame[];
    private int runnerFrameDelay[];
    /**
     * Frames 0..4 of the two wheels of each rider, started at random values in 0..3 on reset.
     */
    private int wheelFrameA[];
    private int wheelFrameB[];
    private int wheelFrameDelay[];
    /**
     * Baseline y of each rider: laneStartsB on level 2, laneStartsA on the other levels, with
     * lanes 5 px apart.
     */
    private int laneStartsA[];
    private int laneStartsB[];
    /**
     * runnerX is the horizontal offset from the player's screen position; the player's entry stays
     * 0 after a reset, and the other riders drift by the speed difference.
     */
    private int runnerY[];
    private int runnerX[];
    /**
     * Index of the rider controlled by the keys; this class never assigns it.
     */
    int playerIndex;
    /**
     * Length of one lap in distance units; it equals layerWidthG, so the level 2 scene repeats
     * once per lap.
     */
    private int lapDistance;
    private int maxEnergy;
    private int energyUse; // stores current energy use
    /**
     * Counts frames while the lap banner shows; at 20 the race returns to phase 0.
     */
    private int transitionTimer;
    /**
     * Level 1 rock row: each entry picks one of the six rockImages, and tileOffsets holds each
     * tile's x, computed in loadImages.
     */
    private int tileIndexes[];
    private int tileOffsets[];
    /**
     * Level 2 scene: sceneLayout[i] indexes postImages and sceneOffsets[i] gives its x within the
     * layerWidthG period; entries that are not assigned stay 0.
     */
    private int sceneLayout[];
    private int sceneOffsets[];

    // instance initialize
    {
        // Field defaults are set here, before the constructor runs, so each new canvas starts with
        // lastSecond -1 and frame 1.
        calendar = Calendar.getInstance();
        lastSecond = -1;
        decayRate = 2;
        pushStep = 1;
        frame = 1;
        random = new Random();
        trackWidthA = 218;
        layerWidthB = 98;
        layerWidthC = 333;
        tileWidthA = 32;
        layerWidthD = 511;
        layerWidthE = 1022;
        tileWidthB = 35;
        tileWidthC = 184;
        layerWidthF = 250;
        tileWidthD = 98;
        tileWidthE = 36;
        layerWidthG = 5454;
        runnerSpeed = new int[4];
        randomRoll = new int[4];
        pedalSpeed = new int[4];
        runnerFrame = new int[4];
        runnerFrameDelay = new int[4];
        wheelFrameA = new int[4];
        wheelFrameB = new int[4];
        wheelFrameDelay = new int[4];
        // Rider lanes step 5 px down the screen, so later riders are drawn lower and on top of
        // earlier ones.
        laneStartsA = new int[]{132, 137, 142, 147};
        laneStartsB = new int[]{110, 115, 120, 125};
        runnerY = new int[4];
        runnerX = new int[4];
        lapDistance = 5454;
        maxEnergy = 13000;
        // Nine tiles that use rock images 0..5.
        tileIndexes = new int[]{0, 1, 1, 1, 2, 3, 4, 4, 5};
        // Filled in loadImages() for level 1 as the running sum of the tile widths.
        tileOffsets = new int[9];
        // Scene layout pattern
        sceneLayout = new int[81];
        // Values 4..7 and 10 are drawn after the riders and all other values before them; 11 is
        // centred vertically while the rest sit on y 94.
        sceneLayout[0] = 8;
        sceneLayout[1] = 8;
        sceneLayout[2] = 8;
        sceneLayout[3] = 8;
        sceneLayout[4] = 8;
        sceneLayout[5] = 9;
        sceneLayout[6] = 9;
        sceneLayout[7] = 9;
        sceneLayout[8] = 8;
        sceneLayout[9] = 8;
        sceneLayout[10] = 9;
        sceneLayout[12] = 1;
        sceneLayout[13] = 2;
        sceneLayout[14] = 3;
        sceneLayout[15] = 4;
        sceneLayout[16] = 5;
        sceneLayout[17] = 6;
        sceneLayout[18] = 7;
        sceneLayout[20] = 1;
        sceneLayout[21] = 2;
        sceneLayout[22] = 3;
        sceneLayout[23] = 4;
        sceneLayout[24] = 5;
        sceneLayout[25] = 6;
        sceneLayout[26] = 7;
        sceneLayout[27] = 9;
        sceneLayout[28] = 9;
        sceneLayout[29] = 9;
        sceneLayout[30] = 8;
        sceneLayout[31] = 9;
        sceneLayout[32] = 8;
        sceneLayout[33] = 8;
        sceneLayout[34] = 9;
        sceneLayout[35] = 11;
        sceneLayout[36] = 11;
        sceneLayout[37] = 11;
        sceneLayout[38] = 11;
        sceneLayout[39] = 11;
        sceneLayout[40] = 11;
        sceneLayout[41] = 11;
        sceneLayout[42] = 11;
        sceneLayout[43] = 11;
        sceneLayout[44] = 11;
        sceneLayout[45] = 11;
        sceneLayout[46] = 11;
        sceneLayout[47] = 11;
        sceneLayout[48] = 11;
        sceneLayout[49] = 11;
        sceneLayout[50] = 11;
        sceneLayout[51] = 11;
        sceneLayout[52] = 11;
        sceneLayout[53] = 11;
        sceneLayout[54] = 11;
        sceneLayout[55] = 11;
        sceneLayout[56] = 11;
        sceneLayout[57] = 10;
        sceneLayout[58] = 10;
        sceneLayout[59] = 10;
        sceneLayout[60] = 10;
        sceneLayout[61] = 10;
        sceneLayout[62] = 10;
        sceneLayout[63] = 10;
        sceneLayout[64] = 10;
        sceneLayout[65] = 10;
        sceneLayout[66] = 10;
        sceneLayout[67] = 10;
        sceneLayout[68] = 10;
        sceneLayout[69] = 10;
        sceneLayout[70] = 10;
        sceneLayout[71] = 10;
        sceneLayout[72] = 10;
        sceneLayout[73] = 10;
        sceneLayout[74] = 10;
        sceneLayout[75] = 10;
        sceneLayout[76] = 10;
        sceneLayout[77] = 10;
        sceneLayout[78] = 10;
        sceneLayout[79] = 10;
        sceneLayout[80] = 10;
        // Indices 0, 35 and 57 keep the default 0, so those posts start at the left edge of each
        // copy of the layer.
        sceneOffsets = new int[81];
        sceneOffsets[1] = 122;
        sceneOffsets[2] = 244;
        sceneOffsets[3] = 366;
        sceneOffsets[4] = 488;
        sceneOffsets[5] = 610;
        sceneOffsets[6] = 696;
        sceneOffsets[7] = 782;
        sceneOffsets[8] = 868;
        sceneOffsets[9] = 990;
        sceneOffsets[10] = 1112;
        sceneOffsets[11] = 1606;
        sceneOffsets[12] = 1730;
        sceneOffsets[13] = 1854;
        sceneOffsets[14] = 1977;
        sceneOffsets[15] = 1606;
        sceneOffsets[16] = 1730;
        sceneOffsets[17] = 1854;
        sceneOffsets[18] = 1977;
        sceneOffsets[19] = 2727;
        sceneOffsets[20] = 2851;
        sceneOffsets[21] = 2975;
        sceneOffsets[22] = 3099;
        sceneOffsets[23] = 2727;
        sceneOffsets[24] = 2851;
        sceneOffsets[25] = 2975;
        sceneOffsets[26] = 3099;
        sceneOffsets[27] = 3818;
        sceneOffsets[28] = 3941;
        sceneOffsets[29] = 4062;
        sceneOffsets[30] = 4184;
        sceneOffsets[31] = 4305;
        sceneOffsets[32] = 4392;
        sceneOffsets[33] = 4514;
        sceneOffsets[34] = 4636;
        sceneOffsets[36] = 140;
        sceneOffsets[37] = 280;
        sceneOffsets[38] = 420;
        sceneOffsets[39] = 560;
        sceneOffsets[40] = 700;
        sceneOffsets[41] = 840;
        sceneOffsets[42] = 980;
        sceneOffsets[43] = 1120;
        sceneOffsets[44] = 1260;
        sceneOffsets[45] = 1400;
        sceneOffsets[46] = 1540;
        sceneOffsets[47] = 1680;
        sceneOffsets[48] = 1820;
        sceneOffsets[49] = 1960;
        sceneOffsets[50] = 2100;
        sceneOffsets[51] = 1650;
        sceneOffsets[52] = 3981;
        sceneOffsets[53] = 4121;
        sceneOffsets[54] = 4261;
        sceneOffsets[55] = 4401;
        sceneOffsets[56] = 4541;
        sceneOffsets[58] = 125;
        sceneOffsets[59] = 250;
        sceneOffsets[60] = 375;
        sceneOffsets[61] = 500;
        sceneOffsets[62] = 625;
        sceneOffsets[63] = 750;
        sceneOffsets[64] = 875;
        sceneOffsets[65] = 1000;
        sceneOffsets[66] = 1125;
        sceneOffsets[67] = 3621;
        sceneOffsets[68] = 3746;
        sceneOffsets[69] = 3871;
        sceneOffsets[70] = 3996;
        sceneOffsets[71] = 4121;
        sceneOffsets[72] = 4246;
        sceneOffsets[73] = 4371;
        sceneOffsets[74] = 4496;
        sceneOffsets[75] = 4621;
        sceneOffsets[76] = 4746;
        sceneOffsets[77] = 4871;
        sceneOffsets[78] = 4996;
        sceneOffsets[79] = 5121;
        sceneOffsets[80] = 5246;
    }

    /**
     * Screen size is copied once here; every layout in paint() uses these copies.
     */
    public TrackCanvas(TitansOfTheTrack midlet) {
        game = midlet;
        screenWidth = game.screenWidth;
        screenHeight = game.screenHeight;
    }

    /**
     * Clears the pause flag when the canvas is shown again.
     */
    public final void showNotify() {
        paused = false;
    }

    /**
     * Pauses the race when the canvas is hidden, and stops the MIDI player when soundOff is 0; any
     * exception from stop() is ignored.
     */
    public final void hideNotify() {
        paused = true;
        if (game.soundOff == 0) {
            try {
                game.midiPlayer.stop();
            } catch (Exception ex) {
            }
        }
    }

    // <editor-fold defaultstate="collapsed" desc="loadImages">
    private void loadImages() {
        game.mainCanvas.clearImages();
        try {
            runnerImages = new Image[4][6];
            for (int x = 0; x < runnerImages.length; ++x) {
                for (int y = 0; y < runnerImages[x].length; ++y) {
                    runnerImages[x][y] = Image.createImage("/man" + (x + 1) + y + ".png");
                }
            }
            wheelImages = new Image[5];
            for (int z = 0; z < wheelImages.length; ++z) {
                wheelImages[z] = Image.createImage("/wheel" + z + ".png");
            }

            resultBoxes = new Image[3];
            for (int counter = 0; counter < resultBoxes.length; ++counter) {
                resultBoxes[counter] = Image.createImage("/showbox" + counter + ".png");
            }

            digitImages = new Image[11];
            for (int counter = 0; counter < digitImages.length; ++counter) {
                // The last slot holds the separator image; slots 0..9 load "/t0.png" to "/t9.png".
                if (counter < digitImages.length - 1) {
                    digitImages[counter] = Image.createImage("/t" + counter + ".png");
                } else {
                    digitImages[counter] = Image.createImage("/s10.png");
                }
            }

            positionDot = Image.createImage("/position_dot.png");
            topPanel = Image.createImage("/toppanel.png");
            energyBar = Image.createImage("/ebar.png");
            speedBar = Image.createImage("/sbar.png");
            arrowImage = Image.createImage("/ard.png");
            bottomPanel = Image.createImage("/dpanel.png");
            checkpointImage = Image.createImage("/checkpoint.png");
            brandImage = Image.createImage("/bgbrand.png");

            // Only the scenery of the current level is loaded; level 2 reuses the level 1 crowd
            // images.
            switch (level) {
                case 0:
                    backdrop = Image.createImage("/l1bg.png");
                    groundTile = Image.createImage("/l1bg1.png");
                    hillTile = Image.createImage("/l1bg2.png");
                    skyTile = Image.createImage("/l1bg30.png");
                    hillStrip = Image.createImage("/l1bg31.png");
                    crowdImages = new Image[4];
                    for (int counter = 0; counter < crowdImages.length; ++counter) {
                        crowdImages[counter] = Image.createImage("/l1bg3" + (counter + 2) + ".png");
                    }
                    fenceImages = new Image[2];
                    for (int counter = 0; counter < fenceImages.length; ++counter) {
                        fenceImages[counter] = Image.createImage("/l1bg3" + (counter + 6) + ".png");
                    }
                    bushImage = Image.createImage("/l1bg4.png");
                    treeImages = new Image[3];
                    for (int counter = 0; counter < treeImages.length; ++counter) {
                        treeImages[counter] = Image.createImage("/l1bg4" + (counter + 1) + ".png");
                    }
                    break;

                case 1:
                    backdrop = Image.createImage("/l2bg.png");
                    cloudBackA = Image.createImage("/l2bg1.png");
                    cloudImages = new Image[2];
                    for (int counter = 0; counter < cloudImages.length; ++counter) {
                        cloudImages[counter] = Image.createImage("/l2bg2" + (counter + 1) + ".png");
                    }
                    rockImages = new Image[6];
                    for (int counter = 0; counter < rockImages.length; ++counter) {
                        rockImages[counter] = Image.createImage("/l2bg3" + counter + ".png");
                    }
                    cloudStripA = Image.createImage("/l2bg41.png");
                    cloudStripB = Image.createImage("/l2bg40.png");
                    // Tile i starts where tile i-1 ends: tileOffsets[0]=0, and tileOffsets[1] is
                    // the width of rockImages[tileIndexes[0]].
                    for (int counter = 0; counter < tileOffsets.length; ++counter) {
                        if (counter == 0) {
                            tileOffsets[counter] = 0;
                        } else {
                            tileOffsets[counter] = tileOffsets[counter - 1] + rockImages[tileIndexes[counter - 1]].getWidth();
                        }
                    }
                    break;
                case 2:
                    backdrop = Image.createImage("/l2bg.png");
                    cloudBackB = Image.createImage("/l2bg1.png");
                    hillImages = new Image[2];
                    for (int counter = 0; counter < hillImages.length; ++counter) {
                        hillImages[counter] = Image.createImage("/l3bg2" + (counter + 1) + ".png");
                    }
                    signImage = Image.createImage("/l3bg30.png");
                    signStrip = Image.createImage("/l1bg31.png");
                    crowdImages = new Image[4];
                    for (int counter = 0; counter < crowdImages.length; ++counter) {
                        crowdImages[counter] = Image.createImage("/l1bg3" + (counter + 2) + ".png");
                    }
                    bridgeImage = Image.createImage("/l3bg4.png");
                    postImages = new Image[12];
                    for (int counter = 0; counter < postImages.length; ++counter) {
                        postImages[counter] = Image.createImage("/l3bg4" + counter + ".png");
                    }

                    break;
            }
        } catch (Exception ex) {
            System.out.println("Error in image loading" + ex);
        }
    } // </editor-fold>

    /**
     * Draws one frame and runs one step of the state machine. Hand-off states draw a loading
     * screen or switch the display. State 0 draws the level scene shifted up by mainCanvas.fH,
     * then advances scrolling, speed, energy, clock and laps while phase is at most 1. It then
     * draws the panels, lap markers and phase box.
     */
    public final void paint(Graphics g) {
        // Every paint starts with a full-screen clip because the HUD bars narrow it below.
        g.setClip(0, 0, screenWidth, screenHeight);
        if (!paused) {
            switch (state) {
                // Loads the images without resetting the race, then continues in state 0.
                case 17:
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    game.fontRegular.drawString(g, "Loading...", screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
                    loadImages();
                    state = 0;
                    break;

                // Reached from the menu key: shows the loading text, sets the midlet's static
                // state to 15 and gives the display back to mainCanvas.
                case 18:
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    game.fontRegular.drawString(g, "Loading...", screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
                    TitansOfTheTrack.state = 15;
                    game.display.setCurrent(game.mainCanvas);
                    break;

                // Shows the loading text for one frame; the reset and loading happen in state 20
                // on the next paint.
                case 19:
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    game.fontRegular.drawString(g, "Loading...", screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
                    state = 20;
                    break;

                // Reached by FIRE after the race ends: sets the midlet's static state to 17 and
                // shows mainCanvas.
                case 16:
                    TitansOfTheTrack.state = 17;
                    game.display.setCurrent(game.mainCanvas);
                    break;

                // Full race reset: energy refilled, scroll, lap, phase and clock values zeroed,
                // and each rider stopped at its lane start with random wheel frames. Then the
                // images load and racing begins in state 0.
                case 20:
                    energy = maxEnergy;
                    keyState = distance = 0;
                    frame = 1;
                    offset1X = offset2X = offset3X = offset4X = offset5X = offset6X = offset7X = stepA = stepB = stepC = stepD = 0;
                    lapsCompleted = phase = energyUse = transitionTimer = 0;
                    currentSecond = 0;
                    lastSecond = -1;
                    seconds = minutes = score = 0;
                    for (int counter = 0; counter < runnerFrame.length; ++counter) {
                        pedalSpeed[counter] = 0;
                        runnerSpeed[counter] = pedalSpeed[counter];
                        runnerFrame[counter] = 0;
                        runnerFrameDelay[counter] = 0;
                        runnerX[counter] = 0;
                        // Math.abs of a remainder by 4 gives 0..3, a valid wheel frame.
                        wheelFrameA[counter] = Math.abs(random.nextInt() % 4);
                        wheelFrameB[counter] = Math.abs(random.nextInt() % 4);
                        wheelFrameDelay[counter] = 0;
                        if (level == 2) {
                            runnerY[counter] = laneStartsB[counter];
                        } else {
                            runnerY[counter] = laneStartsA[counter];
                        }
                    }
                    loadImages();
                    state = 0;
                    break;

                case 0:
                    // frame runs 1,2,...,10,1; the decay test frame % 10 == 0 therefore passes
                    // once in every ten frames.
                    if (frame < 10) {
                        ++frame;
                    } else {
                        frame = 1;
                    }

                    g.translate(0, -game.mainCanvas.fH);

                    switch (level) {
                        case 0:
                            g.drawImage(backdrop, 0, 0, Graphics.TOP | Graphics.LEFT);
                            // Each layer is drawn as copies one period apart, shifted by its
                            // offset; a copy is skipped when its left edge is past screenWidth or
                            // its right edge is before 0.
                            for (int counter = 0; counter < 2; ++counter) {
                                if (!(0 + counter * groundTile.getWidth() + offset1X > screenWidth) && !(0 + counter * groundTile.getWidth() + offset1X + groundTile.getWidth() < 0)) {
                                    g.drawImage(groundTile, 0 + counter * groundTile.getWidth() + offset1X, 20, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                            g.drawImage(skyTile, 0, 66, Graphics.TOP | Graphics.LEFT);
                            for (int counter = 0; counter < 2; ++counter) {
                                if (!(0 + counter * trackWidthA + offset2X > screenWidth) && !(0 + counter * trackWidthA + offset2X + trackWidthA < 0)) {
                                    g.drawImage(hillTile, 0 + counter * trackWidthA + offset2X, 40, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                            for (int counter = 0; counter < 3; ++counter) {
                                if (!(0 + counter * layerWidthB + offset3X > screenWidth) && !(0 + counter * layerWidthB + offset3X + layerWidthB < 0)) {
                                    g.drawImage(hillStrip, 0 + counter * layerWidthB + offset3X, 66, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                            // Two crowd sprites per screen-width copy, at x 43 and 87.
                            for (int counter = 0; counter < 2; ++counter) {
                                if (!(0 + counter * screenWidth + offset6X > screenWidth) && !(0 + counter * screenWidth + offset6X + screenWidth < 0)) {
                                    g.drawImage(crowdImages[crowdFrame], 43 + counter * screenWidth + offset6X, 79, Graphics.HCENTER | Graphics.VCENTER);
                                    g.drawImage(crowdImages[crowdFrame], 87 + counter * screenWidth + offset6X, 96, Graphics.HCENTER | Graphics.VCENTER);
                                }
                            }
                            // The fence pair repeats every two screen widths: the left image
                            // starts a copy and the right image ends it one screen later.
                            for (int counter = 0; counter < 2; ++counter) {
                                if (!(0 + counter * 2 * screenWidth + offset7X > screenWidth) && !(0 + counter * 2 * screenWidth + offset7X + screenWidth < 0)) {
                                    g.drawImage(fenceImages[0], 0 + counter * 2 * screenWidth + offset7X, 79, Graphics.VCENTER | Graphics.LEFT);
                                    g.drawImage(fenceImages[1], screenWidth + counter * 2 * screenWidth + offset7X, 96, Graphics.VCENTER | Graphics.RIGHT);
                                }
                            }
                            for (int counter = 0; counter < 5; ++counter) {
                                if (!(-2 + counter * tileWidthA + offset4X > screenWidth) && !(-2 + counter * tileWidthA + offset4X + tileWidthA < 0)) {
                                    g.drawImage(bushImage, -2 + counter * tileWidthA + offset4X, 112, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                            // The three tree images stand one screen width apart, and the group
                            // repeats every layerWidthC px.
                            for (int counter = 0; counter < 2; ++counter) {
                                for (int counter2 = 0; counter2 < 3; ++counter2) {
                                    if (!(0 + counter2 * screenWidth + counter * layerWidthC + offset5X > screenWidth) && !(0 + counter2 * screenWidth + counter * layerWidthC + offset5X + treeImages[counter2].getWidth() < 0)) {
                                        g.drawImage(treeImages[counter2], 0 + counter2 * screenWidth + counter * layerWidthC + offset5X, 48, Graphics.TOP | Graphics.LEFT);
                                    }
                                }
                            }
                            // The brand sign marks lap boundaries: at lap k its x is screenWidth/4
                            // + k*lapDistance - distance, so it reaches the player's x
                            // (screenWidth/4) when distance equals k*lapDistance, for example 5454
                            // at k=1.
                            for (int counter = 1; counter < 6; ++counter) {
                                if (!(0 + screenWidth / 4 + counter * lapDistance - distance > screenWidth) && !(0 + screenWidth / 4 + counter * lapDistance - distance + lapDistance < 0)) {
                                    g.drawImage(brandImage, 0 + screenWidth / 4 + counter * lapDistance - distance, 48 + treeImages[0].getHeight(), Graphics.BOTTOM | Graphics.LEFT);
                                }
                            }

                            // drawRunners() also copies pedalSpeed into runnerSpeed, so the steps
                            // below use this frame's speed.
                            drawRunners(g);

                            // Scenery moves only while the player is moving and the race is live;
                            // at speed 0 or in phases 2 and 3 the layers stay still.
                            if (pedalSpeed[playerIndex] > 0 && phase <= 1) {
                                // Crowd pace: the modulus is 9 minus speed/5, so speed 22 gives 5
                                // and speed 3 gives 9. With frame in 1..10, modulus 9 matches only
                                // frame 9.
                                if (frame % (9 - (runnerSpeed[playerIndex] / 5)) == 0) {
                                    if (crowdFrame < 3) {
                                        ++crowdFrame;
                                    } else {
                                        crowdFrame = 0;
                                    }
                                }

                                // Above speed 4 the far layers use fixed steps 1, 2 and 4 for
                                // parallax; at lower speeds every layer moves at the rider's
                                // speed.
                                if (runnerSpeed[playerIndex] > 4) {
                                    stepA = 1;
                                    stepB = 2;
                                    stepC = 4;
                                } else {
                                    stepA = stepB = stepC = runnerSpeed[playerIndex];
                                }

                                stepD = runnerSpeed[playerIndex];

                                // Wrap keeps the offset in (-period, 0]: with a period of 32, an
                                // offset of -30 and a step of 4, -30-4+32 = -2 is at most 0, so
                                // the offset becomes -30 + 28 = -2.
                                if (!(0 + offset1X - stepA + screenWidth <= 0)) {
                                    offset1X -= stepA;
                                } else {
                                    offset1X += screenWidth - stepA;
                                }
                                if (!(0 + offset2X - stepB + trackWidthA <= 0)) {
                                    offset2X -= stepB;
                                } else {
                                    offset2X += trackWidthA - stepB;
                                }
                                if (!(0 + offset3X - stepC + layerWidthB <= 0)) {
                                    offset3X -= stepC;
                                } else {
                                    offset3X += layerWidthB - stepC;
                                }
                                if (!(0 + offset6X - stepC + screenWidth <= 0)) {
                                    offset6X -= stepC;
                                } else {
                                    offset6X += screenWidth - stepC;
                                }
                                if (!(0 + offset7X - stepC + 2 * screenWidth <= 0)) {
                                    offset7X -= stepC;
                                } else {
                                    offset7X += 2 * screenWidth - stepC;
                                }
                                // The near layers move by the full speed, which keeps them in step
                                // with distance.
                                if (!(0 + offset4X - stepD + tileWidthA <= 0)) {
                                    offset4X -= stepD;
                                } else {
                                    offset4X += tileWidthA - stepD;
                                }
                                if (!(0 + offset5X - stepD + layerWidthC <= 0)) {
                                    offset5X -= stepD;
                                } else {
                                    offset5X += layerWidthC - stepD;
                                }
                            }
                            break;
                        // Level 1 has the same structure with a rock row and cloud strips, a
                        // middle step of 3, and no crowd animation.
                        case 1:
                            g.drawImage(backdrop, 0, 0, Graphics.TOP | Graphics.LEFT);
                            for (int counter = 0; counter < 2; ++counter) {
                                if (!(0 + counter * screenWidth + offset1X > screenWidth) && !(0 + counter * screenWidth + offset1X + cloudBackA.getWidth() < 0)) {
                                    g.drawImage(cloudBackA, 0 + counter * screenWidth + offset1X, 10, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                            // Two cloud images side by side, the second placed at the first's
                            // width, repeated every layerWidthD px.
                            for (int counter = 0; counter < 2; ++counter) {
                                for (int counter2 = 0; counter2 < 2; ++counter2) {
                                    if (!(0 + counter2 * cloudImages[0].getWidth() + counter * layerWidthD + offset2X > screenWidth) && !(0 + counter2 * cloudImages[0].getWidth() + counter * layerWidthD + offset2X + cloudImages[counter2].getWidth() < 0)) {
                                        g.drawImage(cloudImages[counter2], 0 + counter2 * cloudImages[0].getWidth() + counter * layerWidthD + offset2X, 125, Graphics.BOTTOM | Graphics.LEFT);
                                    }
                                }
                            }
                            // Rock tiles are drawn without an on-screen test, in two copies
                            // layerWidthE px apart.
                            for (int counter = 0; counter < 2; ++counter) {
                                for (int counter2 = 0; counter2 < tileIndexes.length; ++counter2) {
                                    g.drawImage(rockImages[tileIndexes[counter2]], tileOffsets[counter2] + counter * layerWidthE + offset3X, 120, Graphics.BOTTOM | Graphics.LEFT);
                                }
                            }
                            for (int counter = 0; counter < 5; ++counter) {
                                if (!(-2 + counter * tileWidthB + offset4X > screenWidth) && !(-2 + counter * tileWidthB + offset4X + tileWidthB < 0)) {
                                    g.drawImage(cloudStripA, -2 + counter * tileWidthB + offset4X, 123, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                            for (int counter = 0; counter < 2; ++counter) {
                                if (!(0 + counter * tileWidthC + offset5X > screenWidth) && !(0 + counter * tileWidthC + offset5X + tileWidthC < 0)) {
                                    g.drawImage(cloudStripB, 0 + counter * tileWidthC + offset5X, 74, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                            for (int counter = 1; counter < 6; ++counter) {
                                if (!(0 + screenWidth / 4 + counter * lapDistance - distance > screenWidth) && !(0 + screenWidth / 4 + counter * lapDistance - distance + lapDistance < 0)) {
                                    g.drawImage(brandImage, 0 + screenWidth / 4 + counter * lapDistance - distance, 76 + cloudStripB.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
                                }
                            }

                            drawRunners(g);

                            if (pedalSpeed[playerIndex] > 0 && phase <= 1) {
                                if (runnerSpeed[playerIndex] > 4) {
                                    stepA = 1;
                                    stepB = 2;
                                    stepC = 3;
                                } else {
                                    stepA = stepB = stepC = runnerSpeed[playerIndex];
                                }

                                stepD = runnerSpeed[playerIndex];

                                if (!(0 + offset1X - stepA + screenWidth <= 0)) {
                                    offset1X -= stepA;
                                } else {
                                    offset1X += screenWidth - stepA;
                                }
                                if (!(0 + offset2X - stepB + layerWidthD <= 0)) {
                                    offset2X -= stepB;
                                } else {
                                    offset2X += layerWidthD - stepB;
                                }
                                if (!(0 + offset3X - stepC + layerWidthE <= 0)) {
                                    offset3X -= stepC;
                                } else {
                                    offset3X += layerWidthE - stepC;
                                }
                                if (!(0 + offset4X - stepD + tileWidthB <= 0)) {
                                    offset4X -= stepD;
                                } else {
                                    offset4X += tileWidthB - stepD;
                                }
                                if (!(0 + offset5X - stepD + tileWidthC <= 0)) {
                                    offset5X -= stepD;
                                } else {
                                    offset5X += tileWidthC - stepD;
                                }
                            }
                            break;
                        // Level 2 splits the posts: most are drawn before the bridge and the
                        // riders, while posts 4..7 and 10 are drawn after the riders and cover
                        // them.
                        case 2:
                            g.drawImage(backdrop, 0, 0, Graphics.TOP | Graphics.LEFT);
                            for (int counter = 0; counter < 2; ++counter) {
                                if (!(0 + counter * cloudBackB.getWidth() + offset1X > screenWidth) && !(0 + counter * cloudBackB.getWidth() + offset1X + cloudBackB.getWidth() < 0)) {
                                    g.drawImage(cloudBackB, 0 + counter * cloudBackB.getWidth() + offset1X, 10, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                            for (int counter = 0; counter < 2; ++counter) {
                                for (int counter2 = 0; counter2 < 2; ++counter2) {
                                    if (!(0 + counter2 * hillImages[0].getWidth() + counter * layerWidthF + offset2X > screenWidth) && !(0 + counter2 * hillImages[0].getWidth() + counter * layerWidthF + offset2X + hillImages[counter2].getWidth() < 0)) {
                                        g.drawImage(hillImages[counter2], 0 + counter2 * hillImages[0].getWidth() + counter * layerWidthF + offset2X, 82, Graphics.BOTTOM | Graphics.LEFT);
                                    }
                                }
                            }
                            // The sign image is fixed at x 0, and the sign strip scrolls over it.
                            g.drawImage(signImage, 0, 80, Graphics.TOP | Graphics.LEFT);
                            for (int counter = 0; counter < 3; ++counter) {
                                if (!(0 + counter * tileWidthD + offset3X > screenWidth) && !(0 + counter * tileWidthD + offset3X + tileWidthD < 0)) {
                                    g.drawImage(signStrip, 0 + counter * tileWidthD + offset3X, 80, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                            for (int counter = 0; counter < 2; ++counter) {
                                if (!(0 + counter * screenWidth + offset6X > screenWidth) && !(0 + counter * screenWidth + offset6X + screenWidth < 0)) {
                                    g.drawImage(crowdImages[crowdFrame], 38 + counter * screenWidth + offset6X, 97, Graphics.HCENTER | Graphics.VCENTER);
                                }
                            }
                            for (int counter = 0; counter < 2; ++counter) {
                                for (int counter2 = 0; counter2 < sceneLayout.length; ++counter2) {
                                    // First pass over the scene table, skipping the entries the
                                    // second pass draws in front of the riders.
                                    if (!(sceneLayout[counter2] >= 4 && sceneLayout[counter2] <= 7) && sceneLayout[counter2] != 10) {
                                        if (!(0 + sceneOffsets[counter2] + counter * layerWidthG + offset5X > screenWidth) && !(0 + sceneOffsets[counter2] + counter * layerWidthG + offset5X + postImages[sceneLayout[counter2]].getWidth() < 0)) {
                                            // Entry 11 is centred vertically on y 94, and the
                                            // others stand on y 94.
                                            if (sceneLayout[counter2] == 11) {
                                                g.drawImage(postImages[sceneLayout[counter2]], sceneOffsets[counter2] + counter * layerWidthG + offset5X, 94, Graphics.VCENTER | Graphics.LEFT);
                                            } else {
                                                g.drawImage(postImages[sceneLayout[counter2]], sceneOffsets[counter2] + counter * layerWidthG + offset5X, 94, Graphics.BOTTOM | Graphics.LEFT);
                                            }
                                        }
                                    }
                                }
                            }
                            for (int counter = 0; counter < 5; ++counter) {
                                if (!(0 + counter * tileWidthE + offset4X > screenWidth) && !(0 + counter * tileWidthE + offset4X + tileWidthE < 0)) {
                                    g.drawImage(bridgeImage, 0 + counter * tileWidthE + offset4X, 94, Graphics.TOP | Graphics.LEFT);
                                }
                            }

                            drawRunners(g);

                            // On this level the brand sign is drawn after the riders, top-aligned
                            // at y 51.
                            for (int counter = 1; counter < 6; ++counter) {
                                if (!(0 + screenWidth / 4 + counter * lapDistance - distance > screenWidth) && !(0 + screenWidth / 4 + counter * lapDistance - distance + lapDistance < 0)) {
                                    g.drawImage(brandImage, 0 + screenWidth / 4 + counter * lapDistance - distance, 51, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                            for (int counter = 0; counter < 2; ++counter) {
                                for (int counter2 = 0; counter2 < sceneLayout.length; ++counter2) {
                                    // Entries 4..7 hang from y -18; entry 10 is drawn 50 px left
                                    // of its offset at y 126, and its on-screen test uses the same
                                    // shift.
                                    if (sceneLayout[counter2] >= 4 && sceneLayout[counter2] <= 7) {
                                        if (!(0 + sceneOffsets[counter2] + counter * layerWidthG + offset5X > screenWidth) && !(0 + sceneOffsets[counter2] + counter * layerWidthG + offset5X + postImages[sceneLayout[counter2]].getWidth() < 0)) {
                                            g.drawImage(postImages[sceneLayout[counter2]], sceneOffsets[counter2] + counter * layerWidthG + offset5X, -18, Graphics.TOP | Graphics.LEFT);
                                        }
                                    } else if (sceneLayout[counter2] == 10) {
                                        if (!(0 + sceneOffsets[counter2] - 50 + counter * layerWidthG + offset5X > screenWidth) && !(0 + sceneOffsets[counter2] - 50 + counter * layerWidthG + offset5X + postImages[sceneLayout[counter2]].getWidth() < 0)) {
                                            g.drawImage(postImages[sceneLayout[counter2]], sceneOffsets[counter2] - 50 + counter * layerWidthG + offset5X, 126, Graphics.TOP | Graphics.LEFT);
                                        }
                                    }
                                }
                            }

                            if (pedalSpeed[playerIndex] > 0 && phase <= 1) {
                                if (frame % (9 - (runnerSpeed[playerIndex] / 5)) == 0) {
                                    if (crowdFrame < 3) {
                                        ++crowdFrame;
                                    } else {
                                        crowdFrame = 0;
                                    }
                                }
                                if (runnerSpeed[playerIndex] > 4) {
                                    stepA = 1;
                                    stepB = 2;
                                    stepC = 4;
                                } else {
                                    stepA = stepB = stepC = runnerSpeed[playerIndex];
                                }

                                stepD = runnerSpeed[playerIndex];
                                if (!(0 + offset1X - stepA + screenWidth <= 0)) {
                                    offset1X -= stepA;
                                } else {
                                    offset1X += screenWidth - stepA;
                                }
                                if (!(0 + offset2X - stepB + layerWidthF <= 0)) {
                                    offset2X -= stepB;
                                } else {
                                    offset2X += layerWidthF - stepB;
                                }
                                if (!(0 + offset3X - stepC + tileWidthD <= 0)) {
                                    offset3X -= stepC;
                                } else {
                                    offset3X += tileWidthD - stepC;
                                }
                                if (!(0 + offset6X - stepC + screenWidth <= 0)) {
                                    offset6X -= stepC;
                                } else {
                                    offset6X += screenWidth - stepC;
                                }
                                if (!(0 + offset4X - stepD + tileWidthE <= 0)) {
                                    offset4X -= stepD;
                                } else {
                                    offset4X += tileWidthE - stepD;
                                }
                                // layerWidthG equals lapDistance, so this layer's wrap matches the
                                // lap length.
                                if (!(0 + offset5X - stepD + layerWidthG <= 0)) {
                                    offset5X -= stepD;
                                } else {
                                    offset5X += layerWidthG - stepD;
                                }
                            }
                            break;
                    }

                    // The race runs in phase 0 and also while the lap banner shows; phases 2 and 3
                    // freeze the speed, energy and clock.
                    if (phase <= 1) {
                        if (frame % 10 == 0) {
                            // Decay on every tenth frame, floored at 0: with decayRate 2, speed 5
                            // becomes 3 and speed 1 becomes 0.
                            if (!(pedalSpeed[playerIndex] - decayRate <= 0)) {
                                pedalSpeed[playerIndex] -= decayRate;
                            } else {
                                pedalSpeed[playerIndex] = 0;
                            }
                        }
                        // Distance grows by the speed each frame, so speed 10 covers one 5454-unit
                        // lap in about 546 frames.
                        distance += pedalSpeed[playerIndex];
                        // Energy cost rises by speed band: speed 5 costs 5, speed 10 costs 15,
                        // speed 14 costs 28 and speed 20 costs 60. Speed 0, or any speed outside
                        // 1..22, costs nothing.
                        if (pedalSpeed[playerIndex] > 0 && pedalSpeed[playerIndex] <= 6) {
                            energyUse = pedalSpeed[playerIndex];
                        } else if (pedalSpeed[playerIndex] > 6 && pedalSpeed[playerIndex] <= 11) {
                            energyUse = pedalSpeed[playerIndex] * 3 / 2;
                        } else if (pedalSpeed[playerIndex] > 11 && pedalSpeed[playerIndex] <= 16) {
                            energyUse = pedalSpeed[playerIndex] << 1;
                        } else if (pedalSpeed[playerIndex] > 16 && pedalSpeed[playerIndex] <= 22) {
                            energyUse = pedalSpeed[playerIndex] * 3;
                        } else {
                            energyUse = 0;
                        }

                        // Running dry ends the race in phase 3 with score 0; at a cost of 60 a
                        // full 13000 lasts about 216 frames.
                        if (!(energy - energyUse <= 0)) {
                            energy -= energyUse;
                        } else {
                            energy = 0;
                            score = 0;
                            phase = 3;
                        }
                        // The clock counts changes of the wall-clock second seen between frames,
                        // at most one second per frame.
                        calendar = Calendar.getInstance();
                        currentSecond = calendar.get(Calendar.SECOND);
                        if (lastSecond == -1) {
                            lastSecond = currentSecond;
                        }
                        if (currentSecond != lastSecond) {
                            lastSecond = currentSecond;
                            // At 59 seconds the next tick rolls over to 0 and adds a minute,
                            // unless minutes is already 99.
                            if (seconds < 59) {
                                ++seconds;
                            } else {
                                seconds = 0;
                                if (minutes < 99) {
                                    ++minutes;
                                }
                            }
                        }
                    }

                    // Moves the origin back so that the panels use true screen coordinates.
                    g.translate(0, game.mainCanvas.fH);
                    g.drawImage(topPanel, 0, 0, Graphics.TOP | Graphics.LEFT);
                    // The speed bar is clipped to its share of 22: a 60 px bar at speed 11 shows
                    // 30 px. The clip is reset to full screen right after each bar.
                    g.setClip(85, 5, (speedBar.getWidth() * pedalSpeed[playerIndex]) / 22, speedBar.getHeight());
                    g.drawImage(speedBar, 85, 5, Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    // The energy bar shows energy/maxEnergy of its width, so 6500 of 13000 shows
                    // half; the clip height is taken from speedBar.
                    g.setClip(85, 14, (energy * energyBar.getWidth()) / maxEnergy, speedBar.getHeight());
                    g.drawImage(energyBar, 85, 14, Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.drawImage(bottomPanel, 4, screenHeight - game.mainCanvas.fH, Graphics.BOTTOM | Graphics.LEFT);
                    // Splits MM:SS into digits: 7 minutes 42 seconds gives 0, 7, 4, 2.
                    minuteTens = minutes / 10;
                    minuteOnes = minutes % 10;
                    secondTens = seconds / 10;
                    secondOnes = seconds % 10;
                    g.drawImage(digitImages[minuteTens], 3, 7, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(digitImages[minuteOnes], 11, 7, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(digitImages[10], 18, 7, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(digitImages[secondTens], 24, 7, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(digitImages[secondOnes], 32, 7, Graphics.TOP | Graphics.LEFT);

                    // A lap counts when distance passes the next multiple of lapDistance, and at
                    // most one lap is counted per frame.
                    if (distance >= lapDistance * (lapsCompleted + 1)) {
                        ++lapsCompleted;
                        // Laps one to four refill energy and show the lap banner; the fifth ends
                        // the race.
                        if (lapsCompleted < 5) {
                            transitionTimer = 0;
                            energy = maxEnergy;
                            phase = 1;
                        } else {
                            // The score is 9999 minus the time read as the decimal MMSS, so 03:25
                            // scores 9999 - 325 = 9674, and faster races score higher.
                            score = 9999 - (minuteTens * 1000 + minuteOnes * 100 + secondTens * 10 + secondOnes);
                            if (score < 0) {
                                score = 0;
                            }
                            phase = 2;
                        }
                    }

                    // One checkpoint image per finished lap, spaced 24 px apart along the bottom
                    // panel.
                    for (int counter = 0; counter < lapsCompleted; ++counter) {
                        g.drawImage(checkpointImage, 26 + counter * 24, screenHeight - bottomPanel.getHeight() + 6 - game.mainCanvas.fH, Graphics.TOP | Graphics.LEFT);
                    }
                    // The dot's x reduces to distance*24/lapDistance, so it moves 24 px per lap,
                    // matching the checkpoint spacing; distance 10908 puts it at 48.
                    g.drawImage(positionDot, (distance * 24 * 5) / (lapDistance * 5), screenHeight - bottomPanel.getHeight() + 5 - game.mainCanvas.fH, Graphics.TOP | Graphics.LEFT);

                    switch (phase) {
                        case 1:
                            // The lap banner stays for 21 frames: the timer counts 0..19, then the
                            // frame where it reads 20 returns the race to phase 0.
                            g.drawImage(resultBoxes[0], screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                            if (transitionTimer < 20) {
                                ++transitionTimer;
                            } else {
                                phase = 0;
                                transitionTimer = 0;
                            }
                            break;

                        case 2:
                            g.drawImage(resultBoxes[1], screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                            break;

                        case 3:
                            g.drawImage(resultBoxes[2], screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                            break;
                    }

                    // Soft-key strip: racing phases show the menu and pause labels, and finished
                    // phases prompt for FIRE.
                    g.setColor(0, 0, 0);
                    g.fillRect(0, screenHeight - game.mainCanvas.fH, screenWidth, game.mainCanvas.fH);
                    if (phase <= 1) {
                        game.fontRegular.drawString(g, "Menu(*)", game.mainCanvas.hMargin, screenHeight - game.mainCanvas.fH, Graphics.TOP | Graphics.LEFT);
                        game.fontRegular.drawString(g, "Paused(#)", screenWidth - game.mainCanvas.hMargin, screenHeight - game.mainCanvas.fH, Graphics.TOP | Graphics.RIGHT);
                    } else {
                        game.fontRegular.drawString(g, "press 5 / joystick", screenWidth / 2, screenHeight - game.mainCanvas.fH, Graphics.HCENTER | Graphics.TOP);
                    }
                    break;
            }
        } else {
            // The paused screen draws over the last frame without clearing it, and only the
            // continue label is shown.
            game.fontRegular.drawString(g, "PAUSED", screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
            g.setColor(0, 0, 0);
            g.fillRect(0, screenHeight - game.mainCanvas.fH, screenWidth, game.mainCanvas.fH);
            game.fontRegular.drawString(g, "Continue(#)", screenWidth - game.mainCanvas.hMargin, screenHeight - game.mainCanvas.fH, Graphics.TOP | Graphics.RIGHT);
        }
        g.setColor(0);
        g.fillRect(0, screenHeight, screenWidth, 40);
        g.fillRect(screenWidth, 0, 40, screenHeight + 40);
    }

    /**
     * FIRE is tested first and returns at once, so a key that maps to FIRE never reaches the
     * soft-key checks. The menu key works only while racing and not paused, and the pause key
     * toggles only while racing.
     */
    public final void keyPressed(int keyCode) {
        switch (getGameAction(keyCode)) {
            case FIRE:
                switch (state) {
                    case 0:
                        // After the race, FIRE leaves through state 16. A finished race (phase 2)
                        // raises mainCanvas.pastLevel to level+1, except on level 2, and saves the
                        // scores; running out of energy saves nothing.
                        if (phase > 1) {
                            state = 16;
                            if (phase == 2) {
                                if (level + 1 > game.mainCanvas.pastLevel) {
                                    if (level != 2) {
                                        game.mainCanvas.pastLevel = level + 1;
                                    }
                                }
                                game.mainCanvas.saveScores();
                            }
                        }
                        break;

                    case 1:
                        state = 20;
                        break;
                }
                return;
        }
        // The menu key is matched by KEY_STAR or by any of these raw codes; it leaves through
        // state 18 on the next paint.
        if (keyCode == -21 || keyCode == KEY_STAR || keyCode == 21 || keyCode == -6) {
            switch (state) {
                case 0:
                    if (phase <= 1 && !paused) {
                        state = 18;
                    }
                    break;
            }
        }
        // The pause key is matched by KEY_POUND or by these raw codes; repaint() is requested so
        // that the pause screen or the race appears.
        if (keyCode == -22 || keyCode == KEY_POUND || keyCode == 22 || keyCode == -7) {
            switch (state) {
                case 0:
                    if (phase <= 1) {
                        paused = !paused;
                        repaint();
                    }
                    break;
            }
        }
    }

    /**
     * Speed is raised on key release, and only by alternating arrows: LEFT, LEFT, RIGHT adds 1,
     * then nothing, then 1. Each accepted release adds pushStep, up to 22. FIRE on release
     * restarts from state 1. These checks test state only, not phase or the pause flag.
     */
    public final void keyReleased(int keyCode) {
        switch (getGameAction(keyCode)) {
            case LEFT:
                switch (state) {
                    case 0:
                        // LEFT is accepted after a reset or after a RIGHT.
                        if (keyState == 0 || keyState == 6) {
                            if (pedalSpeed[playerIndex] < 22) {
                                pedalSpeed[playerIndex] += pushStep;
                            }
                            keyState = 4;
                        }
                        break;
                }
                break;
            case RIGHT:
                switch (state) {
                    case 0:
                        // RIGHT is accepted after a reset or after a LEFT.
                        if (keyState == 0 || keyState == 4) {
                            if (pedalSpeed[playerIndex] < 22) {
                                pedalSpeed[playerIndex] += pushStep;
                            }
                            keyState = 6;
                        }
                        break;
                }
                break;
            case FIRE:
                switch (state) {
                    case 1:
                        state = 20;
                        break;
                }
                break;
        }
    }

    /**
     * Draws all four riders with their wheels, marks the player with the arrow, and, while racing,
     * advances their animation. It also runs the computer riders' speed changes and moves each of
     * them by its speed difference from the player.
     */
    private void drawRunners(Graphics g) {
        for (int counter = 0; counter < runnerImages.length; ++counter) {
            // The wheels sit 6 and 22 px right of the rider's left edge and 7 px above the
            // baseline; the edge is found from frame 0 of rider 0.
            g.drawImage(wheelImages[wheelFrameA[counter]], runnerX[counter] + screenWidth / 4 - (runnerImages[0][0].getWidth() / 2) + 6, runnerY[counter] + 26 - 33, Graphics.HCENTER | Graphics.VCENTER);
            g.drawImage(wheelImages[wheelFrameB[counter]], runnerX[counter] + screenWidth / 4 - (runnerImages[0][0].getWidth() / 2) + 22, runnerY[counter] + 26 - 33, Graphics.HCENTER | Graphics.VCENTER);
            g.drawImage(runnerImages[counter][runnerFrame[counter]], runnerX[counter] + screenWidth / 4, runnerY[counter], Graphics.BOTTOM | Graphics.HCENTER);

            // The arrow floats 5 px above the player's current frame.
            if (counter == playerIndex) {
                g.drawImage(arrowImage, runnerX[counter] + screenWidth / 4, runnerY[counter] - runnerImages[counter][runnerFrame[counter]].getHeight() - 5, Graphics.BOTTOM | Graphics.HCENTER);
            }

            if (phase <= 1) {
                runnerSpeed[counter] = pedalSpeed[counter];

                // Faster riders step frames more often (delay 4 down to 1) while wheel frames
                // change less often (every 1 up to every 3 ticks). At speed 0 no band matches and
                // the delays keep their values; after a reset they are 0, which skips animation.
                if (runnerSpeed[counter] > 0 && runnerSpeed[counter] <= 6) {
                    runnerFrameDelay[counter] = 4;
                    wheelFrameDelay[counter] = 1;
                } else if (runnerSpeed[counter] > 6 && runnerSpeed[counter] <= 11) {
                    runnerFrameDelay[counter] = 3;
                    wheelFrameDelay[counter] = 2;
                } else if (runnerSpeed[counter] > 11 && runnerSpeed[counter] <= 16) {
                    runnerFrameDelay[counter] = 2;
                    wheelFrameDelay[counter] = 3;
                } else if (runnerSpeed[counter] > 16 && runnerSpeed[counter] <= 22) {
                    runnerFrameDelay[counter] = 1;
                    wheelFrameDelay[counter] = 3;
                }

                if (runnerFrameDelay[counter] > 0) {
                    if (frame % runnerFrameDelay[counter] == 0) {
                        if (runnerFrame[counter] < 5) {
                            ++runnerFrame[counter];
                        } else {
                            runnerFrame[counter] = 0;
                        }
                    }

                    if (frame % wheelFrameDelay[counter] == 0) {
                        if (wheelFrameA[counter] < 4) {
                            ++wheelFrameA[counter];
                        } else {
                            wheelFrameA[counter] = 0;
                        }
                        if (wheelFrameB[counter] < 4) {
                            ++wheelFrameB[counter];
                        } else {
                            wheelFrameB[counter] = 0;
                        }
                    }
                }

                // Computer riders: at speed 6 or below they gain 1 per frame. Above that, each
                // frame rolls 0..99 to drop, hold or gain 1, with drop/hold/gain of 20/50/30% for
                // 7..11, 30/50/20% for 12..16 and 40/50/10% for 17..22.
                if (counter != playerIndex) {
                    if (pedalSpeed[counter] > 6) {
                        if (pedalSpeed[counter] > 6 && pedalSpeed[counter] <= 11) {
                            randomRoll[counter] = Math.abs(random.nextInt() % 100);
                            if (randomRoll[counter] < 20) {
                                pedalSpeed[counter] -= 1;
                            } else if (randomRoll[counter] >= 20 && randomRoll[counter] < 70) {
                                pedalSpeed[counter] = pedalSpeed[counter];
                            } else {
                                pedalSpeed[counter] += 1;
                            }
                        } else if (pedalSpeed[counter] > 11 && pedalSpeed[counter] <= 16) {
                            randomRoll[counter] = Math.abs(random.nextInt() % 100);
                            if (randomRoll[counter] < 30) {
                                pedalSpeed[counter] -= 1;
                            } else if (randomRoll[counter] >= 30 && randomRoll[counter] < 80) {
                                pedalSpeed[counter] = pedalSpeed[counter];
                            } else {
                                pedalSpeed[counter] += 1;
                            }
                        } else if (pedalSpeed[counter] > 16 && pedalSpeed[counter] <= 22) {
                            randomRoll[counter] = Math.abs(random.nextInt() % 100);
                            if (randomRoll[counter] < 40) {
                                pedalSpeed[counter] -= 1;
                            } else if (randomRoll[counter] >= 40 && randomRoll[counter] < 90) {
                                pedalSpeed[counter] = pedalSpeed[counter];
                            } else {
                                pedalSpeed[counter] += 1;
                            }
                        }
                    } else {
                        pedalSpeed[counter] += 1;
                    }
                    // Screen drift equals the speed difference: a rider at 12 beside a player at
                    // 10 moves 2 px right per frame.
                    runnerX[counter] += (pedalSpeed[counter] - pedalSpeed[playerIndex]);
                }
            }
        }
    }
}
