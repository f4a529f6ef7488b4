/*
 * Runs a four-event sports game on a 128x128 full-screen canvas. The game thread in run first
 * reads the index tables from resource "i", which every string, sprite and sound loader indexes,
 * then loops: updateTimer advances a smoothed millisecond clock, processKeys drains the key events
 * queued by keyPressed and keyReleased into the menu or event handlers, the menu logic or tick
 * advances state, and requestRepaint makes paint draw the loader, the menu or the event screen.
 * All state is static and shared between the game thread, the key callbacks and paint. Events are
 * chained by nextEvent through events[eventIndex], and each has its own start, reset, update,
 * draw, key and stop methods. Options, player names, high-score tables and an unfinished full game
 * are kept in record stores.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * gameThread is built over this instance in the constructor, and paint draws only after
 * requestRepaint, so paints the system starts on its own leave the screen unchanged.
 */
public class GameCanvas extends FullCanvas implements Runnable
{
    /**
     * Key arrays hold codes already shifted by the 20 that keyPressed and keyReleased add, because
     * processKeys hands shifted codes to every handler and containsKey compares them as they are.
     */
    public static int[] menuUpKeys = {19, 70};
    public static int[] menuDownKeys = {18, 76};
    public static int[] selectKeys;
    public static int[] backKeys;
    
    /**
     * selectKeys and backKeys share 14; where both matter, handlers test select or ok first, as
     * handleInput does when it treats a key in both sets as a continue.
     */
    static
    {
    	selectKeys = new int[] {14, 10, 15, 73};
        backKeys = new int[] {14, 13};
    }
    
    /**
     * Only these keys leave the title screen in menuKeyPressed; drawTitle fakes a press of
     * keySelect[0], which is in this list, to leave on its own.
     */
    public static int[] skipKeys = {73, 14, 10, 13, 15};
    public static int[] rightKeys = {74, 16};
    public static int[] leftKeys = {72, 17};
    public static int[] upKeys = {70, 19};
    public static int[] downKeys = {76, 18};
    public static int[] okKeys = {14, 73, 15};
    public static int[] fireKeys = {14, 73, 15};
    /**
     * Pressed while the balance waits in phase 3, any of these freezes the swinging band and
     * starts the mount animation.
     */
    public static int[] balanceStartKeys = {73, 72, 74};
    /**
     * While a name is being edited these close it; they are also in fireKeys, which open a slot
     * while navigating.
     */
    public static int[] nameDoneKeys = {14, 15};
    /**
     * Start of the play-time span that saveOptions adds to optionValues[3]; moved to now each time
     * a span is booked.
     */
    public static long playTimeStart;
    // Options stored in "ropt": [1] enables vibration, [2] enables lights, [3] accumulates play time in seconds
    private static int[] optionValues = new int[4];

    /**
     * Defaults are set before reading: sound, vibration and lights on, play time 0. A missing
     * "ropt" store, or a record cut short, leaves the default in every slot not yet read, because
     * the exception ends the read silently.
     */
    public static void loadOptions()
    {
        for(int i = 0; i < optionValues.length; i++)
            optionValues[i] = 0;

        // optionValues[0] gates playSound; when activateItem toggles it, stopAllSounds runs.
        optionValues[0] = 1;
        optionValues[1] = 1;
        optionValues[2] = 1;
        // Restarting the play clock here means time spent before the options were loaded is never
        // counted.
        playTimeStart = System.currentTimeMillis();
        try
        {
            // readRecord throws when the store does not exist yet, which on a first run leads
            // straight into the empty catch.
            byte data[] = readRecord("ropt");
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            for(int j = 0; j < optionValues.length; j++)
                optionValues[j] = in.readInt();

        }
        catch(Exception exception) { }
    }

    public static void saveOptions()
    {
        // Only whole seconds are booked: a span of 125400 ms adds 125, and the remaining 400 ms
        // are not carried over because playTimeStart is moved to now on the next line.
        optionValues[3] += (int)((System.currentTimeMillis() - playTimeStart) / 1000L);
        playTimeStart = System.currentTimeMillis();
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for(int i = 0; i < optionValues.length; i++)
                out.writeInt(optionValues[i]);

            // Written as four big-endian ints, the layout loadOptions reads back in the same
            // order.
            writeRecord("ropt", bytes.toByteArray());
        }
        catch(Exception exception) { }
    }
    
    /**
     * Opens resource name from the jar root and skips offset bytes into it. Any open stream is
     * closed first. If the resource cannot be opened, dataStream is left null.
     */
    public static void openResource(String name, long offset)
    {
        try
        {
        	// The loader screen may be drawn here before the stream opens, so long loads keep
        	// animating; the offset is passed on as the step index.
        	stepLoad(4, (int)offset);
            closeResource();
            // Names are taken from the jar root, so "b0" opens "/b0".
            DataInputStream in = new DataInputStream(instance.getClass().getResourceAsStream("/".concat(String.valueOf(name))));
            // skip may move fewer bytes than asked, so it is repeated until the whole offset is
            // consumed.
            for(; offset > 0L; offset -= in.skip(offset));
            // dataStream is assigned only after skipping, so if opening or skipping fails it stays
            // null from closeResource.
            dataStream = in;
        }
        catch(Exception exception) { }
    }

    /**
     * read may return fewer bytes than asked for, so this repeats until length bytes have landed
     * at buffer[offset..]. It reads from the stream opened by openResource.
     */
    public static void readFully(int offset, int length, byte buffer[])
        throws IOException
    {
        int count;
        for(; length > 0; length -= count)
        {
            // Each pass moves offset forward by what read delivered, and the loop update shrinks
            // length by the same count.
            count = dataStream.read(buffer, offset, length);
            offset += count;
        }

    }

    /**
     * Reads length bytes at offset of resource "b" + chunk. A caller's buffer is reused when it
     * holds at least length bytes, and only its first length bytes are filled. On an IOException
     * the buffer comes back partly filled.
     */
    private static final byte[] loadChunkBytes(int chunk, int offset, int length, byte buffer[])
    {
        // A reused buffer longer than length keeps its old bytes past length.
        if(buffer == null || buffer.length < length)
            buffer = new byte[length];
        try
        {
            // Chunks are resources named "b" plus the number; loadGlyphTable and startBalance read
            // different ranges of "b0".
            openResource("b".concat(String.valueOf(chunk)), offset);
            readFully(0, length, buffer);
            closeResource();
        }
        catch(IOException ioexception) { }
        return buffer;
    }

    /**
     * Called before every open, so only one resource stream exists at a time and the shared
     * dataStream never refers to a stream already closed.
     */
    public static void closeResource()
    {
        if(dataStream != null)
        {
            try
            {
                dataStream.close();
            }
            catch(Exception exception) { }
            // Nulled even when close fails, so the next openResource starts with no stream.
            dataStream = null;
        }
    }

    /**
     * length is a byte count, so length >> 1 big-endian shorts are read: 10 gives 5 shorts, and an
     * odd last byte is ignored. The buffer is reused when it is large enough.
     */
    public static short[] loadChunkShorts(int chunk, int offset, int length, short buffer[])
    {
        // The size test counts shorts, not bytes: a 60-short buffer is enough for length 120.
        if(buffer == null || buffer.length < length >> 1)
            buffer = new short[length >> 1];
        try
        {
            openResource("b".concat(String.valueOf(chunk)), offset);
            // readShort reads two bytes, high byte first, per entry.
            for(int n = 0; n < length >> 1; n++)
                buffer[n] = dataStream.readShort();

            closeResource();
            return buffer;
        }
        catch(Exception exception) { }
        return buffer;
    }

    /**
     * Does nothing while the vibration option, optionValues[1], is off; activateItem calls it with
     * 300 ms as a sample when that option is switched on.
     */
    public static void vibrate(int duration)
    {
    	if (optionValues[1] != 0) {
            try
            {
                // Any running vibration is stopped first, so each call starts a fresh span of
                // duration milliseconds at level 50.
                DeviceControl.stopVibra();
                DeviceControl.startVibra(50, duration);
            }
            catch(Exception exception) { }
    	}
    }

    /**
     * run calls this every 3000 ms of elapsedTime and activateItem calls it when option 2 toggles,
     * so the backlight is kept at 100 or held at 0.
     */
    public static void updateLights()
    {
        boolean on = running && optionValues[2] != 0;
        try
        {
            // Light 0 is set to 100 or 0; errors from the device API are ignored.
            DeviceControl.setLights(0, on ? 100 : 0);
        }
        catch(Exception exception) { }
    }
    
    /**
     * Last elapsedTime at which run refreshed the lights; resetTimer sets it back to 0.
     */
    public static long startTime = 0L;
    // Bitmap font: [0] glyph count, [1] glyph height, then special characters, then glyph widths
    public static byte glyphData[];
    /**
     * Defaults used until loadGlyphTable replaces them with bytes 0 and 1 of the font table.
     */
    public static int glyphCount = 255;
    public static int glyphHeight = 9;
    // Horizontal offset of each glyph in the font image
    public static int[] glyphOffsets = new int[glyphCount + 1];
    
    /**
     * Distance from the anchor x back to the left edge: a 20-wide box anchored HCENTER gives 10,
     * RIGHT gives 20, and LEFT or no flag gives 0.
     */
    public static int alignedOffset(int flags, int dim)
    {
        if((flags & Graphics.HCENTER) != 0)
            return dim >> 1;
        if((flags & Graphics.RIGHT) != 0)
            return dim;
        else
            return 0;
    }

    /**
     * Vertical counterpart: VCENTER gives half the height, BOTTOM the full height, and TOP or no
     * flag gives 0.
     */
    public static int alignedOffsetV(int flags, int dim)
    {
        if((flags & Graphics.VCENTER) != 0)
            return dim >> 1;
        if((flags & Graphics.BOTTOM) != 0)
            return dim;
        else
            return 0;
    }

    /**
     * Reads the 110-byte font table from "b0" at offset 887, then precomputes each glyph's x in
     * the font strip as the sum of the widths before it, so widths 3, 4 and 5 give offsets 0, 3
     * and 7.
     */
    public static void loadGlyphTable(int fontId)
    {
        try
        {
            glyphData = loadChunkBytes(0, 887, 110, null);
            // glyphCount also sizes the special-character block, so the width block starts at
            // index 2 + glyphCount.
            glyphCount = glyphData[0];
            glyphHeight = glyphData[1];
        }
        catch(Exception exception) { }
        int x = 0;
        for(int glyph = 0; glyph < glyphCount; glyph++)
        {
            glyphOffsets[glyph] = x;
            // When a width would lie past the end of the table, x is not advanced for it, so later
            // glyphs share the last offset.
            if(2 + glyphCount + glyph < glyphData.length)
                x += glyphData[2 + glyphCount + glyph];
        }
    }

    /**
     * Maps a character to its glyph number: letters ignore case and take 0 to 25, and digits take
     * 26 to 35, so '7' is 33.
     */
    public static int glyphIndex(char c)
    {
        char lower = Character.toLowerCase(c);
        if(lower >= 'a' && lower <= 'z')
            return lower - 97;
        if(lower >= '0' && lower <= '9')
            return (lower - 48) + 26;
        // Other characters are matched against the special-character bytes from index 38 on; a
        // match at index k is glyph k - 2, so numbering continues after the digits at 36.
        for (int index = 38; index < glyphData.length - glyphCount; index++)
            if((byte)lower == glyphData[index])
                return index - 2;
        // A character not found falls back to glyph 0, the letter a.
        return 0;
    }

    // Characters below 0x10 are pixel advances
    public static int measureText(int fontId, String text)
    {
        // Characters from 0x10 to 0x1F add no width, a space adds 2, and every other glyph adds
        // its width plus 1 for the gap after it.
        int width = 0;
        for(int index = 0; index < text.length(); index++)
        {
            char c = text.charAt(index);
            if(c < '\u0010')
                width += c;
            else if(c >= ' ')
                if(c == ' ')
                    width += 2;
                else
                    width += glyphData[2 + glyphCount + glyphIndex(c)] + 1;
        }
        // The gap after the last glyph is taken off: widths 4 and 5 give 5 + 6 - 1 = 10. An empty
        // string measures -1.
        return width - 1;
    }

    public static void drawText(Graphics g, int fontId, String text, int x, int y, int align)
    {
        // x is moved only when LEFT is not set, so LEFT wins if RIGHT or HCENTER is given with it.
        if((align & Graphics.LEFT) == 0)
        {
            if((align & Graphics.RIGHT) != 0)
                x -= measureText(fontId, text);
            else if((align & Graphics.HCENTER) != 0)
                x -= measureText(fontId, text) >> 1;
        }
        // Vertical alignment uses glyphHeight rather than a measured height.
        if((align & Graphics.TOP) == 0)
        {
            if((align & Graphics.BOTTOM) != 0)
                y -= glyphHeight;
            else if((align & Graphics.VCENTER) != 0)
                y -= glyphHeight >> 1;
        }
        // The advance per character follows the same rules as measureText, so the aligned start
        // matches the measured width.
        for(int index = 0; index < text.length(); index++)
        {
            char c = text.charAt(index);
            if(c < '\u0010')
                x += c;
            else if(c >= ' ')
                if(c == ' ')
                    x += 2;
                else
                {
                    // Sprite 41 is the font strip; each glyph is cut from it at
                    // glyphOffsets[glyph].
                    int glyph = glyphIndex(c);
                    // Each glyph is cut from the font strip at its x offset, glyph width by glyph
                    // height, and drawn with a TOP|LEFT anchor.
                    drawSprite(g, 41, x, y, Graphics.TOP | Graphics.LEFT, glyphData[2 + glyphCount + glyph], glyphHeight, glyphOffsets[glyph], 0);
                    x += glyphData[2 + glyphCount + glyph] + 1;
                }
        }
    }

    // Font id 256 selects the bitmap font
    public static void drawTextWithFont(Graphics g, int fontId, String s, int x, int y, int align)
    {
        // Font id 256 never reaches setFontFor, whose lookup has no entry for it.
        if(fontId == 256)
        {
            drawText(g, fontId, s, x, y, align);
        }
        else
        {
            setFontFor(g, fontId);
            g.drawString(s, x, y, align);
        }
    }

    public static int textWidth(int fontId, String s)
    {
        // Same split as drawTextWithFont, so widths always come from the font that will draw the
        // text.
        if(fontId == 256)
            return measureText(256, s);
        return getFontById(fontId).stringWidth(s);
    }

    /**
     * Every store used here holds a single record, always read as record 1.
     */
    public static byte[] readRecord(String name)
        throws Exception
    {
        // Opening without create makes a missing store throw, which callers such as loadOptions,
        // loadScores and loadPlayerNames catch to fall back to defaults.
        RecordStore store = RecordStore.openRecordStore(name, false);
        byte data[];
        data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    public static void writeRecord(String name, byte data[])
        throws Exception
    {
        // The store is created on first write.
        RecordStore store = RecordStore.openRecordStore(name, true);
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        copy.write(data, 0, data.length);
        data = copy.toByteArray();
        // A store that already has its record gets it overwritten; a fresh store with none gets it
        // added, and record ids start at 1, so both paths keep the data at record 1.
        if(store.getNumRecords() == 1)
            store.setRecord(1, data, 0, data.length);
        else
            store.addRecord(data, 0, data.length);
        store.closeRecordStore();
    }

    /**
     * Used to drop the continue game; a missing store raises an exception that is ignored.
     */
    public static void deleteRecord(String name)
    {
        try
        {
            RecordStore.deleteRecordStore(name);
        }
        catch(Exception exception) { }
    }

    /**
     * Fonts 0 and 16 are built from the same face, style and size, as are 1 and 2; getFontById and
     * getFontHeight map the ids to these four fields.
     */
    private static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private static Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private static Font fontSmallAlt = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * lastFontId, lastFontSeq and lastGraphics remember the last setFont call so setFontFor can
     * skip repeats.
     */
    private static int lastFontId = -1;
    private static int lastFontSeq = -1;
    private static Graphics lastGraphics = null;
    /**
     * Per palette, the 16-bit pixel value for each colour byte of a sprite; filled by loadPalette
     * and read by readSprite.
     */
    public static short paletteData[][];

    /**
     * Ids other than 0, 1, 2 and 16 return null; the bitmap font 256 is handled by the callers
     * before reaching this lookup.
     */
    private static final Font getFontById(int fontId)
    {
        switch(fontId)
        {
        case 0:
            return smallFont;

        case 1:
            return boldFont;

        case 2:
            return largeFont;

        case 16:
            return fontSmallAlt;

        default:
            return null;
        }
    }

    /**
     * The cache is keyed by frameCount as well as the font, so after every updateTimer the font is
     * set once more even on the same Graphics.
     */
    private static final void setFontFor(Graphics g, int fontId)
    {
        if (lastGraphics == g && lastFontSeq == frameCount && lastFontId == fontId) return;
        lastGraphics = g;
        lastFontSeq = frameCount;
        lastFontId = fontId;
        g.setFont(getFontById(fontId));
    }

    /**
     * Id 256 reports the bitmap glyph height, which the layout code uses as its row unit
     * throughout. Unknown ids give -1.
     */
    public static int getFontHeight(int fontId)
    {
        switch(fontId)
        {
        case 0:
            return smallFont.getHeight();

        case 1:
            return boldFont.getHeight();

        case 2:
            return largeFont.getHeight();

        case 16:
            return fontSmallAlt.getHeight();

        case 256:
            return glyphHeight;

        default:
            return -1;
        }
    }
	
	/**
	 * Sprite slots, each a pixel array with width, height and a transparency flag appended by
	 * readSprite; loadSprites fills a group's range of slots and unloadSprites empties it.
	 */
	public static short[][] spriteFrames = new short[99][];

    /**
     * One shared input stream: openResource replaces it, and readers such as readFully, loadSound,
     * loadStrings and loadIndex consume it in sequence.
     */
    public static DataInputStream dataStream;
    /**
     * Read only by updateLights, together with the lights option.
     */
    public static boolean running = true;
    /**
     * Set by requestRepaint and cleared by paint, so each request draws exactly one frame.
     */
    private static boolean paintRequested = false;
    private static int offsetX = 0;
    private static int offsetY = 0;
    private static int screenWidth = 128;
    private static int screenHeight = 128;
    /**
     * Incremented on every updateTimer, including the calls made from stepLoad during loading;
     * setFontFor keys its cache on it.
     */
    public static int frameCount;
    public static int gameState;
    public static int nextState;
    public static int stateTimer;
    public static boolean stateChanged;
    public static int menuIndex;
    public static boolean menuActive;
    private static int keyCode;
    private static int keyRepeat;
    private static int lastKey;
    private static int keyHoldTime;
    private static int pressedKeys;
    private static int[] clipRect = new int[4];
    public static int[] menuItems;
    public static String[] texts;
    public static int textIndex = -1;
    public static byte[][] mapData = new byte[1][];
    public static short[][] shortTables = new short[7][];
    public static int[][] intTables = new int[3][];
    private static boolean[] soundLoaded;
    private static Sound[] sounds;
    private static int currentSound;
    private static boolean soundPlaying = false;
    public static String[] strings = new String[74];
    private static int[] soundQueue = new int[20];
    /**
     * Press (true) or release (false) flag for each queued entry, in parallel with keyQueue; only
     * the first 20 slots are reached because the key callbacks clear the queue at 19.
     */
    public static boolean[] queuedPresses = new boolean[80];
    public static boolean[] achievements = new boolean[20];
    public static int frameDelay = 0;
    public static boolean repaintNeeded;
    public static DirectGraphics directGraphics;
    public static Graphics graphics;
    private static boolean keyLocked = false;
    private static boolean keyPressed;
    private static boolean keyReleased;
    private static boolean softKeyPressed;
    private static boolean visible;
    public static boolean soundsReady;
    public static boolean gameOver;
    public static Thread thread;
    public static GameCanvas instance;
    public static Random random;
    public static int[] keyMap;
    public static int[] keyStates;
    public static int[] itemRecords;
    public static int[] menuRecords;
    private static boolean saveLoaded;
    private static boolean saveDirty;
    private static boolean loading;
    private static boolean musicOn;
    private static boolean effectsOn;
    public static int score;
    public static String playerName;
    public static int[] itemTable;
    public static int[][] menuLevels;
    public static int[] menuStack;
    public static int[] savedRows;
    public static int lives;
    public static int level;
    public static int timeLeft;
    public static int bonus;
    public static int combo;
    public static int lastDigitTime;
    public static String message;
    public static int[] visibleItems;
    public static int playerX;
    public static int playerY;
    public static int playerSpeedX;
    public static int playerSpeedY;
    public static int playerDir;
    public static int playerFrame;
    public static int playerState;
    public static int playerTimer;
    public static int energy;
    public static int[] lineAnchors;
    public static String[] lineTexts;
    public static String[] rightTexts;
    private static int objectCount;
    public static final byte[][] ballOffsets;
    public static final byte[] ballFrames;
    public static final byte[] bounceOffsets;
    public static final byte[] animSteps;
    public static final int[] jumpTable;
    public static final int[] slideTable;
    public static final int[] blinkFrames;
    public static int activeEntities;
    public static int cameraX;
    public static byte cameraDir;
    public static byte cameraMode;
    public static int cameraY;
    public static byte direction;
    public static byte[] tileMap;
    public static byte selectedTile;
    public static int mapWidth;
    public static int mapHeight;
    public static byte moveX;
    public static byte moveY;
    public static byte animStep;
    public static int distance;
    public static int animPos;
    public static int velocityX;
    public static int fixedY;
    public static int velocityY;
    public static int animSpeed;
    public static int acceleration;
    public static boolean onGround;
    public static String statusText;
    public static int animTimer;
    public static int animDelay;
    public static boolean animLoop;
    public static int effectTimer;
    public static int effectX;
    public static int effectY;
    public static byte effectType;
    public static int shakeTimer;
    public static byte shakeAmount;
    public static int fadeLevel;
    public static int fadeStep;
    public static int fadeColor;
    public static int bgColor;
    public static int fgColor;
    public static int textColor;
    public static byte textMode;
    public static String title;
    public static int[] gameItemRecords;
    public static int[] newGameMenu;
    public static int[] playerSetupMenu;
    public static int[] eventSelectMenu;
    public static int[] highScoresMenu;
    public static int[] helpMenu;
    public static int[] rulesPage;
    public static int[] raceHelpPage;
    public static int[] jumpHelpPage;
    public static int[] balanceHelpPage;
    public static int[] descentHelpPage;
    public static int menuScroll;
    public static final int[] loaderColors;
    public static int gradientIndex;
    public static boolean editing;
    public static boolean editorShown;
    public static byte[] recordData;
    public static String recordName;
    public static int leftSoftKey;
    public static int rightSoftKey;
    public static String[] inputLines;
    public static int inputTimer;
    public static int charIndex;
    public static byte inputMode;
    // Characters cycled through by each number key during text entry
    public static final char[][] charMap;
    public static int inputLength;
    public static int maxInputLength;
    public static int inputX;
    public static int inputY;
    public static int inputWidth;
    public static int inputHeight;
    public static int caretTimer;
    public static byte caretState;
    public static boolean caretVisible;
    public static int listOffset;
    public static int listSize;
    public static byte listMode;
    public static byte listStyle;
    public static int listSelection;
    public static byte popupType;
    public static int popupTimer;
    public static byte popupResult;
    public static int[] popupItems;
    public static int popupX;
    public static int popupY;
    public static boolean popupShown;
    public static boolean dialogShown;
    public static boolean helpShown;
    public static boolean tutorialShown;
    public static boolean hintShown;
    public static int hintTimer;
    public static boolean levelCompleted;
    public static int levelTime;
    public static int bestTime;
    public static int totalTime;
    public static boolean newRecord;
    public static int stars;
    public static boolean unlocked;
    public static int unlockedLevels;
    public static int currentWorld;
    public static int worldCount;
    public static int progress;
    public static int progressMax;
    public static int loadStep;
    public static int loadTotal;
    public static int loadTimer;
    public static boolean loadDone;
    public static boolean loadFailed;
    public static int splashTimer;
    public static boolean splashShown;
    public static byte[] tileFlags;
    public static short[] tileIndices;
    public static final int[] markerSpacing;
    public static int tileCount;
    public static int tileWidth;
    public static byte tileLayer;
    public static short[] layerData;
    public static int scrollSpeed;
    public static int scrollPos;
    public static int scrollTarget;
    public static boolean scrolling;
    public static int enemyCount;
    public static int enemyTimer;
    public static byte enemyType;
    public static int enemyX;
    public static int enemyY;
    public static int enemySpeed;
    public static int pickupCount;
    public static int pickupTimer;
    public static int pickupX;
    public static int pickupY;
    public static int pickupValue;
    public static int pickupFrame;
    public static byte pickupType;
    public static short[] pathData;
    public static int[] pathPoints;
    public static boolean[] visited;
    public static int pathIndex;
    public static int pathLength;
    public static byte pathDir;
    public static int outOfBandTime;
    public static int targetY;
    public static int targetDist;
    public static int targetAngle;
    public static int targetTimer;
    public static boolean targetReached;
    public static boolean targetLocked;

    /**
     * Static tables for the menu system: itemRecords feeds loadItemTable in groups of four ints
     * (item id, packed value, state, label index), and menuRecords feeds parseMenuData.
     * releaseMenuData nulls both after use.
     */
    static
    {
        // The first record, table[0..3] = 0, 3, 2, 40, makes item 0 a type-3 mode item (packed 3 =
        // 0 << 16 | 3) in state 2, which loadMenuLevel hides until loadContinueGame sets its state
        // to 0, with label 40.
        int[] table = new int[68];
        table[1] = 3;
        table[2] = 2;
        table[3] = 40;
        table[4] = 1;
        table[5] = 3;
        table[7] = 3;
        table[8] = 2;
        // 65537 packs target 1 with type 1 (1 << 16 | 1), so item 2 opens menu 1.
        table[9] = 65537;
        table[11] = 34;
        table[12] = 3;
        table[13] = 327681;
        table[15] = 10;
        table[16] = 4;
        table[17] = 65538;
        table[19] = 35;
        table[20] = 5;
        table[21] = 196609;
        table[23] = 5;
        table[24] = 6;
        table[25] = 262145;
        table[27] = 19;
        table[28] = 7;
        table[29] = 4;
        table[31] = 41;
        table[32] = 8;
        table[33] = 65538;
        table[35] = 71;
        table[36] = 9;
        table[37] = 65540;
        table[39] = 42;
        table[40] = 10;
        table[41] = 131076;
        table[43] = 43;
        table[44] = 11;
        table[45] = 2;
        table[47] = 37;
        table[48] = 12;
        table[49] = 65539;
        table[51] = 38;
        table[52] = 13;
        table[53] = 2;
        table[55] = 28;
        table[56] = 16;
        table[57] = 65538;
        table[59] = 8;
        table[60] = 14;
        table[61] = 2;
        table[63] = -1;
        table[64] = 15;
        table[65] = 2;
        table[67] = -1;
        itemRecords = table;
        // menuRecords traced through parseMenuEntry: items[0..10] give menu 0 (type 0, title label
        // 7, six children 0, 1, 3, 2, 6, 5 and two pad slots), then menu 1 (title 34, children 7,
        // 9, 10, 4), menu 2 (title 39, children 11, 2, 12), and menus 3, 4 and 5 of type 1, each
        // holding one packed text reference.
        int[] items = new int[40];
        items[2] = 7;
        items[3] = 6;
        items[4] = 2;
        items[6] = 1;
        items[7] = 3;
        items[8] = 2;
        items[9] = 6;
        items[10] = 5;
        items[11] = 1;
        items[13] = 34;
        items[14] = 4;
        items[15] = 2;
        items[16] = 7;
        items[17] = 9;
        items[18] = 10;
        items[19] = 4;
        items[20] = 2;
        items[22] = 39;
        items[23] = 3;
        items[24] = 2;
        items[25] = 11;
        items[26] = 2;
        items[27] = 12;
        items[28] = 3;
        items[29] = 1;
        items[30] = 5;
        items[31] = 1;
        items[32] = 4;
        items[33] = 1;
        items[34] = 19;
        items[35] = 65537;
        items[36] = 5;
        items[37] = 1;
        items[38] = 10;
        items[39] = 2;
        // Menu 3 shows labels[0] (packed 1), menu 4 shows labels[1] (packed 65537), and menu 5
        // shows high-score table 0 (packed 2, type 2).
        menuRecords = items;
        musicOn = false;
        effectsOn = false;
        // itemTable holds 30 items of three ints each; menuLevels holds one int array per menu id,
        // up to 27.
        itemTable = new int[90];
        menuLevels = new int[27][];
        menuStack = new int[5];
        // menuStack and savedRows have five entries, so menus nest at most five deep.
        savedRows = new int[5];
        // Row-to-item map that loadMenuLevel builds for the current mode-0 menu; it has room for
        // eight rows.
        visibleItems = new int[8];
        // Line tables filled by wrapText, which clears all 100 slots on each call.
        lineAnchors = new int[100];
        lineTexts = new String[100];
        rightTexts = new String[100];
        // Per-frame x and y offsets of the runner sprite in drawRace, chosen through ballFrames.
        ballOffsets = new byte[][]{{4, -25}, {4, -25}, {5, -24}};
        // Walk cycle of frame numbers 0, 1, 2, 1, indexed by carFrame in drawRace.
        byte[] walk = new byte[4];
        walk[1] = 1;
        walk[2] = 2;
        walk[3] = 1;
        ballFrames = walk;
        byte[] bounce = new byte[9];
        bounce[1] = -2;
        bounce[3] = -5;
        bounce[5] = -2;
        bounceOffsets = bounce;
        // Sprite offsets 2, 1, 0, 1, 2 for the landing burst of jump phase 8; its length of 5 also
        // ends that phase.
        byte[] pulse = new byte[5];
        pulse[0] = 2;
        pulse[1] = 1;
        pulse[3] = 1;
        pulse[4] = 2;
        animSteps = pulse;
        // Rows of five ints (sprite, x offset, y offset, anchor, duration in ms) for descent phase
        // 3; anchor 20 is TOP | LEFT. updateDescent steps five entries at a time and drawDescent
        // draws the current row.
        jumpTable = new int[]{97, -11, -6, 20, 100, 94, 3, -4, 24, 200, 97, -11, -6, 20, 100};
        // Same layout for descent phase 5; only the middle row differs from jumpTable.
        slideTable = new int[]{97, -11, -6, 20, 100, 96, -1, -3, 20, 200, 97, -11, -6, 20, 100};
        blinkFrames = new int[]{97, 98, 97, 98, 97};
        activeEntities = 1;
        selectedTile = -1;
        moveX = 0;
        moveY = 0;
        animStep = 1;
        distance = 0;
        // animPos and fixedY start at 8388608, which is 128 << 16.
        animPos = 8388608;
        fixedY = 8388608;
        // Start speed of the title slide, 7 pixels per frame in 16.16 fixed point (458752 = 7 <<
        // 16).
        animSpeed = 458752;
        // Item records added by initGameData, four ints each: item 17 is type 1 with target 6
        // (393217 = 6 << 16 | 1), so it opens menu 6.
        int[] screens = new int[52];
        screens[0] = 17;
        screens[1] = 393217;
        screens[3] = 9;
        screens[4] = 18;
        screens[5] = 3;
        screens[7] = 11;
        screens[8] = 19;
        screens[9] = 3;
        screens[11] = 12;
        screens[12] = 20;
        screens[13] = 3;
        screens[15] = 13;
        screens[16] = 21;
        screens[17] = 1;
        screens[19] = -1;
        screens[20] = 22;
        screens[21] = 1;
        screens[23] = -1;
        screens[24] = 23;
        screens[25] = 589825;
        screens[27] = 10;
        screens[28] = 24;
        screens[29] = 655361;
        screens[31] = 19;
        screens[32] = 25;
        screens[33] = 720897;
        screens[35] = 20;
        screens[36] = 26;
        screens[37] = 786433;
        screens[39] = 52;
        screens[40] = 27;
        screens[41] = 851969;
        screens[43] = 53;
        screens[44] = 28;
        screens[45] = 917505;
        screens[47] = 54;
        screens[48] = 29;
        screens[49] = 983041;
        screens[51] = 55;
        gameItemRecords = screens;
        // Menu 6: type 0, title label 7, three children 18, 19 and 20, which startMode handles.
        int[] mainItems = new int[8];
        mainItems[0] = 6;
        mainItems[2] = 7;
        mainItems[3] = 3;
        mainItems[5] = 18;
        mainItems[6] = 19;
        mainItems[7] = 20;
        newGameMenu = mainItems;
        // Menus 7, 8 and 9 are type 2, so loadMenuLevel passes their ids to openState, and
        // paintMenu and menuKeyPressed pass them to drawState and handleKey.
        int[] optionItems = new int[5];
        optionItems[0] = 7;
        optionItems[1] = 2;
        optionItems[2] = 14;
        playerSetupMenu = optionItems;
        int[] soundItems = new int[5];
        soundItems[0] = 8;
        soundItems[1] = 2;
        soundItems[2] = 14;
        eventSelectMenu = soundItems;
        int[] helpItems = new int[5];
        helpItems[0] = 9;
        helpItems[1] = 2;
        helpItems[2] = 10;
        highScoresMenu = helpItems;
        // Menu 10: type 0, title label 19, five children 25 to 29.
        int[] pauseItems = new int[10];
        pauseItems[0] = 10;
        pauseItems[2] = 19;
        pauseItems[3] = 5;
        pauseItems[5] = 25;
        pauseItems[6] = 26;
        pauseItems[7] = 27;
        pauseItems[8] = 28;
        pauseItems[9] = 29;
        helpMenu = pauseItems;
        // Menus 11 to 15 are text pages: 65537 shows labels[1], and 3014657 (46 << 16 | 1) shows
        // labels[46], with 47 to 49 for the next three; handleInput wraps the same labels 46 to 49
        // as practice instructions.
        rulesPage = new int[]{11, 1, 20, 65537};
        raceHelpPage = new int[]{12, 1, 52, 3014657};
        jumpHelpPage = new int[]{13, 1, 53, 3080193};
        balanceHelpPage = new int[]{14, 1, 54, 3145729};
        descentHelpPage = new int[]{15, 1, 55, 3211265};
        menuScroll = 0;
        // Five dot colours for drawSpinningDots, from the leading dot backwards.
        loaderColors = new int[]{4608172, 7303055, 9408351, 12558143, 14663455};
        gradientIndex = 0;
        recordData = null;
        recordName = null;
        // -1 means no soft-key label, and drawSoftKeys leaves that side empty.
        leftSoftKey = -1;
        rightSoftKey = -1;
        charMap = new char[][]{{' ', '0'}, {'.', ',', '?', '!', '\'', '1', '-', '/', ':', '_', '+', '&', '*', '<', '>'},
                {'a', 'b', 'c', '2', '\u0084'}, {'d', 'e', 'f', '3'}, {'g', 'h', 'i', '4'}, {'j', 'k', 'l', '5'},
                {'m', 'n', 'o', '6', '\u0094'}, {'p', 'q', 'r', 's', '7'}, {'t', 'u', 'v', '8'},
                {'w', 'x', 'y', 'z', '9'}};
        // Gaps in pixels between the three pairs of side markers that drawBalance places outward
        // from the road.
        markerSpacing = new int[]{6, 5, 4};
    }

    private static boolean paletteLoaded = false;

    private static int clipX = 0;
    private static int clipY = 0;
    /**
     * clipWidth and clipHeight hold the clip width and height stored by setClipRect, so applyClip
     * can restore the same rectangle.
     */
    private static int clipWidth = 128;
    private static int clipHeight = 128;
    /**
     * Smoothed clock in ms since resetTimer, advanced by updateTimer; it drives blinking, the
     * title animation and the loader dots.
     */
    public static int frameCounter = 0;
    /**
     * Game clock, advanced by speedFactor only while a game is active and no exit is requested, so
     * time in the pause menu does not count toward event timers.
     */
    public static int currentTime = 0;
    /**
     * Milliseconds the smoothed clock moved in the last frame; movement code multiplies by it so
     * speed does not depend on frame rate.
     */
    public static int speedFactor = 0;
    /**
     * Toggled every 600 ms of frameCounter; handlers set it true on input so highlights show at
     * once.
     */
    public static boolean blinkOn = false;
    public static int blinkTime = 0;
    public static boolean exitRequested = false;
    /**
     * Raw ms since timeBase, used by updateTimer with prevElapsed, the smoothed value of the frame
     * before.
     */
    private static int elapsedTime = 0;
    private static int prevElapsed = 0;
    private static int sampleCount = 0;
    private static int averageDelta = 0;
    private static int timeBase = 0;
    /**
     * The last four raw elapsed samples, newest at index 3.
     */
    private static int[] timeSamples = new int[4];
    /**
     * Score table for loadedTable: 10 rows of 5 ints (score, rank, ratio, seconds timestamp,
     * entryId). scoreTexts holds 2 strings per row (name, note).
     */
    public static int[] scoreValues = null;
    public static String[] scoreTexts = null;
    /**
     * Table whose rows are in scoreValues; -1 until the first loadScores or resetScores.
     */
    public static int loadedTable = -1;

    /**
     * Index tables read by loadIndex: indexBytes[0] is the kind of each sound; indexShorts 0 to 6
     * are string group starts, sprite counts per group, first sprite slots per group, draw
     * transforms, sound counts per group, first sound per group and the Sound slot of each sound;
     * indexInts 0 to 2 are string offsets in "l", sound offsets in "s" and sound sizes.
     */
    public static byte[][] indexBytes = new byte[1][];
    public static short[][] indexShorts = new short[7][];
    public static int[][] indexInts = new int[3][];

    /**
     * Per sound group, whether loadSound has read it; created by initSounds.
     */
    private static boolean[] soundGroupLoaded = null;

    /**
     * Index of the sound last started by playSound, -1 when none; stopSound acts only on it.
     */
    private static int activeSound = 0;

    /**
     * String table filled group by group by loadStrings; a null first entry marks a group as not
     * loaded.
     */
    public static String[] labels = new String[74];

    /**
     * Shifted key codes waiting for processKeys, written by the key callbacks.
     */
    private static int[] keyQueue = new int[20];

    /**
     * Held state per shifted key code, 0 to 79, set by processKeys and read by anyKeyHeld.
     */
    public static boolean[] keysDown = new boolean[80];

    public static int queuedKeyCount = 0;

    /**
     * Set by every key callback; run keeps yielding after a paint request while keys keep
     * arriving.
     */
    public static boolean keyArrived = false;

    /**
     * False between requestRepaint and the end of paint; run and drawLoader wait on it.
     */
    private static boolean frameDone;

    /**
     * Stays true while a game is paused in the menu, so rebuildMenu shows the pause menu and
     * resuming skips preparePlay.
     */
    private static boolean gameInProgress = false;

    /**
     * True only while the game screen is painted and takes keys; the menu uses the rest of the
     * time.
     */
    private static boolean gameActive = false;

    /**
     * While set, paint draws only the spinning dots.
     */
    private static boolean loaderShown;

    /**
     * Asks run to paint at the end of this pass.
     */
    public static boolean redrawRequested = false;

    /**
     * Asks the next tick or draw to repaint whole areas rather than only moving parts.
     */
    public static boolean dirty = false;

    /**
     * The game loop runs while this is non-null; stopGameThread nulls it.
     */
    public static Thread gameThread = null;

    /**
     * Set by menu commands and modes that start or resume play; updateMenuScroll returns false for
     * it and run switches to the game.
     */
    private static boolean playRequested = false;

    /**
     * Item whose action waits behind the confirmation, replayed by command 14.
     */
    public static int activeItemIndex;

    /**
     * Confirmation text built by checkItemAction and drawn by paintMenu.
     */
    public static String pendingText;

    /**
     * Text of the current mode-1 menu page, wrapped by loadMenuLevel; wrapWidth keeps the wrap
     * width for drawTextList.
     */
    public static String helpText = null;
    private static int wrapWidth = 0;

    public static int pendingAction;
    public static int menuOffset;
    public static int menuState;
    public static int[] menuItemIds;
    public static int[] menuItemValues;
    public static int scoreDisplay;
    public static int livesLeft;
    public static int stageTimer;
    public static int cursorX;
    public static int cursorY;
    public static int cursorState;
    public static int bonusCounter;
    public static int stageNumber;

    /**
     * Palette resource "p": a count byte, then per palette a colour-count byte and count - 1
     * shorts, because entry 0 is the transparent index and is not stored.
     */
    public static void loadPalette() {
        // The palette is read once. paletteLoaded is set only after a full read, so a failed read
        // is retried on the next call.
        if (paletteLoaded) {
            return;
        }
        try {
            openResource("p", 0L);
            // Bytes are read signed, so 256 is added to turn values such as -56 back into 200.
            int paletteCount = dataStream.readByte();
            if(paletteCount < 0)
                paletteCount += 256;

            paletteData = new short[paletteCount][];
            for (int palette = 0; palette < paletteCount; palette++) {
                int colorCount = dataStream.readByte();
                if (colorCount < 0) {
                    colorCount += 256;
                }
                paletteData[palette] = new short[colorCount];

                // Starting at 1 leaves entry 0 at 0; readSprite never looks it up for a visible
                // pixel.
                for (int color = 1; color < colorCount; color++) {
                    paletteData[palette][color] = dataStream.readShort();
                }
            }
            paletteLoaded = true;
            closeResource();
        } catch (Exception e) {
        }
    }

    public static void loadSprites(int group) {
        // The palette must be present before readSprite converts colour indices.
        loadPalette();

        // indexShorts[1] gives the sprite count of a group and indexShorts[2] its first slot in
        // spriteFrames. If the first slot is filled, the whole group counts as loaded.
        short count = indexShorts[1][group];
        int index = indexShorts[2][group];
        if (spriteFrames[index] != null) {
            return;
        }
        try {
            // The sprites of a group lie one after another in resource "g" plus the group number.
            openResource("g" + group, 0L);

            for (int n = 0; n < count; n++) {
                // Each sprite is one load step, so the loader screen can update between sprites.
                stepLoad(2, index);
                // index walks the group's consecutive slots, starting at indexShorts[2][group].
                readSprite(index);
                index++;
            }

            closeResource();
        }
        catch (Exception e) {
        }
    }

    /**
     * Frees the same slot range loadSprites filled, so the next loadSprites for this group reads
     * it again.
     */
    public static void unloadSprites(int group) {
        short count = indexShorts[1][group];
        int index = indexShorts[2][group];

        for (int n = 0; n < count; n++) {
            spriteFrames[index] = null;
            index++;
        }
        System.gc();
    }

    /**
     * Sprite layout: width and height shorts, a palette byte, width * height colour index bytes,
     * then one more byte that is read and dropped.
     */
    public static void readSprite(int index) {
        try {
            short width = dataStream.readShort();
            short height = dataStream.readShort();
            int pixelCount = width * height;
            int palette = dataStream.readUnsignedByte();
            // A single pixel of index 0 anywhere marks the whole sprite as transparent.
            boolean transparent = false;
            int colorIndex;
            // the last three entries hold width, height and the transparency flag
            short[] pixels = new short[pixelCount + 3];
            spriteFrames[index] = pixels;

            for (int pixel = 0; pixel < pixelCount; pixel++) {
                colorIndex = dataStream.readUnsignedByte();
                if (colorIndex < 0) {
                    colorIndex += 256;
                }

                if (colorIndex == 0) {
                    transparent = true;
                } else {
                    // Non-zero indices become palette values; index 0 leaves 0 in the pixel, which
                    // is fully transparent in the 4444 ARGB format whose alpha is the top nibble.
                    pixels[pixel] = paletteData[palette][colorIndex];
                }
            }
            // The three trailing entries let getSpriteWidth and getSpriteHeight find the size from
            // the array length.
            pixels[pixelCount] = width;
            pixels[pixelCount + 1] = height;
            pixels[pixelCount + 2] = (short) (transparent ? 1 : 0);
            dataStream.readUnsignedByte();
        } catch (Exception e) {
        }
    }

    /**
     * Draws a drawWidth x drawHeight window of a sprite starting at column srcX and row srcY;
     * drawText uses it to cut single glyphs out of the font strip.
     */
    public static void drawSprite(Graphics g, int spriteIndex, int x, int y, int anchor, int drawWidth, int drawHeight, int srcX, int srcY) {
           int transform = 0;
           DirectGraphics dg = DirectUtils.getDirectGraphics(g);
           int dataLength = spriteFrames[spriteIndex].length - 3;
           int width = getSpriteWidth(spriteIndex);
           boolean transparent = false;
           // 444 and 4444 are the DirectGraphics values for 12-bit RGB and 16-bit ARGB pixels; the
           // ARGB form is chosen only when the sprite has a transparent pixel.
           int format = 444;
           // Anchor offsets use the window size, not the whole sprite: a 6-wide glyph anchored
           // HCENTER at x 64 starts at 61.
           int realX = x - alignedOffset(anchor, drawWidth);
           int realY = y - alignedOffsetV(anchor, drawHeight);
           if (spriteFrames[spriteIndex][dataLength + 2] != 0) {
               transparent = true;
               format = 4444;
           }

           // Skips the call when the drawWidth x drawHeight block lies wholly outside the 128x128
           // area. The block starts at pixel srcX + srcY * width, i.e. row srcY, column srcX.
           if (realX < 128 && realY < 128 && realX + drawWidth >= 0 && realY + drawHeight >= 0) {
               dg.drawPixels(spriteFrames[spriteIndex], transparent, srcX + srcY * width, width, realX, realY, drawWidth, drawHeight, transform, format);
           }
    }

    /**
     * The size is stored after the pixels, so the height lies at length - 2 and the width at
     * length - 3.
     */
    public static int getSpriteHeight(int index) {
        int dataLength = spriteFrames[index].length - 3;
        return spriteFrames[index][dataLength + 1];
    }

    public static int getSpriteWidth(int index) {
        int dataLength = spriteFrames[index].length - 3;
        return spriteFrames[index][dataLength];
    }

    /**
     * Draws a whole sprite with the transform from indexShorts[3][transformIndex]; every caller in
     * this class passes 0.
     */
    public static void drawSpriteAt(Graphics g, int spriteIndex, int x, int y, int anchor, int transformIndex) {
        // The draw transform comes from indexShorts[3]. Every frame is drawn as 4444 whatever its
        // flag.
        short transform = indexShorts[3][transformIndex];
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        int dataLength = spriteFrames[spriteIndex].length - 3;
        int width = getSpriteWidth(spriteIndex);
        int height = getSpriteHeight(spriteIndex);
        boolean transparent = false;
        // Anchoring uses the full sprite size.
        int realX = x - alignedOffset(anchor, width);
        int realY = y - alignedOffsetV(anchor, height);
        if (spriteFrames[spriteIndex][dataLength + 2] != 0) {
            transparent = true;
        }
        // Unlike drawSprite, no off-screen test is made before drawing.
        dg.drawPixels(spriteFrames[spriteIndex], transparent, 0, width, realX, realY, width, height, transform, 4444);
    }

    /**
     * Stores the rectangle so applyClip can set it again, then sets it on g.
     */
    public static void setClipRect(Graphics g, int x, int y, int width, int height) {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
        applyClip(g);
    }

    private static final void applyClip(Graphics g) {
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Called by run when switching between menu and game, so event code always starts from
     * currentTime 0 with an empty sample window.
     */
    public static void resetTimer() {
        frameCount = 0;
        elapsedTime = 0;
        prevElapsed = 0;
        sampleCount = 0;
        // elapsedTime is measured from timeBase, and updateTimer moves it to
        // absorb jumps.
        timeBase = (int)System.currentTimeMillis();
        speedFactor = 0;
        currentTime = 0;
        frameCounter = 0;
        exitRequested = false;
        for (int i=0; i < 4; i++) {
            timeSamples[i] = 0;
        }
        startTime = 0L;
        blinkOn = true;
        blinkTime = 0;
    }

    /**
     * Runs once per loop pass and once per load step: measures raw time, smooths it into
     * frameCounter, derives speedFactor and advances the game clock.
     */
    private static final void updateTimer() {
        frameCount++;
        // prevElapsed keeps last frame's smoothed value so speedFactor can be taken as the
        // difference.
        prevElapsed = frameCounter;
        elapsedTime = (int)System.currentTimeMillis() - timeBase;
        int drift = elapsedTime - prevElapsed;
        // A raw jump of more than a second from the smoothed clock, such as after a long stall, is
        // absorbed by moving timeBase: with a drift of 5000, timeBase grows by 5000 and raw time
        // is measured again close to the smoothed value.
        if (drift < -1000 || drift > 1000) {
            timeBase += drift;
            elapsedTime = (int)System.currentTimeMillis() - timeBase;
        }
        // Shifts the sample window one place toward index 0.
        for (int i = 0; i<3; i++) {
            timeSamples[i] = timeSamples[i+1];
        }
        timeSamples[3] = elapsedTime;
        // sampleCount counts samples up to 4, so the average covers only the samples that exist.
        // On the first frame after resetTimer it divides a zero span by 1.
        if (sampleCount < 4) {
            sampleCount++;
        }
        averageDelta = (elapsedTime - timeSamples[4 - sampleCount]) / sampleCount;
        frameCounter += averageDelta;
        frameCounter += elapsedTime - frameCounter >> 2;
        speedFactor = frameCounter - prevElapsed;
        if (gameActive && !exitRequested) {
            currentTime += speedFactor;
        }
        if (frameCounter - blinkTime > 600) {
            blinkOn = !blinkOn;
            blinkTime = frameCounter;
        }
    }

    public static int addScore(int level, String name, int score, int ratio, int entryId, String note) {
        if (loadedTable != level || scoreValues == null) {
            loadScores(level);
        }

        int position = -1;
        int slot = 0;

        search:
        while (true) {
            if (slot < 10) {
                if (score > scoreValues[slot * 5]) {
                    if (entryId == 0) {
                        int row = 8;

                        while (true) {
                            if (row < slot) {
                                break;
                            }

                            for (int field = 0; field < 5; field++) {
                                scoreValues[(row + 1) * 5 + field] = scoreValues[row * 5 + field];
                            }

                            for (int text = 0; text < 2; text++) {
                                scoreTexts[(row + 1) * 2 + text] = scoreTexts[row * 2 + text];
                            }

                            --row;
                        }
                    } else {
                        int existing = -1;
                        int entry = 0;

                        while (true) {
                            if (entry >= 10) {
                                if (existing == -1) {
                                    int row = 8;

                                    while (true) {
                                        if (row < slot) {
                                            break;
                                        }

                                        int field;
                                        for (field = 0; field < 5; ++field) {
                                            scoreValues[(row + 1) * 5 + field] = scoreValues[row * 5 + field];
                                        }

                                        for (field = 0; field < 2; ++field) {
                                            scoreTexts[(row + 1) * 2 + field] = scoreTexts[row * 2 + field];
                                        }

                                        --row;
                                    }
                                } else {
                                    // the same entry already ranks higher
                                    if (existing < slot) {
                                        break search;
                                    }

                                    if (existing > slot) {
                                        for (int row = existing - 1; row >= slot; --row) {
                                            for (int field = 0; field < 5; ++field) {
                                                scoreValues[(row + 1) * 5 + field] = scoreValues[row * 5 + field];
                                            }

                                            for (int text = 0; text < 2; ++text) {
                                                scoreTexts[(row + 1) * 2 + text] = scoreTexts[row * 2 + text];
                                            }
                                        }
                                    }
                                }
                                break;
                            }

                            if (scoreValues[entry * 5 + 4] == entryId) {
                                existing = entry;
                            }

                            ++entry;
                        }
                    }

                    if (name == null) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(new Date());
                        // MONTH is zero-based.
                        // The default name reads like "5/3/07" with a two-digit year.
                        int year = calendar.get(Calendar.YEAR) - 2000;
                        name = (new StringBuffer()).append(calendar.get(Calendar.DAY_OF_MONTH)).append('/').append(calendar.get(Calendar.MONTH) + 1).append('/').append(year < 10 ? "0" + year : (new StringBuffer()).append(year).toString()).toString();
                    }

                    scoreValues[slot * 5] = score;
                    scoreValues[slot * 5 + 1] = slot;
                    scoreValues[slot * 5 + 2] = ratio;
                    scoreValues[slot * 5 + 3] = (int)(System.currentTimeMillis() / 1000L);
                    scoreValues[slot * 5 + 4] = entryId;
                    scoreTexts[slot * 2] = name;
                    scoreTexts[slot * 2 + 1] = note == null ? "" : note;
                    position = slot;
                    break;
                }
                ++slot;
                continue;
            }
            break;
        }

        if (position < 0) {
            return -1;
        }

        int rank = 1;
        int lastScore = -1;

        for (int entry = 0; entry < 10; ++entry) {
            if (scoreValues[entry * 5] == lastScore) {
                scoreValues[entry * 5 + 1] = rank;
            } else {
                scoreValues[entry * 5 + 1] = entry + 1;
                rank = entry + 1;
                lastScore = scoreValues[entry * 5];
            }
        }

        saveScores();
        return position;
    }

    public static boolean loadScores(int table) {
        if (scoreValues == null) {
            scoreValues = new int[50];
        }
        scoreTexts = new String[20];
        // loadedTable is set before reading so the fallback resetScores saves its defaults under
        // this table's record.
        loadedTable = table;

        try {
            String recordName = (new StringBuffer()).append("420").append(loadedTable).toString();
            byte[] data = readRecord(recordName);
            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(bytes);

            for (int n = 0; n < scoreValues.length; ++n) {
                scoreValues[n] = in.readInt();
            }

            for (int n = 0; n < scoreTexts.length; ++n) {
                scoreTexts[n] = in.readUTF();
            }

            return true;
        } catch (Exception e) {
            resetScores(table);
            return false;
        }
    }


    public static boolean saveScores() {
        if (loadedTable < 0) {
            return false;
        } else {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);

                for (int n = 0; n < scoreValues.length; ++n) {
                    out.writeInt(scoreValues[n]);
                }

                for (int n = 0; n < scoreTexts.length; ++n) {
                    out.writeUTF(scoreTexts[n]);
                }

                byte[] data = bytes.toByteArray();
                String recordName = (new StringBuffer()).append("420").append(loadedTable).toString();
                writeRecord(recordName, data);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }


    public static void resetAllScores() {
        for (int table = 0; table < 5; ++table) {
            resetScores(table);
        }
    }

    public static void resetScores(int table) {
        if (scoreValues == null) {
            scoreValues = new int[50];
        }

        scoreTexts = new String[20];
        // The defaults are saved under this table's record.
        loadedTable = table;

        for (int slot = 0; slot < 10; ++slot) {
            scoreValues[slot * 5 + 1] = slot + 1;
            // Default rows come from defaultScore, defaultRatio and defaultName, with entryId 0 and
            // an empty note.
            scoreValues[slot * 5] = defaultScore(table, slot);
            scoreValues[slot * 5 + 2] = defaultRatio(table, slot);
            scoreTexts[slot * 2] = defaultName(table, slot);
            scoreValues[slot * 5 + 4] = 0;
            scoreValues[slot * 5 + 3] = (int)(System.currentTimeMillis() / 1000L);
            scoreTexts[slot * 2 + 1] = "";
        }
        saveScores();
    }

    public static void clearScores() {
        scoreValues = null;
        scoreTexts = null;
    }

    public static String getScoreText(int table) {
        if (loadedTable != table || scoreValues == null) {
            loadScores(table);
        }

        String text = "";

        for (int slot = 0; slot < 10; ++slot) {
            text = (new StringBuffer()).append(text).append(20 + scoreValues[slot * 5 + 1]).append(' ').append(scoreTexts[slot * 2]).append('\u0015').append(scoreValues[slot * 5]).toString();
        }
        return text;
    }

    public static void loadIndex() {
        try {
            // This reads the index tables every loader depends on. The read
            // order must match resource "i": 1 byte table, 7 short tables, 3 int tables.
            openResource("i", 0L);

            int table;
            short length;
            for (table = 0; table < 1; ++table) {
                length = dataStream.readShort();
                indexBytes[table] = new byte[length];
                readFully(0, length, indexBytes[table]);
            }

            for (table = 0; table < 7; ++table) {
                length = dataStream.readShort();
                indexShorts[table] = new short[length];

                for (int n = 0; n < length; ++n) {
                    indexShorts[table][n] = dataStream.readShort();
                }
            }

            for (table = 0; table < 3; ++table) {
                length = dataStream.readShort();
                indexInts[table] = new int[length];

                for (int n = 0; n < length; ++n) {
                    indexInts[table][n] = dataStream.readInt();
                }
            }
            closeResource();
        } catch (IOException e) {
        }
    }

    public static void initSounds() {
        soundGroupLoaded = new boolean[7];
        sounds = new Sound[19];
        activeSound = -1;

        for (int group = 0; group < 7; ++group) {
            soundGroupLoaded[group] = false;
        }
        // soundsReady marks that initSounds has run. loadSound checks it before first use.
        soundsReady = true;
    }

    public static void loadSound(int group) {
        if (!soundsReady) {
            initSounds();
        }

        short first = indexShorts[5][group];
        short count = indexShorts[4][group];
        openResource("s", indexInts[1][first]);

        for (int index = first; index < first + count; ++index) {
            stepLoad(3, index);
            byte kind = indexBytes[0][index];
            int size = indexInts[2][index];
            short slot = indexShorts[6][index];
            byte format = 1;
            byte[] soundData = new byte[size];

            try {
                readFully(0, size, soundData);

                if (kind == 2) {
                    sounds[slot] = new Sound(soundData, format);
                }
            } catch (Exception e) {
            }
        }
        soundGroupLoaded[group] = true;
    }

    public static void releaseSound(int group) {
        if (!soundsReady) {
            return;
        }
        stopSoundGroup(group);

        if (soundGroupLoaded[group]) {
            short first = indexShorts[5][group];
            short count = indexShorts[4][group];

            for (int index = first; index < first + count; ++index) {
                if (indexBytes[0][index] == 2) {
                    short slot = indexShorts[6][index];
                    sounds[slot] = null;
                }
            }
             soundGroupLoaded[group] = false;
            return;
        }
    }

    public static void playSound(int number, int priority, int volume) {
        // optionValues[0] == 0 turns sound off.
        if (optionValues[0] == 0) {
            return;
        }
        stopAllSounds();
        byte kind = indexBytes[0][number];
        short s = indexShorts[6][number];

        if (kind == 2) {
            if (activeSound != -1) {
                stopSound(activeSound);
            }

            try {
                sounds[s].play(volume);
            } catch (Exception ex) {
            }
            activeSound = number;
        }
    }

    public static void stopSound(int index) {
        short slot = indexShorts[6][index];
        if (indexBytes[0][index] == 2 && index == activeSound) {
            activeSound = -1;

            try {
                sounds[slot].stop();
            } catch (Exception e) {
            }
        }
    }

    public static void stopSoundGroup(int group) {
        // Acts only on groups whose soundGroupLoaded entry is set.
        if (soundGroupLoaded[group]) {
            short first = indexShorts[5][group];
            short count = indexShorts[4][group];

            for (int index = first; index < first + count; ++index) {
                stopSound(index);
            }
        }
    }

    public static void stopAllSounds() {
        for (int group = 0; group < 7; ++group) {
            stopSoundGroup(group);
        }
    }

    public static void clearStrings(int group) {
        // Group g covers labels[indexShorts[0][g]] up to indexShorts[0][g + 1] - 1, so g + 1 must
        // be a valid index.
        for (int index = indexShorts[0][group]; index < indexShorts[0][group + 1]; ++index) {
            labels[index] = null;
        }
    }

    public static void loadStrings(int group) {
        if (labels[indexShorts[0][group]] == null) {

            try {
                openResource("l", indexInts[0][group]);

                for (int index = indexShorts[0][group]; index < indexShorts[0][group + 1]; ++index) {
                     labels[index] = dataStream.readUTF();
                }
                closeResource();
            } catch (Exception e) {
            }
        }
    }

    public static String replaceMarker(String text, String newValue, int index) {
        String s = new StringBuffer("%").append(index).toString();
        int i = text.indexOf(s);
        if (i == -1)
            return text;
        return (new StringBuffer()).append(text.substring(0, i)).append(newValue).append(text.substring(i + 2, text.length())).toString();
    }

    public static void clearKeys() {
        queuedKeyCount = 0;
        for (int n = 0; n < 80; ++n) {
            keysDown[n] = false;
        }
    }

    public void keyPressed(int keyCode) {
        // key codes are shifted by 20 to index keysDown
        if(keyCode + 20 >= 80 || keyCode < -20) return;
        keyArrived = true;
        if (queuedKeyCount >= 19) {
            clearKeys();
        }

        keyCode += 20;
        keyQueue[queuedKeyCount] = keyCode;
        queuedPresses[queuedKeyCount] = true;
        ++queuedKeyCount;
    }

    public void keyReleased(int keyCode) {
        if(keyCode + 20 >= 80 || keyCode < -20) return;
        keyArrived = true;
        if (queuedKeyCount >= 19) {
            clearKeys();
        }

        keyCode += 20;
        keyQueue[queuedKeyCount] = keyCode;
        queuedPresses[queuedKeyCount] = false;
        ++queuedKeyCount;
    }

    public void processKeys() {
        for (int slot=0; slot < queuedKeyCount; ++slot) {
            int keyCode = keyQueue[slot];
            if (queuedPresses[slot]) {
                keysDown[keyCode] = true;
                if (!gameActive) {
                    menuKeyPressed(keyCode);
                } else {
                    handleInput(keyCode);
                }
            } else if (keysDown[keyCode]) {
                keysDown[keyCode] = false;
                if (!gameActive) {
                    menuKeyReleased(keyCode);
                } else {
                    handleKeyReleased(keyCode);
                }
            }
        }
        queuedKeyCount = 0;
    }

    public static boolean isEqual(int a, int b) {
        return a == b;
    }

    public static boolean anyKeyHeld(int[] keys) {
        for (int slot=0; slot<keys.length; slot++) {
            if (keysDown[keys[slot]])
                return true;
        }
        return false;
    }

    public static boolean containsKey(int keyCode, int[] keys) {
        for (int slot=0; slot<keys.length; slot++) {
            if (keyCode == keys[slot])
                return true;
        }
        return false;
    }

    public static int keyToDigit(int keyCode) {
        int digit = keyCode - 68;
        return (0 <= digit && digit <= 9) ? digit : -1;
    }

    public void requestRepaint() {
        frameDone = false;
        paintRequested = true;
        repaint();
        serviceRepaints();
    }

    public void paint(Graphics g) {
        if (!paintRequested) {
            return;
        }
        paintRequested = false;
        directGraphics = DirectUtils.getDirectGraphics(g);
        graphics = g;
        if (loaderShown) {
            drawSpinningDots();
        } else if (!gameActive) {
            paintMenu();
        } else {
            drawGame();
        }
        frameDone = true;
    }

    public static void drawLoader() {
        if (!frameDone) {
            return;
        }
        redrawRequested = false;
        loaderShown = true;
        instance.requestRepaint();

        do {
            try {
                Thread.yield();
            } catch (Exception ex) {
            }
        } while (!frameDone);

        loaderShown = false;
    }

    public void run() {
        frameDone = true;

        // loadIndex must run before the string, sprite and sound loaders, which index the tables
        // it reads.
        loadOptions();
        loadIndex();
        loadStrings(1);
        loadSprites(2);
        loadSound(3);
        initMenu();
        rebuildTables();
        gameInProgress = false;
        gameActive = false;
        loaderShown = false;
        redrawRequested = false;
        dirty = true;
        rebuildMenu();
        clearKeys();

        while (gameThread != null) {
            updateTimer();
            if (((elapsedTime - startTime) >= 3000L)) {
                updateLights();
                startTime = elapsedTime;
            }
            processKeys();
            if (gameActive) {
                if (!tick()) {
                    endTurn();
                    resetTimer();
                    gameInProgress = false;
                    gameActive = false;
                    dirty = true;
                    redrawRequested = false;
                    rebuildMenu();
                    clearKeys();
                }
            } else {
                if(!updateMenuScroll()) {
                    redrawRequested = false;
                    dirty = true;
                    if(!gameInProgress) {
                        releaseMenuText();
                        resetTimer();
                        preparePlay();
                    }
                    gameInProgress = true;
                    gameActive = true;
                    clearKeys();
                }
            }
            if(redrawRequested) {
                instance.requestRepaint();
                // Keeps yielding while the paint is pending or keys keep arriving, since key
                // events set keyArrived.
                do {
                    keyArrived = false;
                    try {
                        Thread.yield();
                    } catch (Exception ex) {
                    }
                } while (!frameDone || keyArrived);
                redrawRequested = false;
            } else {
                try {
                    Thread.yield();
                } catch (Exception ex) {
                }
            }
        }
    }

     public static void stepLoad(int kind, int index){
        updateTimer();
        updateLoader(kind, index);
        dirty = true;
    }



    public void hideNotify() {
        dirty = true;
        if (gameActive)
            openPauseMenu();
    }

    public void showNotify() {
        dirty = true;
        redrawRequested = true;
    }


    public static GameMidlet midlet;
    public static int[] sinTable;
    public static int[] cosTable;
    private static boolean titleShown;
    private static boolean confirmShown;
    private static boolean titleStarted;
    private static boolean gameDataReady;
    public static int stackDepth;
    public static int selectedRow;
    public static int visibleCount;
    public static int menuMode;
    public static int titleIndex;
    public static int firstVisibleRow;
    public static int pendingChild;
    public static int queuedChild;
    public static int scrollLine;
    public static int pageSize;
    public static int highlightY;
    public static int linesPerPage;
    public static int lineCount;
    public static int pageCount;
    public static int lastFirstLine;
    public static int playerCount;
    public static int lastDigit;
    public static byte flag;
    public static int animFrame3;
    public static int aux;
    public static int[] damageTable;
    public static int runStep;
    public static int accuracy;

    public static void stopGameThread() {
        saveOptions();
        gameThread = null;
    }

    public static void exitApp() {
        midlet.quit();
    }

    public static void openPauseMenu() {
        gameActive = false;
        dirty = true;
        rebuildMenu();
    }

    public static int absValue(int value) {
        return value < 0 ? -value : value;
    }

    public static int randomPositive() {
        if (random == null) {
            random = new Random();
        }
        return absValue(random.nextInt());
    }

    // Builds 16.16 fixed-point cosine and sine tables in one-degree steps by recurrence.
    public static void initTrigTables() {
        if (sinTable != null) return;
        sinTable = new int[360];
        cosTable = new int[360];
        long c0 = 1073741824L;
        long c1 = 1073578287L;
        cosTable[0] = (int)(c0 >> 14);
        cosTable[1] = (int)(c1 >> 14);
        int i;
        long c2 = 0L;
        for (i = 2; i < 90; i++) {
            long product = (c1 * 2147156574L) >> 30;
            c2 = product - c0;
            cosTable[i] = (int)(c2 >> 14);
            c0 = c1;
            c1 = c2;
        }
        cosTable[90] = 0;
        for (i = 89; i > 0; i--) {
            cosTable[90 + i] = -cosTable[90 - i];
        }
        cosTable[180] = -65536;
        for (i = 179; i > 0; i--) {
            cosTable[180 + i] = cosTable[180 - i];
        }
        for (i = 359; i >= 0; i--) {
            sinTable[i] = cosTable[(270 + i) % 360];
        }
    }

    // Newton iteration for the square root of (value << 8).
    public static int isqrt(int value) {
        int guess = value;
        int error = 2;
        while (true) {
            if (guess == 0) {
                guess = 1;
            }
            int next = (guess + (value << 8) / guess) >> 1;
            // Stops once successive guesses differ by at most 1, as they may swap between the
            // two integers nearest the root: isqrt(64) returns 128, the root of 16384.
            if (guess - next < error && next - guess < error) return next;
            guess = next;
        }
    }

    public static void drawScrollArrows(boolean showUp, boolean showDown) {
        graphics.setColor(0);
        int centerY = 128 - getFontHeight(0) - 1 + (getFontHeight(256) >> 1);
        int h = getFontHeight(256) >> 1;
        int cx = 64;
        int y = centerY;
        int halfW = h;
        if (showUp) {
            DirectUtils.getDirectGraphics(graphics).fillTriangle(cx - halfW, y - 1, cx, y - h - 1, cx + halfW, y - 1, graphics.getColor() & 0xFFFFFF | 0xFF000000);
        }
        if (showDown) {
            DirectUtils.getDirectGraphics(graphics).fillTriangle(cx - halfW, y + 1, cx, y + h + 1, cx + halfW, y + 1, graphics.getColor() & 0xFFFFFF | 0xFF000000);
        }
        graphics.setColor(0xFF0000);
        cx++;
        y--;
        if (showUp) {
            DirectUtils.getDirectGraphics(graphics).fillTriangle(cx - halfW, y - 1, cx, y - h - 1, cx + halfW, y - 1, graphics.getColor() & 0xFFFFFF | 0xFF000000);
        }
        if (showDown) {
            DirectUtils.getDirectGraphics(graphics).fillTriangle(cx - halfW, y + 1, cx, y + h + 1, cx + halfW, y + 1, graphics.getColor() & 0xFFFFFF | 0xFF000000);
        }
    }

    /**
     * A key of -1 leaves that side empty.
     */
    public static void drawSoftKeys(int leftKey, int rightKey) {
        if (leftKey != -1) {
            drawOutlinedText(graphics, 0, labels[leftKey], 0, 0xFFFFFF, 1, 128 - getFontHeight(0) - 1, Graphics.TOP | Graphics.LEFT);
        }
        if (rightKey != -1) {
            drawOutlinedText(graphics, 0, labels[rightKey], 0, 0xFFFFFF, 126, 128 - getFontHeight(0) - 1, Graphics.TOP | Graphics.RIGHT);
        }
    }

    public static void drawOutlinedText(Graphics g, int font, String text, int bgColor, int textColor, int x, int y, int anchor) {
        g.setColor(bgColor);
        drawTextWithFont(g, font, text, x + 1, y, anchor);
        drawTextWithFont(g, font, text, x - 1, y, anchor);
        drawTextWithFont(g, font, text, x, y + 1, anchor);
        drawTextWithFont(g, font, text, x, y - 1, anchor);
        g.setColor(textColor);
        drawTextWithFont(g, font, text, x, y, anchor);
    }

    public static void paintMenu() {
        setClipRect(graphics, 0, 0, 128, 128);
        if (menuMode == 0) {
            highlightY = 23 + getFontHeight(256) + (selectedRow - firstVisibleRow) * (getFontHeight(256) + 1);
        } else {
            highlightY = -1;
        }
        // confirmShown marks the open confirmation, drawn instead of the menu with pendingText and
        // soft keys 24 and 25.
        if (confirmShown) {
            highlightY = -1;
            drawMenuPanel();
            graphics.setColor(0xAAAAAA);
            drawTextWithFont(graphics, 256, pendingText, 64, 64, Graphics.HCENTER | Graphics.BOTTOM);
            drawSoftKeys(24, 25);
            return;
        }
        if (titleShown) {
            drawTitle();
            drawSoftKeys(72, -1);
            return;
        }
        drawMenuPanel();
        int y = 23 + getFontHeight(256);
        graphics.setColor(0xFF0000);
        drawTextWithFont(graphics, 256, labels[titleIndex], 64, 14, Graphics.HCENTER | Graphics.TOP);
        int softKeyLeft = -1;
        int softKeyRight = -1;
        // Right soft key: 28 in a submenu, 31 while a game is in progress, 30 otherwise.
        int softKeyIndex = 30;
        if (stackDepth > 0) {
            softKeyIndex = 28;
        } else if (gameInProgress) {
            softKeyIndex = 31;
        }
        boolean hasArrowUp = false;
        boolean hasArrowDown = false;
        switch (menuMode) {
            case 0:
                for (int i = firstVisibleRow; i < visibleCount && i - firstVisibleRow < pageSize; i++) {
                    int col = y;
                    int idx = visibleItems[i];
                    int itemIdx = idx * 3;
                    int val = itemTable[itemIdx];
                    int targetState = val >> 16;
                    int typeFlag = val & 0xFFFF;
                    int state = itemTable[itemIdx + 1];
                    int textIdx = itemTable[itemIdx + 2];
                    String text = labels[textIdx];
                    int color = 0xAAAAAA;
                    if (typeFlag == 4) {
                        String toggleText = text + " : ";
                        if (optionValues[targetState] == 1) {
                            text = toggleText + labels[32];
                        } else {
                            text = toggleText + labels[33];
                        }
                    }
                    if (state == 1) {
                        color = 0x555555;
                    } else if (i == selectedRow) {
                        color = 0xFFFFFF;
                        if (typeFlag == 4) {
                            softKeyLeft = 29;
                        } else {
                            softKeyLeft = 27;
                        }
                    }
                    graphics.setColor(color);
                    drawTextWithFont(graphics, 256, text, 64, col, Graphics.HCENTER | Graphics.TOP);
                    y += getFontHeight(256) + 1;
                }
                if (firstVisibleRow > 0) {
                    hasArrowUp = true;
                }
                if (firstVisibleRow < visibleCount - pageSize) {
                    hasArrowDown = true;
                }
                drawScrollArrows(hasArrowUp, hasArrowDown);
                drawSoftKeys(softKeyLeft, softKeyIndex);
                break;
            case 1: {
                graphics.setColor(0xAAAAAA);
                drawTextList(graphics, 256, 10, 23 + getFontHeight(256), scrollLine);
                if (scrollLine > 0) {
                    hasArrowUp = true;
                }
                if (scrollLine < lastFirstLine) {
                    hasArrowDown = true;
                }
                drawScrollArrows(hasArrowUp, hasArrowDown);
                drawSoftKeys(softKeyLeft, softKeyIndex);
                break;
            }
            case 2:
                drawState(menuStack[stackDepth]);
                break;
        }
    }

    public static void initMenu() {
        loadGlyphTable(256);
        releaseMenuData();
        titleShown = true;
        pendingChild = -1;
        queuedChild = -1;
        highlightY = -1;
        confirmShown = false;
    }

    public static void rebuildMenu() {
        if (titleShown) {
            loadSprites(5);
            loadStrings(4);
            optionValues[0] = 0;
            checkItemAction(8);
            return;
        }
        pageSize = (108 - getFontHeight(256) - (23 + getFontHeight(256))) / getFontHeight(256);
        playRequested = false;
        resetMenuDepth();
        if (gameInProgress) {
            if (queuedChild != -1) {
                pushMenu(queuedChild);
                queuedChild = -1;
            } else {
                pushMenu(2);
            }
        } else {
            loadStrings(0);
            if (!gameDataReady) {
                initGameData();
                gameDataReady = true;
            }
            pushMenu(0);
            if (pendingChild != -1) {
                pushMenu(pendingChild);
                pendingChild = -1;
            }
        }
    }

    public static void releaseMenuText() {
        clearStrings(0);
        helpText = null;
        pendingText = null;
    }

    public static boolean updateMenuScroll() {
        if (titleShown) {
            // startTitle runs only once, guarded by titleStarted, and not while a confirmation is
            // open.
            if (!titleStarted && !confirmShown) {
                startTitle();
                titleStarted = true;
            }
            redrawRequested = true;
            return true;
        }
        if (playRequested) return false;
        // Keeps selectedRow inside the window [firstVisibleRow, firstVisibleRow + pageSize).
        while (firstVisibleRow > selectedRow) {
            firstVisibleRow--;
        }
        while (firstVisibleRow + pageSize <= selectedRow) {
            firstVisibleRow++;
        }
        redrawRequested = true;
        return true;
    }

    public static boolean checkItemAction(int index) {
        int val = itemTable[index * 3];
        int itemType = val >> 16;
        if (!confirmShown && itemType == 1) {
            confirmShown = true;
            activeItemIndex = index;
            pendingText = replaceMarker(labels[26], labels[itemTable[index * 3 + 2]], 1);
            return false;
        }
        return true;
    }

    /**
     * itemTable holds three ints per item: (target << 16) | type, state, label index. Type 1 opens
     * menu target, 4 toggles optionValues[target], 2 runs a command, 3 starts a mode.
     */
    public static void activateItem(int index, int action) {
        int val = itemTable[index * 3];
        int targetState = val >> 16;
        int typeFlag = val & 0xFFFF;
        if (typeFlag == 1 && action == 1) {
            pushMenu(targetState);
        }
        if (typeFlag == 4 && action == 1) {
            optionValues[targetState] = 1 - optionValues[targetState];
            saveOptions();
            if (targetState == 0) {
                stopAllSounds();
            }
            if (targetState == 1 && optionValues[1] != 0) {
                vibrate(300);
            }
            if (targetState == 2) {
                updateLights();
            }
        }
        if (typeFlag == 2 && action == 1 && checkItemAction(index)) {
            runItemCommand(index);
        }
        if (typeFlag == 3 && action == 1 && checkItemAction(index)) {
            startMode(index);
        }
    }

    public static void runItemCommand(int cmd) {
        if (cmd == 11) {
            playRequested = true;
        }
        if (cmd == 16) {
            exitApp();
        }
        if (cmd == 13) {
            popMenu();
        }
        // Replays the deferred item while confirmShown is still true, so checkItemAction lets it
        // through, then closes the confirmation.
        if (cmd == 14) {
            activateItem(activeItemIndex, 1);
            confirmShown = false;
        }
        if (cmd == 15) {
            confirmShown = false;
        }
        if (cmd == 4) {
            resetAllScores();
        }
        if (cmd == 8) {
            optionValues[0] = 1;
        }
    }

    public static void menuKeyPressed(int key) {
        if (confirmShown) {
            if (containsKey(key, selectKeys)) {
                activateItem(14, 1);
            }
            if (isEqual(key, 13)) {
                activateItem(15, 1);
            }
            return;
        }
        if (titleShown) {
            boolean isCancel = containsKey(key, skipKeys);
            if (isCancel) {
                titleShown = false;
                unloadSprites(5);
                clearStrings(4);
                rebuildMenu();
            }
            return;
        }
        switch (menuMode) {
            case 0:
                int nextRow = 0;
                if (containsKey(key, menuUpKeys)) {
                    nextRow = -1;
                }
                if (containsKey(key, menuDownKeys)) {
                    nextRow = 1;
                }
                // Skip over disabled rows, wrapping around the list.
                while (nextRow != 0) {
                    blinkOn = true;
                    blinkTime = frameCounter;
                    selectedRow += nextRow;
                    if (selectedRow < 0) {
                        selectedRow = visibleCount - 1;
                    }
                    if (selectedRow >= visibleCount) {
                        selectedRow = 0;
                    }
                    int val = itemTable[visibleItems[selectedRow] * 3 + 1];
                    if (val != 0) continue;
                    nextRow = 0;
                }
                int itemIdx = visibleItems[selectedRow];
                if (containsKey(key, selectKeys) || isEqual(key, 16) || isEqual(key, 17)) {
                    int type = 1;
                    if (!containsKey(key, selectKeys)) {
                        if (isEqual(key, 16)) {
                            type = 2;
                        } else if (isEqual(key, 17)) {
                            type = 3;
                        }
                    }
                    activateItem(itemIdx, type);
                    break;
                }
                break;
            case 1:
                if (containsKey(key, menuDownKeys)) {
                    scrollLine++;
                }
                if (containsKey(key, menuUpKeys)) {
                    scrollLine--;
                }
                if (scrollLine < 0) {
                    scrollLine = 0;
                }
                if (scrollLine > lastFirstLine) {
                    scrollLine = lastFirstLine;
                    break;
                }
                break;
            case 2:
                handleKey(key, menuStack[stackDepth]);
                if (containsKey(key, menuUpKeys) || containsKey(key, menuDownKeys)) {
                    blinkOn = true;
                    blinkTime = frameCounter;
                }
                return;
        }
        // Back: at the root it activates item 11 while a game is in progress, otherwise item 16;
        // deeper levels activate item 13, which pops.
        if (isEqual(key, 13)) {
            if (stackDepth == 0) {
                if (gameInProgress) {
                    activateItem(11, 1);
                } else {
                    activateItem(16, 1);
                }
            } else {
                activateItem(13, 1);
            }
        }
    }

    /**
     * Only menu mode 2 takes key releases; key 13 is excluded, so releasing the back key does
     * nothing.
     */
    public static void menuKeyReleased(int key) {
        if (menuMode == 2 && !isEqual(key, 13)) {
            stateKeyReleased(key, menuStack[stackDepth]);
        }
    }

    public static void releaseMenuData() {
        loadItemTable(itemRecords);
        itemRecords = null;
        parseMenuData(menuRecords);
        menuRecords = null;
    }

    public static void resetMenuDepth() {
        stackDepth = -1;
    }

    /**
     * menuLevels[idx] is [mode, title label, ...]: mode 0 lists child item ids padded with -1, mode
     * 1 packs (text index << 16) | source into slot 2, mode 2 goes to openState.
     */
    public static void loadMenuLevel() {
        int idx = menuStack[stackDepth];
        int mode = menuLevels[idx][0];
        menuMode = mode;
        int title = menuLevels[idx][1];
        titleIndex = title;
        visibleCount = 0;
        firstVisibleRow = 0;
        if (mode == 0) {
            int count = 0;
            for (int k = 2; k < menuLevels[idx].length; k++) {
                int id = menuLevels[idx][k];
                // Padding and items with state 2 are left out, so visibleItems indexes visible rows
                // only.
                if (id != -1 && itemTable[id * 3 + 1] != 2) {
                    visibleItems[count] = id;
                    count++;
                }
            }
            visibleCount = count;
        } else if (mode == 1) {
            int val = menuLevels[idx][2];
            int targetState = val >> 16;
            int typeFlag = val & 0xFFFF;
            if (typeFlag == 1) {
                helpText = labels[targetState];
                if (idx == 3) {
                    helpText = helpText + "\n\n" + labels[2];
                }
            } else if (typeFlag == 2) {
                if (targetState < 256) {
                    helpText = getScoreText(targetState);
                }
            }
            int textWidth = 128 - 20;
            int h = 108 - getFontHeight(256) - (23 + getFontHeight(256));
            wrapText(256, helpText, textWidth, h);
            scrollLine = 0;
            visibleCount = 1;
        } else if (mode == 2) {
            openState(idx);
        }
    }

    /**
     * Saves each level's row in savedRows for popMenu; stackDepth -1 means empty, and menuStack
     * must cover the deepest nesting.
     */
    public static void pushMenu(int index) {
        if (stackDepth >= 0) {
            savedRows[stackDepth] = selectedRow;
        }
        stackDepth++;
        menuStack[stackDepth] = index;
        selectedRow = 0;
        loadMenuLevel();
    }

    public static void popMenu() {
        stackDepth--;
        selectedRow = savedRows[stackDepth];
        loadMenuLevel();
    }

    public static int indexOfChild(int parent, int child) {
        int[] arr = menuLevels[parent];
        for (int i = 2; i < arr.length; i++) {
            if (arr[i] != child) continue;
            return i - 2;
        }
        return -1;
    }

    public static void insertChild(int parent, int child, int ref) {
        int pos = indexOfChild(parent, ref);
        int[] arr = menuLevels[parent];
        int k = arr.length - 2;
        while (k >= pos + 2) {
            arr[k + 1] = arr[k];
            k--;
        }
        arr[pos + 2] = child;
    }

    public static void addChild(int parent, int child, int ref) {
        insertChild(parent, child, ref);
        removeChild(parent, ref);
    }

    public static void removeChild(int parent, int child) {
        int pos = indexOfChild(parent, child);
        int[] arr = menuLevels[parent];
        for (int i = 2 + pos; i < arr.length - 1; i++) {
            arr[i] = arr[i + 1];
        }
        arr[arr.length - 1] = -1;
    }

    public static void setItem(int index, int val, int state, int textIdx) {
        itemTable[index * 3] = val;
        itemTable[index * 3 + 1] = state;
        itemTable[index * 3 + 2] = textIdx;
    }

    public static void setMenuItems(int index, int[] items) {
        menuLevels[index] = items;
    }

    public static int parseMenuEntry(int[] data, int offset) {
        int id = data[offset];
        int type = data[offset + 1];
        int len = 2;
        int inner = 0;
        if (type == 0) {
            inner = data[offset + 3];
            len += inner + data[offset + 4];
        } else if (type == 1) {
            len++;
        }
        int[] entry = new int[len];
        entry[0] = type;
        entry[1] = data[offset + 2];
        if (type == 0) {
            for (int k = 2; k < len; k++) {
                if (k - 2 < inner) {
                    entry[k] = data[offset + 3 + k];
                } else {
                    entry[k] = -1;
                }
            }
        } else if (type == 1) {
            entry[2] = data[offset + 3];
        }
        setMenuItems(id, entry);
        if (type == 0) return inner + 5;
        return len + 1;
    }

    public static void parseMenuData(int[] data) {
        int offset = 0;
        int len;
        for (; offset < data.length; offset += len) {
            len = parseMenuEntry(data, offset);
        }
    }

    public static void loadItemTable(int[] data) {
        for (int i = 0; i < data.length; i += 4) {
            setItem(data[i], data[i + 1], data[i + 2], data[i + 3]);
        }
    }

    public static int measureCurrentLabel(int maxWidth) {
        int idx = visibleItems[selectedRow];
        int packed = idx * 3;
        StringBuffer sb = new StringBuffer(labels[itemTable[packed + 2]]);
        int val = itemTable[packed];
        int type = val & 0xFFFF;
        if (type == 4) {
            sb.append(" : ");
            int targetState = val >> 16;
            if (optionValues[targetState] != 0) {
                sb.append(labels[32]);
            } else {
                sb.append(labels[33]);
            }
            return textWidth(maxWidth, sb.toString());
        }
        return textWidth(maxWidth, sb.toString());
    }

    // Splits text into lines; '\u0014', '\u0016' and '\u0015' switch the anchor to left, centre
    // and right, and '\u0015' inside a left-anchored line splits it into two columns.
    public static void wrapText(int font, String text, int lineWidth, int height) {
        int i = 0;
        int lineStart = -1;
        int wordStart = -1;
        int anchor = Graphics.HCENTER | Graphics.TOP;
        // Clears 100 slots, so lineTexts and rightTexts need at least 100 entries; lineCount is not
        // bounded by that size.
        for (int k = 0; k < 100; k++) {
            lineTexts[k] = null;
            rightTexts[k] = null;
        }
        System.gc();
        // wrapWidth keeps the wrap width for the centre and right alignment in drawTextList.
        wrapWidth = lineWidth;
        linesPerPage = height / getFontHeight(font);
        if (linesPerPage < 1) {
            linesPerPage = 1;
        }
        lineCount = 0;
        int pendingFlag = 0;
        String pairLeft = null;
        int pairSplit = -1;
        int charInLine = 0;
        for (; i < text.length(); i++) {
            char c = text.charAt(i);
            boolean flush = false;
            boolean reverse = false;
            int lineEnd = i;
            int nextAnchor = -1;
            if (c == '\n') {
                flush = true;
            } else if (c == '\u0014') {
                flush = true;
                nextAnchor = Graphics.TOP | Graphics.LEFT;
            } else if (c == '\u0016') {
                flush = true;
                nextAnchor = Graphics.HCENTER | Graphics.TOP;
            } else if (c == '\u0015') {
                if (anchor == (Graphics.TOP | Graphics.LEFT)) {
                    pendingFlag = 1;
                    pairLeft = text.substring(lineStart + 1, i);
                    pairSplit = i;
                    c = ' ';
                } else {
                    flush = true;
                    nextAnchor = Graphics.TOP | Graphics.RIGHT;
                }
            } else {
                charInLine = 1;
            }
            if (charInLine == 0 && nextAnchor != -1) {
                anchor = nextAnchor;
                flush = false;
                nextAnchor = -1;
                lineStart++;
            } else if (!flush && textWidth(font, text.substring(lineStart + 1, i)) >= lineWidth) {
                flush = true;
                if (pendingFlag != 0) {
                    pendingFlag = 0;
                    lineEnd = pairSplit;
                    nextAnchor = Graphics.TOP | Graphics.RIGHT;
                } else if (wordStart != -1) {
                    lineEnd = wordStart;
                } else {
                    lineEnd = i - 1;
                    reverse = true;
                }
            }
            if (c == ' ') {
                wordStart = i;
            }
            if (!flush && i == text.length() - 1) {
                flush = true;
                lineEnd = text.length();
            }
            if (flush) {
                if (pendingFlag != 0) {
                    lineTexts[lineCount] = pairLeft;
                    rightTexts[lineCount] = text.substring(pairSplit + 1, lineEnd);
                    lineAnchors[lineCount] = -65535;
                    pendingFlag = 0;
                } else {
                    lineTexts[lineCount] = text.substring(lineStart + 1, lineEnd);
                    lineAnchors[lineCount] = anchor;
                }
                lineStart = lineEnd;
                i = lineEnd;
                if (reverse) {
                    lineStart--;
                }
                lineCount++;
                wordStart = -1;
                charInLine = 0;
                if (nextAnchor != -1) {
                    anchor = nextAnchor;
                }
            }
        }
        pageCount = 0;
        int pc = 0;
        while (pc * linesPerPage < lineCount) {
            pc++;
        }
        pageCount = pc;
        lastFirstLine = lineCount - linesPerPage;
        System.gc();
    }

    public static void drawTextList(Graphics g, int font, int x, int y, int firstLine) {
        for (int line = firstLine; line < firstLine + linesPerPage && line < lineCount; line++) {
            // firstLine is negative when the text is shorter than a page, since lastFirstLine is
            // then below zero and menuKeyPressed clamps scrollLine to it; such lines are skipped
            // without advancing y.
            if (line < 0 || line >= lineTexts.length) continue;
            boolean twoColumns = false;
            int anchor = lineAnchors[line];
            int drawX = x;
            // Two-column line: the left text is anchored at x, the right text right-anchored at x
            // + wrapWidth.
            if (anchor == -65535) {
                anchor = Graphics.TOP | Graphics.LEFT;
                twoColumns = true;
            }
            // The HCENTER and RIGHT anchor bits move x to the middle or right edge of the
            // wrapped width.
            if ((anchor & Graphics.HCENTER) != 0) {
                drawX = x + (wrapWidth >> 1);
            }
            if ((anchor & Graphics.RIGHT) != 0) {
                drawX = x + wrapWidth;
            }
            drawTextWithFont(g, font, lineTexts[line], drawX, y, anchor);
            if (twoColumns) {
                drawTextWithFont(g, font, rightTexts[line], drawX + wrapWidth, y, Graphics.TOP | Graphics.RIGHT);
            }
            y += getFontHeight(font);
        }
    }



    // Key codes accepted for each action
    public static int[] softkey1 = new int[] {
            18, 76
        },
        keySelect = new int[] {
            14, 10, 15, 73
        },
        keyRight = new int[] {
            74, 16
        },
        keyLeft = new int[] {
            72, 17
        },
        keyUp = new int[] {
            70, 19
        },
        keyDown = new int[] {
            76, 18
        },
        keyOk = new int[] {
            14, 73, 15
        },
        keyFire = new int[] {
            14, 73, 15
        };

    public static long time;

    public static short[][] sprites = new short[99][];

    public static int activeKeys = 0;

    public static DirectGraphics g2;

    public static GameMidlet owner;

    public static PlayerRecord[] players;
    public static int activeSlot;
    public static byte screen;
    public static byte turnState;
    public static int titleTuneStart;
    public static byte gameMode;
    public static byte[] events;
    public static byte eventIndex;
    public static byte scoreTab;
    public static byte scoreScroll;
    public static int animValue;
    public static int scroll;
    public static int textX;
    public static int textY;
    public static int titlePhaseStart;
    public static String timeText;
    public static byte attempt;
    public static int raceStartTime;
    public static int elapsed;
    public static int auxValue;
    public static byte eventRank;
    public static int eventRecord;
    public static byte overallRank;
    public static int overallRecord;
    public static boolean endRequested;
    public static boolean canContinue;
    public static byte[] continueData;
    public static int listMarker;
    public static int listMargin;
    public static int layoutY;
    public static int layoutX;

    // Packs the players of the running game for the continue record
    public static byte[] serialize() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream(1024);
        // The header is four single bytes: player count, event index, active slot, attempt.
        // loadContinueGame reads them in exactly this order, so any change here must be made
        // there too.
        stream.write(playerCount);
        stream.write(eventIndex);
        stream.write(activeSlot);
        stream.write(attempt);

        for (int index = 0; index < playerCount; ++index) {
            PlayerRecord player = players[index];
            byte[] nameBytes = player.name.getBytes();
            stream.write(nameBytes.length);
            stream.write(nameBytes, 0, nameBytes.length);
            short points = (short) player.totalPoints;
            // Points go out as a 16-bit value, high byte first; loadContinueGame rebuilds it
            // unsigned, so a stored 1000 comes back as 1000 and the range read back is 0..65535.
            stream.write(points >> 8 & 255);
            stream.write(points & 255);
            // Only the low eight bits of bonusPoints and eventResult are written, and the loader
            // reads each back as 0..255.
            stream.write(player.bonusPoints);
            stream.write(player.eventResult);
            byte[] textBytes = player.resultText.getBytes();
            stream.write(textBytes.length);
            stream.write(textBytes, 0, textBytes.length);
        }

        return stream.toByteArray();
    }

    public static void loadContinueGame() {
        continueData = null;
        try {
            continueData = readRecord("ppgcontinue");
        } catch (Exception ex) {
        }

        if (continueData == null) {
            return;
        }

        itemTable[1] = 0;
        ByteArrayInputStream stream = new ByteArrayInputStream(continueData);
        playerCount = stream.read();
        eventIndex = (byte) stream.read();
        activeSlot = stream.read();
        attempt = (byte) stream.read();
        players = new PlayerRecord[playerCount];

        for (int index = 0; index < playerCount; ++index) {
            byte[] nameBytes = new byte[stream.read()];
            stream.read(nameBytes, 0, nameBytes.length);
            String name = new String(nameBytes);
            int points = (stream.read() << 8) + stream.read();
            int bonusPoints = stream.read();
            int result = stream.read();
            byte[] textBytes = new byte[stream.read()];
            stream.read(textBytes, 0, textBytes.length);
            String text = new String(textBytes);
            players[index] = new PlayerRecord(name, points, bonusPoints, result, text);
            System.out.println(new StringBuffer("loadContinueGame(): players[").append(index)
                                   .append("]: ")
                                   .append(players[index]).toString());
        }
    }

    public static void clearContinue() {
        // Only a record loaded by loadContinueGame is deleted, so a second call does nothing.
        if (continueData != null) {
            itemTable[1] = 2;
            deleteRecord("ppgcontinue");
            continueData = null;
            canContinue = false;
        }
    }

    public static void drawFrame(int x, int y, int width, int height, int fillColor,
                                 int borderColor, int borderWidth) {
        graphics.setColor(fillColor);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(borderColor);

        for (int k = 1; k <= borderWidth; ++k) {
            graphics.drawRect(x - k, y - k, width + k * 2 - 1, height + k * 2 - 1);
        }
    }

    // Copies the players and bubble-sorts them, best first, by total points or by the result of the given table
    public static PlayerRecord[] sortPlayers(int tab) {
        // The sort works on copies, so the negation done later by drawScoreboard never reaches
        // players.
        PlayerRecord[] sorted = new PlayerRecord[playerCount];

        for (int index = 0; index < playerCount; ++index) {
            sorted[index] = new PlayerRecord(players[index]);
        }

        for (int pass = 0; pass < playerCount; ++pass) {
            for (int index = 0; index < playerCount - 1; ++index) {
                int first;
                int second;
                if (tab == 0 || turnState == 8 || screen == 8) {
                    first = sorted[index].totalPoints;
                    second = sorted[index + 1].totalPoints;
                } else {
                    first = sorted[index].eventResult;
                    second = sorted[index + 1].eventResult;
                    if (tab == 1 || tab == 4) {
                        first = -first;
                        second = -second;
                    }
                }

                if (first < second) {
                    PlayerRecord swap = sorted[index];
                    sorted[index] = sorted[index + 1];
                    sorted[index + 1] = swap;
                }
            }
        }

        return sorted;
    }

    public static void updateElapsed() {
        StringBuffer buf = new StringBuffer(8);
        elapsed = currentTime - raceStartTime;
        int seconds = elapsed / 1000;
        int hundredths = elapsed % 1000 / 10;
        if (seconds >= 60) {
            buf.append(seconds / 60);
            buf.append(":");
            seconds %= 60;
        } else {
            buf.append("00:");
        }
        if (seconds < 10) {
            buf.append("0");
        }
        buf.append(seconds);
        buf.append(".");
        if (hundredths < 10) {
            buf.append("0");
        }
        buf.append(hundredths);
        timeText = buf.toString();
    }

    public static void drawBanner(int offset, int y) {
        if (y <= -13) {
            return;
        }
        graphics.setColor(3758695);
        graphics.fillRect(0, y, 128, 13);
        graphics.setColor(440573);
        graphics.fillRect(0, y + 3, 128, 4);
        graphics.setColor(11462399);
        graphics.fillRect(0, y + 3 + 1 + 4, 128, 4);
        int x = offset;

        for (graphics.setColor(3758695); x < 128; x += 16) {
            if (x > 0) {
                graphics.drawLine(x, y + 3, x, y + 3 + 1 + 8);
            }
        }
    }

    public static void drawMessage(int y, String text) {
        if (text == null) {
            return;
        }
        Vector lines = new Vector();

        int start;
        int end;
        for (start = 0; start < text.length() && (end = text.indexOf("\n", start)) != -1; start = end + 1) {
            lines.addElement(text.substring(start, end));
        }

        lines.addElement(text.substring(start));
        int textHeight = 4 + lines.size() * (getFontHeight(256) + 1);
        graphics.setColor(16768768);
        graphics.fillRect(0, y, 128, 16 + textHeight);
        graphics.setColor(4608172);
        graphics.fillRect(100, y, 10, 16 + textHeight);
        graphics.setColor(4461056);
        graphics.fillRect(8, y + 8, 112, textHeight);
        graphics.setColor(5460819);
        graphics.fillRect(0, y + 16 + textHeight, 128, 1);
        y += 10;

        int line = 0;
        while (line < lines.size()) {
            drawTextWithFont(graphics, 256, (String) lines.elementAt(line), 128 >> 1, y, Graphics.HCENTER | Graphics.TOP);
            ++line;
            y += getFontHeight(256) + 1;
        }
    }

    public static String formatTime(int ms) {
        StringBuffer buf = new StringBuffer(8);
        int seconds = ms / 1000;
        int hundredths = ms % 1000 / 10;
        if (seconds >= 60) {
            buf.append(seconds / 60);
            buf.append(":");
            seconds %= 60;
        }
        if (seconds < 10) {
            buf.append("0");
        }
        buf.append(seconds);
        buf.append(".");
        if (hundredths < 10) {
            buf.append("0");
        }
        buf.append(hundredths);
        return buf.toString();
    }

    // Tables 1 and 4 store times negated, table 3 stores plain times, others store centimetres
    public static String formatScore(int tab, int value) {
        String text = null;
        if (tab == 0) {
            text = new StringBuffer().append(value).toString();
        } else if (tab == 1 || tab == 4) {
            value = -value;
            text = formatTime(value);
        } else if (tab == 3) {
            text = formatTime(value);
        } else {
            int meters = value / 100;
            value = value % 100;
            if (value < 10) {
                text = new StringBuffer("0").append(value)
                    .toString();
            } else {
                text = new StringBuffer().append(value).toString();
            }

            text = new StringBuffer().append(meters)
                .append('.')
                .append(text)
                .append('m')
                .toString();
        }

        return text;
    }

    public static void drawScoreboard() {
        PlayerRecord[] sorted = null;
        graphics.setColor(16768768);
        graphics.fillRect(0, 0, 128, 128);
        graphics.setColor(4608172);
        graphics.fillRect(100, 0, 10, 128);
        if (turnState != 6 && turnState != 8) {
            if (screen == 8) {
                scoreTab = 0;
            }
        } else {
            scoreTab = events[eventIndex];
        }
        if (scoreTab == 0) {
            drawSpriteAt(graphics, 46, 67, 39, Graphics.HCENTER | Graphics.BOTTOM, 0);
        } else {
            drawSpriteAt(graphics, 42 + scoreTab - 1, 64, 38, Graphics.HCENTER | Graphics.BOTTOM, 0);
        }

        drawFrame(getFontHeight(256), 45, 128 - (getFontHeight(256) << 1), getFontHeight(256) * 8, 5315840, 10521672, 1);
        if (turnState != 6 && turnState != 8 && screen != 8) {
            if (turnState != 7 && loadedTable != scoreTab) {
                loadScores(scoreTab);
            } else {
                boolean canScrollUp = false;
                if (scoreScroll > 0) {
                    canScrollUp = true;
                }

                boolean canScrollDown = false;
                if (scoreScroll < 5) {
                    canScrollDown = true;
                }

                drawScrollArrows(canScrollUp, canScrollDown);
            }
        } else {
            sorted = sortPlayers(scoreTab);
            if (playerCount > 5) {
                boolean canScrollUp = false;
                if (scoreScroll > 0) {
                    canScrollUp = true;
                }

                boolean canScrollDown = false;
                if (scoreScroll < 5) {
                    canScrollDown = true;
                }

                drawScrollArrows(canScrollUp, canScrollDown);
            }
        }
        listMarker = turnState != 7 && turnState != 6 && turnState != 8 && screen != 8 && screen != 9 ? -1
            : 40;
        // Leaves 16 extra pixels while a game is in progress.
        listMargin = gameInProgress ? 28 + 16 : 28;
        String title;
        if (screen == 8) {
            title = labels[70];
        } else if (turnState == 8) {
            title = labels[67];
        } else {
            title = labels[51 + scoreTab];
        }

        drawTextWithFont(graphics, 256, title, 128 >> 1, 48, Graphics.HCENTER | Graphics.TOP);
        for (int x = 15; x < 128 - 15; x += textWidth(256, "-") + 1) {
            drawTextWithFont(graphics, 256, "-", x, 48 + getFontHeight(256) - 1, Graphics.TOP | Graphics.LEFT);
        }
        int row = 0;
        int index = scoreScroll;
        int y = 48 + 2 * getFontHeight(256);
        while (row < 5) {
            String name;
            int rank;
            String scoreText;
            if (turnState != 6 && turnState != 8 && screen != 8) {
                int value = scoreValues[index * 5];
                name = scoreTexts[index * 2];
                rank = scoreValues[index * 5 + 1];
                if (blinkOn && (turnState == 7 || screen == 9)) {
                    if (scoreTab == 1 || scoreTab == 4) {
                        value = -value;
                    }

                    // Highlight the row that belongs to a player of this game
                    for (int k = 0; k < playerCount; ++k) {
                        if (name.equals(players[k].name)
                            && (turnState == 7 && value == players[k].eventResult
                                || screen == 9 && value == players[k].totalPoints)) {
                            graphics.setColor(9371648);
                            graphics.fillRect(getFontHeight(256), y, 128 - (getFontHeight(256) << 1), getFontHeight(256));
                            break;
                        }
                    }

                    if (scoreTab == 1 || scoreTab == 4) {
                        value = -value;
                    }
                }
                scoreText = formatScore(scoreTab, value);
            } else {
                if (index >= playerCount) {
                    return;
                }

                name = sorted[index].name;
                rank = index + 1;
                if (turnState != 8 && screen != 8) {
                    if (scoreTab == 1 || scoreTab == 4) {
                        // Negates only the sorted copy, so players keeps its stored sign.
                        sorted[index].eventResult = -sorted[index].eventResult;
                    }
                    if (index == 0 && sorted[index].eventResult > eventRecord) {
                        scoreText = new StringBuffer("* ")
                            .append(sorted[index].resultText)
                            .toString();
                    } else {
                        scoreText = sorted[index].resultText;
                    }
                } else {
                    int points = sorted[index].totalPoints;
                    if (index == 0 && points > overallRecord) {
                        scoreText = new StringBuffer("* ")
                            .append(points)
                            .toString();
                    } else {
                        scoreText = new StringBuffer().append(points)
                            .toString();
                    }
                }
            }

            drawTextWithFont(graphics, 256, new StringBuffer().append(rank < 10 ? " "
                                                                           : "")
                                       .append(rank)
                                       .append(".  ")
                                       .append(name)
                                       .toString(),
                             getFontHeight(256) + 3, y, Graphics.TOP | Graphics.LEFT);
            drawTextWithFont(graphics, 256, scoreText,
                             getFontHeight(256) + 128 - (getFontHeight(256) << 1) - 3, y,
                             Graphics.TOP | Graphics.RIGHT);
            ++row;
            y += getFontHeight(256);
            ++index;
        }

        if (turnState != 7 && screen != 8 && turnState != 6 && turnState != 8
            && screen != 9 && blinkOn) {
            drawTextWithFont(graphics, 256, "<", getFontHeight(256) + 3, 48, Graphics.TOP
                                                                      | Graphics.LEFT);
            drawTextWithFont(graphics, 256, ">", getFontHeight(256) + 128 - (getFontHeight(256) << 1) - 3, 48,
                             Graphics.TOP | Graphics.RIGHT);
        }
        if (turnState == 6 || turnState == 8 || screen == 8) {
            System.gc();
        }
    }

    public static void handleScoreboardKey(int key) {
        if (containsKey(key, keyOk)) {
            if (turnState == 6) {
                if (eventRank != -1) {
                    // Switches to the table of the event just played.
                    scoreTab = events[eventIndex];
                    loadScores(scoreTab);
                    redrawRequested = true;
                    turnState = 7;
                    if (eventRank < 5) {
                        scoreScroll = eventRank;
                    } else {
                        scoreScroll = 5;
                    }
                } else if (gameMode == 2) {
                    nextEvent();
                } else {
                    turnState = 8;
                    scoreScroll = 0;
                    redrawRequested = true;
                }
            } else if (turnState == 7) {
                clearScores();
                scoreTab = 0;
                if (eventIndex == events.length - 1) {
                    nextEvent();
                } else {
                    turnState = 8;
                    scoreScroll = 0;
                    redrawRequested = true;
                }
            } else if (turnState == 8) {
                nextEvent();
            } else if (screen == 8 || screen == 9) {
                if (screen != 8 || overallRank == -1) {
                    stopAllSounds();
                    System.gc();
                    releaseSound(2);
                    screen = 3;
                    endRequested = true;
                    System.gc();
                    return;
                }
                screen = 9;
                scoreTab = 0;
                if (overallRank < 5) {
                    scoreScroll = overallRank;
                } else {
                    scoreScroll = 5;
                }
            }
        } else {
            if (!gameInProgress) {
                if (containsKey(key, keyLeft)) {
                    --scoreTab;
                    if (scoreTab < 0) {
                        scoreTab = 4;
                    }
                    scoreScroll = 0;
                    blinkOn = true;
                }
                if (containsKey(key, keyRight)) {
                    ++scoreTab;
                    if (scoreTab > 4) {
                        scoreTab = 0;
                    }
                    scoreScroll = 0;
                    blinkOn = true;
                }
            }
            if (!gameInProgress || turnState == 7 || screen == 9
                || (turnState == 6 || turnState == 8 || screen == 8) && playerCount > 5) {
                if (containsKey(key, keyUp) && scoreScroll > 0) {
                    --scoreScroll;
                    redrawRequested = true;
                }
                if (containsKey(key, keyDown) && scoreScroll < 5) {
                    ++scoreScroll;
                    redrawRequested = true;
                }
            }
        }
    }

    // Default value for the given row of a table
    public static int defaultScore(int tab, int row) {
        if (tab == 0) {
            return 940 - row * 20;
        } else if (tab == 1) {
            return -(33000 + row * 3137);
        } else if (tab == 2) {
            return 2267 - row * 43;
        } else if (tab == 3) {
            return 27000 - (row + 1) * 1000;
        } else {
            return -(32000 + row * 1573);
        }
    }

    public static int defaultRatio(int tab, int row) {
        if (tab == 1) {
            return (-90000 - -(33000 + row * 3137)) / 228;
        } else if (tab == 2) {
            return (2267 - row * 43) * 250 / 2267;
        } else if (tab == 3) {
            return (27000 - (row + 1) * 1000) * 250 / 27000;
        } else if (tab == 4) {
            return (-80000 - -(32000 + row * 1573)) / 192;
        }
        return -1;
    }

    public static String defaultName(int creditType, int creditLevel) {
        return "Ace";
    }

    public static void startTitle() {
        titleTuneStart = frameCounter;
        titlePhaseStart = frameCounter;
        playSound(10, 128, 1);
    }

    // Draws the intro animation; animStep advances as the phases run out
    public static void drawTitle() {
        // The second tune starts once, 15500 ms after startTitle. The -1 marks it as already
        // started.
        if (titleTuneStart != -1 && frameCounter - titleTuneStart >= 15500) {
            titleTuneStart = -1;
            playSound(11, 128, 1);
        }

        if (animStep == 1) {
            animPos -= animSpeed;
            if (animSpeed > 32768) {
                animSpeed -= 16384;
            }
            if (animPos >> 16 <= 64) {
                animPos = 4194304;
                animStep = 3;
                titlePhaseStart = frameCounter;
                scroll = 0;
                animSpeed = 32768;
            }
        } else if (animStep == 3) {
            scroll = (frameCounter - titlePhaseStart) * 93 / 750;
            if (frameCounter - titlePhaseStart >= 750) {
                animStep = 4;
                titlePhaseStart = frameCounter;
            }
        } else if (animStep == 4) {
            animPos -= animSpeed;
            animSpeed += 16384;
            if (animPos >> 16 <= -38) {
                animStep = 5;
                titlePhaseStart = frameCounter;
            }
        }

        graphics.setColor(16768768);
        graphics.fillRect(0, 0, 128, 128);
        if (animStep <= 4) {
            drawSpriteAt(graphics, 62, animPos >> 16, 15, Graphics.HCENTER | Graphics.TOP, 0);
            if (animStep == 3) {
                setClipRect(graphics, 0, scroll, 128, 16);
                drawSpriteAt(graphics, 63, 64, 26, Graphics.HCENTER | Graphics.TOP, 0);
                setClipRect(graphics, 0, 0, 128, 128);
            }
        }

        if (animStep >= 6 && animStep < 10) {
            graphics.setColor(4608172);
            graphics.fillRect(100, 0, 10, 128);
        }
        if (animStep == 5) {
            scroll = (frameCounter - titlePhaseStart) * 128 / 500;
            graphics.setColor(4608172);
            graphics.fillRect(100, 128 - scroll, 10, scroll);
            if (frameCounter - titlePhaseStart >= 500) {
                animStep = 6;
                titlePhaseStart = frameCounter;
            }
        }
        if (animStep == 10) {
            int cycle = (frameCounter - titlePhaseStart)
                / 3500;
            if (frameCounter - titlePhaseStart > 3500) {
                scroll = 128 - ((frameCounter - titlePhaseStart) - cycle * 3500) * 128 / 500;
            } else {
                scroll = -((frameCounter - titlePhaseStart) - cycle * 3500) * 128 / 500;
            }
            graphics.setColor(4608172);
            graphics.fillRect(100, scroll, 10, 128);
        }
        if (animStep == 6) {
            animPos = (frameCounter - titlePhaseStart) * 94 / 500;
            drawSpriteAt(graphics, 66, -78 + animPos, 46, Graphics.TOP | Graphics.LEFT, 0);
            animPos = (frameCounter - titlePhaseStart) * 106 / 500;
            drawSpriteAt(graphics, 67, 128 - animPos, 67, Graphics.TOP | Graphics.LEFT, 0);
            if (frameCounter - titlePhaseStart >= 500) {
                animStep = 7;
                titlePhaseStart = frameCounter;
            }
        }
        if (animStep == 7) {
            scroll = (frameCounter - titlePhaseStart) * 22 / 250;
            drawSpriteAt(graphics, 64, 16 + 19, 54 - scroll, Graphics.TOP | Graphics.LEFT, 0);
            drawSpriteAt(graphics, 66, 16, 46, Graphics.TOP | Graphics.LEFT, 0);
            drawSpriteAt(graphics, 67, 16 + 6, 67, Graphics.TOP | Graphics.LEFT, 0);
            if (frameCounter - titlePhaseStart >= 250) {
                animStep = 8;
                titlePhaseStart = frameCounter;
            }
        }
        if (animStep == 8) {
            animPos = (frameCounter - titlePhaseStart) * 66 / 500;
            scroll = (frameCounter - titlePhaseStart) * 68 / 500;
            drawSpriteAt(graphics, 64, 16 + 19, 54, Graphics.BOTTOM | Graphics.LEFT, 0);
            drawSpriteAt(graphics, 65, 128 - animPos, 28 + scroll, Graphics.BOTTOM | Graphics.LEFT, 0);
            drawSpriteAt(graphics, 66, 16, 46, Graphics.TOP | Graphics.LEFT, 0);
            drawSpriteAt(graphics, 67, 16 + 6, 67, Graphics.TOP | Graphics.LEFT, 0);
            if (frameCounter - titlePhaseStart >= 500) {
                animStep = 9;
                titlePhaseStart = frameCounter;
            }
        }
        if (animStep == 9) {
            if (frameCounter - titlePhaseStart < 2000) {
                drawSpriteAt(graphics, 64, 16 + 19, 54, Graphics.BOTTOM | Graphics.LEFT, 0);
                drawSpriteAt(graphics, 65, 64 - 2, 62 + 34, Graphics.BOTTOM | Graphics.LEFT, 0);
                drawSpriteAt(graphics, 66, 16, 46, Graphics.TOP | Graphics.LEFT, 0);
                drawSpriteAt(graphics, 67, 16 + 6, 67, Graphics.TOP | Graphics.LEFT, 0);
            } else {
                animPos = (frameCounter - titlePhaseStart
                        - 2000) * 66 / 500;
                scroll = (frameCounter - titlePhaseStart
                          - 2000) * 68 / 500;
                if (scroll < 22) {
                    drawSpriteAt(graphics, 64, 16 + 19, 54 + scroll, Graphics.BOTTOM | Graphics.LEFT, 0);
                }
                drawSpriteAt(graphics, 65, 64 - 2 - animPos, 62 + 34
                             + scroll, Graphics.BOTTOM | Graphics.LEFT, 0);
                if (animPos > 40) {
                    drawSpriteAt(graphics, 66, 16 + (animPos - 40), 46, Graphics.TOP | Graphics.LEFT, 0);
                    drawSpriteAt(graphics, 67, 16 + 6 - (animPos - 40), 67, Graphics.TOP | Graphics.LEFT, 0);
                } else {
                    drawSpriteAt(graphics, 66, 16, 46, Graphics.TOP | Graphics.LEFT, 0);
                    drawSpriteAt(graphics, 67, 16 + 6, 67, Graphics.TOP | Graphics.LEFT, 0);
                }
                if (frameCounter - titlePhaseStart >= 3500) {
                    animStep = 10;
                    titlePhaseStart = frameCounter;
                }
            }
        }
        if (animStep == 10) {
            int cycle = (frameCounter - titlePhaseStart)
                / 3500;
            if (cycle < 0) {
                cycle = 0;
            }

            animPos = 64;
            scroll = 64;
            textX = 64;
            textY = 64;
            if (frameCounter - titlePhaseStart - cycle * 3500 < 800) {
                animPos = 64;
                scroll = (frameCounter - titlePhaseStart - cycle * 3500) * 64 / 800;
                textX = 256 - (frameCounter - titlePhaseStart - cycle * 3500) * 192 / 800;
                textY = 64;
            }

            if (frameCounter - titlePhaseStart - cycle * 3500 > 2300) {
                animPos = 64 - (frameCounter - titlePhaseStart - cycle * 3500
                             - 800 - 1500) * 64 / 800;
                scroll = 64;
                textX = 64;
                textY = 64 + (frameCounter - titlePhaseStart - cycle * 3500
                                - 800 - 1500) * 64 / 800;
            }

            drawSpriteAt(graphics, 42 + cycle % 4, animPos, scroll - 5, Graphics.HCENTER | Graphics.VCENTER, 0);
            graphics.setColor(4608172);
            drawTextWithFont(graphics, 0, labels[52 + cycle % 4], textX,
                             textY + (getSpriteHeight(42 + cycle % 4)
                                        >> 1), Graphics.HCENTER | Graphics.TOP);
            if (frameCounter - titlePhaseStart >= 21500) {
                instance.keyPressed(keySelect[0] - 20);
            }
        }
    }


	public static boolean groundRedraw;

	public static int phaseStartTime;
	public static boolean missed;
	public static int runSpeed;
	public static byte lastCountdownSecond;
	public static String resultText;
	public static int lastLoaderFrame;

	public static int selectedEvent;

	public static String[] playerNames;
	public static int setupRow;
	public static int setupMode;
	public static int autoFire;
	public static int steerStartTime;

	public static int warningBlinkTime;
	public static int bandHalfWidth;
	public static int animFrame2;
	public static int barY;

	public static int alertLevel;
	public static int jumpPhaseTime;
	public static int runUpStart;
	public static int jumpDistance;
	public static int jumpHeight;
	public static int attackPower;
	public static int energyMax;

	public static void nextEvent() {
		eventRank = -1;
		groundRedraw = false;
		// eventIndex is incremented before use, so a new sequence must start at -1. Running past
		// the last event ends the whole sequence instead of starting another event.
		if (++eventIndex >= events.length) {
			finishEvents();
			return;
		}
		if (!canContinue) {
			for (byte player = 0; player < playerCount; player++) {
				players[player].bonusPoints = 0;
				players[player].eventResult = 0;
				players[player].resultText = "";
			}
		}
		activeSlot = 0;
		missed = false;
		lastCountdownSecond = -1;
		showEventIntro();
		System.gc();
		byte gameType = events[eventIndex];
		if (gameType == 1) {
			startRace();
		}

		if (gameType == 3) {
			startBalance();
		}

		if (gameType == 2) {
			startJump();
		}

		if (gameType == 4) {
			startDescent();
		}

		System.gc();
		clearKeys();

		if (gameMode == 1) {
			try {
				writeRecord("ppgcontinue", serialize());
			} catch (Exception exception1) {
			}
		}
	}

	public static void stopEvent() {
		if (events != null && eventIndex < events.length) {
			byte gameType = events[eventIndex];
			System.gc();

			if (gameType == 1) {
				stopRace();
			}

			if (gameType == 3) {
				stopBalance();
			}

			if (gameType == 2) {
				stopJump();
			}

			if (gameType == 4) {
				stopDescent();
			}

			System.gc();
		}

	}

	public static void startEvents() {
		loadSprites(3);
		loadSound(4);
		loadStrings(2);
		loadScores(0);
		overallRecord = scoreValues[0];
		overallRank = -1;
		loadContinueGame();
		if (canContinue) {
			missed = false;
			// An active slot past the last player means the saved event had already finished, so
			// the script moves to the next one, which starts it (or ends the sequence) by itself.
			if (activeSlot >= playerCount) {
				nextEvent();
				return;
			}
			showEventIntro();
			System.gc();
			byte gameType = events[eventIndex];
			if (gameType == 1) {
				startRace();
			}

			if (gameType == 3) {
				startBalance();
			}

			if (gameType == 2) {
				startJump();
			}

			if (gameType == 4) {
				startDescent();
			}

			System.gc();
			clearKeys();
		} else {
			clearContinue();
			// Set to -1 so the increment in nextEvent lands on the first event.
			eventIndex = -1;
			nextEvent();
		}
	}

	public static void finishEvents() {
		System.gc();
		unloadSprites(3);
		clearStrings(4);
		releaseSound(2);
		System.gc();

		deleteRecord("ppgcontinue");
		itemTable[1] = 2;

		if (gameMode == 1) {
			for (int player = 0; player < playerCount; player++) {
				byte result = (byte) addScore(0, players[player].name, players[player].totalPoints, 0, 0, null);
				// Keeps the lowest result from addScore across all players, where -1 means none
				// yet. A player who is not placed (-1) leaves it as it is.
				if (result != -1 && (result < overallRank || overallRank == -1)) {
					overallRank = result;
				}
			}

			turnState = 0;
			loadSound(2);
			screen = 8;
			playSound(5, 128, 1);
			scoreScroll = 0;
		} else {
			endRequested = true;
		}

		redrawRequested = true;
	}

	public static void endPlayerTurn() {
		if (gameMode == 3) {
			turnState = 10;
			return;
		}
		byte gameType = events[eventIndex];
		if (gameType == 2) {
			if (++attempt > 3) {
				byte result;
				if ((result = (byte) addScore(2, players[activeSlot].name, players[activeSlot].eventResult,
						players[activeSlot].bonusPoints, 0, null)) != -1
						&& (result < eventRank || eventRank == -1)) {
					eventRank = result;
				}

				players[activeSlot].commitTurn();
				activeSlot++;
				if (activeSlot < playerCount) {
					resetJump(true);
					turnState = 2;
				} else {
					turnState = 6;
				}
			} else {
				resetJump(false);
				runUpStart = currentTime;
				jumpPhaseTime = currentTime;
				turnState = 2;
			}
		} else if (gameType == 3) {
			if (++attempt > 2) {
				byte result;
				if ((result = (byte) addScore(3, players[activeSlot].name, players[activeSlot].eventResult,
						players[activeSlot].bonusPoints, 0, null)) != -1
						&& (result < eventRank || eventRank == -1)) {
					eventRank = result;
				}

				players[activeSlot].commitTurn();
				activeSlot++;
				if (activeSlot < playerCount) {
					resetBalance(true);
					turnState = 2;
				} else {
					turnState = 6;
				}
			} else {
				resetBalance(false);
				turnState = 2;
			}
		} else {
			byte result;
			// events 1 and 4 store their score negated
			if ((result = (byte) addScore(gameType, players[activeSlot].name,
					players[activeSlot].eventResult * (gameType != 1 && gameType != 4 ? 1 : -1),
					players[activeSlot].bonusPoints, 0, null)) != -1
					&& (result < eventRank || eventRank == -1)) {
				eventRank = result;
			}

			players[activeSlot].commitTurn();
			activeSlot++;
			if (activeSlot < playerCount) {
				if (gameType == 1) {
					resetRaceState();
				} else if (gameType == 4) {
					generateTrack();
				}

				turnState = 2;
			} else {
				turnState = 6;
			}
		}

		if (turnState == 6) {
			stopEvent();
			scoreScroll = 0;
			redrawRequested = true;
			clearKeys();
		}

		if (gameMode == 1) {
			try {
				writeRecord("ppgcontinue", serialize());
			} catch (Exception exception1) {
			}
		}

		canContinue = false;
	}

	public static void drawMenuPanel() {
		graphics.setColor(16768768);
		graphics.fillRect(0, 0, 128, 128);
		graphics.setColor(4608172);
		graphics.fillRect(100, 0, 10, 128);
		// With confirmShown the panel stops after the frame. The dashes and highlight bar are drawn
		// only without it.
		if (confirmShown) {
			int fontHeight = getFontHeight(256);
			drawFrame(fontHeight, fontHeight, 128 - fontHeight * 2, 128 - fontHeight * 3 - 1, 5315840, 13145600, 1);
			return;
		}
		int fontHeight = getFontHeight(256);
		drawFrame(fontHeight, fontHeight, 128 - fontHeight * 2, 128 - fontHeight * 3 - 1, 5315840, 13145600, 1);
		if (!confirmShown) {
			if (menuMode == 1 || menuMode == 0) {
				for (int x = 15; x < 113; x += textWidth(256, "-") + 1) {
					drawTextWithFont(graphics, 256, "-", x, 14 + getFontHeight(256) - 1, Graphics.TOP | Graphics.LEFT);
				}
			}

			if (menuMode == 0) {
				drawHighlightBar(measureCurrentLabel(256), highlightY);
			}
		}

	}

	public static void initGameData() {
		screen = 2;
		loadContinueGame();
		loadItemTable(gameItemRecords);
		parseMenuEntry(newGameMenu, 0);
		parseMenuEntry(playerSetupMenu, 0);
		parseMenuEntry(eventSelectMenu, 0);
		parseMenuEntry(highScoresMenu, 0);
		parseMenuEntry(helpMenu, 0);
		parseMenuEntry(rulesPage, 0);
		parseMenuEntry(raceHelpPage, 0);
		parseMenuEntry(jumpHelpPage, 0);
		parseMenuEntry(balanceHelpPage, 0);
		parseMenuEntry(descentHelpPage, 0);
		addChild(0, 17, 1);
		addChild(0, 23, 3);
		addChild(0, 24, 6);
	}

	public static void startMode(int menuIndex) {
		if (menuIndex == 12) {
			playRequested = true;
			requestEnd();
		}

		if (menuIndex == 0) {
			events = new byte[] { 1, 2, 3, 4 };
			gameMode = 1;
			screen = 6;
			canContinue = true;
			playRequested = true;
			startEvents();
		}
		if (menuIndex == 18 || menuIndex == 19 || menuIndex == 20) {
			clearContinue();
			playerCount = 1;
		}
		if (menuIndex == 18) {
			loadPlayerNames();
			screen = 5;
			gameMode = 1;
			pushMenu(7);
		}
		if (menuIndex == 19) {
			loadPlayerNames();
			screen = 5;
			gameMode = 2;
			selectedEvent = 0;
			pushMenu(8);
		}
		if (menuIndex == 20) {
			screen = 7;
			gameMode = 3;
			selectedEvent = 0;
			pushMenu(8);
		}

	}

	public static void openState(int stateId) {
		if (stateId == 7) {
			loadPlayerNames();
		}
		if (stateId == 8 || stateId == 9) {
			if (stateId == 9) {
				scoreTab = 0;
				scoreScroll = 0;
				loadedTable = -1;
			}
			System.gc();
		}

	}

	public static void drawState(int stateId) {
		if (stateId == 7) {
			drawNameList();
		}
		if (stateId == 8) {
			drawLevelSelect();
		}
		if (stateId == 9) {
			drawScoreboard();
		}
		drawSoftKeys(leftSoftKey, rightSoftKey);
	}

	public static void handleKey(int key, int state) {
		if (state == 7) {
			handleNameListKey(key);
		} else if (isEqual(key, 13)) {
			activateItem(13, 1);
		} else if (state == 8) {
			handleEventSelectKey(key);
		} else if (state == 9) {
			handleScoreboardKey(key);
		}
	}

	public static void stateKeyReleased(int key, int state) {
	}

	public static void drawHighlightBar(int width, int y) {
		if (blinkOn) {
			int half = width >> 1;

			for (int i = y + 1; i < y + getFontHeight(256); i += 2) {
				graphics.setColor(16748288);
				graphics.drawLine(64 + half + 5, i, 113, i);
				graphics.drawLine(15, i, 64 - half - 5, i);
				graphics.setColor(8323072);
				graphics.drawLine(64 + half + 5, i + 1, 113, i + 1);
				graphics.drawLine(15, i + 1, 64 - half - 5, i + 1);
			}

		}
	}

	public static void updateLoader(int kind, int index) {
		// Calls drawLoader at most once per 200 frames. lastLoaderFrame holds the frame of the last
		// call, and tick resets it to 0.
		if (frameCounter - lastLoaderFrame > 200) {
			drawLoader();
			lastLoaderFrame = frameCounter;
		}

	}

	public static void drawSpinningDots() {
		graphics.setColor(16768768);
		graphics.fillRect(0, 0, 128, 128);
		if (cosTable == null || sinTable == null) {
			initTrigTables();
		}

		if (cosTable.length == 360 && sinTable.length == 360) {
			int phase = frameCounter >> 2;
			if (phase < 0) {
				phase = -phase;
			}

			int angle = phase % 360;

			int index = 0;
			while (index < 5) {
				if (angle < 0) {
					angle += 360;
				}

				graphics.setColor(loaderColors[index]);
				graphics.fillArc(64 + (cosTable[angle] * 20 >> 16), 64 + (sinTable[angle] * 20 >> 16), 5, 5, 0, 360);
				index++;
				angle -= 20;
			}

		}
	}

	public static void drawLevelSelect() {
		graphics.setColor(16768768);
		graphics.fillRect(0, 0, 128, 128);
		graphics.setColor(4608172);
		graphics.fillRect(100, 0, 10, 128);
		drawSpriteAt(graphics, 42 + selectedEvent, 64, 38, Graphics.HCENTER | Graphics.BOTTOM, 0);
		drawFrame(getFontHeight(256), 45, 128 - (getFontHeight(256) << 1), 67, 5315840, 10521672, 1);
		drawTextWithFont(graphics, 256, labels[50], 64, 57, Graphics.HCENTER | Graphics.BOTTOM);
		for (int x = 15; x < 113; x += textWidth(256, "-") + 1) {
			drawTextWithFont(graphics, 256, "-", x, 56, Graphics.TOP | Graphics.LEFT);
		}

		int index = 0;
		int y = 73;

		while (index < 4) {
			if (selectedEvent == index) {
				drawHighlightBar(textWidth(256, labels[52 + index]), y - getFontHeight(256));
			}

			drawTextWithFont(graphics, 256, labels[52 + index], 64, y, Graphics.HCENTER | Graphics.BOTTOM);
			index++;
			y += 11;
		}

		// These are the soft-key labels for this screen, which drawState passes to drawSoftKeys.
		leftSoftKey = 27;
		rightSoftKey = 28;
	}

	public static void handleEventSelectKey(int key) {
		if (containsKey(key, upKeys)) {
			if (--selectedEvent < 0) {
				selectedEvent = 3;
			}
		} else if (containsKey(key, downKeys)) {
			if (++selectedEvent > 3) {
				selectedEvent = 0;
			}
		} else if (containsKey(key, fireKeys)) {
			// Each entry maps to a list holding one event, whose type is selectedEvent + 1.
			if (selectedEvent == 0) {
				events = new byte[] { 1 };
			}

			if (selectedEvent == 1) {
				events = new byte[] { 2 };
			}

			if (selectedEvent == 2) {
				events = new byte[] { 3 };
			}

			if (selectedEvent == 3) {
				events = new byte[] { 4 };
			}

			if (gameMode == 3) {
				loadSprites(4);
				playerCount = 1;
				players = new PlayerRecord[playerCount];
				players[0] = new PlayerRecord("playman1", 0, 0, 0, "");
				screen = 6;
				startEvents();
				playRequested = true;
			} else {
				loadPlayerNames();
				screen = 5;
				pushMenu(7);
			}
		}
	}

	public static void rebuildTables() {
		initTrigTables();
	}

	public static void preparePlay() {
		System.gc();
		loadStrings(3);
		System.gc();
		endRequested = false;
		aux = currentTime;
	}

	public static void requestEnd() {
		endRequested = true;
	}

	public static void endTurn() {
		clearScores();
		turnState = -1;
		stopEvent();
		releaseSound(3);
		if (gameMode == 3) {
			unloadSprites(4);
		}

		System.gc();
	}

	public static void handleInput(int key) {
		boolean continuePressed = containsKey(key, okKeys);
		boolean backPressed = containsKey(key, backKeys);
		// Only states other than 8, 9 and 10 read the event type, so eventIndex must point into
		// events here.
		if (screen != 9 && screen != 10 && screen != 8) {
			byte gameType = events[eventIndex];
			if (screen == 6) {
				if (turnState == 1 && (!backPressed || continuePressed)) {
					clearScores();
					if (gameMode == 3) {
						int fontHeight = getFontHeight(256);
						wrapText(256, labels[46 + gameType - 1], 128 - fontHeight * 4, 128 - fontHeight * 4);
						scrollLine = 0;
						turnState = 9;
					} else {
						turnState = 2;
						if (!canContinue) {
							activeSlot = 0;
						}
					}
				} else if (turnState == 9) {
					if (continuePressed) {
						turnState = 2;
						activeSlot = 0;
					} else if (containsKey(key, upKeys) && scrollLine > 0) {
						scrollLine--;
					} else if (containsKey(key, downKeys) && scrollLine < lastFirstLine) {
						scrollLine++;
					} else if (backPressed) {
						openPauseMenu();
					}
				} else if (turnState == 2) {
					// Leaving the ready prompt records when the phase started and sets lastDigit to
					// 0.
					turnState = 3;
					phaseStartTime = currentTime;
					lastDigit = 0;
				} else if (turnState == 4 && !backPressed) {
					if (gameType == 1) {
						handleRaceKey(key);
					} else if (gameType == 3) {
						handleBalanceKey(key);
					} else if (gameType == 2) {
						handleJumpKey(key);
					} else if (gameType == 4) {
						handleDescentKey(key);
					}
				} else if (turnState == 11) {
					endPlayerTurn();
				} else if (turnState == 10) {
					if (containsKey(key, okKeys)) {
						if (gameType == 1) {
							resetRaceState();
						} else if (gameType == 3) {
							resetBalance(true);
						} else if (gameType == 2) {
							resetJump(true);
						} else if (gameType == 4) {
							generateTrack();
						}

						turnState = 2;
					} else if (isEqual(key, 13)) {
						endRequested = true;
					}
				} else if (!continuePressed && backPressed || turnState != 6 && turnState != 8 && turnState != 7) {
					if (backPressed) {
						openPauseMenu();
					}
				} else {
					handleScoreboardKey(key);
				}
			}
			return;
		}
		if (!continuePressed && backPressed) {
			openPauseMenu();
		} else {
			handleScoreboardKey(key);
		}
	}

	public static void handleKeyReleased(int y) {
		// Pointer steering applies only to event type 3 while turnState is 5 or less.
		if (screen == 6 && turnState <= 5 && events[eventIndex] == 3) {
			setSteering(y);
		}

	}

	public static boolean tick() {
		if (dirty) {
			redrawRequested = true;
		}

		// This is checked before exitRequested, so a back request wins. The saved game is reloaded,
		// except in game mode 3.
		if (endRequested) {
			if (gameMode != 3) {
				loadContinueGame();
			}

			lastLoaderFrame = 0;
			return false;
		}
		if (exitRequested) {
			return true;
		}
		if (screen != 8 && screen != 10 && screen != 9 && turnState != 7) {
			if (screen == 6) {
				byte gameType = events[eventIndex];
				if (gameType == 1) {
					updateRace();
				} else if (gameType == 3) {
					updateBalance();
				} else if (gameType == 2) {
					updateJump();
				} else if (gameType == 4) {
					updateDescent();
				}

				if (screen != 8 && screen != 9 && turnState != 6 && turnState != 8) {
					redrawRequested = true;
				}

				return true;
			}
			return false;
		}
		redrawRequested = true;
		return true;
	}

	public static void drawGame() {
		leftSoftKey = -1;
		rightSoftKey = -1;
		if (screen != 8 && screen != 9) {
			byte gameType = events[eventIndex];
			if (turnState >= 2 && turnState <= 5 || turnState == 10 || turnState == 11) {
				if (gameType == 1) {
					drawRace();
				} else if (gameType == 3) {
					drawBalance();
				} else if (gameType == 2) {
					drawJump();
				} else if (gameType == 4) {
					drawDescent();
				}

				if (gameMode == 3 && turnState == 10) {
					drawMessage(0, labels[68]);
					leftSoftKey = 24;
					rightSoftKey = 25;
				}

				if (turnState == 11) {
					drawMessage(0, (new StringBuffer()).append(players[activeSlot].name).append('\n')
							.append(resultText)
							.append('\n').append(labels[69]).toString());
					drawHighlightBar(textWidth(256, labels[69]), 10 + (getFontHeight(256) + 1) * 2);
				}
			}

			if (turnState == 2) {
				StringBuffer buffer = new StringBuffer();
				buffer.append(players[activeSlot].name);
				buffer.append("\n");
				// An attempt of -1 shows labels[60]. Otherwise the attempt number selects a
				// label from 61 on; for example, attempt 2 shows labels[62].
				if (attempt != -1) {
					buffer.append(labels[61 + attempt - 1]);
				} else {
					buffer.append(labels[60]);
				}

				buffer.append("\n");
				buffer.append(labels[69]);
				drawMessage(0, buffer.toString());
				drawHighlightBar(textWidth(256, labels[69]), 10 + (getFontHeight(256) + 1) * 2);
				redrawRequested = true;
			} else if (turnState == 9) {
				graphics.setColor(16768768);
				graphics.fillRect(0, 0, 128, 128);
				graphics.setColor(4608172);
				graphics.fillRect(100, 0, 10, 128);
				int fontHeight = getFontHeight(256);
				drawFrame(fontHeight, fontHeight, 128 - fontHeight * 2, 128 - fontHeight * 2 - 2, 5315840, 13145600, 1);
				drawTextList(graphics, 256, fontHeight * 2, fontHeight * 2, scrollLine);
				boolean canScrollUp = false;
				if (scrollLine > 0) {
					canScrollUp = true;
				}

				boolean canScrollDown = false;
				if (scrollLine < lastFirstLine) {
					canScrollDown = true;
				}

				drawScrollArrows(canScrollUp, canScrollDown);
				leftSoftKey = 40;
				rightSoftKey = 44;
			} else if (turnState == 1) {
				drawEventIntro();
				redrawRequested = true;
			} else if (turnState == 6) {
				graphics.setColor(16768768);
				graphics.fillRect(0, 0, 128, 128);
				graphics.setColor(4608172);
				graphics.fillRect(100, 0, 10, 128);
				drawScoreboard();
				redrawRequested = false;
				leftSoftKey = 40;
				rightSoftKey = -1;
			} else if (turnState == 8 || turnState == 7) {
				drawScoreboard();
				if (turnState == 8) {
					redrawRequested = false;
				}
			}

			drawSoftKeys(leftSoftKey, rightSoftKey);
			dirty = false;
			return;
		}
		drawScoreboard();
		drawSoftKeys(leftSoftKey, rightSoftKey);
	}

	public static void loadPlayerNames() {
		playerNames = new String[10];
		setupRow = -2;
		setupMode = 1;
		lastDigit = -1;
		lastDigitTime = frameCounter;
		int count = 0;

		try {
			byte[] data = readRecord("ppgdefnames");
			ByteArrayInputStream stream = new ByteArrayInputStream(data);
			count = stream.read();

			for (int index = 0; index < count; index++) {
				byte[] buf = new byte[stream.read()];
				stream.read(buf, 0, buf.length);
				playerNames[index] = new String(buf);
			}
		} catch (Exception exception1) {
		}

		// fill the remaining slots with default names
		for (int i = count; i < 10; i++) {
			playerNames[i] = (new StringBuffer("playman")).append(i + 1).toString();
		}

		clearKeys();
	}


    public static int nearScrollX;
    public static int farScrollX;
    public static int midScrollX;
    public static boolean pressed;
    public static boolean pressScored;
    private static int lastIndex = -1;
    public static int[] auxTable;
    public static byte subState;
    public static int bonusScore;
    public static int heading;
    public static int lockHeading;
    public static int animFrame;
    public static int bonusTimer;
    public static boolean hasCrashed;
    public static int runnerX;
    public static int runnerTargetX;
    public static byte lastDifficulty;
    public static byte carFrame;
    public static int finishTime;
    public static byte runnerState;
    public static byte[] balanceFrames;
    public static short[] frameDurations;

    public static void drawNameList()
    {
        graphics.setColor(16768768);
        graphics.fillRect(0, 0, 128, 128);
        graphics.setColor(4608172);
        graphics.fillRect(100, 0, 10, 128);

        int fontHeight = getFontHeight(256);
        int margin = fontHeight;
        int frameWidth = 128 - margin * 2;
        
        drawFrame(margin, margin, frameWidth, getFontHeight(256) * 11 + 1, 5315840, 13145600, 1);
        
        if (setupRow == -2)
        {
            if (blinkOn)
                drawHighlightBar(textWidth(256, labels[15]), 30);
                
        }
        else if (setupRow == -1)
        {
            if (blinkOn)
            {
                int countWidth = textWidth(256, "< " + labels[16] + ": " + playerCount + " >");
                drawFrame(64 - countWidth / 2 - getFontHeight(256), 30 + (getFontHeight(256) + 2), countWidth + getFontHeight(256) * 2, getFontHeight(256), 6946816, 16746496, 1);
            }

        }
        else
        {
            int columnX = ((setupRow) & 1) == 0 ? 15 : 64;
            int rowY = 30 + (getFontHeight(256) + 2) + (getFontHeight(256) + 2) + (setupRow / 2) * (getFontHeight(256) + 2);

            if (blinkOn || setupMode == 2)
                drawFrame(columnX - 1, rowY, 48, getFontHeight(256), 6946816, 16746496, 1);
        }
        
        graphics.setColor(16711680);
        drawTextWithFont(graphics, 256, labels[14], 64, 14, Graphics.HCENTER | Graphics.TOP);
        
        for (int x = 15; x < 113; x += textWidth(256, "-") + 1)
            drawTextWithFont(graphics, 256, "-", x, 14 + getFontHeight(256) - 1, Graphics.TOP | Graphics.LEFT);

        if (setupRow == -2)
            graphics.setColor(16777215);
            
        else
            graphics.setColor(11184810);
            
        drawTextWithFont(graphics, 256, labels[15], 64, 30, Graphics.HCENTER | Graphics.TOP);

        if (setupRow == -1)
            graphics.setColor(16777215);
            
        else
            graphics.setColor(11184810);
            
        drawTextWithFont(graphics, 256, "< " + labels[16] + ": " + playerCount + " >", 64, 30 + (getFontHeight(256) + 2), Graphics.HCENTER | Graphics.TOP);
        int y = 30 + (getFontHeight(256) + 2) + (getFontHeight(256) + 2);

        for (int slot = 0; slot < 10; slot++)
        {
            String label = slot < playerCount ? playerNames[slot] : null;

            if (setupMode == 2 && slot == setupRow)
            {
                if (blinkOn)
                    label = label + '_';
                    
            }
            else if (label == null)
            {
                label = "--------";
            }

            int columnX = (slot & 1) == 0 ? 15 : 64;

            if (slot == setupRow)
                graphics.setColor(16777215);
                
            else
                graphics.setColor(11184810);
                
            drawTextWithFont(graphics, 256, label, columnX, y, Graphics.TOP | Graphics.LEFT);

            if ((slot & 1) == 1)
                y += getFontHeight(256) + 2;
        }

        if (setupMode == 1)
        {
            leftSoftKey = 27;
            rightSoftKey = 28;
            
        }
        else
        {
            leftSoftKey = 17;
            rightSoftKey = 18;
        }
    }

    public static void handleNameListKey(int key)
    {
        if (setupMode == 1)
        {
            if (isEqual(key, 13))
            {
                screen = 3;
                activateItem(13, 1);
            }
            else if (containsKey(key, upKeys) || setupRow != -1 && containsKey(key, leftKeys))
            {
                if (--setupRow < -2)
                    setupRow = playerCount - 1;
                    
                blinkOn = true;
            }
            else if (containsKey(key, downKeys) || setupRow != -1 && containsKey(key, rightKeys))
            {
                if (++setupRow == playerCount)
                    setupRow = -2;
                    
                blinkOn = true;
            }
            else if (setupRow == -1)
            {
                if (containsKey(key, leftKeys))
                {
                    if (--playerCount == 0)
                        playerCount = 10;
                        
                    blinkOn = true;
                }
                else if (containsKey(key, rightKeys) || containsKey(key, fireKeys))
                {
                    if (++playerCount > 10)
                        playerCount = 1;
                        
                    blinkOn = true;
                }
            }
            else if (containsKey(key, fireKeys))
            {
                if (setupRow == -2)
                {
                    players = new PlayerRecord[playerCount];
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    byteArrayOutputStream.write(playerCount);

                    for (int slot = 0; slot < playerCount; slot++)
                    {
                        String name = playerNames[slot];

                        if ("".equals(name))
                            name = "playman" + (slot + 1);

                        players[slot] = new PlayerRecord(name);
                        byte bytes[] = name.getBytes();
                        byteArrayOutputStream.write(bytes.length);
                        byteArrayOutputStream.write(bytes, 0, bytes.length);
                    }

                    try
                    {
                        writeRecord("ppgdefnames", byteArrayOutputStream.toByteArray());
                    }
                    catch (Exception exception)
                    {
                    }
                    playerNames = null;
                    screen = 6;

                    // Game mode 1 plays events 1 to 4 in order.
                    if (gameMode == 1)
                        events = (new byte[]
                        {
                            1, 2, 3, 4
                        });

                    clearContinue();
                    startEvents();
                    playRequested = true;
                }
                else if (setupRow >= 0)
                {
                    if (playerNames[setupRow].startsWith("playman"))
                        playerNames[setupRow] = "";

                    setupMode = 2;
                    // lastDigit -1 means no previous key, so the first digit appends a new
                    // character.
                    lastDigit = -1;
                    charIndex = 0;
                }
            }
        }
        else if (containsKey(key, nameDoneKeys))
        {
            // The nameDoneKeys keys are also in fireKeys: in navigation they open a slot, and in
            // editing they close it.
            if ("".equals(playerNames[setupRow]))
                playerNames[setupRow] = "playman" + (setupRow + 1);

            setupMode = 1;
            blinkOn = true;
        }
        else if (isEqual(key, 13))
        {
            if (playerNames[setupRow].length() > 0)
                playerNames[setupRow] = playerNames[setupRow].substring(0, playerNames[setupRow].length() - 1);

            lastDigitTime = frameCounter;
        }
        else
        {
            int digit;

            if ((digit = keyToDigit(key)) != -1)
            {
                String name = playerNames[setupRow];

                // the same key pressed again within a second cycles the last character
                if (lastDigit == digit && frameCounter - lastDigitTime < 1000)
                {
                    if (++charIndex >= charMap[digit].length)
                        charIndex = 0;

                    if (name.length() > 0)
                        name = name.substring(0, name.length() - 1);

                    playerNames[setupRow] = name + charMap[digit][charIndex];
                }
                else
                {
                    charIndex = 0;

                    if (name.length() == 8)
                        name = name.substring(0, name.length() - 1);

                    playerNames[setupRow] = name + charMap[digit][charIndex];
                }

                lastDigit = digit;
                lastDigitTime = frameCounter;
            }
        }
    }

    public static void showEventIntro()
    {
        turnState = 1;
        playSound(12, 128, 1);
        StringBuffer stringBuffer = new StringBuffer();
        // events holds 1-based event numbers. event is the 0-based event used for labels 52+
        // and 56+ and for score record 1+event.
        byte event = (byte)(events[eventIndex] - 1);
        loadScores(1 + event);
        eventRecord = scoreValues[0];
        stringBuffer.append(labels[52 + event]);
        stringBuffer.append("\n");
        stringBuffer.append(labels[56 + event]);
        stringBuffer.append("\n");
        stringBuffer.append("\n");
        stringBuffer.append("* ");
        stringBuffer.append(formatScore(1 + event, eventRecord));
        // The wrap size matches the drawEventIntro text frame, which is 128 - 2fh wide and 67
        // high, minus fh of padding on each side.
        wrapText(256, stringBuffer.toString(), 128 - (getFontHeight(256) << 1) - getFontHeight(256) * 2, 67 - getFontHeight(256) * 2);
        clearKeys();
        phaseStartTime = currentTime;
        redrawRequested = true;
    }

    public static void drawEventIntro()
    {
        byte event = (byte)(events[eventIndex] - 1);
        graphics.setColor(16768768);
        graphics.fillRect(0, 0, 128, 128);
        graphics.setColor(4608172);
        graphics.fillRect(100, 0, 10, 128);
        drawSpriteAt(graphics, 42 + event, 64, 38, Graphics.HCENTER | Graphics.BOTTOM, 0);
        drawFrame(getFontHeight(256), 45, 128 - (getFontHeight(256) << 1), 67, 5315840, 10521672, 1);
        drawTextList(graphics, 256, 64 - ((128 - (getFontHeight(256) << 1)) / 2 - getFontHeight(256)), 45 + getFontHeight(256), 0);
        drawTextWithFont(graphics, 256, labels[69], 64, 107 - getFontHeight(256), Graphics.HCENTER | Graphics.TOP);
        drawHighlightBar(textWidth(256, labels[69]), 107 - getFontHeight(256));
        leftSoftKey = 40;
        rightSoftKey = 44;
    }

    public static void startRace()
    {
        attempt = -1;
        trackMarks = new int[42];
        resetRaceState();
        loadSprites(1);
        loadSound(1);
    }

    public static int trackMarks[];

    public static void stopRace()
    {
        trackMarks = null;
        unloadSprites(1);
        releaseSound(1);
    }

    public static void resetRaceState()
    {
        timeText = "00:00.00";
        nearScrollX = -10;
        midScrollX = -10;
        farScrollX = 0;
        bonusTimer = 0;
        finishLineX = 4096000;
        autoFire = 0;
        boostCount = 0;
        hasCrashed = false;
        runnerX = 15;
        runnerTargetX = 15;
        runnerState = 1;
        lastDifficulty = 0;
        animFrame = 0;
        carFrame = 0;
        boostPipBlinks = 0;
        runStep = 256;
        heading = 46080;
        runSpeed = 15;
        turnDirection = false;
        missed = false;
        pressed = false;
        pressScored = false;
        canSteer = true;
        lockHeading = -1;
        windowStart = 135;
        windowEnd = 180;
        halfTurnScored = false;
        boostBlinkTime = -1;
        boostPipOn = true;

        // positions are kept in 8-bit fixed point
        for (int i = 0; i < 40; i++)
            trackMarks[i] = (i * 16000) / 40 - runnerX << 8;

        for (int i = 0; i < 2; i++)
            trackMarks[40 + i] = 16000 - runnerX * (i + 1) << 8;

        redrawRequested = true;
        steerStartTime = currentTime;
        phaseStartTime = currentTime;
        animClock = currentTime;
    }

    public static int windowStart;

    public static void updateRace()
    {
        if (turnState == 3)
        {
            // This is a three-second countdown. Steering (runnerState 3) opens 500 ms after the
            // race starts.
            if (currentTime - phaseStartTime >= 3000)
            {
                turnState = 4;
                phaseStartTime = currentTime;
                raceStartTime = currentTime;
                runnerState = 2;
                steerStartTime = currentTime;
                groundRedraw = true;
            }

            redrawRequested = true;
        }

        if (turnState == 4)
        {
            if (runnerState != 4)
                updateElapsed();

            advanceCar();

            if (runnerState != 2)
                steerCar();
                
            else if (currentTime - steerStartTime > 500)
                runnerState = 3;

            phaseStartTime = currentTime;
        }

        if (turnState == 5)
        {
            // After the finish, runSpeed drains by one per tick. Each boost spent refills it to
            // 30, and with no boost left it drops to 0, so the car stops advancing.
            runSpeed--;

            if (runSpeed < 14)
                if (boostCount > 0)
                {
                    boostCount--;
                    runSpeed = 30;

                }
                else
                {
                    runSpeed = 0;
                }

            if (runSpeed >= 14)
                advanceCar();

            phaseStartTime = currentTime;

            // State 11 follows 3000 ms after the finish, which finishTime holds.
            if (currentTime - finishTime >= 3000)
            {
                carFrame = 0;
                turnState = 11;
                redrawRequested = true;
            }
        }
    }

    public static void drawRace()
    {
        if (groundRedraw)
        {
            graphics.setColor(7708876);
            graphics.fillRect(0, 64, 128, 128);
            groundRedraw = false;
        }

        if (dirty)
        {
            graphics.setColor(3758695);
            graphics.fillRect(0, 0, 128, 80);
        }

        int y = 80;

        for (int x = (nearScrollX >> 8) % 128; x < 128; x += 128)
            drawSpriteAt(graphics, 53, x, y, Graphics.BOTTOM | Graphics.LEFT, 0);

        y -= 45;
        int treeSprite = gameMode == 3 ? 61 : 49;

        for (int x = (midScrollX >> 8) % 64; x < 128; x += 64)
            drawSpriteAt(graphics, treeSprite, x, y, Graphics.TOP | Graphics.LEFT, 0);

        for (int x = (farScrollX >> 8) % 64; x < 128; x += 64)
            drawSpriteAt(graphics, treeSprite, x, y, Graphics.BOTTOM | Graphics.LEFT, 0);

        y -= 26;
        int bannerY = y - 13;
        drawBanner((farScrollX >> 8) % 64, bannerY);

        if (bannerY > 0)
        {
            graphics.setColor(3758695);
            graphics.fillRect(0, 0, 128, bannerY);
        }

        graphics.setColor(7708876);
        graphics.fillRect(0, 80, 128, 48);
        graphics.setColor(16768768);
        graphics.fillRect(0, 92, 128, 21);
        graphics.setColor(4608172);
        graphics.fillRect(0, 90, 128, 2);
        graphics.fillRect(0, 113, 128, 3);
        graphics.fillRect(0, 98, 128, 1);
        graphics.fillRect(0, 106, 128, 1);

        for (int mark = 0; mark < 42; mark++)
        {
            int topX = trackMarks[mark] >> 8;
            int bottomX = topX + (topX - 64 >> 2);

            if (topX < 0 || topX >= 128)
            {
                if (bottomX < 0 || bottomX >= 128)
                    continue;
            }

            if (mark >= 36)
                graphics.setColor(16711680);
            else
                graphics.setColor(4608172);

            graphics.drawLine(topX, 92, bottomX, 113);
            graphics.drawLine(topX + 1, 92, bottomX + 1, 113);

            if (mark == 1 || mark % 10 == 0 || mark >= 40)
            {
                drawSpriteAt(graphics, 39, topX, 90, Graphics.HCENTER | Graphics.BOTTOM, 0);
                drawSpriteAt(graphics, 40, bottomX, 121, Graphics.HCENTER | Graphics.BOTTOM, 0);
            }
        }

        if (!(finishLineX >> 8 >= 128) && !(finishLineX >> 8 < 0))
        {
            int bottomX = (finishLineX >> 8) + ((finishLineX >> 8) - 64 >> 2);
            graphics.setColor(16711680);
            graphics.drawLine(finishLineX >> 8, 92, bottomX, 113);
            graphics.drawLine((finishLineX >> 8) + 1, 92, bottomX + 1, 113);
            drawSpriteAt(graphics, 39, finishLineX >> 8, 90, Graphics.HCENTER | Graphics.BOTTOM, 0);
            drawSpriteAt(graphics, 40, bottomX, 121, Graphics.HCENTER | Graphics.BOTTOM, 0);
        }

        if (turnState == 3)
        {
            int second = (currentTime - phaseStartTime) / 1000;

            // lastCountdownSecond keeps the last second announced, so each countdown sound plays
            // once, and second 2 gets sound 14.
            if (second != lastCountdownSecond)
            {
                if (second == 2)
                    playSound(14, 128, 1);
                else
                    playSound(13, 128, 1);

                lastCountdownSecond = (byte)second;
            }

            drawMessage(0, labels[64 + second]);
        }
        else if (turnState >= 4)
        {
            drawSpriteAt(graphics, 54, 64, 128, Graphics.HCENTER | Graphics.BOTTOM, 0);
            drawTextWithFont(graphics, 256, timeText, 64, 123, Graphics.HCENTER | Graphics.BOTTOM);
            drawSpriteAt(graphics, 50, 64, 25, Graphics.HCENTER | Graphics.VCENTER, 0);
            drawSpriteAt(graphics, 20, 45, 5, Graphics.TOP | Graphics.LEFT, 0);
            drawSpriteAt(graphics, 21, 44, 26, Graphics.TOP | Graphics.LEFT, 0);

            if ((heading >> 8) % 360 > 180)
                drawSpriteAt(graphics, 19, 89, 25, Graphics.VCENTER | Graphics.LEFT, 0);
                
            if ((heading >> 8) % 360 < 180)
                drawSpriteAt(graphics, 52, 20, 25, Graphics.VCENTER | Graphics.LEFT, 0);

            int pipX = 56;

            for (int pip = 0; pip < 3; pip++)
            {
                int pipSprite;

                if (pip <= boostCount)
                    pipSprite = 38;
                    
                else
                {
                    pipSprite = 37;

                    if (pip == boostCount + 1 && boostPipBlinks == 1 && boostPipOn)
                        pipSprite = 38;
                }

                drawSpriteAt(graphics, pipSprite, pipX, 31, Graphics.TOP | Graphics.LEFT, 0);
                pipX += 6;
            }

            graphics.setColor(16777215);
            graphics.drawLine(64, 25, 64 + (cosTable[(heading >> 8) % 360] * 22 >> 16), 25 + (sinTable[(heading >> 8) % 360] * 22 >> 16));
            drawSpriteAt(graphics, 51, 64, 25, Graphics.HCENTER | Graphics.VCENTER, 0);

            if (lockHeading != -1)
            {
                int markX = 64 + (cosTable[(lockHeading >> 8) % 360] * 18 >> 16);
                int markY = 25 + (sinTable[(lockHeading >> 8) % 360] * 18 >> 16);

                if (missed)
                    drawSpriteAt(graphics, 48, markX, markY, Graphics.HCENTER | Graphics.VCENTER, 0);
                else
                    drawSpriteAt(graphics, 47, markX, markY, Graphics.HCENTER | Graphics.VCENTER, 0);
            }
        }

        byte frame;
        int spriteX;
        int spriteY;

        if (runnerState == 4)
        {
            frame = carFrame;
            spriteX = runnerX;
            spriteY = 50;
            
        }
        else
        {
            frame = ballFrames[carFrame];
            spriteX = runnerX + ballOffsets[frame][0];
            spriteY = 75 + ballOffsets[frame][1];

            if (animFrame == 0)
                spriteX++;
            
        }

        drawSpriteAt(graphics, 27 + frame, spriteX, spriteY, Graphics.TOP | Graphics.LEFT, 0);
        int bodyX = runnerX;

        if (animFrame == 0)
            bodyX++;

        int bodyY = 75;

        drawSpriteAt(graphics, 23, bodyX - 8 + 12, bodyY + 29, Graphics.VCENTER | Graphics.LEFT, 0);
        drawSpriteAt(graphics, 24 + lastDifficulty, bodyX - 8, bodyY + 11, Graphics.TOP | Graphics.LEFT, 0);
        drawSpriteAt(graphics, 24 + (lastDifficulty + 2) % 3, bodyX + 33 + 8, bodyY + 11, Graphics.TOP | Graphics.RIGHT, 0);
        drawSpriteAt(graphics, 22, bodyX, bodyY, Graphics.TOP | Graphics.LEFT, 0);

        if (animFrame == 6)
        {
            bodyX++;
            bodyY -= 23;
            
        }
        else
        {
            bodyX++;
            bodyY -= 9;
        }

        drawSpriteAt(graphics, 30 + animFrame, bodyX, bodyY, Graphics.TOP | Graphics.LEFT, 0);
    }

    public static int finishLineX;
    public static byte boostCount;
    public static int boostBlinkTime;
    public static byte boostPipBlinks;
    public static int animClock;
    public static int windowEnd;

    /**
     * This is the penalty. With no boost, speed drops to the minimum 14; otherwise one boost is
     * spent and runSpeed becomes 22. lockHeading and missed mark the spot on the dial.
     */
    public static void penalize()
    {
        playSound(16, 128, 1);
        vibrate(200);
        lockHeading = heading;
        missed = true;

        if (boostCount == 0)
        {
            runSpeed = 14;
            runStep = 256;
            
        }
        else
        {
            playSound(4, 128, 1);
            boostCount--;
            runSpeed = 22;
            runStep = runSpeed << 7;
        }
    }

    public static void decaySpeed()
    {
        // A missed window costs 8. Below 14, a boost is spent (runSpeed 22), or with no boost
        // left the value is clamped at 14.
        runSpeed -= 8;

        if (runSpeed < 14)
            if (boostCount > 0)
            {
                playSound(4, 128, 1);
                boostCount--;
                runSpeed = 22;
                runStep = runSpeed << 7;
                
            }
            else
            {
                runSpeed = 14;
                runStep = 256;
            }
    }

    public static void handleRaceKey(int key)
    {
        if (turnState == 5)
        {
            resultText = timeText;
            turnState = 11;
            
        }
        else if (turnState != 4);
        
        else if (canSteer)
        {
            boolean leftPressed = containsKey(key, leftKeys);
            boolean rightPressed = containsKey(key, rightKeys);

            // Which key is correct depends on direction: left while turnDirection is false, right
            // while it is true. The press is only recorded here and steerCar scores it. canSteer
            // blocks more presses until the window end. The other arrow key calls penalize.
            if (leftPressed && !turnDirection || rightPressed && turnDirection)
            {
                missed = false;
                lockHeading = heading;
                pressed = true;
                pressScored = false;
                canSteer = false;
                
            }
            else if (leftPressed || rightPressed)
                penalize();
        }
    }

    public static void advanceCar()
    {
        // This is the speed per tick in 8.8 units: (boostCount*8 + 1 + (runSpeed-14)/2) *
        // speedFactor * 2. With speedFactor 1: no boost and runSpeed 14 gives 2, runSpeed 30
        // gives 18, and two boosts at 30 give 50.
        runStep = (boostCount * 8 + 1 + (runSpeed - 14 >> 1)) * speedFactor << 1;
        animClock += speedFactor * (1 + boostCount);
        // The three background layers move at 1, 2 and 3 times the speed. The markers and the
        // finish line move at 4 times.
        farScrollX -= runStep * 256 >> 8;
        midScrollX -= runStep * 512 >> 8;
        nearScrollX -= runStep * 768 >> 8;
        finishLineX -= runStep * 1024 >> 8;
        runnerTargetX = 15 + boostCount * 31;

        if (runnerX < runnerTargetX)
            runnerX++;
        else if (runnerX > runnerTargetX)
            runnerX--;

        for (int i = 0; i < 42; i++)
            trackMarks[i] -= runStep * 1024 >> 8;

        // lastDifficulty (0..2) and animFrame (0..5) step every 128 distance units, and carFrame
        // (0..2) every 512. While runnerState is 4 the frames stay fixed.
        lastDifficulty = (byte)((animClock >> 7) % 3);

        if (runnerState == 4)
            animFrame = 6;
            
        else
            animFrame = (animClock >> 7) % 6;

        if (runnerState == 4)
            carFrame = 0;
            
        else
            carFrame = (byte)((animClock >> 9) % 3);

        autoFire += runStep * 1024 >> 8;

        // turnState becomes 5 inside this block, so the block runs once per race.
        if (turnState != 5 && runnerX >= (finishLineX >> 8) - 33)
        {
            stopAllSounds();
            playSound(17, 128, 1);
            turnState = 5;
            int raceTime = currentTime - raceStartTime;
            int remaining = 90000 - raceTime;

            if (remaining <= 0)
                bonusScore = 0;
                
            else
                bonusScore = remaining / 228;

            resultText = timeText;
            players[activeSlot].addResult(raceTime, bonusScore, raceTime < 60000 ? timeText.substring(3) : timeText);
            carFrame = 0;
            finishTime = currentTime;
            runnerState = 4;
            return;
        }
    }

    public static boolean turnDirection;
    public static boolean canSteer;
    public static boolean halfTurnScored;
    public static boolean boostPipOn;

    public static void steerCar()
    {
        boolean directionBefore = turnDirection;

        // A press is scored only once. pressed marks that the correct key was pressed, and
        // pressScored marks that it was already scored in this half-turn.
        if (pressed && !pressScored)
        {
            if (lockHeading >> 8 >= windowStart && lockHeading >> 8 < windowEnd)
            {
                playSound(15, 128, 1);
                int bonus = (45 - (windowEnd - (lockHeading >> 8))) / 12;
                bonus++;
                missed = false;
                runSpeed += bonus;

                // runSpeed is capped at 30. At the cap a boost is gained (at most 2) and
                // runSpeed falls back to 14.
                if (runSpeed > 30)
                {
                    runSpeed = 30;

                    if (boostCount < 2)
                    {
                        playSound(3, 128, 1);
                        boostCount++;
                        runSpeed = 14;
                    }
                }
            }
            else
            {
                penalize();
            }

            // halfTurnScored records that this half-turn's press was already scored, so the window
            // end neither applies decaySpeed nor flips the direction a second time.
            halfTurnScored = true;
            pressScored = true;
            turnDirection = !turnDirection;
        }

        // The heading advances by 2 * speedFactor * runSpeed in 1/256 degree. With runSpeed 14
        // and speedFactor 1 that is 28, about 0.11 degree per tick.
        int nextHeading = heading + (speedFactor * runSpeed << 1);

        if (nextHeading >> 8 >= windowEnd)
        {
            if (!pressed && !halfTurnScored)
                decaySpeed();

            if (!halfTurnScored && turnDirection == directionBefore)
                turnDirection = !turnDirection;

            canSteer = true;
            pressed = false;
            pressScored = false;

            if (!halfTurnScored)
                lockHeading = -1;

            halfTurnScored = false;
            windowEnd = turnDirection ? 360 : 180;
            windowStart = windowEnd - 45;
        }

        heading = nextHeading;

        // wrap the heading into 0..359 degrees (8-bit fixed point)
        if (heading >= 0x16800)
            heading -= 0x16800;
            
        else if (heading >> 8 < 0)
            heading += 0x16800;

        // From runSpeed 26, with a boost slot free, the next boost pip blinks, toggling every
        // 400 ms.
        if (runSpeed >= 26 && boostCount < 2)
        {
            boostPipBlinks = 1;

            if (boostBlinkTime == -1)
                boostBlinkTime = currentTime;

            if (currentTime - boostBlinkTime >= 400)
            {
                boostPipOn = !boostPipOn;
                boostBlinkTime = currentTime;
            }
        }
        else
        {
            boostPipBlinks = 0;
            boostBlinkTime = -1;
        }
    }

    public static void startBalance()
    {
        balanceFrames = loadChunkBytes(0, 0, 767, null);
        frameDurations = loadChunkShorts(0, 767, 120, null);
        resetBalance(true);
        loadSprites(0);
        loadSound(0);
    }
    public static int tickCounter;


	public static int[]      downKeysAlt     = {76, 18};
	public static int[]      confirmKeys     = {14, 73, 15};
	public static int[]      softKeys        = {14, 15};
	
	public static DataInputStream dataIn;
	public static boolean active = true;
	public static int    balancePhase;
	public static int    markerX;
	public static boolean outOfBand;
	public static boolean warningOn;
	public static int    lastNarrowTime;
	public static int    difficulty;
	public static int    driftSpeed;
	public static int    pushSpeed;
	
	public static int    lastDriftTime;
	public static int    lastDirectionKey;
	public static int    scrollOffset;
	public static boolean wobbleOn;
	public static boolean arrowsShown;
	public static boolean indicatorRedraw;

	public static int    shownDistance;
	public static int    jumperX;
	public static byte   jumpPhase;
	public static short markerOffsets[];
	public static int    runUpX;
	public static int    runPower;
	public static int    lockedKey;
	public static boolean pressJudged;
	public static byte   flightStep;
	public static int    flightSteps;
	public static int    flightSpeedX;
	public static int    flightSpeedY;
	
	
	// Resets the balance for the next attempt, or for a new player when resetAttempts is set
	public static void resetBalance(boolean resetAttempts) {
		timeText = "00:00.00";
		if (resetAttempts) {
			attempt = 1;
		}
		indicatorRedraw = false;
		difficulty = 8;
		// markerX is fixed point with 9 fraction bits, so markerX >> 9 is the marker's screen x.
		// 32768 >> 9 = 64 puts it at the centre of the 128-pixel screen.
		markerX = 32768;
		outOfBand = false;
		balancePhase = 2;
		driftSpeed = 2;
		pushSpeed = 2;
		lastDriftTime = currentTime;
		lastDirectionKey = 72;
		animFrame = 0;
		scrollOffset = -32;
		wobbleOn = false;
		phaseStartTime = currentTime;
		redrawRequested = true;
		arrowsShown = false;
	}
	
	/**
	 * Releases the balance's sprites, sounds and animation tables
	 */
	public static void stopBalance() {
		unloadSprites(0);
		releaseSound(0);
		balanceFrames = null;
		frameDurations = null;
	}
	
	
	/**
	 * Advances the balance by one frame
	 */
	public static void updateBalance() {
		// Each animation frame uses 13 consecutive entries of balanceFrames, so animFrame steps
		// by 13 and animFrame / 13 is the frame number.
		int frameIdx = animFrame / 13;
		
		// The countdown is skipped: play starts at once
		if (turnState == 3) {
			turnState = 4;
			phaseStartTime = currentTime;
			raceStartTime = currentTime;
			animClock = currentTime;
			balancePhase = 2;
			redrawRequested = true;
		}
		
		// Phase 3: only the indicator swings
		if (balancePhase == 3) {
			bandHalfWidth = 35 - ((sinTable[(currentTime >> 2) % 180] * 70 / 2) >> 16);
			return;
		}
		
		if (turnState == 4) {
			phaseStartTime = currentTime;
			
			if (balancePhase == 2 || balancePhase == 4) {
				if (balancePhase == 4) {
					scrollOffset = -32 + ((frameIdx - 4) << 3);
				}
				
				// frameDurations holds one duration per frame. The value 32767 makes its frame
				// advance at once. Landing on a frame whose value is 32767 moves the phase on by
				// one, from 2 to 3 or from 4 to 5.
				if (frameDurations[frameIdx] == 32767 || currentTime - animClock >= frameDurations[frameIdx]) {
					animFrame += 13;
					frameIdx++;
					
					if (frameIdx == 16) {
						playSound(1, 128, 1);
						arrowsShown = true;
					}
					
					if (frameIdx == 25) {
						balancePhase = 5;
						scrollOffset = 0;
						phaseStartTime = currentTime;
						lastNarrowTime = currentTime;
						animClock = currentTime;
						raceStartTime = currentTime;
					} else if (frameDurations[frameIdx] == 32767) {
						balancePhase++;
						indicatorRedraw = true;
					}
					
					animClock = currentTime;
				}
			} else if (balancePhase == 5) {
				if (anyKeyHeld(leftKeys)) {
					if (pushSpeed > 0) {
						pushSpeed = -(randomPositive() % 3);
					} else {
						pushSpeed -= 2;
					}
					driftSpeed = 0;
				} else if (anyKeyHeld(rightKeys)) {
					if (pushSpeed < 0) {
						pushSpeed = randomPositive() % 3;
					} else {
						pushSpeed += 2;
					}
					driftSpeed = 0;
				}
				
				if (anyKeyHeld(leftKeys) || anyKeyHeld(rightKeys)) {
					markerX += (pushSpeed * speedFactor) << 2;
				} else {
					markerX += (driftSpeed * speedFactor) << 2;
				}
				
				if (markerX >> 9 < 29) {
					markerX = 14848;
				}
				if (markerX >> 9 > 99) {
					markerX = 50688;
				}
				
				if (!anyKeyHeld(leftKeys) && !anyKeyHeld(rightKeys)) {
					if (currentTime - lastDriftTime >= 100) {
						if (anyKeyHeld(leftKeys)) {
							driftSpeed += 2;
						} else if (anyKeyHeld(rightKeys)) {
							driftSpeed -= 2;
						} else if (containsKey(lastDirectionKey, leftKeys)) {
							driftSpeed += 2;
						} else if (containsKey(lastDirectionKey, rightKeys)) {
							driftSpeed -= 2;
						}
						lastDriftTime = currentTime;
					}
				}
				
				if (outOfBand && currentTime - lastNarrowTime >= 300) {
					bandHalfWidth -= 3;
					lastNarrowTime = currentTime;
				} else if (currentTime - lastNarrowTime >= 1000) {
					if (Math.abs(64 - (markerX >> 9)) > 17) {
						bandHalfWidth -= 3;
					} else {
						bandHalfWidth--;
					}
					lastNarrowTime = currentTime;
				}
				
				if (bandHalfWidth <= 0) {
					finishRound();
				}
				
				// The marker must stay within 64 ± bandHalfWidth. When it first leaves, the
				// off-road timer and the blink timer both start. Staying out for 1500 ms ends the
				// round.
				if (markerX >> 9 > 64 + bandHalfWidth || markerX >> 9 < 64 - bandHalfWidth) {
					if (!outOfBand) {
						outOfBand = true;
						outOfBandTime = currentTime;
						warningOn = true;
						warningBlinkTime = currentTime;
					}
					if (currentTime - outOfBandTime >= 1500) {
						finishRound();
					}
					if (currentTime - warningBlinkTime >= 300) {
						warningOn = !warningOn;
						warningBlinkTime = currentTime;
						if (warningOn) {
							playSound(19, 128, 1);
						}
					}
				} else {
					outOfBand = false;
				}
				
				if (currentTime - animClock >= 300) {
					wobbleOn = !wobbleOn;
					animClock = currentTime;
				}
				
				if (balancePhase != 7 && balancePhase != 8) {
					updateElapsed();
				}
			} else if (balancePhase == 7 || balancePhase == 8) {
				if (barY < 100) {
					barY += 10;
					if (barY == 100) {
						barY++;
					}
				}
				if (barY > 100) {
					barY = 100;
					playSound(2, 128, 1);
				}
				
				if (currentTime - animClock >= frameDurations[frameIdx]) {
					animFrame += 13;
					frameIdx++;
					
					if ((balancePhase == 7 && frameIdx == 42) || (balancePhase == 8 && frameIdx == 58)) {
						balancePhase = 10;
						turnState = 5;
					}
					animClock = currentTime;
				}
			}
		}
		
		// On to the result after one second
		if (turnState == 5 && currentTime - phaseStartTime >= 1000) {
			resultText = timeText;
			turnState = 11;
			redrawRequested = true;
		}
	}
	
	/**
	 * Draws the balance scene
	 */
	public static void drawBalance() {
		int frameIdx = animFrame / 13;
		int sceneHeight, centerY;
		
		// Phase 3: only the indicator is redrawn
		if (balancePhase == 3) {
			setClipRect(graphics, 0, 0, 128, 128);
			drawSpriteAt(graphics, 3, 64, 17, Graphics.HCENTER | Graphics.TOP, 0);
			drawSpriteAt(graphics, 60 - (bandHalfWidth > 17 ? 1 : 0), 22, 33, Graphics.BOTTOM | Graphics.RIGHT, 0);
			drawSpriteAt(graphics, 60 - (bandHalfWidth > 17 ? 1 : 0), 106, 33, Graphics.BOTTOM | Graphics.LEFT, 0);
			setClipRect(graphics, 64 - bandHalfWidth, 17, bandHalfWidth << 1, 13);
			drawSpriteAt(graphics, 4, 64, 18, Graphics.HCENTER | Graphics.TOP, 0);
			
			if (!dirty && !indicatorRedraw) {
				return;
			}
			
			if (indicatorRedraw) {
				indicatorRedraw = false;
			}
			setClipRect(graphics, 0, 0, 128, 128);
		}
		
		// Scene geometry
		sceneHeight = interpolateY(103, 105);
		
		if (balancePhase < 7) {
			barY = sceneHeight - balanceFrames[animFrame + 12];
			if (balancePhase == 10) {
				barY = sceneHeight;
			}
		}
		
		centerY = interpolateY(-10, 0);
		
		graphics.setColor(0);
		graphics.fillRect(0, 0, 128, centerY);
		drawBanner(0, centerY);
		centerY += 39;
		
		final int treeSpriteId = gameMode == 3 ? 61 : 49;
		for (int x = 0; x < 128; x += 64) {
			drawSpriteAt(graphics, treeSpriteId, x, centerY, Graphics.BOTTOM | Graphics.LEFT, 0);
			drawSpriteAt(graphics, treeSpriteId, x, centerY, Graphics.TOP | Graphics.LEFT, 0);
		}
		centerY += 26;
		
		for (int x = -15; x < 128; x += 128) {
			drawSpriteAt(graphics, 53, x, centerY, Graphics.TOP | Graphics.LEFT, 0);
		}
		centerY += 19;
		
		// Ground
		graphics.setColor(0xFFDF00);
		graphics.fillRect(0, centerY, 128, 128 - centerY);
		
		drawSpriteAt(graphics, 18, 49, sceneHeight - 7, Graphics.TOP | Graphics.LEFT, 0);
		drawSpriteAt(graphics, 11 + balanceFrames[animFrame + 9], 64 - balanceFrames[animFrame + 10], 
			sceneHeight - balanceFrames[animFrame + 11], Graphics.TOP | Graphics.LEFT, 0);
		drawSpriteAt(graphics, 13 + balanceFrames[animFrame + 3], 64 - balanceFrames[animFrame + 4], 
			sceneHeight - balanceFrames[animFrame + 5], Graphics.TOP | Graphics.LEFT, 0);
		
		// Sideways shift by the marker's position
		int roadOffsetX = balancePhase == 5 ? ((markerX >> 9) - 64) / 7 : 0;
		int leftX = 50 + roadOffsetX;
		int rightX = 78 + roadOffsetX;
		
		graphics.setColor(0x8B6300);
		int w0 = getSpriteWidth(0);
		graphics.fillRect(leftX - (w0 >> 1), sceneHeight - 1, 
			(rightX - leftX) + w0, 3);
		
		graphics.setColor(0x7F7F7F);
		graphics.drawLine(47 + roadOffsetX, barY - roadOffsetX - 1, 
			80 + roadOffsetX, barY + roadOffsetX - 1);
		graphics.setColor(0xCCCCCC);
		graphics.drawLine(47 + roadOffsetX, barY - roadOffsetX, 
			80 + roadOffsetX, barY + roadOffsetX);
		graphics.setColor(0x7F7F7F);
		graphics.drawLine(47 + roadOffsetX, barY - roadOffsetX + 1, 
			80 + roadOffsetX, barY + roadOffsetX + 1);
		
		// Side markers
		graphics.setColor(0x8B6300);
		for (int i = 1; i <= 3; i++) {
			leftX -= markerSpacing[i - 1];
			rightX += markerSpacing[i - 1];
			int grassW = getSpriteWidth(i - 1);
			int grassH = getSpriteHeight(i - 1) >> 1;
			
			graphics.fillRect(leftX - (grassW >> 1), sceneHeight - (grassH >> 1), grassW, grassH);
			graphics.fillRect(rightX - (grassW >> 1), sceneHeight - (grassH >> 1), grassW, grassH);
			
			drawSpriteAt(graphics, i - 1, leftX, barY + -roadOffsetX * i / 2, Graphics.HCENTER | Graphics.VCENTER, 0);
			drawSpriteAt(graphics, i - 1, rightX, barY + roadOffsetX * i / 2, Graphics.HCENTER | Graphics.VCENTER, 0);
		}
		
		int treeId = 15 + balanceFrames[animFrame];
		if (balancePhase == 5 && frameIdx == 25) {
			int xOff = (markerX >> 9) - 64;
			if (xOff < -15 || xOff > 15) {
				treeId = 17;
			}
			if (wobbleOn) {
				treeId = 16;
			}
		}
		drawSpriteAt(graphics, treeId, 64 - balanceFrames[animFrame + 1], 
			sceneHeight - balanceFrames[animFrame + 2], Graphics.TOP | Graphics.LEFT, 0);
		
		int hudX = 64 - balanceFrames[animFrame + 7];
		int hudY = sceneHeight - balanceFrames[animFrame + 8];
		int hudId = 6 + balanceFrames[animFrame + 6];
		
		if (balancePhase == 5 && frameIdx == 25) {
			int xOff = (markerX >> 9) - 64;
			if (xOff < -15) {
				hudId = 9;
				hudX = 45;
				hudY = 58;
			}
			if (xOff > 15) {
				hudId = 10;
				hudX = 50;
				hudY = 59;
			}
		}
		drawSpriteAt(graphics, hudId, hudX, hudY, Graphics.TOP | Graphics.LEFT, 0);
		
		// Info overlay
		if (turnState == 4) {
			// Red border while the marker is out of the band
			if (outOfBand && warningOn) {
				graphics.setColor(0xFF0000);
				graphics.fillRect(0, 0, 128, 4);
				graphics.fillRect(0, 4, 4, 128);
				graphics.fillRect(124, 0, 4, 128);
				graphics.fillRect(0, 124, 128, 4);
			}
			
			drawSpriteAt(graphics, 3, 64, 17, Graphics.HCENTER | Graphics.TOP, 0);
			if (balancePhase >= 3) {
				setClipRect(graphics, 64 - bandHalfWidth, 17, bandHalfWidth << 1, 13);
				drawSpriteAt(graphics, 4, 64, 18, Graphics.HCENTER | Graphics.TOP, 0);
				setClipRect(graphics, 0, 0, 128, 128);
				
				if (arrowsShown) {
					drawSpriteAt(graphics, 55, 22, 33, Graphics.BOTTOM | Graphics.RIGHT, 0);
					drawSpriteAt(graphics, 57, 106, 33, Graphics.BOTTOM | Graphics.LEFT, 0);
				}
			}
			
			// The marker
			if (balancePhase >= 5) {
				int diff = Math.abs(64 - (markerX >> 9));
				int speedY = 22;
				if (diff > 0) {
					if (diff < 4) speedY++;
					else if (diff < 20) speedY += 2;
					else if (diff < 30) speedY += 3;
					else speedY += 4;
				}
				drawSpriteAt(graphics, 5, markerX >> 9, speedY, Graphics.HCENTER | Graphics.TOP, 0);
			}
			
			// Time
			drawSpriteAt(graphics, 54, 64, 128, Graphics.HCENTER | Graphics.BOTTOM, 0);
			drawTextWithFont(graphics, 0x100, timeText, 64, 123, Graphics.HCENTER | Graphics.BOTTOM);
		}
	}
	
	// Key presses during the balance
	public static void handleBalanceKey(int keyCode) {
		// A press in phase 3 starts the balance
		if (balancePhase == 3 && containsKey(keyCode, balanceStartKeys)) {
			playSound(0, 128, 1);
			if (bandHalfWidth < 2) bandHalfWidth = 2;
			balancePhase = 4;
			animClock = currentTime;
			markerX = 32768;
			animFrame += 13;
			return;
		}
		
		// A press after the end goes to the result
		if (turnState == 5) {
			resultText = timeText;
			turnState = 11;
			return;
		}
		
		if (turnState != 4) return;
		
		// Leave after the closing animation
		if (balancePhase == 10 && keyCode == 73) {
			resultText = timeText;
			turnState = 11;
		}
	}
	// Remembers the last direction key released
	public static void setSteering(int key) {
		if (containsKey(key, leftKeys)) {
			driftSpeed = pushSpeed;
			lastDirectionKey = key;
		} else if (containsKey(key, rightKeys)) {
			driftSpeed = pushSpeed;
			lastDirectionKey = key;
		}
	}
	
	// Finaliza ronda actual
	public static void finishRound() {
		if (elapsed <= 0) {
			elapsed = 10;
			timeText = "00:00.01";
		}
		if (elapsed <= 3000) {
			bonusScore = 0;
		} else {
			bonusScore = (elapsed - 3000) / 96;
		}
		players[activeSlot].addResult(elapsed, bonusScore,
			(elapsed < 60000 ? timeText.substring(3) : timeText));
		if (elapsed >= 15000) {
			balancePhase = 7;
			animFrame = 338;
		} else {
			balancePhase = 8;
			animFrame = 559;
		}
	}
	
	// Interpolates a y position by the balance phase and frame
	public static int interpolateY(int minVal, int maxVal) {
		if (balancePhase >= 7) return maxVal;
		if (balancePhase >= 4 && balancePhase < 7) {
			int progress = animFrame / 13;
			if (progress >= 15) {
				return minVal + progress * (maxVal - minVal) / 20;
			}
		}
		return minVal;
	}
	// Loads the jump's resources and starts the event
	public static void startJump() {
		loadSprites(6);
		loadSound(5);
		loadStrings(5);
		boolean isNewGame = false;
		if (!canContinue) {
			// Resets the distances shown
			int i = 0;
			while (i < players.length) {
				players[i].resultText = "0.00m";
				i++;
			}
		}
		markerOffsets = new short[27];
		boolean hasReplay = canContinue && attempt != -1;
		if (!hasReplay) {
			isNewGame = true;
		}
		resetJump(isNewGame);
	}
	
	public static void resetJump(boolean shouldRandomize) {
		for (int i = 0; i < 27; i++) {
			markerOffsets[i] = (short)(200 + i * 100);
		}
		if (shouldRandomize) {
			attempt = 1;
		}
		jumpDistance = 0;
		jumpHeight = 70;
		shownDistance = 0;
		jumpPhase = 2;
		runPower = 1;
		runSpeed = 14;
		heading = 0;
		runUpX = 0;
		lockedKey = 0;
		lockHeading = -1;
		pressJudged = false;
		missed = false;
		animFrame = 0;
		timeText = "0.00m";
		jumpPhaseTime = currentTime;
	}
	
	/**
	 * Releases the jump's resources (sprites, sounds, strings and markerOffsets)
	 */
	public static void stopJump() {
		markerOffsets = null;
		unloadSprites(6);
		releaseSound(5);
		clearStrings(5);
	}
	
	public static void updateJump() {
		if (turnState == 3) {
			turnState = 4;
			runUpStart = currentTime;
			jumpPhaseTime = currentTime;
			groundRedraw = true;
		}
		if (turnState != 4) return;
		
		// Go to the result screen after one second
		if ((jumpPhase == 6 || jumpPhase == 9) && currentTime - jumpPhaseTime >= 1000) {
			resultText = timeText;
			turnState = 11;
		}
		
		// Advance from phase 2 after 500ms
		if (jumpPhase == 2 && currentTime - jumpPhaseTime > 500) {
			jumpPhase = 3;
			jumpPhaseTime = currentTime;
		}
		
		if (jumpPhase == 3) {
			if (containsKey(lockedKey, leftKeys) && !pressJudged) {
				// Scores the press by the locked angle
				pressJudged = true;
				// heading is in degrees with 8 fraction bits. The press counts only if it locked
				// between 110 and 180 degrees (heightLevel 0..70). For example, locking at 170
				// degrees gives diff 60, which adds 8 to runSpeed and 31 to runPower.
				int heightLevel = 180 - (lockHeading >> 8);
				if (heightLevel >= 0 && heightLevel <= 70) {
					playSound(15, 128, 1);
					if (heightLevel > 47) {
						if (runPower > 1) runPower--;
					} else {
						int diff = 70 - heightLevel;
						runSpeed += diff / 7;
						int boost = 1 + diff / 2;
						runPower += boost;
						if (runPower > 145) runPower = 145;
					}
				} else {
					playSound(16, 128, 1);
					missed = true;
					if (runPower > 1) runPower /= 2;
					runSpeed /= 2;
					if (runSpeed < 14) runSpeed = 14;
				}
			}
			
			// Advances the animation
			if (currentTime - jumpPhaseTime >= 500 - runPower * 4) {
				animFrame++;
				if (animFrame == 7) animFrame = 0;
				jumpPhaseTime = currentTime;
			}
			
			// The run-up grows with time
			runUpX = (currentTime - runUpStart) * 47 / 9000;
			if (runUpX > 47) {
				// Time is up
				playSound(21, 128, 1);
				jumpPhase = 6;
				jumpPhaseTime = currentTime;
				clearKeys();
				return;
			}
			
			// Advances the angle
			int prevHeight = heading >> 8;
			heading += runSpeed * speedFactor << 1;
			
			if (lockedKey == 0 && prevHeight < 180 && (heading >> 8) >= 180) {
				playSound(16, 128, 1);
				missed = true;
				if (runPower > 1) runPower /= 2;
				runSpeed /= 2;
				if (runSpeed < 14) runSpeed = 14;
			}
			
			if ((heading >> 8) >= 360) {
				heading -= 360 << 8;
				lockHeading = -1;
				missed = false;
				pressJudged = false;
				lockedKey = 0;
			}
		} else if (jumpPhase == 4) {
			// Advances the animation
			if (currentTime - jumpPhaseTime >= 125) {
				animFrame++;
				if (animFrame == 8) {
					playSound(20, 128, 1);
					jumpPhase = 7;
				}
				jumpPhaseTime = currentTime;
			}
		} else if (jumpPhase == 5 && currentTime - jumpPhaseTime >= 1000) {
			// On to phase 7 after one second
			playSound(20, 128, 1);
			jumpPhase = 7;
		} else if (jumpPhase == 7 && currentTime - jumpPhaseTime >= 66) {
			// Advances the flight
			jumpDistance += flightSpeedX;
			jumpHeight += flightSpeedY;
			flightSpeedY -= 10;
			jumperX = jumpHeight << 16;
			
			int meters = jumpDistance / 100;
			int centimeters = jumpDistance % 100;
			timeText = meters + "," +
					(centimeters < 10 ? "0" + centimeters : "" + centimeters) + "m";
			
			if (jumpHeight <= -32) {
				// Landing
				playSound(19, 128, 1);
				int shake = 10 - randomPositive() % 20;
				int i = 0;
				while (i < 27) {
					markerOffsets[i] -= shake;
					i++;
				}
				jumpDistance += shake;
				
				meters = jumpDistance / 100;
				centimeters = jumpDistance % 100;
				timeText = meters + "," +
						(centimeters < 10 ? "0" + centimeters : "" + centimeters) + "m";
				
				bonusScore = jumpDistance * 250 / 2267;
				players[activeSlot].addResult(jumpDistance, bonusScore, timeText);
				jumpHeight = -32;
				jumpPhase = 8;
				animFrame = 0;
				jumpPhaseTime = currentTime;
			}
			
			// Moves the markers by the distance covered
			int scrollDelta = jumpDistance - shownDistance;
			for (int i = 0; i < 27; i++) {
				markerOffsets[i] -= scrollDelta;
			}
			shownDistance = jumpDistance;
			jumpPhaseTime = currentTime;
			flightStep++;
		} else if (jumpPhase == 8 && currentTime - jumpPhaseTime >= 66) {
			if (++animFrame == animSteps.length) {
				jumpPhase = 9;
			}
			jumpPhaseTime = currentTime;
		}
	}

	public static void handleJumpKey(int key) {
		if (jumpPhase == 1) {
			jumpPhase = 2;
			jumpPhaseTime = currentTime;
			runUpStart = currentTime;
		} else if (jumpPhase == 3) {
			if (containsKey(key, leftKeys) && lockHeading == -1) {
				lockedKey = key;
				lockHeading = heading;
			} else if (containsKey(key, rightKeys) && runUpX >= 24) {
				// Takes the launch speed from the angle
				if ((heading >> 8) > 180) {
					heading = 2 << 8;
				} else if ((heading >> 8) > 88) {
					heading = 88 << 8;
				} else {
					heading = heading + 45 * 256 >> 1;
				}
				
				if (runPower < 108) runPower = 108;
				if (runPower > 145) runPower = 145;
				
				flightSpeedX = cosTable[(heading >> 8) % 360] * runPower >> 16;
				flightSpeedY = sinTable[(heading >> 8) % 360] * runPower >> 16;
				// The vertical speed drops by 10 per step from height jumpHeight (70 at start). The
				// root of vy² + 40·jumpHeight gives the number of steps until the height returns to
				// zero.
				int disc = flightSpeedY * flightSpeedY - -0x28 * jumpHeight;
				flightSteps = 0;
				if (disc >= 0) {
					flightSteps = (-flightSpeedY - isqrt(disc)) / -10;
				}
				flightSteps = flightSteps * 100 / 987;
				jumpPhase = 4;
				jumpPhaseTime = currentTime;
				flightStep = 0;
			}
		} else if (jumpPhase == 6 || jumpPhase == 9) {
			// Skip result screens
			resultText = timeText;
			turnState = 11;
		}
	}


    public static DataInputStream dis;
    private static int currentFontSpec = -1;
    private static int alphaLevelMin = 0x80;
    public static int trackIndex;
    public static int[] table;
    public static int selection;
    public static int scrollY;
    public static int segmentIndex;
    public static int roadOffset;
    public static int startLineOffset;
    public static int speed;
    public static byte riderPhase;
    public static short[] pointX;
    public static int[] pointY;
    public static boolean[] pointHit;
    public static int stageTime;
    public static int phaseTime;
    public static byte animIndex;
    public static int glideX;
    public static int glideY;
    public static int lastHitTime;
    public static int aimX;
    public static int steer;
    public static boolean segmentPassed;
    public static boolean finished;

    /**
     * For jumpPhase 7 and above the event view draws everything itself and returns before
     * drawBackground. Lower phases draw the background scene with gauge overlays.
     */
    public static void drawJump()
    {
        if (jumpPhase >= 7) {
            int dist = 2;
            // flightStep maps to 0..180 degrees, so flightSteps must be nonzero and flightStep must
            // stay between 0 and flightSteps to remain inside the sine table.
            int angle = flightStep * 180 / flightSteps;
            int height = 90 - (sinTable[angle] * 35 >> 16);
            graphics.setColor(16768768);
            graphics.fillRect(0, 64 - (height >> 1), 128, height);
            graphics.setColor(4608172);
            graphics.fillRect(0, 64 - (height >> 1) - dist, 128, dist);
            graphics.fillRect(0, 64 + (height >> 1), 128, dist);
            // distance marks
            for (int mark = 0; mark < 27; mark++) {
                int markX = 64 + markerOffsets[mark] * 32 / (90 - (height - 55));
                if (markX >= 0 && markX < 128) {
                    graphics.setColor(4608172);
                    graphics.drawArc(markX - (16 + height / 10), 64 - (height >> 1) - height / 10, 16 + height / 10,
                            height * 120 / 100, -60, 120);
                    drawTextWithFont(graphics, 0, (2 + mark) + "m", markX, 64 - (height >> 1) + 5, Graphics.HCENTER | Graphics.TOP);
                    drawTextWithFont(graphics, 0, (2 + mark) + "m", markX, 64 + (height >> 1) - 5, Graphics.HCENTER | Graphics.BOTTOM);
                }
            }
            graphics.setColor(7708876);
            graphics.fillRect(0, 0, 128, 64 - (height >> 1) - dist);
            graphics.fillRect(0, 64 + (height >> 1) + dist, 128, 64 - (height >> 1) - dist);
            if (jumpPhase >= 8) {
                if (jumpPhase == 8) {
                    // animated sprites on a circle
                    for (int step = 0; step < 360; step += 72) {
                        int xx = 64 + animFrame * 2 + (cosTable[(step + animFrame * 5) % 360] * animFrame * 4 >> 16);
                        int yy = 64 - animFrame * 2 + (sinTable[(step + animFrame * 5) % 360] * animFrame * 4 >> 16);
                        drawSpriteAt(graphics, 74 + animSteps[animFrame], xx, yy, Graphics.HCENTER | Graphics.VCENTER, 0);
                    }
                }
                drawSpriteAt(graphics, 78, 64, 64, Graphics.HCENTER | Graphics.VCENTER, 0);
                int knee = 0;
                if (animFrame >= 1 && animFrame <= 3) {
                    knee = 1;
                }
                int sprite = 72 + knee;
                graphics.setColor(9134848);
                int posX = 64 + animFrame * 21;
                int size = 17;
                // shadow
                graphics.fillArc(posX - size * 3 / 4, 64 + size / 2, size, size * 4 / 5, 0, 360);
                drawSpriteAt(graphics, sprite, posX, 64, Graphics.HCENTER | Graphics.VCENTER, 0);
            } else if (jumpPhase >= 7) {
                int redFrom = 139;
                int greenFrom = 99;
                int redTo = 255;
                int greenTo = 223;
                int rise = 90 - height;
                int red = redFrom + (redTo - redFrom) * rise / 35;
                int green = greenFrom + (greenTo - greenFrom) * rise / 35;
                if (red > redTo) {
                    red = redTo;
                }
                if (green > greenTo) {
                    green = greenTo;
                }
                graphics.setColor(red << 16 | green << 8);
                int shadowSize;
                if ((shadowSize = 9 - (90 - height) / 4) < 4) {
                    shadowSize = 4;
                }
                if (shadowSize > 8) {
                    shadowSize = 8;
                }
                int horX = jumperX < 64 ? jumperX : 64;
                graphics.fillArc(horX - (9 - shadowSize) * 3 - shadowSize / 2,
                        64 + (shadowSize >> 1) + (9 - shadowSize) * 2 - shadowSize / 2, shadowSize, shadowSize * 4 / 5,
                        0, 360);
                int step = sinTable[flightStep * 180 / flightSteps] * 4 >> 16;
                if (step < 0) {
                    step = 0;
                }
                if (step > 3) {
                    step = 3;
                }
                drawSpriteAt(graphics, step + 70, jumperX < 64 ? jumperX : 64, 64, Graphics.HCENTER | Graphics.VCENTER, 0);
            }
            // timer
            drawSpriteAt(graphics, 54, 64, 128, Graphics.HCENTER | Graphics.BOTTOM, 0);
            drawTextWithFont(graphics, 256, timeText, 64, 123, Graphics.HCENTER | Graphics.BOTTOM);
            return;
        }
        drawBackground();
        if (turnState == 4) {
            drawSpriteAt(graphics, 50, 64, 33, Graphics.HCENTER | Graphics.VCENTER, 0);
            drawSpriteAt(graphics, 69, 64, 12, Graphics.HCENTER | Graphics.TOP, 0);
            if (runUpX >= 24) {
                drawSpriteAt(graphics, 68, 65, 33, Graphics.BOTTOM | Graphics.LEFT, 0);
            }
            if (jumpPhase == 3 || jumpPhase == 2) {
                drawSpriteAt(graphics, 52, 39, 33, Graphics.VCENTER | Graphics.RIGHT, 0);
                graphics.setColor(16777215);
                // heading holds degrees with 8 fractional bits. It must be non-negative, since
                // % 360 of a negative value would index before the table.
                int dx = cosTable[(heading >> 8) % 360] * 19 >> 16;
                int dy = sinTable[(heading >> 8) % 360] * 19 >> 16;
                graphics.drawLine(64, 33, 64 + dx, 33 - dy);
                drawSpriteAt(graphics, 51, 64, 33, Graphics.HCENTER | Graphics.VCENTER, 0);
                if (lockHeading != -1) {
                    int markX = 64 + (cosTable[(lockHeading >> 8) % 360] * 19 >> 16);
                    int markY = 33 - (sinTable[(lockHeading >> 8) % 360] * 19 >> 16);
                    if (missed) {
                        drawSpriteAt(graphics, 48, markX, markY, Graphics.HCENTER | Graphics.VCENTER, 0);
                    } else {
                        drawSpriteAt(graphics, 47, markX, markY, Graphics.HCENTER | Graphics.VCENTER, 0);
                    }
                }
            }
            if (jumpPhase == 4) {
                int xs = 64 + (cosTable[(heading >> 8) % 360] * 25 >> 16);
                int ys = 33 - (sinTable[(heading >> 8) % 360] * 25 >> 16);
                drawSpriteAt(graphics, 47, xs, ys, Graphics.HCENTER | Graphics.VCENTER, 0);
            }
            if (jumpPhase == 6) {
                drawMessage(0, labels[73]);
            }
        }
        drawSpriteAt(graphics, 79 + animFrame, 64, 111, Graphics.HCENTER | Graphics.BOTTOM, 0);
    }

    public static void drawBackground() {
        int my = 80;
        for (int k = (-10 - runUpX) % 128; k < 128; k += 128) {
            drawSpriteAt(graphics, 53, k, my, Graphics.BOTTOM | Graphics.LEFT, 0);
        }
        my -= 45;
        int what = gameMode == 3 ? 61 : 49;
        for (int k = (-10 - runUpX) % 64; k < 128; k += 64) {
            drawSpriteAt(graphics, what, k, my, Graphics.TOP | Graphics.LEFT, 0);
        }
        // This fill happens once; groundRedraw is cleared after it is drawn.
        if (groundRedraw && my > 0) {
            graphics.setColor(3758695);
            graphics.fillRect(0, 0, 128, my);
            groundRedraw = false;
        }
        graphics.setColor(7708876);
        graphics.fillRect(0, 80, 128, 48);
        graphics.setColor(16768768);
        // The band grows leftwards with runUpX while its right edge stays at x = 128.
        graphics.fillRect(100 - runUpX, 98, 28 + runUpX, 22);
        graphics.setColor(4608172);
        // borderline (top)
        graphics.fillRect(100 - runUpX, 96, 28 + runUpX, 2);
        // borderline (bottom)
        graphics.fillRect(100 - runUpX, 120, 28 + runUpX, 2);
        drawSpriteAt(graphics, 77, 84 - runUpX, 95, Graphics.HCENTER | Graphics.TOP, 0);
        drawSpriteAt(graphics, 70, 27 - runUpX, 111, Graphics.TOP | Graphics.LEFT, 0);
        drawSpriteAt(graphics, 70, 22 - runUpX, 114, Graphics.TOP | Graphics.LEFT, 0);
        drawSpriteAt(graphics, 70, 32 - runUpX, 114, Graphics.TOP | Graphics.LEFT, 0);
    }

    public GameCanvas(GameMidlet mm)
    {
        midlet = mm;
        instance = this;
        gameThread = new Thread(this);
    }

    public static void startDescent()
    {
        // The arrays must exist before generateTrack fills them. stopDescent nulls them, after
        // which updateDescent and drawDescent cannot run.
        pointX = new short[48];
        pointY = new int[48];
        pointHit = new boolean[48];
        attempt = -1;
        generateTrack();
        loadSprites(7);
        loadSound(6);
    }

    public static void stopDescent()
    {
        pointX = null;
        pointY = null;
        pointHit = null;
        unloadSprites(7);
        releaseSound(6);
    }

    // builds a new random track
    public static void generateTrack()
    {
        // Positions are fixed point with 9 fractional bits. aimX 32768 is x = 64, roadOffset -512
        // is -1 pixel, and startLineOffset -135168 is -264 pixels.
        timeText = "00:00.00";
        roadOffset = -512;
        startLineOffset = -135168;
        segmentIndex = 0;
        riderPhase = 1;
        speed = 3;
        aimX = 32768;
        steer = 0;
        int point = 0;
        int x = 64;
        int y = 64;
        while (point < 48) {
            pointHit[point] = false;
            pointX[point] = (short) x;
            pointY[point] = y << 9;
            int step = 50 - randomPositive() % 100;
            // keep the track between x = 20 and x = 108
            if (step < 0 && x + step < 20) {
                x = 20;
                step = -(step + (x - 20));
            } else if (step > 0 && x + step > 108) {
                x = 108;
                step = -(step - (108 - x));
            }
            x += step;
            point++;
            y -= 49;
        }
        animIndex = 0;
        missed = false;
        finished = false;
        // phaseStartTime marks the start of the 3000 ms countdown checked in updateDescent.
        stageTime = currentTime;
        phaseTime = currentTime;
        phaseStartTime = currentTime;
    }

    public static void updateDescent()
    {
        // countdown over, race starts
        if (turnState == 3 && currentTime - phaseStartTime >= 3000) {
            turnState = 4;
            phaseStartTime = currentTime;
            raceStartTime = currentTime;
        }
        if (turnState == 4) {
            // Phase 64 waits 1000 ms from the frame it was entered, since phaseStartTime stops being
            // refreshed after that, and then hands over the time as state 11.
            if (riderPhase == 64) {
                if (currentTime - phaseStartTime >= 1000) {
                    resultText = timeText;
                    turnState = 11;
                }
                return;
            }
            if (!finished) {
                updateElapsed();
            }
            // In updateDescent, phases 2, 4 and 6 are set only just before segmentIndex is
            // incremented, so segmentIndex - 1 is valid here. Each glides over 369 ms, then moves
            // on to 3, 5 or 1, or to 64 when finished.
            if (riderPhase == 2) {
                int duration = 369;
                if (currentTime - phaseTime > duration) {
                    if (finished) {
                        riderPhase = 64;
                    } else {
                        riderPhase = 3;
                        animIndex = 0;
                        phaseTime = currentTime;
                    }
                } else {
                    glideX = pointX[segmentIndex - 1] + (currentTime - phaseTime)
                            * (pointX[segmentIndex] - pointX[segmentIndex - 1]) / duration;
                    glideY = (pointY[segmentIndex - 1] >> 9) - (currentTime - phaseTime)
                            * ((pointY[segmentIndex - 1] >> 9) - (pointY[segmentIndex] >> 9)) / duration;
                }
            }
            if (riderPhase == 4) {
                int duration = 369;
                if (currentTime - phaseTime > duration) {
                    if (finished) {
                        riderPhase = 64;
                    } else {
                        riderPhase = 5;
                        animIndex = 0;
                        phaseTime = currentTime;
                    }
                } else {
                    glideX = pointX[segmentIndex - 1] + (currentTime - phaseTime)
                            * (pointX[segmentIndex] - pointX[segmentIndex - 1]) / duration;
                    glideY = (pointY[segmentIndex - 1] >> 9) - (currentTime - phaseTime)
                            * ((pointY[segmentIndex - 1] >> 9) - (pointY[segmentIndex] >> 9)) / duration;
                }
            }
            if (riderPhase == 6) {
                int duration = 369;
                if (currentTime - phaseTime > duration) {
                    if (finished) {
                        riderPhase = 64;
                    } else {
                        animIndex = 0;
                        riderPhase = 1;
                    }
                } else {
                    glideY = (pointY[segmentIndex - 1] >> 9) - (currentTime - phaseTime)
                            * ((pointY[segmentIndex - 1] >> 9) - (pointY[segmentIndex] >> 9)) / duration;
                }
            }
            // step through the animation tables, five entries per step
            if (riderPhase == 3 && currentTime - phaseTime >= jumpTable[animIndex + 4]) {
                animIndex += 5;
                if (animIndex == jumpTable.length) {
                    riderPhase = 1;
                }
                phaseTime = currentTime;
            } else if (riderPhase == 5 && currentTime - phaseTime >= slideTable[animIndex + 4]) {
                animIndex += 5;
                if (animIndex == slideTable.length) {
                    riderPhase = 1;
                }
                phaseTime = currentTime;
            }
            if (anyKeyHeld(leftKeys)) {
                if (steer > 0) {
                    steer = -2;
                } else {
                    steer -= 2;
                }
            }
            if (anyKeyHeld(rightKeys)) {
                if (steer < 0) {
                    steer = 2;
                } else {
                    steer += 2;
                }
            }
            aimX += steer * speedFactor << 2;
            if (aimX >> 9 < 10) {
                aimX = 5120;
            }
            if (aimX >> 9 > 118) {
                aimX = 60416;
            }
            roadOffset += speed * speedFactor << 2;
            startLineOffset += speed * speedFactor << 2;
            if (roadOffset >> 9 > 0) {
                roadOffset -= 33792;
            }
            if (startLineOffset >> 9 >= 194) {
                startLineOffset -= 135168;
            }
            for (int point = 0; point < 48; point++) {
                pointY[point] += speed * speedFactor << 2;
            }
            if (segmentIndex < 47 && (riderPhase == 1 || riderPhase == 3 || riderPhase == 5)) {
                segmentPassed = false;
                missed = false;
                int nextY = pointY[segmentIndex + 1] >> 9;
                if (nextY > 72) {
                    // missed the next point
                    speed -= 2;
                    if (speed < 1) {
                        speed = 1;
                    }
                    segmentPassed = true;
                    missed = true;
                } else if (absValue(nextY - 64) < 8 && absValue((aimX >> 9) - pointX[segmentIndex + 1]) < 8) {
                    playSound(22, 128, 1);
                    pointHit[segmentIndex + 1] = true;
                    lastHitTime = currentTime;
                    speed += 2;
                    if (speed > 11) {
                        speed = 11;
                    }
                    segmentPassed = true;
                }
                if (segmentPassed) {
                    short fromX = pointX[segmentIndex];
                    short toX = pointX[segmentIndex + 1];
                    if (fromX == toX) {
                        riderPhase = 6;
                    } else if (toX < fromX) {
                        riderPhase = 2;
                    } else {
                        riderPhase = 4;
                    }
                    glideX = fromX;
                    glideY = pointY[segmentIndex] >> 9;
                    if (!missed) {
                        vibrate(100);
                    }
                    segmentIndex++;
                    if (segmentIndex == 47) {
                        playSound(17, 128, 1);
                        int remaining = 80000 - elapsed;
                        if (remaining <= 0) {
                            bonus = 0;
                        } else {
                            bonus = remaining / 192;
                        }
                        players[activeSlot].addResult(elapsed, bonus,
                                elapsed < 60000 ? timeText.substring(3) : timeText);
                        finished = true;
                    }
                    animIndex = 0;
                    phaseTime = currentTime;
                }
            }
            phaseStartTime = currentTime;
            return;
        }
    }

    public static void drawDescent()
    {
        for (int y = roadOffset >> 9; y < 128; y += 66) {
            drawSpriteAt(graphics, 87, 64, y, Graphics.TOP | Graphics.RIGHT, 0);
        }
        for (int y = (roadOffset >> 9) - 33; y < 128; y += 66) {
            drawSpriteAt(graphics, 87, 64, y, Graphics.TOP | Graphics.LEFT, 0);
            int startY = (startLineOffset >> 9) - 33;
            if (startY > -66 && startY < 128) {
                drawSpriteAt(graphics, 88, 64, startY, Graphics.TOP | Graphics.LEFT, 0);
            }
        }
        // passed points, back to front
        int y;
        // The bounds checks run before pointY is read. The loop stops at the first point
        // below the screen.
        for (int point = segmentIndex; point < 48 && point >= 0 && (y = pointY[point] >> 9) < 128; point--) {
            drawSegmentMarks(point, y);
            drawSpriteAt(graphics, 89, pointX[point], y, Graphics.HCENTER | Graphics.VCENTER, 0);
            if (pointHit[point]) {
                if (currentTime - lastHitTime < 100) {
                    drawSpriteAt(graphics, 92, pointX[point], y - 2, Graphics.HCENTER | Graphics.VCENTER, 0);
                } else {
                    drawSpriteAt(graphics, 91, pointX[point], y - 2, Graphics.HCENTER | Graphics.VCENTER, 0);
                }
            }
        }
        // points ahead
        int nextY;
        for (int point = segmentIndex + 1; point < 48 && (nextY = pointY[point] >> 9) > -11; point++) {
            drawSegmentMarks(point, nextY);
            drawSpriteAt(graphics, 89, pointX[point], nextY, Graphics.HCENTER | Graphics.VCENTER, 0);
        }
        if (turnState == 3) {
            // updateDescent leaves state 3 at 3000 ms, so second is normally 0 to 2, selecting
            // labels 64 to 66. A sound plays once per new second, with a different one for second
            // 2.
            int second = (currentTime - phaseStartTime) / 1000;
            if (second != lastCountdownSecond) {
                if (second == 2) {
                    playSound(14, 128, 1);
                } else {
                    playSound(13, 128, 1);
                }
                lastCountdownSecond = (byte) second;
            }
            drawMessage(0, labels[64 + second]);
        }
        if (riderPhase != 1 && riderPhase != 64) {
            if (riderPhase == 2) {
                drawSpriteAt(graphics, 93, glideX, glideY, Graphics.HCENTER | Graphics.TOP, 0);
            } else if (riderPhase == 4) {
                drawSpriteAt(graphics, 95, glideX, glideY, Graphics.HCENTER | Graphics.TOP, 0);
            } else if (riderPhase == 3) {
                drawSpriteAt(graphics, jumpTable[animIndex], glideX + jumpTable[animIndex + 1],
                        (pointY[segmentIndex] >> 9) + jumpTable[animIndex + 2], jumpTable[animIndex + 3], 0);
            } else if (riderPhase == 5) {
                drawSpriteAt(graphics, slideTable[animIndex], glideX + slideTable[animIndex + 1],
                        (pointY[segmentIndex] >> 9) + slideTable[animIndex + 2], slideTable[animIndex + 3], 0);
            } else if (riderPhase == 6) {
                drawSpriteAt(graphics, 97, pointX[segmentIndex - 1], glideY, Graphics.HCENTER | Graphics.TOP, 0);
            }
        } else {
            drawSpriteAt(graphics, 98, pointX[segmentIndex], (pointY[segmentIndex] >> 9) - 10, Graphics.HCENTER | Graphics.TOP, 0);
        }
        if (turnState == 3 || turnState == 4) {
            drawSpriteAt(graphics, 90, aimX >> 9, 64, Graphics.HCENTER | Graphics.VCENTER, 0);
        }
        if (turnState == 4 && currentTime - raceStartTime < 3000) {
            drawSpriteAt(graphics, 55, 12, 64, Graphics.VCENTER | Graphics.LEFT, 0);
            drawSpriteAt(graphics, 57, 116, 64, Graphics.VCENTER | Graphics.RIGHT, 0);
        }
        // timer
        drawSpriteAt(graphics, 54, 82, 109, Graphics.TOP | Graphics.LEFT, 0);
        drawTextWithFont(graphics, 256, timeText, 88, 113, Graphics.TOP | Graphics.LEFT);
    }

    public static void handleDescentKey(int reason)
    {
        if (riderPhase == 64) {
            resultText = timeText;
            turnState = 11;
            return;
        }
    }

    // draws the strip every 16 points and the finish line
    public static void drawSegmentMarks(int index, int y)
    {
        if (index % 16 == 0) {
            graphics.setColor(4608172);
            graphics.fillRect(0, y, 128, 4);
        }
        if (index == 47) {
            graphics.setColor(16768768);
            graphics.fillRect(0, y, 128, 6);
            graphics.fillRect(0, y + 10, 128, 6);
            graphics.setColor(4608172);
            graphics.fillRect(0, y + 6, 128, 4);
        }
    }

}
