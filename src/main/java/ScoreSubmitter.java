/*
 * Sends one score to a remote scoreboard as an HTTP GET. The game name, player name, email and
 * score go in the query string. run lets the blocking submit work on its own thread, and encode is
 * also used by the high score download.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

final class ScoreSubmitter implements Runnable
{
    private TitansOfTheTrack game;

    // variables
    String name;
    int score;

    ScoreSubmitter(TitansOfTheTrack parentGame) {
        // store reference to parent class
        game = parentGame;
    }

    public final void submit() {
        HttpConnection connection = null;
        int response;

        try {
            // build the url string
            StringBuffer url = new StringBuffer("http://www.scores.example/backend/scoresubmission.asp?");
            url.append("game=TitansOfTheTrack");
            url.append("&name=");
            // replace spaces with '_'
            url.append(encode(name.replace(' ','_')));
            url.append("&email=");
            url.append(encode(game.playerEmail));
            url.append("&score=");
            url.append(score);

            // open the connection
            connection = (HttpConnection) Connector.open(url.toString());

            // detect response
            response = connection.getResponseCode();

            // return to the main canvas
            game.state = 2;
            // The screen changes only after a response code comes back. On any exception the
            // current screen stays and the error is only printed.
            game.display.setCurrent(game.mainCanvas);
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        finally {
            try {
                if (connection != null) connection.close();
            }
            catch (Exception ex) {}
        }
    }

    // percent-encode a query value, byte by byte of its UTF-8 form
    static String encode(String value) throws IOException {
        // Bytes other than letters, digits and - _ . * become %XX in uppercase hex. For example, a
        // space (0x20) becomes %20 and '@' becomes %40.
        byte[] bytes = value.getBytes("UTF-8");
        StringBuffer encoded = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xff;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || "-_.*".indexOf(b) != -1)
                encoded.append((char) b);
            else
                encoded.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
        }
        return encoded.toString();
    }

    /**
     * Lets a Thread run the network call off the caller's thread.
     */
    public final void run() {
        submit();
    }
}
