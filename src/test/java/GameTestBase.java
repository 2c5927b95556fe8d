import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet headless in MicroEmulator, then drives its game screen frame by frame with
 * the frame loop paused, so each test sees the same frames.
 */
public abstract class GameTestBase
{

    protected static GameScreen game;
    static Image screen;

    /**
     * Ends the running MIDlet and starts a new one. The record stores are files under the test
     * home, and Sound's cached copy of them is dropped, as a new start of the phone would.
     */
    static void restart() throws Exception
    {
        // The old loop must end, and report it, before the next MIDlet starts.
        if(game != null)
        {
            game.terminate();
            Thread.sleep(400);
        }
        Sound.settings = null;
        Field records = Sound.class.getDeclaredField("records");
        records.setAccessible(true);
        records.set(null, null);
        game = startMidlet();
    }

    static GameScreen startMidlet() throws InterruptedException
    {
        GameScreen.current = null;
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "GameMIDlet"});
        for(int i = 0; i < 1000 && (GameScreen.current == null || GameScreen.current.frameCount < 3); i++)
            Thread.sleep(20);
        return GameScreen.current;
    }

    @Before
    public void startLevelOne() throws Exception
    {
        if(game == null || game.stopped || game.isGameOver())
            restart();
        if(!game.paused)
            game.hideNotify();
        game.resetInput();
        screen = Image.createImage(352, 416);
        game.lives = Config.lives;
        game.score = 0;
        game.bonusesGiven = 0;
        game.analogControl = false;
        load(0);
    }

    static void load(int levelIndex)
    {
        game.levelIndex = levelIndex;
        game.startLevel();
    }

    /**
     * One pass of the frame loop: update, paint, then the key snapshots that BaseCanvas.run takes.
     */
    static void frame(int ms)
    {
        game.updateGame(ms);
        game.paint(screen.getGraphics());
        System.arraycopy(game.keysNew, 0, game.keysNewPrev, 0, 4);
        System.arraycopy(game.keysPressed, 0, game.keysPressedPrev, 0, 4);
        System.arraycopy(game.keysDown, 0, game.keysDownPrev, 0, 4);
        System.arraycopy(game.keysDown, 0, game.keysPressed, 0, 4);
        game.clearArray(game.keysNew);
    }

    static void frames(int count)
    {
        for(int i = 0; i < count; i++)
            frame(20);
    }

    /**
     * Leaves the player alone in the level, at the given pixel.
     */
    static Actor playerAlone(int x, int y)
    {
        game.actors.removeAllElements();
        game.actors.addElement(game.player);
        game.player.setPositionXYZ(x << 12, y << 12, 0);
        return game.player;
    }

    static Actor spawn(int kind, int x, int y)
    {
        return game.spawnActor(kind, false, 0, x << 12, y << 12, 0);
    }

    static int count(int kind)
    {
        int n = 0;
        for(int i = 0; i < game.actors.size(); i++)
            if(((Actor)game.actors.elementAt(i)).kind.typeId == kind)
                n++;
        return n;
    }

    static Actor find(int kind)
    {
        for(int i = 0; i < game.actors.size(); i++)
            if(((Actor)game.actors.elementAt(i)).kind.typeId == kind)
                return (Actor)game.actors.elementAt(i);
        return null;
    }
}
