import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas
    implements Runnable {

    // Key codes accepted for each action
    public static int[] softkey1 = new int[] {
            18, 76
        },
        softkey2 = new int[] {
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

    public static DataInputStream dataStream;

    public static long startTime = 0L;

    private static Font smallFont = Font.getFont(
        Font.FACE_SYSTEM,
        Font.STYLE_PLAIN,
        Font.SIZE_SMALL
    );

    public static short[][] sprites = new short[99][];

    private static int clipX = 0;

    public static int animClock;
    public static int currentTime;
    public static boolean scoresReady;
    public static int[] scoreValues;
    public static String[] scoreNames;

    public static int currentLevel = -1;

    private static Sound[] sounds;

    public static String[] strings = new String[10 * 7 + 4];

    public static boolean[] flags = new boolean[20];

    public static int activeKeys = 0;

    public static DirectGraphics g2;
    public static Graphics g;

    private static boolean starting;

    public static boolean dirty2;
    public static boolean dirty;

    public static GameMidlet owner;

    public static Thread thread;

    public static GameCanvas gc;

    public static Random random;

    public static int[] recordStates;

    public static PlayerRecord[] allPlayers;
    public static int PR2;
    public static int localPlayerId;
    public static byte gstate;
    public static byte gdir;
    public static int musicStart;
    public static byte gameMode;
    public static byte[] levelIndexes;
    public static byte levelIndex;
    public static byte scoreTab;
    public static byte scoreScroll;
    public static byte animStep;
    public static int animValue;
    public static int animPos;
    public static int scroll;
    public static int textX;
    public static int textY;
    public static int animSpeed;
    public static int phaseStart;
    public static String elapsedText;
    public static byte addRecordId;
    public static int raceStart;
    public static int elapsed;
    public static int auxValue;
    public static byte eventRank;
    public static int eventRecord;
    public static byte overallRank;
    public static int pointsRecord;
    public static boolean stateChanged;
    public static boolean continueAvailable;
    public static byte[] saveData;
    public static int listMarker;
    public static int listMargin;
    public static int layoutY;
    public static int layoutX;

    // Packs the players of the running game for the continue record
    public static byte[] serialize() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream(1024);
        // The header is four single bytes: player count, level index, local player id, record id.
        // loadContinueGame2 reads them in exactly this order, so any change here must be made
        // there too.
        stream.write(PR2);
        stream.write(levelIndex);
        stream.write(localPlayerId);
        stream.write(addRecordId);

        for (int index = 0; index < PR2; ++index) {
            PlayerRecord player = allPlayers[index];
            byte[] nameBytes = player.name.getBytes();
            // The length goes out as a single byte. The name bytes use the platform default
            // encoding, which is the same one new String uses when loading.
            stream.write(nameBytes.length);
            stream.write(nameBytes, 0, nameBytes.length);
            short points = (short) player.totalPoints;
            // Points go out as a 16-bit value, high byte first; loadContinueGame2 rebuilds it
            // unsigned, so a stored 1000 comes back as 1000 and the range read back is 0..65535.
            stream.write(points >> 8 & 255);
            stream.write(points & 255);
            // Only the low eight bits of kind and eventResult are written, and the loader reads
            // each back as 0..255.
            stream.write(player.kind);
            stream.write(player.eventResult);
            byte[] textBytes = player.resultText.getBytes();
            stream.write(textBytes.length);
            stream.write(textBytes, 0, textBytes.length);
        }

        return stream.toByteArray();
    }

    public static void loadContinueGame2() {
        saveData = null;
        try {
            saveData = readRecord("ppgcontinue");
        } catch (Exception ex) {
        }

        // A missing or unreadable record is swallowed above and leaves the previous game state
        // untouched.
        if (saveData == null) {
            return;
        }

        recordStates[1] = 0;
        ByteArrayInputStream stream = new ByteArrayInputStream(saveData);
        PR2 = stream.read();
        levelIndex = (byte) stream.read();
        localPlayerId = stream.read();
        addRecordId = (byte) stream.read();
        allPlayers = new PlayerRecord[PR2];

        for (int index = 0; index < PR2; ++index) {
            byte[] nameBytes = new byte[stream.read()];
            stream.read(nameBytes, 0, nameBytes.length);
            String name = new String(nameBytes);
            // Reverses the two-byte points field of serialize: high byte shifted by 8 plus low
            // byte.
            int points = (stream.read() << 8) + stream.read();
            int kind = stream.read();
            int result = stream.read();
            byte[] textBytes = new byte[stream.read()];
            stream.read(textBytes, 0, textBytes.length);
            String text = new String(textBytes);
            allPlayers[index] = new PlayerRecord(name, points, kind, result, text);
            System.out.println(new StringBuffer("loadContinueGame(): allPlayers[").append(index)
                                   .append("]: ")
                                   .append(allPlayers[index]).toString());
        }
    }

    public static void clearContinue() {
        // Only a record loaded by loadContinueGame2 is deleted, so a second call does nothing.
        if (saveData != null) {
            recordStates[1] = 2;
            deleteRecord("ppgcontinue");
            saveData = null;
            continueAvailable = false;
        }
    }

    public static void drawFrame(int x, int y, int width, int height, int fillColor,
                                 int borderColor, int borderWidth) {
        g.setColor(fillColor);
        g.fillRect(x, y, width, height);
        g.setColor(borderColor);

        for (int k = 1; k <= borderWidth; ++k) {
            // Rings grow outward from the fill. drawRect covers width + 1 pixels, so x 10, width
            // 20 and k 1 give an outline from 9 to 30 around a fill from 10 to 29.
            g.drawRect(x - k, y - k, width + k * 2 - 1, height + k * 2 - 1);
        }
    }

    // Copies the players and bubble-sorts them, best first, by total points or by the result of the given table
    public static PlayerRecord[] sortPlayers(int tab) {
        // The sort works on copies, so the negation done later by drawScoreboard never reaches
        // allPlayers.
        PlayerRecord[] sorted = new PlayerRecord[PR2];

        for (int index = 0; index < PR2; ++index) {
            sorted[index] = new PlayerRecord(allPlayers[index]);
        }

        for (int pass = 0; pass < PR2; ++pass) {
            for (int index = 0; index < PR2 - 1; ++index) {
                int first;
                int second;
                if (tab == 0 || gdir == 8 || gstate == 8) {
                    first = sorted[index].totalPoints;
                    second = sorted[index + 1].totalPoints;
                } else {
                    first = sorted[index].eventResult;
                    second = sorted[index + 1].eventResult;
                    // Times are negated so that the smallest time sorts first in this descending
                    // sort.
                    if (tab == 1 || tab == 4) {
                        first = -first;
                        second = -second;
                    }
                }

                // Swapping only on strict less keeps tied players in their original order.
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
        elapsed = currentTime - raceStart;
        int seconds = elapsed / 1000;
        // For example, 75430 ms gives "1:15.43" and 5070 ms gives "00:05.07". Minutes are never
        // zero-padded.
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
        elapsedText = buf.toString();
    }

    public static void drawBanner(int offset, int y) {
        // A banner 13 px tall drawn at y -13 or above would be fully off screen.
        if (y <= -13) {
            return;
        }
        g.setColor(3758695);
        g.fillRect(0, y, 128, 13);
        g.setColor(440573);
        g.fillRect(0, y + 3, 128, 4);
        g.setColor(11462399);
        g.fillRect(0, y + 3 + 1 + 4, 128, 4);
        int x = offset;

        // Vertical marks every 16 px starting at offset, so shifting offset scrolls them. Marks at
        // x 0 or less are skipped.
        for (g.setColor(3758695); x < 128; x += 16) {
            if (x > 0) {
                g.drawLine(x, y + 3, x, y + 3 + 1 + 8);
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
        // Splits on "\n". Whatever follows the last newline becomes the final line, so a trailing
        // newline adds an empty line.
        for (start = 0; start < text.length() && (end = text.indexOf("\n", start)) != -1; start = end + 1) {
            lines.addElement(text.substring(start, end));
        }

        lines.addElement(text.substring(start));
        // Each line takes the font height plus one pixel, and 4 pixels of padding are added.
        int textHeight = 4 + lines.size() * (getFontHeight(256) + 1);
        g.setColor(16768768);
        g.fillRect(0, y, 128, 16 + textHeight);
        g.setColor(4608172);
        g.fillRect(100, y, 10, 16 + textHeight);
        g.setColor(4461056);
        g.fillRect(8, y + 8, 112, textHeight);
        g.setColor(5460819);
        g.fillRect(0, y + 16 + textHeight, 128, 1);
        y += 10;

        int line = 0;
        while (line < lines.size()) {
            drawTextWithFont(g, 256, (String) lines.elementAt(line), 128 >> 1, y, 17);
            ++line;
            y += getFontHeight(256) + 1;
        }
    }

    /**
     * Same layout as updateElapsed but without the "00:" prefix under a minute, so 5070 gives
     * "05.07".
     */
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
            // Distances are in centimetres: 2267 gives "22.67m" and 905 gives "9.05m".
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
        g.setColor(16768768);
        g.fillRect(0, 0, 128, 128);
        g.setColor(4608172);
        g.fillRect(100, 0, 10, 128);
        if (gdir != 6 && gdir != 8) {
            if (gstate == 8) {
                scoreTab = 0;
            }
        } else {
            scoreTab = levelIndexes[levelIndex];
        }
        if (scoreTab == 0) {
            drawSpriteAt(g, 46, 67, 39, 33, 0);
        } else {
            drawSpriteAt(g, 42 + scoreTab - 1, 64, 38, 33, 0);
        }

        drawFrame(getFontHeight(256), 45, 128 - (getFontHeight(256) << 1), getFontHeight(256) * 8, 5315840, 10521672, 1);
        if (gdir != 6 && gdir != 8 && gstate != 8) {
            if (gdir != 7 && currentLevel != scoreTab) {
                loadScores(scoreTab);
            } else {
                boolean canScrollUp = false;
                if (scoreScroll > 0) {
                    canScrollUp = true;
                }

                boolean canScrollDown = false;
                // 5 is the last top row that still leaves five rows, 5..9, to show.
                if (scoreScroll < 5) {
                    canScrollDown = true;
                }

                drawScrollArrows(canScrollUp, canScrollDown);
            }
        } else {
            sorted = sortPlayers(scoreTab);
            if (PR2 > 5) {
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
        listMarker = gdir != 7 && gdir != 6 && gdir != 8 && gstate != 8 && gstate != 9 ? -1
            : 40;
        // Leaves 16 extra pixels while starting is set.
        listMargin = starting ? 28 + 16 : 28;
        String title;
        if (gstate == 8) {
            title = strings[70];
        } else if (gdir == 8) {
            title = strings[67];
        } else {
            if (gdir == 6) {
                title = strings[51 + scoreTab];
            } else {
                title = strings[51 + scoreTab];
            }
        }

        drawTextWithFont(g, 256, title, 128 >> 1, 48, 17);
        for (int x = 15; x < 128 - 15; x += textWidth(256, "-") + 1) {
            drawTextWithFont(g, 256, "-", x, 48 + getFontHeight(256) - 1, Graphics.TOP | Graphics.LEFT);
        }
        int row = 0;
        int index = scoreScroll;
        int y = 48 + 2 * getFontHeight(256);
        while (row < 5) {
            String name;
            int rank;
            String scoreText;
            if (gdir != 6 && gdir != 8 && gstate != 8) {
                // Loaded tables hold five ints and two strings per row. Rows
                // scoreScroll..scoreScroll+4 are read, and with scoreScroll at most 5 that means
                // rows 0..9.
                int value = scoreValues[index * 5];
                name = scoreNames[index * 2];
                rank = scoreValues[index * 5 + 1];
                if (scoresReady && (gdir == 7 || gstate == 9)) {
                    // Undoes the negated storage of timed tables so the value can be compared with
                    // the players' own results.
                    if (scoreTab == 1 || scoreTab == 4) {
                        value = -value;
                    }

                    // Highlight the row that belongs to a player of this game
                    for (int k = 0; k < PR2; ++k) {
                        if (name.equals(allPlayers[k].name)
                            && (gdir == 7 && value == allPlayers[k].eventResult
                                || gstate == 9 && value == allPlayers[k].totalPoints)) {
                            g.setColor(9371648);
                            g.fillRect(getFontHeight(256), y, 128 - (getFontHeight(256) << 1), getFontHeight(256));
                            break;
                        }
                    }

                    // Restores the negated form, because formatScore negates it again for these
                    // tables.
                    if (scoreTab == 1 || scoreTab == 4) {
                        value = -value;
                    }
                }
                scoreText = formatScore(scoreTab, value);
            } else {
                // With fewer than five players this returns mid-list, so the arrows and System.gc
                // below are skipped.
                if (index >= PR2) {
                    return;
                }

                name = sorted[index].name;
                rank = index + 1;
                if (gdir != 8 && gstate != 8) {
                    if (scoreTab == 1 || scoreTab == 4) {
                        // Negates only the sorted copy, so allPlayers keeps its stored sign.
                        sorted[index].eventResult = -sorted[index].eventResult;
                    }
                    // A star marks a leader who beat the table record.
                    if (index == 0 && sorted[index].eventResult > eventRecord) {
                        scoreText = new StringBuffer("* ")
                            .append(sorted[index].resultText)
                            .toString();
                    } else {
                        scoreText = sorted[index].resultText;
                    }
                } else {
                    int points = sorted[index].totalPoints;
                    if (index == 0 && points > pointsRecord) {
                        scoreText = new StringBuffer("* ")
                            .append(points)
                            .toString();
                    } else {
                        scoreText = new StringBuffer().append(points)
                            .toString();
                    }
                }
            }

            drawTextWithFont(g, 256, new StringBuffer().append(rank < 10 ? " "
                                                                           : "")
                                       .append(rank)
                                       .append(".  ")
                                       .append(name)
                                       .toString(),
                             getFontHeight(256) + 3, y, Graphics.TOP | Graphics.LEFT);
            drawTextWithFont(g, 256, scoreText,
                             getFontHeight(256) + 128 - (getFontHeight(256) << 1) - 3, y,
                             Graphics.TOP | Graphics.RIGHT);
            ++row;
            y += getFontHeight(256);
            ++index;
        }

        if (gdir != 7 && gstate != 8 && gdir != 6 && gdir != 8
            && gstate != 9 && scoresReady) {
            drawTextWithFont(g, 256, "<", getFontHeight(256) + 3, 48, Graphics.TOP
                                                                      | Graphics.LEFT);
            drawTextWithFont(g, 256, ">", getFontHeight(256) + 128 - (getFontHeight(256) << 1) - 3, 48,
                             Graphics.TOP | Graphics.RIGHT);
        }
        if (gdir == 6 || gdir == 8 || gstate == 8) {
            System.gc();
        }
    }

    public static void scoreboardKeyPressed(int key) {
        if (containsKey(key, keyOk)) {
            if (gdir == 6) {
                if (eventRank != -1) {
                    // Equals levelIndexes[levelIndex]; it switches to the table of the event just
                    // played.
                    scoreTab = (byte) (1 + levelIndexes[levelIndex] - 1);
                    loadScores(scoreTab);
                    dirty2 = true;
                    gdir = 7;
                    // Scrolls so the new entry is on screen, clamped to the last page.
                    if (eventRank < 5) {
                        scoreScroll = eventRank;
                    } else {
                        scoreScroll = 5;
                    }
                } else if (gameMode == 2) {
                    nextScriptStep();
                } else {
                    gdir = 8;
                    scoreScroll = 0;
                    dirty2 = true;
                }
            } else if (gdir == 7) {
                clearScores();
                scoreTab = 0;
                if (levelIndex == levelIndexes.length - 1) {
                    nextScriptStep();
                } else {
                    gdir = 8;
                    scoreScroll = 0;
                    dirty2 = true;
                }
            } else if (gdir == 8) {
                nextScriptStep();
            } else if (gstate == 8 || gstate == 9) {
                if (gstate != 8 || overallRank == -1) {
                    stopAllSounds();
                    System.gc();
                    releaseSound(2);
                    gstate = 3;
                    stateChanged = true;
                    System.gc();
                    return;
                }
                gstate = 9;
                scoreTab = 0;
                if (overallRank < 5) {
                    scoreScroll = overallRank;
                } else {
                    scoreScroll = 5;
                }
            }
        } else {
            if (!starting) {
                if (containsKey(key, keyLeft)) {
                    --scoreTab;
                    // Left and right cycle through tables 0..4 with wrap-around, always starting
                    // at the top.
                    if (scoreTab < 0) {
                        scoreTab = 4;
                    }
                    scoreScroll = 0;
                    scoresReady = true;
                }
                if (containsKey(key, keyRight)) {
                    ++scoreTab;
                    if (scoreTab > 4) {
                        scoreTab = 0;
                    }
                    scoreScroll = 0;
                    scoresReady = true;
                }
            }
            if (!starting || gdir == 7 || gstate == 9
                || (gdir == 6 || gdir == 8 || gstate == 8) && PR2 > 5) {
                if (containsKey(key, keyUp) && scoreScroll > 0) {
                    --scoreScroll;
                    dirty2 = true;
                }
                if (containsKey(key, keyDown) && scoreScroll < 5) {
                    ++scoreScroll;
                    dirty2 = true;
                }
            }
        }
    }

    // Default value for the given row of a table
    public static int computeValue(int tab, int row) {
        if (tab == 0) {
            // Defaults per row. Tab 0 runs from 940 down to 760 for rows 0..9. Tab 1 starts at
            // -33000, shown as "33.00". Tab 2 starts at 2267, shown as "22.67m". Tab 3 runs from
            // 26000 to 17000.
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

    public static int computeRatio(int tab, int row) {
        if (tab == 1) {
            // Ratios scale a table's default to about ±250. For example, tab 1 row 0 gives (-90000
            // + 33000) / 228 = -250, and tab 3 row 0 gives 26000 * 250 / 27000 = 240. Tab 0 has no
            // ratio and yields -1.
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

    public static String getCredit(int creditType, int creditLevel) {
        return "Ace";
    }

    public static void beginRound() {
        musicStart = animClock;
        phaseStart = animClock;
        playSound(10, 128, 1);
    }

    // Draws the intro animation; animStep advances as the phases run out
    public static void updateAnimation() {
        // The second tune starts once, 15500 ms after beginRound. The -1 marks it as already
        // started.
        if (musicStart != -1 && animClock - musicStart >= 15500) {
            musicStart = -1;
            playSound(11, 128, 1);
        }

        if (animStep == 1) {
            animPos -= animSpeed;
            // Slows by a quarter pixel per frame, but never below half a pixel per frame (32768).
            if (animSpeed > 32768) {
                animSpeed -= 16384;
            }
            // animPos is 16.16 fixed point, so 4194304 is 64 << 16. The slide stops once the
            // whole-pixel part reaches 64.
            if (animPos >> 16 <= 64) {
                animPos = 4194304;
                animStep = 3;
                phaseStart = animClock;
                scroll = 0;
                animSpeed = 32768;
            }
        } else if (animStep == 3) {
            // The clip window opens downward 93 px over 750 ms.
            scroll = (animClock - phaseStart) * 93 / 750;
            if (animClock - phaseStart >= 750) {
                animStep = 4;
                phaseStart = animClock;
            }
        } else if (animStep == 4) {
            animPos -= animSpeed;
            animSpeed += 16384;
            // Here speed grows each frame, so the sprite accelerates off the left edge, which it
            // has left by x -38.
            if (animPos >> 16 <= -38) {
                animStep = 5;
                phaseStart = animClock;
            }
        }

        g.setColor(16768768);
        g.fillRect(0, 0, 128, 128);
        if (animStep <= 4) {
            drawSpriteAt(g, 62, animPos >> 16, 15, 17, 0);
            if (animStep == 3) {
                setClipRect(g, 0, scroll, 128, 16);
                drawSpriteAt(g, 63, 64, 26, 17, 0);
                setClipRect(g, 0, 0, 128, 128);
            }
        }

        if (animStep >= 6 && animStep < 10) {
            g.setColor(4608172);
            g.fillRect(100, 0, 10, 128);
        }
        if (animStep == 5) {
            scroll = (animClock - phaseStart) * 128 / 500;
            g.setColor(4608172);
            g.fillRect(100, 128 - scroll, 10, scroll);
            if (animClock - phaseStart >= 500) {
                animStep = 6;
                phaseStart = animClock;
            }
        }
        // In the first cycle the bar rises from y 0 at 128 px per 500 ms. In later cycles it
        // starts again from the bottom edge.
        if (animStep == 10) {
            int cycle = (animClock - phaseStart)
                / 3500;
            if (animClock - phaseStart > 3500) {
                scroll = 128 - ((animClock - phaseStart) - cycle * 3500) * 128 / 500;
            } else {
                scroll = -((animClock - phaseStart) - cycle * 3500) * 128 / 500;
            }
            g.setColor(4608172);
            g.fillRect(100, scroll, 10, 128);
        }
        if (animStep == 6) {
            animPos = (animClock - phaseStart) * 94 / 500;
            drawSpriteAt(g, 66, -78 + animPos, 46, 20, 0);
            animPos = (animClock - phaseStart) * 106 / 500;
            drawSpriteAt(g, 67, 128 - animPos, 67, 20, 0);
            if (animClock - phaseStart >= 500) {
                animStep = 7;
                phaseStart = animClock;
            }
        }
        if (animStep == 7) {
            scroll = (animClock - phaseStart) * 22 / 250;
            drawSpriteAt(g, 64, 16 + 19, 54 - scroll, 20, 0);
            drawSpriteAt(g, 66, 16, 46, 20, 0);
            drawSpriteAt(g, 67, 16 + 6, 67, 20, 0);
            if (animClock - phaseStart >= 250) {
                animStep = 8;
                phaseStart = animClock;
            }
        }
        if (animStep == 8) {
            animPos = (animClock - phaseStart) * 66 / 500;
            scroll = (animClock - phaseStart) * 68 / 500;
            drawSpriteAt(g, 64, 16 + 19, 54, 36, 0);
            drawSpriteAt(g, 65, 128 - animPos, 28 + scroll, 36, 0);
            drawSpriteAt(g, 66, 16, 46, 20, 0);
            drawSpriteAt(g, 67, 16 + 6, 67, 20, 0);
            if (animClock - phaseStart >= 500) {
                animStep = 9;
                phaseStart = animClock;
            }
        }
        if (animStep == 9) {
            if (animClock - phaseStart < 2000) {
                drawSpriteAt(g, 64, 16 + 19, 54, 36, 0);
                drawSpriteAt(g, 65, 64 - 2, 62 + 34, 36, 0);
                drawSpriteAt(g, 66, 16, 46, 20, 0);
                drawSpriteAt(g, 67, 16 + 6, 67, 20, 0);
            } else {
                animPos = (animClock - phaseStart
                        - 2000) * 66 / 500;
                scroll = (animClock - phaseStart
                          - 2000) * 68 / 500;
                if (scroll < 22) {
                    drawSpriteAt(g, 64, 16 + 19, 54 + scroll, 36, 0);
                }
                drawSpriteAt(g, 65, 64 - 2 - animPos, 62 + 34
                             + scroll, 36, 0);
                if (animPos > 40) {
                    drawSpriteAt(g, 66, 16 + (animPos - 40), 46, 20, 0);
                    drawSpriteAt(g, 67, 16 + 6 - (animPos - 40), 67, 20, 0);
                } else {
                    drawSpriteAt(g, 66, 16, 46, 20, 0);
                    drawSpriteAt(g, 67, 16 + 6, 67, 20, 0);
                }
                // 3500 counts the 2000 ms hold, so the exit motion itself lasts 1500 ms.
                if (animClock - phaseStart >= 3500) {
                    animStep = 10;
                    phaseStart = animClock;
                }
            }
        }
        if (animStep == 10) {
            int cycle = (animClock - phaseStart)
                / 3500;
            if (cycle < 0) {
                cycle = 0;
            }

            animPos = 64;
            scroll = 64;
            textX = 64;
            textY = 64;
            // Each 3500 ms cycle shows one of four sprite and title pairs, chosen by cycle % 4.
            // During the first 800 ms the sprite drops to y 64 and the text slides from x 256 to
            // 64.
            if (animClock - phaseStart - cycle * 3500 < 800) {
                animPos = 64;
                scroll = (animClock - phaseStart - cycle * 3500) * 64 / 800;
                textX = 256 - (animClock - phaseStart - cycle * 3500) * 192 / 800;
                textY = 64;
            }

            // 2300 is 800 ms of entry plus 1500 ms of hold. After that the sprite moves left and
            // the text moves down, 64 px over 800 ms.
            if (animClock - phaseStart - cycle * 3500 > 2300) {
                animPos = 64 - (animClock - phaseStart - cycle * 3500
                             - 800 - 1500) * 64 / 800;
                scroll = 64;
                textX = 64;
                textY = 64 + (animClock - phaseStart - cycle * 3500
                                - 800 - 1500) * 64 / 800;
            }

            drawSpriteAt(g, 42 + cycle % 4, animPos, scroll - 5, 3, 0);
            g.setColor(4608172);
            drawTextWithFont(g, 0, strings[52 + cycle % 4], textX,
                             textY + (getSpriteHeight(42 + cycle % 4)
                                        >> 1), 17);
            // After 21500 ms in this step the animation passes a key code to keyPressed, so it
            // takes the same path as a real key.
            if (animClock - phaseStart >= 21500) {
                gc.keyPressed(softkey2[0] - 20);
            }
        }
    }

}
