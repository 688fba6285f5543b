/*
 * Timer callback that repaints whichever screen the main canvas's subState selects, and runs the
 * high score download while the score screen shows.
 */
import java.util.TimerTask;

final class GameTimerTask extends TimerTask
{
    private TitansOfTheTrack game;

    GameTimerTask(TitansOfTheTrack parentGame) {
        game = parentGame;
    }

    public final void run() {
        if (game.mainCanvas.subState == 2)
            game.trackCanvas.repaint();
        else if (game.mainCanvas.subState == 3) {
            HighScoreCanvas canvas = game.highScoreCanvas;

			System.out.println("cnt="+canvas.loadCounter);
            // load the scores
            if (canvas.loadCounter == 1) canvas.loadScores();

            // advance the load counter
            if (canvas.loadCounter > 0) canvas.loadCounter++;

            canvas.repaint();

        }
        else
            game.mainCanvas.repaint();

    }
}
