/*
 * Drives the game through the GameTestBase helpers: each test places actors at pixel positions,
 * presses key codes and steps frames, then checks actor fields and game state. Positions hold 12
 * fractional bits, so drawX >> 12 is the pixel column and 40 << 12 is 40 pixels. Several tests set
 * bit 7 on the player first. The revive test shows that while this bit is set, takeDamage leaves
 * health unchanged, so the player outlasts the fight being tested.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Jobs 5 to 12: enemies, pickups, death and revive, the two bosses, the exit and the carrier, the
 * timer and the levels, with the action rules they rest on.
 */
public class RulesTest extends GameTestBase
{

    /**
     * Actor type numbers passed to spawn, find and count.
     */
    static final int PLAYER = 0, EXIT = 10, TIMER = 12, HEALTH = 20, SCORE = 21, SHOT = 30, ENEMY_SHOT = 31,
        BURST = 41, CARRIER = 27, CHASER = 61, CIRCLER = 64, CYCLER = 71, CHILD = 73;

    /**
     * Presses and releases key '5', then steps two frames so the shot it fires is in the actor
     * list.
     */
    static void fire()
    {
        game.keyPressed('5');
        game.keyReleased('5');
        frames(2);
    }

    @Test
    public void chaserFollowsAndBitesThenShotsKillItAndItDropsAPickup()
    {
        Actor player = playerAlone(40, 60);
        Actor chaser = spawn(CHASER, 140, 60);
        frames(300);
        // After 300 frames the chaser has come from 140 to within 60 pixels, and its bites have
        // cut the player's health.
        assertTrue(chaser.drawX >> 12 < 60);
        assertTrue(player.health < 100);
        player.flags |= 1 << 7;
        boolean burst = false;
        // Fires on every 15th frame until the chaser's bit 23 is set, which the test takes as its
        // death. The loop stops after 100 frames, and the assert after it fails if that limit is
        // reached.
        for(int i = 0; i < 100 && (chaser.flags & 1 << 23) == 0; i++)
        {
            if(i % 15 == 0)
                fire();
            frame(20);
            burst |= find(BURST) != null;
        }
        assertTrue((chaser.flags & 1 << 23) != 0);
        assertTrue(burst);
        // One more frame removes the dead chaser and leaves a score pickup in its place.
        frame(20);
        assertFalse(game.actors.contains(chaser));
        assertNotNull(find(SCORE));
    }

    @Test
    public void healthIsTakenOnlyWhenHurt()
    {
        Actor player = playerAlone(40, 60);
        Actor health = spawn(HEALTH, 46, 60);
        // Holds key -4 so the player walks onto the pickup six pixels away; at full health the
        // pickup stays.
        game.keyPressed(-4);
        frames(5);
        assertTrue(game.actors.contains(health));
        player.health = 10;
        frames(5);
        assertFalse(game.actors.contains(health));
        // Health 10 becomes 40, so the pickup gives 30.
        assertEquals(40, player.health);
    }

    @Test
    public void everyScoreBonusGivesALife()
    {
        playerAlone(40, 60);
        spawn(SCORE, 46, 60);
        spawn(SCORE, 56, 60);
        game.keyPressed(-4);
        frames(20);
        // The two pickups add 5 each for a score of 10, which has earned one bonus life so far.
        assertEquals(10, game.score);
        assertEquals(Config.lives + 1, game.lives);
        assertEquals(1, game.bonusesGiven);
    }

    @Test
    public void deadPlayerRevivesBlinkingWhileLivesAreLeft()
    {
        Actor player = playerAlone(40, 60);
        // A chaser beside the player bites at once and again 1000 ms later, while the player dies;
        // that bite must not cut the death short or start it again.
        spawn(CHASER, 53, 60);
        frames(30);
        // 100 damage kills the player outright; state 2 holds while the next 40 frames run the
        // death through.
        player.takeDamage(100, 0);
        assertEquals(2, player.state);
        frames(40);
        assertEquals(Config.lives - 1, game.lives);
        assertEquals(100, player.health);
        assertEquals(0, player.flags & 1 << 23);
        // The revived player has bit 7 set, and a hit does no damage while it lasts; 110 frames
        // later both it and bit 31 are clear.
        assertTrue((player.flags & 1 << 7) != 0);
        player.takeDamage(100, 0);
        assertEquals(100, player.health);
        frames(110);
        assertEquals(0, player.flags & (1 << 7 | 1 << 31));
    }

    @Test
    public void withNoLifeLeftDeathEndsTheGame()
    {
        Actor player = playerAlone(40, 60);
        // With no lives left, the death empties game.player instead of reviving it.
        game.lives = 0;
        player.takeDamage(100, 0);
        frames(40);
        assertNull(game.player);
        assertTrue(game.isGameOver());
    }

    /**
     * Steps 20 ms frames until the actor reaches the given step, up to maxFrames, and reports
     * whether it got there.
     */
    static boolean runUntil(Actor actor, int step, int maxFrames)
    {
        for(int i = 0; i < maxFrames && actor.step != step; i++)
            frame(20);
        return actor.step == step;
    }

    @Test
    public void circlingBossOnceWeakenedComesToThePlayerAndWinsTheLevel() throws Exception
    {
        Actor player = playerAlone(60, 60);
        Actor boss = spawn(CIRCLER, 250, 60);
        player.flags |= 1 << 7;
        // Step 1 is reached before the boss is hit; 40 damage then leaves it 10 health, so it
        // started at 50.
        assertTrue(runUntil(boss, 1, 300));
        boss.takeDamage(40, 0);
        assertEquals(10, boss.health);
        frame(20);
        // The next frame notices the low health and sets bossWeakened.
        assertTrue(game.bossWeakened);
        for(int i = 0; i < 300 && !game.isLevelOver(); i++)
            frame(20);
        assertTrue(game.isLevelOver());
        assertEquals(0, game.levelIndex);
        // The message field is private to GameScreen, so reflection reads it.
        Field message = GameScreen.class.getDeclaredField("message");
        message.setAccessible(true);
        assertEquals("Boss beaten", message.get(game));
        // 200 frames after the win, the next level, index 1, is loaded.
        frames(200);
        assertEquals(1, game.levelIndex);
    }

    @Test
    public void bossCycleFiresSpawnsChildrenWalksOffAndDropsNearThePlayer()
    {
        // Level 1 holds the cycling boss and a player; two frames in, the boss has fired.
        load(1);
        Actor boss = find(CYCLER);
        Actor player = game.player;
        player.flags |= 1 << 7;
        frames(2);
        assertNotNull(find(ENEMY_SHOT));
        assertTrue(runUntil(boss, 3, 200));
        // By step 3 the boss has spawned two children, and 150 frames later one is within 40
        // pixels of the player.
        assertEquals(2, count(CHILD));
        frames(150);
        Actor child = find(CHILD);
        assertTrue(BaseCanvas.approxHypot(child.drawX - player.drawX, child.drawY - player.drawY) < 40 << 12);
        assertTrue(runUntil(boss, 5, 300));
        // Step 5 puts the boss in mode 1, by step 6 the children are gone, and on returning to
        // step 0 the boss stands within 90 pixels of the player.
        assertEquals(1, boss.mode);
        assertTrue(runUntil(boss, 6, 300));
        assertEquals(0, count(CHILD));
        assertTrue(runUntil(boss, 0, 300));
        int[] pos = new int[3];
        boss.getPosition(pos, 0);
        assertTrue(BaseCanvas.approxHypot(pos[0] - player.drawX, pos[1] - player.drawY) <= 90 << 12);
        // 100 damage ends the boss, and within 100 frames the level.
        boss.takeDamage(100, 0);
        for(int i = 0; i < 100 && !game.isLevelOver(); i++)
            frame(20);
        assertTrue(game.isLevelOver());
    }

    @Test
    public void exitJumpsThePlayerAcrossInAnArc()
    {
        Actor player = playerAlone(190, 130);
        Actor exit = spawn(EXIT, 220, 130);
        // A 16 pixel hit box and heading 0 let the player, walking toward larger x on key -4,
        // reach the exit 30 pixels away.
        exit.hitRadiusX = exit.hitRadiusY = 16 << 12;
        exit.heading = 0;
        game.keyPressed(-4);
        int top = 0;
        for(int i = 0; i < 120; i++)
        {
            frame(20);
            // drawZ goes negative on the way up, so the minimum is the top of the arc, which must
            // be more than 5 pixels high.
            top = Math.min(top, player.drawZ);
        }
        assertTrue(top < -(5 << 12));
        assertTrue(player.drawX >> 12 > 260);
        // The jump ends the jumper; the player revives there once, on the ground.
        frames(150);
        assertEquals(Config.lives - 1, game.lives);
        assertEquals(0, player.flags & (1 << 2 | 1 << 23));
        assertEquals(0, player.drawZ);
    }

    @Test
    public void carrierTakesThePlayerAlong()
    {
        Actor player = playerAlone(40, 150);
        Actor carrier = spawn(CARRIER, 40, 170);
        // Key -2, held for 20 frames, moves the player from y 150 onto the carrier at y 170. The
        // carrier then moves along x, and the player's x stays equal to its own.
        carrier.setHeading(0, (byte)3);
        game.keyPressed(-2);
        frames(20);
        game.keyReleased(-2);
        frames(50);
        assertTrue(carrier.drawX >> 12 > 60);
        assertEquals(carrier.drawX, player.drawX);
    }

    @Test
    public void timerRunningOutCostsALifeAndRestartsTheLevel()
    {
        // With 100 ms left, the timer runs out within 6 frames, losing the level and a life.
        find(TIMER).lifeTimer = 100;
        frames(6);
        assertTrue(game.isLevelOver());
        assertEquals(Config.lives - 1, game.lives);
        frames(200);
        assertFalse(game.isLevelOver());
        assertEquals(0, game.levelIndex);
        // The restarted level's timer is set anew, above 85000.
        assertTrue(find(TIMER).lifeTimer > 85000);
    }

    @Test
    public void lostLevelWithNoLifeLeftEndsTheGame()
    {
        game.lives = 0;
        // With no frames stepped, finishLevel alone ends the game when no lives remain.
        game.finishLevel(false);
        assertTrue(game.isGameOver());
    }

    @Test
    public void wonLastLevelCompletesTheGame()
    {
        // Each win is followed by 200 frames for the next level to load; after the second win the
        // index is 2 and the game is over.
        game.finishLevel(true);
        frames(200);
        assertEquals(1, game.levelIndex);
        game.finishLevel(true);
        frames(200);
        assertTrue(game.isGameOver());
        assertEquals(2, game.levelIndex);
    }

    @Test
    public void actionsNeedTheirRangeAndMasks()
    {
        Actor player = playerAlone(40, 60);
        Actor chaser = spawn(CHASER, 60, 60);
        // bite: cell 14, range up to 2 pixels between the edges
        assertFalse(Actor.isInRange(chaser, player, (byte)14));
        chaser.setPositionXYZ(53 << 12, 60 << 12, 0);
        assertTrue(Actor.isInRange(chaser, player, (byte)14));
        assertTrue(chaser.tryAction((byte)14, false));
        // Bit 13 on the target, or bit 12 on the chaser, makes the same bite fail.
        player.flags |= 1 << 13;
        assertFalse(chaser.tryAction((byte)14, false));
        player.flags &= ~(1 << 13);
        chaser.flags |= 1 << 12;
        assertFalse(chaser.tryAction((byte)14, false));
    }

    @Test
    public void selfCooldownHoldsTheActionUntilItsCommandRuns()
    {
        Actor player = playerAlone(40, 60);
        Actor chaser = spawn(CHASER, 53, 60);
        // With true, the bite hits at once for 5 damage and holds the action, so a second try
        // fails.
        assertTrue(chaser.tryAction((byte)14, true));
        assertEquals(95, player.health);
        assertFalse(chaser.tryAction((byte)14, false));
        // 500 ms is not enough for the next bite; after 600 more, 1100 ms in, it lands and health
        // drops to 90.
        frame(500);
        assertEquals(95, player.health);
        frame(600);
        assertEquals(90, player.health);
    }
}
