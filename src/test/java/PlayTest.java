/*
 * Plays level 0 by sending key presses and releases and running frames of update and paint, 20 ms
 * each by default. Each test then checks actor positions and flags or GameScreen state. Other
 * tests call collision, projection, spawning and the command queue directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Jobs 1 to 4: start, walk, turn mode and fire, with the engine rules they rest on.
 */
public class PlayTest extends GameTestBase
{

    @Test
    public void startShowsLevelOneWithItsActors()
    {
        assertTrue(game.frameCount > 0);
        assertEquals(game, Sound.display.getCurrent());
        assertEquals(0, game.levelIndex);
        assertNotNull(game.player);
        // The ten actors are level 0's spawns.
        assertEquals(10, game.actors.size());
        assertEquals("Sound on", game.leftLabel);
        assertEquals("Exit", game.rightLabel);
        // Drawn at twice its size: each buffer row fills two screen rows, none left black.
        frame(20);
        // Takes two rows from y 200: the middle pixel is lit, and every x matches in both rows.
        int[] rows = new int[352 * 2];
        screen.getRGB(rows, 0, 352, 0, 200, 352, 2);
        assertTrue((rows[176] & 0xffffff) != 0);
        for(int x = 0; x < 352; x++)
            assertEquals(rows[x], rows[352 + x]);
        // The player's composite part was prerendered at the start.
        assertNotNull(game.cellFrames[0 * 4 + game.facing][0]);
    }

    @Test
    public void heldArrowWalksAndTheViewFollows()
    {
        Actor player = playerAlone(40, 40);
        // Key -2 walks down the screen. The player's y passes 140, its x stays within 10 px of 40,
        // and the view scrolls.
        game.keyPressed(-2);
        frames(100);
        assertEquals(40, player.drawX >> 12, 10);
        assertTrue(player.drawY >> 12 > 140);
        assertTrue(game.viewY > 0);
    }

    @Test
    public void wallsStopTheWalk()
    {
        // The border wall covers x 0..16 and the block covers x 128..176, y 96..144.
        Actor player = playerAlone(40, 40);
        game.keyPressed(-3);
        frames(60);
        // Each walk ends just short of a wall, within 1 px. Key -3 leaves the player at 23 px
        // beside the border edge at 16. Key -4 leaves it at 121 px before the block's edge at 128.
        assertEquals(16 + 6 + 1, player.drawX >> 12, 1);
        game.keyReleased(-3);
        player.setPositionXYZ(100 << 12, 120 << 12, 0);
        game.keyPressed(-4);
        frames(60);
        assertEquals(128 - 6 - 1, player.drawX >> 12, 1);
    }

    @Test
    public void newArrowPressPicksOneOfEightHeadings()
    {
        Actor player = playerAlone(40, 40);
        player.heading = 0;
        game.keyPressed(-4);
        frame(20);
        // frame counts the press as new, so tryMoveKeys reports a move and sets the target
        // heading.
        assertTrue(player.tryMoveKeys());
        assertEquals(51472, player.targetHeading);
    }

    @Test
    public void starTogglesTurnModeWhereTheSideKeysTurn()
    {
        Actor player = playerAlone(100, 60);
        // Key 42 is '*'. It sets bit 21, after which the player moves with no arrow held and the
        // right key changes its heading. A second '*' clears both.
        game.keyPressed(42);
        game.keyReleased(42);
        frames(2);
        assertTrue((player.flags & 1 << 21) != 0);
        assertTrue(game.analogControl);
        int x = player.drawX;
        frames(20);
        assertTrue(player.drawX != x);
        int heading = player.heading;
        game.keyPressed(-4);
        frames(10);
        assertTrue(player.heading != heading);
        game.keyReleased(-4);
        game.keyPressed(42);
        game.keyReleased(42);
        frames(2);
        assertFalse(game.analogControl);
        assertEquals(0, player.flags & 1 << 21);
    }

    @Test
    public void fireShootsAtAnEnemyOnScreenWithTheLaunchEffectFollowing()
    {
        playerAlone(40, 60);
        // A kind 61 enemy in view lets '5' fire a kind 30 shot. The kind 40 launch effect follows
        // the shot through targetSlot.
        spawn(61, 120, 60);
        game.keyPressed('5');
        game.keyReleased('5');
        frames(2);
        Actor shot = find(30);
        assertNotNull(shot);
        Actor effect = find(40);
        assertEquals(shot.slot, effect.targetSlot);
        int x = shot.drawX;
        frames(3);
        assertTrue(shot.drawX > x);
        assertEquals(shot.drawX, find(40).drawX);
    }

    @Test
    public void noEnemyOnScreenMeansNoShot()
    {
        playerAlone(40, 60);
        game.keyPressed('5');
        game.keyReleased('5');
        frames(2);
        assertNull(find(30));
    }

    @Test
    public void commandsRunOnceTheirDelayIsUp()
    {
        Actor player = playerAlone(40, 60);
        // Bit 7 is still set at 60 ms of game time and gone at 120 ms, after the 100 ms delay.
        player.setFlags(100, 1 << 7, true);
        frame(60);
        assertTrue((player.flags & 1 << 7) != 0);
        frame(60);
        assertEquals(0, player.flags & 1 << 7);
    }

    @Test
    public void commandsOfRemovedActorsAreDropped()
    {
        playerAlone(40, 60);
        Actor chaser = spawn(61, 120, 60);
        chaser.setFlags(100, 1 << 7, true);
        // Bit 16 removes the chaser in the next frame and drops its queued command. The respawn
        // gets the same pooled object back, and bit 7, set by hand, outlasts the old 100 ms delay.
        chaser.flags |= 1 << 16;
        frame(20);
        Actor reused = spawn(61, 120, 60);
        assertTrue(reused == chaser);
        reused.flags |= 1 << 7;
        frame(200);
        assertTrue((reused.flags & 1 << 7) != 0);
    }

    @Test
    public void collisionTestsWallsAndLiveActors()
    {
        Actor player = playerAlone(40, 60);
        assertTrue(game.isBlockedAt(8 << 12, 60 << 12, 4 << 12, true, false, null));
        assertTrue(game.isBlockedAt(150 << 12, 120 << 12, 1 << 12, true, false, null));
        assertFalse(game.isBlockedAt(60 << 12, 60 << 12, 4 << 12, true, false, null));
        // The player stands at (40, 60), so a point 4 px away is blocked. It stays blocked until
        // the player is passed as except or given bit 23.
        assertTrue(game.isBlockedAt(44 << 12, 60 << 12, 4 << 12, false, true, null));
        assertFalse(game.isBlockedAt(44 << 12, 60 << 12, 4 << 12, false, true, player));
        player.flags |= 1 << 23;
        assertFalse(game.isBlockedAt(44 << 12, 60 << 12, 4 << 12, false, true, null));
        // A level with no collision shapes blocks nothing.
        assertFalse(new Level().hitsCollision(8 << 12, 60 << 12, 4 << 12));
    }

    @Test
    public void projectionPutsHeightOnTheScreenRow()
    {
        int[] pos = {100 << 12, 50 << 12, -(10 << 12)};
        assertEquals(100, GameScreen.toScreenX(pos));
        // A z of -10 px lifts the row from 50 to 40, and 40 px over 16 px tiles gives tile 2.
        assertEquals(40, GameScreen.toScreenY(pos));
        assertEquals(1 << 12, GameScreen.anchorOffsetY(0, 1));
        assertEquals(2, game.mapX(40 << 12));
    }

    @Test
    public void unknownKindsSpawnNothing()
    {
        int count = game.actors.size();
        assertNull(game.spawnActor(-1, false, 0, 0, 0, 0));
        // 99 is inside the kind table but has no kind loaded.
        assertNull(game.spawnAt(99, false, 0, new int[3]));
        assertEquals(count, game.actors.size());
    }
}
