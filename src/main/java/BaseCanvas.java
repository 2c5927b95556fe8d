/*
 * Runs a full-screen game canvas: a frame loop on its own thread, key state tracked across frames,
 * reference-counted sprite images, and a 176x208 back buffer drawn to the screen at twice its
 * size. run() calls updateGame, repaints synchronously, then calls updateAnimation, and only then
 * copies this frame's key arrays into the *Prev arrays that isKeyPressed, wasNewKey and
 * isDirection read. A cell's sprite data is loaded by acquireCell, addressed as cell*4+state,
 * drawn through computeSpriteBounds and drawSprite, and dropped by releaseCell. Static helpers
 * supply 16.16 fixed-point math, table-based trigonometry where 411776 is a full turn, and
 * rectangle operations for clipping. setup and initBuffers must run before painting or loading,
 * because they allocate every array these paths index.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Subclasses plug in through onKeyInput, updateGame, updateAnimation, canDraw and drawSoftKeys.
 * Everything else is final and shared by all screens.
 */
public class BaseCanvas extends FullCanvas implements Runnable, CommandListener {
  public boolean paused;
  public boolean stopped;
  public int screenWidth;
  public int screenHeight;
  public int viewWidth;
  public int viewHeight;
  public int barHeight;
  public int margin;
  public int bottomMargin;
  public long frameTime;
  public int frameCount;
  public int[] slots;
  public String leftLabel;
  public String rightLabel;
  public int leftKey;
  public int rightKey;
  public boolean leftPressed;
  public boolean rightPressed;
  /**
   * Set on a soft-key press and cleared only after the frame has been painted, so even a tap
   * shorter than one frame is drawn pressed once.
   */
  public boolean leftEvent;
  public boolean rightEvent;
  /**
   * Each key array holds up to four key codes, and 0 marks an empty slot. keysDown holds keys
   * still held, keysPressed also keeps a key released within the frame it was pressed, and keysNew
   * holds keys first pressed this frame. The *Prev arrays are end-of-frame snapshots that the
   * query methods read.
   */
  public int[] keysDown;
  public int[] keysDownPrev;
  public int[] keysPressed;
  public int[] keysPressedPrev;
  public int[] keysNew;
  public int[] keysNewPrev;

  public static Random random = new Random();
  /**
   * Load count per icon image, indexed by id - 30 as in acquireImage and drawIcon.
   */
  public int[] loadCounts;
  public Image[] sprites;

  /**
   * Reference count per cell and state, at index cell*4+state; 200 entries cover 50 cells with 4
   * states each.
   */
  public byte[] refCounts;
  public Image[] cellImages;
  /**
   * Number of plain frames per cell. A frame number at or above it selects composite part (frame -
   * count) instead.
   */
  public short[] frameCounts;
  /**
   * Eight shorts per plain frame: offset x, offset y, width, height, flip bits, source x, source
   * y, and the state whose image to use (-1 means the current facing).
   */
  public short[][] frameData;
  public short[] extraCounts;
  /**
   * Seven shorts per composite part: offset x, offset y, width, height, flip bits, and the first
   * and end piece numbers in pixelRuns.
   */
  public short[][] partData;
  /**
   * Three shorts per piece: x, y within the part, and the frame number drawn there.
   */
  public short[][] pixelRuns;
  /**
   * Prerendered part images per cell and state, filled by buildFrames; when present, drawSprite
   * uses them instead of drawing the pieces.
   */
  public Image[][] cellFrames;
  public short[][] frameOffsets;
  /**
   * Marks cell/state entries whose composite parts buildFrames still has to prerender.
   */
  public boolean[] dirty;
  public static final int[] watchedIds = {0};
  /**
   * State used for cells and frames that do not choose one; always kept in 0..3 by setFacing for
   * non-negative input.
   */
  public byte facing;

  /**
   * Scratch rectangle (left, top, right, bottom, flip bits). Recursive drawSprite calls overwrite
   * it, which is why drawSprite copies the values it still needs into locals first.
   */
  public static int[] bounds = new int[5];
  /**
   * Saved clip as left, top, right, bottom. Nested drawSprite calls overwrite it, so each call
   * restores its own clip from locals.
   */
  public static int[] clipBounds = new int[5];
  public static int[] intersection = new int[5];
  public static Image buffer;
  public static Graphics bufferGraphics;
  /**
   * One band of the back buffer, 176x52 = 9152 pixels; doubledPixels holds the same band at
   * 352x104 = 36608.
   */
  public static int[] bandPixels;
  public static int[] doubledPixels;

  public long deltaTime = 0L;
  public long lastFrameTime = 0L;
  /**
   * Stack of {left label, right label, left key, right key} entries; the top entry is the one
   * shown.
   */
  public Stack history = new Stack();
  public boolean inputLocked = false;
  public boolean suspended = false;
  public boolean firstPaint = true;

  /**
   * The static buffers are shared and allocated only once; paint returns without drawing until
   * this has run.
   */
  public final void initBuffers() {
    if (buffer == null) {
      buffer = Image.createImage(176, 208);
      bufferGraphics = buffer.getGraphics();
      bandPixels = new int[9152];
      doubledPixels = new int[36608];
    }
  }

  /**
   * Sizes every key and cell table that later code indexes without bounds checks; barHeight is one
   * line of font 0 plus two pixels. Always returns false.
   */
  public boolean setup(Display display) {
    viewWidth = screenWidth = getWidth();
    slots = new int[3];
    slots[0] = 2;
    slots[1] = 2;
    barHeight = lineHeight(0) + 2;
    keysDown = new int[4];
    keysDownPrev = new int[4];
    keysPressed = new int[4];
    keysPressedPrev = new int[4];
    keysNew = new int[4];
    keysNewPrev = new int[4];
    sprites = new Image[1];
    loadCounts = new int[1];
    refCounts = new byte[200];
    cellImages = new Image[200];
    frameCounts = new short[50];
    frameData = new short[50][];
    extraCounts = new short[50];
    partData = new short[50][];
    pixelRuns = new short[50][];
    cellFrames = new Image[200][];
    frameOffsets = new short[50][];
    dirty = new boolean[200];
    return false;
  }

  /**
   * Moves or copies a cell's count, image and prerendered frames from one state slot to another.
   * The per-cell tables (frameData and the like) are shared by all states and stay put.
   */
  public final void moveCell(int cell, int fromState, int toState, boolean clearSource) {
    int fromIdx = cell * 4 + fromState;
    int toIdx = cell * 4 + toState;
    refCounts[toIdx] = refCounts[fromIdx];
    if (clearSource) {
      refCounts[fromIdx] = 0;
    }
    if (null != cellImages) {
      cellImages[toIdx] = cellImages[fromIdx];
      if (clearSource) {
        cellImages[fromIdx] = null;
      }
    }
    if (null != cellFrames) {
      cellFrames[toIdx] = cellFrames[fromIdx];
      if (clearSource) {
        cellFrames[fromIdx] = null;
      }
    }
  }

  /**
   * Re-files every loaded cell from the old facing slot to the new one, so counts and images
   * follow the facing. Example: facing 1 to 6 gives 2, so cell 3 moves from index 13 to 14.
   */
  public final void setFacing(int facing) {
    byte newFacing;
    if ((newFacing = (byte) (facing % 4)) == this.facing) {
      return;
    }
    for (int cell = 0; cell < 50; cell++) {
      moveCell(cell, this.facing, newFacing, true);
    }
    this.facing = newFacing;
  }

  /**
   * Pauses only a running loop, so a hide after terminate or pause changes nothing.
   */
  public final void hideNotify() {
    if (!paused && !stopped) {
      pause();
    }
  }

  public final void showNotify() {
    if (paused) {
      resume();
    }
  }

  public final void startThread() {
    new Thread(this).start();
  }

  /**
   * run() polls this flag and notices it within one 200 ms sleep.
   */
  public void pause() {
    resetInput();
    paused = true;
    Sound.pauseCurrent(paused);
  }
  public final synchronized void resume() {
    resetInput();
    paused = false;
    notifyAll();
    Sound.pauseCurrent(paused);
  }
  /**
   * Clearing paused lets run() leave its loop on the next check. run() then calls notifyDestroyed.
   */
  public final synchronized void terminate() {
    paused = false;
    stopped = true;
    notifyAll();
  }

  public void resetTimers() {
    resetInput();
    frameTime = 0;
    frameCount = 0;
  }

  /**
   * Loads the image only on its first acquisition. Example: id 30 maps to slot 0, and with the
   * arrays from setup only that id fits.
   */
  public final void acquireImage(int id) {
    int slot = id - 30;
    if (loadCounts[slot]++ == 0) {
      sprites[slot] = Sound.loadImage(id);
    }
  }

  public final void acquireCurrent(int cell) {
    acquireCell(cell, facing);
  }

  /**
   * Counts one more user of this cell and state. Only the first acquisition opens resource
   * 31+cell, reads the four per-state patch ids, and loads the image along with any mirrored
   * copies under the mirror cell's index. The frame and part tables are read only when no other
   * state of the cell is loaded, since all states share them; otherwise the resource is closed
   * with those tables left unread.
   */
  public final void acquireCell(int cell, int state) {
    int cellBase = cell;
    int index;
    if (0 == refCounts[index = cellBase * 4 + state]++) {
      Sound.setReadBufferFromResource(31 + cellBase);
      boolean plain = true;
      int patchId = 0;
      // One patch id per state; only the one for the requested state is used
      for (int slot = 0; slot < 4; slot++) {
        int patch = Sound.readInt();
        if (slot == state && patch != -1) {
          plain = false;
          patchId = patch;
        }
      }
      // If another state already holds the cell, its tables are in place and are not read again.
      boolean onlyCell = true;
      for (int other = cellBase * 4; other < (cellBase + 1) * 4; other++) {
        if (other != index && 0 != refCounts[other]) {
          onlyCell = false;
        }
      }
      if (onlyCell) {
        short frames;
        int frameLen;
        // The resource stores each frame as source x, source y, width, height, offset x, offset y,
        // flip byte, state byte; they are rearranged into the 8-short layout drawSprite reads.
        short[] frameSpec = new short[frameLen = (frames = Sound.readShort()) * 8];
        for (int j = 0; j < frameLen; j += 8) {
          frameSpec[j + 5] = Sound.readShort();
          frameSpec[j + 6] = Sound.readShort();
          frameSpec[j + 2] = Sound.readShort();
          frameSpec[j + 3] = Sound.readShort();
          frameSpec[j + 0] = Sound.readShort();
          frameSpec[j + 1] = Sound.readShort();
          frameSpec[j + 4] = (short) Sound.readByte();
          frameSpec[j + 7] = (short) Sound.readByte();
        }
        frameCounts[cellBase] = frames;
        frameData[cellBase] = frameSpec;
        short partCount;
        short runStart = 0;
        int partLen;
        int totalPixels = 0;
        // Parts follow the frames. partOrigin keeps just each part's offset pair for frameOffsets.
        short[] partTable = new short[partLen = ((partCount = Sound.readShort()) * 7)];
        short[][] partPixels = new short[partCount][];
        short[] partOrigin = new short[partCount * 2];
        for (int p = 0; p < partLen; p += 7) {
          partTable[p + 2] = Sound.readShort();
          partTable[p + 3] = Sound.readShort();
          partTable[p + 0] = partOrigin[(p / 7) * 2 + 0] = Sound.readShort();
          partTable[p + 1] = partOrigin[(p / 7) * 2 + 1] = Sound.readShort();
          short pieceCount;
          int pieceLen = ((pieceCount = Sound.readShort()) * 3);
          partTable[p + 4] = (short) Sound.readByte();
          byte refIndex;
          if ((refIndex = Sound.readByte()) != -1) {
            // Shares the piece range of an earlier part
            int refBase = (refIndex - frames) * 7;
            partTable[p + 5] = partTable[refBase + 5];
            partTable[p + 6] = partTable[refBase + 6];
          } else {
            // Piece ranges count pieces, not shorts. Example: a first part with 3 pieces gets
            // 0..3, and a next new part with 2 pieces gets 3..5.
            partTable[p + 5] = runStart;
            runStart += pieceCount;
            totalPixels += pieceLen;
            partTable[p + 6] = runStart;
            partPixels[p / 7] = new short[pieceLen];
            for (int m = 0; m < pieceLen; m += 3) {
              partPixels[p / 7][m + 0] = Sound.readShort();
              partPixels[p / 7][m + 1] = Sound.readShort();
              partPixels[p / 7][m + 2] = (short) Sound.readByte();
            }
          }
        }
        // Pieces are concatenated in part order, so piece n sits at allPixels[n*3], matching the
        // ranges above; shared parts add nothing.
        short[] allPixels = new short[totalPixels];
        int pos = 0;
        for (int piece = 0; piece < partCount; piece++) {
          if (partPixels[piece] != null) {
            System.arraycopy(partPixels[piece], 0, allPixels, pos, partPixels[piece].length);
            pos += partPixels[piece].length;
          }
        }
        extraCounts[cellBase] = partCount;
        partData[cellBase] = partTable;
        pixelRuns[cellBase] = allPixels;
        frameOffsets[cellBase] = partOrigin;
      }
      Sound.clearReadBuffer();
      // A state with a patch id loads image variant 61+patchId; otherwise the cell's plain image
      // is used.
      if (!plain) {
        Image image;
        cellImages[index] = image = Sound.loadImageWithPatch(cell, 61 + patchId);
        int mapped;
        // Cells with a mirror cell also get a horizontally mirrored copy. Those copies are stored
        // under the mirror cell's index without counting it in refCounts.
        if ((mapped = mapCellIndex(cell, false)) != cell) {
          index = mapped * 4 + state;
          cellImages[index] = Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR);
          int altMapped;
          // Only cells 11 and 25 map to 36 and 44, and they also get a vertically flipped copy
          // under 48 or 49.
          if ((mapped == 36 || mapped == 44) && (altMapped = mapCellIndex(cell, true)) != cell) {
            index = altMapped * 4 + state;
            cellImages[index] = Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR_ROT180);
          }
        }
      }
      else {
        Image image;
        cellImages[index] = image = Sound.loadImage(cell);
        int mapped;
        if ((mapped = mapCellIndex(cell, false)) != cell) {
          index = mapped * 4 + state;
          cellImages[index] = Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR);
          int altMapped;
          if ((mapped == 36 || mapped == 44) && (altMapped = mapCellIndex(cell, true)) != cell) {
            index = altMapped * 4 + state;
            cellImages[index] = Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR_ROT180);
          }
        }
      }
      // Watched cells are marked so buildFrames prerenders their composite parts.
      for (int w = 0; w < watchedIds.length; w++) {
        if (cell == watchedIds[w]) {
          dirty[cellBase * 4 + state] = true;
        }
      }
    }
  }

  public final boolean hasCell(int cell, int state) {
    return refCounts[cell * 4 + state] > 0;
  }

  public final void releaseCurrent(int cell) {
    releaseCell(cell, facing);
  }

  /**
   * A release with a zero count is ignored. The last release of a state clears its images,
   * mirrored copies and prerendered frames; the shared tables go only once no state of the cell is
   * held.
   */
  public final void releaseCell(int cell, int state) {
    int cellBase = cell;
    int index;
    if (0 == refCounts[index = cellBase * 4 + state]) {
      return;
    }
    if (0 == --refCounts[index]) {
      boolean free = true;
      for (int other = cellBase * 4; other < (cellBase + 1) * 4; other++) {
        if (other != index && 0 != refCounts[other]) {
          free = false;
        }
      }
      if (free) {
        frameData[cellBase] = null;
        partData[cellBase] = null;
        pixelRuns[cellBase] = null;
        frameOffsets[cellBase] = null;
      }
      cellImages[index] = null;
      int mapped;
      if ((mapped = mapCellIndex(cell, false)) != cell) {
        cellImages[mapped * 4 + state] = null;
        if (mapped == 36 || mapped == 44) {
          cellImages[mapCellIndex(cell, true) * 4 + state] = null;
        }
      }
      cellFrames[index] = null;
      dirty[index] = false;
    }
  }

  /**
   * For each marked entry, draws every composite part once on black, reads the pixels back, and
   * turns black into transparency. cellFrames[idx] is assigned only after the loop, so the
   * drawSprite calls here always take the piece-by-piece path.
   */
  public final void buildFrames() {
    for (int idx = 0; idx < 200; idx++) {
      if (dirty[idx]) {
        int cell = idx / 4;
        short base = frameCounts[cell];
        short frameTotal = extraCounts[cell];
        short[] frameSpec = partData[cell];
        Image[] images = new Image[frameTotal];
        int frameIdx = 0;
        for (int specOff = 0; frameIdx < frameTotal; frameIdx++, specOff += 7) {
          // Width rounded up to a multiple of 4
          int w = (frameSpec[specOff + 2] + 3 & ~3);
          short h = frameSpec[specOff + 3];
          if (w > 0 && h > 0) {
            Image image = Image.createImage(w, h);
            images[frameIdx] = image;
            Graphics graphics;
            (graphics = image.getGraphics()).setColor(0);
            graphics.fillRect(0, 0, w, h);
            // Drawing at the part's own offset puts its top-left at 0,0. Example: offX 5 gives
            // left edge 5 - 5 = 0.
            drawSprite(graphics, cell, base + frameIdx, frameSpec[specOff + 0], frameSpec[specOff + 1], (short) 0);
            int[] pixels = new int[w * h];
            DirectUtils.getDirectGraphics(images[frameIdx].getGraphics()).getPixels(pixels, 0, w, 0, 0, w, h, DirectGraphics.TYPE_INT_8888_ARGB);
            images[frameIdx] = null;
            // Black becomes transparent, everything else opaque
            for (int px = 0; px < w * h; px++) {
              pixels[px] &= 0xffffff;
              pixels[px] |= pixels[px] == 0 ? 0 : 0xff000000;
            }
            // A fresh image filled with ARGB 0 is fully transparent, so only the converted pixels
            // show.
            images[frameIdx] = DirectUtils.createImage(w, h, 0);
            DirectUtils.getDirectGraphics(images[frameIdx].getGraphics()).drawPixels(pixels, true, 0, w, 0, 0, w, h, 0, DirectGraphics.TYPE_INT_8888_ARGB);
          }
        }
        cellFrames[idx] = images;
        dirty[idx] = false;
      }
    }
  }

  /**
   * Clears exactly four slots, the size of every key array.
   */
  public final void clearArray(int[] values) {
    for (int idx = 0; idx < 4; idx++) {
      values[idx] = 0;
    }
  }

  /**
   * Runs until terminate, at roughly 20 ms per frame. Any Throwable ends the loop, and the
   * application is destroyed either way.
   */
  public final void run() {
    try {
      while (!stopped) {
        if (paused) {
          Thread.sleep(200L);
          // Resets the timestamp so the first frame after a pause gets delta 0, not the length of
          // the pause.
          lastFrameTime = 0L;
        }
        else {
          frameTime = Sound.getTimeMillis();
          deltaTime = lastFrameTime == 0L ? 0L : frameTime - lastFrameTime;
          lastFrameTime = frameTime;
          frameCount++;
          updateGame((int) deltaTime);
          repaintNow();
          updateAnimation((int) deltaTime);
          leftEvent = false;
          rightEvent = false;
          // Snapshots are taken after update and paint, so queries during a frame see the previous
          // frame's input consistently.
          // keysNew is copied and cleared under the lock that addKey takes, so a press that comes
          // in between is not lost.
          synchronized (this) {
            System.arraycopy(keysNew, 0, keysNewPrev, 0, 4);
            clearArray(keysNew);
          }
          System.arraycopy(keysPressed, 0, keysPressedPrev, 0, 4);
          System.arraycopy(keysDown, 0, keysDownPrev, 0, 4);
          // keysPressed restarts from keysDown. A key pressed and released within the same frame
          // was not in keysDownPrev, so it stayed in keysPressed and is still seen by isKeyPressed
          // in the next frame.
          System.arraycopy(keysDown, 0, keysPressed, 0, 4);
          try {
            long sleepMs;
            // Aims for 20 ms after the frame started, clamped to 10..60 ms. Example: a 15 ms frame
            // gives 5, which becomes 10.
            Thread.sleep((sleepMs = lastFrameTime + 20L - Sound.getTimeMillis()) < 10L ? 10L : sleepMs > 60L ? 60L : sleepMs);
          }catch (Exception ex) {
          }
        }
      }
    }catch (Throwable e) {
    }
    Sound.midlet.notifyDestroyed();
  }

  /**
   * serviceRepaints blocks until paint has finished, so each frame is drawn from the state
   * updateGame just produced.
   */
  public final void repaintNow() {
    // The whole doubled area is asked for: the plain repaint() covers only getWidth() by
    // getHeight(), a quarter of what paint draws.
    repaint(0, 0, getWidth() * 2, getHeight() * 2);
    serviceRepaints();
  }

  public final void pushSoftKeys(String leftLabel, String rightLabel, int leftKey, int rightKey) {
    history.push(new Object[] {leftLabel, rightLabel, new Integer(leftKey), new Integer(rightKey)});
    setSoftKeys(leftLabel, rightLabel, leftKey, rightKey);
  }

  /**
   * Returns the removed entry, or null on an empty stack, and shows the entry now on top. An empty
   * stack clears both labels and sets key codes -1.
   */
  public final Object[] popSoftKeys() {
    Object[] popped = history.empty() ? null : (Object[]) history.pop();
    if (history.empty()) {
      setSoftKeys(null, null, -1, -1);
    }
    else {
      setSoftKeys((String) ((Object[]) history.peek())[0], (String) ((Object[]) history.peek())[1], ((Integer) ((Object[]) history.peek())[2]).intValue(), ((Integer) ((Object[]) history.peek())[3]).intValue());
    }
    return popped;
  }

  public final void setSoftKeys(String leftLabel, String rightLabel, int leftKey, int rightKey) {
    this.leftLabel = leftLabel;
    this.rightLabel = rightLabel;
    this.leftKey = leftKey;
    this.rightKey = rightKey;
  }

  public final void commandAction(Command command, Displayable displayable) {}

  public final void resetInput() {
    clearArray(keysDown);
    clearArray(keysDownPrev);
    clearArray(keysPressed);
    clearArray(keysPressedPrev);
    clearArray(keysNew);
    clearArray(keysNewPrev);
    leftPressed = rightPressed = false;
  }

  public final void keyPressed(int keyCode) {
    if (inputLocked) {
      return;
    }
    handleKeyPressed(keyCode);
  }

  /**
   * Ignores which key was released and releases every key still held.
   */
  public final void keyReleased(int keyCode) {
    if (inputLocked) {
      return;
    }
    releaseAllKeys();
  }

  public final boolean contains(int[] arr, int value) {
    boolean found = false;
    for (int slot = 0; slot < 4; slot++) {
      if (arr[slot] == value) {
        found = true;
      }
    }
    return found;
  }

  /**
   * 0 is the empty-slot marker, so it is never stored. Duplicates are refused, and when all four
   * slots are full the key is dropped and false is returned.
   */
  public final synchronized boolean addKey(int[] keys, int key) {
    if (key == 0 || contains(keys, key)) {
      return false;
    }
    for (int slot = 0; slot < 4; slot++) {
      if (keys[slot] == 0) {
        keys[slot] = key;
        return true;
      }
    }
    return false;
  }

  /**
   * Clears only the first slot that matches.
   */
  public final boolean removeKey(int[] keys, int key) {
    if (key != 0) {
      for (int slot = 0; slot < 4; slot++) {
        if (keys[slot] == key) {
          keys[slot] = 0;
          return true;
        }
      }
    }
    return false;
  }

  public final void onKeyDown(int key) {
    onKeyInput(key);
    addKey(keysNew, key);
  }

  /**
   * -6 and -7 are the codes paired with the left and right labels, and they count only while that
   * label is shown. For them onKeyDown has already called onKeyInput and added the key to keysNew,
   * so the later keysNew add is refused as a duplicate and onKeyInput is not called twice.
   */
  public final void handleKeyPressed(int key) {
    boolean handled = false;
    if (leftLabel != null && key == -6) {
      leftPressed = true;
      leftEvent = true;
      onKeyDown(-6);
      handled = true;
    }
    if (rightLabel != null && key == -7) {
      rightPressed = true;
      rightEvent = true;
      onKeyDown(-7);
      handled = true;
    }
    addKey(keysDown, key);
    addKey(keysPressed, key);
    addKey(keysNew, key);
    if (!handled) {
      onKeyInput(key);
    }
  }

  public final void handleKeyReleased(int key) {
    if (key == -6) {
      leftPressed = false;
    }
    if (key == -7) {
      rightPressed = false;
    }
    removeKey(keysDown, key);
    // keysPressed drops the key only if it was already held at the previous frame; otherwise it
    // survives this frame, as described in run.
    if (removeKey(keysDownPrev, key)) {
      removeKey(keysPressed, key);
    }
  }

  /**
   * Each slot is visited once. Removing a key zeroes its slot in place, and empty slots pass 0,
   * which removeKey ignores.
   */
  public final void releaseAllKeys() {
    for (int slot = 0; slot < 4; slot++) {
      handleKeyReleased(keysDown[slot]);
    }
  }

  /**
   * Both queries read the end-of-previous-frame snapshot, not live key state.
   */
  public final boolean isKeyPressed(int key) {
    return contains(keysPressedPrev, key);
  }

  public final boolean wasNewKey(int key) {
    return contains(keysNewPrev, key);
  }

  /**
   * Pairs each code with a digit and an arrow: 1 with '2'/-1, 2 with '4'/-3, 5 with '6'/-4, 6 with
   * '8'/-2, 8 with '5'/-5. Any other code is false.
   */
  public final boolean isDirection(int direction) {
    switch (direction) {
      case 1:
        if (!contains(keysNewPrev, '2') && (!contains(keysNewPrev, -1))) {
          return false;
        }
        return true;
      case 2:
        if (!contains(keysNewPrev, '4') && (!contains(keysNewPrev, -3))) {
          return false;
        }
        return true;
      case 5:
        if (!contains(keysNewPrev, '6') && (!contains(keysNewPrev, -4))) {
          return false;
        }
        return true;
      case 6:
        if (!contains(keysNewPrev, '8') && (!contains(keysNewPrev, -2))) {
          return false;
        }
        return true;
      case 8:
        if (!contains(keysNewPrev, '5') && (!contains(keysNewPrev, -5))) {
          return false;
        }
        return true;
    }
    return false;
  }

  public void onKeyInput(int key) {}
  public void updateGame(int delta) {}
  public void updateAnimation(int delta) {}

  /**
   * Skipped while suspended or before initBuffers. The subclass draws into the back buffer through
   * canDraw, the soft-key bar goes on top, and the buffer is then copied doubled. Any Throwable is
   * swallowed, so a failed paint leaves the previous screen.
   */
  public final void paint(Graphics graphics) {
    if (suspended) {
      return;
    }
    try {
      Graphics target = graphics;
      if (null == bufferGraphics) {
        return;
      }
      Graphics buffer = bufferGraphics;
      if (firstPaint) {
        firstPaint = false;
        viewHeight = screenHeight = getHeight();
        graphics.setColor(0);
        // On the first paint the whole doubled area, 352x416, is cleared once.
        graphics.setClip(0, 0, screenWidth * 2, screenHeight * 2);
        graphics.fillRect(0, 0, screenWidth * 2, screenHeight * 2);
      }
      buffer.setClip(0, 0, screenWidth, screenHeight);
      if (canDraw(buffer)) {
        buffer.setClip(0, 0, viewWidth, viewHeight);
        if (leftLabel != null || rightLabel != null) {
          drawSoftKeys(buffer, margin, viewHeight - barHeight - bottomMargin, screenWidth - 2 * margin, barHeight, leftLabel, rightLabel, leftPressed || leftEvent, rightPressed || rightEvent);
        }
      }
      drawDoubled(target);
      buffer.setClip(0, 0, screenWidth, screenHeight);
      graphics.setClip(0, 0, getWidth(), getHeight());
    }catch (Throwable e) {
    }
  }

  // Copies the 176x208 back buffer to the screen at twice its size, in four bands of 52 rows
  private void drawDoubled(Graphics graphics) {
    int[] rowPixels = bandPixels;
    int[] doubled = doubledPixels;
    for (int band = 0; band < 4; band++) {
      int bandY = band * 52;
      // Reads rows bandY..bandY+51 of the back buffer into the 176-wide band array.
      buffer.getRGB(rowPixels, 0, 176, 0, bandY, 176, 52);
      for (int y = 0; y < 52; y++) {
        int srcRow = y * 176;
        int dstRow = y * 352;
        for (int x = 0; x < 176; x++) {
          int pixel = rowPixels[srcRow++];
          // dstRow << 1 is row 2y of the 352-wide band. Each source pixel fills two columns of
          // that row, which is then copied to row 2y + 1 below it.
          int dstIdx = (dstRow << 1) + (x << 1);
          doubled[dstIdx++] = pixel;
          doubled[dstIdx] = pixel;
        }
        System.arraycopy(doubled, dstRow << 1, doubled, (dstRow << 1) + 352, 352);
      }
      // Band n lands at screen row 104*n, 104 rows tall.
      graphics.drawRGB(doubledPixels, 0, 352, 0, bandY << 1, 352, 104, false);
    }
  }

  /**
   * Fixed to the back-buffer size whatever the device, so every layout works in 176x208
   * coordinates.
   */
  public final int getWidth() {
    return 176;
  }

  public final int getHeight() {
    return 208;
  }

  /**
   * Splits the bar into two boxes halfW wide. Example: width 176 gives halfW 86, with the right
   * box starting at 90. Each box is filled in the pressed or normal colour, outlined in black, and
   * its label centred.
   */
  public void drawSoftKeys(Graphics graphics, int x, int y, int width, int height, String leftText, String rightText, boolean leftDown, boolean rightDown) {
    int halfW = (width - 4) / 2;
    graphics.setColor(leftDown ? 11579568 : 16777215);
    if (leftText != null) {
      graphics.fillRect(1, y + 1, halfW - 2, height - 2);
    }
    graphics.setColor(rightDown ? 11579568 : 16777215);
    if (rightText != null) {
      graphics.fillRect(width - halfW + 1, y + 1, halfW - 2, height - 2);
    }
    graphics.setColor(0);
    if (leftText != null) {
      graphics.drawRect(0, y, halfW - 1, height - 1);
    }
    if (rightText != null) {
      graphics.drawRect(width - halfW, y, halfW - 1, height - 1);
    }
    if (leftText != null) {
      drawText(graphics, 0, leftText, halfW / 2, y + 1, Graphics.TOP | Graphics.HCENTER, 0);
    }
    if (rightText != null) {
      drawText(graphics, 0, rightText, width - halfW / 2, y + 1, Graphics.TOP | Graphics.HCENTER, 0);
    }
  }

  public boolean canDraw(Graphics graphics) {
    return true;
  }

  /**
   * Bit 0x10000 is masked off the font id; ids at or above Fonts.count measure as 0.
   */
  public final int textWidth(int font, char[] chars) {
    int fontId;
    if ((fontId = font & ~0x10000) >= Fonts.count) {
      return 0;
    }
    int width = 0;
    for (char ch : chars) {
      width += Fonts.charWidth(fontId, ch);
    }
    return width;
  }

  public final int textWidth(int font, String text) {
    int fontId;
    if ((fontId = font & ~0x10000) < Fonts.count) {
      return Fonts.stringWidth(fontId, text);
    }
    return 0;
  }

  public final int lineHeight(int font) {
    int fontId;
    if ((fontId = font & ~0x10000) < Fonts.count) {
      return Fonts.height(fontId);
    }
    return 0;
  }

  /**
   * Breaks at the last space before the width is exceeded, and at each newline; the end of the
   * text counts as a newline. Example: "ab cd" with 5-pixel characters and maxWidth 12 overflows
   * on the space at position 2, giving "ab", then "cd" at the end.
   */
  public final Vector wrapText(int font, String text, int maxWidth) {
    int fontId;
    if ((fontId = font & ~0x10000) >= Fonts.count) {
      return null;
    }
    Vector lines = new Vector();
    int lineStart = 0;
    int lastSpace = 0;
    int lineWidth = 0;
    int length = text.length();
    int pos = 0;
    while (pos <= length) {
      boolean breakHere = false;
      char ch = '\n';
      if (pos < length) {
        ch = text.charAt(pos);
      }
      if (ch == ' ') {
        lastSpace = pos;
      }
      if (ch == '\n') {
        breakHere = true;
        lastSpace = pos;
      }
      else if ((lineWidth += Fonts.charWidth(fontId, ch)) > maxWidth) {
        breakHere = true;
      }
      if (breakHere) {
        // A word with no space before it on the line is broken before the character that
        // overflows, which starts the next line.
        boolean split = ch != '\n' && lastSpace == lineStart && pos > lineStart;
        lines.addElement(text.substring(lineStart, split ? pos : lastSpace));
        int next = split ? pos : lastSpace + 1;
        lineStart = next;
        pos = next;
        lastSpace = next;
        lineWidth = 0;
      }
      else {
        pos++;
      }
    }
    return lines;
  }

  public final void drawText(Graphics graphics, int font, String text, int x, int y, int anchor, int extra) {
    Fonts.drawString(graphics, font & ~0x10000, text, x, y, anchor);
  }

  public static char[] digitBuf = new char[128];
  public static final char[] digits = {
      '0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};

  /**
   * Collects digits least significant first into the shared digitBuf, then appends them in
   * reverse. Example: 407 fills '7','0','4' and appends "407".
   */
  public static final void appendInt(StringBuffer buffer, int value) {
    if (value < 0) {
      buffer.append('-');
      value = -value;
    }
    int digitCount = 0;
    do {
      digitBuf[digitCount] = digits[value % 10];
      value /= 10;
      digitCount++;
    } while (value > 0);
    while (digitCount > 0) {
      buffer.append(digitBuf[--digitCount]);
    }
  }

  public final void drawText(Graphics graphics, int font, StringBuffer buffer, int x, int y, int anchor, int extra) {
    drawText(graphics, font, buffer.toString(), x, y, anchor, extra);
  }

  public final void drawIcon(Graphics graphics, int icon, int x, int y, int anchor) {
    graphics.drawImage(sprites[icon - 30], x, y, anchor);
  }

  /**
   * rect holds left, top, right, bottom; these become width and height for setClip.
   */
  public static final void applyClip(Graphics graphics, int[] rect) {
    graphics.setClip(rect[0], rect[1], rect[2] - rect[0], rect[3] - rect[1]);
  }

  public static final void intersectClip(Graphics graphics, int[] rect) {
    graphics.clipRect(rect[0], rect[1], rect[2] - rect[0], rect[3] - rect[1]);
  }

  /**
   * Frames below the cell's frame count read a plain frame record. Higher frames read composite
   * part (frame - count): from the prerendered image if there is one, with no flip because it is
   * already baked in, else from the part table. A frame matching neither gives a zero-size
   * rectangle at the origin. out gets left, top, right, bottom and the flip bits.
   */
  public final void computeSpriteBounds(int sprite, int frame, int originX, int originY, short flip, int[] out) {
    int w = 0;
    int h = 0;
    short offX = 0;
    short offY = 0;
    int tint = 0;
    int flipBits = 0;
    int spriteIdx;
    int spriteBase = (spriteIdx = sprite) * 4;
    short frameCount = frameCounts[spriteIdx];
    int frameSel = frame;
    if (frame >= 0 && frameSel < frameCount) {
      if (frameData != null) {
        short[] frameSpec = frameData[spriteIdx];
        int off = frameSel * 8;
        w = frameSpec[off + 2];
        h = frameSpec[off + 3];
        offX = frameSpec[off + 0];
        offY = frameSpec[off + 1];
        tint = frameSpec[off + 4] ^ flip;
        flipBits = frameSpec[off + 4] ^ flip;
      }
    }
    else {
      short extra = extraCounts[spriteIdx];
      int extraIdx;
      if ((extraIdx = frame - frameCount) >= 0 && extraIdx < extra) {
        int cellIdx = spriteBase + facing;
        Image[] images;
        if ((images = cellFrames[cellIdx]) != null && images[extraIdx] != null) {
          w = images[extraIdx].getWidth();
          h = images[extraIdx].getHeight();
          offX = frameOffsets[spriteIdx][extraIdx * 2 + 0];
          offY = frameOffsets[spriteIdx][extraIdx * 2 + 1];
          tint = 0;
          flipBits = 0;
        }
        else if (partData != null) {
          short[] partSpec = partData[spriteIdx];
          int idx = extraIdx * 7;
          w = partSpec[idx + 2];
          h = partSpec[idx + 3];
          offX = partSpec[idx + 0];
          offY = partSpec[idx + 1];
          tint = partSpec[idx + 4] ^ flip;
          flipBits = flip;
        }
      }
    }
    // With the horizontal flip bit set, the offset is measured from the right edge. Example:
    // origin 100, width 20, offX 5 gives left 95 unflipped and 100 - (20 - 5 - 1) = 86 flipped.
    out[0] = (short) (originX - ((flipBits & 1) == 0 ? offX : w - offX - 1));
    out[1] = (short) (originY - ((flipBits & 2) == 0 ? offY : h - offY - 1));
    out[2] = (short) (out[0] + w);
    out[3] = (short) (out[1] + h);
    out[4] = (short) tint;
  }

  /**
   * Both size helpers fill the shared bounds array, overwriting whatever it held.
   */
  public final short spriteWidth(int sprite, int frame) {
    computeSpriteBounds(sprite, frame, 0, 0, (short) 0, bounds);
    return (short) (bounds[2] - bounds[0]);
  }

  public final short spriteHeight(int sprite, int frame) {
    computeSpriteBounds(sprite, frame, 0, 0, (short) 0, bounds);
    return (short) (bounds[3] - bounds[1]);
  }

  /**
   * Flipped frames are drawn from the mirrored copy that acquireCell made; the vertical flag picks
   * the vertical copy for cells 11 and 25. Nothing is drawn unless the frame's rectangle overlaps
   * the current clip, and the clip is narrowed to that overlap while drawing and restored
   * afterwards.
   */
  public final void drawSprite(Graphics graphics, int sprite, int frame, int x, int y, short flip) {
    computeSpriteBounds(sprite, frame, x, y, flip, bounds);
    int flipXBit = (bounds[4] & 1) != 0 ? 1 : 0;
    boolean flipY = (bounds[4] & 2) != 0;
    int origSprite = sprite;
    if (flipXBit != 0 || flipY) {
      sprite = mapCellIndex(sprite, flipY);
    }
    int clipX;
    clipBounds[0] = clipX = graphics.getClipX();
    int clipY;
    clipBounds[1] = clipY = graphics.getClipY();
    int clipR;
    clipBounds[2] = clipR = graphics.getClipX() + graphics.getClipWidth();
    int clipB;
    clipBounds[3] = clipB = graphics.getClipY() + graphics.getClipHeight();
    if (intersectRect(bounds, clipBounds, intersection)) {
      applyClip(graphics, intersection);
      int mappedIdx = sprite;
      int origIdx = origSprite;
      int mappedBase = mappedIdx * 4;
      short frameCount = frameCounts[origIdx];
      int frameSel = frame;
      if (frame >= 0 && frameSel < frameCount) {
        short cellState = frameData[origIdx][frameSel * 8 + 7];
        // The frame record picks the state; -1 falls back to the current facing.
        int cellIdx = mappedBase + (-1 == cellState ? facing : cellState);
        int boxW = bounds[2] - bounds[0];
        int boxH = bounds[3] - bounds[1];
        // The whole cell image is drawn, shifted so the frame's source rectangle lands on bounds;
        // the narrowed clip hides the rest.
        int drawX = bounds[0] - frameData[origIdx][frameSel * 8 + 5];
        int drawY = bounds[1] - frameData[origIdx][frameSel * 8 + 6];
        if (flipY) {
          // In a flipped copy the source position is mirrored. Example: image height 64, source y
          // 10, box height 16 gives 64 - 10 - 16 = 38.
          drawY = bounds[1] - (cellImages[cellIdx].getHeight() - frameData[origIdx][frameSel * 8 + 6] - boxH);
        }
        else if (flipXBit != 0) {
          drawX = bounds[0] - (cellImages[cellIdx].getWidth() - frameData[origIdx][frameSel * 8 + 5] - boxW);
        }
        graphics.drawImage(cellImages[cellIdx], drawX, drawY, Graphics.TOP | Graphics.LEFT);
      }
      else {
        short extra = extraCounts[origIdx];
        int extraIdx;
        if ((extraIdx = frame - frameCount) >= 0 && extraIdx < extra) {
          int cellIdx = mappedBase + facing;
          Image[] images;
          if ((images = cellFrames[cellIdx]) != null && images[extraIdx] != null) {
            graphics.drawImage(images[extraIdx], bounds[0], bounds[1], Graphics.TOP | Graphics.LEFT);
          }
          else {
            // Composite frame: draw each of its pieces in turn
            int bx = bounds[0];
            int by = bounds[1];
            int bx2 = bounds[2];
            int by2 = bounds[3];
            int bt = bounds[4];
            // Each piece is drawn by a recursive call with this part's flip bits, and its position
            // is mirrored inside the part box. Example: box width 30, px 4 gives 30 - 1 - 4 = 25.
            // The recursion overwrites bounds and clipBounds, hence the locals.
            for (int part = partData[origIdx][extraIdx * 7 + 5]; part < partData[origIdx][extraIdx * 7 + 6]; part++) {
              int px = pixelRuns[origIdx][part * 3 + 0];
              int py = pixelRuns[origIdx][part * 3 + 1];
              short partColor = pixelRuns[origIdx][part * 3 + 2];
              if (flipXBit != 0) {
                px = bx2 - bx - 1 - px;
              }
              if (flipY) {
                py = by2 - by - 1 - py;
              }
              drawSprite(graphics, origSprite, partColor, bx + px, by + py, (short) bt);
            }
          }
        }
      }
      // Restores the caller's clip from locals, because nested calls changed clipBounds.
      clipBounds[0] = clipX;
      clipBounds[1] = clipY;
      clipBounds[2] = clipR;
      clipBounds[3] = clipB;
      applyClip(graphics, clipBounds);
    }
  }

  public static final int nextRandom() {
    return random.nextInt();
  }

  /**
   * Clears the sign bit, then redraws whenever raw - result + bound - 1 overflows. That happens
   * when raw falls in the final incomplete block of bound values. A bound of 0 or less returns 0.
   */
  public static final int randomBelow(int bound) {
    int result = 0;
    if (bound > 0) {
      int raw;
      do {
        result = (raw = (nextRandom() & 0x7fffffff)) % bound;
      }
      while (raw - result + bound - 1 < 0);
    }
    return result;
  }

  /**
   * Rounds toward minus infinity. Example: floorDiv(-7, 2): floorMod gives 1, and (-8)/2 = -4.
   */
  public static final int floorDiv(int value, int divisor) {
    return (value - floorMod(value, divisor)) / divisor;
  }

  /**
   * Example: -7 % 2 = -1, plus 2 gives 1. With a positive divisor the result is always in
   * 0..divisor-1.
   */
  public static final int floorMod(int value, int divisor) {
    int rem;
    if ((rem = value % divisor) < 0) {
      rem += divisor;
    }
    return rem;
  }

  /**
   * Uses a long product so large deltas do not overflow. Example: lerp(0, 100, 0, 10, 5) = 50. A
   * zero span or delta returns from unchanged.
   */
  public static final int lerp(int from, int to, int t0, int t1, int t) {
    int result = from;
    int delta = to - from;
    int span = t1 - t0;
    if (delta != 0 && span != 0) {
      result += (int) (((long) delta * (t - t0)) / span);
    }
    return result;
  }

  /**
   * Example: (1, 1, 2) gives 65536 + 32768 = 98304, which is 1.5.
   */
  public static final int fixedAddRatio(int base, int numer, int denom) {
    return toFixed(base) + fixedDiv(toFixed(numer), toFixed(denom));
  }

  // 16.16 fixed point; values that do not fit become 0
  public static final int toFixed(int value) {
    long shifted;
    if ((shifted = ((long) value << 16)) > 0x7fffffffL || shifted < -0x80000000L) {
      return 0;
    }
    return (int) shifted;
  }

  /**
   * The arithmetic shift rounds down. Example: -98304 (-1.5) gives -2.
   */
  public static final int fixedToInt(int value) {
    return value >> 16;
  }

  /**
   * Values outside the int range become 0 rather than the nearest limit.
   */
  public static final int clampToInt(long value) {
    if (value > 0x7fffffffL || value < -0x80000000L) {
      return 0;
    }
    return (int) value;
  }

  /**
   * Adding 32768 before the shift rounds to nearest. Example: 98304 * 131072 >> 16 = 196608, so
   * 1.5 * 2 = 3.0.
   */
  public static final int fixedMul(int a, int b) {
    return clampToInt((long) a * b + 32768L >> 16);
  }

  /**
   * A zero divisor throws ArithmeticException from the long division.
   */
  public static final int fixedDiv(int a, int b) {
    return clampToInt(((long) a << 16) / b);
  }

  /**
   * Eight Newton steps from (x + 1) / 2. Example: 4.0 starts at 2.5, then goes to 2.05 and about
   * 2.0006 before settling at 2.0.
   */
  public static final int fixedSqrt(int value) {
    int guess = value + 65536 >> 1;
    for (int iter = 0; iter < 8; iter++) {
      guess = guess + fixedDiv(value, guess) >> 1;
    }
    return guess;
  }

  /**
   * Gives max + 2/5 of min. Example: (30, 40) gives 70 - 18 = 52, against a true 50.
   */
  public static final int approxHypot(int dx, int dy) {
    int absX = Math.abs(dx);
    int absY = Math.abs(dy);
    return absX + absY - Math.min(absX, absY) * 3 / 5;
  }

  /**
   * Outputs of solveQuadratic, valid only after it returns true.
   */
  public static int root1;
  public static int root2;

  /**
   * Coefficients are 16.16. root1 is (-b - sqrt(d)) / 2a and root2 is (-b + sqrt(d)) / 2a.
   * Example: x^2 - 3x + 2 gives 1 and 2. With a = 0 both roots are -c/b, and false means no real
   * root.
   */
  public static final boolean solveQuadratic(int qa, int qb, int qc) {
    if (qa == 0) {
      if (qb == 0) {
        return false;
      }
      root1 = root2 = -fixedDiv(qc, qb);
    }
    else {
      int disc;
      if ((disc = fixedMul(qb, qb) - 4 * fixedMul(qa, qc)) < 0) {
        return false;
      }
      int root = fixedSqrt(disc);
      int inv = fixedDiv(65536, 2 * qa);
      root1 = -fixedMul(qb + root, inv);
      root2 = -fixedMul(qb - root, inv);
    }
    return true;
  }

  public static final int[] newVector() {
    return new int[3];
  }

  public static final void addVec2(int[] out, int[] lhs, int[] rhs) {
    out[0] = lhs[0] + rhs[0];
    out[1] = lhs[1] + rhs[1];
  }

  public static final void subVec2(int[] out, int[] lhs, int[] rhs) {
    out[0] = lhs[0] - rhs[0];
    out[1] = lhs[1] - rhs[1];
  }

  // Quarter sine wave in 16.16 fixed point; angles are 16.16 radians (411776 is a full turn)
  private static final int[] sinTable = {0, 3215, 6423, 9616, 12785, 15923, 19024, 22078, 25079, 28020, 30893, 33692, 36409, 39039, 41575, 44011, 46340, 48558, 50660, 52639, 54491, 56212, 57797, 59243, 60547, 61705, 62714, 63571, 64276, 64826, 65220, 65457, 65536};
  /**
   * 32 segments per quarter turn.
   */
  private static final int tableSize = sinTable.length - 1;

  /**
   * Folds the angle into the first quarter, negating the second half turn, then interpolates in
   * the segment that holds it. Each segment is 102944*(i+1)/32 wide. Example: a quarter turn lands
   * at the end of segment 31 and gives 65536.
   */
  public static final int sinFixed(int angle) {
    int wrapped = floorMod(angle, 411776);
    int sign = 1;
    if (wrapped > 205888) {
      wrapped -= 205888;
      sign = -1;
    }
    if (wrapped > 102944) {
      wrapped = 205888 - wrapped;
    }
    int prev = 0;
    for (int idx = 0; idx < tableSize; idx++) {
      int upper = (102944 * (idx + 1)) / tableSize;
      if (wrapped >= prev && wrapped <= upper) {
        return lerp(sinTable[idx], sinTable[idx + 1], prev, upper, wrapped) * sign;
      }
      prev = upper;
    }
    return 0;
  }

  public static final int cosFixed(int angle) {
    // Cosine is sine shifted a quarter turn ahead.
    return sinFixed(angle + 102944);
  }

  /**
   * Returns the angle whose cosine follows dx and sine follows dy, in -half..half turn; (0, 1)
   * gives 102944. It searches the table for the sign change of dy*sin - dx*cos and interpolates to
   * the zero. The mirrored quarter is then chosen from the signs. (0, 0) gives Integer.MIN_VALUE.
   */
  public static final int atan2Fixed(int dx, int dy) {
    if (dx != 0 || dy != 0) {
      int sign = -1, base = 102944;
      if (dx < 0) {
        sign = 1;
        dx = -dx;
      }
      if (dy < 0) {
        sign = -sign;
        base = -base;
        dy = -dy;
      }
      int lo = fixedMul(dy, sinTable[0]) - fixedMul(dx, sinTable[tableSize]);
      for (int step = 0; step < tableSize; step++) {
        int hi = fixedMul(dy, sinTable[step + 1]) - fixedMul(dx, sinTable[tableSize - 1 - step]);
        if (lo <= 0 && hi >= 0) {
          return lerp(base + (sign * 102944 * step) / tableSize, base + (sign * 102944 * (step + 1)) / tableSize, lo, hi, 0);
        }
        lo = hi;
      }
    }
    return Integer.MIN_VALUE;
  }

  /**
   * Maps into (-half, half] of a turn. Example: 300000 gives 300000 - 411776 = -111776.
   */
  public static final int wrapAngle(int angle) {
    int wrapped;
    if ((wrapped = floorMod(angle, 411776)) > 205888) {
      wrapped -= 411776;
    }
    return wrapped;
  }

  public static final int normalizeAngle(int angle) {
    return floorMod(angle, 411776);
  }

  public static final int angleDiff(int a, int b) {
    return wrapAngle(a - b);
  }

  /**
   * Both differences are taken the short way round. Example: from 0 to 102944 contains 51472.
   */
  public static final boolean angleBetween(int angle, int from, int to) {
    if (angleDiff(angle, from) >= 0 && angleDiff(angle, to) <= 0) {
      return true;
    }
    return false;
  }

  public static final int[] digitKeys = {'1', '2', '3', '4', '6', '7', '8', '9'};
  /**
   * '2' maps to 0, '6' to a quarter turn, '8' to a half and '4' to three quarters, with diagonals
   * halfway between. Each arrow code gets the same angle as the digit isDirection pairs it with.
   */
  public static final int[] digitAngles = {360304, 0, 51472, 308832, 102944, 257360, 205888, 154416};
  public static final int[] dpadKeys = {-1, -3, -4, -2};
  public static final int[] dpadAngles = {0, 308832, 102944, 205888};
  public int angleOffset;

  /**
   * Digits are checked before arrows, and the first match in table order wins. angleOffset is
   * subtracted. Example: offset 102944 with '6' gives 0. No key gives Integer.MIN_VALUE.
   */
  public final int newKeyAngle() {
    for (int idx = 0; idx < digitKeys.length; idx++) {
      if (wasNewKey(digitKeys[idx])) {
        return normalizeAngle(digitAngles[idx] - angleOffset);
      }
    }
    for (int idx = 0; idx < dpadKeys.length; idx++) {
      if (wasNewKey(dpadKeys[idx])) {
        return normalizeAngle(dpadAngles[idx] - angleOffset);
      }
    }
    return Integer.MIN_VALUE;
  }

  public final int pressedKeyAngle() {
    for (int idx = 0; idx < digitKeys.length; idx++) {
      if (isKeyPressed(digitKeys[idx])) {
        return normalizeAngle(digitAngles[idx] - angleOffset);
      }
    }
    for (int idx = 0; idx < dpadKeys.length; idx++) {
      if (isKeyPressed(dpadKeys[idx])) {
        return normalizeAngle(dpadAngles[idx] - angleOffset);
      }
    }
    return Integer.MIN_VALUE;
  }

  public static int targetAngle;
  public static int targetDistance;
  public static int targetDx;
  public static int targetDy;

  /**
   * Sets the static results: direction from atan2Fixed and approximate length from approxHypot.
   */
  public static final void computeTarget(int dx, int dy) {
    targetAngle = atan2Fixed(dx, dy);
    targetDistance = approxHypot(dx, dy);
  }

  /**
   * The inverse of computeTarget. Example: angle 0 with distance d gives targetDx d and targetDy
   * 0.
   */
  public static final void computeTargetVector(int angle, int distance) {
    targetDx = fixedMul(distance, cosFixed(angle));
    targetDy = fixedMul(distance, sinFixed(angle));
  }

  /**
   * Per axis, a rectangle whose two edges are both 0 counts as empty and simply takes the other's
   * edges. Example: {0,0,0,0} with {5,6,10,12} becomes {5,6,10,12}.
   */
  public static final void unionRect(int[] rect, int[] other) {
    if (0 == rect[0] && 0 == rect[2]) {
      rect[0] = other[0];
      rect[2] = other[2];
    }
    else {
      rect[0] = Math.min(rect[0], other[0]);
      rect[2] = Math.max(rect[2], other[2]);
    }
    if (0 == rect[1] && 0 == rect[3]) {
      rect[1] = other[1];
      rect[3] = other[3];
    }
    else {
      rect[1] = Math.min(rect[1], other[1]);
      rect[3] = Math.max(rect[3], other[3]);
    }
  }

  /**
   * Writes the overlap to out even when it is empty, leaving out[4] alone. Returns true only for
   * positive width and height, so rectangles that merely touch do not intersect.
   */
  public static final boolean intersectRect(int[] a, int[] b, int[] out) {
    int maxX = Math.max(a[0], b[0]);
    int maxY = Math.max(a[1], b[1]);
    int minX = Math.min(a[2], b[2]);
    int minY = Math.min(a[3], b[3]);
    if (out != null) {
      out[0] = maxX;
      out[1] = maxY;
      out[2] = minX;
      out[3] = minY;
    }
    if (maxX < minX && maxY < minY) {
      return true;
    }
    return false;
  }

  // Cell that holds the mirrored image of the given cell
  private final int mapCellIndex(int cell, boolean flip) {
    // Unlisted cells return themselves, which callers use as the test for "no mirror cell".
    switch (cell) {
      case 0:
        return 31;
      case 3:
        return 32;
      case 5:
        return 33;
      case 9:
        return 34;
      case 10:
        return 35;
      case 11:
        return flip ? 48 : 36;
      case 13:
        return 37;
      case 16:
        return 38;
      case 17:
        return 39;
      case 18:
        return 40;
      case 20:
        return 42;
      case 22:
        return 41;
      case 24:
        return 43;
      case 25:
        return flip ? 49 : 44;
      case 26:
        return 45;
      case 27:
        return 46;
      case 29:
        return 47;
    }
    return cell;
  }
}
