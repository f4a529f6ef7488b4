import com.nokia.mid.sound.Sound;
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

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Key arrays hold codes already shifted by 20, the same form used to index cellFlags.
     */
    public static int[] keysAltUp = { 19, 70 };
    public static int[] altKeys = { 18, 76 };
    public static int[] selectKeys = { 14, 10, 15, 73 };
    public static int[] cancelKeys = { 73, 14, 10, 13, 15 };
    public static int[] rightKeys = new int[2];
    static {
        rightKeys[0] = 74;
        rightKeys[1] = 16;
    }
    public static int[] fireKeys = { 14, 73, 15 };
    public static int[] altKeys2 = { 14, 15 };
    public static long elapsedTime2 = 0L;

    private static int[] itemChecked = new int[4];

    public static DataInputStream dataStream = null;
    public static long startTime = 0L;

    public static byte[] glyphData = null;

    public static int colorBits = 9;

    private static Font smallFont = Font.getFont(0, 0, 8);

    private static Font boldFont = Font.getFont(64, 1, 0);

    private static Font largeFont = Font.getFont(64, 1, 0);

    private static Font fontSmallAlt = Font.getFont(0, 0, 8);

    public static short[][] paletteData = null;

    private static boolean busy = false;

    public static short[][] spriteFrames = new short[99][];

    private static int clipX = 0;
    private static int clipY = 0;
    /**
     * centerX and alphaLevel hold the clip width and height stored by setClipRect, so applyClip
     * can restore the same rectangle.
     */
    private static int centerX = 128;
    private static int alphaLevel = 128;

    public static int frameCount = 0;
    public static int frameCounter = 0;
    public static int currentTime = 0;
    public static int speedFactor = 0;
    public static boolean blinkOn = false;
    public static int blinkTime = 0;
    public static boolean exitRequested = false;
    private static int elapsedTime = 0;
    private static int prevElapsed = 0;
    private static int bonusPoints = 0;
    private static int averageDelta = 0;
    private static int levelNo = 0;
    /**
     * The last four elapsed-time samples, oldest first, used by updateTimer to average the frame
     * step.
     */
    private static int[] hitCache = new int[4];
    /**
     * Score table for currentLevel: 10 rows of 5 ints (score, rank, ratio, seconds timestamp,
     * entryId). labelTexts holds 2 strings per row (name, note).
     */
    public static int[] indexBuffer = null;
    public static String[] labelTexts = null;
    public static int currentLevel = -1;

    public static byte[][] byteRecords = new byte[1][];
    public static short[][] frameData = new short[7][];
    public static int[][] animTable = new int[3][];

    private static boolean[] levelFlags = null;

    private static Sound[] sounds = null;

    private static int activeSound = 0;

    private static boolean paused = false;

    public static String[] labels = new String[74];

    private static int[] keyQueue = new int[20];

    public static boolean[] cellFlags = new boolean[80];

    public static boolean[] flags = new boolean[20];

    public static int keyHeld = 0;

    public static boolean dirty3 = false;

    public static DirectGraphics directGraphics = null;

    public static Graphics graphics = null;

    private static boolean initialized = false;

    private static boolean frameDone;

    private static boolean gameStarting = false;

    private static boolean gameActive = false;

    private static boolean exitRequested2;

    public static boolean dirty2 = false;

    public static boolean dirty = false;

    public static Thread gameThread = null;

    public static GameCanvas instance = null;

    public static Random random;

    private static boolean backRequested = false;

    public static int activeItemIndex;

    public static String pendingText;
    public static int[] counters;

    public static int[] itemTotals;

    public static String helpText = null;
    private static int lastAction = 0;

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

    public static void loadPalette() {
        // The palette is read once. busy is set only after a full read, so a failed read is
        // retried on the next call.
        if (busy) {
            return;
        }
        try {
            openResource("p", 0L);
            // Counts are stored as one byte each and read as 0..255, e.g. -1 becomes 255.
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

                // Entry 0 is never read and stays 0. readSprite treats colour index 0 as
                // transparent and never looks it up.
                for (int color = 1; color < colorCount; color++) {
                    paletteData[palette][color] = dataStream.readShort();
                }
            }
            busy = true;
            closeResource();
        } catch (Exception e) {
        }
    }

    public static void loadSprites(int group) {
        loadPalette();

        // frameData[1] gives the frame count of a group and frameData[2] its first slot in
        // spriteFrames. If the first slot is filled, the whole group counts as loaded.
        short count = frameData[1][group];
        int index = frameData[2][group];
        if (spriteFrames[index] != null) {
            return;
        }
        try {
            openResource("g" + group, 0L);

            for (int n = 0; n < count; n++) {
                stepFrame(2, index);
                readSprite(index);
                index++;
            }

            closeResource();
        }
        catch (Exception e) {
        }
    }

    public static void unloadSprites(int group) {
        short count = frameData[1][group];
        int index = frameData[2][group];

        for (int n = 0; n < count; n++) {
            spriteFrames[index] = null;
            index++;
        }
        System.gc();
    }

    public static void readSprite(int index) {
        try {
            short width = dataStream.readShort();
            short height = dataStream.readShort();
            int pixelCount = width * height;
            int palette = dataStream.readUnsignedByte();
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

                // A zero index leaves the pixel 0 and marks the whole sprite transparent.
                if (colorIndex == 0) {
                    transparent = true;
                } else {
                    pixels[pixel] = paletteData[palette][colorIndex];
                }
            }
            pixels[pixelCount] = width;
            pixels[pixelCount + 1] = height;
            pixels[pixelCount + 2] = (short) (transparent ? 1 : 0);
            // Consumes one trailing byte after the pixels so the stream lines up with the next
            // sprite.
            dataStream.readUnsignedByte();
        } catch (Exception e) {
        }
    }

    public static void drawSprite(Graphics g, int spriteIndex, int x, int y, int ySize, int hr, int vr, int offset, int wd) {
           int[] ROTATION_VALUES = new int[] {0, 90, 180, 270, 8192, 16384};
           int transform = 0;
           DirectGraphics dg = DirectUtils.getDirectGraphics(g);
           int dataLength = spriteFrames[spriteIndex].length - 3;
           int width = getSpriteWidth(spriteIndex);
           getSpriteHeight(spriteIndex);
           boolean transparent = false;
           // Opaque sprites are drawn as 444. Sprites with any zero-index pixel use 4444 so zero
           // pixels draw fully transparent.
           int format = 444;
           int realX = x - alignedOffset(ySize, hr);
           int realY = y - alignedOffsetV(ySize, vr);
           if (spriteFrames[spriteIndex][dataLength + 2] != 0) {
               transparent = true;
               format = 4444;
           }

           // Skips the call when the hr x vr block lies wholly outside the 128x128 area. The block
           // starts at pixel offset + wd * width, i.e. row wd, column offset.
           if (realX < 128 && realY < 128 && realX + hr >= 0 && realY + vr >= 0) {
               dg.drawPixels(spriteFrames[spriteIndex], transparent, offset + wd * width, width, realX, realY, hr, vr, transform, format);
           }
    }

    public static int getSpriteHeight(int index) {
        int dataLength = spriteFrames[index].length - 3;
        return spriteFrames[index][dataLength + 1];
    }

    public static int getSpriteWidth(int index) {
        int dataLength = spriteFrames[index].length - 3;
        return spriteFrames[index][dataLength];
    }

    public static void drawSpriteAt(Graphics g, int sprIndex, int x, int y, int anchorCode, int hakl) {
        // The draw transform comes from frameData[3]. Every frame is drawn as 4444 whatever its
        // flag.
        short transform = frameData[3][hakl];
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        int dataLength = spriteFrames[sprIndex].length - 3;
        int width = getSpriteWidth(sprIndex);
        int height = getSpriteHeight(sprIndex);
        boolean transparent = false;
        int realX = x - alignedOffset(anchorCode, width);
        int realY = y - alignedOffsetV(anchorCode, height);
        if (spriteFrames[sprIndex][dataLength + 2] != 0) {
            transparent = true;
        }
        dg.drawPixels(spriteFrames[sprIndex], transparent, 0, width, realX, realY, width, height, transform, 4444);
    }

    public static void setClipRect(Graphics g, int x, int y, int width, int height) {
        clipX = x;
        clipY = y;
        centerX = width;
        alphaLevel = height;
        applyClip(g);
    }

    private static final void applyClip(Graphics g) {
        g.setClip(clipX, clipY, centerX, alphaLevel);
    }

    public static void resetTimer() {
        frameCount = 0;
        elapsedTime = 0;
        prevElapsed = 0;
        bonusPoints = 0;
        // levelNo is the time base: elapsedTime is measured from it, and updateTimer moves it to
        // absorb jumps.
        levelNo = (int)System.currentTimeMillis();
        speedFactor = 0;
        currentTime = 0;
        frameCounter = 0;
        exitRequested = false;
        for (int i=0; i < 4; i++) {
            hitCache[i] = 0;
        }
        startTime = 0L;
        blinkOn = true;
        blinkTime = 0;
    }

    private static final void updateTimer() {
        frameCount++;
        prevElapsed = frameCounter;
        // Uses int arithmetic on milliseconds. Only the difference from the base matters.
        elapsedTime = (int)System.currentTimeMillis() - levelNo;
        int drift = elapsedTime - prevElapsed;
        // A jump of more than one second from the last smoothed time, e.g. after a pause, moves
        // the base so the clock carries on from where it was.
        if (drift < -1000 || drift > 1000) {
            levelNo += drift;
            elapsedTime = (int)System.currentTimeMillis() - levelNo;
        }
        for (int i = 0; i<3; i++) {
            hitCache[i] = hitCache[i+1];
        }
        hitCache[3] = elapsedTime;
        // bonusPoints counts samples up to 4, so the average covers only the samples that exist.
        // On the first frame after resetTimer it divides a zero span by 1.
        if (bonusPoints < 4) {
            bonusPoints++;
        }
        // With samples 0, 40, 80, 120 the step is (120 - 0) / 4 = 30 ms.
        averageDelta = (elapsedTime - hitCache[4 - bonusPoints]) / bonusPoints;
        frameCounter += averageDelta;
        // Shift binds looser than minus: the smoothed clock moves a quarter of the way toward real
        // time, e.g. 100 toward 120 adds 5.
        frameCounter += elapsedTime - frameCounter >> 2;
        speedFactor = frameCounter - prevElapsed;
        // Game time advances only during play and not after exitRequested is set.
        if (gameActive && !exitRequested) {
            currentTime += speedFactor;
        }
        // Toggles blinkOn every 600 ms of smoothed time.
        if (frameCounter - blinkTime > 600) {
            blinkOn = !blinkOn;
            blinkTime = frameCounter;
        }
    }

    public static int addScore(int level, String name, int score, int ratio, int entryId, String note) {
        if (currentLevel != level || indexBuffer == null) {
            loadScores(level);
        }

        int position = -1;
        int slot = 0;

        search:
        while (true) {
            if (slot < 10) {
                // Finds the first row with a strictly lower score, so an equal earlier score stays
                // ahead.
                if (score > indexBuffer[slot * 5]) {
                    // entryId 0 always inserts: rows slot..8 move down one and row 9 drops off.
                    if (entryId == 0) {
                        int row = 8;

                        while (true) {
                            if (row < slot) {
                                break;
                            }

                            for (int field = 0; field < 5; field++) {
                                indexBuffer[(row + 1) * 5 + field] = indexBuffer[row * 5 + field];
                            }

                            for (int text = 0; text < 2; text++) {
                                labelTexts[(row + 1) * 2 + text] = labelTexts[row * 2 + text];
                            }

                            --row;
                        }
                    } else {
                        int existing = -1;
                        int entry = 0;

                        // Looks for a row with the same entryId. When several match, the last one
                        // wins.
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
                                            indexBuffer[(row + 1) * 5 + field] = indexBuffer[row * 5 + field];
                                        }

                                        for (field = 0; field < 2; ++field) {
                                            labelTexts[(row + 1) * 2 + field] = labelTexts[row * 2 + field];
                                        }

                                        --row;
                                    }
                                } else {
                                    // the same entry already ranks higher
                                    if (existing < slot) {
                                        break search;
                                    }

                                    // Moves rows slot..existing-1 down one, overwriting the old
                                    // row so the entry appears once. When existing equals slot the
                                    // row is simply overwritten.
                                    if (existing > slot) {
                                        for (int row = existing - 1; row >= slot; --row) {
                                            for (int field = 0; field < 5; ++field) {
                                                indexBuffer[(row + 1) * 5 + field] = indexBuffer[row * 5 + field];
                                            }

                                            for (int text = 0; text < 2; ++text) {
                                                labelTexts[(row + 1) * 2 + text] = labelTexts[row * 2 + text];
                                            }
                                        }
                                    }
                                }
                                break;
                            }

                            if (indexBuffer[entry * 5 + 4] == entryId) {
                                existing = entry;
                            }

                            ++entry;
                        }
                    }

                    if (name == null) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(new Date());
                        // Calendar fields 1, 2 and 5 are YEAR, zero-based MONTH and DAY_OF_MONTH.
                        // The default name reads like "5/3/07" with a two-digit year.
                        int year = calendar.get(1) - 2000;
                        name = (new StringBuffer()).append(calendar.get(5)).append('/').append(calendar.get(2) + 1).append('/').append(year < 10 ? "0" + year : (new StringBuffer()).append(year).toString()).toString();
                    }

                    indexBuffer[slot * 5] = score;
                    // This rank is overwritten by the pass below.
                    indexBuffer[slot * 5 + 1] = slot;
                    indexBuffer[slot * 5 + 2] = ratio;
                    indexBuffer[slot * 5 + 3] = (int)(System.currentTimeMillis() / 1000L);
                    indexBuffer[slot * 5 + 4] = entryId;
                    labelTexts[slot * 2] = name;
                    labelTexts[slot * 2 + 1] = note == null ? "" : note;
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

        // Equal scores share the rank of the first of them: 500, 400, 400, 300 give ranks 1, 2, 2,
        // 4.
        for (int entry = 0; entry < 10; ++entry) {
            if (indexBuffer[entry * 5] == lastScore) {
                indexBuffer[entry * 5 + 1] = rank;
            } else {
                indexBuffer[entry * 5 + 1] = entry + 1;
                rank = entry + 1;
                lastScore = indexBuffer[entry * 5];
            }
        }

        saveScores();
        // Returns the 0-based row, and the table is saved only when a row changed.
        return position;
    }

    public static boolean loadScores(int levelNo) {
        if (indexBuffer == null) {
            indexBuffer = new int[50];
        }
        labelTexts = new String[20];
        // currentLevel is set before reading so the fallback resetScores saves its defaults under
        // this level's record.
        currentLevel = levelNo;

        try {
            String recordName = (new StringBuffer()).append("420").append(currentLevel).toString();
            byte[] data = readRecord(recordName);
            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(bytes);

            for (int n = 0; n < indexBuffer.length; ++n) {
                indexBuffer[n] = in.readInt();
            }

            for (int n = 0; n < labelTexts.length; ++n) {
                labelTexts[n] = in.readUTF();
            }

            return true;
        } catch (Exception e) {
            resetScores(levelNo);
            return false;
        }
    }


    public static boolean saveScores() {
        if (currentLevel < 0) {
            return false;
        } else {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);

                // The layout must match loadScores: 50 ints, then 20 UTF strings.
                for (int n = 0; n < indexBuffer.length; ++n) {
                    out.writeInt(indexBuffer[n]);
                }

                for (int n = 0; n < labelTexts.length; ++n) {
                    out.writeUTF(labelTexts[n]);
                }

                byte[] data = bytes.toByteArray();
                String recordName = (new StringBuffer()).append("420").append(currentLevel).toString();
                writeRecord(recordName, data);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }


    public static void resetAllScores() {
        for (int levelNo = 0; levelNo < 5; ++levelNo) {
            resetScores(levelNo);
        }
    }

    public static void resetScores(int levelNo) {
        if (indexBuffer == null) {
            indexBuffer = new int[50];
        }

        labelTexts = new String[20];

        for (int slot = 0; slot < 10; ++slot) {
            indexBuffer[slot * 5 + 1] = slot + 1;
            // Default rows come from computeValue, computeRatio and getCredit, with entryId 0 and
            // an empty note.
            indexBuffer[slot * 5] = computeValue(levelNo, slot);
            indexBuffer[slot * 5 + 2] = computeRatio(levelNo, slot);
            labelTexts[slot * 2] = getCredit(levelNo, slot);
            indexBuffer[slot * 5 + 4] = 0;
            indexBuffer[slot * 5 + 3] = (int)(System.currentTimeMillis() / 1000L);
            labelTexts[slot * 2 + 1] = "";
        }
        saveScores();
    }

    public static void clearScores() {
        indexBuffer = null;
        labelTexts = null;
    }

    public static String getScoreText(int levelNo) {
        if (currentLevel != levelNo) {
            loadScores(levelNo);
        }

        String text = "";

        for (int slot = 0; slot < 10; ++slot) {
            text = (new StringBuffer()).append(text).append(20 + indexBuffer[slot * 5 + 1]).append(' ').append(labelTexts[slot * 2]).append('\u0015').append(indexBuffer[slot * 5]).toString();
        }
        return text;
    }

    public static void loadSounds() {
        try {
            // Despite the name, this reads the index tables every loader depends on. The read
            // order must match resource "i": 1 byte table, 7 short tables, 3 int tables.
            openResource("i", 0L);

            int table;
            short length;
            for (table = 0; table < 1; ++table) {
                length = dataStream.readShort();
                byteRecords[table] = new byte[length];
                readFully(0, length, byteRecords[table]);
            }

            for (table = 0; table < 7; ++table) {
                length = dataStream.readShort();
                // From their use: [0] string group bounds, [1]/[2] sprite count and first slot,
                // [3] draw transforms, [4]/[5] sound count and first index, [6] sound slot.
                frameData[table] = new short[length];

                for (int n = 0; n < length; ++n) {
                    frameData[table][n] = dataStream.readShort();
                }
            }

            for (table = 0; table < 3; ++table) {
                length = dataStream.readShort();
                // From their use: [0] string group offsets in "l", [1] sound group offsets in "s",
                // [2] sound byte sizes.
                animTable[table] = new int[length];

                for (int n = 0; n < length; ++n) {
                    animTable[table][n] = dataStream.readInt();
                }
            }
            closeResource();
        } catch (IOException e) {
        }
    }

    public static void initSounds() {
        levelFlags = new boolean[7];
        sounds = new Sound[19];
        activeSound = -1;

        for (int group = 0; group < 7; ++group) {
            levelFlags[group] = false;
        }
        // paused marks that initSounds has run. loadSound checks it before first use.
        paused = true;
    }

    public static void loadSound(int levelNo) {
        if (!paused) {
            initSounds();
        }

        short first = frameData[5][levelNo];
        short count = frameData[4][levelNo];
        // Seeks to the group start in "s". Clips follow one another, so every clip's bytes are
        // read even when no Sound is made from them.
        openResource("s", animTable[1][first]);

        for (int index = first; index < first + count; ++index) {
            stepFrame(3, index);
            byte kind = byteRecords[0][index];
            int size = animTable[2][index];
            short slot = frameData[6][index];
            byte format = 1;
            byte[] soundData = new byte[size];

            try {
                readFully(0, size, soundData);

                // Only kind 2 becomes a Sound. A clip that fails to read leaves its slot as it
                // was.
                if (kind == 2) {
                    sounds[slot] = new Sound(soundData, format);
                }
            } catch (Exception e) {
            }
            Object discarded = null;
        }
    }

    public static void releaseSound(int levelNo) {
        if (!paused) {
            return;
        }
        stopSoundGroup(levelNo);

        if (levelFlags[levelNo]) {
            short first = frameData[5][levelNo];
            short count = frameData[4][levelNo];

            for (int index = first; index < first + count; ++index) {
                if (byteRecords[0][index] == 2) {
                    short slot = frameData[6][index];
                    sounds[slot] = null;
                }
            }
             levelFlags[levelNo] = false;
            return;
        }
    }

    public static void playSound(int number, int priority, int volume) {
        // itemChecked[0] == 0 turns sound off.
        if (itemChecked[0] == 0) {
            return;
        }
        stopAllSounds();
        byte kind = byteRecords[0][number];
        short s = frameData[6][number];

        if (kind == 2) {
            if (activeSound != -1) {
                stopSound(activeSound);
            }

            try {
                // An empty slot or a play failure is swallowed, and the index is still recorded as
                // active.
                sounds[s].play(volume);
            } catch (Exception ex) {
            }
            activeSound = number;
        }
    }

    public static void stopSound(int index) {
        short slot = frameData[6][index];
        // Only the active sound is stopped. Other indexes are ignored.
        if (byteRecords[0][index] == 2 && index == activeSound) {
            activeSound = -1;

            try {
                sounds[slot].stop();
            } catch (Exception e) {
            }
        }
    }

    public static void stopSoundGroup(int group) {
        // Acts only on groups whose levelFlags entry is set.
        if (levelFlags[group]) {
            short first = frameData[5][group];
            short count = frameData[4][group];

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
        // Group g covers labels[frameData[0][g]] up to frameData[0][g + 1] - 1, so g + 1 must be a
        // valid index.
        for (int index = frameData[0][group]; index < frameData[0][group + 1]; ++index) {
            labels[index] = null;
        }
    }

    public static void loadStrings(int group) {
        // A group counts as loaded when its first label is non-null.
        if (labels[frameData[0][group]] == null) {

            try {
                openResource("l", animTable[0][group]);

                for (int index = frameData[0][group]; index < frameData[0][group + 1]; ++index) {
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
        // Skips exactly two characters, so index must be 0..9. For example, replaceMarker("Lv %1",
        // "3", 1) gives "Lv 3". Only the first marker is replaced.
        return (new StringBuffer()).append(text.substring(0, i)).append(newValue).append(text.substring(i + 2, text.length())).toString();
    }

    public static void clearKeys() {
        keyHeld = 0;
        for (int n = 0; n < 80; ++n) {
            cellFlags[n] = false;
        }
    }

    public void keyPressed(int keyCode) {
        // key codes are shifted by 20 to index cellFlags
        if(keyCode + 20 >= 80 || keyCode < -20) return;
        dirty3 = true;
        // A full queue is cleared, dropping pending events, so at most 19 events wait between
        // processKeys calls.
        if (keyHeld >= 19) {
            clearKeys();
        }

        keyCode += 20;
        keyQueue[keyHeld] = keyCode;
        flags[keyHeld] = true;
        ++keyHeld;
    }

    public void keyReleased(int keyCode) {
        if(keyCode + 20 >= 80 || keyCode < -20) return;
        dirty3 = true;
        if (keyHeld >= 19) {
            clearKeys();
        }

        keyCode += 20;
        keyQueue[keyHeld] = keyCode;
        flags[keyHeld] = false;
        ++keyHeld;
    }

    public void processKeys() {
        for (int slot=0; slot < keyHeld; ++slot) {
            int keyCode = keyQueue[slot];
            if (flags[slot]) {
                cellFlags[keyCode] = true;
                if (!gameActive) {
                    handleKey3(keyCode);
                } else {
                    handleInput(keyCode);
                }
            } else if (cellFlags[keyCode]) {
                cellFlags[keyCode] = false;
                if (!gameActive) {
                    handleKeyRepeat(keyCode);
                } else {
                    handlePointerDown(keyCode);
                }
            }
        }
        keyHeld = 0;
    }

    public static boolean isEqual(int a, int b) {
        boolean result = false;
        if(a == b) result = true;
        return result;
    }

    public static boolean anyKeyHeld(int[] keys) {
        for (int slot=0; slot<keys.length; slot++) {
            if (cellFlags[keys[slot]])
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
        // Shifted codes 68..77 are key codes 48..57, the digit keys, giving 0..9.
        int digit = keyCode - 68;
        return (0 <= digit && digit <= 9) ? digit : -1;
    }

    public void requestRepaint() {
        // paint draws only after this request, and serviceRepaints blocks until it has run.
        frameDone = false;
        initialized = true;
        repaint();
        serviceRepaints();
    }

    public void paint(Graphics g) {
        // Paints not started through requestRepaint draw nothing.
        if (!initialized) {
            return;
        }
        initialized = false;
        directGraphics = DirectUtils.getDirectGraphics(g);
        graphics = g;
        if (exitRequested2) {
            drawSpinningDots();
        } else if (!gameActive) {
            drawMenuScreen();
        } else {
            drawFrame2();
        }
        frameDone = true;
    }

    public static void pauseForRepaint() {
        // If a frame is still being painted, returns without drawing.
        if (!frameDone) {
            return;
        }
        dirty2 = false;
        exitRequested2 = true;
        instance.requestRepaint();

        // Yields until the spinning-dots frame has been painted.
        do {
            try {
                Thread.yield();
            } catch (Exception ex) {
            }
        } while (!frameDone);

        exitRequested2 = false;
    }

    public void run() {
        frameDone = true;

        // loadSounds must run before the string, sprite and sound loaders, which index the tables
        // it reads.
        loadOptions();
        loadSounds();
        loadStrings(1);
        loadSprites(2);
        loadSound(3);
        resetMenu();
        rebuildTables();
        gameStarting = false;
        gameActive = false;
        exitRequested2 = false;
        dirty2 = false;
        dirty = true;
        rebuildMenu();
        clearKeys();

        // Runs until gameThread is set to null.
        while (gameThread != null) {
            updateTimer();
            // updateLights runs once every 3000 ms of elapsed time.
            if (((elapsedTime - startTime) >= 3000L)) {
                updateLights();
                startTime = elapsedTime;
            }
            processKeys();
            if (gameActive) {
                // tick returning false ends the game and goes back to the menu with a fresh timer
                // and empty key state.
                if (!tick()) {
                    endTurn();
                    resetTimer();
                    gameStarting = false;
                    gameActive = false;
                    dirty = true;
                    dirty2 = false;
                    rebuildMenu();
                    clearKeys();
                }
            } else {
                // updateScroll returning false starts play. The menu text and timers reset only on
                // the first start.
                if(!updateScroll()) {
                    dirty2 = false;
                    dirty = true;
                    if(!gameStarting) {
                        clearMenuText();
                        resetTimer();
                        resetIdleTimer();
                    }
                    gameStarting = true;
                    gameActive = true;
                    clearKeys();
                }
            }
            if(dirty2) {
                instance.requestRepaint();
                // Keeps yielding while the paint is pending or keys keep arriving, since key
                // events set dirty3.
                do {
                    dirty3 = false;
                    try {
                        Thread.yield();
                    } catch (Exception ex) {
                    }
                } while (!frameDone || dirty3);
                dirty2 = false;
            } else {
                try {
                    Thread.yield();
                } catch (Exception ex) {
                }
            }
        }
    }

     public static void stepFrame(int ControlType, int Type){
        // Called between loading items so the clock keeps up during long loads.
        updateTimer();
        refreshCameraTable(ControlType, Type);
        dirty = true;
    }



    public void hideNotify() {
        dirty = true;
        if (gameActive)
            enterPlayState();
    }

    public void showNotify() {
        dirty = true;
        dirty2 = true;
    }
}
