/*
 * Checks the game's static rules by calling them directly: score-table insertion, ranking and
 * saving, default tables, time and score formatting, the continue record, options, text wrapping,
 * menu tables and player sorting. GameCanvas state is static and shared across tests, so each test
 * sets every field it reads before calling.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/** The rules the jobs rest on, called while the game waits at its first question. */
public class RulesTest extends GameHarness {
    /**
     * Each table slot is five ints in scoreValues, with slot n starting at n * 5. The asserts read
     * column 0 as the value, column 1 as the shown rank and column 4 as the id passed as
     * addScore's fifth argument.
     */
    static int[] row(int slot) {
        int[] values = new int[5];
        System.arraycopy(GameCanvas.scoreValues, slot * 5, values, 0, 5);
        return values;
    }

    @Test
    public void addScoreInsertsBelowEqualScoresSharesRanksAndKeepsOneRowPerEntry() throws Exception {
        // A 2000 lands at slot 7 of the default table 2, and the rows below shift down, so 1966
        // and 1923 end up at slots 8 and 9.
        GameCanvas.resetScores(2);
        assertEquals(7, GameCanvas.addScore(2, "a", 2000, 0, 0, null));
        assertEquals(2000, row(7)[0]);
        assertEquals(1966, row(8)[0]);
        assertEquals(1923, row(9)[0]);
        // An equal score goes below the existing one, at slot 8. scoreTexts holds two strings per
        // slot, the name at slot * 2 and the extra text at slot * 2 + 1, so slot 8 uses 16 and 17.
        assertEquals(8, GameCanvas.addScore(2, "b", 2000, 0, 0, "n"));
        assertEquals("a", GameCanvas.scoreTexts[14]);
        assertEquals("b", GameCanvas.scoreTexts[16]);
        assertEquals("n", GameCanvas.scoreTexts[17]);
        // The tied rows share rank 8, and the next row gets rank 10 rather than 9.
        assertEquals(8, row(7)[1]);
        assertEquals(8, row(8)[1]);
        assertEquals(10, row(9)[1]);
        // A value below the last row is refused with -1.
        assertEquals(-1, GameCanvas.addScore(2, "c", 100, 0, 0, null));

        // Entries with the same id keep one row: 2200 moves the id-5 row up to slot 2, and 2150,
        // worse than the kept 2200, is refused.
        assertEquals(4, GameCanvas.addScore(2, "d", 2100, 0, 5, null));
        assertEquals(2, GameCanvas.addScore(2, "d", 2200, 0, 5, null));
        assertEquals(-1, GameCanvas.addScore(2, "d", 2150, 0, 5, null));
        int rows = 0;
        for (int slot = 0; slot < 10; slot++) {
            rows += row(slot)[4] == 5 ? 1 : 0;
        }
        assertEquals(1, rows);
        assertEquals(2200, row(2)[0]);

        GameCanvas.clearScores();
        assertTrue(GameCanvas.getScoreText(2).contains("d\u00152200"));
        assertTrue(GameCanvas.loadScores(2));
        assertEquals(2200, row(2)[0]);
        assertEquals("d", GameCanvas.scoreTexts[4]);
    }

    @Test
    public void aMissingTableIsFilledWithDefaultsAndSaved() throws Exception {
        // With the record deleted, loadScores returns false, fills the defaults (26000 down to
        // 17000, column 2 = 240, first name "Ace") and saves them. That is why the second load
        // returns true.
        GameCanvas.deleteRecord("4203");
        assertFalse(GameCanvas.loadScores(3));
        assertEquals(26000, row(0)[0]);
        assertEquals(17000, row(9)[0]);
        assertEquals(240, row(0)[2]);
        assertEquals("Ace", GameCanvas.scoreTexts[0]);
        assertTrue(GameCanvas.loadScores(3));
    }

    @Test
    public void timesAndDistancesAreFormattedPerTable() {
        // Elapsed time is currentTime - raceStartTime: 75430 ms shows as "1:15.43" and 5070 ms as
        // "00:05.07". formatTime drops the minutes ("05.07"). Tables 1 and 4 store times negated
        // and show them positive, table 2 shows centimetres as metres (905 gives "9.05m"), and
        // table 0 shows a plain integer.
        GameCanvas.raceStartTime = 1000;
        GameCanvas.currentTime = 76430;
        GameCanvas.updateElapsed();
        assertEquals("1:15.43", GameCanvas.timeText);
        GameCanvas.currentTime = 6070;
        GameCanvas.updateElapsed();
        assertEquals("00:05.07", GameCanvas.timeText);
        assertEquals("05.07", GameCanvas.formatTime(5070));
        assertEquals("940", GameCanvas.formatScore(0, 940));
        assertEquals("33.00", GameCanvas.formatScore(1, -33000));
        assertEquals("1:01.00", GameCanvas.formatScore(4, -61000));
        assertEquals("26.00", GameCanvas.formatScore(3, 26000));
        assertEquals("22.67m", GameCanvas.formatScore(2, 2267));
        assertEquals("9.05m", GameCanvas.formatScore(2, 905));
    }

    @Test
    public void theContinueRecordComesBackAsItWasSaved() throws Exception {
        // Writes serialize() to "ppgcontinue", zeroes the fields, then restores them with
        // loadContinueGame. itemTable[1] goes to 0 on load and back to 2 on clearContinue, which
        // also deletes the record, so readRecord then throws.
        GameCanvas.players = new PlayerRecord[] {new PlayerRecord("anna", 1000, 12, 34, "1:02.03"),
                new PlayerRecord("bo", 300, 0, 200, "")};
        GameCanvas.playerCount = 2;
        GameCanvas.eventIndex = 2;
        GameCanvas.activeSlot = 1;
        GameCanvas.attempt = 3;
        GameCanvas.writeRecord("ppgcontinue", GameCanvas.serialize());
        GameCanvas.players = null;
        GameCanvas.playerCount = 0;
        GameCanvas.eventIndex = 0;
        GameCanvas.activeSlot = 0;
        GameCanvas.attempt = 0;
        GameCanvas.itemTable[1] = 2;

        GameCanvas.loadContinueGame();
        assertEquals(0, GameCanvas.itemTable[1]);
        assertEquals(2, GameCanvas.playerCount);
        assertEquals(2, GameCanvas.eventIndex);
        assertEquals(1, GameCanvas.activeSlot);
        assertEquals(3, GameCanvas.attempt);
        PlayerRecord anna = GameCanvas.players[0];
        assertEquals("anna", anna.name);
        assertEquals(1000, anna.totalPoints);
        assertEquals(12, anna.bonusPoints);
        assertEquals(34, anna.eventResult);
        assertEquals("1:02.03", anna.resultText);
        assertEquals("", GameCanvas.players[1].resultText);

        GameCanvas.clearContinue();
        assertEquals(2, GameCanvas.itemTable[1]);
        try {
            GameCanvas.readRecord("ppgcontinue");
            fail("the continue record is still there");
        } catch (Exception expected) {
        }
    }

    @Test
    public void optionsAreSavedWithThePlayTimeAndDefaultWhenMissing() throws Exception {
        // get returns the game's own optionValues array, so loads show in it directly. The
        // defaults are {1,1,1,0}. With playTimeStart 2500 ms back, saving turns options[3] from 7
        // into 9, and the record's second int holds the saved 0.
        int[] options = (int[]) get("optionValues");
        GameCanvas.deleteRecord("ropt");
        GameCanvas.loadOptions();
        assertArrayEquals(new int[] {1, 1, 1, 0}, options);
        options[1] = 0;
        options[3] = 7;
        GameCanvas.playTimeStart = System.currentTimeMillis() - 2500;
        GameCanvas.saveOptions();
        options[1] = 1;
        GameCanvas.loadOptions();
        assertArrayEquals(new int[] {1, 0, 1, 9}, options);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameCanvas.readRecord("ropt")));
        in.readInt();
        assertEquals(0, in.readInt());
    }

    @Test
    public void wrapTextBreaksAtSpacesAndNewlinesAndSplitsColumns() {
        String text = "one two three four five six seven eight nine ten";
        // Font 256, width 40, three lines high. Every line but the last is narrower than 40, and
        // joining the lines with single spaces rebuilds the text, so breaks fall only at spaces.
        // Every anchor is 17, and lastFirstLine = lineCount - 3 is the last scroll position.
        GameCanvas.wrapText(256, text, 40, 3 * GameCanvas.getFontHeight(256));
        StringBuilder joined = new StringBuilder();
        for (int line = 0; line < GameCanvas.lineCount; line++) {
            assertTrue(line == GameCanvas.lineCount - 1 || GameCanvas.textWidth(256, GameCanvas.lineTexts[line]) < 40);
            joined.append(line == 0 ? "" : " ").append(GameCanvas.lineTexts[line]);
            assertEquals(17, GameCanvas.lineAnchors[line]);
        }
        assertEquals(text, joined.toString());
        assertEquals(3, GameCanvas.linesPerPage);
        assertEquals(GameCanvas.lineCount - 3, GameCanvas.lastFirstLine);

        GameCanvas.wrapText(256, "top\n\u0014left\u0015right", 100, 100);
        assertEquals(2, GameCanvas.lineCount);
        assertEquals("top", GameCanvas.lineTexts[0]);
        assertEquals(-65535, GameCanvas.lineAnchors[1]);
        assertEquals("left", GameCanvas.lineTexts[1]);
        assertEquals("right", GameCanvas.rightTexts[1]);
        assertNull(GameCanvas.lineTexts[2]);
    }

    @Test
    public void menuTablesParseAndTakeChildrenInPlace() {
        // The return equals the ints read: 7, then 4 when starting at 1, then 3. The children are
        // edited in place: insertChild puts 9 before 2, removeChild drops 1 and shifts left, and
        // addChild swaps 9 for 4; -1 marks empty slots.
        assertEquals(7, GameCanvas.parseMenuEntry(new int[] {20, 0, 7, 2, 2, 1, 2}, 0));
        assertArrayEquals(new int[] {0, 7, 1, 2, -1, -1}, GameCanvas.menuLevels[20]);
        GameCanvas.insertChild(20, 9, 2);
        assertArrayEquals(new int[] {0, 7, 1, 9, 2, -1}, GameCanvas.menuLevels[20]);
        GameCanvas.removeChild(20, 1);
        assertArrayEquals(new int[] {0, 7, 9, 2, -1, -1}, GameCanvas.menuLevels[20]);
        GameCanvas.addChild(20, 4, 9);
        assertArrayEquals(new int[] {0, 7, 4, 2, -1, -1}, GameCanvas.menuLevels[20]);
        assertEquals(4, GameCanvas.parseMenuEntry(new int[] {0, 21, 1, 5, 65537}, 1));
        assertArrayEquals(new int[] {1, 5, 65537}, GameCanvas.menuLevels[21]);
        assertEquals(3, GameCanvas.parseMenuEntry(new int[] {22, 2, 14}, 0));
        assertArrayEquals(new int[] {2, 14}, GameCanvas.menuLevels[22]);
    }

    /**
     * Concatenates the names so that an order can be compared as one string.
     */
    static String names(PlayerRecord[] players) {
        StringBuilder names = new StringBuilder();
        for (PlayerRecord player : players) {
            names.append(player.name);
        }
        return names.toString();
    }

    @Test
    public void standingsSortByPointsOrByTheEventsResult() {
        // Sorts 0 and 1 go by totalPoints, with tied a and c keeping input order. In turn state 6,
        // sort 2 goes by eventResult (9000, 5000, 4000); in state 8 it falls back to points. The
        // players array keeps its own order.
        GameCanvas.players = new PlayerRecord[] {new PlayerRecord("a", 10, 0, 5000, ""),
                new PlayerRecord("b", 30, 0, 4000, ""), new PlayerRecord("c", 10, 0, 9000, "")};
        GameCanvas.playerCount = 3;
        GameCanvas.turnState = 6;
        assertEquals("bac", names(GameCanvas.sortPlayers(0)));
        assertEquals("bac", names(GameCanvas.sortPlayers(1)));
        assertEquals("cab", names(GameCanvas.sortPlayers(2)));
        GameCanvas.turnState = 8;
        assertEquals("bac", names(GameCanvas.sortPlayers(2)));
        assertEquals("a", GameCanvas.players[0].name);
    }
}
