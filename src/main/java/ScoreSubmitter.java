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
            url.append(name.replace(' ','_'));
            url.append("&email=");
            url.append((String) null);
            url.append("&score=");
            url.append(score);

            // open the connection
            connection = (HttpConnection) Connector.open(url.toString());

            // detect response
            response = connection.getResponseCode();

            // return to the main canvas
            game.state = 2;
            game.display.setCurrent(game.mainCanvas);
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void run() {
        submit();
    }
}
