/*
 * Loads the shipped data once through the game. Each listed kind must have its first animation,
 * five state entries per animation and a cell for the facing. Both levels must load with their
 * items, grid and player, and the texts Actor shows must read as expected.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The shipped data read through the game's own readers.
 */
public class DataTest extends GameTestBase
{

    @Test
    public void everyKindIsReadWithItsAnimationsAndStateTable()
    {
        int[] ids = {0, 10, 12, 20, 21, 27, 30, 31, 40, 41, 61, 64, 71, 73};
        for(int i = 0; i < ids.length; i++)
        {
            Level kind = game.getKind(ids[i]);
            assertEquals(ids[i], kind.typeId);
            assertNotNull(kind.animations[0]);
            assertEquals(kind.animations.length * 5, kind.stateTable.length);
            assertTrue(game.hasCell(kind.spriteSet, game.facing));
        }
    }

    @Test
    public void everyLevelLoadsWithItemsAndWalls()
    {
        // Index 0 has one item more, the block, so (150, 120) px is in a wall only there.
        for(int i = 0; i < 2; i++)
        {
            load(i);
            Level level = game.level;
            // level 1 has the block in the middle, shape kind 2, beside the border bitmap
            assertEquals(i == 0 ? 5 : 4, level.itemCount);
            // The collision grid cell is 16 px, which is 16 << 12 in world units.
            assertEquals(16 << 12, game.tileWidth);
            assertEquals(16, level.cellWidth);
            assertTrue(level.hitsCollision(0, 0, 1));
            assertEquals(i == 0, level.hitsCollision(150 << 12, 120 << 12, 1));
            assertNotNull(game.player);
        }
    }

    @Test
    public void texts()
    {
        assertEquals("Extra life", game.getText(62));
        assertEquals("Turn mode on", game.getText(64));
        assertEquals("Turn mode off", game.getText(65));
    }
}
