/*
 * Static toolkit behind one instance. It provides a big-endian byte cursor for reading and
 * writing, numbered resource loading, a record store holding a list of byte records, three
 * persisted settings bytes and MIDI playback of tracks 101..114. The constructor must run before
 * any resource or player call, because those calls load through instance's class and register
 * instance as the player listener. Readers such as Level call setReadBufferFromResource, then
 * readByte, readShort and readInt in format order, then clearReadBuffer. Records load once from
 * record 1 of store "r" and are rewritten whole on every store, and the settings live in record 0
 * of that list.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class Sound
    implements PlayerListener
{

    public static Sound instance;
    public static MIDlet midlet;
    public static GameScreen game;
    public static Display display;
    /**
     * Nesting count for beginResourceAccess and endResourceAccess. Garbage collection runs only
     * when the outermost access begins.
     */
    private static int loadDepth;
    private static byte records[][];
    /**
     * Sound on at index 0 and the aux option at index 2. Used when record 0 is missing or has a
     * different length.
     */
    private static final byte defaultSettings[] = {
        1, 1, -1
    };
    public static byte settings[];
    /**
     * -1 when no track is playing. playerUpdate resets it when the track ends or stops.
     */
    private static int currentPlayerId = -1;
    private static int pendingPlayerId = -1;
    private static Player currentPlayer;
    /**
     * One cached player per id 101..114, indexed by id - 101. initPlayers must allocate the array
     * before any play or prefetch.
     */
    private static Player players[];
    public static byte writeBuffer[];
    public static int writeBase;
    public static int writeOffset;
    /**
     * Reads come from readBuffer[readBase + readOffset]. readLimit is consulted only by
     * isReadAtEnd.
     */
    public static byte readBuffer[];
    public static int readBase;
    public static int readOffset;
    public static int readLimit;
    /**
     * Set by loadResourceBytes to span the whole returned array.
     */
    public static int resourceStart;
    public static int resourceLength;

    public Sound(MIDlet midlet)
    {
        instance = this;
        Sound.midlet = midlet;
    }

    public static final void releaseGame()
    {
        game.terminate();
        game.saveState();
        // Lowers loadDepth by one after the game has stopped and saved its state.
        endResourceAccess();
    }

    public static final void setWriteBuffer(byte abyte0[])
    {
        writeBuffer = abyte0;
        writeBase = 0;
        writeOffset = 0;
    }

    public static final void allocateWriteBuffer(int i)
    {
        System.gc();
        setWriteBuffer(new byte[i]);
    }

    public static final void clearWriteBuffer()
    {
        writeBuffer = null;
    }

    public static final void setReadBuffer(byte abyte0[])
    {
        readBuffer = abyte0;
        readBase = 0;
        readOffset = 0;
        readLimit = 0;
        if(readBuffer != null)
            readLimit = readBuffer.length;
    }

    public static final void setReadBufferAt(byte abyte0[], int i)
    {
        readBuffer = abyte0;
        readBase = i;
        readOffset = 0;
        readLimit = 0;
        if(readBuffer != null)
            readLimit = readBuffer.length - readBase;
    }

    public static final void setReadBufferRange(byte abyte0[], int i, int j)
    {
        readBuffer = abyte0;
        readBase = i;
        readOffset = 0;
        readLimit = j;
    }

    public static final void setReadBufferFromResource(int i)
    {
        // Uses the resourceStart and resourceLength set by loadResourceBytes, so the range covers
        // the whole resource.
        setReadBufferRange(loadResourceBytes(i), resourceStart, resourceLength);
    }

    public static final void clearReadBuffer()
    {
        readBuffer = null;
    }

    /**
     * Pre-decrements the offset, writes the low byte there and returns the remaining bits, so
     * chained calls write a value's bytes from last to first.
     */
    public static final int writeByteReverse(int i)
    {
        writeBuffer[writeBase + --writeOffset] = (byte)(i & 0xff);
        return i >> 8;
    }

    /**
     * Net effect: the byte lands at the current offset and the offset moves on by one.
     */
    public static final void writeByte(byte value)
    {
        writeOffset++;
        writeByteReverse(value);
        writeOffset++;
    }

    /**
     * Steps past two bytes, writes them backwards, then steps past again. For 0x1234 at offset 0,
     * bytes 0x12 and 0x34 land at 0 and 1, and the offset ends at 2.
     */
    public static final void writeShort(short value)
    {
        writeOffset += 2;
        writeByteReverse(writeByteReverse(value));
        writeOffset += 2;
    }

    public static final void writeBytes(byte abyte0[], int i, int j)
    {
        System.arraycopy(abyte0, i, writeBuffer, writeBase + writeOffset, j);
        writeOffset += j;
    }

    public static final void writeByteArray(byte abyte0[])
    {
        writeBytes(abyte0, 0, abyte0.length);
    }

    public static final void skipRead(int i)
    {
        readOffset += i;
    }

    /**
     * Shifts the value so far left by 8 and adds the next byte as unsigned. readInt nests four
     * calls, so bytes 00 00 01 02 give 258.
     */
    public static final int readBigEndian(int i)
    {
        return (i << 8) + (readBuffer[readBase + readOffset++] & 0xff);
    }

    public static final byte readByte()
    {
        // The cast restores the sign, so 0xFF reads as -1.
        return (byte)readBigEndian(0);
    }

    public static final short readShort()
    {
        return (short)readBigEndian(readBigEndian(0));
    }

    public static final int readInt()
    {
        return readBigEndian(readBigEndian(readBigEndian(readBigEndian(0))));
    }

    public static final void readBytes(byte abyte0[], int i, int j)
    {
        System.arraycopy(readBuffer, readBase + readOffset, abyte0, i, j);
        readOffset += j;
    }

    public static final void readByteArray(byte abyte0[])
    {
        readBytes(abyte0, 0, abyte0.length);
    }

    public static final boolean isReadAtEnd()
    {
        if(readOffset >= readLimit)
            return true;
        return false;
    }
    private static byte[] readResource(String name)
    {
        return readResourceData(name, 0, -1);
    }

    /**
     * Resource files start with a 4-byte length. With length -1, that header gives the size and
     * the rest is read. Otherwise the header and offset bytes are skipped, and length bytes are
     * read. Any IOException, including a short file, returns null.
     */
    private static byte[] readResourceData(String name, int offset, int length)
    {
        try
        {
            DataInputStream datainputstream = new DataInputStream(instance.getClass().getResourceAsStream(name));
            if(length == -1)
            {
                length = datainputstream.readInt();
            } else
            {
                datainputstream.skip(4L);
                datainputstream.skip(offset);
            }
            byte data[] = new byte[length];
            datainputstream.readFully(data);
            datainputstream.close();
            return data;
        }
        catch(IOException _ex)
        {
            return null;
        }
    }

    public static final void beginResourceAccess()
    {
        if(loadDepth++ == 0)
            System.gc();
        // Loads the font from resource /font while Fonts.count is below 1. A failure is ignored,
        // and the next access tries again.
        if(Fonts.count < 1)
            try
            {
                Fonts.load(new DataInputStream(instance.getClass().getResourceAsStream("/font")));
            }
            catch(Exception _ex) { }
    }

    public static final void endResourceAccess()
    {
        loadDepth--;
    }

    /**
     * Also sets resourceStart and resourceLength to cover the returned array.
     * setReadBufferFromResource and createPlayer rely on that.
     */
    public static final byte[] loadResourceBytes(int i)
    {
        beginResourceAccess();
        byte abyte0[] = readResource("/" + i);
        resourceStart = 0;
        resourceLength = abyte0.length;
        endResourceAccess();
        return abyte0;
    }

    /**
     * Skips the 4-byte length header so the stream starts at the payload. Returns null if the skip
     * throws.
     */
    public static final InputStream openResourceStream(int i)
    {
        InputStream inputstream = instance.getClass().getResourceAsStream("/" + i);
        try
        {
            inputstream.skip(4L);
        }
        catch(IOException _ex)
        {
            inputstream = null;
        }
        return inputstream;
    }

    public static final InputStream openNamedStream(String name)
    {
        InputStream inputstream = instance.getClass().getResourceAsStream("/" + name);
        try
        {
            inputstream.skip(4L);
        }
        catch(IOException _ex)
        {
            inputstream = null;
        }
        return inputstream;
    }

    /**
     * Same read as loadResourceBytes, but resourceStart and resourceLength keep their earlier
     * values.
     */
    public static final byte[] loadResourceById(int i)
    {
        beginResourceAccess();
        byte abyte0[] = readResource("/" + i);
        endResourceAccess();
        return abyte0;
    }

    /**
     * Any failure, such as a resource that doesn't exist, gives null.
     */
    public static final Image loadImage(int i)
    {
        Image image = null;
        try
        {
            InputStream inputstream;
            Image image1 = Image.createImage(inputstream = openResourceStream(i));
            inputstream.close();
            image = image1;
        }
        catch(Exception _ex) { }
        return image;
    }

    public static final Image loadImageWithPatch(int id, int patchId)
    {
        if(patchId >= 0)
        {
            byte image[] = loadResourceById(id);
            byte patch[] = loadResourceById(patchId);
            int paletteOffset = 0;
            int paletteLength = 0;
            setReadBuffer(image);
            // Skips the 8-byte PNG signature. Each chunk then has a 4-byte length and a 4-byte
            // type before its data.
            skipRead(8);
            // walk the PNG chunks to find the PLTE chunk and replace it with the patch data
            while(!isReadAtEnd()) 
            {
                // Adds 4 for the CRC after the chunk data, so a 48-byte palette gives 52.
                int chunkLength = readInt() + 4;
                if(readInt() == 0x504c5445)
                {
                    // Position of the chunk data, right after the type.
                    paletteOffset = readBase + readOffset;
                    paletteLength = chunkLength;
                    break;
                }
                skipRead(chunkLength);
            }
            clearReadBuffer();
            // The patch must match the chunk data plus its CRC byte for byte. Otherwise, or when
            // patchId is negative, the image loads unpatched.
            if(paletteLength == patch.length)
            {
                System.arraycopy(patch, 0, image, paletteOffset, paletteLength);
                return Image.createImage(image, 0, image.length);
            }
        }
        return loadImage(id);
    }

    /**
     * Layout: a count byte, then for each record a 2-byte length and its bytes. The list loads
     * only once. Any failure, including a missing store, leaves an empty list, and later calls do
     * not retry.
     */
    public static final void loadRecords()
    {
        if(records == null)
            try
            {
                RecordStore recordstore = RecordStore.openRecordStore("r", false);
                setReadBuffer(recordstore.getRecord(1));
                recordstore.closeRecordStore();
                records = new byte[readByte()][];
                for(int i = 0; i < records.length; i++)
                {
                    records[i] = new byte[readShort()];
                    readByteArray(records[i]);
                }

                clearReadBuffer();
            }
            catch(Exception _ex)
            {
                records = new byte[0][];
            }
    }

    public static final void saveRecords()
    {
        if(records != null)
        {
            // One count byte, plus 2 length bytes per record, plus the data. Records of 3 and 5
            // bytes need 1 + 4 + 8 = 13 bytes.
            int i = 1 + 2 * records.length;
            for(int j = 0; j < records.length; j++)
                i += records[j].length;

            allocateWriteBuffer(i);
            writeByte((byte)records.length);
            for(int k = 0; k < records.length; k++)
            {
                writeShort((short)records[k].length);
                writeByteArray(records[k]);
            }

            try
            {
                RecordStore recordstore;
                // Opens the store, creating it if needed. The first addRecord gets record id 1,
                // and later saves overwrite it. Write failures are ignored.
                if((recordstore = RecordStore.openRecordStore("r", true)).getNumRecords() == 0)
                    recordstore.addRecord(writeBuffer, 0, writeBuffer.length);
                else
                    recordstore.setRecord(1, writeBuffer, 0, writeBuffer.length);
                recordstore.closeRecordStore();
            }
            catch(Exception _ex) { }
            clearWriteBuffer();
        }
    }

    public static final void storeRecord(int index, byte data[], int offset, int length)
    {
        System.gc();
        loadRecords();
        // Grows the list to index + 1 entries and fills any gap with empty arrays. Every store
        // writes the whole list back.
        if(index >= records.length)
        {
            byte grown[][] = new byte[index + 1][];
            for(int i = 0; i < index; i++)
                grown[i] = i < records.length ? records[i] : new byte[0];

            records = grown;
        }
        records[index] = new byte[length];
        System.arraycopy(data, offset, records[index], 0, length);
        saveRecords();
    }

    /**
     * An index past the end gives null.
     */
    public static final byte[] getRecord(int i)
    {
        loadRecords();
        if(i < records.length)
            return records[i];
        else
            return null;
    }
    /**
     * Cached after the first call. A missing record, or one of another length, is replaced by a
     * copy of the defaults, which is written back only when a setter stores it.
     */
    private static byte[] getStateBytes()
    {
        if(null == settings)
        {
            settings = getRecord(0);
            if(null == settings || settings.length != defaultSettings.length)
            {
                settings = new byte[defaultSettings.length];
                System.arraycopy(defaultSettings, 0, settings, 0, defaultSettings.length);
            }
        }
        return settings;
    }

    /**
     * Rewinds the current player when it ends or stops, so the next start plays from the
     * beginning. Clearing the id stops isCurrentTrack from matching.
     */
    public final void playerUpdate(Player player, String event, Object eventData)
    {
        if(player == currentPlayer && (event == END_OF_MEDIA || event == STOPPED))
        {
            try
            {
                currentPlayer.setMediaTime(0L);
            }
            catch(MediaException _ex) { }
            currentPlayerId = -1;
        }
    }

    /**
     * Holds one resource access level while the player is created. Any failure gives null.
     * getPlayer caches that null and tries again on the next call.
     */
    private static Player createPlayer(int i)
    {
        beginResourceAccess();
        Player player;
        try
        {
            player = Manager.createPlayer(new ByteArrayInputStream(loadResourceBytes(i), resourceStart, resourceLength), "audio/midi");
            player.addPlayerListener(instance);
        }
        catch(Exception _ex)
        {
            player = null;
        }
        endResourceAccess();
        return player;
    }

    private static Player getPlayer(int i)
    {
        Player player;
        if((player = players[i - 101]) == null)
        {
            player = createPlayer(i);
            players[i - 101] = player;
        }
        return player;
    }

    public static final void initPlayers()
    {
        if(null == players)
            players = new Player[14];
    }

    /**
     * Reports progress 0, 10, ... 130 as it goes. Ids 105 and 114 are not prefetched. A
     * MediaException ends the loop.
     */
    public static final void prefetchAll(GameScreen gamescreen)
    {
        System.gc();
        try
        {
            for(int i = 101; i <= 114; i++)
            {
                gamescreen.setLoadProgress((i - 101) * 10);
                if(i == 101 || i == 110 || i == 112 || i == 111 || i == 102 || i == 103 || i == 104 || i == 113 || i == 106 || i == 107 || i == 108 || i == 109)
                {
                    Player player;
                    if(null != (player = getPlayer(i)) && player.getState() != Player.PREFETCHED)
                        player.prefetch();
                }
            }

        }
        catch(MediaException _ex) { }
    }

    /**
     * Does nothing while sound is off. The current track is rewound rather than started again. Ids
     * outside 101..114 are ignored, and any throwable clears the current track.
     */
    public static final void playTrack(int i)
    {
        if(getSoundOn() != 0)
            try
            {
                if(isCurrentTrack(i))
                {
                    if(null != currentPlayer)
                        currentPlayer.setMediaTime(0L);
                } else
                if(i >= 101 && i <= 114)
                {
                    currentPlayer = getPlayer(i);
                    if(currentPlayer != null)
                    {
                        currentPlayerId = i;
                        currentPlayer.start();
                    }
                }
            }
            catch(Throwable _ex)
            {
                currentPlayer = null;
                currentPlayerId = -1;
            }
    }

    /**
     * true forces the stop even when sound is off. currentPlayerId stays set until playerUpdate
     * sees the STOPPED event.
     */
    public static final void stopPlayback(boolean flag)
    {
        if((getSoundOn() != 0 || flag) && hasCurrentTrack())
            try
            {
                currentPlayer.stop();
            }
            catch(MediaException _ex) { }
    }

    public static final void pauseCurrent(boolean flag)
    {
        // Only the first pause records the id; later calls do nothing while pendingPlayerId is not
        // -1. Resuming plays the recorded track again and clears the id.
        if(flag && -1 == pendingPlayerId)
        {
            pendingPlayerId = currentPlayerId;
            stopPlayback(true);
        } else
        if(!flag && -1 != pendingPlayerId)
        {
            int i = pendingPlayerId;
            pendingPlayerId = -1;
            playTrack(i);
        }
    }

    public static final boolean isCurrentTrack(int i)
    {
        if(currentPlayerId == i)
            return true;
        return false;
    }

    public static final boolean hasCurrentTrack()
    {
        if(currentPlayerId != -1)
            return true;
        return false;
    }

    /**
     * Turning sound off stops playback first. The new value is saved to record 0 at once.
     */
    public static final void setSoundEnabled(byte byte0)
    {
        if(byte0 == 0)
            stopPlayback(false);
        byte abyte0[];
        (abyte0 = getStateBytes())[0] = byte0;
        storeRecord(0, abyte0, 0, abyte0.length);
    }

    public static final byte getSoundOn()
    {
        return getStateBytes()[0];
    }

    public static final void toggleSound()
    {
        // Expects 0 or 1: 1 becomes 0, and 0 becomes 1.
        setSoundEnabled((byte)(1 - getSoundOn()));
    }

    public static final byte getAuxOption()
    {
        return getStateBytes()[2];
    }

    public static final void setAuxOption(byte byte0)
    {
        byte abyte0[];
        (abyte0 = getStateBytes())[2] = byte0;
        storeRecord(0, abyte0, 0, abyte0.length);
    }

    /**
     * A signed short count, then that many strings read by DataInputStream.readUTF.
     */
    public static final String[] readStringArray(DataInputStream datainputstream)
        throws IOException
    {
        String as[] = new String[datainputstream.readShort()];
        for(int i = 0; i < as.length; i++)
            as[i] = datainputstream.readUTF();

        return as;
    }

    public static final long getTimeMillis()
    {
        return System.currentTimeMillis();
    }
}
