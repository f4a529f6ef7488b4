import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable
{
    public static int[] keysAltUp = {19, 70};
    public static int[] altKeys = {18, 76};
    public static int[] selectKeys;
    public static int[] backKeys;
    
    static
    {
    	selectKeys = new int[] {14, 10, 15, 73};
        backKeys = new int[] {14, 13};
    }
    
    public static int[] cancelKeys = {73, 14, 10, 13, 15};
    public static int[] rightKeys = {74, 16};
    public static int[] leftKeys = {72, 17};
    public static int[] upKeys = {70, 19};
    public static int[] downKeys = {76, 18};
    public static int[] okKeys = {14, 73, 15};
    public static int[] fireKeys = {14, 73, 15};
    public static int[] helpKeys = {73, 72, 74};
    public static int[] altKeys2 = {14, 15};
    public static long elapsedTime2;
    // Options stored in "ropt": [1] enables vibration, [2] enables lights, [3] accumulates play time in seconds
    private static int[] itemChecked = new int[4];

    /**
     * Resets to defaults first, so a missing or unreadable "ropt" store leaves [0], [1] and [2] at
     * 1 and the play-time counter [3] at 0. If the record holds fewer than four ints, the read
     * stops at the first missing one and the remaining slots keep their defaults.
     */
    public static void loadOptions()
    {
        for(int i = 0; i < itemChecked.length; i++)
            itemChecked[i] = 0;

        itemChecked[0] = 1;
        itemChecked[1] = 1;
        itemChecked[2] = 1;
        // Starts the play-time clock here, so saveOptions only counts time since the options were
        // loaded.
        elapsedTime2 = System.currentTimeMillis();
        try
        {
            byte abyte0[] = readRecord("ropt");
            DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(abyte0));
            for(int j = 0; j < itemChecked.length; j++)
                itemChecked[j] = datainputstream.readInt();

        }
        catch(Exception exception) { }
    }

    public static void saveOptions()
    {
        // Adds whole seconds since the last load or save, then moves the base forward. The
        // fraction is dropped on each call: 2500 ms adds 2 and the 500 ms is lost.
        itemChecked[3] += (int)((System.currentTimeMillis() - elapsedTime2) / 1000L);
        elapsedTime2 = System.currentTimeMillis();
        try
        {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            for(int i = 0; i < itemChecked.length; i++)
                dataoutputstream.writeInt(itemChecked[i]);

            // The layout must match loadOptions: four big-endian ints in index order. Write
            // failures are ignored.
            writeRecord("ropt", bytearrayoutputstream.toByteArray());
        }
        catch(Exception exception) { }
    }
    
    /**
     * Opens resource s from the jar root and skips l bytes into it. Any open stream is closed
     * first. If the resource cannot be opened, dataStream is left null.
     */
    public static void openResource(String s, long l)
    {
        try
        {
        	stepFrame(4, (int)l);
            closeResource();
            DataInputStream datainputstream = new DataInputStream(instance.getClass().getResourceAsStream("/".concat(String.valueOf(s))));
            // skip may move fewer bytes than asked for, so this loops until the whole offset is
            // consumed.
            for(; l > 0L; l -= datainputstream.skip(l));
            dataStream = datainputstream;
        }
        catch(Exception exception) { }
    }

    /**
     * read may return fewer bytes than asked for, so this repeats until j bytes have landed at
     * abyte0[i..]. It reads from the stream opened by openResource.
     */
    public static void readFully(int i, int j, byte abyte0[])
        throws IOException
    {
        int k;
        for(; j > 0; j -= k)
        {
            k = dataStream.read(abyte0, i, j);
            i += k;
        }

    }

    /**
     * Reads k bytes at offset j of resource "b" + i. A caller's buffer is reused when it holds at
     * least k bytes, and only its first k bytes are filled. On an IOException the buffer comes
     * back partly filled.
     */
    private static final byte[] loadChunkBytes(int i, int j, int k, byte abyte0[])
    {
        if(abyte0 == null || abyte0.length < k)
            abyte0 = new byte[k];
        try
        {
            openResource("b".concat(String.valueOf(i)), j);
            readFully(0, k, abyte0);
            closeResource();
        }
        catch(IOException ioexception) { }
        return abyte0;
    }

    public static void closeResource()
    {
        if(dataStream != null)
        {
            try
            {
                dataStream.close();
            }
            catch(Exception exception) { }
            dataStream = null;
        }
    }

    /**
     * k is a byte count, so k >> 1 big-endian shorts are read: k = 10 gives 5 shorts, and an odd
     * last byte is ignored. The buffer is reused when it is large enough.
     */
    public static short[] loadChunkShorts(int i, int j, int k, short aword0[])
    {
        if(aword0 == null || aword0.length < k >> 1)
            aword0 = new short[k >> 1];
        try
        {
            openResource("b".concat(String.valueOf(i)), j);
            for(int l = 0; l < k >> 1; l++)
                aword0[l] = dataStream.readShort();

            closeResource();
            return aword0;
        }
        catch(Exception exception) { }
        return aword0;
    }

    /**
     * Does nothing unless the vibration option [1] is on. Stopping first makes a new call restart
     * the vibration with its own duration.
     */
    public static void vibrate(int duration)
    {
    	if (itemChecked[1] != 0) {
            try
            {
                DeviceControl.stopVibra();
                DeviceControl.startVibra(50, duration);
            }
            catch(Exception exception) { }
    	}
    }

    /**
     * Light 0 is set to full only while the game runs and the lights option [2] is on. Otherwise
     * it is switched off. Platform errors are ignored.
     */
    public static void updateLights()
    {
        boolean flag1 = running && itemChecked[2] != 0;
        try
        {
            DeviceControl.setLights(0, flag1 ? 100 : 0);
        }
        catch(Exception exception) { }
    }
    
    public static long startTime = 0L;
    // Bitmap font: [0] glyph count, [1] glyph height, then special characters, then glyph widths
    public static byte glyphData[];
    /**
     * The font table is sized from this starting value, so a loaded glyph count must not exceed
     * 256.
     */
    public static int glyphCount = 255;
    /**
     * Glyph height used until loadGlyphTable reads the real one. The bitmap font uses it for
     * height and vertical alignment.
     */
    public static int colorBits = 9;
    // Horizontal offset of each glyph in the font image
    public static int[] colorTable = new int[glyphCount + 1];
    
    /**
     * Returns how far to shift left for a horizontal anchor. HCENTER wins over RIGHT: with dim 40,
     * HCENTER gives 20, RIGHT gives 40, and anything else gives 0.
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
     * Vertical counterpart of alignedOffset. VCENTER wins over BOTTOM.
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
     * Loads the 110-byte font header from resource b0 at offset 887. Count and height are signed
     * bytes.
     */
    public static void loadGlyphTable(int flag)
    {
        try
        {
            glyphData = loadChunkBytes(0, 887, 110, null);
            glyphCount = glyphData[0];
            colorBits = glyphData[1];
        }
        catch(Exception exception) { }
        int i = 0;
        // Builds each glyph's x offset as a running sum of the widths before it. Widths 3, 4, 2
        // give offsets 0, 3, 7. The bounds check stops the sum at the end of the data.
        for(int j = 0; j < glyphCount; j++)
        {
            colorTable[j] = i;
            if(2 + glyphCount + j < glyphData.length)
                i += glyphData[2 + glyphCount + j];
        }
    }

    /**
     * Lookup ignores case. Letters map to 0–25 and digits to 26–35. Other characters are searched
     * in the special-character list from byte 38, which is glyph 36, and the match position minus
     * the two header bytes is the glyph index.
     */
    public static int glyphIndex(char c)
    {
        char c1 = Character.toLowerCase(c);
        if(c1 >= 'a' && c1 <= 'z')
            return c1 - 97;
        if(c1 >= '0' && c1 <= '9')
            return (c1 - 48) + 26;
        for (int j = 38; j < glyphData.length - glyphCount; j++)
            if((byte)c1 == glyphData[j])
                return j - 2;
        // Unknown characters fall back to glyph 0.
        return 0;
    }

    // Characters below 0x10 are pixel advances
    public static int measureText(int i, String s)
    {
        int k = 0;
        for(int l = 0; l < s.length(); l++)
        {
            char c = s.charAt(l);
            if(c < '\u0010')
                k += c;
            else if(c >= ' ')
                if(c == ' ')
                    k += 2;
                else
                    k += glyphData[2 + glyphCount + glyphIndex(c)] + 1;
        }
        // Drops the spacing after the last glyph. Widths 3 and 4 for "ab" give 3+1+4+1-1 = 8, and
        // an empty string gives -1.
        return k - 1;
    }

    public static void drawText(Graphics g, int fontId, String s, int x, int y, int align)
    {
        // LEFT and TOP anchors need no shift. Otherwise the text is moved by its measured width or
        // by the glyph height, in full or by half.
        if((align & Graphics.LEFT) == 0)
        {
            if((align & Graphics.RIGHT) != 0)
                x -= measureText(fontId, s);
            else if((align & Graphics.HCENTER) != 0)
                x -= measureText(fontId, s) >> 1;
        }
        if((align & Graphics.TOP) == 0)
        {
            if((align & Graphics.BOTTOM) != 0)
                y -= colorBits;
            else if((align & Graphics.VCENTER) != 0)
                y -= colorBits >> 1;
        }
        for(int l = 0; l < s.length(); l++)
        {
            char c = s.charAt(l);
            if(c < '\u0010')
                x += c;
            else if(c >= ' ')
                if(c == ' ')
                    x += 2;
                else
                {
                    int i1 = glyphIndex(c);
                    // Each glyph is cut from the font strip at its x offset, glyph width by glyph
                    // height, and drawn with a TOP|LEFT anchor (20).
                    drawSprite(g, 41, x, y, 20, glyphData[2 + glyphCount + i1], colorBits, colorTable[i1], 0);
                    x += glyphData[2 + glyphCount + i1] + 1;
                }
        }
    }

    // Font id 256 selects the bitmap font
    public static void drawString(Graphics g, int fontId, String s, int x, int y, int align)
    {
        if(fontId == 256)
        {
            drawText(g, fontId, s, x, y, align);
        }
        else
        {
            setFontFor(g, fontId);
            // Ids other than 256 must be known to getFontById.
            g.drawString(s, x, y, align);
        }
    }

    public static int stringWidth(int fontId, String s)
    {
        if(fontId == 256)
            return measureText(256, s);
        return getFontById(fontId).stringWidth(s);
    }

    /**
     * Always reads record 1. A missing store throws RecordStoreNotFoundException, because the
     * store is opened without creating it.
     */
    public static byte[] readRecord(String s)
        throws Exception
    {
        RecordStore recordstore = RecordStore.openRecordStore(s, false);
        byte abyte0[];
        abyte0 = recordstore.getRecord(1);
        recordstore.closeRecordStore();
        return abyte0;
    }

    public static void writeRecord(String s, byte abyte0[])
        throws Exception
    {
        RecordStore recordstore = RecordStore.openRecordStore(s, true);
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        // Copies the data into a new array before storing it.
        bytearrayoutputstream.write(abyte0, 0, abyte0.length);
        abyte0 = bytearrayoutputstream.toByteArray();
        // Replaces record 1 when the store holds exactly one record. Otherwise it adds a record,
        // which becomes id 1 only in a new, empty store.
        if(recordstore.getNumRecords() == 1)
            recordstore.setRecord(1, abyte0, 0, abyte0.length);
        else
            recordstore.addRecord(abyte0, 0, abyte0.length);
        recordstore.closeRecordStore();
    }

    public static void deleteRecord(String s)
    {
        try
        {
            RecordStore.deleteRecordStore(s);
        }
        catch(Exception exception) { }
    }

    /**
     * MIDP getFont(face, style, size): 0x40 is FACE_PROPORTIONAL, 0 is FACE_SYSTEM, style 1 is
     * BOLD, size 8 is SMALL and size 0 is MEDIUM.
     */
    private static Font smallFont = Font.getFont(0x00000000, 0 ,8);
    private static Font boldFont = Font.getFont(0x00000040, 1, 0);
    private static Font largeFont = Font.getFont(0x00000040, 1, 0);
    private static Font fontSmallAlt = Font.getFont(0x00000000, 0, 8);
    private static int lastFontId = -1;
    private static int lastFontSeq = -1;
    private static Graphics lastGraphics = null;
    public static short paletteData[][];

    /**
     * Only ids 0, 1, 2 and 16 are system fonts. Any other id returns null.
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
     * Skips setFont when the same Graphics already got this font in the current frame. The frame
     * count is part of the key, so the font is set again at least once per frame even if other
     * code changed it.
     */
    private static final void setFontFor(Graphics g, int fontId)
    {
        if (lastGraphics == g && lastFontSeq == frameCount && lastFontId == fontId) return;
        lastGraphics = g;
        lastFontSeq = frameCount;
        lastFontId = fontId;
        g.setFont(getFontById(fontId));
    }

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

        // The bitmap font reports its glyph height. Unknown ids give -1.
        case 256:
            return colorBits;

        default:
            return -1;
        }
    }
	
	public static short[][] spriteFrames = new short[99][];

    public static DataInputStream dataStream;
    public static boolean running = true;
    private static boolean initialized = false;
    private static int offsetX = 0;
    private static int offsetY = 0;
    private static int screenWidth = 128;
    private static int screenHeight = 128;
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
    public static boolean[] flags = new boolean[80];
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
    public static boolean paused;
    public static boolean gameOver;
    public static Stage stage;
    public static Thread thread;
    public static GameCanvas instance;
    public static Random random;
    public static int[] keyMap;
    public static int[] keyStates;
    public static int[] menuTable;
    public static int[] itemTable;
    private static boolean saveLoaded;
    private static boolean saveDirty;
    private static boolean loading;
    private static boolean musicOn;
    private static boolean effectsOn;
    public static int score;
    public static String playerName;
    public static int[] levelData;
    public static int[][] levelTables;
    public static int[] scores;
    public static int[] highScores;
    public static int lives;
    public static int level;
    public static int timeLeft;
    public static int bonus;
    public static int combo;
    public static int coins;
    public static String message;
    public static int[] counters;
    public static int playerX;
    public static int playerY;
    public static int playerSpeedX;
    public static int playerSpeedY;
    public static int playerDir;
    public static int playerFrame;
    public static int playerState;
    public static int playerTimer;
    public static int energy;
    public static int[] objectTypes;
    public static String[] objectNames;
    public static String[] objectTexts;
    private static int objectCount;
    public static final byte[][] jumpParams;
    public static final byte[] walkCycle;
    public static final byte[] bounceOffsets;
    public static final byte[] pulseCycle;
    public static final int[] titleLayout;
    public static final int[] menuLayout;
    public static final int[] blinkFrames;
    public static Entity[] entities;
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
    public static byte speed;
    public static int distance;
    public static int fixedX;
    public static int velocityX;
    public static int fixedY;
    public static int velocityY;
    public static int gravity;
    public static int acceleration;
    public static boolean onGround;
    public static String statusText;
    public static byte animFrame;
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
    public static int[] screenTable;
    public static int[] mainMenu;
    public static int[] optionsMenu;
    public static int[] soundMenu;
    public static int[] helpMenu;
    public static int[] pauseMenu;
    public static int[] confirmMenu;
    public static int[] exitMenu;
    public static int[] resetMenu;
    public static int[] aboutMenu;
    public static int[] creditsMenu;
    public static int menuScroll;
    public static final int[] gradientColors;
    public static int gradientIndex;
    public static boolean editing;
    public static boolean editorShown;
    public static byte[] recordData;
    public static String recordName;
    public static int cursorPos;
    public static int lastInputKey;
    public static String[] inputLines;
    public static int inputTimer;
    public static int charIndex;
    public static byte inputMode;
    // Characters cycled through by each number key during text entry
    public static final char[][] keyChars;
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
    public static final int[] levelSizes;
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
    public static int targetX;
    public static int targetY;
    public static int targetDist;
    public static int targetAngle;
    public static int targetTimer;
    public static boolean targetReached;
    public static boolean targetLocked;

    /**
     * The static final tables declared above are assigned exactly once here, as Java requires of a
     * blank final.
     */
    static
    {
        int[] table = new int[68];
        table[1] = 3;
        table[2] = 2;
        table[3] = 40;
        table[4] = 1;
        table[5] = 3;
        table[7] = 3;
        table[8] = 2;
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
        menuTable = table;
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
        itemTable = items;
        musicOn = false;
        effectsOn = false;
        levelData = new int[90];
        levelTables = new int[27][];
        scores = new int[5];
        highScores = new int[5];
        counters = new int[8];
        objectTypes = new int[100];
        objectNames = new String[100];
        objectTexts = new String[100];
        jumpParams = new byte[][]{{4, -25}, {4, -25}, {5, -24}};
        byte[] walk = new byte[4];
        walk[1] = 1;
        walk[2] = 2;
        walk[3] = 1;
        walkCycle = walk;
        byte[] bounce = new byte[9];
        bounce[1] = -2;
        bounce[3] = -5;
        bounce[5] = -2;
        bounceOffsets = bounce;
        byte[] pulse = new byte[5];
        pulse[0] = 2;
        pulse[1] = 1;
        pulse[3] = 1;
        pulse[4] = 2;
        pulseCycle = pulse;
        titleLayout = new int[]{97, -11, -6, 20, 100, 94, 3, -4, 24, 200, 97, -11, -6, 20, 100};
        menuLayout = new int[]{97, -11, -6, 20, 100, 96, -1, -3, 20, 200, 97, -11, -6, 20, 100};
        blinkFrames = new int[]{97, 98, 97, 98, 97};
        activeEntities = 1;
        selectedTile = -1;
        moveX = 0;
        moveY = 0;
        speed = 1;
        distance = 0;
        // fixedX and fixedY start at 8388608, which is 128 << 16.
        fixedX = 8388608;
        fixedY = 8388608;
        gravity = 458752;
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
        screenTable = screens;
        int[] mainItems = new int[8];
        mainItems[0] = 6;
        mainItems[2] = 7;
        mainItems[3] = 3;
        mainItems[5] = 18;
        mainItems[6] = 19;
        mainItems[7] = 20;
        mainMenu = mainItems;
        int[] optionItems = new int[5];
        optionItems[0] = 7;
        optionItems[1] = 2;
        optionItems[2] = 14;
        optionsMenu = optionItems;
        int[] soundItems = new int[5];
        soundItems[0] = 8;
        soundItems[1] = 2;
        soundItems[2] = 14;
        soundMenu = soundItems;
        int[] helpItems = new int[5];
        helpItems[0] = 9;
        helpItems[1] = 2;
        helpItems[2] = 10;
        helpMenu = helpItems;
        int[] pauseItems = new int[10];
        pauseItems[0] = 10;
        pauseItems[2] = 19;
        pauseItems[3] = 5;
        pauseItems[5] = 25;
        pauseItems[6] = 26;
        pauseItems[7] = 27;
        pauseItems[8] = 28;
        pauseItems[9] = 29;
        pauseMenu = pauseItems;
        confirmMenu = new int[]{11, 1, 20, 65537};
        exitMenu = new int[]{12, 1, 52, 3014657};
        resetMenu = new int[]{13, 1, 53, 3080193};
        aboutMenu = new int[]{14, 1, 54, 3145729};
        creditsMenu = new int[]{15, 1, 55, 3211265};
        menuScroll = 0;
        gradientColors = new int[]{4608172, 7303055, 9408351, 12558143, 14663455};
        gradientIndex = 0;
        recordData = null;
        recordName = null;
        cursorPos = -1;
        lastInputKey = -1;
        // Row n holds the characters that key n cycles through during text entry. Key 0 gives a
        // space and then '0'.
        keyChars = new char[][]{{' ', '0'}, {'.', ',', '?', '!', '\'', '1', '-', '/', ':', '_', '+', '&', '*', '<', '>'},
                {'a', 'b', 'c', '2', '\u0084'}, {'d', 'e', 'f', '3'}, {'g', 'h', 'i', '4'}, {'j', 'k', 'l', '5'},
                {'m', 'n', 'o', '6', '\u0094'}, {'p', 'q', 'r', 's', '7'}, {'t', 'u', 'v', '8'},
                {'w', 'x', 'y', 'z', '9'}};
        levelSizes = new int[]{6, 5, 4};
    }
}
