/*
 * Tests the session controls: soft keys -6 and -7, and the MIDlet's pause and start calls made
 * through MicroEmulator's MIDletAccess. restart() then checks what carries over to the next start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Jobs 13 to 15: the sound setting, pause and resume, exit and continue.
 */
public class SessionTest extends GameTestBase
{

    @Test
    public void leftSoftKeyTogglesSoundAndTheSettingIsKeptAcrossStarts() throws Exception
    {
        // Sound starts on; each press of -6 flips it along with the label, and the choice survives
        // restart.
        assertEquals(1, Sound.getSoundOn());
        game.keyPressed(-6);
        assertEquals(0, Sound.getSoundOn());
        assertEquals("Sound off", game.leftLabel);
        restart();
        assertEquals("Sound off", game.leftLabel);
        game.keyPressed(-6);
        assertEquals(1, Sound.getSoundOn());
        restart();
        assertEquals("Sound on", game.leftLabel);
    }

    /**
     * Pauses and resumes the MIDlet as MicroEmulator does when its window is minimised and
     * restored.
     */
    @Test
    public void pausingTheMidletPausesTheLoopAndStartingItResumes() throws Exception
    {
        // Sleeps let the game loop run in real time. The 100 ms after pauseApp lets any running
        // frame finish before the count is taken, and the count must then stay fixed for 400 ms.
        MIDletAccess phone = MIDletBridge.getMIDletAccess(Sound.midlet);
        phone.startApp();
        Thread.sleep(300);
        assertTrue(game.frameCount > 0);
        phone.pauseApp();
        Thread.sleep(100);
        int frames = game.frameCount;
        Thread.sleep(400);
        assertEquals(frames, game.frameCount);
        phone.startApp();
        Thread.sleep(300);
        assertTrue(game.frameCount > frames);
        phone.pauseApp();
    }

    @Test
    public void rightSoftKeySavesTheLevelAndTheNextStartContinuesThere() throws Exception
    {
        load(1);
        game.keyPressed(-7);
        assertTrue(game.stopped);
        restart();
        assertEquals(1, game.levelIndex);
        assertTrue(find(71) != null);
        // Level 0 is saved again so later starts do not continue at level 1.
        load(0);
        game.saveState();
    }
}
