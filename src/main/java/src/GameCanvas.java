import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * All game state is static and shared. The constructor keeps the latest canvas in instance and
 * creates the thread that runs it, but does not start it.
 */
public class GameCanvas extends FullCanvas implements Runnable
{
    // key groups
    public static int[] upKeys = {18, 76};
    public static int[] rightKeys = {74, 16};
    public static int[] leftKeys = {72, 17};
    public static int[] downKeys = {76, 18};
    public static int[] fireKeys = {14, 73, 15};
    public static int[] selectKeys = {14, 15};
    public static DataInputStream dis;
    public static int[] colorTable = new int[GameCanvas.glyphCount + 1];
    private static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static int currentFontSpec = -1;
    private static int alphaLevelMin = 0x80;
    public static int frameCounter;
    public static int currentTime;
    public static int speedFactor;
    private static int[] hitCache = new int[4];
    private static boolean paused = false;
    public static String[] labels = new String[74];
    public static Graphics graphics;
    private static boolean initialized = false;
    private static boolean exitRequested2;
    public static GameMidlet messageBox;
    public static Thread gameThread;
    public static GameCanvas instance;
    public static int[] cycleSinus;
    public static int[] cycleCosinus;
    public static final byte[] animSteps;
    // sprite, x offset, y offset, anchor and duration per step
    public static final int[] jumpTable;
    public static final int[] slideTable;
    public static Record[] records;
    public static int trackIndex;
    public static byte gameState;
    public static byte gameMode;
    public static boolean endFlag;
    public static String timeTicks;
    public static byte playedroll;
    public static int playedTime;
    public static int racePushLimitTime;
    public static boolean failed;
    public static int bonus;
    public static int elapsed;
    public static int needleAngle;
    public static int markerAngle;
    public static int animFrame;
    public static byte lastCountdown;
    public static String finalTime;
    public static int[] table;
    public static int selection;
    public static int scrollY;
    public static int jumperX;
    public static byte eventPhase;
    public static short[] markOffsets;
    public static int scrollX;
    public static byte arcStep;
    public static int arcSteps;
    public static int segmentIndex;
    public static int roadOffset;
    public static int startLineOffset;
    public static int speed;
    public static byte playerPhase;
    public static short[] stageTrack;
    public static int[] stageTrackY;
    public static boolean[] stageTrackFlag;
    public static int stageTime;
    public static int phaseTime;
    public static byte animIndex;
    public static int rodX;
    public static int rodY;
    public static int lastHitTime;
    public static int hitX;
    public static int steer;
    public static boolean segmentPassed;
    public static boolean finished;

    /**
     * For eventPhase 7 and above the event view draws everything itself and returns before
     * drawBackground. Lower phases draw the background scene with gauge overlays.
     */
    public static void drawFrame()
    {
        if (eventPhase >= 7) {
            int dist = 2;
            // arcStep maps to 0..180 degrees, so arcSteps must be nonzero and arcStep must stay
            // between 0 and arcSteps to remain inside the sine table.
            int angle = arcStep * 180 / arcSteps;
            // Sine entries are treated as 16.16 fixed point, so height is 90 at both ends of the
            // arc and 55 at its peak.
            int height = 90 - (cycleSinus[angle] * 35 >> 16);
            graphics.setColor(16768768);
            graphics.fillRect(0, 64 - (height >> 1), 128, height);
            graphics.setColor(4608172);
            graphics.fillRect(0, 64 - (height >> 1) - dist, 128, dist);
            graphics.fillRect(0, 64 + (height >> 1), 128, dist);
            // distance marks
            for (int mark = 0; mark < 27; mark++) {
                // The divisor 145 - height runs from 55 to 90. At height 90, a mark offset of 55
                // lands at 64 + 55 * 32 / 55 = 96.
                int markX = 64 + markOffsets[mark] * 32 / (90 - (height - 55));
                if (markX >= 0 && markX < 128) {
                    graphics.setColor(4608172);
                    graphics.drawArc(markX - (16 + height / 10), 64 - (height >> 1) - height / 10, 16 + height / 10,
                            height * 120 / 100, -60, 120);
                    drawTextWithFont(graphics, 0, (2 + mark) + "m", markX, 64 - (height >> 1) + 5, 17);
                    drawTextWithFont(graphics, 0, (2 + mark) + "m", markX, 64 + (height >> 1) - 5, 33);
                }
            }
            graphics.setColor(7708876);
            graphics.fillRect(0, 0, 128, 64 - (height >> 1) - dist);
            graphics.fillRect(0, 64 + (height >> 1) + dist, 128, 64 - (height >> 1) - dist);
            if (eventPhase >= 8) {
                if (eventPhase == 8) {
                    // animated sprites on a circle
                    for (int step = 0; step < 360; step += 72) {
                        // Five sprites sit 72 degrees apart on a circle. Its radius grows 4 pixels
                        // per frame and it turns 5 degrees per frame. The % 360 keeps the index in
                        // the table while the sum is non-negative.
                        int xx = 64 + animFrame * 2 + (cycleCosinus[(step + animFrame * 5) % 360] * animFrame * 4 >> 16);
                        int yy = 64 - animFrame * 2 + (cycleSinus[(step + animFrame * 5) % 360] * animFrame * 4 >> 16);
                        drawSpriteAt(graphics, 74 + animSteps[animFrame], xx, yy, 3, 0);
                    }
                }
                drawSpriteAt(graphics, 78, 64, 64, 3, 0);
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
                drawSpriteAt(graphics, sprite, posX, 64, 3, 0);
            } else if (eventPhase >= 7) {
                int redFrom = 139;
                int greenFrom = 99;
                int redTo = 255;
                int greenTo = 223;
                // rise runs from 0 to 35 as height falls, fading the colour from (139, 99, 0) to
                // (255, 223, 0). The clamps cap it if rise ever exceeds 35.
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
                // At rise 0 this gives 9, clamped to 8. At rise 35 it gives 1, clamped to 4.
                if ((shadowSize = 9 - (90 - height) / 4) < 4) {
                    shadowSize = 4;
                }
                if (shadowSize > 8) {
                    shadowSize = 8;
                }
                // The jumper is never drawn right of x = 64.
                int horX = jumperX < 64 ? jumperX : 64;
                graphics.fillArc(horX - (9 - shadowSize) * 3 - shadowSize / 2,
                        64 + (shadowSize >> 1) + (9 - shadowSize) * 2 - shadowSize / 2, shadowSize, shadowSize * 4 / 5,
                        0, 360);
                // Picks one of the sprites 70 to 73 by arc height.
                int step = cycleSinus[arcStep * 180 / arcSteps] * 4 >> 16;
                if (step < 0) {
                    step = 0;
                }
                if (step > 3) {
                    step = 3;
                }
                drawSpriteAt(graphics, step + 70, jumperX < 64 ? jumperX : 64, 64, 3, 0);
            }
            // timer
            drawSpriteAt(graphics, 54, 64, 128, 33, 0);
            drawTextWithFont(graphics, 256, timeTicks, 64, 123, 33);
            return;
        }
        drawBackground();
        if (gameState == 4) {
            drawSpriteAt(graphics, 50, 64, 33, 3, 0);
            drawSpriteAt(graphics, 69, 64, 12, 17, 0);
            if (scrollX >= 24) {
                drawSpriteAt(graphics, 68, 65, 33, 36, 0);
            }
            if (eventPhase == 3 || eventPhase == 2) {
                drawSpriteAt(graphics, 52, 39, 33, 10, 0);
                graphics.setColor(16777215);
                // needleAngle holds degrees with 8 fractional bits. It must be non-negative, since
                // % 360 of a negative value would index before the table.
                int dx = cycleCosinus[(needleAngle >> 8) % 360] * 19 >> 16;
                int dy = cycleSinus[(needleAngle >> 8) % 360] * 19 >> 16;
                graphics.drawLine(64, 33, 64 + dx, 33 - dy);
                drawSpriteAt(graphics, 51, 64, 33, 3, 0);
                // -1 means no marker is placed.
                if (markerAngle != -1) {
                    int markX = 64 + (cycleCosinus[(markerAngle >> 8) % 360] * 19 >> 16);
                    int markY = 33 - (cycleSinus[(markerAngle >> 8) % 360] * 19 >> 16);
                    if (failed) {
                        drawSpriteAt(graphics, 48, markX, markY, 3, 0);
                    } else {
                        drawSpriteAt(graphics, 47, markX, markY, 3, 0);
                    }
                }
            }
            if (eventPhase == 4) {
                int xs = 64 + (cycleCosinus[(needleAngle >> 8) % 360] * 25 >> 16);
                int ys = 33 - (cycleSinus[(needleAngle >> 8) % 360] * 25 >> 16);
                drawSpriteAt(graphics, 47, xs, ys, 3, 0);
            }
            if (eventPhase == 6) {
                drawMessage(0, labels[73]);
            }
        }
        drawSpriteAt(graphics, 79 + animFrame, 64, 111, 33, 0);
    }

    public static void drawBackground() {
        int my = 80;
        // Java % keeps the sign, so the first tile starts at or left of x = -10 and the loop tiles
        // on to the right edge.
        for (int k = (-10 - scrollX) % 128; k < 128; k += 128) {
            drawSpriteAt(graphics, 53, k, my, 36, 0);
        }
        my -= 45;
        int what = gameMode == 3 ? 61 : 49;
        for (int k = (-10 - scrollX) % 64; k < 128; k += 64) {
            drawSpriteAt(graphics, what, k, my, 20, 0);
        }
        // This fill happens once; endFlag is cleared after it is drawn.
        if (endFlag && my > 0) {
            graphics.setColor(3758695);
            graphics.fillRect(0, 0, 128, my);
            endFlag = false;
        }
        graphics.setColor(7708876);
        graphics.fillRect(0, 80, 128, 48);
        graphics.setColor(16768768);
        // The band grows leftwards with scrollX while its right edge stays at x = 128.
        graphics.fillRect(100 - scrollX, 98, 28 + scrollX, 22);
        graphics.setColor(4608172);
        // borderline (top)
        graphics.fillRect(100 - scrollX, 96, 28 + scrollX, 2);
        // borderline (bottom)
        graphics.fillRect(100 - scrollX, 120, 28 + scrollX, 2);
        drawSpriteAt(graphics, 77, 84 - scrollX, 95, 17, 0);
        drawSpriteAt(graphics, 70, 27 - scrollX, 111, 20, 0);
        drawSpriteAt(graphics, 70, 22 - scrollX, 114, 20, 0);
        drawSpriteAt(graphics, 70, 32 - scrollX, 114, 20, 0);
    }

    public GameCanvas(GameMidlet mm)
    {
        messageBox = mm;
        instance = this;
        gameThread = new Thread(this);
    }

    public static void startRace()
    {
        // The arrays must exist before generateTrack fills them. releaseTrack nulls them, after
        // which updateGame and drawRace cannot run.
        stageTrack = new short[48];
        stageTrackY = new int[48];
        stageTrackFlag = new boolean[48];
        playedroll = -1;
        generateTrack();
        loadSprites(7);
        loadSound(6);
    }

    public static void releaseTrack()
    {
        stageTrack = null;
        stageTrackY = null;
        stageTrackFlag = null;
        unloadSprites(7);
        releaseSound(6);
    }

    // builds a new random track
    public static void generateTrack()
    {
        // Positions are fixed point with 9 fractional bits. hitX 32768 is x = 64, roadOffset -512
        // is -1 pixel, and startLineOffset -135168 is -264 pixels.
        timeTicks = "00:00.00";
        roadOffset = -512;
        startLineOffset = -135168;
        segmentIndex = 0;
        playerPhase = 1;
        speed = 3;
        hitX = 32768;
        steer = 0;
        int ii = 0;
        int iX = 64;
        int iZ = 64;
        // There are 48 points, each 49 pixels above the previous one, starting at y = 64, so point
        // 47 begins at 64 - 47 * 49 = -2239.
        while (ii < 48) {
            stageTrackFlag[ii] = false;
            stageTrack[ii] = (short) iX;
            stageTrackY[ii] = iZ << 9;
            int dZ = 50 - randomPositive() % 100;
            // keep the track between x = 20 and x = 108
            if (dZ < 0 && iX + dZ < 20) {
                // At an edge the point is pinned there and the step is reversed. From x = 35, a
                // step of -30 yields 20 + 30 = 50.
                iX = 20;
                dZ = -(dZ + (iX - 20));
            } else if (dZ > 0 && iX + dZ > 108) {
                iX = 108;
                dZ = -(dZ - (108 - iX));
            }
            iX += dZ;
            ii++;
            iZ -= 49;
        }
        animIndex = 0;
        failed = false;
        finished = false;
        // playedTime marks the start of the 3000 ms countdown checked in updateGame.
        stageTime = currentTime;
        phaseTime = currentTime;
        playedTime = currentTime;
    }

    public static void updateGame()
    {
        // countdown over, race starts
        if (gameState == 3 && currentTime - playedTime >= 3000) {
            gameState = 4;
            playedTime = currentTime;
            racePushLimitTime = currentTime;
        }
        if (gameState == 4) {
            // Phase 64 waits 1000 ms from the frame it was entered, since playedTime stops being
            // refreshed after that, and then hands over the time as state 11.
            if (playerPhase == 64) {
                if (currentTime - playedTime >= 1000) {
                    finalTime = timeTicks;
                    gameState = 11;
                }
                return;
            }
            if (!finished) {
                updateElapsed();
            }
            // In updateGame, phases 2, 4 and 6 are set only just before segmentIndex is
            // incremented, so segmentIndex - 1 is valid here. Each glides over 369 ms, then moves
            // on to 3, 5 or 1, or to 64 when finished.
            if (playerPhase == 2) {
                int duration = 369;
                if (currentTime - phaseTime > duration) {
                    if (finished) {
                        playerPhase = 64;
                    } else {
                        playerPhase = 3;
                        animIndex = 0;
                        phaseTime = currentTime;
                    }
                } else {
                    // This is linear interpolation. From x = 40 to 80, 184 ms in gives 40 + 184 *
                    // 40 / 369 = 59.
                    rodX = stageTrack[segmentIndex - 1] + (currentTime - phaseTime)
                            * (stageTrack[segmentIndex] - stageTrack[segmentIndex - 1]) / duration;
                    rodY = (stageTrackY[segmentIndex - 1] >> 9) - (currentTime - phaseTime)
                            * ((stageTrackY[segmentIndex - 1] >> 9) - (stageTrackY[segmentIndex] >> 9)) / duration;
                }
            }
            if (playerPhase == 4) {
                int duration = 369;
                if (currentTime - phaseTime > duration) {
                    if (finished) {
                        playerPhase = 64;
                    } else {
                        playerPhase = 5;
                        animIndex = 0;
                        phaseTime = currentTime;
                    }
                } else {
                    rodX = stageTrack[segmentIndex - 1] + (currentTime - phaseTime)
                            * (stageTrack[segmentIndex] - stageTrack[segmentIndex - 1]) / duration;
                    rodY = (stageTrackY[segmentIndex - 1] >> 9) - (currentTime - phaseTime)
                            * ((stageTrackY[segmentIndex - 1] >> 9) - (stageTrackY[segmentIndex] >> 9)) / duration;
                }
            }
            if (playerPhase == 6) {
                int duration = 369;
                if (currentTime - phaseTime > duration) {
                    if (finished) {
                        playerPhase = 64;
                    } else {
                        animIndex = 0;
                        playerPhase = 1;
                    }
                } else {
                    rodY = (stageTrackY[segmentIndex - 1] >> 9) - (currentTime - phaseTime)
                            * ((stageTrackY[segmentIndex - 1] >> 9) - (stageTrackY[segmentIndex] >> 9)) / duration;
                }
            }
            // step through the animation tables, five entries per step
            if (playerPhase == 3 && currentTime - phaseTime >= jumpTable[animIndex + 4]) {
                animIndex += 5;
                if (animIndex == jumpTable.length) {
                    playerPhase = 1;
                }
                phaseTime = currentTime;
            } else if (playerPhase == 5 && currentTime - phaseTime >= slideTable[animIndex + 4]) {
                animIndex += 5;
                if (animIndex == slideTable.length) {
                    playerPhase = 1;
                }
                phaseTime = currentTime;
            }
            // Pressing against the current direction resets steer to 2 that way. Holding the key
            // adds 2 per frame.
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
            // Shift binds looser than *, so this is (steer * speedFactor) << 2, in 1/512-pixel
            // units.
            hitX += steer * speedFactor << 2;
            // Keeps x between 10 (5120) and 118 (60416).
            if (hitX >> 9 < 10) {
                hitX = 5120;
            }
            if (hitX >> 9 > 118) {
                hitX = 60416;
            }
            // With speed 3 and speedFactor 1, everything scrolls 12 units, which is 12/512 of a
            // pixel.
            roadOffset += speed * speedFactor << 2;
            startLineOffset += speed * speedFactor << 2;
            // The road tile repeats every 66 pixels (33792 units), so its offset is folded back
            // into the range -66..0.
            if (roadOffset >> 9 > 0) {
                roadOffset -= 33792;
            }
            // The start line wraps back by 264 pixels once it reaches y = 194.
            if (startLineOffset >> 9 >= 194) {
                startLineOffset -= 135168;
            }
            for (int ii = 0; ii < 48; ii++) {
                stageTrackY[ii] += speed * speedFactor << 2;
            }
            // segmentIndex < 47 keeps segmentIndex + 1 inside the 48 points. Points are checked
            // only in phases 1, 3 and 5, never while gliding.
            if (segmentIndex < 47 && (playerPhase == 1 || playerPhase == 3 || playerPhase == 5)) {
                segmentPassed = false;
                failed = false;
                int nextY = stageTrackY[segmentIndex + 1] >> 9;
                // The point is more than 8 pixels below the line at y = 64. Speed drops by 2 but
                // never below 1.
                if (nextY > 72) {
                    // missed the next point
                    speed -= 2;
                    if (speed < 1) {
                        speed = 1;
                    }
                    segmentPassed = true;
                    failed = true;
                } else if (absValue(nextY - 64) < 8 && absValue((hitX >> 9) - stageTrack[segmentIndex + 1]) < 8) {
                    playSound(22, 128, 1);
                    stageTrackFlag[segmentIndex + 1] = true;
                    lastHitTime = currentTime;
                    speed += 2;
                    if (speed > 11) {
                        speed = 11;
                    }
                    segmentPassed = true;
                }
                if (segmentPassed) {
                    short fromX = stageTrack[segmentIndex];
                    short toX = stageTrack[segmentIndex + 1];
                    // The glide phase follows the change in x: left is 2, right is 4, straight is
                    // 6.
                    if (fromX == toX) {
                        playerPhase = 6;
                    } else if (toX < fromX) {
                        playerPhase = 2;
                    } else {
                        playerPhase = 4;
                    }
                    rodX = fromX;
                    rodY = stageTrackY[segmentIndex] >> 9;
                    if (!failed) {
                        vibrate(100);
                    }
                    segmentIndex++;
                    if (segmentIndex == 47) {
                        playSound(17, 128, 1);
                        // The bonus counts down from 80000 ms. Elapsed 60800 gives 19200 / 192 =
                        // 100, and 80000 or more gives 0.
                        int remaining = 80000 - elapsed;
                        if (remaining <= 0) {
                            bonus = 0;
                        } else {
                            bonus = remaining / 192;
                        }
                        records[trackIndex].setResult(elapsed, bonus,
                                elapsed < 60000 ? timeTicks.substring(3) : timeTicks);
                        finished = true;
                    }
                    animIndex = 0;
                    phaseTime = currentTime;
                }
            }
            // This is refreshed on every racing frame, so phase 64 times its 1000 ms from the
            // frame it was entered.
            playedTime = currentTime;
            return;
        }
    }

    public static void drawRace()
    {
        // Two passes of the 66-pixel road tile, offset by 33, cover the screen from the wrapped
        // offset downwards.
        for (int k = roadOffset >> 9; k < 128; k += 66) {
            drawSpriteAt(graphics, 87, 64, k, 24, 0);
        }
        for (int k = (roadOffset >> 9) - 33; k < 128; k += 66) {
            drawSpriteAt(graphics, 87, 64, k, 20, 0);
            int l = (startLineOffset >> 9) - 33;
            if (l > -66 && l < 128) {
                drawSpriteAt(graphics, 88, 64, l, 20, 0);
            }
        }
        // passed points, back to front
        int k;
        // The bounds checks run before stageTrackY is read. The loop stops at the first point
        // below the screen.
        for (int ii = segmentIndex; ii < 48 && ii >= 0 && (k = stageTrackY[ii] >> 9) < 128; ii--) {
            drawSegmentMarks(ii, k);
            drawSpriteAt(graphics, 89, stageTrack[ii], k, 3, 0);
            if (stageTrackFlag[ii]) {
                // A hit point shows sprite 92 for 100 ms after the latest hit.
                if (currentTime - lastHitTime < 100) {
                    drawSpriteAt(graphics, 92, stageTrack[ii], k - 2, 3, 0);
                } else {
                    drawSpriteAt(graphics, 91, stageTrack[ii], k - 2, 3, 0);
                }
            }
        }
        // points ahead
        int nextY;
        // The loop stops at the last point or at the first one more than 11 pixels above the
        // screen.
        for (int ii = segmentIndex + 1; ii < 48 && (nextY = stageTrackY[ii] >> 9) > -11; ii++) {
            drawSegmentMarks(ii, nextY);
            drawSpriteAt(graphics, 89, stageTrack[ii], nextY, 3, 0);
        }
        if (gameState == 3) {
            // updateGame leaves state 3 at 3000 ms, so second is normally 0 to 2, selecting labels
            // 64 to 66. A sound plays once per new second, with a different one for second 2.
            int second = (currentTime - playedTime) / 1000;
            if (second != lastCountdown) {
                if (second == 2) {
                    playSound(14, 128, 1);
                } else {
                    playSound(13, 128, 1);
                }
                lastCountdown = (byte) second;
            }
            drawMessage(0, labels[64 + second]);
        }
        if (playerPhase != 1 && playerPhase != 64) {
            if (playerPhase == 2) {
                drawSpriteAt(graphics, 93, rodX, rodY, 17, 0);
            } else if (playerPhase == 4) {
                drawSpriteAt(graphics, 95, rodX, rodY, 17, 0);
            } else if (playerPhase == 3) {
                drawSpriteAt(graphics, jumpTable[animIndex], rodX + jumpTable[animIndex + 1],
                        (stageTrackY[segmentIndex] >> 9) + jumpTable[animIndex + 2], jumpTable[animIndex + 3], 0);
            } else if (playerPhase == 5) {
                drawSpriteAt(graphics, slideTable[animIndex], rodX + slideTable[animIndex + 1],
                        (stageTrackY[segmentIndex] >> 9) + slideTable[animIndex + 2], slideTable[animIndex + 3], 0);
            } else if (playerPhase == 6) {
                drawSpriteAt(graphics, 97, stageTrack[segmentIndex - 1], rodY, 17, 0);
            }
        } else {
            // In phases 1 and 64 the sprite sits 10 pixels above the current point.
            drawSpriteAt(graphics, 98, stageTrack[segmentIndex], (stageTrackY[segmentIndex] >> 9) - 10, 17, 0);
        }
        if (gameState == 3 || gameState == 4) {
            drawSpriteAt(graphics, 90, hitX >> 9, 64, 3, 0);
        }
        // Sprites 55 and 57 are shown for the first 3000 ms of racing.
        if (gameState == 4 && currentTime - racePushLimitTime < 3000) {
            drawSpriteAt(graphics, 55, 12, 64, 6, 0);
            drawSpriteAt(graphics, 57, 116, 64, 10, 0);
        }
        // timer
        drawSpriteAt(graphics, 54, 82, 109, 20, 0);
        drawTextWithFont(graphics, 256, timeTicks, 88, 113, 20);
    }

    public static void onFinish(int reason)
    {
        // Acts only once phase 64 has been reached.
        if (playerPhase == 64) {
            finalTime = timeTicks;
            gameState = 11;
            return;
        }
    }

    // draws the strip every 16 points and the finish line
    public static void drawSegmentMarks(int index, int y)
    {
        // Points 0, 16 and 32 get a 4-pixel strip.
        if (index % 16 == 0) {
            graphics.setColor(4608172);
            graphics.fillRect(0, y, 128, 4);
        }
        // The finish at point 47 is 16 pixels tall: 6, 4 and 6 pixels in two colours.
        if (index == 47) {
            graphics.setColor(16768768);
            graphics.fillRect(0, y, 128, 6);
            graphics.fillRect(0, y + 10, 128, 6);
            graphics.setColor(4608172);
            graphics.fillRect(0, y + 6, 128, 4);
        }
    }
}
