/*
 * Loads a level's placed sprites, three item sections and collision shapes from a numbered
 * resource through Sound's read cursor, draws them layer by layer and answers box-against-grid
 * collision queries. load must run first. It reads the format, acquires each sprite sheet slot the
 * level names on GameScreen.current, builds the VisibilityGrid and gives the screen the grid cell
 * size. releaseSlots later releases those same slots. paint maps a layer to a section, tiles the
 * background for section 0, then draws the visible items that are not marked visited. Collision
 * uses a bitmask built lazily from the bitmap and rectangle shapes whose state is 0, and the mask
 * is dropped whenever a shape's state changes. The same class also carries actor-kind data and
 * static per-action tables, filled by readKind and readActionTables from the same cursor.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Level
{

    public static int[] spareInts = new int[5];
    /**
     * One flag per sheet slot 0..49. load sets a flag for each sheet the level uses, so load
     * acquires, and releaseSlots releases, exactly those slots.
     */
    public boolean[] usedSlots;
    public boolean tiled;
    public byte tileSheet;
    public byte tileFrame;
    public short cellWidth;
    public short cellHeight;
    /**
     * Cumulative item indices. Section s covers items from sectionStarts[s] up to, but not
     * including, sectionStarts[s + 1], and the last entry equals itemCount.
     */
    public int[] sectionStarts;
    /**
     * paint draws a section only while its kind is 0.
     */
    public byte[] sectionKinds;
    /**
     * Two shorts per item: x, then y.
     */
    public short[] spriteCoords;
    /**
     * Two bytes per item: sheet, then frame.
     */
    public byte[] spriteTypes;
    /**
     * One bit per item, lowest bit first within each byte. A set bit keeps paint from drawing the
     * item.
     */
    public byte[] visitedBits;
    public int itemCount;
    public VisibilityGrid renderer;
    public boolean[] visibleFlags;
    /**
     * Copied into visibleFlags at the start of every section paint, before renderer.markVisible
     * works on them.
     */
    public boolean[] pendingFlags;
    public short gridWidth;
    public short gridHeight;
    public int gridCellWidth;
    public int gridCellHeight;
    /**
     * Two bytes per shape: its kind (1 is a bitmap, 2 is a rectangle), then its state. Only shapes
     * in state 0 go into the collision mask.
     */
    public byte[] cellStates;
    public Vector cellShapes;
    /**
     * One bit per grid cell, row-major, highest bit first. Null means the mask must be rebuilt.
     */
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
    /**
     * Start of each block in stateTable. With 4 states, the duration of state 2 is at stateTable[8
     * + 2].
     */
    public int leaveSetOffset;
    public int leaveClearOffset;
    public int durationOffset;
    public int enterSetOffset;
    public int enterClearOffset;

    public Level()
    {
    }

    public final void load(int id)
    {
        // Allocated fresh on each load, so slots used by an earlier level are not acquired again.
        usedSlots = new boolean[50];
        Sound.setReadBufferFromResource(id);
        int i;
        // The background sheet counts as used. A sheet number outside 0..49 is simply not tracked.
        tileSheet = (byte)(i = Sound.readByte());
        tileFrame = Sound.readByte();
        if(i >= 0 && i < 50)
            usedSlots[i] = true;
        sectionStarts = new int[4];
        sectionKinds = new byte[3];
        // Reads three item counts and turns them into running starts. Counts 5, 0 and 7 give
        // starts 0, 5, 5 and 12, and itemCount ends as 12.
        for(i = 0; i < 3; i++)
        {
            sectionStarts[i + 1] = itemCount = sectionStarts[i] + (Sound.readShort());
            sectionKinds[i] = 0;
        }

        spriteCoords = new short[itemCount * 2];
        spriteTypes = new byte[itemCount * 2];
        // Rounded up to whole bytes, so 12 items take 2 bytes.
        visitedBits = new byte[itemCount + 7 >> 3];
        for(i = 0; i < itemCount; i++)
        {
            int j = i * 2;
            spriteCoords[j + 0] = Sound.readShort();
            spriteCoords[j + 1] = Sound.readShort();
            int cell;
            spriteTypes[j + 0] = (byte)(cell = Sound.readByte());
            spriteTypes[j + 1] = Sound.readByte();
            if(cell >= 0 && cell < 50)
                usedSlots[cell] = true;
        }

        // The collision grid's size in cells and the pixel size of one cell follow the items.
        gridWidth = Sound.readShort();
        gridHeight = Sound.readShort();
        gridCellWidth = Sound.readInt();
        gridCellHeight = Sound.readInt();
        // The shape count is a signed byte. A count of 0 or less leaves cellStates and cellShapes
        // null, and hitsCollision then always returns false.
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
                // A bitmap is read only when the grid has a size. Its byte length is rounded up
                // the same way as visitedBits.
                if(kind == 1 && gridWidth > 0 && gridHeight > 0)
                {
                    byte bitmap[] = new byte[gridWidth * gridHeight + 7 >> 3];
                    Sound.readByteArray(bitmap);
                    cellShapes.addElement(bitmap);
                }
                if(kind == 2)
                {
                    short rect[] = new short[4];
                    rect[0] = Sound.readShort();
                    rect[1] = Sound.readShort();
                    // The resource holds a width and a height. They are kept here as exclusive
                    // right and bottom edges, so x 3 with width 4 gives a right edge of 7.
                    rect[2] = (short)(Sound.readShort() + rect[0]);
                    rect[3] = (short)(Sound.readShort() + rect[1]);
                    cellShapes.addElement(rect);
                }
            }

        }
        // The resource bytes are let go before the sheets are acquired and the grid is built.
        Sound.clearReadBuffer();
        for(i = 0; i < 50; i++)
            if(usedSlots[i])
                GameScreen.current.acquireCurrent(i);

        System.gc();
        (renderer = new VisibilityGrid()).build(this, 3, 40, 40);
        visibleFlags = new boolean[itemCount];
        pendingFlags = new boolean[itemCount];
        // A tile frame of -1 means no tiled background. Otherwise the tile size comes from that
        // sprite's dimensions.
        if(tileFrame != -1)
        {
            tiled = true;
            cellWidth = GameScreen.current.spriteWidth(tileSheet, tileFrame);
            cellHeight = GameScreen.current.spriteHeight(tileSheet, tileFrame);
        }
        // Gives the screen the collision grid's cell size.
        GameScreen.current.tileWidth = gridCellWidth;
        GameScreen.current.tileHeight = gridCellHeight;
    }

    /**
     * Needs usedSlots, so it must follow load.
     */
    public final void releaseSlots()
    {
        for(int i = 0; i < 50; i++)
            if(usedSlots[i])
                GameScreen.current.releaseCurrent(i);

    }

    /**
     * Writes the screen bounds of item i into bounds through GameScreen, from the item's sheet,
     * frame and x, y.
     */
    public final void renderSprite(int i, int bounds[])
    {
        GameScreen.current.computeSpriteBounds(spriteTypes[i * 2 + 0], spriteTypes[i * 2 + 1], spriteCoords[i * 2 + 0], spriteCoords[i * 2 + 1], (short)0, bounds);
    }

    public final void paint(Graphics g, byte layer)
    {
        // Layer 0 maps to section 0, layer 3 to section 1 and layer 4 to section 2. Any other
        // layer keeps 3 and draws nothing.
        int section = 3;
        if(layer == 0)
            section = 0;
        if(layer == 3)
            section = 1;
        if(layer == 4)
            section = 2;
        if(section == 3 || getSectionKind(section) != 0)
            return;
        int left = g.getClipX();
        int top = g.getClipY();
        int right = left + g.getClipWidth();
        int bottom = top + g.getClipHeight();
        if(section == 0 && tiled)
        {
            // Starts from a multiple of the tile size, so the tiles line up whatever the clip
            // origin is.
            int startX = BaseCanvas.floorDiv(left, cellWidth) * cellWidth;
            int startY = BaseCanvas.floorDiv(top, cellHeight) * cellHeight;
            for(int x = startX; x < right; x += cellWidth)
            {
                for(int y = startY; y < bottom; y += cellHeight)
                    GameScreen.current.drawSprite(g, tileSheet, tileFrame, x, y, y);

            }

        }
        // Resets visibleFlags on every call, so no result from an earlier paint carries over.
        System.arraycopy(pendingFlags, 0, visibleFlags, 0, itemCount);
        renderer.markVisible(section, left, top, right, bottom, visibleFlags);
        for(int item = sectionStarts[section]; item < sectionStarts[section + 1]; item++)
        {
            // Items that are off-screen or marked visited are skipped.
            if(!visibleFlags[item] || isVisited(item) != 0)
                continue;
            int j = item * 2;
            GameScreen.current.drawSprite(g, spriteTypes[j + 0], spriteTypes[j + 1], spriteCoords[j + 0], spriteCoords[j + 1], (int)spriteCoords[j + 1]);
        }

    }

    /**
     * Tests the box of half-size halfSize around x,y against the collision grid. With 16-pixel
     * cells, x 40 and halfSize 8 span columns 2..3.
     */
    public final boolean hitsCollision(int x, int y, int halfSize)
    {
        if(cellShapes != null)
        {
            // The mask is built on the first query after load, and again after any setCellState.
            if(!hasMask())
                buildMask();
            int left = BaseCanvas.floorDiv(x - halfSize, gridCellWidth);
            int right = BaseCanvas.floorDiv(x + halfSize, gridCellWidth);
            int top = BaseCanvas.floorDiv(y - halfSize, gridCellHeight);
            int bottom = BaseCanvas.floorDiv(y + halfSize, gridCellHeight);
            // A box lying wholly off the grid ends with left > right or top > bottom, so no cell
            // is tested and the method returns false.
            if(left < 0)
                left = 0;
            if(right > gridWidth - 1)
                right = gridWidth - 1;
            if(top < 0)
                top = 0;
            if(bottom > gridHeight - 1)
                bottom = gridHeight - 1;
            for(int column = left; column <= right; column++)
                for(int row = top; row <= bottom; row++)
                    if(maskAt(column, row))
                        return true;

        }
        return false;
    }

    /**
     * Any state change drops the whole mask, and the next collision query rebuilds it.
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
        sectionKinds[i] = byte0;
    }

    public final byte getSectionKind(int i)
    {
        return sectionKinds[i];
    }

    /**
     * Values other than 0 and 1 leave the bit as it is. Item 10 uses bit 2 of byte 1.
     */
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
        // The 32 records are read one whole record at a time, so the resource must store them in
        // action order.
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
        // The count is a signed byte. A count of 0 or less leaves heights null.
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
        // states is also the length of each of the five stateTable blocks.
        int states = Sound.readByte();
        animations = new byte[states][][];
        for(int i = 0; i < states; i++)
        {
            int facingCount = Sound.readByte();
            // A facing count of 0 or less leaves that state's animation null.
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
        // A negative count, from a stored byte of 128..255, also gives null.
        if(count <= 0)
            return null;
        byte abyte0[] = new byte[count];
        Sound.readByteArray(abyte0);
        return abyte0;
    }

    /**
     * The index is not used. The whole mask is dropped.
     */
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
     * Copies the first active bitmap as the base, then ORs in every active rectangle. Active
     * bitmaps after the first are not used. With no active bitmap, the mask starts all clear.
     */
    private void buildMask()
    {
        int size = gridWidth * gridHeight + 7 >> 3;
        collisionMask = new byte[size];
        for(int j = 0; j < cellShapes.size(); j++)
            if(getCellState(j) == 0 && cellStates[2 * j + 0] == 1)
            {
                System.arraycopy((byte[])cellShapes.elementAt(j), 0, collisionMask, 0, size);
                break;
            }

        for(int k = 0; k < cellShapes.size(); k++)
            if(getCellState(k) == 0 && cellStates[2 * k + 0] == 2)
            {
                short rect[] = (short[])cellShapes.elementAt(k);
                for(int x = rect[0]; x < rect[2]; x++)
                {
                    for(int y = rect[1]; y < rect[3]; y++)
                    {
                        int cell = x + y * gridWidth;
                        // Highest bit first, so cell 0 is bit 7 and cell 10 sets 0x20 in byte 1.
                        collisionMask[cell >> 3] |= 1 << 7 - (cell & 7);
                    }

                }

            }

    }

    /**
     * Shifts the cell's bit up into bit 7, matching buildMask's order. On a grid 20 wide, column 3
     * of row 1 is cell 23, which is bit 0 of byte 2.
     */
    private boolean maskAt(int i, int j)
    {
        int k = i + j * gridWidth;
        if((collisionMask[k >> 3] << (k & 7) & 0x80) == 128)
            return true;
        return false;
    }
}
