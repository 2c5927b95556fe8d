import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Holds one loaded level: sprite items grouped into three drawable sections, per-item visited
 * bits, and a collision grid built from cell shapes.
 */
public final class Level
{

    public static int[] spareInts = new int[5];
    public boolean[] usedSlots;
    public boolean tiled;
    public byte tileSheet;
    public byte paletteId;
    public short cellWidth;
    public short cellHeight;
    public int[] sectionStarts;
    public byte[] sectionKinds;
    public short[] spriteCoords;
    public byte[] spriteTypes;
    public byte[] visitedBits;
    public int itemCount;
    public VisibilityGrid renderer;
    public boolean[] visibleFlags;
    public boolean[] pendingFlags;
    public short gridWidth;
    public short gridHeight;
    public int originX;
    public int originY;
    public byte[] cellStates;
    public Vector cellShapes;
    public byte[] collisionMask;
    /**
     * A Level also serves as an actor kind: the fields below are read by readKind, and the static
     * action tables, one entry per action 0..31, by readActionTables.
     */
    public static int attackActions;
    public static int moveActions;
    public static boolean[] skipProbe = new boolean[32];
    public static byte[] selfRequirements;
    public static byte[] targetRequirements;
    public static int[] minTargets = new int[32];
    public static int[] maxTargets = new int[32];
    public static int[] minRanges = new int[32];
    public static int[] maxRanges = new int[32];
    public static short[] selfCooldowns = new short[32];
    public static short[] targetCooldowns = new short[32];
    public byte typeId;
    public byte behavior;
    public byte updateOrder;
    public int traits;
    public int baseFlags;
    public short maxHealth;
    public short minHealth;
    public short attackPower;
    public int initialAmmo;
    public int lifeTime;
    public int reviveDelay;
    public int radius;
    public int reach;
    public int speed;
    public int turnRate;
    public int jumpSpeed;
    public int arcHeight;
    public int directions;
    public int facings;
    public int steerSteps;
    public int aimSpread;
    public int catchTime;
    public int stunTime;
    public int blinkPeriod;
    public int exitDistance;
    public int exitDrop;
    public byte pickupType;
    public int pickupAmount;
    public byte projectileKind;
    public byte deathEffect;
    public byte dropEffect;
    public byte launchEffect;
    public int launchOffset;
    public int heightIndex;
    public int targetHeightIndex;
    public int[] heights;
    public int activeMask;
    public int passiveMask;
    public byte spriteSet;
    /**
     * Sprite frame numbers by state, facing and frame; a state without animation is null.
     */
    public byte[][][] animations;
    public byte backSprite;
    public byte[] backSprites;
    public byte bodySprite;
    public byte[] bodySprites;
    /**
     * Five blocks of one int per state: flags set on leaving, flags cleared on leaving, duration
     * in ms, flags set on entering and flags cleared on entering.
     */
    public int[] stateTable;
    public int leaveSetOffset;
    public int leaveClearOffset;
    public int durationOffset;
    public int enterSetOffset;
    public int enterClearOffset;

    public Level()
    {
    }

    /**
     * Reads the level resource in a fixed order, so the field order below must match the file.
     * Every sprite slot it references is acquired at the end.
     */
    public final void load(int id)
    {
        usedSlots = new boolean[50];
        Sound.setReadBufferFromResource(id);
        int i;
        tileSheet = (byte)(i = Sound.readByte());
        paletteId = Sound.readByte();
        if(i >= 0 && i < 50)
            usedSlots[i] = true;
        sectionStarts = new int[4];
        sectionKinds = new byte[3];
        // The three counts are summed into start offsets. For counts 5, 0 and 3, sectionStarts
        // becomes 0, 5, 5, 8 and itemCount ends as 8.
        for(i = 0; i < 3; i++)
        {
            sectionStarts[i + 1] = itemCount = sectionStarts[i] + (Sound.readShort());
            sectionKinds[i * 1 + 0] = 0;
        }

        spriteCoords = new short[itemCount * 2];
        spriteTypes = new byte[itemCount * 2];
        // One bit per item, rounded up: 8 items need 1 byte, 9 items need 2.
        visitedBits = new byte[itemCount + 7 >> 3];
        for(i = 0; i < itemCount; i++)
        {
            int j = i * 2;
            int k = i * 2;
            spriteCoords[j + 0] = Sound.readShort();
            spriteCoords[j + 1] = Sound.readShort();
            spriteTypes[k + 0] = (byte)(j = Sound.readByte());
            spriteTypes[k + 1] = Sound.readByte();
            if(j >= 0 && j < 50)
                usedSlots[j] = true;
        }

        gridWidth = Sound.readShort();
        gridHeight = Sound.readShort();
        originX = Sound.readInt();
        originY = Sound.readInt();
        // Each cell shape is stored as a pair: kind, then a runtime state that starts at 0.
        if((i = Sound.readByte()) > 0)
        {
            cellStates = new byte[2 * i];
            cellShapes = new Vector(i);
            for(int l = 0; l < i; l++)
            {
                int j = l * 2;
                int kind;
                cellStates[j + 0] = (byte)(kind = Sound.readByte());
                cellStates[j + 1] = 0;
                if(kind == 1 && gridWidth > 0 && gridHeight > 0)
                {
                    // A kind 1 bitmap holds one bit per grid cell.
                    byte abyte0[] = new byte[gridWidth * gridHeight + 7 >> 3];
                    Sound.readByteArray(abyte0);
                    cellShapes.addElement(abyte0);
                }
                if(kind == 2)
                {
                    short aword0[] = new short[4];
                    aword0[0] = Sound.readShort();
                    aword0[1] = Sound.readShort();
                    // Width and height are turned into an exclusive end corner, so a shape at 2,3
                    // of size 4x1 covers x 2..5 and y 3.
                    aword0[2] = (short)(Sound.readShort() + aword0[0]);
                    aword0[3] = (short)(Sound.readShort() + aword0[1]);
                    cellShapes.addElement(((Object) (aword0)));
                }
            }

        }
        // The resource bytes are dropped here so the following System.gc can reclaim them.
        Sound.clearReadBuffer();
        for(i = 0; i < 50; i++)
            if(usedSlots[i])
                ((BaseCanvas) GameScreen.current).acquireCurrent(i);

        System.gc();
        (renderer = new VisibilityGrid()).build(this, 3, 40, 40);
        visibleFlags = new boolean[itemCount];
        pendingFlags = new boolean[itemCount];
        if(paletteId != -1)
        {
            tiled = true;
            cellWidth = ((BaseCanvas) GameScreen.current).spriteWidth(tileSheet, paletteId);
            cellHeight = ((BaseCanvas) GameScreen.current).spriteHeight(tileSheet, paletteId);
        }
        GameScreen.current.tileWidth = originX;
        GameScreen.current.tileHeight = originY;
    }

    public final void releaseSlots()
    {
        for(int i = 0; i < 50; i++)
            if(usedSlots[i])
                ((BaseCanvas) GameScreen.current).releaseCurrent(i);

    }

    public final void renderSprite(int i, int aword0[])
    {
        ((BaseCanvas) GameScreen.current).computeSpriteBounds(spriteTypes[i * 2 + 0], spriteTypes[i * 2 + 1], spriteCoords[i * 2 + 0], spriteCoords[i * 2 + 1], (short)0, aword0);
    }

    /**
     * Only layers 0, 3 and 4 draw anything, as sections 0, 1 and 2. A section is skipped while its
     * kind is not 0.
     */
    public final void paint(Graphics g, byte byte0)
    {
        int i = 3;
        if(byte0 == 0)
            i = 0;
        if(byte0 == 3)
            i = 1;
        if(byte0 == 4)
            i = 2;
        if(i == 3 || getSectionKind(i) != 0)
            return;
        int j = g.getClipX();
        int k = g.getClipY();
        int l = j + g.getClipWidth();
        int i1 = k + g.getClipHeight();
        if(i == 0 && tiled)
        {
            // floorDiv snaps the clip origin down to the tile grid, even for negative values. A
            // clip x of -5 with 16-pixel tiles starts at -16.
            int j1 = BaseCanvas.floorDiv(j, cellWidth) * cellWidth;
            int k1 = BaseCanvas.floorDiv(k, cellHeight) * cellHeight;
            for(int x = j1; x < l; x += cellWidth)
            {
                for(int y = k1; y < i1; y += cellHeight)
                    GameScreen.current.drawSprite(g, tileSheet, paletteId, x, y, y);

            }

        }
        int l1 = sectionStarts[i];
        int i2 = sectionStarts[i + 1];
        // Visibility is reset from pendingFlags on every paint before the renderer marks this
        // clip.
        System.arraycopy(pendingFlags, 0, visibleFlags, 0, itemCount);
        renderer.markVisible(i, j, k, l, i1, visibleFlags);
        for(int k2 = l1; k2 < i2; k2++)
        {
            if(!visibleFlags[k2] || isVisited(k2) != 0)
                continue;
            l1 = k2 * 2;
            k = k2 * 2;
            GameScreen.current.drawSprite(g, spriteTypes[k + 0], spriteTypes[k + 1], spriteCoords[l1 + 0], spriteCoords[l1 + 1], (int)spriteCoords[l1 + 1]);
        }

    }

    /**
     * Tests the box of half-size k around i,j against the collision grid, with originX and originY
     * as the cell size. With 16-pixel cells, x 40 and k 8 span columns 2..3.
     */
    public final boolean hitsCollision(int i, int j, int k)
    {
        if(cellShapes != null)
        {
            if(!hasMask())
                buildMask();
            int l = BaseCanvas.floorDiv(i - k, originX);
            int i1 = BaseCanvas.floorDiv(i + k, originX);
            int j1 = BaseCanvas.floorDiv(j - k, originY);
            int k1 = BaseCanvas.floorDiv(j + k, originY);
            if(l < 0)
                l = 0;
            if(i1 > gridWidth - 1)
                i1 = gridWidth - 1;
            if(j1 < 0)
                j1 = 0;
            if(k1 > gridHeight - 1)
                k1 = gridHeight - 1;
            for(int l1 = l; l1 <= i1; l1++)
                for(int i2 = j1; i2 <= k1; i2++)
                    if(maskAt(l1, i2))
                        return true;

        }
        return false;
    }

    /**
     * Any state change drops the mask, so the next hit test rebuilds it.
     */
    public final void setCellState(int i, byte byte0)
    {
        cellStates[2 * i + 1] = byte0;
        invalidateMask(i);
    }

    public final byte getCellState(int i)
    {
        return cellStates[2 * i + 1];
    }

    public final void setSectionKind(int i, byte byte0)
    {
        sectionKinds[1 * i + 0] = byte0;
    }

    public final byte getSectionKind(int i)
    {
        return sectionKinds[1 * i + 0];
    }

    public final void setVisited(int i, byte byte0)
    {
        if(byte0 == 1)
            visitedBits[i >> 3] |= 1 << (i & 7);
        if(byte0 == 0)
            visitedBits[i >> 3] &= ~(1 << (i & 7));
    }

    public final byte isVisited(int i)
    {
        if((visitedBits[i >> 3] >> (i & 7) & 1) == 1)
            return 1;
        return 0;
    }
    /**
     * Reads the action tables from Sound's read cursor; requirement lists are a count byte then
     * that many bytes, read as (action, required action) pairs.
     */
    public static final void readActionTables()
    {
        attackActions = Sound.readInt();
        moveActions = Sound.readInt();
        selfRequirements = readBytes();
        targetRequirements = readBytes();
        for(int i = 0; i < 32; i++)
        {
            skipProbe[i] = Sound.readByte() != 0;
            minTargets[i] = Sound.readInt();
            maxTargets[i] = Sound.readInt();
            minRanges[i] = Sound.readInt();
            maxRanges[i] = Sound.readInt();
            selfCooldowns[i] = Sound.readShort();
            targetCooldowns[i] = Sound.readShort();
        }
    }

    /**
     * Reads one actor kind from Sound's read cursor, in the field order declared above.
     */
    public final void readKind()
    {
        typeId = Sound.readByte();
        behavior = Sound.readByte();
        updateOrder = Sound.readByte();
        traits = Sound.readInt();
        baseFlags = Sound.readInt();
        maxHealth = Sound.readShort();
        minHealth = Sound.readShort();
        attackPower = Sound.readShort();
        initialAmmo = Sound.readInt();
        lifeTime = Sound.readInt();
        reviveDelay = Sound.readInt();
        radius = Sound.readInt();
        reach = Sound.readInt();
        speed = Sound.readInt();
        turnRate = Sound.readInt();
        jumpSpeed = Sound.readInt();
        arcHeight = Sound.readInt();
        directions = Sound.readInt();
        facings = Sound.readInt();
        steerSteps = Sound.readInt();
        aimSpread = Sound.readInt();
        catchTime = Sound.readInt();
        stunTime = Sound.readInt();
        blinkPeriod = Sound.readInt();
        exitDistance = Sound.readInt();
        exitDrop = Sound.readInt();
        pickupAmount = Sound.readInt();
        launchOffset = Sound.readInt();
        heightIndex = Sound.readInt();
        targetHeightIndex = Sound.readInt();
        pickupType = Sound.readByte();
        projectileKind = Sound.readByte();
        deathEffect = Sound.readByte();
        dropEffect = Sound.readByte();
        launchEffect = Sound.readByte();
        int count = Sound.readByte();
        heights = count > 0 ? new int[count] : null;
        for(int i = 0; i < count; i++)
            heights[i] = Sound.readInt();
        activeMask = Sound.readInt();
        passiveMask = Sound.readInt();
        spriteSet = Sound.readByte();
        backSprite = Sound.readByte();
        backSprites = readBytes();
        bodySprite = Sound.readByte();
        bodySprites = readBytes();
        int states = Sound.readByte();
        animations = new byte[states][][];
        for(int i = 0; i < states; i++)
        {
            int facingCount = Sound.readByte();
            if(facingCount > 0)
            {
                animations[i] = new byte[facingCount][];
                for(int j = 0; j < facingCount; j++)
                    animations[i][j] = readBytes();
            }
        }
        stateTable = new int[states * 5];
        for(int i = 0; i < stateTable.length; i++)
            stateTable[i] = Sound.readInt();
        leaveSetOffset = 0;
        leaveClearOffset = states;
        durationOffset = states * 2;
        enterSetOffset = states * 3;
        enterClearOffset = states * 4;
    }

    // A count byte and that many bytes; a count of 0 gives null.
    private static byte[] readBytes()
    {
        int count = Sound.readByte();
        if(count <= 0)
            return null;
        byte abyte0[] = new byte[count];
        Sound.readByteArray(abyte0);
        return abyte0;
    }

    private void invalidateMask(int i)
    {
        collisionMask = null;
    }

    private boolean hasMask()
    {
        if(collisionMask != null)
            return true;
        return false;
    }

    /**
     * Only the first active kind 1 bitmap is copied as the base. Every active kind 2 rectangle is
     * then ORed on top.
     */
    private void buildMask()
    {
        int i = gridWidth * gridHeight + 7 >> 3;
        collisionMask = new byte[i];
        for(int j = 0; j < cellShapes.size(); j++)
            if(getCellState(j) == 0 && cellStates[2 * j + 0] == 1)
            {
                System.arraycopy((byte[])cellShapes.elementAt(j), 0, collisionMask, 0, i);
                break;
            }

        for(int k = 0; k < cellShapes.size(); k++)
            if(getCellState(k) == 0 && cellStates[2 * k + 0] == 2)
            {
                short aword0[];
                int l = (aword0 = (short[])cellShapes.elementAt(k))[0];
                int j1 = aword0[1];
                int l1 = aword0[2];
                int j2 = aword0[3];
                for(int i3 = l; i3 < l1; i3++)
                {
                    for(int k3 = j1; k3 < j2; k3++)
                    {
                        int i2 = i3 + k3 * gridWidth;
                        // The mask stores bits most significant first, so cell 0 is 0x80.
                        // visitedBits uses the opposite order.
                        collisionMask[i2 >> 3] |= 1 << 7 - (i2 & 7);
                    }

                }

            }

    }

    private boolean maskAt(int i, int j)
    {
        int k = i + j * gridWidth;
        if((collisionMask[k >> 3] << (k & 7) & 0x80) == 128)
            return true;
        return false;
    }
}
