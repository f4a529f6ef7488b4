import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas implements Runnable
{
    public static DataInputStream dataStream;
    private static boolean exitRequested2;
    public static boolean dirty2;
    public static boolean dirty;
    public static GameMidlet messageBox;
    private static boolean backRequested;
    private static boolean hasVibra;
    public static PlayerRecord[] players;
    public static byte mode;
    public static byte gameMode;
    public static byte[] levelIndexes;
    public static byte levelIndex;
    public static int ammo;
    public static int coins;
    public static String timeText;
    public static String resultText;
    public static int lastMenu;
    public static int itemY;
    public static String[] hudLabels;
    public static byte charIndex;
    public static int bgScrollX;
    public static int bgScrollY;
    public static int bossHp;
    public static boolean bossAlive;
    public static boolean shopOpen;
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static Font boldFont = Font.getFont(64, 1, 0);
    private static int lastIndex = -1;
    public static short[][] spriteFrames = new short[99][];
    public static int[] scores;
    public static int[] sinTable;
    public static int[] cosTable;
    public static int[] auxTable;
    public static final byte[][] ballOffsets;
    public static final byte[] ballFrames;
    public static byte enemyDir;
    public static byte subState;
    public static byte introStep;
    public static int phaseStartTime;
    public static int raceStartTime;
    public static int bonusScore;
    public static int goldCount;
    public static int heading;
    public static int lockHeading;
    public static int extraLives;
    public static int animFrame;
    public static byte hintIndex;
    public static int pauseFrames;
    public static int deathCount;
    public static final char[][] charMap;
    public static int bonusTimer;
    public static boolean hasCrashed;
    public static int carY;
    public static int pickups;
    public static byte lastDifficulty;
    public static byte carFrame;
    public static int boardWidth;
    public static byte carState;
    public static byte[] backgroundBytes;
    public static short[] backgroundShorts;

    public static void drawNameList()
    {
        graphics.setColor(16768768);
        graphics.fillRect(0, 0, 128, 128);
        graphics.setColor(4608172);
        graphics.fillRect(100, 0, 10, 128);

        int mh = getFontHeight(256);
        int ly = mh;
        int lh = 128 - ly * 2;
        
        drawFrame(ly, ly, lh, getFontHeight(256) * 11 + 1, 5315840, 13145600, 1);
        
        if (pauseFrames == -2)
        {
            if (blinkOn)
                drawHighlightBar(textWidth(256, labels[15]), 30);
                
        }
        else if (pauseFrames == -1)
        {
            if (blinkOn)
            {
                int w2 = textWidth(256, "< " + labels[16] + ": " + playerCount + " >");
                drawFrame(64 - w2 / 2 - getFontHeight(256), 30 + (getFontHeight(256) + 2), w2 + getFontHeight(256) * 2, getFontHeight(256), 6946816, 16746496, 1);
            }

        }
        else
        {
            // Slots sit in two columns at x 15 and 64, with one row of fh+2 per pair below the
            // start and count rows. Slot 5, for example, is in the right column, row 2.
            int i = ((pauseFrames) & 1) == 0 ? 15 : 64;
            int rowY = 30 + (getFontHeight(256) + 2) + (getFontHeight(256) + 2) + (pauseFrames / 2) * (getFontHeight(256) + 2);

            if (blinkOn || deathCount == 2)
                drawFrame(i - 1, rowY, 48, getFontHeight(256), 6946816, 16746496, 1);
        }
        
        graphics.setColor(16711680);
        drawTextWithFont(graphics, 256, labels[14], 64, 14, 17);
        
        for (int i1 = 15; i1 < 113; i1 += textWidth(256, "-") + 1)
            drawTextWithFont(graphics, 256, "-", i1, 14 + getFontHeight(256) - 1, 20);

        if (pauseFrames == -2)
            graphics.setColor(16777215);
            
        else
            graphics.setColor(11184810);
            
        drawTextWithFont(graphics, 256, labels[15], 64, 30, 17);

        if (pauseFrames == -1)
            graphics.setColor(16777215);
            
        else
            graphics.setColor(11184810);
            
        drawTextWithFont(graphics, 256, "< " + labels[16] + ": " + playerCount + " >", 64, 30 + (getFontHeight(256) + 2), 17);
        int j = 30 + (getFontHeight(256) + 2) + (getFontHeight(256) + 2);

        for (int slot = 0; slot < 10; slot++)
        {
            // Slots past playerCount show dashes. The slot being edited gets a blinking "_".
            String label = slot < playerCount ? hudLabels[slot] : null;

            if (deathCount == 2 && slot == pauseFrames)
            {
                if (blinkOn)
                    label = label + '_';
                    
            }
            else if (label == null)
            {
                label = "--------";
            }

            int i3 = (slot & 1) == 0 ? 15 : 64;

            if (slot == pauseFrames)
                graphics.setColor(16777215);
                
            else
                graphics.setColor(11184810);
                
            drawTextWithFont(graphics, 256, label, i3, j, 20);

            if ((slot & 1) == 1)
                j += getFontHeight(256) + 2;
        }

        if (deathCount == 1)
        {
            lastMenu = 27;
            itemY = 28;
            
        }
        else
        {
            lastMenu = 17;
            itemY = 18;
        }
    }

    public static void handleMenuKey2(int key)
    {
        if (deathCount == 1)
        {
            if (isEqual(key, 13))
            {
                mode = 3;
                activateItem(13, 1);
            }
            else if (containsKey(key, upKeys) || pauseFrames != -1 && containsKey(key, leftKeys))
            {
                // The cursor runs -2 (start), -1 (count), then 0..playerCount-1, wrapping both
                // ways. Left and right move it everywhere except on the count row.
                if (--pauseFrames < -2)
                    pauseFrames = playerCount - 1;
                    
                blinkOn = true;
            }
            else if (containsKey(key, downKeys) || pauseFrames != -1 && containsKey(key, rightKeys))
            {
                if (++pauseFrames == playerCount)
                    pauseFrames = -2;
                    
                blinkOn = true;
            }
            else if (pauseFrames == -1)
            {
                // On the count row, left, right and fire change the count within 1..10, wrapping.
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
                if (pauseFrames == -2)
                {
                    players = new PlayerRecord[playerCount];
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    // The record holds a count byte, then each name as a length byte followed by
                    // its bytes. write(int) keeps only the low 8 bits.
                    byteArrayOutputStream.write(playerCount);

                    for (int slot = 0; slot < playerCount; slot++)
                    {
                        String s = hudLabels[slot];

                        // An empty name is saved as "playman" plus the slot number from 1.
                        if ("".equals(s))
                            s = "playman" + (slot + 1);

                        players[slot] = new PlayerRecord(s);
                        byte bytes[] = s.getBytes();
                        byteArrayOutputStream.write(bytes.length);
                        byteArrayOutputStream.write(bytes, 0, bytes.length);
                    }

                    try
                    {
                        // A failed save is ignored and the game still starts.
                        writeRecord("ppgdefnames", byteArrayOutputStream.toByteArray());
                    }
                    catch (Exception exception)
                    {
                    }
                    hudLabels = null;
                    mode = 6;

                    // Game mode 1 plays levels 1 to 4 in order.
                    if (gameMode == 1)
                        levelIndexes = (new byte[]
                        {
                            1, 2, 3, 4
                        });

                    clearContinue();
                    startScript();
                    backRequested = true;
                }
                else if (pauseFrames >= 0)
                {
                    // Default names are cleared so typing starts from empty. Leaving edit mode
                    // restores the default if the name is still empty.
                    if (hudLabels[pauseFrames].startsWith("playman"))
                        hudLabels[pauseFrames] = "";

                    deathCount = 2;
                    // ammo -1 means no previous key, so the first digit appends a new character.
                    ammo = -1;
                    charIndex = 0;
                }
            }
        }
        else if (containsKey(key, altKeys2))
        {
            // The altKeys2 keys are also in fireKeys: in navigation they open a slot, and in
            // editing they close it.
            if ("".equals(hudLabels[pauseFrames]))
                hudLabels[pauseFrames] = "playman" + (pauseFrames + 1);

            deathCount = 1;
            blinkOn = true;
        }
        else if (isEqual(key, 13))
        {
            if (hudLabels[pauseFrames].length() > 0)
                hudLabels[pauseFrames] = hudLabels[pauseFrames].substring(0, hudLabels[pauseFrames].length() - 1);

            // Backspace also restarts the repeat window.
            coins = frameCounter;
        }
        else
        {
            int k;

            if ((k = keyToDigit(key)) != -1)
            {
                String s1 = hudLabels[pauseFrames];

                // the same key pressed again within a second cycles the last character
                if (ammo == k && frameCounter - coins < 1000)
                {
                    if (++charIndex >= charMap[k].length)
                        charIndex = 0;

                    if (s1.length() > 0)
                        s1 = s1.substring(0, s1.length() - 1);

                    hudLabels[pauseFrames] = s1 + charMap[k][charIndex];
                }
                else if (ammo != k)
                {
                    charIndex = 0;

                    if (s1.length() == 8)
                        s1 = s1.substring(0, s1.length() - 1);

                    hudLabels[pauseFrames] = s1 + charMap[k][charIndex];
                }

                // The same key pressed after the window adds nothing and only restarts the window.
                ammo = k;
                coins = frameCounter;
            }
        }
    }

    public static void showLevelResult()
    {
        enemyDir = 1;
        playSound(12, 128, 1);
        StringBuffer stringBuffer = new StringBuffer();
        // levelIndexes holds 1-based level numbers. byte0 is the 0-based level used for labels 52+
        // and 56+ and for score record 1+byte0.
        byte byte0 = (byte)(levelIndexes[levelIndex] - 1);
        loadScores(1 + byte0);
        goldCount = scores[0];
        stringBuffer.append(labels[52 + byte0]);
        stringBuffer.append("\n");
        stringBuffer.append(labels[56 + byte0]);
        stringBuffer.append("\n");
        stringBuffer.append("\n");
        stringBuffer.append("* ");
        stringBuffer.append(formatScore(1 + byte0, goldCount));
        // The wrap size matches the drawLevelIntro text frame, which is 128 - 2fh wide and 67
        // high, minus fh of padding on each side.
        wrapText(256, stringBuffer.toString(), 128 - (getFontHeight(256) << 1) - getFontHeight(256) * 2, 67 - getFontHeight(256) * 2);
        Object obj = null;
        clearKeys();
        phaseStartTime = currentTime;
        dirty2 = true;
    }

    public static void drawLevelIntro()
    {
        byte byte0 = (byte)(levelIndexes[levelIndex] - 1);
        graphics.setColor(16768768);
        graphics.fillRect(0, 0, 128, 128);
        graphics.setColor(4608172);
        graphics.fillRect(100, 0, 10, 128);
        drawSpriteAt(graphics, 42 + byte0, 64, 38, 33, 0);
        drawFrame(getFontHeight(256), 45, 128 - (getFontHeight(256) << 1), 67, 5315840, 10521672, 1);
        // The text starts at the frame's left edge plus fh. With fh 10 the frame is at x 10, 108
        // wide, and the text starts at 20.
        drawTextList(graphics, 256, 64 - ((128 - (getFontHeight(256) << 1)) / 2 - getFontHeight(256)), 45 + getFontHeight(256), 0);
        drawTextWithFont(graphics, 256, labels[69], 64, 107 - getFontHeight(256), 17);
        drawHighlightBar(textWidth(256, labels[69]), 107 - getFontHeight(256));
        lastMenu = 40;
        itemY = 44;
    }

    private static int centerX = 128;
    public static int playerCount;
    public static int activeSlot;
    public static String[] labels = new String[74];

    public static void startRace2()
    {
        introStep = -1;
        obstacleY = new int[42];
        resetRaceState();
        loadSprites(1);
        loadSound(1);
    }

    public static int obstacleY[];

    public static void stopRace()
    {
        obstacleY = null;
        unloadSprites(1);
        releaseSound(1);
    }

    public static void resetRaceState()
    {
        timeText = "00:00.00";
        bgScrollX = -10;
        bossHp = -10;
        bgScrollY = 0;
        bonusTimer = 0;
        // 4096000 is 16000 << 8, the far end the markers are laid out against.
        cooldown = 4096000;
        autoFire = 0;
        boostCount = 0;
        hasCrashed = false;
        carY = 15;
        pickups = 15;
        carState = 1;
        lastDifficulty = 0;
        animFrame = 0;
        carFrame = 0;
        boostReady = 0;
        screenShake = 256;
        // Heading is in degrees, 8.8 fixed point: 46080 = 180 << 8, the end of the first 135..180
        // window set below.
        heading = 46080;
        extraLives = 15;
        turnDirection = false;
        collided = false;
        bossAlive = false;
        shopOpen = false;
        canSteer = true;
        lockHeading = -1;
        leftLimit = 135;
        bombCount = 180;
        nightMode = false;
        boostTimer = -1;
        blinkOn2 = true;

        // positions are kept in 8-bit fixed point
        for (int i = 0; i < 40; i++)
            obstacleY[i] = (i * 16000) / 40 - carY << 8;

        for (int i = 0; i < 2; i++)
            obstacleY[40 + i] = 16000 - carY * (i + 1) << 8;

        dirty2 = true;
        chapter = currentTime;
        phaseStartTime = currentTime;
        distanceTravelled = currentTime;
    }

    public static int leftLimit;

    public static void updateRace()
    {
        if (enemyDir == 3)
        {
            // This is a three-second countdown. Steering (carState 3) opens 500 ms after the race
            // starts.
            if (currentTime - phaseStartTime >= 3000)
            {
                enemyDir = 4;
                phaseStartTime = currentTime;
                raceStartTime = currentTime;
                carState = 2;
                chapter = currentTime;
                endFlag = true;
            }

            dirty2 = true;
        }

        if (enemyDir == 4)
        {
            if (carState != 4)
                updateElapsed();

            advanceCar();

            if (carState != 2)
                steerCar();
                
            else if (currentTime - chapter > 500)
                carState = 3;

            phaseStartTime = currentTime;
        }

        if (enemyDir == 5)
        {
            // After the finish, extraLives drains by one per tick. Each boost spent refills it to
            // 30, and with no boost left it drops to 0, so the car stops advancing.
            extraLives--;

            if (extraLives < 14)
                if (boostCount > 0)
                {
                    boostCount--;
                    extraLives = 30;

                }
                else
                {
                    extraLives = 0;
                }

            if (extraLives >= 14)
                advanceCar();

            phaseStartTime = currentTime;

            // boardWidth holds the finish time, and state 11 follows 3000 ms after it.
            if (currentTime - boardWidth >= 3000)
            {
                carFrame = 0;
                enemyDir = 11;
                dirty2 = true;
            }
        }
    }

    public static boolean endFlag;

    public static void paintRace()
    {
        if (endFlag)
        {
            graphics.setColor(7708876);
            graphics.fillRect(0, 64, 128, 128);
            endFlag = false;
        }

        if (dirty)
        {
            graphics.setColor(3758695);
            graphics.fillRect(0, 0, 128, 80);
        }

        int i = 80;

        // Java % keeps the sign, so with negative scroll values the first tile starts in -127..0
        // and the tiles cover 0..127.
        for (int j = (bgScrollX >> 8) % 128; j < 128; j += 128)
            drawSpriteAt(graphics, 53, j, i, 36, 0);

        i -= 45;
        int k = gameMode == 3 ? 61 : 49;

        for (int l = (bossHp >> 8) % 64; l < 128; l += 64)
            drawSpriteAt(graphics, k, l, i, 20, 0);

        for (int i1 = (bgScrollY >> 8) % 64; i1 < 128; i1 += 64)
            drawSpriteAt(graphics, k, i1, i, 36, 0);

        i -= 26;
        int j1 = i - 13;
        drawBanner((bgScrollY >> 8) % 64, j1);

        if (j1 > 0)
        {
            graphics.setColor(3758695);
            graphics.fillRect(0, 0, 128, j1);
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

        for (int l1 = 0; l1 < 42; l1++)
        {
            int i2 = obstacleY[l1] >> 8;
            // The bottom end at y 113 is pushed away from x 64 by a quarter of the distance: top x
            // 0 gives -16, and 128 gives 144. A marker is skipped only when both ends are off
            // screen.
            int j2 = i2 + (i2 - 64 >> 2);

            if (i2 < 0 || i2 >= 128)
            {
                if (j2 < 0 || j2 >= 128)
                    continue;
            }

            if (l1 >= 36)
                graphics.setColor(16711680);
            else
                graphics.setColor(4608172);

            graphics.drawLine(i2, 92, j2, 113);
            graphics.drawLine(i2 + 1, 92, j2 + 1, 113);

            // Posts go on marker 1, on every tenth marker, and on the last two markers.
            if (l1 == 1 || l1 % 10 == 0 || l1 >= 40)
            {
                drawSpriteAt(graphics, 39, i2, 90, 33, 0);
                drawSpriteAt(graphics, 40, j2, 121, 33, 0);
            }
        }

        if (!(cooldown >> 8 >= 128) && !(cooldown >> 8 < 0))
        {
            int k2 = (cooldown >> 8) + ((cooldown >> 8) - 64 >> 2);
            graphics.setColor(16711680);
            graphics.drawLine(cooldown >> 8, 92, k2, 113);
            graphics.drawLine((cooldown >> 8) + 1, 92, k2 + 1, 113);
            drawSpriteAt(graphics, 39, cooldown >> 8, 90, 33, 0);
            drawSpriteAt(graphics, 40, k2, 121, 33, 0);
        }

        if (enemyDir == 3)
        {
            int l2 = (currentTime - phaseStartTime) / 1000;

            // hintIndex keeps the last second announced, so each countdown sound plays once, and
            // second 2 gets sound 14.
            if (l2 != hintIndex)
            {
                if (l2 == 2)
                    playSound(14, 128, 1);
                else
                    playSound(13, 128, 1);

                hintIndex = (byte)l2;
            }

            drawMessage(0, labels[64 + l2]);
        }
        else if (enemyDir >= 4)
        {
            drawSpriteAt(graphics, 54, 64, 128, 33, 0);
            drawTextWithFont(graphics, 256, timeText, 64, 123, 33);
            drawSpriteAt(graphics, 50, 64, 25, 3, 0);
            drawSpriteAt(graphics, 20, 45, 5, 20, 0);
            drawSpriteAt(graphics, 21, 44, 26, 20, 0);

            if ((heading >> 8) % 360 > 180)
                drawSpriteAt(graphics, 19, 89, 25, 6, 0);
                
            if ((heading >> 8) % 360 < 180)
                drawSpriteAt(graphics, 52, 20, 25, 6, 0);

            int k3 = 56;

            for (int j4 = 0; j4 < 3; j4++)
            {
                int l3;

                // There are three pips at x 56, 62 and 68. The first is always lit, since
                // boostCount is only decremented while above 0.
                if (j4 <= boostCount)
                    l3 = 38;
                    
                else
                {
                    l3 = 37;

                    if (j4 == boostCount + 1 && boostReady == 1 && blinkOn2)
                        l3 = 38;
                }

                drawSpriteAt(graphics, l3, k3, 31, 20, 0);
                k3 += 6;
            }

            graphics.setColor(16777215);
            // The tables are scaled by 65536 (hence >> 16), so the needle is 22 px long from (64,
            // 25).
            graphics.drawLine(64, 25, 64 + (cosTable[(heading >> 8) % 360] * 22 >> 16), 25 + (sinTable[(heading >> 8) % 360] * 22 >> 16));
            drawSpriteAt(graphics, 51, 64, 25, 3, 0);

            if (lockHeading != -1)
            {
                int i4 = 64 + (cosTable[(lockHeading >> 8) % 360] * 18 >> 16);
                int k4 = 25 + (sinTable[(lockHeading >> 8) % 360] * 18 >> 16);

                if (collided)
                    drawSpriteAt(graphics, 48, i4, k4, 3, 0);
                else
                    drawSpriteAt(graphics, 47, i4, k4, 3, 0);
            }
        }

        byte frame;
        int spriteX;
        int spriteY;

        if (carState == 4)
        {
            frame = carFrame;
            spriteX = carY;
            spriteY = 50;
            
        }
        else
        {
            frame = ballFrames[carFrame];
            spriteX = carY + ballOffsets[frame][0];
            spriteY = 75 + ballOffsets[frame][1];

            if (animFrame == 0)
                spriteX++;
            
        }

        drawSpriteAt(graphics, 27 + frame, spriteX, spriteY, 20, 0);
        int bodyX = carY;

        if (animFrame == 0)
            bodyX++;

        int bodyY = 75;

        drawSpriteAt(graphics, 23, bodyX - 8 + 12, bodyY + 29, 6, 0);
        drawSpriteAt(graphics, 24 + lastDifficulty, bodyX - 8, bodyY + 11, 20, 0);
        drawSpriteAt(graphics, 24 + (lastDifficulty + 2) % 3, bodyX + 33 + 8, bodyY + 11, 24, 0);
        drawSpriteAt(graphics, 22, bodyX, bodyY, 20, 0);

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

        drawSpriteAt(graphics, 30 + animFrame, bodyX, bodyY, 20, 0);
    }

    public static int cooldown;
    public static int screenShake;
    public static int autoFire;
    public static byte boostCount;
    public static int boostTimer;
    public static byte boostReady;
    public static int chapter;
    public static boolean collided;
    public static int distanceTravelled;
    public static int bombCount;
    public static int elapsed;

    /**
     * This is the penalty. With no boost, speed drops to the minimum 14; otherwise one boost is
     * spent and extraLives becomes 22. lockHeading and collided mark the spot on the dial.
     */
    public static void jump()
    {
        playSound(16, 128, 1);
        vibrate(200);
        lockHeading = heading;
        collided = true;

        if (boostCount == 0)
        {
            extraLives = 14;
            screenShake = 256;
            
        }
        else
        {
            playSound(4, 128, 1);
            boostCount--;
            extraLives = 22;
            screenShake = extraLives << 7;
        }
    }

    public static void decaySpeed()
    {
        // A missed window costs 8. Below 14, a boost is spent (extraLives 22), or with no boost
        // left the value is clamped at 14.
        extraLives -= 8;

        if (extraLives < 14)
            if (boostCount > 0)
            {
                playSound(4, 128, 1);
                boostCount--;
                extraLives = 22;
                screenShake = extraLives << 7;
                
            }
            else
            {
                extraLives = 14;
                screenShake = 256;
            }
    }

    public static void handleRaceKey(int key)
    {
        // After the finish, any key skips the rest of the wait and goes to state 11.
        if (enemyDir == 5)
        {
            resultText = timeText;
            enemyDir = 11;
            
        }
        else if (enemyDir != 4);
        
        else if (canSteer)
        {
            boolean flag = containsKey(key, leftKeys);
            boolean flag1 = containsKey(key, rightKeys);

            // Which key is correct depends on direction: left while turnDirection is false, right
            // while it is true. The press is only recorded here and steerCar scores it. canSteer
            // blocks more presses until the window end. The other arrow key calls jump.
            if (flag && !turnDirection || flag1 && turnDirection)
            {
                collided = false;
                lockHeading = heading;
                bossAlive = true;
                shopOpen = false;
                canSteer = false;
                
            }
            else if (flag || flag1)
                jump();
        }
    }

    public static void advanceCar()
    {
        // This is the speed per tick in 8.8 units: (boostCount*8 + 1 + (extraLives-14)/2) *
        // speedFactor * 2. With speedFactor 1: no boost and extraLives 14 gives 2, extraLives 30
        // gives 18, and two boosts at 30 give 50.
        screenShake = (boostCount * 8 + 1 + (extraLives - 14 >> 1)) * speedFactor << 1;
        distanceTravelled += speedFactor * (1 + boostCount);
        // The three background layers move at 1, 2 and 3 times the speed. The markers and the
        // cooldown line move at 4 times.
        bgScrollY -= screenShake * 256 >> 8;
        bossHp -= screenShake * 512 >> 8;
        bgScrollX -= screenShake * 768 >> 8;
        cooldown -= screenShake * 1024 >> 8;
        // The car's target x is 15, 46 or 77 px by boost count, and the car slides 1 px per tick
        // toward it.
        pickups = 15 + boostCount * 31;

        if (carY < pickups)
            carY++;
        else if (carY > pickups)
            carY--;

        for (int i = 0; i < 42; i++)
            obstacleY[i] -= screenShake * 1024 >> 8;

        // lastDifficulty (0..2) and animFrame (0..5) step every 128 distance units, and carFrame
        // (0..2) every 512. While carState is 4 the frames stay fixed.
        lastDifficulty = (byte)((distanceTravelled >> 7) % 3);

        if (carState == 4)
            animFrame = 6;
            
        else
            animFrame = (byte)((distanceTravelled >> 7) % 6);

        if (carState == 4)
            carFrame = 0;
            
        else
            carFrame = (byte)((distanceTravelled >> 9) % 3);

        autoFire += screenShake * 1024 >> 8;

        // enemyDir becomes 5 inside this block, so the block runs once per race.
        if (enemyDir != 5 && carY >= cooldown - 33)
        {
            stopAllSounds();
            playSound(17, 128, 1);
            enemyDir = 5;
            int raceTime = currentTime - raceStartTime;
            int remaining = 90000 - raceTime;

            // The bonus drops by one per 228 ms and is 0 from 90 s on. A 60000 ms race gives 30000
            // / 228 = 131.
            if (remaining <= 0)
                bonusScore = 0;
                
            else
                bonusScore = remaining / 228;

            resultText = timeText;
            // Under a minute the first three characters ("00:" in the "00:00.00" form) are
            // dropped.
            players[activeSlot].addResult(raceTime, bonusScore, raceTime < 60000 ? timeText.substring(3) : timeText);
            carFrame = 0;
            boardWidth = currentTime;
            carState = 4;
            return;
        }
    }

    public static boolean turnDirection;
    public static boolean canSteer;
    public static boolean nightMode;
    public static boolean blinkOn2;
    public static int animFrame2;

    public static void steerCar()
    {
        boolean flag = turnDirection;

        // A press is scored only once. bossAlive marks that the correct key was pressed, and
        // shopOpen marks that it was already scored in this half-turn.
        if (bossAlive && !shopOpen)
        {
            int i2 = leftLimit + 45;

            // The press counts only when its heading lies in the 45 degrees before the window end.
            // With the end at 180, a press at 179 gives (45-1)/12 + 1 = 4 and a press at 135 gives
            // 1.
            if (lockHeading >> 8 >= leftLimit && lockHeading >> 8 < bombCount)
            {
                playSound(15, 128, 1);
                int bonus = (45 - (bombCount - (lockHeading >> 8))) / 12;
                bonus++;
                collided = false;
                extraLives += bonus;

                // extraLives is capped at 30. At the cap a boost is gained (at most 2) and
                // extraLives falls back to 14.
                if (extraLives > 30)
                {
                    extraLives = 30;

                    if (boostCount < 2)
                    {
                        playSound(3, 128, 1);
                        boostCount++;
                        extraLives = 14;
                    }
                }
            }
            else
            {
                jump();
            }

            // nightMode records that this half-turn's press was already scored, so the window end
            // neither applies decaySpeed nor flips the direction a second time.
            nightMode = true;
            shopOpen = true;
            turnDirection = !turnDirection;
        }

        // The heading advances by 2 * speedFactor * extraLives in 1/256 degree. With extraLives 14
        // and speedFactor 1 that is 28, about 0.11 degree per tick.
        int nextHeading = heading + (speedFactor * extraLives << 1);

        // Reaching the window end (180 or 360) closes the half-turn. With no press, speed decays,
        // and the direction flips if no press flipped it. The next window is the 45 degrees before
        // 360 or 180.
        if (nextHeading >> 8 >= bombCount)
        {
            if (!bossAlive && !nightMode)
                decaySpeed();

            if (!nightMode && turnDirection == flag)
                turnDirection = !turnDirection;

            canSteer = true;
            bossAlive = false;
            shopOpen = false;

            // The marker of a scored press stays on the dial into the next half-turn. Without a
            // press it is cleared.
            if (!nightMode)
                lockHeading = -1;

            nightMode = false;
            bombCount = turnDirection ? 360 : 180;
            leftLimit = bombCount - 45;
        }

        heading = nextHeading;

        // wrap the heading into 0..359 degrees (8-bit fixed point)
        if (heading >= 0x16800)
            heading -= 0x16800;
            
        else if (heading >> 8 < 0)
            heading += 0x16800;

        // From extraLives 26, with a boost slot free, the next boost pip blinks, toggling every
        // 400 ms.
        if (extraLives >= 26 && boostCount < 2)
        {
            boostReady = 1;

            if (boostTimer == -1)
                boostTimer = currentTime;

            if (currentTime - boostTimer >= 400)
            {
                blinkOn2 = !blinkOn2;
                boostTimer = currentTime;
            }
        }
        else
        {
            boostReady = 0;
            boostTimer = -1;
        }
    }

    public static void loadAssets()
    {
        backgroundBytes = loadChunkBytes(0, 0, 767, null);
        backgroundShorts = loadChunkShorts(0, 767, 120, null);
        resetGame(true);
        loadSprites(0);
        loadSound(0);
    }

    public static int keysAltUp[] =
    {
        19, 70
    };
    public static int altKeys[] =
    {
        18, 76
    };
    public static int rightKeys[] =
    {
        74, 16
    };
    public static int leftKeys[] =
    {
        72, 17
    };
    public static int upKeys[] =
    {
        70, 19
    };
    public static int downKeys[] =
    {
        76, 18
    };
    public static int fireKeys[] =
    {
        14, 73, 15
    };
    public static int altKeys2[] =
    {
        14, 15
    };
    public static long elapsedTime2;

    private static int itemChecked[] = new int[4];

    public static boolean running = true;
    public static int glyphCount = 255;
    public static int colorBits = 9;
    public static int tickCounter;
    public static int frameCount;
    public static int frameCounter;
    public static int currentTime;
    public static int speedFactor;
    public static boolean blinkOn;
    public static int blinkTime;
    public static Graphics graphics;
    public static int animFrame3;

}
