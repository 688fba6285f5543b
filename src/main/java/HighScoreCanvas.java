/*
 * A full-screen score table that downloads rows of text over HTTP and lets the player scroll
 * through them. loadScores fetches the response for the player's name and email as one string, and
 * parseRows splits it into the rows that paint draws. paint and keyPressed share scrollOffset and
 * visibleRows: paint recounts the visible rows each frame, and keyPressed keeps the offset within
 * that count. The back keys and any failed download both return to the main canvas in state 2.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class HighScoreCanvas
    extends Canvas
{
    private TitansOfTheTrack game;
    private int rowHeight = 14;
    /**
     * Holds up to 11 rows. It stays null until the first parse, which paint shows as loading.
     */
    private String[] rows;
    private String rawData;
    private HttpConnection connection;
    /**
     * Advanced by the timer task. A value of 1 there starts loadScores, and parseRows sets it back
     * to 0.
     */
    int loadCounter = 0;
    private int rowCount = 0;
    /**
     * Index of the row shown at the top of the table, kept between 0 and visibleRows-1.
     */
    private int scrollOffset;
    private int visibleRows = 0;

    public HighScoreCanvas(TitansOfTheTrack parentClass) {
        super.setFullScreenMode(true);
        game = parentClass;
    }

    /**
     * Blocks until the whole response is read. The name and email are percent-encoded before they
     * go into the query.
     */
    public final void loadScores() {

        InputStream inputStream = null;
        int byteData = 0;
        int length = 0;
        byte[] rawBytes = null;

        try {
            rawData = "";

            String urlString=null;

            urlString="http://www.scores.example/backend/globalhighscore1.asp?game=TitansOfTheTrack&name=" + ScoreSubmitter.encode(game.playerName) + "&email=" + ScoreSubmitter.encode(game.playerEmail);

            // open connection
            connection = (HttpConnection) Connector.open(urlString);

            // open stream
            inputStream = connection.openInputStream();

            // get the content length
            length = (int) connection.getLength();

            // detect server's response
            int response = connection.getResponseCode();

            // read data into a byte array
            if (length > 0) {
                // data with length, read in chunks up to the given length
                rawBytes = new byte[Math.min(length, 512)];
                // Reads at most 512 bytes at a time and never more than remain: a length of 1300
                // reads as 512, 512 and 276. An early end of stream stops the loop, and each byte
                // becomes one char.
                int remaining = length;
                int count;
                while (remaining > 0
                       && (count = inputStream.read(rawBytes, 0, Math.min(remaining, rawBytes.length))) != -1) {
                    // convert the data to text
                    for (int i = 0; i < count; i++)
                        rawData += (char) rawBytes[i];
                    remaining -= count;
                }
            }
            else {
                // data without length value
                while ((byteData = inputStream.read()) != -1)
                    rawData += (char) byteData;
            }

            // parse the rows
            parseRows();
        }
        catch (Exception ex) {
            // Any failure, whether in encoding, connecting or reading, returns to the main menu.
            // rows is left untouched, so a first failure leaves it null.
            game.mainCanvas.subState=0;
            game.state=2;
            game.display.setCurrent(game.mainCanvas);
            ex.printStackTrace();
        }
        finally {
            // Both resources are closed whether or not the load worked. Errors while closing are
            // ignored.
            try {
                if (inputStream != null) inputStream.close();
                if (connection != null) connection.close();
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Cuts rawData at each "~~" into rows, consuming rawData as it goes. Text after the last
     * separator stays in rawData and is not shown.
     */
    private void parseRows() {
        try {
            // create row buffer
            rows = new String[11];
            // rows[0] starts empty, so a response with no separator yields zero visible rows.
            rowCount = 0;

            // initialize the buffer
            rows[rowCount] = "";

            // split the received text into rows
            while (rawData.indexOf("~~") != -1) {
	              System.out.println("row="+rowCount);
                // Once rowCount reaches 10 it stops growing, so each further row overwrites
                // rows[10].
                rows[rowCount] = rawData.substring(0, rawData.indexOf("~~"));

                // discard passed row
                rawData = rawData.substring(rawData.indexOf("~~") + 2);
                System.out.println(rawData);

                // increase the index
                if (rowCount < rows.length - 1) rowCount++;
            }
        }
        catch (Exception ex) { ex.printStackTrace(); }

        // reset the load counter
        loadCounter = 0;
    }

    public final void paint(Graphics graphics) {
        // set the clip area
        graphics.setClip(0, 0, game.screenWidth, game.screenHeight);

        // clear the screen
        graphics.setColor(0);
        graphics.fillRect(0, 0, game.screenWidth, game.screenHeight);

        // bg image
        if (game.mainCanvas.menuBackground == null) {
            try {
                 // The background image is shared with the main canvas and is created here only if
                 // that canvas has none yet.
                 game.mainCanvas.menuBackground = Image.createImage("/mbg.png");
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        graphics.drawImage(game.mainCanvas.menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);

        // paint high scores
        graphics.setColor(0);
        // The table is clipped to seven rows starting just below menuTop, so rows scrolled out of
        // that window are cut off.
        graphics.setClip(0, game.mainCanvas.menuTop + 2, game.screenWidth, 7 * rowHeight);

        if (rows != null) {
            // set visible rows
            visibleRows = rowCount;
            // rows[rowCount] is normally the empty slot after the last row. It only holds text
            // when the cap was hit, and it counts only if longer than four characters. For
            // example, 12 separators give rowCount 10 with rows[10] filled, so 11 rows are
            // visible.
            if (rows[visibleRows] != null && rows[visibleRows].length()>4) visibleRows++;

            // Row i is drawn at menuTop + (i - scrollOffset) * 14, with its rule one row lower.
            // With scrollOffset 2, row 2 sits at menuTop and rows 0 and 1 fall above the clip.
            for (int i = 0; i < visibleRows; i++) {
                // draw full horizontal line
                graphics.drawLine(10, game.mainCanvas.menuTop + rowHeight * (i + 1 - scrollOffset),
                                  game.screenWidth - 10, game.mainCanvas.menuTop + rowHeight * (i + 1 - scrollOffset));

                // draw text
                game.fontBold.drawString(graphics, rows[i], game.screenWidth / 2, game.mainCanvas.menuTop + (i - scrollOffset) * rowHeight, Graphics.HCENTER | Graphics.TOP);
            }

        }
        else game.fontBold.drawString(graphics, "LOADING...", game.screenWidth / 2, game.screenHeight / 2, Graphics.HCENTER | Graphics.TOP);

        // draw softkeys
        graphics.setClip(0,0,game.screenWidth, game.screenHeight);
        graphics.setColor(0,0,0);
        graphics.fillRect(0, game.screenHeight - game.mainCanvas.fH, game.screenWidth, game.mainCanvas.fH);
        game.fontRegular.drawString(graphics, "Back(*)", game.mainCanvas.hMargin, game.screenHeight - game.mainCanvas.fH, Graphics.TOP | Graphics.LEFT);

        // draw arrows
        if (scrollOffset == 0)
            graphics.drawImage(game.mainCanvas.downArrow, game.screenWidth / 2, game.screenHeight - game.mainCanvas.fH, Graphics.BOTTOM | Graphics.HCENTER);
        else if (scrollOffset == visibleRows - 1)
            graphics.drawImage(game.mainCanvas.upArrow, game.screenWidth / 2, game.screenHeight - game.mainCanvas.fH - game.mainCanvas.downArrow.getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
        else {
            // Middle offsets show both arrows. Offset 0 shows only the down arrow, and the last
            // offset shows only the up arrow.
            graphics.drawImage(game.mainCanvas.downArrow, game.screenWidth / 2, game.screenHeight - game.mainCanvas.fH, Graphics.BOTTOM | Graphics.HCENTER);
            graphics.drawImage(game.mainCanvas.upArrow, game.screenWidth / 2, game.screenHeight - game.mainCanvas.fH - game.mainCanvas.downArrow.getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /**
     * Up and down move scrollOffset one row within the visibleRows from the latest paint. The
     * negative codes are device key codes handled alongside the number keys.
     */
    public final void keyPressed(int keyCode) {
        switch (keyCode) {
            case KEY_NUM2:
            case -1:
                if (scrollOffset > 0) scrollOffset--;
                break;
            case KEY_NUM8:
            case -2:
                if (scrollOffset < visibleRows - 1) scrollOffset++;
                break;
            case KEY_STAR:
            case -6:
            case -5:
            case KEY_NUM5:
                try {
                    // reset
                    scrollOffset = 0;
                    // Leaving keeps rows, so the next visit shows the old table until a new load
                    // replaces it.
                    if (connection != null) connection.close();
                    System.gc();
                    // subState 0 makes the timer repaint the main canvas instead of this one.
                    game.mainCanvas.subState=0;

                    // exit to main menu
                    game.state = 2;
                    game.display.setCurrent(game.mainCanvas);
                }
                catch (Exception ex) {}
                break;
            default:
        }
    }
}
