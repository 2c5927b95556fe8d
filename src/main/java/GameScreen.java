import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The game screen: runs one level at a time. Each frame runs the timed commands that are due,
 * ticks every actor, drops the removed ones and moves the view after the player; painting draws
 * layers 0..5 of the level and the actors, then score, lives and the current message. World
 * positions are in units of 1/4096 of a level pixel.
 */
public final class GameScreen extends BaseCanvas
{

    public static GameScreen current;
    /**
     * Ids of the texts this class shows; Actor asks for 53, 62, 64 and 65 itself.
     */
    public static final int TEXT_SCORE = 0;
    public static final int TEXT_LIVES = 1;
    public static final int TEXT_LEVEL_WON = 2;
    public static final int TEXT_LEVEL_LOST = 3;
    public static final int TEXT_GAME_OVER = 4;
    public static final int TEXT_GAME_COMPLETE = 5;
    public static final int TEXT_SOUND_ON = 6;
    public static final int TEXT_SOUND_OFF = 7;
    public static final int TEXT_EXIT = 8;
    /**
     * Resource ids of the game data (action tables, kinds, levels and their spawns) and of the
     * lives icon.
     */
    public static final int GAME_DATA = 100;
    public static final int LIVES_ICON = 30;

    public Level level;
    public Actor player;
    public int levelIndex;
    public int score;
    public int lives = Config.lives;
    public int bonusesGiven;
    public int actionCount;
    public boolean analogControl;
    public boolean bossWeakened;
    /**
     * Collision grid cell size in world units, set by Level.load.
     */
    public int tileWidth;
    public int tileHeight;
    public int viewX;
    public int viewY;
    public Vector actors = new Vector();
    private Vector pool = new Vector();
    /**
     * Each command is {actor, int[] {command, arg0, arg1, arg2}, Long due time}.
     */
    private Vector commands = new Vector();
    private long gameTime;
    private int nextSlot;
    private Level[] kinds = new Level[128];
    private int[] levelResources;
    /**
     * Six ints per spawn: kind, x, y, heading, hit half-width and hit half-height.
     */
    private int[][] levelSpawns;
    private String[] texts;
    private String message;
    /**
     * The text of an event shown in this frame; a level that the event ends keeps it.
     */
    private String eventText;
    private int messageTime;
    private boolean levelOver;
    private boolean levelWon;
    private boolean gameOver;
    private int overTime;
    private LoadingCanvas loading;
    /**
     * Scratch point for positions read from actors.
     */
    private static final int[] point = new int[3];

    public GameScreen(LoadingCanvas loading)
    {
        current = this;
        this.loading = loading;
        // Angle 0 points up the screen, so the keys' angles are turned a quarter back.
        angleOffset = 102944;
    }

    /**
     * Sound.prefetchAll reports 0..130; the bar takes 0..1000.
     */
    public final void setLoadProgress(int progress)
    {
        loading.setProgress(progress * 1000 / 130);
    }

    /**
     * Reads the texts and the game data, then starts the level saved by the last exit.
     */
    public final void loadGame()
    {
        try
        {
            texts = Sound.readStringArray(new DataInputStream(Sound.openNamedStream("texts")));
        }
        catch(IOException e)
        {
            throw new IllegalStateException("texts resource: " + e);
        }
        Sound.setReadBufferFromResource(GAME_DATA);
        Level.readActionTables();
        for(int i = Sound.readByte(); i > 0; i--)
        {
            Level kind = new Level();
            kind.readKind();
            kinds[kind.typeId] = kind;
        }
        levelResources = new int[Sound.readByte()];
        levelSpawns = new int[levelResources.length][];
        for(int i = 0; i < levelResources.length; i++)
        {
            levelResources[i] = Sound.readShort();
            int[] spawns = levelSpawns[i] = new int[Sound.readByte() * 6];
            for(int j = 0; j < spawns.length; j++)
                spawns[j] = j % 6 == 0 ? Sound.readByte() : Sound.readInt();
        }
        Sound.clearReadBuffer();
        // Loading a cell moves Sound's read cursor, so the kinds' cells are taken afterwards.
        for(int i = 0; i < kinds.length; i++)
            if(kinds[i] != null && kinds[i].spriteSet >= 0)
                acquireCurrent(kinds[i].spriteSet);

        acquireImage(LIVES_ICON);
        levelIndex = Sound.getAuxOption();
        if(levelIndex < 0 || levelIndex >= levelResources.length)
            levelIndex = 0;
        pushSoftKeys(soundLabel(), getText(TEXT_EXIT), -6, -7);
        startLevel();
    }

    final void startLevel()
    {
        if(level != null)
            level.releaseSlots();
        for(int i = 0; i < actors.size(); i++)
            pool.addElement(actors.elementAt(i));
        actors.removeAllElements();
        commands.removeAllElements();
        player = null;
        levelOver = false;
        bossWeakened = false;
        level = new Level();
        level.load(levelResources[levelIndex]);
        int[] spawns = levelSpawns[levelIndex];
        for(int i = 0; i < spawns.length; i += 6)
        {
            Actor actor = spawnActor(spawns[i], false, 0, spawns[i + 1], spawns[i + 2], 0);
            actor.setHeading(spawns[i + 3], (byte)3);
            actor.hitRadiusX = spawns[i + 4];
            actor.hitRadiusY = spawns[i + 5];
        }
        followPlayer();
    }

    public final Level getKind(int id)
    {
        if(id < 0 || id >= kinds.length)
            return null;
        return kinds[id];
    }

    /**
     * Sets up a pooled or new actor of the kind at the point, with a new slot id. Every caller
     * passes false and 0 for the two middle arguments, which nothing reads. A kind that does not
     * exist spawns nothing.
     */
    public final Actor spawnActor(int kindId, boolean reserved, int reservedValue, int x, int y, int z)
    {
        Level kind = getKind(kindId);
        if(kind == null)
            return null;
        Actor actor;
        if(pool.isEmpty())
            actor = new Actor();
        else
        {
            actor = (Actor)pool.lastElement();
            pool.removeElementAt(pool.size() - 1);
        }
        actor.setup(kind, nextSlot++);
        actor.setPositionXYZ(x, y, z);
        // The kind's drop is spawned where the actor dies (Actor.flushPending).
        actor.pendingAction = kind.dropEffect;
        actors.addElement(actor);
        if(kind.behavior == 1)
        {
            player = actor;
            applyControlMode();
        }
        return actor;
    }

    public final Actor spawnAt(int kindId, boolean reserved, int reservedValue, int[] pos)
    {
        return spawnActor(kindId, reserved, reservedValue, pos[0], pos[1], pos[2]);
    }

    public final Actor spawnToward(int kindId, boolean reserved, int reservedValue, int[] from, int[] to)
    {
        Actor actor = spawnAt(kindId, reserved, reservedValue, from);
        if(actor != null)
            actor.teleport(to);
        return actor;
    }

    public final Actor spawnOn(int kindId, boolean reserved, int reservedValue, Actor target)
    {
        target.getPosition(point, 3);
        Actor actor = spawnAt(kindId, reserved, reservedValue, point);
        if(actor != null)
            actor.linkTo(target);
        return actor;
    }

    public final Actor findNodeById(int slot)
    {
        for(int i = 0; i < actors.size(); i++)
        {
            Actor actor = (Actor)actors.elementAt(i);
            if(actor.slot == slot)
                return actor;
        }
        return null;
    }

    /**
     * Every actor is a candidate; Actor.tryAction checks masks and ranges.
     */
    public final Vector actorsForAction(byte action)
    {
        return actors;
    }

    public final void queueCommand(byte command, Actor actor, int delayMs, int arg0, int arg1, int arg2)
    {
        commands.addElement(new Object[] {actor, new int[] {command, arg0, arg1, arg2}, new Long(gameTime + delayMs)});
    }

    /**
     * Runs the due commands, the latest queued first, so that of several commands due together
     * the first queued has the last word.
     */
    private void runCommands()
    {
        for(int i = commands.size() - 1; i >= 0; i--)
        {
            Object[] entry = (Object[])commands.elementAt(i);
            if(((Long)entry[2]).longValue() <= gameTime)
            {
                commands.removeElementAt(i);
                int[] args = (int[])entry[1];
                ((Actor)entry[0]).handleCommand((byte)args[0], args[1], args[2], args[3]);
            }
        }
    }

    public final void updateGame(int delta)
    {
        messageTime -= delta;
        if(gameOver)
            return;
        if(levelOver)
        {
            if((overTime -= delta) <= 0)
            {
                if(levelWon)
                    levelIndex++;
                if(levelIndex < levelResources.length)
                    startLevel();
                else
                    gameOver = true;
            }
            return;
        }
        gameTime += delta;
        eventText = null;
        runCommands();
        for(int i = 0; i < actors.size(); i++)
            ((Actor)actors.elementAt(i)).tick(delta);

        for(int i = actors.size() - 1; i >= 0; i--)
        {
            Actor actor = (Actor)actors.elementAt(i);
            if((actor.flags & 1 << 16) != 0)
                removeActor(actor);
        }
        followPlayer();
    }

    private void removeActor(Actor actor)
    {
        actors.removeElement(actor);
        pool.addElement(actor);
        for(int i = commands.size() - 1; i >= 0; i--)
            if(((Object[])commands.elementAt(i))[0] == actor)
                commands.removeElementAt(i);

        if(actor == player)
        {
            player = null;
            gameOver = true;
        }
    }

    /**
     * Centres the view on the player, kept inside the level where the level is larger.
     */
    private void followPlayer()
    {
        if(player == null)
            return;
        player.getPosition(point, 5);
        viewX = Math.max(0, Math.min(point[0] - getWidth() / 2, (level.gridWidth * level.gridCellWidth >> 12) - getWidth()));
        viewY = Math.max(0, Math.min(point[1] - getHeight() / 2, (level.gridHeight * level.gridCellHeight >> 12) - getHeight()));
    }

    public final boolean canDraw(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        if(level == null)
            return true;
        // Actors in ground-line order, so the nearer one is drawn over the farther.
        Actor[] sorted = new Actor[actors.size()];
        for(int i = 0; i < sorted.length; i++)
        {
            Actor actor = (Actor)actors.elementAt(i);
            int j = i;
            for(; j > 0 && sorted[j - 1].drawY > actor.drawY; j--)
                sorted[j] = sorted[j - 1];
            sorted[j] = actor;
        }
        g.translate(-viewX, -viewY);
        for(byte layer = 0; layer <= 5; layer++)
        {
            level.paint(g, layer);
            for(int i = 0; i < sorted.length; i++)
                sorted[i].paint(g, layer);
        }
        g.translate(viewX, viewY);
        g.setColor(0xffffff);
        drawText(g, 0, getText(TEXT_SCORE) + score, 2, 2, Graphics.TOP | Graphics.LEFT, 0);
        drawIcon(g, LIVES_ICON, getWidth() - 2, 2, Graphics.TOP | Graphics.RIGHT);
        drawText(g, 0, getText(TEXT_LIVES) + lives, getWidth() - 4 - sprites[LIVES_ICON - 30].getWidth(), 2, Graphics.TOP | Graphics.RIGHT, 0);
        String text = message;
        if(gameOver)
            text = getText(levelWon ? TEXT_GAME_COMPLETE : TEXT_GAME_OVER);
        else if(messageTime <= 0)
            text = null;
        if(text != null)
            drawText(g, 0, text, getWidth() / 2, getHeight() / 2, Graphics.TOP | Graphics.HCENTER, 0);
        return true;
    }

    /**
     * The left soft key switches sound, the right one saves and exits.
     */
    public final void onKeyInput(int key)
    {
        if(key == -6)
        {
            Sound.toggleSound();
            setSoftKeys(soundLabel(), rightLabel, -6, -7);
        }
        else if(key == -7)
            Sound.releaseGame();
    }

    private String soundLabel()
    {
        return getText(Sound.getSoundOn() != 0 ? TEXT_SOUND_ON : TEXT_SOUND_OFF);
    }

    /**
     * withLevel tests the level's collision grid; withActors tests the other live actors, which
     * block where their squares overlap the square of half-size radius around x, y.
     */
    public final boolean isBlockedAt(int x, int y, int radius, boolean withLevel, boolean withActors, Actor except)
    {
        if(withLevel && level.hitsCollision(x, y, radius))
            return true;
        if(withActors)
            for(int i = 0; i < actors.size(); i++)
            {
                Actor other = (Actor)actors.elementAt(i);
                if(other != except && (other.flags & (1 << 23 | 1 << 16)) == 0 && Math.max(Math.abs(other.drawX - x), Math.abs(other.drawY - y)) < radius + other.kind.radius)
                    return true;
            }

        return false;
    }

    public final boolean collides(Actor actor)
    {
        return isBlockedAt(actor.drawX, actor.drawY, actor.kind.radius, true, false, actor);
    }

    public final boolean blocksMove(int x, int y, Actor actor)
    {
        return isBlockedAt(x, y, actor.kind.radius, true, true, actor);
    }

    public final boolean isOnScreen(Actor actor)
    {
        actor.getPosition(point, 5);
        return point[0] >= viewX && point[0] < viewX + getWidth() && point[1] >= viewY && point[1] < viewY + getHeight();
    }

    public static final int toScreenX(int[] pos)
    {
        return pos[0] >> 12;
    }

    /**
     * Negative z is up, so height moves the point up the screen.
     */
    public static final int toScreenY(int[] pos)
    {
        return pos[1] + pos[2] >> 12;
    }

    public static final int anchorOffsetX(int screenDx, int screenDy)
    {
        return screenDx << 12;
    }

    public static final int anchorOffsetY(int screenDx, int screenDy)
    {
        return screenDy << 12;
    }

    public final int mapX(int x)
    {
        return BaseCanvas.floorDiv(x, tileWidth);
    }

    public final int mapY(int y)
    {
        return BaseCanvas.floorDiv(y, tileHeight);
    }

    /**
     * groundY is the line the caller sorts by; the sprite is drawn unflipped at x, y.
     */
    public final void drawSprite(Graphics g, int cell, int frame, int x, int y, int groundY)
    {
        drawSprite(g, cell, frame, x, y, (short)0);
    }

    public final String getText(int id)
    {
        return texts[id];
    }

    public final void showMessage(String text)
    {
        message = text;
        messageTime = Config.timeoutMillis;
    }

    public final void triggerEvent(byte id, boolean show)
    {
        if(show)
            showMessage(eventText = getText(id));
    }

    /**
     * 0 is the player kind's speed, 1 its turn rate and 2 its attack power in 16.16.
     */
    public final int playerStat(int stat)
    {
        Level kind = player.kind;
        if(stat == 0)
            return kind.speed;
        if(stat == 1)
            return kind.turnRate;
        return kind.attackPower << 16;
    }

    public final int scaleHealth(int health)
    {
        return health * (4 + levelIndex) / 4;
    }

    public final int scaleBossHealth(int health)
    {
        return health * (2 + levelIndex) / 2;
    }

    public final void applyControlMode()
    {
        if(player == null)
            return;
        if(analogControl)
            player.flags |= 1 << 21;
        else
            player.flags &= ~(1 << 21);
    }

    public final boolean controlToggleAllowed()
    {
        return !levelOver && !gameOver;
    }

    public final boolean canRevive()
    {
        if(lives <= 0)
            return false;
        lives--;
        return true;
    }

    /**
     * A won level leads to the next one, or ends the game after the last; a lost one costs a life
     * and restarts, or ends the game when none is left. The change comes after the message, which
     * is the text of an event that won the level in this frame.
     */
    public final void finishLevel(boolean won)
    {
        if(levelOver || gameOver)
            return;
        levelWon = won;
        if(!won && !canRevive())
        {
            gameOver = true;
            return;
        }
        levelOver = true;
        overTime = Config.timeoutMillis;
        showMessage(won && eventText != null ? eventText : getText(won ? TEXT_LEVEL_WON : TEXT_LEVEL_LOST));
    }

    public final boolean isLevelOver()
    {
        return levelOver;
    }

    public final boolean isGameOver()
    {
        return gameOver;
    }

    /**
     * Keeps the level reached, so the next start continues there.
     */
    public final void saveState()
    {
        Sound.setAuxOption((byte)levelIndex);
    }
}
