import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: shows the loading screen while the tracks are prefetched, then loads the game
 * data and the level reached last time, and runs the game screen.
 */
public final class GameMIDlet extends MIDlet
{

    protected final void startApp()
    {
        // A MIDlet resumed after pauseApp carries on with its game.
        if(Sound.midlet == this)
        {
            Sound.game.showNotify();
            return;
        }
        new Sound(this);
        Sound.display = Display.getDisplay(this);
        LoadingCanvas loading = new LoadingCanvas();
        loading.show(Sound.display);
        GameScreen game = Sound.game = new GameScreen(loading);
        Sound.initPlayers();
        Sound.prefetchAll(game);
        game.setup(Sound.display);
        game.initBuffers();
        game.loadGame();
        game.buildFrames();
        game.startThread();
        Sound.display.setCurrent(game);
    }

    /**
     * Pauses the loop and the music, as hiding the game screen does.
     */
    protected final void pauseApp()
    {
        Sound.game.hideNotify();
    }

    protected final void destroyApp(boolean unconditional)
    {
        Sound.releaseGame();
    }
}
